/*
 * Drives the component repository list page: a catalog tree from the parent class sits beside a
 * bill list of `fidm_modulerepository` records that belong to the current model. Each list refresh
 * triggers `setFilter`, which builds one filter from several parts. These are the model, the
 * focused catalog node (optionally with its descendants), the records excluded by permission
 * class, and the search text cached by the search control's Enter listener. Toolbar actions
 * delete, enable, disable, preview, publish to home, refresh and sync records. Deletion is
 * two-step: `actionDelete` asks for confirmation, and `confirmCallBack` runs `actionDeleteResult`
 * only on Yes. State is shared through page cache keys such as `searchMap`, `focusnodeid`,
 * `treelist`, `treenodeperm`, `categoryReadOnly` and `KEY_MODEL_ID`.
 */
package kd.epm.far.formplugin.common.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.business.fidm.design.DisclosurePageJumpHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewSelectHelper;
import kd.epm.far.business.fidm.module.EBReportSectionHelper;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.task.dto.PreviewTaskResult;
import kd.epm.far.common.common.MessageConstant;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

/**
 *  组件库列表页
 */
public class ModuleRepositoryListPlugin extends AbstractModuleTreePlugin {

    /**
     *   列表
     */
    private static final String BILL_LIST_AP = "billlistap";
    /**
     * Key of the search control whose Enter listener is registered in initialize.
     */
    private static final String SEARCHAP = "searchap";
    /**
     * Page cache key for a JSON map from search key (all, number or name) to the typed text;
     * written on Enter and read by setSearchFields on every list filter.
     */
    private static final String SEARCHMAPJSON = "searchMap";
    /**
     * Map key used when one search entry spans two or more fields; it matches the text against
     * number or name.
     */
    private static final String SEARCH_ALL = "all";
    private static final String SEARCH_NUMBER = "number";
    private static final String SEARCH_NAME = "name";
    private static final String FIELDNAME = "fieldName";
    private static final String VAL = "value";
    /**
     * Page cache key of the focused catalog node id; while it is absent, getCatalogQFilter adds an
     * always-false condition and the list shows no rows.
     */
    private static final String FOCUS_NODE_ID = "focusnodeid";
    /**
     * Checkbox field; when true, the list also shows records in every descendant catalog of the
     * focused node.
     */
    private static final String TREE_CHECK_BOX = "treecheckbox";
    private static final String CATALOG_TYPE = "catalogtype";
    /**
     *   主实体
     */
    private static final String ENTITY_NAME = "fidm_modulerepository";
    private static final String CATALOG_ENTITY_NAME = "fidm_modulecatalog";

    private static final String MODULEID = "moduleid";
    /**
     * Custom parameter passed to the edit form as the string "true" or "false" from
     * getHyperLinkSelectModulePerm.
     */
    private static final String ISMODULEONLYREAD = "isModelOnlyRead";
    /**
     * Callback id that links the confirm box opened in actionDelete to the branch in
     * confirmCallBack.
     */
    private static final String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";
    private static final int AnalysisApplyType = 16; // 组件应用范围-》分析表

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Before each page of rows is packaged, setCatalogText rewrites the display values of
        // catalog name, applytype and type.
        billList.addBeforePackageDataListener(this::setCatalogText);
        billList.addHyperClickListener(this::hyperLinkClick);
        // 设置搜索栏sql筛选数据
        Search se = this.getControl(SEARCHAP);
        se.addEnterListener(searchEvent -> {
            List<Map<String, Object>> searchFields = searchEvent.getSearchFields();
            // The map is rebuilt on every Enter, so clearing the search box also clears the
            // criteria used by the last search.
            Map<String, String> searMap = new HashMap<>(12);
            if (searchFields != null) {
                for (Map<String, Object> searchField : searchFields) {
                    // Entries whose single field is neither number nor name get no key and are
                    // dropped; only the first value of each kept entry is used.
                    List<String> fieldName = (List<String>) searchField.get(FIELDNAME);
                    String key = null;
                    // Example: fieldName ["number","name"] with value ["ab"] gives {"all":"ab"},
                    // and ["name"] with ["ab"] gives {"name":"ab"}; a later entry with the same
                    // key overwrites an earlier one.
                    if (fieldName.size() >= 2) {
                        key = SEARCH_ALL;
                    } else if (SEARCH_NUMBER.equals(fieldName.get(0))) {
                        key = SEARCH_NUMBER;
                    } else if (SEARCH_NAME.equals(fieldName.get(0))) {
                        key = SEARCH_NAME;
                    }
                    if (!Objects.isNull(key)) {
                        List<String> value = (List<String>) searchField.get(VAL);
                        searMap.put(key, value.get(0));
                    }
                }
            }
            // The cache must be written before refresh, because refresh runs setFilter, which
            // reads this entry to build the search condition.
            getPageCache().put(SEARCHMAPJSON, SerializationUtils.toJsonString(searMap));
            billList.clearSelection();
            billList.refresh();
        });

        // When the page is opened as a list, the bill form id is pointed at the repository entity.
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
            parameter.setBillFormId(ENTITY_NAME);
        }
    }


    @Override
    protected String getRootName() {
        return ResManager.loadKDString("组件分类", "ModuleRepositoryListPlugin_0", "epm-far-formplugin");
    }

    @Override
    protected QFilter getCatalogTypeQFilter() {
        // Limits the catalog tree to the catalog types listed in
        // ModuleServiceHelper.CATALOG_TYPE_VALUE.
        return new QFilter(CATALOG_TYPE, "in", Arrays.asList(ModuleServiceHelper.CATALOG_TYPE_VALUE));
    }

    @Override
    protected String getSelectFields() {
        // Fields loaded for each catalog tree node.
        return "id,name,number,parent,catalogtype";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // With no model, the method returns before super.afterCreateNewData, so no model value is
        // set, no root catalog is created and the list is not refreshed.
        ModelInfo model = getDiscModel();
        if (model == null) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        super.afterCreateNewData(e);
        // 设置模型
        Long dmModelId = getDMModelId();
        // The model id is kept both in the model field and, as a string, in the page cache under
        // KEY_MODEL_ID.
        this.getModel().setValue("model", dmModelId);
        this.getPageCache().put("KEY_MODEL_ID", dmModelId.toString());
        // 增加目录根节点
        addCatalogRoot(dmModelId);
        refreshBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // When validator() fails, property changes are ignored.
        if (!validator()) {
            return;
        }
        String key = e.getProperty().getName();
        if (key.equals(TREE_CHECK_BOX)) {
            refreshBillList();
        } else if (key.equals("model")) { // 切换模型
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue(); // 获取新值（DO类型）
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue(); // 获取旧值（DO类型）
            // A change is skipped only when both values exist and share a primary key; if either
            // value is null, the reload goes ahead.
            if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) { // 值没有变化
                return;
            }
            // Order matters: the new id is cached, the root catalog is ensured, the old tree is
            // cleared and rebuilt, and then the list is refreshed against the new model.
            this.getPageCache().put("KEY_MODEL_ID", getDMModelId().toString());
            addCatalogRoot(getDMModelId());
            TreeView tree = this.getControl("catalog");
            // All nodes are removed first so nodes of the previous model do not stay next to the
            // new ones.
            tree.deleteAllNodes();
            initTree();
            refreshBillList();
        }
    }

    private void addCatalogRoot(Long dmModelId) {
        // The tree is refreshed only when the helper returns a non-null result for the root
        // catalog of this model.
        if (ModuleServiceHelper.addCatalogRoot(dmModelId, "1") != null) {
            refrushTree();
        }
        // The sync button is shown only when the model type equals the EB type, ignoring case, and
        // is hidden for every other type.
        String modelType = new ModelStrategyEx(dmModelId).getModel().getModelInfo().getModelType();
        if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelType)) {
            getView().setVisible(true, "bar_sync");
        } else {
            getView().setVisible(false, "bar_sync");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The toolbar action runs only after super.itemClick and only when validator() passes.
        if (!validator()) {
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case ("bar_delete"):
                actionDelete();
                break;
            case ("bar_enable"):
                setStatus(true);
                break;
            case ("bar_disable"):
                setStatus(false);
                break;
            case ("bar_preview"):
                DynamicObject[] tempObjs1 = getSelectedTempDynaObjs(
                        ResManager.loadKDString("请选择具体行。", "ModuleRepositoryListPlugin_1", "epm-far-formplugin"));
                // A null result means no usable selection, and nothing is previewed.
                if (tempObjs1 != null) {
                    // Preview works on exactly one component; a multi-row selection stops with a
                    // notification.
                    if (tempObjs1.length > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("只能选择一个“组件”。", "ModuleRepositoryListPlugin_14", "epm-far-formplugin"));
                        return;
                    }
                    // In the fidm app, the disclosure preview selector opens; in any other app,
                    // the analysis preview service prepares arguments and opens its preview view.
                    if (this.getBizAppId().equals("fidm")) {
                        DisclosurePreviewSelectHelper.openByModuleRepository(this, getView(), getDMModelId(), tempObjs1[0].getLong("id"));
                    } else {
                        ModelInfo modelInfo = getDiscModel();
                        if (Objects.isNull(modelInfo)) {
                            this.getView().showTipNotification(ResManager.loadKDString("您要读取的体系数据在系统中不存在，可能已被删除。",
                                    "AnalysisDesignListPlugin_23", "epm-far-formplugin"));
                            break;
                        }
                        //经分应用预览
                        String eventArgs = AnalysisServiceHelper.previewModule(this, getDMModelId(), modelInfo.getId(),
                                getView().getPageId(), tempObjs1[0].getLong("id"));
                        // The preview view opens only when previewModule returns non-empty
                        // arguments; the record's scope value is passed along.
                        if (StringUtils.isNotEmpty(eventArgs)) {
                            AnalysisServiceHelper.openPreviewModuleView(this, getDMModelId(), eventArgs, tempObjs1[0].getString("scope"));
                        }
                    }
                }
                break;
            case ("bar_refresh"):
                // Tree, permission cache and list are refreshed in that order, so button states
                // are rebuilt before the list reloads.
                refrushTree();
                refreshPermCache();
                refreshBillList();
                break;
            case ("publishapphome"):
                upgradeModuleRepository();
                break;
            case ("bar_sync"):
                // The permission check runs first; an exception thrown there stops the sync, the
                // refresh and the success message.
                checkPerm("btn_save");
                // 预算体系同步后，刷新页面
                EBReportSectionHelper.sync(getDMModelId());
                // The list is refreshed after sync so the synced report sections appear.
                refreshBillList();
                getView().showSuccessNotification(ResManager.loadKDString("预算体系的报表切片同步完毕。",
                        "ModuleRepositoryListPlugin_28", "epm-far-formplugin"));
                break;
            default:
        }
    }

    /**
     * 组件库-> 主页 ，使得主页可以使用
     */
    private void upgradeModuleRepository() {
        Object[] selectedIds = getSelectedIds();
        // A null result means nothing is selected and getSelectedIds has already shown a notice.
        if (selectedIds != null) {
            if (selectedIds.length > 1) {
                getView().showTipNotification(ResManager.loadKDString("只能选择单个组件发布到首页。", "ModuleRepositoryListPlugin_16", "epm-far-formplugin"));
                return;
            }
            List<Long> ids = new ArrayList<>(selectedIds.length);
            for (Object selectedId : selectedIds) {
                // Primary keys are cast to Long, and only the first id is used below.
                ids.add((Long) selectedId);
            }
            DynamicObject module = BusinessDataServiceHelper.loadSingle(ids.get(0), ENTITY_NAME);
            // Setting publishapphome to 1 and updating the record makes the component available to
            // the home page.
            module.set("publishapphome", 1);
            SaveServiceHelper.update(module);
        }
    }


    /**
     * 组件库-》刷新后，需要刷新对应的按钮权限
     */
    private void refreshPermCache() {
        // The cached read-only list is dropped, permission data for the focused node is
        // recomputed, and buttons are re-enabled.
        this.getPageCache().remove("readOnlyList");
        cacheTreeNodePerm(this.getPageCache().get(FOCUS_NODE_ID));
        controlButtonEnable(Boolean.TRUE);
    }

    /**
     * 删除
     */
    private void actionDelete() {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // An empty selection is caught here, so the confirm box only appears when rows are
        // selected.
        Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
        if (selectedIds == null || selectedIds.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "ModuleRepositoryListPlugin_18", "epm-far-formplugin"));
            return;
        }
        // On Yes, confirmCallBack calls actionDeleteResult, which reads the list selection again.
        this.getView().showConfirm(
                ResManager.loadKDString("确认是否删除？", "ModuleRepositoryListPlugin_4", "epm-far-formplugin"),
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));
    }

    private void actionDeleteResult() {
        String msg = "";
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        List<Long> ids = new ArrayList<>(2);
        // Collects only the rows that pass every check; these rows are the ones written to the
        // operation log.
        ListSelectedRowCollection deletedRows = new ListSelectedRowCollection();
        for (ListSelectedRow row : billList.getSelectedRows()) {
            // Each row is reloaded; a row deleted in the meantime gets a notice and is skipped,
            // and the remaining rows are still processed.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), ENTITY_NAME);
            if (dynamicObject == null) {
                msg = String.format(
                        ResManager.loadKDString("“%s”已删除，请刷新列表数据后再操作。", "ModuleRepositoryListPlugin_19", "epm-far-formplugin"),
                        row.getName());
                this.getView().showTipNotification(msg);
                continue;
            }
            // A non-empty message from checkActionDelete blocks that row only; one notice is shown
            // per blocked row.
            msg = checkActionDelete(dynamicObject.getLong("id"));
            if (!StringUtils.isEmpty(msg)) {
                this.getView().showTipNotification(msg);
                continue;
            }
            ids.add(dynamicObject.getLong("id"));
            deletedRows.add(row);
        }
        // When no row is deletable, no transaction runs, but the list is still refreshed below.
        if (ids.size() > 0) {
            try {
                // The records and their permission class rows are deleted in one new transaction,
                // so a failure in either delete undoes both.
                PlatUtil.executeWithTXNew(txhandle -> {
                    // 首先删除组件
                    QFilter filter = new QFilter("id", "in", ids);
                    DeleteServiceHelper.delete(ENTITY_NAME, filter.toArray());
                    // 再清理一次权限
                    QFilter permFilter = new QFilter("entityid", "in", ids);
                    // Permission rows are matched by record id and by the current model, so rows
                    // of other models stay.
                    permFilter.and(new QFilter("fidmmodel", "=", getModelId()));
                    DeleteServiceHelper.delete("bcm_permclass_entity", new QFilter[]{permFilter});
                });
                batchWriteOpLog(OperationResult.SUCCESS, OperationName.DELETE, deletedRows);
                // Example: three rows selected with one enabled gives two deletions and the
                // message for 2 records.
                msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "ModuleRepositoryListPlugin_20", "epm-far-formplugin"), ids.size());
                getView().showSuccessNotification(msg);
            } catch (Exception e) {
                batchWriteOpLog(OperationResult.FAILURE, OperationName.DELETE, deletedRows);
                throw e;
            }
        }
        refreshBillList();
    }


    /**
     * Returns an empty string when the component may be deleted, and otherwise the reason; a
     * record that no longer exists yields an empty string.
     */
    private String checkActionDelete(Long copyFromId) {
        String msg = "";
        DynamicObject copyFrom = QueryServiceHelper.queryOne(ENTITY_NAME, "id,number,status,name,catalog.id", new QFilter("id", "=", copyFromId).toArray());
        if (copyFrom == null) {
            return msg;
        }
        String copyFromName = copyFrom.getString("name");
        // 删除前的检查
        if (!"0".equals(copyFrom.getString("status"))) {
            msg = String.format(ResManager.loadKDString("组件”%s”已启用，不可删除。", "ModuleRepositoryListPlugin_26", "epm-far-formplugin"), copyFromName);
            return msg;
        }
        // Only the first module-card link is read; deletion is blocked when its card id appears in
        // the home page card configuration.
        DynamicObject moduleandcardFrom = QueryServiceHelper.queryOne("far_moduleandcard", "card", new QFilter("modulerepository", "=", copyFromId).toArray());
        if (moduleandcardFrom != null) {
            String fcardid = moduleandcardFrom.getString("card");
            DynamicObject PageCardConfigCollection = QueryServiceHelper.queryOne("bos_mainpagecardconfig", "cardid", new QFilter("cardid", "=", Long.parseLong(fcardid)).toArray());
            if (PageCardConfigCollection != null) {
                msg = String.format(ResManager.loadKDString("首页组件卡片关系”的字段“组件库”引用了组件【%s】，不能被删除。", "ModuleRepositoryListPlugin_27", "epm-far-formplugin"), copyFromName);
                return msg;
            }
        }
        return msg;
    }

    private void setStatus(boolean status) {
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(
                ResManager.loadKDString("请选择具体行。", "ModuleRepositoryListPlugin_1", "epm-far-formplugin"));
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // The selected rows are captured before saving so both success and failure can be logged
        // against them.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (tempObjs != null) {
            for (DynamicObject tempObj : tempObjs) {
                // "1" marks enabled and "0" disabled, the same values checkActionDelete tests.
                tempObj.set("status", status ? "1" : "0");
            }
            try {
                // On a save failure, the matching ENABLE or DISABLE failure is logged and the
                // exception is rethrown, so no success message or refresh follows.
                SaveServiceHelper.save(tempObjs);
            } catch (Exception e) {
                OperationName opName = status ? OperationName.ENABLE : OperationName.DISABLE;
                batchWriteOpLog(OperationResult.FAILURE, opName, selectedRows);
                throw e;
            }
            if (status) {
                batchWriteOpLog(OperationResult.SUCCESS, OperationName.ENABLE, selectedRows);
                getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ModuleRepositoryListPlugin_6", "epm-far-formplugin"));
            } else {
                batchWriteOpLog(OperationResult.SUCCESS, OperationName.DISABLE, selectedRows);
                getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ModuleRepositoryListPlugin_7", "epm-far-formplugin"));
            }
            refreshBillList();
        }
    }

    /**
     * 获取选中的id,没有选中，返回null
     */
    private Object[] getSelectedIds() {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Shows the select-a-row notice and returns null when the list has no selection.
        if (billList.getSelectedRows().size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "ModuleRepositoryListPlugin_1", "epm-far-formplugin"));
            return null;
        }
        return billList.getSelectedRows().getPrimaryKeyValues();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            // moduleEdit is the close callback set in showModuleEdit; the list always refreshes,
            // but the save notice appears only when the form returned data.
            case "moduleEdit":
                refreshBillList();
                if (Objects.nonNull(returnData)) {
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportDesignPlugin_15", "epm-far-formplugin"));
                }
                break;
            // Return data under this action id only triggers the save notice; the list is not
            // refreshed.
            case ENTITY_NAME:
                if (Objects.nonNull(returnData)) {
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportDesignPlugin_15", "epm-far-formplugin"));
                }
                break;
            case "far_preview_config":
                if (Objects.nonNull(returnData)) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> returnInfo = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(String.valueOf(returnData));
                    AnalysisServiceHelper.openPreviewModuleView(this, getDMModelId(), returnInfo.get("previewresult"), "2 ");
                }
                break;
            case "fidm_report_preview":
                //预览参数返回后，分发预览任务
                if (returnData != null) {
                    // The returned string is deserialized into preview task input; a null result
                    // stops the callback without dispatching.
                    PreviewTaskInput previewTaskParam = (PreviewTaskInput) deSerializedBytes((String) returnData);
                    if (previewTaskParam == null) {
                        return;
                    }
                    DisclosureTaskHepler.previewDispatch(this, getView(), previewTaskParam);
                }
                break;
            case "task_preview_close_back":
                //预览任务返回
                PreviewTaskResult taskResult = DisclosureTaskHepler.getPreviewCallBackData(returnData);
                if (taskResult == null) {
                    return;
                }
                if (!taskResult.success) {
                    this.getView().showTipNotification(taskResult.message);
                    return;
                }
                ChapterPreviewResult previewResult = taskResult.getResult();
                if (previewResult == null) {
                    return;
                }
                DisclosurePageJumpHelper.preview(this.getView(), this.getDMModelId(), previewResult);
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case CALLBACKID_DEL_CONFIRM:
                // Deletion runs only for Yes; any other answer leaves the data unchanged.
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                    actionDeleteResult();
                }
                break;
            default:
        }
    }

    @Override
    public String getBizEntityNumber() {
        return ENTITY_NAME;
    }

    @Override
    protected String getEntryEntity() {
        return ENTITY_NAME;
    }

    @Override
    protected void refreshBillList() {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Selection is cleared before refresh so no rows stay selected after reloading.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter filter = new QFilter("model", "=", getDiscModelId());
        getCatalogQFilter(filter);
        addPermClassFilter(filter);
        setSearchFields(filter);
        e.setCustomQFilters(Collections.singletonList(filter));
        // 筛选条件后又指定了顺序排序字段Sequence(序号)、number升序
        e.setOrderBy("sequence asc,number asc");
    }

    private void addPermClassFilter(QFilter filter) {
        Set<Long> noPermId = new HashSet<>(16);
        // Ids under the "1" entry of the permission map are excluded from the list for this model,
        // user and app.
        noPermId.addAll(PermClassEntityHelper.getDiscPermissionMap(ENTITY_NAME, getModelId(), getUserId(),
                getView().getFormShowParameter().getAppId()).get("1"));
        filter.and(new QFilter("id", "not in", noPermId));
    }

    private void getCatalogQFilter(QFilter filter) {
        // Without a focused node, the always-false 1 != 1 condition makes the list empty.
        String nodeId = this.getPageCache().get(FOCUS_NODE_ID);
        if (nodeId != null) {
            QFilter qFilter1 = new QFilter("catalog", "=", LongUtil.toLong(nodeId));
            // 是否包含子节点
            boolean isallchild = Boolean.parseBoolean(this.getModel().getValue(TREE_CHECK_BOX).toString());
            if (isallchild) {
                // The tree list cached as JSON is walked to collect descendant ids. Example: node
                // 10 with children 11 and 12 gives catalog = 10 OR catalog in (11, 12).
                List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get("treelist"), List.class);
                List<String> list = new ArrayList<>(16);
                queryAllChildNodeList(nodeId, treeList, list);
                if (list.size() > 0) {
                    qFilter1.or("catalog", "in", LongUtil.toLongList(list));
                }
            }
            filter.and(qFilter1);
        } else {
            filter.and(new QFilter("1", "!=", 1));
        }
    }

    /**
     * For each row in the page, a root catalog name is replaced by the localized label. An empty
     * applytype defaults to "1" before it is turned into display text. A type found in
     * FARCOMBOITEM becomes the FIDMCOMBOITEM item at the same index, so type at index 2 becomes
     * FIDMCOMBOITEM item 2.
     */
    private void setCatalogText(BeforePackageDataEvent e) {
        String catalogText = ResManager.loadKDString("组件分类", "ModuleRepositoryListPlugin_0", "epm-far-formplugin");
        for (DynamicObject object : e.getPageData()) {
            // The catalog rename only applies when the row's entity type has a catalog property.
            if (object.getDataEntityType().getProperties().contains("catalog") && "root".equalsIgnoreCase(object.getString("catalog.name"))) {
                object.set("catalog.name", catalogText);
            }
            //转换应用范围
            String applytype = String.valueOf(1);
            if (!StringUtils.isEmpty(object.getString("applytype"))) {
                applytype = object.getString("applytype");
            }
            object.set("applytype", ModuleServiceHelper.getDisplayApplyType(applytype));
            //转换类型
            if (!StringUtils.isEmpty(object.getString("type")) && ModuleServiceHelper.FARCOMBOITEM.contains(object.getString("type"))) {
                object.set("type", ModuleServiceHelper.FIDMCOMBOITEM.get(ModuleServiceHelper.FARCOMBOITEM.indexOf(object.getString("type"))));
            }
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        // The flag is worked out for the focused node, since it may be missing or left over from
        // another node.
        cacheTreeNodePerm(this.getPageCache().get(FOCUS_NODE_ID));
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // There are three cases. With rows selected and the node not flagged read-only, catalogs
        // and per-record permissions are checked. With rows selected and treenodeperm "true",
        // buttons are disabled. With no selection, buttons are enabled.
        if (billList.getSelectedRows().size() > 0 && !"true".equalsIgnoreCase(getPageCache().get("treenodeperm"))) {
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            // 查询所有数据 用id 查
            String moduleSelectField = "id,catalog";
            QFBuilder moduleFilter = new QFBuilder();
            moduleFilter.add("id", "in", selectNodeIds);
            // Only id and catalog are loaded, which is enough to find each selected record's
            // catalog.
            DynamicObject[] modules = BusinessDataServiceHelper.load(ENTITY_NAME, moduleSelectField, moduleFilter.toArray());

            //查询目录权限
            Set<String> cataLogIds = new HashSet<>(modules.length);
            for (DynamicObject module : modules) {
                String cataLogId = module.getString("catalog.id");
                cataLogIds.add(cataLogId);
            }
            // If any catalog of the selected records is read-only, buttons are disabled.
            boolean isCatalogOnlyRead = isNodeReadOnly(cataLogIds);
            if (!isCatalogOnlyRead) {
                //进行数据权限控制
                List<Long> readOnlyPerms = new ArrayList<>();
                // Ids under the "2" entry of the permission map are read-only. Buttons are enabled
                // first, then disabled and the method returns at the first selected record in that
                // set; selecting A and B with B read-only disables them.
                readOnlyPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(ENTITY_NAME, getModelId(), getUserId(),
                        getView().getFormShowParameter().getAppId()).get("2"));
                controlButtonEnable(Boolean.TRUE);
                for (DynamicObject module : modules) {
                    Long moduleId = module.getLong("id");
                    if (readOnlyPerms.contains(moduleId)) {
                        controlButtonEnable(Boolean.FALSE);
                        return;
                    }
                }
            } else {
                controlButtonEnable(Boolean.FALSE);
            }
        } else if (billList.getSelectedRows().size() != 0 && "true".equalsIgnoreCase(getPageCache().get("treenodeperm"))) {
            controlButtonEnable(Boolean.FALSE);
        } else if (billList.getSelectedRows().size() == 0) {
            controlButtonEnable(Boolean.TRUE);
        }
    }

    @Override
    public void checkPerm(String opkey) {
        // For these five operations, any value cached under categoryReadOnly makes the call throw
        // before super.checkPerm runs; all other operations go straight to super.checkPerm.
        if (opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete")
                || opkey.equals("btn_up") || opkey.equals("btn_down")) {
            // 组件分类仅有只读权限时，不允许执行增删改操作
            if (getPageCache().get("categoryReadOnly") != null) {
                throw new KDBizException(ResManager.loadKDString("当前组件分类您仅有“只读”权限，不能进行此操作。",
                        "ModuleRepositoryListPlugin_9", "epm-far-formplugin"));
            }
        }
        super.checkPerm(opkey);
    }

    @Override
    protected String getCatalogEntryEntity() {
        return CATALOG_ENTITY_NAME;
    }

    private void setSearchFields(QFilter qFilter) {
        String searchMap = this.getPageCache().get(SEARCHMAPJSON);
        Map<String, String> searchFileds = null;
        if (searchMap != null) {
            searchFileds = SerializationUtils.fromJsonString(searchMap, Map.class);
        }
        // Only one condition applies, in the order all, then number, then name. Example:
        // {"all":"ab"} adds (number like %ab% OR name like %ab%).
        if (searchFileds != null && !searchFileds.isEmpty()) {
            String all = searchFileds.get(SEARCH_ALL);
            String number = searchFileds.get(SEARCH_NUMBER);
            String name = searchFileds.get(SEARCH_NAME);
            if (all != null) {
                QFilter qFilter1 = new QFilter("number", "like", getSearchTextField(all));
                QFilter qFilter2 = new QFilter("name", "like", getSearchTextField(all));
                QFilter or = qFilter1.or(qFilter2);
                qFilter.and(or);
            } else if (number != null) {
                QFilter qFilter1 = new QFilter("number", "like", getSearchTextField(number));
                qFilter.and(qFilter1);
            } else if (name != null) {
                QFilter qFilter1 = new QFilter("name", "like", getSearchTextField(name));
                qFilter.and(qFilter1);
            }
        }
    }

    private String getSearchTextField(String tx) {
        // Wraps the text in % on both sides so the LIKE condition matches it anywhere in the
        // field.
        return "%" + tx + "%";
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the platform's default hyperlink handling for the list; the number column is
        // handled by the listener registered in initialize.
        args.setCancel(true);
    }

    /**
     * 处理超链接
     */
    public void hyperLinkClick(HyperLinkClickEvent arg) {
        // Only a click on the number column opens the edit form; clicks on other columns do
        // nothing.
        if (arg.getFieldName().equals("number")) {
            //编码字段处理
            ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) arg).getCurrentRow();
            showModuleEdit((Long) currentRow.getPrimaryKeyValue());
        }
    }

    /**
     * Opens the repository form modally in edit status for the record. It passes the record id and
     * the read-only flag, and its close is handled under moduleEdit.
     */
    private void showModuleEdit(Long moduleId) {
        BaseShowParameter bs = new BaseShowParameter();
        bs.setFormId("fidm_modulerepository");
        bs.getOpenStyle().setShowType(ShowType.Modal);
        bs.setCustomParam(MODULEID, moduleId);
        bs.setCustomParam(ISMODULEONLYREAD, getHyperLinkSelectModulePerm(moduleId));
        bs.setPkId(moduleId);
        bs.setStatus(OperationStatus.EDIT);
        bs.setCloseCallBack(new CloseCallBack(this, "moduleEdit"));
        getView().showForm(bs);
    }

    private String getHyperLinkSelectModulePerm(Long moduleId) {
        DynamicObject module = BusinessDataServiceHelper.loadSingleFromCache(moduleId, ENTITY_NAME);
        Boolean isCataLogOnlyRead = isNodeReadOnly(module.getString("catalog.id"));
        //进行数据权限控制
        String perm = PermClassEntityHelper.getSingleDiscPermission(ENTITY_NAME, moduleId, getModelId(),
                        getUserId(),"fidmmodel", getView().getFormShowParameter().getAppId());
        // Read-only when the record's permission is "2" or its catalog is read-only; otherwise
        // editing is allowed.
        if ("2".equalsIgnoreCase(perm) || isCataLogOnlyRead) {
            return "true";
        }
        return "false";
    }

    private void batchWriteOpLog(OperationResult result, OperationName opName, ListSelectedRowCollection selectedRows) {
        // Every operation log from this page goes under the component gallery category with the
        // list form id.
        super.batchWriteOpLogRows(OperationCategory.COMPONENT_GALLERY, opName, result, "fidm_modulerepositorylist",
                selectedRows);
    }
}
