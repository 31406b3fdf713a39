/*
 * Opens the modal fidm_report_preview page so the user can pick dimension members before a
 * preview, then returns to the calling plugin through a close callback keyed fidm_report_preview.
 * There are four entry points: one chapter; all chapters of a template by sequence; one library
 * chapter with template 0; or the chapters referencing a library component, under that component's
 * template. All of them feed open, which builds a PreviewFormParam and, when a template is known,
 * loads its parameter and default dimensions.
 */
package kd.epm.far.business.fidm.design.preview;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.design.dto.PreviewFormParam;
import kd.epm.far.business.fidm.template.dto.DiscTemplateModel;

/**
 * 预览前选择参数成员：打开 fidm_report_preview，选好后回到发起的插件（回调 fidm_report_preview）
 */
public class DisclosurePreviewSelectHelper {

    /**
     * Only this entry point lets the caller choose randFileName and the word type; the others pass
     * false and the web type.
     */
    public static void openByChapter(IFormPlugin plugin, IFormView view, Long dmModelId, Long templateId, Long chapterId,
                                     boolean randFileName, String wordType) {
        List<Long> chapterIds = new ArrayList<>();
        chapterIds.add(chapterId);
        open(plugin, view, dmModelId, templateId, chapterIds, randFileName, wordType);
    }

    /**
     * 预览整个模板：全部章节按顺序
     */
    public static void openByTemplate(IFormPlugin plugin, IFormView view, Long dmModelId, Long templateId) {
        // Chapters come back ordered by sequence; an unknown template gives an empty list, and the
        // page still opens.
        List<Long> chapterIds = QueryServiceHelper.query("fidm_chapter", "id",
                new QFilter("template", "=", templateId).toArray(), "sequence").stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList());
        open(plugin, view, dmModelId, templateId, chapterIds, false, OpenWordEnum.WEB.getType());
    }

    public static void openByChapterRepository(IFormPlugin plugin, IFormView view, Long dmModelId, Long chapterId) {
        List<Long> chapterIds = new ArrayList<>();
        chapterIds.add(chapterId);
        // Passing template 0 means open loads no dimensions at all.
        open(plugin, view, dmModelId, 0L, chapterIds, false, OpenWordEnum.WEB.getType());
    }

    /**
     * 预览组件库中的组件：按组件来自的模板选参数成员，内容为引用了该组件的章节
     */
    public static void openByModuleRepository(IFormPlugin plugin, IFormView view, Long dmModelId, Long moduleId) {
        // Only the template field is read; a missing component falls back to template 0.
        DynamicObject module = QueryServiceHelper.queryOne("fidm_modulerepository", "template",
                new QFilter("id", "=", moduleId).toArray());
        // Filtering on the entry entity's module can return a chapter once for each entry that
        // references the component. distinct removes the repeats and keeps each chapter's first
        // position in sequence order.
        List<Long> chapterIds = QueryServiceHelper.query("fidm_chapter", "id",
                new QFilter("entryentity.module", "=", moduleId).toArray(), "sequence").stream()
                .map(r -> r.getLong("id")).distinct().collect(Collectors.toList());
        open(plugin, view, dmModelId, module == null ? 0L : module.getLong("template"), chapterIds, false,
                OpenWordEnum.WEB.getType());
    }

    private static void open(IFormPlugin plugin, IFormView view, Long dmModelId, Long templateId, List<Long> chapterIds,
                             boolean randFileName, String wordType) {
        PreviewFormParam param = new PreviewFormParam();
        param.setDmModelId(dmModelId);
        param.setTemplateId(templateId);
        param.setChapterIds(chapterIds);
        param.setRandFileName(randFileName);
        param.setWordType(wordType);
        List<DimensionInfo> dims = new ArrayList<>();
        // Both null and 0 skip the template lookup, leaving the dimension list empty.
        if (templateId != null && templateId != 0L) {
            DiscTemplateModel model = DiscTemplateModel.genTemplateModelById(templateId);
            // Parameter dimensions are added as they are, with no member preset.
            model.getParamDimensionEntries().forEach(e -> dims.add(e.getDimension()));
            model.getDefaultDimensionEntries().forEach(e -> {
                // A default entry's member is appended to its dimension's own member list, which
                // changes the model object, and the dimension is marked read-only by its number.
                // For example, a default entry for dimension D with member M gives a D dimension
                // containing M, and readonlyDimension becomes [D].
                e.getDimension().getMembers().add(e.getMember());
                dims.add(e.getDimension());
                param.getReadonlyDimension().add(e.getDimension().getNumber());
            });
        }
        param.setDimensionInfos(dims);
        // The form helper builds the show parameter from the param object; the form id, caption,
        // modal style and callback are then set on it.
        FormShowParameter showParameter = DisclosureFormHelper.createFormParam(param);
        showParameter.setFormId("fidm_report_preview");
        showParameter.setCaption(ResManager.loadKDString("预览", "DisclosurePreviewSelectHelper_0", "epm-far-business"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_report_preview"));
        view.showForm(showParameter);
    }
}
