/*
 * Drives a list of global variables (entity "fidm_disc_variable") that belong to one model. The
 * list is filtered by the model id held in the page cache, by scope "1" and by an optional search
 * text, and the default-value column is reformatted row by row. Toolbar clicks dispatch to add,
 * delete, refresh, copy, import and export. Delete and the fallback copy path ask for confirmation
 * first, and confirmCallBack routes each answer by its callback id. Child forms report back
 * through closedCallBack, which reloads the list. A model id must reach the page cache, through
 * afterCreateNewData or propertyChanged, before rows appear or a detail page can open.
 */
package kd.epm.far.formplugin.common.variable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.other.GeneralCopyHepler;
import kd.epm.far.business.common.variable.VariableService;
import kd.epm.far.business.fidm.chapter.DisclosureCopyHelper;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;
import kd.epm.far.formplugin.common.imp.AbsCommonImport;

/**
 * <p>
 * 公共-全局变量列表插件
 */
public class VariableListPlugin extends AbstractBaseDMListPlugin implements HyperLinkClickListener {

    /**
     * Name of the model reference field on this form. It is also the property filtered on in
     * setBillListFilter and the property watched in propertyChanged.
     */
    public static final String DISC_MODEL = "model";

    public static final String BILLLISTAP = "billlistap";
    /**
     * Page-cache key holding the current model id as a string. While it is absent, the list filter
     * asks for model -1 and the detail page refuses to open.
     */
    public static final String KEY_DISC_MODEL_ID = "DISC_MODEL_ID";
    /**
     * Callback id of the delete confirmation. A Yes answer leads to actionDeleteResult.
     */
    public static final String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";
    /**
     * Callback id of the copy confirmation. A Yes answer leads to openCopyFormPage.
     */
    public static final String CALLBACKID_COPYVAL = "callbackid_copyval";

    /**
     * Close-callback action id of the detail form, handled in closedCallBack.
     */
    public static final String DM_DISC_VARIABLE_CLOSE = "dm_disc_variable_close";
    /**
     * 导入数据回调返回
     */
    public static final String IMPORT_DATA_BACK = "importdataback";
    /**
     * Page-cache key for the search text. It is present only while the search box holds non-empty
     * text.
     */
    public static final String SEARCH_LIST_TEMP = "search_list_temp";
    /**
     * Custom parameter name given to the detail form. This list always passes "1", the same scope
     * value it filters on.
     */
    public static final String VAR_SCOP = "varscop";
    /**
     * Page-cache key where the log parameter of a pending create or modify is stored as a string
     * while the detail form is open.
     */
    private static final String CREATE_MODIFY_LOG = "CREATE_MODIFY_LOG";
    /**
     * Page-cache key where the copy log parameter is stored as a string while the copy
     * confirmation is showing.
     */
    private static final String COPY_LOG = "COPY_LOG";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires hyperlink clicks and row formatting on the list, then makes the search box rewrite
        // the cached search text and reload.
        super.registerListener(e);
        BillList billList = this.getControl(BILLLISTAP);
        billList.addHyperClickListener(this);
        billList.addPackageDataListener(this::packData);
        Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent event) {
                // Null or empty text removes the cached search, so the like condition is dropped.
                // For example, searching "tax" and then clearing the box shows every row of the
                // model again.
                if (event.getText() != null && !"".equals(event.getText())) {
                    getPageCache().put(SEARCH_LIST_TEMP, event.getText());
                } else {
                    getPageCache().remove(SEARCH_LIST_TEMP);
                }
                refreshBill();
            }
        });
    }

    /**
     * Reformats the defaultvalue cell of each packed row. For dimension-type variables, the stored
     * value is a member id and is replaced by that member's name. For numeric variables, trailing
     * zeros are dropped. Every other column and type keeps its raw value.
     */
    private void packData(PackageDataEvent e) {
        // Only column descriptions carry a column key, so other event sources are ignored.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("defaultvalue".equals(key) && DmVariableTypeEnum.DIM.getIndex().equals(e.getRowData().getString("valuetype"))) {
                // getOldEntityNum may map the stored member type to another entity number. When it
                // gives nothing, the stored value itself is used as the entity to query.
                String entityNum = DmDimMemberEntityEnum.getOldEntityNum(e.getRowData().getString("dimmembertype"));
                if (StringUtils.isEmpty(entityNum)) {
                    entityNum = e.getRowData().getString("dimmembertype");
                }
                // One query runs per dimension-type row being packed. If no member has that id,
                // the cell keeps its raw id.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityNum, "id,name", new QFilter("id", QCP.equals, e.getRowData().getLong("defaultvalue")).toArray());
                if (dynamicObject != null) {
                    String name = dynamicObject.getLocaleString("name").getLocaleValue();
                    // Falls back to the plain name when the localized value for the current
                    // language is null or blank.
                    if (name == null || StringUtils.isEmpty(name.trim())) {
                        name = dynamicObject.getString("name");
                    }
                    e.setFormatValue(name);
                }
            }
            if ("defaultvalue".equals(key) && DmVariableTypeEnum.NUM.getIndex().equals(e.getRowData().getString("valuetype"))
                    && e.getRowData().getBigDecimal("defaultvalue") != null) {
                // For example, 12.500 shows as "12.5" and 1000 shows as "1000". toPlainString
                // avoids the "1E+3" form that stripTrailingZeros produces for 1000.
                e.setFormatValue(e.getRowData().getBigDecimal("defaultvalue").stripTrailingZeros().toPlainString());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long dmmodel = getDMModelId();
        // A null or zero model id leaves both cache keys unset, so the list stays filtered to
        // model -1 until a model is picked.
        if (dmmodel != null && dmmodel != 0L) {
            this.getModel().setValue(DISC_MODEL, dmmodel);
            this.getPageCache().put(KEY_DISC_MODEL_ID, dmmodel.toString());
            this.getPageCache().put("KEY_MODEL_ID", dmmodel.toString());
        }
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        billList.addHyperClickListener(this);
        billList.addPackageDataListener(this::packData);
        // Reloads now that the model id is cached, so the first display is already filtered to
        // this model.
        this.refreshBill();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The edit-button permission check runs before the focused row opens in edit mode.
        checkPerm("btn_edit");
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Object pkId = list.getFocusRowPkId();
        openVariableDetailPage(pkId.toString());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The callback id selects the second step of a two-step action. Only a Yes result
        // continues it.
        switch (callBackId) {
            case CALLBACKID_DEL_CONFIRM:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    actionDeleteResult();
                }
                break;
            case CALLBACKID_COPYVAL:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    openCopyFormPage();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Toolbar item keys map to the actions below. Unknown keys get only the inherited
        // handling.
        switch (key) {
            case "btn_addnew":
                openVariableDetailPage(null);
                break;
            case "btn_delete":
                actionDelete();
                break;
            case "btn_refresh":
                refreshBill();
                break;
            case "btn_copy":
                actionCopy();
                break;
            case "btn_import":
                importData();
                break;
            case "btn_export":
                exportData();
                break;
            default:
                break;
        }
    }

    /**
     * Hands the import to the common import form with VariableImportPlugin. Closing that form
     * fires IMPORT_DATA_BACK, which only reloads the list.
     */
    private void importData() {
        //判断数据
        long modelId = this.getModelId();
        // A zero model id stops the import before any form opens.
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "VariableListPlugin_29", "epm-far-formplugin", new Object[0]));
            return;
        }

        //关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(this, IMPORT_DATA_BACK);
        String listName = ResManager.loadKDString("全局变量列表", "VariableListPlugin_30",
                "epm-far-formplugin", new Object[0]);
        ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
        AbsCommonImport.invokeOperation("fidm_disc_variable", "kd.epm.far.formplugin.common.variable.VariableImportPlugin",
                closeCallBack, this.getModelId(), typeEnum, this.getView(), listName);
    }

    /**
     * Exports either every non-dimension global variable of the model, or the selected rows minus
     * the dimension-type ones. The finally block writes the export log on every path, including
     * the early return.
     */
    private void exportData() {
        BillList list = this.getControl(BILLLISTAP);
        ListSelectedRowCollection rows = list.getSelectedRows();
        AnalysisOpLogParam logParam = getSingleLogParam().buildOpName(OperationName.EXPORT);
        try {
            Object[] ids;
            // With nothing selected, the filter repeats the model and scope conditions of the list
            // but not the search text, and it excludes dimension-type variables.
            if (rows.isEmpty()) {
                QFBuilder filter = new QFBuilder("model", "=", this.getModelId());
                filter.add("valuetype", "!=", DmVariableTypeEnum.DIM.getIndex());
                filter.add("scope", "=", "1");
                exportData("fidm_disc_variable", filter.toArray(),
                        ResManager.loadKDString("全局变量列表导出", "VariableListPlugin_25", "epm-far-formplugin", new Object[0]), "fidm_disc_variable_IMPT_S", null);
            } else {
                ids = rows.getPrimaryKeyValues();
                QFBuilder filter = new QFBuilder("id", "in", ids);
                filter.add("valuetype", "!=", DmVariableTypeEnum.DIM.getIndex());
                DynamicObjectCollection dys = QueryServiceHelper.query("fidm_disc_variable", "id", filter.toArray());
                // For example, with 5 rows selected of which 2 are dimension type, the query
                // returns 3. The tip is shown and the 3 rows are still exported.
                if (ids.length != dys.size()) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度类型的全局变量不再支持导入导出。", "VariableListPlugin_28", "epm-far-formplugin", new Object[0]));
                }
                // When every selected row is dimension type, nothing is exported and no success
                // message appears, but finally still writes the log.
                if (dys.size() == 0) {
                    return;
                }
                exportData("fidm_disc_variable", filter.toArray(),
                        ResManager.loadKDString("全局变量列表导出", "VariableListPlugin_25", "epm-far-formplugin", new Object[0]), "fidm_disc_variable_IMPT_S", null);
            }
            logParam.buildOpResult(OperationResult.SUCCESS);
            this.getView().showSuccessNotification(ResManager.loadKDString("全局变量列表导出成功。", "VariableListPlugin_26", "epm-far-formplugin", new Object[0]));
        } catch (Exception e) {
            logParam.buildOpResult(OperationResult.FAILURE);
            this.getView().showErrorNotification(ResManager.loadKDString("全局变量列表导出失败。", "VariableListPlugin_27", "epm-far-formplugin", new Object[0]));
        } finally {
            AnalysisOpLogHelper.writeOperationLog(logParam);
        }
    }

    /**
     * 删除明细数据
     */
    private void actionDelete() {
        // Only validates the selection and asks for confirmation. Deletion itself happens in
        // actionDeleteResult once confirmCallBack sees Yes.
        BillList billList = this.getControl(BILLLISTAP);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "VariableListPlugin_18", "epm-far-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "VariableListPlugin_4", "epm-far-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));

    }

    private void actionDeleteResult() {
        // Re-reads each selected row, skips rows already gone or still in use, deletes the rest in
        // one batch, and writes one batch log for successes and one for failures.
        String msg = "";
        BillList billList = this.getControl(BILLLISTAP);
        // Both log parameters are sized to the selection count. Each remaining row adds its
        // parameters to exactly one of them.
        AnalysisOpLogParam logParamSuccess = this.getMultiLogParam(billList.getSelectedRows().size()).buildOpResult(OperationResult.SUCCESS);
        AnalysisOpLogParam logParamFailure = this.getMultiLogParam(billList.getSelectedRows().size()).buildOpResult(OperationResult.FAILURE);
        ModelInfo modelInfo = new ModelStrategyEx(this.getDMModelId()).getModel().getModelInfo();
        List<Long> ids = new ArrayList<>(2);
        for (ListSelectedRow row : billList.getSelectedRows()) {
            // Reloading catches rows deleted since the list was drawn. Such a row gets a tip and
            // appears in neither log.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "fidm_disc_variable");
            if (dynamicObject == null) {
                msg = String.format(ResManager.loadKDString("“%s”已删除，请刷新列表数据后再操作。", "VariableListPlugin_24", "epm-far-formplugin", new Object[0]), row.getName());
                this.getView().showTipNotification(msg);
                continue;
            }
            // p1 is true when the variable is referenced, and p2 then carries the message to show.
            // Such a variable is kept and logged as a failure.
            Pair<Boolean, String> isVariableUsed = VariableService.isVariableUsed(dynamicObject.getLong("id"), dynamicObject.getString("name"));
            if (isVariableUsed.p1) {
                this.getView().showTipNotification(isVariableUsed.p2);
                logParamFailure.buildBatchFormatParams(modelInfo.getNumber(), modelInfo.getName(), dynamicObject.getString("number"), dynamicObject.getString("name"));
                continue;
            }
            logParamSuccess.buildBatchFormatParams(modelInfo.getNumber(), dynamicObject.getString("number"));
            ids.add(dynamicObject.getLong("id"));
        }
        // For example, with 3 rows selected and 1 in use, the other 2 ids go into one delete with
        // an "in" filter and the message reports 2. If no id qualifies, nothing is deleted, yet
        // both logs are written and the list reloads.
        if (ids.size() > 0) {
            QFilter filter = new QFilter("id", QCP.in, ids);
            BusinessDataWriter.delete("fidm_disc_variable", new QFilter[]{filter});
            msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "VariableListPlugin_8", "epm-far-formplugin", new Object[0]), ids.size());
            this.getView().showSuccessNotification(msg);
        }
        AnalysisOpLogHelper.batchWriteOperationLog(logParamSuccess);
        AnalysisOpLogHelper.batchWriteOperationLog(logParamFailure);
        refreshBill();
    }

    /**
     * 刷新列表
     */
    private void refreshBill() {
        // Rebuilds the filter from the page cache and reloads the list. Clearing the selection
        // drops keys of rows the new filter may no longer show.
        BillList billList = this.getControl(BILLLISTAP);
        billList.addPackageDataListener(e -> packData(e));
        FilterParameter fp = new FilterParameter();
        fp.setFilter(setBillListFilter());
        billList.setFilterParameter(fp);
        billList.clearSelection();
        billList.refresh();
    }

    private QFilter setBillListFilter() {
        // Without a cached model, the filter asks for model -1 instead of the model, scope and
        // search conditions.
        if (this.getPageCache().get(KEY_DISC_MODEL_ID) == null) {
            return new QFilter(DISC_MODEL, "=", -1);
        }
        Long modelId = Long.valueOf(this.getPageCache().get(KEY_DISC_MODEL_ID));
        QFilter filter = new QFilter(DISC_MODEL, "=", modelId);
        filter.and("scope", "=", "1");
        // The search text matches anywhere in number or name. For example, "rate" gives model = id
        // AND scope = "1" AND (number like %rate% OR name like %rate%).
        if (this.getPageCache().get(SEARCH_LIST_TEMP) != null) {
            String searchStr = this.getPageCache().get(SEARCH_LIST_TEMP);
            QFilter filter11 = new QFilter("number", "like", "%" + searchStr + "%");
            filter11.or("name", "like", "%" + searchStr + "%");
            filter.and(filter11);
        }
        return filter;
    }

    private void openVariableDetailPage(String id) {
        // Opens the detail form as a modal. A null id means a new variable, and a non-null id
        // means edit. The model check returns with an error before any form is shown.
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "fidm_disc_variable");
        openParameter.put("pkId", id);
        if (this.getPageCache().get(KEY_DISC_MODEL_ID) == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系。", "VariableListPlugin_7", "epm-far-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setStatus(id == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        // The cached model id and scope "1" go to the detail form as custom parameters.
        formShowParameter.setCustomParam(KEY_DISC_MODEL_ID, this.getPageCache().get(KEY_DISC_MODEL_ID));
        formShowParameter.setCustomParam(VAR_SCOP, "1");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        AnalysisOpLogParam logParam = getSingleLogParam();
        if (id == null) {
            formShowParameter.setCaption(ResManager.loadKDString("变量新增", "VariableListPlugin_11", "epm-far-formplugin", new Object[0]));
            logParam.buildOpName(OperationName.CREATE);
        } else {
            formShowParameter.setCaption(ResManager.loadKDString("变量编辑", "VariableListPlugin_5", "epm-far-formplugin", new Object[0]));
            logParam.buildOpName(OperationName.MODIFY);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, DM_DISC_VARIABLE_CLOSE));
        // The create or modify log parameter is kept in the page cache as a string while the modal
        // form is open.
        this.getPageCache().put(CREATE_MODIFY_LOG, logParam.toString());
        this.getView().showForm(formShowParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // A non-null return value triggers the success message. The list reloads in either case,
        // so cancelling a child form also refreshes it.
        switch (evt.getActionId()) {
            case DM_DISC_VARIABLE_CLOSE:
                if (evt.getReturnData() != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "VariableEditPlugin_10", "epm-far-formplugin", new Object[0]));
                }
                this.refreshBill();
                break;
            // Non-null return data from the "fidm_data_copy" action is reported as a successful
            // copy.
            case "fidm_data_copy":
                if (evt.getReturnData() != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "VariableListPlugin_22", "epm-far-formplugin", new Object[0]));
                }
                this.refreshBill();
                break;
            case IMPORT_DATA_BACK:
                this.refreshBill();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // Picking another model caches its id and reloads the list. A null new value skips this
        // block, so the previously cached id stays in effect.
        if (DISC_MODEL.equals(keyName) && e.getChangeSet()[0].getNewValue() != null) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                this.getPageCache().put(KEY_DISC_MODEL_ID, newValue.getString("id"));
            }
            this.refreshBill();
        }
    }


    /**
     * 操作钩子==复制数据
     */
    private void actionCopy() {
        // Copies exactly one selected non-dimension variable, appending "copy" to its number and
        // name. The copy happens directly only when both fit in 50 characters and the new number
        // is free in the model. Otherwise a confirmation is shown, and going on opens the general
        // copy window.
        BillList billList = this.getControl(BILLLISTAP);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条要复制的数据。", "VariableListPlugin_19", "epm-far-formplugin", new Object[0]));
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                billList.getSelectedRows().get(0).getPrimaryKeyValue(), "fidm_disc_variable");
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "VariableListPlugin_6", "epm-far-formplugin", new Object[0]));
            return;
        }
        if (DmVariableTypeEnum.DIM.getIndex().equals(dynamicObject.getString("valuetype"))) {
            this.getView().showTipNotification(ResManager.loadKDString("维度类型的全局变量不再支持新增和更新，请新建文本类型全局变量代替。",
                    "VariableEditPlugin_11", "epm-far-formplugin", new Object[0]));
            return;
        }
        AnalysisOpLogParam logParam = getSingleLogParam(dynamicObject).buildOpName(OperationName.COPY);

        // For example, number "VAR01" becomes "VAR01copy". A 47-character number becomes 51
        // characters and leads to the confirmation.
        String newNumber = dynamicObject.getString("number").concat("copy");
        String newName = dynamicObject.getString("name").concat("copy");
        // Uniqueness is checked by number within the variable's own model only, not by name.
        QFilter qf = new QFilter("model", "=", dynamicObject.getLong("model.id"));
        qf.and("number", "=", newNumber);
        // The length check runs before the existence check, so an over-long copy never reaches the
        // query.
        if (newNumber.length() > 50 || newName.length() > 50) {
            this.getView().showConfirm(ResManager.loadKDString("您复制生成的变量编码或名称超过制定长度无法保存，是否继续？", "VariableListPlugin_20", "epm-far-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACKID_COPYVAL, this));
            this.getPageCache().put(COPY_LOG, logParam.toString());
            return;
        }
        if (!QueryServiceHelper.exists("fidm_disc_variable", qf.toArray())) {
            // The direct copy is logged as a success straight away, and the list reloads to show
            // the new row.
            DisclosureCopyHelper.copyVariable(dynamicObject.getLong("id"), newNumber, newName);
            logParam.buildOpResult(OperationResult.SUCCESS);
            AnalysisOpLogHelper.writeOperationLog(logParam);
            this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "VariableListPlugin_22", "epm-far-formplugin", new Object[0]));
            this.refreshBill();
        } else {
            this.getView().showConfirm(ResManager.loadKDString("您复制生成的变量编码已存在，是否继续？", "VariableListPlugin_21", "epm-far-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACKID_COPYVAL, this));
            this.getPageCache().put(COPY_LOG, logParam.toString());
        }
    }

    private void openCopyFormPage() {
        // Second step of the copy after confirmation. It re-reads the single selected row and
        // opens the general copy window for it in the current model. It returns silently if the
        // selection is no longer exactly one row or the row is gone.
        BillList billList = this.getControl(BILLLISTAP);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                billList.getSelectedRows().get(0).getPrimaryKeyValue(), "fidm_disc_variable");
        if (dynamicObject == null) {
            return;
        }
        Long oldValId = dynamicObject.getLong("id");
        String title = ResManager.loadKDString("全局变量复制", "VariableListPlugin_23", "epm-far-formplugin", new Object[0]);
        GeneralCopyHepler.openWindow(this.getView(), this, this.getDMModelId(), DisclosureCopyEnum.Variable, oldValId, title);
    }

    private AnalysisOpLogParam getSingleLogParam(DynamicObject dynamicObject) {
        // Each call loads the model info afresh. The log carries the model number and the variable
        // number as format parameters.
        ModelInfo modelInfo = new ModelStrategyEx(this.getDMModelId()).getModel().getModelInfo();
        return new AnalysisOpLogParam().buildOpCategory(OperationCategory.GLOBAL_VAR)
                .buildFormNumber("fidm_disc_variable_list")
                .buildAppId(this.getView())
                .buildFormatParams(modelInfo.getNumber(), dynamicObject.getString("number"));
    }

    private AnalysisOpLogParam getSingleLogParam() {
        // Same as the overload above, but the only format parameter is the model number. This
        // suits actions that have no single variable, such as export or add.
        ModelInfo modelInfo = new ModelStrategyEx(this.getDMModelId()).getModel().getModelInfo();
        return new AnalysisOpLogParam().buildOpCategory(OperationCategory.GLOBAL_VAR)
                .buildFormNumber("fidm_disc_variable_list")
                .buildAppId(this.getView())
                .buildFormatParams(modelInfo.getNumber());
    }

    private AnalysisOpLogParam getMultiLogParam(int size) {
        // Batch log parameter for delete, sized to the selection. Per-row parameters are added
        // later through buildBatchFormatParams.
        return new AnalysisOpLogParam(size).buildOpCategory(OperationCategory.GLOBAL_VAR)
                .buildFormNumber("fidm_disc_variable_list")
                .buildAppId(this.getView())
                .buildOpName(OperationName.DELETE);
    }

}
