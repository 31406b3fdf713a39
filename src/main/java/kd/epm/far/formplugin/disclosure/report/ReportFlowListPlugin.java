/*
 * Hides every row of the report flow list unless the form is opened with custom parameter isCustom
 * equal to "1"; a missing parameter counts as not custom. The listener registered on the bill list
 * in initialize calls setFilter, which then appends a 1 != 1 condition that no row satisfies.
 */
package kd.epm.far.formplugin.disclosure.report;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseListPlugin;

/**
 * description: 报告流程列表界面，非自定义时过滤，不显示数据
 */
public class ReportFlowListPlugin extends AbstractBaseListPlugin {
    private static final String BILL_LIST_AP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();

        // 设置过滤条件
        BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void setFilter(SetFilterEvent e) {

        String isCustom = (String) this.getFormCustomParam("isCustom");
        if (!"1".equalsIgnoreCase(isCustom)) {
            e.getQFilters().add(new QFilter("1", "!=", 1));
        }

    }
}
