/*
 * Confirms and runs a flow status change on a batch of reports. The input, read from the form
 * parameters as a ReportFlowFormInput, gives the operation type and the report ids; on load the
 * label shows a prompt naming that operation. On OK, each report's flow status is updated with the
 * entered remark. The succeeded ids and per-report error messages are then returned to the parent
 * in a ReportFlowFormResult before the dialog closes.
 */
package kd.epm.far.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.report.ReportFlowStatusHelper;
import kd.epm.far.business.fidm.report.dto.ReportFlowFormInput;
import kd.epm.far.business.fidm.report.dto.ReportFlowFormResult;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * description: fi-dm 流程 确认界面
 */
public class ReportFlowConfirmPlugin extends AbstractBaseFormPlugin {
    protected static final String TEXTAREAFIELD = "textareafield";
    protected static final String LABELAP_INFO = "labelap_info";
    protected static final String BTNOK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ReportFlowFormInput flowFormInput = getFormInputParam();

        Label labelapInfo = (Label)getControl(LABELAP_INFO);
        labelapInfo.setText(getOperMsg(flowFormInput.getOperType()));
    }

    /**
     * The operation text from ReportFlowStatusHelper fills the single %s placeholder of the
     * localized confirmation prompt.
     */
    private String getOperMsg(String operType) {
        String msg = String.format(ResManager.loadKDString(
                "您正在进行报告%s操作，是否继续？",
                "ReportFlowConfirmPlugin_6",
                "epm-far-formplugin"),
                ReportFlowStatusHelper.getOperMsg(operType));
        return msg;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if(evt.getSource() instanceof Button){
            String key = ((Button)evt.getSource()).getKey();
            switch (key) {
                case BTNOK:
                    confrimOper();
                    break;
                default:
                    break;
            }
        }
    }

    private void confrimOper() {
        ReportFlowFormInput flowFormInput = getFormInputParam();
        String remark = DisclosureFormHelper.getFormControlValueStr(getModel().getValue(TEXTAREAFIELD));
        // Both collections are presized to the report count; the LinkedHashMap keeps errors in the
        // order the reports were processed.
        List<Long> susccessIds = new ArrayList<>(flowFormInput.getReports().size());
        LinkedHashMap<Long, String> errorResult = new LinkedHashMap<>(flowFormInput.getReports().size());

        // Reports are updated one at a time, and a KDBizException on one report is recorded
        // against its id without stopping the rest. For example, with ids 1, 2, 3 where 2 fails,
        // the result holds success [1, 3] and errors {2: message}. Other exception types are not
        // caught and end the loop.
        for(Long reportId : flowFormInput.getReports()){
            try{
                ReportFlowStatusHelper.updateFlowStatus(reportId, flowFormInput.getOperType(), remark);
                susccessIds.add(reportId);
            }catch(KDBizException kdBizException){
                errorResult.put(reportId, kdBizException.getMessage());
            }
        }

        ReportFlowFormResult reportFlowFormResult = new ReportFlowFormResult();
        reportFlowFormResult.setInput(flowFormInput);
        reportFlowFormResult.setSuccessResult(susccessIds);
        reportFlowFormResult.setErrorResult(errorResult);
        getView().returnDataToParent(reportFlowFormResult);
        this.getView().close();
    }

    private ReportFlowFormInput getFormInputParam() {
        return (ReportFlowFormInput) DisclosureFormHelper.getFormInputParam(this.getView(), ReportFlowFormInput.class, true);
    }
}
