/*
 * Edits a disclosure report's name and permission class in a dialog. The report id and model id
 * come from the form's custom parameters. On new data the form loads the report and template names
 * from fidm_report and looks up the report's permission class in bcm_permclass_entity. Both
 * loading and the OK click check for more than read permission. A save then stores the name, saves
 * the permission class, returns "success" to the parent, closes the dialog and writes an operation
 * log.
 */
package kd.epm.far.formplugin.disclosure.report;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 *  基本信息界面
 */
public class ReportBaseInforPlugin extends AbstractBaseFormPlugin {
    private static final String btn_save = "btnok";
	private static final String report_id = "reportId";
	private static final String PERMCLASS = "permclass";
	private static final String FIDMMODEL = "fidmmodel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(btn_save);

		// Limits the permission class picker to entries of the current model, using the model id
		// from the custom parameters and the form's app id.
		BasedataEdit permclass = this.getControl(PERMCLASS);
		PermClassEntityHelper.setPermClassFilter(permclass, getDMModelId(), FIDMMODEL, getView().getFormShowParameter().getAppId());
    }

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A user without write access still gets the page filled; only a tip is shown here, and
		// click blocks the actual save.
		if (!checkReportPerm()) {
			getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。", "ReportEditPlgin_15", "epm-far-formplugin", new Object[0]));
		}
		initPage();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		String key =((Control)evt.getSource()).getKey();

		if (btn_save.equals(key)){
			if (!checkReportPerm()) {
				getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。", "ReportEditPlgin_15", "epm-far-formplugin", new Object[0]));
				return;
			}
			saveReportInfor();
		}
	}

	/**
	 * Nothing happens when the entered name is empty. An exception in any step inside the try is
	 * caught and logged with a FAILURE record; the name may already be saved if the permission
	 * class save fails afterwards, and the dialog then stays open without returning data.
	 */
	private void saveReportInfor(){
    	Long reportId = getRportId();
    	String report_name = (String)getModel().getValue("report_name").toString();

		// The full report is loaded here to get its model id and to feed the operation log, while
		// the copy saved below is loaded with only its name field.
		DynamicObject oldReport = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(oldReport.getLong("model.id"));
		ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

        if(StringUtils.isNotEmpty(report_name)){
        	try {
				DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report", "name");

				report.set("name", report_name);
				SaveServiceHelper.save(report.getDynamicObjectType(), new Object[]{report});
				//权限分类保存
				savePermClass();
				returnDataToParent("success");
				this.getView().close();
				DisclosureLogHelper.writeReportOper(OperationResult.SUCCESS, modelInfo, oldReport, OperationName.EDIT_REPORT);
			} catch (Exception e) {
				DisclosureLogHelper.writeReportOper(OperationResult.FAILURE, modelInfo, oldReport, OperationName.EDIT_REPORT);
				log.error(e);
			}
		}
	}

	private void initPage() {
		Long rportId = getRportId();
		DynamicObject report = BusinessDataServiceHelper.loadSingle(rportId, "fidm_report", "name,template");
		String template_name = report.getString("template.name");
		String report_name = report.getString("name");

		getModel().setValue("report_templatename", template_name);
        getModel().setValue("report_name", report_name);
		setPermClass();
	}

	private void setPermClass(){
		QFBuilder permClassEntityFilter = new QFBuilder();
		// A row must match the model id, this report's id and the entity name fidm_report; when
		// none matches, the permclass field keeps its current value.
		permClassEntityFilter.add(new QFilter(FIDMMODEL, QCP.equals, getDMModelId()));
		permClassEntityFilter.add(new QFilter("entityid", QCP.equals, this.getRportId()));
		permClassEntityFilter.add(new QFilter("entityname", QCP.equals, "fidm_report"));
		String selectField = "permclass";
		DynamicObject permClassEntity = QueryServiceHelper.queryOne("bcm_permclass_entity", selectField,
		permClassEntityFilter.toArray());
		if (permClassEntity != null) {
			Long permClassId = permClassEntity.getLong(PERMCLASS);
			getModel().setValue(PERMCLASS, permClassId);
		}
	}

	private void savePermClass(){
		PermClassEntityHelper.savePermClass(this.getModel(), "fidm_report", this.getRportId(), this.getDMModelId(), OperationStatus.EDIT, FIDMMODEL);
	}

    public Long getRportId() {
		Long reportId = (Long) getFormCustomParam(report_id);
		return reportId;
	}

	@Override
	public Long getDMModelId(){
		return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
	}

	protected boolean checkReportPerm(){
		String perm = PermClassReportHelper.getReportPerm(getRportId());
		// Write access means the permission is neither "no permission" nor "read"; any other value
		// returned for the report counts as writable.
		return !(PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm));
	}
}
