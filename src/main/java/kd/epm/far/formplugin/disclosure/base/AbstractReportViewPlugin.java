/*
 * Drives a form that shows one disclosure report, sets up its fields and workflow buttons when the
 * form data is created, and routes toolbar clicks to base-info editing, Word or PDF download, or
 * workflow actions. afterCreateNewData runs the setup steps in a fixed order. initEditFormInput
 * stores a JSON ReportEditFormInput in the page cache, and the report id, permission checks and
 * button states all read it back from there. Dialogs opened from the toolbar report back through
 * closedCallBack, which shows the outcome and refreshes the buttons after a workflow action. A
 * no-permission message closes the view through confirmCallBack.
 */
package kd.epm.far.formplugin.disclosure.base;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.business.fidm.report.DisclosureReportFileHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportFlowStatusHelper;
import kd.epm.far.business.fidm.report.dto.ReportEditFormInput;
import kd.epm.far.business.fidm.report.dto.ReportFlowFormResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * Subclasses can override the protected setup steps, and dataInit is an empty hook for them to
 * fill.
 */
public class AbstractReportViewPlugin extends AbstractBaseDMFormPlugin implements UploadListener {
    //控件--公共参数
    private final static String CTL_MODEL = "model";

    /**
     * Toolbar whose item clicks reach itemClick once registerListener adds the listener.
     */
    private final static String TOOLBARAP = "toolbarap";

    private final static String BTN_SAVE = "btn_save";

    private final static String BTN_BASEINFO = "btn_baseinfo";

    private final static String BTN_DOWNLOADWORD = "btn_downloadword";

    private final static String BTN_DOWNLOADPDF = "btn_downloadpdf";

    private final static String BTN_SUBMIT = "btn_submit";

    private final static String BTN_BACK = "btn_back";

    private final static String BTN_AUDIT = "btn_audit";

    private final static String BTN_UNAUDIT = "btn_unaudit";

    private final static String BTN_ARCHIVER = "btn_archiver";

    private final static String BTN_CANCELARCHIVER = "btn_cancelarchiver";

    /**
     * Custom parameter key for the report id, read on this form and also passed to the base-info
     * form.
     */
    private final static String PARAM_REPORT_ID = "reportId";

    /**
     * Close-callback action id of the base-info dialog, matched in closedCallBack.
     */
    private final static String REPORT_BASEINFOR_CLOSED = "report_baseinfor_closed";

    /**
     * Callback id of the no-permission message; confirmCallBack closes the view when it comes
     * back.
     */
    protected final static String FIDM_MSG_CLOSE = "fidm_msg_close";

    /**
     * Page-cache key holding the JSON of the ReportEditFormInput built in initEditFormInput.
     */
    protected final static String KEY_DESIGN_REPORT_INNPUT = "KEY_DESIGN_REPORT_INNPUT";

    protected OpenWordEnum getWordView() {
        return OpenWordEnum.WEB;
    }

    @Override
    public void initialize() {
        // The app id is reset before the base class runs, here and in registerListener and
        // afterCreateNewData.
        DisclosureFormHelper.resetAppId(getView());
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        DisclosureFormHelper.resetAppId(getView());
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARAP);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        DisclosureFormHelper.resetAppId(getView());
        super.afterCreateNewData(e);
        // Later steps read the input cached by initEditFormInput, so it runs before them; if it
        // stopped early, getReportId falls back to the custom parameter.
        initModel();
        initEditFormInput();
        initParamsF7();
        initGetLasestReport();
        dataInit();
        initFlowButton();
        setRefreshControl();
    }

    protected void initModel() {
        Long modelId = this.getFormCustomParam("KEY_MODEL_ID");
        this.setValue(CTL_MODEL, modelId);
        this.getView().setEnable(Boolean.FALSE, new String[]{CTL_MODEL});
    }

    protected void initEditFormInput() {
        //初始化 编辑界面数据模型
        Long reportId = this.getFormCustomParam(PARAM_REPORT_ID);
        // Permission is checked before anything is loaded; with no permission a message is shown
        // and nothing is cached.
        String perm = PermClassReportHelper.getReportPerm(reportId);
        if (PermClassBaseHelper.isNoPerm(perm)) {
            String msg = ResManager.loadKDString("报告无权限或已删除。", "AbstractChapterPlugin_15", "epm-far-formplugin");
            this.getView().showMessage(msg, MessageTypes.Default, new ConfirmCallBackListener(FIDM_MSG_CLOSE));
            return;
        }
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        Long dmModelId = this.getDmModelId();
        Map<Long, String> chapterPermMap = PermClassReportHelper.getChapterPermMapByReport(dmModelId, reportId);
        ReportEditFormInput formInput = new ReportEditFormInput();
        formInput.setDmModelId(this.getDmModelId());
        formInput.setReportId(reportId);
        formInput.setReportPerm(perm);
        formInput.setChapterPermMap(chapterPermMap);
        // Editable only when isedit is the string "0"; any other value, null included, gives
        // false.
        formInput.setEdit("0".equals(report.getString("isedit")));
        // The input is stored as a JSON string and rebuilt on each getEditFormInput call.
        this.getPageCache().put(KEY_DESIGN_REPORT_INNPUT, JSON.toJSONString(formInput));
    }

    protected ReportEditFormInput getEditFormInput() {
        String data = this.getPageCache().get(KEY_DESIGN_REPORT_INNPUT);
        // No cached input when initEditFormInput has not run or stopped at the permission check.
        if (data == null) {
            return null;
        }
        return JSON.parseObject(data, ReportEditFormInput.class);
    }

    protected void initParamsF7() {
        Long modelId = this.getFormCustomParam("KEY_MODEL_ID");
        initParamsF7(modelId, this.getReportId(), this.getView());
    }

    protected void initGetLasestReport() {
        Long rptId = this.getReportId();
        // Passes a new empty list; the capacity of 2 only sizes its storage.
        DisclosureReportHelper.mergeReport(rptId, new ArrayList<>(2));
    }

    protected void initFlowButton() {
        //初始化流程控制按钮
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,status,isarchived", new QFilter("id", "=", this.getReportId()).toArray());
        if (report == null) {
            return;
        }
        // Without cached input the user counts as able to edit; a no or read-only permission turns
        // editing off.
        boolean isEdit = true;
        ReportEditFormInput input = getEditFormInput();
        if (input != null) {
            String perm = input.getReportPerm();
            if (PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm)) {
                isEdit = false;
            }
        }
        String status = report.getString("status");
        String isarchived = report.getString("isarchived");

        // Uncommitted and sent-back reports can both be submitted.
        boolean unCommit = MyReportStatusEnum.UNCOMMIT.getValue().equals(status)
                || MyReportStatusEnum.BACKED.getValue().equals(status);

        // The button rules are: submit for unCommit and unarchived, back and audit for committed
        // and unarchived, unaudit and archive for audited and unarchived, and cancel-archive for
        // audited and archived. For example, an audited, archived report with edit permission
        // shows only cancel-archive. Save is always hidden.
        this.getView().setVisible(isEdit && unCommit
                && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived), BTN_SUBMIT);
        this.getView().setVisible(isEdit && MyReportStatusEnum.COMMITED.getValue().equals(status)
                && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived), BTN_BACK);
        this.getView().setVisible(isEdit && MyReportStatusEnum.COMMITED.getValue().equals(status)
                && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived), BTN_AUDIT);
        this.getView().setVisible(isEdit && MyReportStatusEnum.AUDITED.getValue().equals(status)
                && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived), BTN_UNAUDIT);
        this.getView().setVisible(isEdit && MyReportStatusEnum.AUDITED.getValue().equals(status)
                && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived), BTN_ARCHIVER);
        this.getView().setVisible(isEdit && MyReportStatusEnum.AUDITED.getValue().equals(status)
                && MyReportStatusEnum.ARCHIVED.getValue().equals(isarchived), BTN_CANCELARCHIVER);
        this.getView().setVisible(Boolean.FALSE, BTN_SAVE);
    }

    private void setRefreshControl() {
        boolean reportInfoEnable = true;
        ReportEditFormInput input = getEditFormInput();
        // The base-info button is disabled only when cached input exists and says the report is
        // not editable.
        if (input != null && !input.isEdit()) {
            reportInfoEnable = false;
        }
        this.getView().setEnable(reportInfoEnable, BTN_BASEINFO);
    }

    protected Long getDmModelId() {
        Long modelId = this.getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }

    protected Long getReportId() {
        // The report id from the cached input wins over the custom parameter.
        ReportEditFormInput input = getEditFormInput();
        Long reportId = this.getFormCustomParam(PARAM_REPORT_ID);
        if (input != null) {
            reportId = input.getReportId();
        }
        return reportId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_BASEINFO:
                checkPerm(itemKey);
                modifyBaseInfo();
                break;
            case BTN_DOWNLOADWORD:
            case BTN_DOWNLOADPDF:
                checkPerm(itemKey);
                downloadReport(itemKey);
                break;
            case BTN_SUBMIT:
            case BTN_BACK:
            case BTN_AUDIT:
            case BTN_UNAUDIT:
            case BTN_ARCHIVER:
            case BTN_CANCELARCHIVER: {
                checkPerm(itemKey);
                // Workflow actions also need read-write permission on the report; checkPermClass
                // shows a tip and the action stops.
                if (!this.checkPermClass()) {
                    return;
                }
                // Opens the flow confirmation for a single-element list holding this report, with
                // the button key as the operation.
                ReportFlowStatusHelper.comfirmForm(this.getView(), this, Collections.singletonList(getReportId()), itemKey);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case FIDM_MSG_CLOSE:
                // Closes the form after the no-permission message is dismissed.
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case REPORT_BASEINFOR_CLOSED:
                // Non-null return data from the base-info dialog is taken as a successful change.
                if (returnData != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "AbstractReportViewPlugin_2", "epm-far-formplugin", new Object[0]));
                }
                break;
            // Result of the flow confirmation form, cast to ReportFlowFormResult.
            case "fidm_flowcommitpage":
                if (returnData != null) {
                    ReportFlowFormResult reportFlowFormResult = (ReportFlowFormResult) returnData;
                    if (reportFlowFormResult != null) {
                        updateReportStatusResult(reportFlowFormResult);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void updateReportStatusResult(ReportFlowFormResult formResult) {
        if (formResult == null) {
            return;
        }
        // An empty error map means every report succeeded; otherwise one tip is shown per failed
        // report. In both cases the buttons are refreshed because the status may have changed.
        if (formResult.getErrorResult().size() == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("流程操作成功。", "AbstractReportViewPlugin_1", "epm-far-formplugin", new Object[0]));
            initFlowButton();
            return;
        }
        for (Map.Entry<Long, String> item : formResult.getErrorResult().entrySet()) {
            this.getView().showTipNotification(item.getValue());
        }
        initFlowButton();
    }

    private void modifyBaseInfo() {
        // Opens the base-info form as a modal child of this page, with a close callback to
        // REPORT_BASEINFOR_CLOSED.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, REPORT_BASEINFOR_CLOSED));
        fsp.setCaption(ResManager.loadKDString("基本信息", "AbstractReportViewPlugin_3",
                "epm-far-formplugin"));

        fsp.setFormId("fidm_report_baseinfo");
        // The model id is passed under "modelId", not under KEY_MODEL_ID as on this form.
        fsp.setCustomParam("modelId", this.getDmModelId());
        Long rportId = this.getReportId();
        fsp.setCustomParam(PARAM_REPORT_ID, rportId);
        this.getView().showForm(fsp);
    }

    private void downloadReport(String opKey) {
        // BTN_DOWNLOADPDF downloads "pdf"; the other caller, BTN_DOWNLOADWORD, gets "docx".
        DisclosureReportFileHelper.downloadReport(this.getView(), this.getReportId(), opKey.equals(BTN_DOWNLOADPDF) ? "pdf" : "docx");
    }


    /**
     * 初始化数据。
     * 包括：F7 的取值和控件的隐藏和显示。
     */
    protected void dataInit() {

    }

    protected void initParamsF7(Long modelId, Long reportId, IFormView view) {
        // Without a model id the F7 fields are neither shown, hidden nor filled.
        if (Objects.isNull(modelId)) {
            return;
        }
        // An EB model type shows the epm fields and hides the bcm fields; any other type does the
        // reverse.
        String modelType = new ModelStrategyEx(modelId).getModel().getModelInfo().getModelType();
        //控件隐藏和显示
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            this.setF7Visable(false, view);
        } else {
            this.setF7Visable(true, view);
        }

        //控件赋值
        setF7Value(modelType, reportId, view);
    }

    /**
     * 控件隐藏和显示。
     */
    protected void setF7Visable(boolean visable, IFormView view) {
        // The two field groups always get opposite visibility.
        view.setVisible(visable, new String[]{"bcmentity", "bcmfy", "bcmperiod"});
        view.setVisible(!visable, new String[]{"epmentity", "budgetperiod", "epmver"});
    }

    /**
     * 控件值赋值。
     */
    protected void setF7Value(String type, Long reportId, IFormView view) {
        // The report's version column feeds epmver and its year column feeds bcmfy.
        String selectFileds = "name,bcmentity,epmentity,year,budgetperiod,period,version";
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", selectFileds
                , new QFilter("id", "=", reportId).toArray());
        // If the report is missing, the fields stay empty and Report_Name is not cached.
        if (report == null) {
            return;
        }

        if (DisModelTypeEnum.EB.getType().equals(type)) {
            //预算赋值
            view.getModel().setValue("epmentity", report.get("epmentity"));
            view.getModel().setValue("budgetperiod", report.get("budgetperiod"));
            view.getModel().setValue("epmver", report.get("version"));
        } else {
            view.getModel().setValue("bcmentity", report.get("bcmentity"));
            view.getModel().setValue("bcmfy", report.get("year"));
            view.getModel().setValue("bcmperiod", report.get("period"));
        }
        // The report name is cached under Report_Name in the given view's page cache.
        view.getPageCache().put("Report_Name", report.getString("name"));
    }


    protected boolean checkPermClass() {
        ReportEditFormInput input = getEditFormInput();
        // With no cached input the action is allowed.
        if (input == null) {
            return true;
        }
        Long reportId = this.getReportId();
        // Permission is only checked when LongUtil.isvalidLong accepts the report id; otherwise
        // the action is allowed.
        if (LongUtil.isvalidLong(reportId)) {
            String perm = input.getReportPerm();
            if (PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm)) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。", "AbstractReportPlugin_2", "epm-far-formplugin"));
                return false;
            }
        }
        return true;
    }
}
