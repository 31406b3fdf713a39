/*
 * Shows a disclosure report read-only in the WPS plugin editor. dataInit loads the report by id,
 * caches its name under "reportname", and sends the service's preview payload, or an error
 * payload, to the custom control.
 */
package kd.epm.far.formplugin.disclosure.wpsplugin;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.wpsplugin.WpsPluginServiceHelper;
import kd.epm.far.formplugin.common.dynamic.MainPage;
import kd.epm.far.formplugin.disclosure.base.AbstractReportViewPlugin;

/**
 * 报告只读
 *
 */
public class WpsPluginReportCatViewPlugin extends AbstractReportViewPlugin implements MainPage {

    /**
     * Key of the custom control that receives the preview payload.
     */
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    /**
     * 定制不同的编辑控件
     * 
     * @return
     */
    @Override
    protected OpenWordEnum getWordView() {
        return OpenWordEnum.WPSPLUGIN;
    }

    /**
     * 编辑框初始数据
     */
    @Override
    protected void dataInit() {
        Long reportId = getReportId();
        // With no report id, or when no report is found, nothing is sent to the control.
        if (Objects.isNull(reportId)) {
            return;
        }
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        if (report != null) {
            String docUrl = report.getString("docurl");
            String docName = report.getString("name");
            // 缓存标题
            getView().getPageCache().put("reportname", docName);
            try {
                // The report's stored docurl is passed with the flag true. Any failure is sent as
                // an error payload instead of being thrown.
                Object result = WpsPluginServiceHelper.dataReportPreview(reportId, docUrl, true);
                SendToVue(result);

            } catch (Exception ex) {
                SendToVue(DisclosureDesignHelper.dataError(ex));
            }
        }
    }

    protected void SendToVue(Object data) {
        CustomControl custom = getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

}
