/*
 * Backs the edit form for a multi-value dataset: it loads a fidm_dataset header and its
 * fidm_dataset_multivalue rows into the entry grid, lets each row take a formula typed by hand or
 * a single-value dataset picked from a modal lookup list, then validates and saves everything in
 * one transaction and writes an operation log. click is the hub for saving and previewing, and
 * confirmCallBack finishes the save-then-preview path after the user confirms. Handlers share
 * state through page-cache keys: a changed-data flag, a saved flag read on close, a guard that
 * hides programmatic formula writes from propertyChanged, and the log operation name that click
 * sets before any save.
 */
package kd.epm.far.formplugin.common.dataset;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetMutilExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogUtil;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public class DateSetMultiValueEditPlugin extends AbstractBaseDMFormPlugin {
    /**
     * Control key of the save button; click also uses it as the permission item for edit mode.
     */
    private static final String BTNOK = "btn_ok";
    /**
     * Control key of the preview button; previewing validates the form and may save it first.
     */
    private static final String ctl_preview = "preview";

    /**
     * Entry field holding the id of the persisted fidm_dataset_multivalue record behind a row; 0
     * marks a row that has never been saved.
     */
    private static final String ENTRY_ID = "entryid";
    private static final String ENTRY_KEY = "entryentity";
    /**
     * 页面缓存, 分录中被删除的行的单据体ID
     */
    private static final String DELETE_ROW_CACHE = "deleteRowCache";

    /**
     * Toolbar whose item clicks are registered; none of its items are handled in click.
     */
    private static final String advcontoolbarap = "advcontoolbarap";

    /**
     * Page-cache flag: any value means a field changed since the last save; prepareSave removes it
     * and preview checks it.
     */
    private static final String PROPERTY_CHANGED = "propertyChanged";
    /**
     * Page-cache flag set by prepareSave; once present, beforeClosed returns data to the parent
     * view.
     */
    private static final String CLICK_BTN_OK = "click_btn_ok";

    /**
     * 预览页面确认保存
     */
    private static final String DATASET_PREVIEW_CONFIRM = "dataset_preview_confirm";
    /**
     * 权限类别
     */
    private static final String PERMCLASS = "permclass";
    /**
     * 业务模型
     */
    private static final String FIDMMODEL = "fidmmodel";

    /**
     * 打开公式框参数标记
     */
    private static final String openSingleValueF7_cache = "openSingleValueF7_cache";
    /**
     * Page-cache key for the name of the logged operation (COPY, MODIFY or CREATE), which click
     * sets and writeLog reads back.
     */
    private static final String OPERATION_LOG_NAME = "operation_log_name";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // The formulatext control is registered so that clicking a formula cell can open the
        // lookup list.
        super.registerListener(e);
        this.addClickListeners(BTNOK, ctl_preview, "formulatext");
        this.addItemClickListeners(advcontoolbarap);
        BasedataEdit permclass = this.getView().getControl(PERMCLASS);
        // Limits the permission-class picker to classes of the current DM model and app.
        PermClassEntityHelper.setPermClassFilter(permclass, getDMModelId(), FIDMMODEL, this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Loads stored data first, then warns if the user may only read the dataset.
        super.afterCreateNewData(e);
        this.init();
        showPermTip();
    }

    private void showPermTip() {
        // The "dataset" custom parameter arrives as a string; only the exact value "true" counts
        // as read-only.
        String isReadOnly = (String) getFormCustomParam(getView().getFormShowParameter(), "dataset");
        if (StringUtils.equals("true", isReadOnly)) {
            getView().showTipNotification(ResManager.loadKDString("当前数据集您仅有“只读”权限，不能保存。", "DateSetMultiValueEditPlugin_2", "epm-far-formplugin"));
        }
    }

    @SuppressWarnings("unchecked")
    public void init() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        if (status.equals(OperationStatus.EDIT)) {
            String id = (String) this.getFormCustomParam("dataset_id");
            // dataset_id is read as a String, so every writer of this parameter must store a
            // string.
            fillModel(LongUtil.toLong(id));
            Boolean isCopy = (Boolean) this.getFormCustomParam("isCopy");
            if (!Boolean.TRUE.equals(isCopy)) {
                // 数据集编码不能修改
                this.getView().setEnable(false, "number");
            }
        }
    }

    private void fillModel(Long id) {
        // Loads the header record whose number, name and rows are copied into the form.
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(id, "fidm_dataset");
        Boolean isCopy = (Boolean) this.getFormCustomParam("isCopy");
        // A copy gets "_copy" appended to its number and name, e.g. number "DS01" becomes
        // "DS01_copy", so it does not reuse the source's number.
        if (Boolean.TRUE.equals(isCopy)) {
            getModel().setValue("number", dataset.getString("number") + "_copy");
            getModel().setValue("name", DatasetServiceHelper.addPostfix(dataset.getLocaleString("name"), "_copy"));
        } else {
            getModel().setValue("number", dataset.getString("number"));
            getModel().setValue("name", dataset.getLocaleString("name"));
        }

        // Clears the grid first so a reload after saving does not append rows to those already
        // shown.
        getModel().deleteEntryData(ENTRY_KEY);

        QFilter filterDataset = new QFilter("dataset", QCP.equals, id);
        // Rows come back sorted by desq, which add and edit fill from the grid's seq, so the saved
        // order is restored.
        DynamicObject[] dataset_detail = BusinessDataServiceHelper.load("fidm_dataset_multivalue",
                "id,desq,formulatype,formulatext,number,name,single,single.id", filterDataset.toArray(), "desq");
        if (null != dataset_detail && 0 != dataset_detail.length) {
            // 创建明细单据体数据
            getModel().batchCreateNewEntryRow(ENTRY_KEY, dataset_detail.length);

            int index = 0;
            for (DynamicObject entry : dataset_detail) {
                getModel().setValue("formulatype", entry.get("formulatype"), index);
                // Written through the guard so propertyChanged does not take this load for a user
                // edit and open the lookup list.
                setFormulaTextOnBackend(entry.getString("formulatext"), index);
                getModel().setValue("formulanumber", entry.get("number"), index);
                getModel().setValue("formulaname", entry.getLocaleString("name"), index);
                getModel().setValue("single", entry.get("single.id"), index);
                // Keeps the persisted row id so delete and row-copy handling can tell saved rows
                // from new ones.
                getModel().setValue(ENTRY_ID, entry.getLong("id"), index);
                index++;
            }
        }
        fillPermClass(id);
    }

    private void fillPermClass(long datasetId) {
        // Looks up the permission class bound to this dataset; with none found the field stays
        // empty.
        DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("fidm_dataset", datasetId, this.getDMModelId(), FIDMMODEL, "");
        if (permClassEntity != null) {
            Long permClassId = permClassEntity.getLong("permclass.id");
            getModel().setValue(PERMCLASS, permClassId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 缓存中添加标识状态：是否明细发生变化,供后续打开预览页面使用
        getPageCache().put(PROPERTY_CHANGED, "");
        String key = e.getProperty().getName();
        // Only the first changed row is handled, even if the change set holds more.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            case "formulatype":
                // 重置取数公式和发布数据集
                setFormulaTextOnBackend("", rowIndex);
                // 0L clears the single-value dataset reference.
                getModel().setValue("single", 0L, rowIndex);
                break;
            case "formulatext":
                DynamicObject current = this.getModel().getEntryRowEntity(ENTRY_KEY, rowIndex);
                if ("1".equals(current.getString("formulatype"))) {
                    // A non-null guard means the write came from setFormulaTextOnBackend,
                    // including the reset in the formulatype case, so the value is kept.
                    String opensingle = (String) getPageCache().get(openSingleValueF7_cache);
                    if (opensingle == null) {
                        // Puts back the text from before the edit, or "" if there was none, then
                        // opens the lookup for the same row.
                        Object oldValue = e.getChangeSet()[0].getOldValue();
                        String value = oldValue == null ? "" : oldValue.toString();
                        setFormulaTextOnBackend(value, rowIndex);
                        openSingleValueF7("fidm_dataset_single", rowIndex);
                    } else {
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开取数公式目录时, 特殊处理回写方式, 避免触发值变更事件
     */
    private void setFormulaTextOnBackend(String value, int index) {
        // The guard is present only while setValue runs, so a formulatext change seen by
        // propertyChanged during this call is left alone; removing it afterwards lets real user
        // edits be checked again.
        getPageCache().put(openSingleValueF7_cache, "");
        this.getModel().setValue("formulatext", value, index);
        getPageCache().remove(openSingleValueF7_cache);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the lookup opened by openSingleValueF7, whose callback id is
        // "fidm_dataset_single_<row>". The chosen dataset's id goes into single, its dataset
        // number becomes the formula text, and its name fills formulaname only when that is still
        // empty.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (actionId.startsWith("fidm_dataset_single") && Objects.nonNull(returnData) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if (selectedRows.size() > 0) {
                // The lookup allows one selection, so only the first row is read; its primary key
                // is cast to Long.
                long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
                DynamicObject singlevalue = BusinessDataServiceHelper.loadSingle(id, "fidm_dataset_single");
                // The row index follows the last underscore, e.g. "fidm_dataset_single_3" gives
                // row 3.
                int rowIndex = Integer.parseInt(actionId.substring(actionId.lastIndexOf("_") + 1));
                this.getModel().setValue("single", id, rowIndex);
                setFormulaTextOnBackend(singlevalue.getString("dataset.number"), rowIndex);
                Object formulaname = this.getModel().getValue("formulaname", rowIndex);
                // A name the user already entered is kept; only an empty name is replaced.
                if (Objects.isNull(formulaname) || StringUtils.isEmpty(((OrmLocaleValue) formulaname).getLocaleValue())) {
                    this.getModel().setValue("formulaname", singlevalue.getLocaleString("dataset.name"), rowIndex);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Runs after the preview confirmation box; only Yes acts, and a failed validation throws
        // before anything is saved.
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case DATASET_PREVIEW_CONFIRM:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    preSaveCheck();
                    long datasetId = doSave();
                    // The later string value replaces this one; edit and openPreviewPage read
                    // dataset_id as a String.
                    this.getView().getFormShowParameter().setCustomParam("dataset_id", datasetId);
                    FormShowParameter fsp = this.getView().getFormShowParameter();
                    // 数据集编码不能修改
                    this.getView().setEnable(false, "number");
                    fsp.setCustomParam("dataset_id", "" + datasetId);
                    // After a copy is saved, the form now edits the new record, so the copy flag
                    // is cleared and status set to EDIT; the next save then goes through edit.
                    fsp.setCustomParam("isCopy", false);
                    fsp.setStatus(OperationStatus.EDIT);
                    // Stores the updated show parameter, as text, in the page cache under the
                    // simple name of FormShowParameter.
                    getPageCache().put(FormShowParameter.class.getSimpleName(), fsp.toString());
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DatasetSingleNewPlugin_2", "epm-far-formplugin"));
                    // Runs after the save so the preview reads the rows just written.
                    this.openPreviewPage();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Returns an empty value to the parent view only if a save was started while this form was
        // open.
        if (getPageCache().get(CLICK_BTN_OK) != null) {
            this.getView().returnDataToParent("");
        }
    }

    @Override
    public void click(EventObject evt) {
        // A formula cell click opens the lookup only on a type "1" row. Any other click first
        // records the log operation name, then handles save or preview; the name must be set
        // before doSave because writeLog reads it.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("formulatext".equals(key)) {
            int index = this.getModel().getEntryCurrentRowIndex(ENTRY_KEY);
            DynamicObject currentRow = this.getModel().getEntryRowEntity(ENTRY_KEY, index);
            String type = currentRow.getString("formulatype");
            if ("1".equals(type)) {
                openSingleValueF7("fidm_dataset_single", index);
            }
            return;
        }
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Boolean isCopy = (Boolean) this.getFormCustomParam("isCopy");
        // Copy wins over edit, and edit over new: a copy opened in EDIT status is logged as COPY.
        if (Objects.equals(Boolean.TRUE, isCopy)) {
            getPageCache().put(OPERATION_LOG_NAME, OperationName.COPY.toString());
        } else if (Objects.equals(fsp.getStatus(), OperationStatus.EDIT)) {
            getPageCache().put(OPERATION_LOG_NAME, OperationName.MODIFY.toString());
        } else {
            getPageCache().put(OPERATION_LOG_NAME, OperationName.CREATE.toString());
        }
        if (BTNOK.equals(key)) {
            // The permission item follows the same order: copy and new are checked against the
            // parent view's entity, edit against the save button.
            if (Objects.equals(Boolean.TRUE, isCopy)) {
                super.checkPerm("btn_copy", this.getView().getParentView().getEntityId());
            } else if (Objects.equals(fsp.getStatus(), OperationStatus.EDIT)) {
                super.checkPerm(BTNOK);
            } else {
                super.checkPerm("btn_new", this.getView().getParentView().getEntityId());
            }

            // A read-only dataset is refused here even when the permission check above returned.
            if (checkPerm() == false ) {
                this.getView().showTipNotification(ResManager.loadKDString("当前数据集您仅有“只读”权限，不能保存。", "DateSetMultiValueEditPlugin_2", "epm-far-formplugin"));
                return;
            }
            // Validation throws KDBizException on the first problem, so nothing is saved unless
            // the whole form passes.
            preSaveCheck();
            long datasetId = doSave();
            // A copy is finished once saved: the parent is notified and this form closes instead
            // of switching to edit.
            if (Objects.equals(Boolean.TRUE, isCopy)) {
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("复制成功。",
                        "DatasetSingleNewPlugin_18", "epm-far-formplugin"));
                this.getView().returnDataToParent("");
                this.getView().close();
                return;
            }
            // After the first save of a new dataset the form switches to EDIT with the new id, so
            // the next save updates this record instead of adding another.
            if (fsp.getStatus() != null && fsp.getStatus().equals(OperationStatus.ADDNEW)) {
                // 数据集编码不能修改
                this.getView().setEnable(false, "number");
                fsp.setStatus(OperationStatus.EDIT);
                fsp.setCustomParam("dataset_id", "" + datasetId);
                getPageCache().put(FormShowParameter.class.getSimpleName(), fsp.toString());
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DatasetSingleNewPlugin_2", "epm-far-formplugin"));
            // Reloads from the database because edit deletes and recreates every row, which gives
            // the rows new ids that ENTRY_ID must match.
            this.getModel().beginInit();
            init();
            this.getModel().endInit();
            return;
        }
        if (ctl_preview.equals(key)) {
            // Preview also validates first, since it may lead to a save.
            preSaveCheck();
            String propertyChanged = (String) this.getPageCache().get(PROPERTY_CHANGED);
            // Unsaved edits, or a copy that does not yet exist as its own record, need a save
            // before preview, which the confirmation box offers.
            if (propertyChanged != null || Objects.equals(Boolean.TRUE, isCopy)) {
                // 数据发生了变更， 保存后跳转到预览页面
                this.showConfirmOnPreview();
            } else {
                // With no changes, a form never saved has no dataset_id; openPreviewPage returns
                // at once when the parameter is null.
                String datasetId = (String) this.getFormCustomParam("dataset_id");
                if (StringUtils.isBlank(datasetId)) {
                    // 未保存，则弹出提示框，是否保存并预览
                    this.showConfirmOnPreview();
                }
                // 跳转到预览页面
                this.openPreviewPage();
            }
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
        // Before an entry row is deleted, records the persisted id of the current row; a row with
        // id 0 was never saved and is skipped. doSave clears this record whether or not the save
        // succeeds.
        super.beforeDoOperation(eventArgs);
        if (eventArgs.getSource() instanceof DeleteEntry) {
            int index = getModel().getEntryCurrentRowIndex(ENTRY_KEY);
            DynamicObject currentRow = getModel().getEntryRowEntity(ENTRY_KEY, index);
            long currentRowId = currentRow.getLong(ENTRY_ID);
            if (currentRowId == 0) {
                return;
            }
            rowCacheOnDelete(currentRowId);
        }
    }

    /**
     * 删除分录行时, 页面缓存中记录被删除行的单据体ID
     *
     * @param rowId 单据体行ID
     */
    private void rowCacheOnDelete(Long rowId) {
        // The deleted ids are kept as a JSON list: with "[101]" cached, deleting row id 205 stores
        // "[101,205]".
        String deleteRowCache = getPageCache().get(DELETE_ROW_CACHE);
        List<Long> deleteRowIds;
        if (StringUtils.isNotEmpty(deleteRowCache)) {
            deleteRowIds = SerializationUtils.fromJsonString(deleteRowCache, List.class);
        } else {
            deleteRowIds = new ArrayList<>(8);
        }
        deleteRowIds.add(rowId);
        getPageCache().put(DELETE_ROW_CACHE, SerializationUtils.toJsonString(deleteRowIds));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String key = eventArgs.getOperateKey();
        if ("copyentryrow".equals(key)) {
            // 移除复制行的单据体ID的值, 使得该行被保存后作为新增数据重新生成ID
            int index = getModel().getEntryCurrentRowIndex(ENTRY_KEY);
            DynamicObject currentRow = getModel().getEntryRowEntity(ENTRY_KEY, index);
            // With no current row or no last row there is nothing to compare, so nothing changes.
            if (currentRow == null) {
                return;
            }
            int start = getModel().getEntryRowCount(ENTRY_KEY) - 1;
            DynamicObject copyRow = getModel().getEntryRowEntity(ENTRY_KEY, start);
            if (copyRow == null) {
                return;
            }
            long copyRowId = copyRow.getLong(ENTRY_ID);
            if (copyRowId == 0) {
                return;
            }
            long currentRowId = currentRow.getLong(ENTRY_ID);
            if (copyRowId != currentRowId) {
                return;
            }
            copyRow.set(ENTRY_ID, 0L);
        }
    }

    /**
     * 打开单值取数公式页面
     */
    private void openSingleValueF7(String key, int rowIndex) {
        // Opens a modal, single-select lookup list of fidm_dataset_single records, with a fixed
        // size and no title. The filter keeps enabled records of type "1" in the current model.
        // Their scope must be global ("1"), or, when this form was opened with scope "2", scope
        // "2" with the same chapterid. The list shows scope "2" first and the newest within each
        // scope.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setLookUp(true);
        listShowParameter.setBillFormId(key);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setF7Style(0);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        // 设置过滤条件
        QFilter qFilter = new QFilter("dataset.discmodel", QCP.equals, getModelId());
        // 启用状态
        qFilter.and("dataset.status", QCP.equals, "1");
        // 范围为全局，或者范围为本表 且 表单id 相同
        String scope = (String) getFormCustomParam("scope");
        if (StringUtils.isNotEmpty(scope) && "2".equals(scope)) {
            QFilter of = QFilter.of("(dataset.scope = ? OR (dataset.scope = ? AND dataset.chapterid = ?))", "1", "2", getFormCustomParam("chapterid"));
            qFilter.and(of);
        } else {
            qFilter.and("dataset.scope", QCP.equals, "1");
        }
        // 类型
        qFilter.and("dataset.type", QCP.equals, "1");
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        listShowParameter.getListFilterParameter().setOrderBy("dataset.scope DESC,dataset.createtime DESC");
        // 设置回调标识
        listShowParameter.setCloseCallBack(new CloseCallBack(this, key + "_" + rowIndex));
        this.getView().showForm(listShowParameter);
    }

    private void prepareSave() {
        // Clears the changed flag and marks that a save was attempted, which beforeClosed checks.
        getPageCache().remove(PROPERTY_CHANGED);
        getPageCache().put(CLICK_BTN_OK, "");
    }

    private long doSave() {
        // Chooses the path from status and the copy flag: EDIT without copy updates the existing
        // record and keeps its id; a copy in EDIT, ADDNEW or no status creates a record. Any
        // Throwable inside logs a FAILURE, marks the transaction for rollback and is rethrown as
        // KDBizException carrying only its message.
        prepareSave();
        // This check runs before the transaction opens, so a formula with Chinese brackets stops
        // the save before anything is written.
        checkFormulatext();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        long datasetId;
        try (TXHandle tx = TX.required()) {
            try {
                if (status != null && status.equals(OperationStatus.EDIT)) {
                    Boolean isCopy = (Boolean) this.getFormCustomParam("isCopy");
                    if (Boolean.TRUE.equals(isCopy)) {
                        datasetId = add();
                    } else {
                        edit();
                        datasetId = Long.parseLong((String) getFormCustomParam("dataset_id"));
                    }
                } else {
                    datasetId = add();
                }
            } catch (Throwable e) {
                writeLog(OperationResult.FAILURE);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            } finally {
                // The deleted-row list is dropped after every attempt, success or failure.
                getPageCache().remove(DELETE_ROW_CACHE);
            }
        }
        return datasetId;
    }

    /**
     * 取数公式中不能包含中文括号
     */
    private void checkFormulatext() {
        // Only type "2" rows are checked, since type "1" text is a dataset number from the lookup.
        DynamicObjectCollection mzs = this.getModel().getEntryEntity(ENTRY_KEY);
        for (DynamicObject obj : mzs) {
            if (Objects.equals("2", obj.getString("formulatype"))) {
                String formulatext = obj.getString("formulatext");
                if (formulatext.contains("（") || formulatext.contains("）")) {
                    throw new KDBizException(ResManager.loadKDString("计算公式中包含中文括号,请修改后保存。", "DateSetMultiValueNewPlugin_2", "epm-far-formplugin"));
                }
            }
        }
    }

    private boolean checkPerm() {
        // Same parameter and rule as showPermTip: false only for the exact string "true".
        String isReadOnly = (String) getFormCustomParam(getView().getFormShowParameter(), "dataset");
        if (StringUtils.equals("true", isReadOnly)) {
            return false;
        } else {
            return true;
        }
    }

    public void preSaveCheck() {
        // The name may be a Map of language values or a plain value; an empty map, null or empty
        // text is rejected. The grid must have at least one row, and row names must differ. Names
        // are compared by their value in the current language only, so two rows both named
        // "Revenue" fail with that name in the message.
        DynamicObject modelobj = getModel().getDataEntity();
        Object name = modelobj.get("name");
        if (name instanceof Map) {
            if (((Map<?, ?>) name).isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("“数据集名称”不能为空。", "DatasetSingleNewPlugin_6", "epm-far-formplugin"));
            }
        } else {
            if (Objects.isNull(name) || StringUtils.isEmpty(name.toString())) {
                throw new KDBizException(ResManager.loadKDString("“数据集名称”不能为空。", "DatasetSingleNewPlugin_6", "epm-far-formplugin"));
            }
        }
        DynamicObjectCollection mzs = this.getModel().getEntryEntity(ENTRY_KEY);
        if (CollectionUtils.isEmpty(mzs)) {
            throw new KDBizException(ResManager.loadKDString("多值数据集公式不能为空。", "DatasetExpressionHelper_1", "epm-far-formplugin"));
        }
        Set<String> names = Sets.newHashSetWithExpectedSize(mzs.size());
        for (DynamicObject mz : mzs) {
            String formulaName = mz.getLocaleString("formulaname").getLocaleValue();
            if (!names.add(formulaName)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("名称\"%s\"不能重复。", "DatasetExpressionHelper_3", "epm-far-formplugin"), mz.getLocaleString("formulaname").getLocaleValue()));
            }
        }
    }

    /**
     * 执行保存操作，返回数据集ID
     *
     * @return long
     */
    @SuppressWarnings("unchecked")
    private long add() {
        // Creates the header, its permission class and its rows; the caller's transaction covers
        // all of it.
        DynamicObject modelobj = this.getModel().getDataEntity();
        String number = modelobj.getString("number");
        Object name = modelobj.get("name");
        long modelId = getModelId();
        String type = (String) getFormCustomParam("type");
        // 范围为全局或本表
        String scope = (String) getFormCustomParam("scope");
        // Checks the number for the model, passing 0L as the dataset id because the record does
        // not exist yet; edit passes its own id instead.
        DatasetServiceHelper.checkDatasetNumber(number, modelId, 0L);

        DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
        dataSet.set("discmodel", modelId);
        dataSet.set("type", type);
        dataSet.set("number", number);
        if (name instanceof Map) {
            dataSet.set("name", LocaleString.fromMap((Map) name));
        } else {
            dataSet.set("name", name.toString());
        }
        // A new dataset starts with status "1", the same status the lookup filter selects.
        dataSet.set("status", "1");
        dataSet.set("creator", this.getUserId());
        dataSet.set("createtime", TimeServiceHelper.now());
        // Scope "2" also stores the chapter the form was opened for; any other or missing scope is
        // saved as global "1".
        if (StringUtils.isNotEmpty(scope) && "2".equals(scope)) {
            dataSet.set("scope", "2");
            dataSet.set("chapterid", getFormCustomParam("chapterid"));
        } else {
            dataSet.set("scope", "1");
        }
        // The header is saved before the rows; its id is read after this save for the permission
        // class and each row.
        SaveServiceHelper.save(new DynamicObject[] {dataSet});

        PermClassEntityHelper.saveDiscPermClass(getModel(), "fidm_dataset", dataSet.getLong("id"), modelId, OperationStatus.ADDNEW, FIDMMODEL, "");

        List<DynamicObject> objs = new ArrayList<>(8);
        DynamicObjectCollection mzs = this.getModel().getEntryEntity(ENTRY_KEY);
        // Numbers of the single-value datasets picked on type "1" rows, passed to the expression
        // check of type "2" rows.
        Set<String> singleDatasetNum = mzs.stream()
                .filter(dy -> Objects.equals("1", dy.getString("formulatype")))
                .map(dy -> dy.getString("formulatext"))
                .collect(Collectors.toCollection(HashSet::new));
        long datasetId = dataSet.getLong("id");
        // Shared across the loop so valid can reject a formula number already used by an earlier
        // row.
        Set<String> currentNumbers = new HashSet<>(16);
        for (DynamicObject obj : mzs) {
            // Each row is validated before it is built; the first invalid row throws, and doSave
            // then rolls back the saved header.
            valid(currentNumbers, obj, 0, modelId, singleDatasetNum);

            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_multivalue");
            dyn.set("dataset", datasetId);
            dyn.set("number", obj.getString("formulanumber"));
            dyn.set("name", obj.get("formulaname"));
            dyn.set("formulatype", obj.getString("formulatype"));
            dyn.set("formulatext", obj.getString("formulatext"));
            dyn.set("single", obj.getLong("single.id"));
            // The grid's seq becomes desq, which fillModel sorts by.
            dyn.set("desq", obj.getString("seq"));
            objs.add(dyn);
        }
        SaveServiceHelper.save(objs.toArray(new DynamicObject[objs.size()]));
        writeLog(OperationResult.SUCCESS);
        return datasetId;
    }

    private void edit() {
        // Updates header number, name and modifier, saves the permission class, then deletes every
        // stored row of this dataset and inserts the grid rows again. All rows therefore get new
        // ids on each save; if a row fails validation after the delete, doSave rolls the work
        // back.
        DynamicObject modelobj = this.getModel().getDataEntity();
        String number = modelobj.getString("number");
        Object name = modelobj.get("name");
        Long datasetId = Long.valueOf((String) this.getFormCustomParam("dataset_id"));

        // Passes this dataset's id to the number check, unlike add, which passes 0L.
        DatasetServiceHelper.checkDatasetNumber(number, this.getModelId(), datasetId);
        // Loads only the fields this method reads or writes.
        DynamicObject dataSet = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset", "id,name,number,modifier,modifytime,discmodel.id");
        dataSet.set("number", number);
        if (name instanceof Map) {
            dataSet.set("name", LocaleString.fromMap((Map) name));
        } else {
            dataSet.set("name", name.toString());
        }
        dataSet.set("modifier", this.getUserId());
        dataSet.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {dataSet});
        PermClassEntityHelper.saveDiscPermClass(getModel(), "fidm_dataset", datasetId, this.getModelId(), OperationStatus.EDIT, FIDMMODEL, "");

        // Rows removed in the grid vanish here too, because every old row is deleted before the
        // grid rows are inserted.
        DeleteServiceHelper.delete("fidm_dataset_multivalue", new QFilter[] {new QFilter("dataset", QCP.equals, datasetId)});
        List<DynamicObject> addObjs = new ArrayList<>(8);
        DynamicObjectCollection mzs = this.getModel().getEntryEntity(ENTRY_KEY);
        Set<String> currentNumbers = new HashSet<>(16);
        Set<String> singleDatasetNum = mzs.stream()
                .filter(dy -> Objects.equals("1", dy.getString("formulatype")))
                .map(dy -> dy.getString("formulatext"))
                .collect(Collectors.toCollection(HashSet::new));
        for (DynamicObject obj : mzs) {
            // Takes the model id from the stored header's discmodel, while add uses getModelId.
            valid(currentNumbers, obj, datasetId.longValue(), dataSet.getLong("discmodel.id"), singleDatasetNum);

            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_multivalue");
            dyn.set("dataset", dataSet.getLong("id"));
            dyn.set("number", obj.getString("formulanumber"));
            dyn.set("name", obj.get("formulaname"));
            dyn.set("formulatype", obj.getString("formulatype"));
            dyn.set("formulatext", obj.getString("formulatext"));
            dyn.set("single", obj.getLong("single.id"));
            dyn.set("desq", obj.getString("seq"));
            addObjs.add(dyn);
        }
        SaveServiceHelper.save(addObjs.toArray(new DynamicObject[addObjs.size()]));
        writeLog(OperationResult.SUCCESS);
    }

    private void valid(Set<String> currentNumbers, DynamicObject obj, long datasetId, Long modelId, Set<String> singleDatasetNumber) {
        // Checks one row in order: number, name, then formula by type, then number uniqueness,
        // throwing with the row's seq on the first failure. Type "1" needs both formula text and a
        // chosen single dataset; type "2" needs text that passes the expression check; other types
        // have no formula check. currentNumbers is filled as rows pass, so numbers A, B, A fail on
        // the third row with "A".
        String formulaNumber = obj.getString("formulanumber");
        String formulaText = obj.getString("formulatext");
        String seq = obj.getString("seq");
        if (StringUtils.isEmpty(formulaNumber)) {
            throw new KDBizException(String.format(ResManager.loadKDString("请填写第 %s 行“编码”。",
                    "DateSetMultiValueNewPlugin_0", "epm-far-formplugin"), seq));
        }

        if (StringUtils.isEmpty(obj.getString("formulaname"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("请填写第 %s 行“名称”。",
                    "DateSetMultiValueNewPlugin_3", "epm-far-formplugin"), seq));
        }

        if ("1".equals(obj.getString("formulatype"))) {
            if (StringUtils.isEmpty(formulaText) || obj.getLong("single.id") == 0L) {
                throw new KDBizException(String.format(ResManager.loadKDString("请填写第 %s 行“取数公式”。",
                        "DateSetMultiValueNewPlugin_1", "epm-far-formplugin"), seq));
            }
        } else if ("2".equals(obj.getString("formulatype"))) {
            if (StringUtils.isEmpty(formulaText)) {
                throw new KDBizException(String.format(ResManager.loadKDString("请填写第 %s 行“取数公式”。",
                        "DateSetMultiValueNewPlugin_1", "epm-far-formplugin"), seq));
            } else {
                DatasetMutilExpressionHelper.checkExpression(modelId, formulaText, singleDatasetNumber);
            }
        }

        // 一条数据的编码不能与其他数据重复
        if (currentNumbers.contains(formulaNumber)) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码 %s 存在重复。", "DateSetMultiValueEditPlugin_1", "epm-far-formplugin"), formulaNumber));
        }
        // Added only after every check passed, so a rejected row's number is not recorded.
        currentNumbers.add(formulaNumber);
    }

    private void showConfirmOnPreview() {
        // OK routes to confirmCallBack under DATASET_PREVIEW_CONFIRM, which saves and opens the
        // preview; Cancel does nothing.
        this.getView().showConfirm(
                ResManager.loadKDString("数据已修改，是否保存并跳转至预览页面？",
                        "DatasetSingleNewPlugin_40", "epm-far-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATASET_PREVIEW_CONFIRM, this));
    }

    /**
     * 打开预览页面
     */
    private void openPreviewPage() {
        // Preview needs a saved dataset with at least one stored row; otherwise it returns, with
        // an error message when the rows are missing.
        String keyDatasetId = (String) this.getFormCustomParam("dataset_id");
        if (keyDatasetId == null) {
            return;
        }
        long datasetId = Long.parseLong(keyDatasetId);
        QFilter qFilter = new QFilter("dataset", QCP.equals, datasetId);
        boolean exists = QueryServiceHelper.exists("fidm_dataset_multivalue", qFilter.toArray());
        if (!exists) {
            this.getView().showErrorNotification(ResManager.loadKDString("无可预览数据。", "DataSetPreviewPlugin_7", "epm-far-formplugin"));
            return;
        }
        DatasetServiceHelper.openPreviewPage(this.getView(), this, getModelId(), datasetId);
    }

    private void writeLog(OperationResult result) {
        // Builds the log entry from the DM model's number, the dataset number and name on the
        // form, and the operation name click stored; edit, add and doSave's failure path all call
        // this.
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[] {new QFilter("id", "=", getDMModelId())});
        String datasetNum = getModel().getValue("number").toString();
        String datasetName = Objects.isNull(getModel().getValue("name")) ? "" : getModel().getValue("name").toString();
        OperationName operation = AnalysisOpLogUtil.getOpNameByString((String) getPageCache().get(OPERATION_LOG_NAME));

        AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                .buildAppId(this.getView())
                .buildOpName(operation)
                .buildOpCategory(OperationCategory.DATASET)
                .buildOpResult(result)
                .buildFormNumber("fidm_dataset")
                .buildFormatParams(new Object[] {model.getString("number"), datasetNum});
        AnalysisOpLogHelper.writeOperationLog(logParam);
    }
}
