/*
 * Lists the pivot schemes for one model and dataset and lets the user pick or delete them. The
 * caller's modelId, datasetId and schemeId are cached as strings when the form opens, and each
 * refresh rebuilds the list filter from that cache. Picking a row by hyperlink or the OK button
 * returns its primary key to the parent view and closes the form. Deletion goes through a confirm
 * box whose callback id is the delete button key, and it is refused for the scheme the caller has
 * open.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

/**
 * 数据透视方案列表
 */
public class PivotSchemeListPlugin extends AbstractBaseDMListPlugin implements HyperLinkClickListener {

    public static final String MODEL = "model";
    private static final String MODELID = "modelId";
    private static final String DATASETID = "datasetId";
    private static final String SCHEMEID = "schemeId";
    private static final String DATASET = "dataset";
    public static final String BILLLISTAP = "billlistap";
    private static final String BTN_CANCEL = "btn_cancel";
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_DELETE = "btn_delete";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The buttons and list events all route to this plugin's click, hyperlink and row-click
        // handlers.
        addClickListeners(BTN_CANCEL, BTN_OK, BTN_DELETE);
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        billList.addHyperClickListener((HyperLinkClickListener) this);
        billList.addListRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化数据
        this.initData();
        // initData must run first because refreshBillList builds its filter from the page cache
        // that initData fills.
        this.refreshBillList();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_CANCEL.equals(key)) {
            this.getView().close();
        }
        if (BTN_OK.equals(key)) {
            BillList billList = (BillList) this.getControl(BILLLISTAP);
            List<Object> ids = new ArrayList(10);
            billList.getSelectedRows().forEach(e -> {
                ids.add(e.getPrimaryKeyValue());
            });
            if (!ids.isEmpty()) {
                // 返回数据
                this.getView().returnDataToParent(ids.get(0));
                this.getView().close();
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一个方案。", "PivotSchemeListPlugin_4", "epm-far-formplugin"));
            }
        }
        if (BTN_DELETE.equals(key)) {
            // 提示删除确认
            this.showDeleteConfirm();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The callback id ties this answer to the delete confirm box; any answer other than Yes
        // leaves the data unchanged. The refresh after deleting also clears the selection.
        if (BTN_DELETE.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 执行删除方案
            this.deleteScheme();
            // 刷新
            this.refreshBillList();
        }
    }

    /**
     * 初始化数据
     **/
    private void initData() {
        Object modelId = this.getView().getFormShowParameter().getCustomParam(MODELID);
        Object dataSetId = this.getView().getFormShowParameter().getCustomParam(DATASETID);
        Object schemeId = this.getView().getFormShowParameter().getCustomParam(SCHEMEID);
        // A missing parameter is stored as null, which setBillListFilter and deleteScheme test
        // for.
        this.getPageCache().put("dmmodelid", Objects.isNull(modelId) ? null : modelId.toString());
        this.getPageCache().put(DATASETID, Objects.isNull(dataSetId) ? null : dataSetId.toString());
        this.getPageCache().put(SCHEMEID, Objects.isNull(schemeId) ? null : schemeId.toString());
    }

    /**
     * 提示删除确认
     **/
    private void showDeleteConfirm() {
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With nothing selected, a tip is shown and no confirm box opens.
        if (selectedRows.size() > 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_DELETE);
            this.getView().showConfirm(
                    ResManager.loadKDString("确认要删除选中的方案吗？", "PivotSchemeListPlugin_5", "epm-far-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBacks);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要删除的方案。", "PivotSchemeListPlugin_6", "epm-far-formplugin"));
        }
    }

    /**
     * 执行删除方案
     **/
    private void deleteScheme() {
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        List<Object> ids = new ArrayList(10);
        billList.getSelectedRows().forEach(e -> {
            ids.add(e.getPrimaryKeyValue());
        });
        // The cache holds the id as a string, so each primary key is compared through
        // String.valueOf.
        String schemeId = (String) this.getPageCache().get(SCHEMEID);
        // Deletion is refused when any selected row is the scheme the caller currently has
        // open.
        if (Objects.nonNull(schemeId) && ids.stream().anyMatch(id -> schemeId.equals(String.valueOf(id)))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前正在使用方案不允许删除。", "PivotSchemeListPlugin_8", "epm-far-formplugin"));
            return;
        }
        // An empty selection deletes nothing and shows no message.
        if (!ids.isEmpty()) {
            // Deletes all selected schemes in one call, filtered by id.
            DeleteServiceHelper.delete("far_pivot_scheme", new QFilter("id", "in", ids).toArray());
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功。", "PivotSchemeListPlugin_9", "epm-far-formplugin"));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        // Same outcome as the OK button, but for the clicked row's key.
        Object pkId = list.getFocusRowPkId();
        this.getView().returnDataToParent(pkId);
        this.getView().close();
    }

    /**
     * 刷新列表
     **/
    private void refreshBillList() {
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(this.setBillListFilter());
        billList.setFilterParameter(fp);
        // Clearing the selection before the refresh keeps earlier selections, including deleted
        // rows, from carrying over.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Without a cached model the filter uses model -1. Otherwise it matches the cached model and
     * the cached dataset, with -1 standing in when no dataset was given: modelId "12" and no
     * datasetId give model = 12 and dataset = -1. Cached values must parse as Long.
     */
    private QFilter setBillListFilter() {
        if (this.getPageCache().get("dmmodelid") == null) {
            return new QFilter(MODEL, "=", -1);
        } else {
            Long modelId = Long.valueOf((String) this.getPageCache().get("dmmodelid"));
            QFilter filter = new QFilter(MODEL, "=", modelId);
            Long dataSetId = Objects.isNull(this.getPageCache().get(DATASETID)) ? -1 : Long.valueOf((String) this.getPageCache().get(DATASETID));
            filter.and(DATASET, "=", dataSetId);
            return filter;
        }
    }

}
