/*
 * Shows the publish log rows of one analysis template, whose id comes from the form custom
 * parameter "analysistemplateid", with the newest publish date first. The same template filter and
 * sort order are built in two places. setFilter is called back by the list control once it is
 * registered. refreshBillList pushes a new filter parameter after new data is created and then
 * reloads the rows.
 */
package kd.epm.far.formplugin.faranalysis.myanalysis;

import java.util.EventObject;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseListPlugin;

public class AnalysisPublishLogListPlugin extends AbstractBaseListPlugin implements SetFilterListener {

    private static final String BILLLISTAP = "billlistap";

    private static final String ANALYSIS_TEMPLATE_ID = "analysistemplateid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getView().getControl(BILLLISTAP);
        // Registering this plugin lets the list control call setFilter and pick up the template
        // filter for its own queries.
        billList.addSetFilterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        refreshBillList();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The cast needs the caller to have passed the id as a Long; any other type throws
        // ClassCastException here.
        Long templateId = (Long) this.getFormCustomParam(ANALYSIS_TEMPLATE_ID);
        QFilter templateIdFilter = new QFilter(ANALYSIS_TEMPLATE_ID, "=", templateId);
        e.getQFilters().add(templateIdFilter);
        e.setOrderBy("publishdate desc");
    }

    private void refreshBillList() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        FilterParameter filterParameter = new FilterParameter();
        Long templateId = (Long) this.getFormCustomParam(ANALYSIS_TEMPLATE_ID);
        QFilter templateIdFilter = new QFilter(ANALYSIS_TEMPLATE_ID, "=", templateId);
        filterParameter.getQFilters().add(templateIdFilter);
        filterParameter.setOrderBy("publishdate desc");
        billList.setFilterParameter(filterParameter);
        // The selection is cleared between the two refresh calls, so no row picked under an
        // earlier filter stays selected once the data is reloaded.
        billList.refresh();
        billList.clearSelection();
        billList.refreshData();
    }
}
