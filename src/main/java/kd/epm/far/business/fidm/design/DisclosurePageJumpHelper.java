/*
 * Opens disclosure pages in a new main tab, each carrying the model id under KEY_MODEL_ID plus one
 * page-specific parameter. Template editing picks the WPS plugin designer or the web designer from
 * the template's savewordtype. Report view and edit pick their WPS or web form from the configured
 * open-word setting. Every path goes through the private show method.
 */
package kd.epm.far.business.fidm.design;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;

/**
 * 信息披露的页面跳转：模板设计器、预览页、报告编辑页
 */
public class DisclosurePageJumpHelper {

    /**
     * 按模板的编辑方式打开设计器：WPS 客户端方式用 WPS 设计器，其他用网页设计器
     */
    public static void showTemplateEdit(IFormView view, Long dmModelId, Long templateId) {
        DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId);
        // Any savewordtype other than the WPS plugin type, including null, opens the web designer.
        boolean wps = OpenWordEnum.WPSPLUGIN.getType().equals(template.getString("savewordtype"));
        openDesign(view, wps ? "fidm_wpsplugindesign" : "fidm_webdesign", dmModelId, template);
    }

    public static void showTemplateEditByWeb(IFormView view, Long dmModelId, Long templateId) {
        // Always opens the web designer, whatever the template's edit type.
        openDesign(view, "fidm_webdesign", dmModelId, DisclosureTemplateHelper.getTemplate(templateId));
    }

    private static void openDesign(IFormView view, String formId, Long dmModelId, DynamicObject template) {
        // The designer receives the template id, and the template name becomes the tab caption.
        show(view, formId, dmModelId, "templateId", template.getLong("id"), template.getString("name"));
    }

    /**
     * 打开预览页
     */
    public static void preview(IFormView view, Long dmModelId, ChapterPreviewResult previewResult) {
        // The preview result is serialized to a JSON string so it can travel as a custom
        // parameter.
        show(view, "fidm_webpreview", dmModelId, "previewResult", JSON.toJSONString(previewResult),
                ResManager.loadKDString("预览", "DisclosurePageJumpHelper_0", "epm-far-business"));
    }

    /**
     * 打开报告查看页（按参数中的文件编辑方式）
     */
    public static void openEditPage(IFormView view, Long reportId, Long dmModelId) {
        // The edit mode comes from the model configuration, not from the report, and it is read
        // again on every open.
        boolean wps = OpenWordEnum.WPSPLUGIN.getType().equals(DMConfigServiceHelper.getAndCheckOpenWordEnum());
        // Report pages are opened with a null caption.
        show(view, wps ? "fidm_wpspluginreportview" : "fidm_webreportview", dmModelId, "reportId", reportId, null);
    }

    /**
     * 打开报告编辑页（按参数中的文件编辑方式）
     */
    public static void openReportPage(IFormView view, Long reportId, Long dmModelId) {
        boolean wps = OpenWordEnum.WPSPLUGIN.getType().equals(DMConfigServiceHelper.getAndCheckOpenWordEnum());
        show(view, wps ? "fidm_wpspluginreportedit" : "fidm_webreportedit", dmModelId, "reportId", reportId, null);
    }

    /**
     * 在新页签打开 formId，参数为体系和 key 的值
     */
    private static void show(IFormView view, String formId, Long dmModelId, String key, Object value, String caption) {
        // A new parameter object is built on each call, so settings from one open never carry into
        // the next.
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setCustomParam("KEY_MODEL_ID", dmModelId);
        param.setCustomParam(key, value);
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }
}
