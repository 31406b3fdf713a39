/*
 * Creates new template chapters for the client by copying an existing chapter: its content is
 * copied through the disclosure copy helper and its key and module entry rows are duplicated onto
 * the new chapter. Both public methods load the source first and return a failed output with a
 * localized message when it is gone. They then share one private create step, which saves the
 * chapter header, copies content, appends entries and saves again. Repository-based creation also
 * stamps the source chapter id on the new chapter with a further save.
 */
package kd.epm.far.business.epmclient;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.epmclient.util.ConvertUtil;
import kd.epm.far.business.fidm.chapter.ChapterServiceHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.chapter.DisclosureCopyHelper;

/**
 * 客户端新增模板章节：复制模板中的章节、从章节库新增；输出数据为新章节 id
 */
public class EpmChapterServiceHelper {

    /**
     * 复制章节（内容与组件），新编码为原编码加 _1、_2…中第一个未用的，名称加“副本”
     */
    public static EpmApiOutput copyChapter(long modelId, long templateId, long chapterId) {
        DynamicObject source = DisclosureChapterHelper.getChapter(chapterId, false);
        if (source == null) {
            return new EpmApiOutput(false, ResManager.loadKDString("章节已不存在。", "EpmChapterServiceHelper_0", "epm-far-business"));
        }
        String number = source.getString("number");
        // Probes template-level chapters (report 0) for number_1, number_2 and so on; for a source
        // numbered A with A_1 and A_2 already present, the loop stops at seq 3 and the copy is
        // numbered A_3.
        int seq = 1;
        while (QueryServiceHelper.exists("fidm_chapter", new QFilter("template", "=", templateId)
                .and("report", "=", 0L).and("number", "=", number + "_" + seq).toArray())) {
            seq++;
        }
        String name = source.getString("name") + ResManager.loadKDString("副本", "EpmChapterServiceHelper_1", "epm-far-business");
        // Permission class id 0 is passed when the source has none, so getLong is only called when
        // the permission class reference is present.
        return create(modelId, templateId, source, number + "_" + seq, name,
                source.getDynamicObject("permclass") == null ? 0L : source.getDynamicObject("permclass").getLong("id"),
                source.getString("description"));
    }

    /**
     * 从章节库章节新增模板章节（复制内容与组件，记下来源章节）
     */
    public static EpmApiOutput saveChapterByRepository(long modelId, long templateId, long repositoryChapterId, String number,
                                                       String name, long permClassId, String description) {
        DynamicObject source = DisclosureChapterHelper.getChapter(repositoryChapterId, false);
        if (source == null) {
            return new EpmApiOutput(false, ResManager.loadKDString("章节已不存在。", "EpmChapterServiceHelper_0", "epm-far-business"));
        }
        EpmApiOutput output = create(modelId, templateId, source, number, name, permClassId, description);
        if (output.isSuccess()) {
            // Reloads the new chapter by the id carried in the output's data, which create sets to
            // the new chapter id, before recording the repository chapter it came from.
            DynamicObject chapter = DisclosureChapterHelper.getChapter((Long) output.getData());
            chapter.set("ctl_import_chapter", repositoryChapterId);
            SaveServiceHelper.save(new DynamicObject[]{chapter});
        }
        return output;
    }

    private static EpmApiOutput create(long modelId, long templateId, DynamicObject source, String number, String name,
                                       long permClassId, String description) {
        // The header is saved first because the content copy and the entry rows need the generated
        // chapter id; a failed result is converted into a failed output and nothing else is
        // created.
        ResultInfo result = ChapterServiceHelper.saveChapterInfo(modelId, templateId, 0L, 0L, number, name, permClassId, description, false);
        if (!result.isSuccess()) {
            return ConvertUtil.toApiOutput(result);
        }
        Long chapterId = (Long) result.getData();
        // Content is copied before the chapter is reloaded, so the entries below are appended to
        // the state after copying; each new entry row points at the same module as its source row.
        DisclosureCopyHelper.copyChapter(source.getLong("id"), chapterId);
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        for (DynamicObject entry : source.getDynamicObjectCollection("entryentity")) {
            DynamicObject copy = chapter.getDynamicObjectCollection("entryentity").addNew();
            copy.set("key", entry.getString("key"));
            copy.set("module", entry.getDynamicObject("module"));
        }
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        return new EpmApiOutput(chapterId);
    }
}
