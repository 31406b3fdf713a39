/*
 * Reads and copies disclosure report templates for the client API. getTemplates builds one filter
 * on fidm_template from the model, an optional id list and an optional catalog. It then runs a
 * separate chapter query for every template found, so the number of queries grows with the
 * template count. copyTemplate loads the source template, finds an unused number suffix within the
 * model and hands the copy to DisclosureTemplateCopyHelper. A KDBizException from loading or
 * copying comes back as a failed EpmApiOutput carrying the exception message, not as a thrown
 * error.
 */
package kd.epm.far.business.epmclient;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.other.dto.CopyFormResult;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.fidm.template.DisclosureTemplateCopyHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.template.dto.Template;

/**
 * 客户端的报告模板
 */
public class EpmTemplateServiceHelper {

    /**
     * 体系的模板（及其章节 id），templateIds 不为 null 时只取这些，catalogId 大于 0 时只取该分类的
     */
    public static List<Template> getTemplates(long modelId, List<Long> templateIds, long catalogId) {
        QFilter filter = new QFilter("model", "=", modelId);
        // Only null skips the id condition; an empty list is still passed to the "in" filter.
        if (templateIds != null) {
            filter.and("id", "in", templateIds);
        }
        // A catalogId of 0 or below means templates of every catalog.
        if (catalogId > 0) {
            filter.and("templatecatalog", "=", catalogId);
        }
        List<Template> list = new ArrayList<>();
        // Rows come back sorted by template number.
        for (DynamicObject row : QueryServiceHelper.query("fidm_template",
                "id,number,name,templatecatalog.id,permclass.id,description,status", filter.toArray(), "number")) {
            Template template = new Template();
            template.setId(row.getLong("id"));
            template.setNumber(row.getString("number"));
            template.setName(row.getString("name"));
            template.setCatalogId(row.getLong("templatecatalog.id"));
            template.setPermClassId(row.getLong("permclass.id"));
            template.setDescription(row.getString("description"));
            template.setStatus(row.getString("status"));
            // Only chapters whose report field is 0 are taken, sorted by sequence, so the chapter
            // ids keep chapter order.
            for (DynamicObject chapter : QueryServiceHelper.query("fidm_chapter", "id", new QFilter("template", "=", template.getId())
                    .and("report", "=", 0L).toArray(), "sequence")) {
                template.getChapterIds().add(chapter.getLong("id"));
            }
            list.add(template);
        }
        return list;
    }

    /**
     * 复制模板（连同章节），新编码为原编码加 _1、_2…中第一个未用的，名称加“副本”；输出数据为新模板 id
     */
    public static EpmApiOutput copyTemplate(long modelId, long templateId) {
        DynamicObject template;
        try {
            template = DisclosureTemplateHelper.getTemplate(templateId);
        } catch (KDBizException e) {
            return new EpmApiOutput(false, e.getMessage());
        }
        String number = template.getString("number");
        // The suffix search starts at 1 and checks only numbers within the same model, e.g. with
        // T01_1 and T01_2 taken the loop stops at 3 and the copy gets T01_3.
        int seq = 1;
        while (QueryServiceHelper.exists("fidm_template", new QFilter("model", "=", modelId).and("number", "=", number + "_" + seq).toArray())) {
            seq++;
        }
        // The suffix added to the name is loaded from resources, so it follows the current
        // language.
        String name = template.getString("name") + ResManager.loadKDString("副本", "EpmTemplateServiceHelper_0", "epm-far-business");
        try {
            CopyFormResult result = DisclosureTemplateCopyHelper.copyTempalte(template, number + "_" + seq, name);
            // The data of the successful output is the new template id.
            return new EpmApiOutput(result.getNewId());
        } catch (KDBizException e) {
            return new EpmApiOutput(false, e.getMessage());
        }
    }
}
