/*
 * Shows a finished report in web mode. dataInit looks up the report by id, caches its name under
 * reportname in the page cache, and sends the web preview payload for the model and report to the
 * Vue control. A null report id or a report that is not found leaves the control without data, and
 * a failed preview is sent as an error payload.
 */
package kd.epm.far.formplugin.disclosure.web;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.web.WebServiceHelper;
import kd.epm.far.formplugin.common.dynamic.MainPage;
import kd.epm.far.formplugin.disclosure.base.AbstractReportViewPlugin;

public class WebReportCatViewPlugin  extends AbstractReportViewPlugin implements MainPage {

    protected final static String CTL_CUSTOMCONTROLAP = "customcontrolap";

    @Override
    protected OpenWordEnum getWordView() {
        return OpenWordEnum.WEB;
    }



    @Override
    protected void dataInit() {

        Long reportId = this.getReportId();
        if (Objects.isNull(reportId)) {
            return;
        }
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report",
                "name,docurl,isedit", new QFilter("id", "=", reportId).toArray());
        if (report != null) {
            String docName=report.getString("name");
            // The name is cached before the preview call, so it stays in the page cache even if
            // building the preview fails.
            this.getView().getPageCache().put("reportname",docName);

            try {

                Object result = WebServiceHelper.dataReportPreview(getDmModelId(), reportId);
                this.SendToVue(result);
            } catch (Exception ex) {
                this.SendToVue(DisclosureDesignHelper.dataError(ex));
            }
        }

    }

    protected void SendToVue(Object data) {

        CustomControl custom = (CustomControl)this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }
}
