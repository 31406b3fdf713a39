/*
 * Shows the board import log list filtered to one model and sorted newest first by modification
 * date. The model id comes from the form's custom parameter "modelId". The same filter and order
 * are applied in two places: in setFilter, which the list calls back through the listener
 * registered at startup, and in refreshBillList, which pushes them onto the list after the page's
 * data is created.
 */
package kd.epm.far.formplugin.faranalysis.design;

import java.util.EventObject;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseListPlugin;

/**
 * @description: 看板导入日志
 */
public class AnalysisDesignImportLogPlugin extends AbstractBaseListPlugin implements SetFilterListener {

	private static final String BILLLISTAP = "billlistap";
	private static final String MODEL_ID = "modelId";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);

		billList.addSetFilterListener(this);
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		refreshBillList();
	}


	@Override
	public void setFilter(SetFilterEvent e) {
		// The value is read under the "modelId" key and compared with the log's "model" field,
		// even though the local variable is named templateId.
		Long templateId = (Long) this.getFormCustomParam(MODEL_ID);
		QFilter templateIdFilter = new QFilter("model", "=", templateId);
		e.getQFilters().add(templateIdFilter);
		e.setOrderBy("modifydate desc");
	}

	private void refreshBillList() {
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		FilterParameter filterParameter = new FilterParameter();
		Long modelId = (Long) this.getFormCustomParam(MODEL_ID);
		QFilter templateIdFilter = new QFilter("model", "=", modelId);
		filterParameter.getQFilters().add(templateIdFilter);
		filterParameter.setOrderBy("modifydate desc");
		billList.setFilterParameter(filterParameter);
		billList.refresh();
		// The selection is cleared between refresh and refreshData, so rows picked before the
		// reload are not kept.
		billList.clearSelection();
		billList.refreshData();
	}


}
