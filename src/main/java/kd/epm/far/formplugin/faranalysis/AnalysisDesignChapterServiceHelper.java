/*
 * Creates and looks up fidm_chapter records that belong to a given model and template pair.
 * initDefaultChapter saves a new chapter numbered and named DefaultChapter and returns its id.
 * isHavDefaultChapter and getDefaultChapterId filter on the same model and template fields only,
 * so they match any chapter of the pair, not just one numbered DefaultChapter.
 */
package kd.epm.far.formplugin.faranalysis;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AnalysisDesignChapterServiceHelper {
    private static final String MODEL = "model";
    private static final String TEMPLATE = "template";

    public  static Long initDefaultChapter(Long modelId,Long templateId){
        DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
        chapter.set(MODEL,modelId);
        chapter.set(TEMPLATE,templateId);
        chapter.set("number","DefaultChapter");
        chapter.set("name","DefaultChapter");
        SaveServiceHelper.save(chapter.getDynamicObjectType(), new Object[]{chapter});
        return Objects.nonNull(chapter.getLong("id")) ? chapter.getLong("id"):null;
    }

    public static boolean isHavDefaultChapter(Long modelId,Long templateId){
        // A null model or template id is replaced with 0, so the query still runs and can only
        // match records stored with 0 in that field.
        QFilter filter = new QFilter(MODEL,QCP.equals, Objects.nonNull(modelId) ? modelId.longValue():0l);
        filter.and(TEMPLATE,QCP.equals,Objects.nonNull(templateId) ? templateId.longValue():0l);
        return QueryServiceHelper.exists("fidm_chapter",new QFilter[]{filter});
    }

    public static Long getDefaultChapterId(Long modelId,Long templateId){
        QFilter filter = new QFilter(MODEL,QCP.equals, Objects.nonNull(modelId) ? modelId.longValue():0l);
        filter.and(TEMPLATE,QCP.equals,Objects.nonNull(templateId) ? templateId.longValue():0l);
        // queryOne yields a single row; if several chapters share the pair, which id comes back is
        // not fixed by this filter.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fidm_chapter","id",new QFilter[]{filter});
        Long id = Objects.nonNull(dynamicObject) ? dynamicObject.getLong("id") : null;
        // When no chapter matches, 0 is returned instead of null, so callers should test for 0
        // rather than null.
        return Objects.nonNull(id) ? id.longValue():0;
    }
}
