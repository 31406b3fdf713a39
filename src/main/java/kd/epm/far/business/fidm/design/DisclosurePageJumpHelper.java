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
        boolean wps = OpenWordEnum.WPSPLUGIN.getType().equals(template.getString("savewordtype"));
        openDesign(view, wps ? "fidm_wpsplugindesign" : "fidm_webdesign", dmModelId, template);
    }

    public static void showTemplateEditByWeb(IFormView view, Long dmModelId, Long templateId) {
        openDesign(view, "fidm_webdesign", dmModelId, DisclosureTemplateHelper.getTemplate(templateId));
    }

    private static void openDesign(IFormView view, String formId, Long dmModelId, DynamicObject template) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setCustomParam("KEY_MODEL_ID", dmModelId);
        param.setCustomParam("templateId", template.getLong("id"));
        param.setCaption(template.getString("name"));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    /**
     * 打开预览页
     */
    public static void preview(IFormView view, Long dmModelId, ChapterPreviewResult previewResult) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_webpreview");
        param.setCustomParam("KEY_MODEL_ID", dmModelId);
        param.setCustomParam("previewResult", JSON.toJSONString(previewResult));
        param.setCaption(ResManager.loadKDString("预览", "DisclosurePageJumpHelper_0", "epm-far-business"));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    /**
     * 打开报告查看页（按参数中的文件编辑方式）
     */
    public static void openEditPage(IFormView view, Long reportId, Long dmModelId) {
        boolean wps = OpenWordEnum.WPSPLUGIN.getType().equals(DMConfigServiceHelper.getAndCheckOpenWordEnum());
        FormShowParameter param = new FormShowParameter();
        param.setFormId(wps ? "fidm_wpspluginreportview" : "fidm_webreportview");
        param.setCustomParam("KEY_MODEL_ID", dmModelId);
        param.setCustomParam("reportId", reportId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    /**
     * 打开报告编辑页（按参数中的文件编辑方式）
     */
    public static void openReportPage(IFormView view, Long reportId, Long dmModelId) {
        boolean wps = OpenWordEnum.WPSPLUGIN.getType().equals(DMConfigServiceHelper.getAndCheckOpenWordEnum());
        FormShowParameter param = new FormShowParameter();
        param.setFormId(wps ? "fidm_wpspluginreportedit" : "fidm_webreportedit");
        param.setCustomParam("KEY_MODEL_ID", dmModelId);
        param.setCustomParam("reportId", reportId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }
}
