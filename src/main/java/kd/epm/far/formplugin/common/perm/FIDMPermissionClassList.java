/*
 * Backs a list page of permission-class records (entity bcm_permissionclass) that is scoped to the
 * currently chosen model and application. setFilter keeps only rows whose fidmmodel and app match
 * that model id and app id. refreshBillList re-runs the filter after a model change, after a modal
 * editor closes with "success", and after a delete. Toolbar clicks open the add form, ask for
 * delete confirmation, or start an import or export; the deletion itself runs later in
 * confirmCallBack once the user answers Yes. The page cache holds the chosen model id and the
 * model type.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;
import kd.epm.far.formplugin.common.imp.AbsCommonImport;
import kd.epm.far.formplugin.common.util.BcmBasePluginUtil;

/**
 * 权限类
 */
public class FIDMPermissionClassList extends AbstractBaseDMListPlugin {

    private static final String BUTTON_ADD = "btn_add";
    private static final String BUTTON_DELETE = "btn_delete";
    private static final String BUTTON_REFRESH = "btn_refresh";
    private static final String ENTITY_NAME = "bcm_permissionclass";
    private static final String MODELTYPE = "modeltype";
    private static final String BILLLISTAP = "billlistap";
    private static final String FORCE_DELETE = "forceDelete";
    private static final String SUCCESS = "success";
    private static final String BUTTON_EXPORT = "btn_export";
    private static final String BUTTON_IMPORT = "btn_import";
    private static final String Model = "model";
    private static final String FIDMMODEL = "fidmmodel";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control key comes from getModelSign() and the control may be absent, hence the null
        // check; registering makes this plugin receive before-F7-select events for that field.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = getUserSelect();
        // With no model (null or 0) the field stays empty and the list is not refreshed, and
        // setFilter then yields no rows.
        if (modelId == null || modelId.longValue() == 0) {
            return;
        }
        getModel().setValue(Model, modelId);
        // Stores the id as text under "dmmodelid" in the page cache.
        getPageCache().put("dmmodelid", String.valueOf(modelId));
        refreshBillList();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = this.getView().getControl(BILLLISTAP);
        Long modelId = getDMModelId();
        // Every toolbar action, refresh included, is blocked until a model is chosen.
        if(modelId==null || modelId.equals(0L)){
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "epm-far-formplugin",
                    new Object[0]));
            return;
        }
        switch (key) {
            case BUTTON_ADD:
                // The modal form receives the model ids and type from getBaseShowParameter, and
                // closing it triggers closedCallBack with action id btn_refresh.
                BaseShowParameter bs = getBaseShowParameter(ENTITY_NAME);
                bs.setStatus(OperationStatus.ADDNEW);
                getView().showForm(bs);
                break;
            case BUTTON_REFRESH:
                refreshBillList();
                break;
            case BUTTON_DELETE:
                // Only the confirmation is shown here; confirmCallBack re-reads the selection and
                // deletes when the forceDelete dialog returns Yes.
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    getView().showTipNotification(ResManager.loadKDString("请选中操作行。", "PermissionClassFormPlugin_4", "epm-far-formplugin",
                            new Object[0]));
                    return;
                }
                if (selectedRows.size() > 0) {
                    //添加提示框
                    ConfirmCallBackListener confirm = new ConfirmCallBackListener(FORCE_DELETE, this);
                    String tip = "";
                    if (selectedRows.size() == 1) {
                        tip = ResManager.loadKDString("您确认删除该权限类吗？", "PermissionClassFormPlugin_5", "epm-far-formplugin",
                                new Object[0]);
                    } else {
                        tip = ResManager.loadKDString("您确认删除多个权限类吗？", "PermissionClassFormPlugin_6", "epm-far-formplugin",
                                new Object[0]);
                    }
                    getView().showConfirm(tip, MessageBoxOptions.YesNo, confirm);
                }
                break;
            case BUTTON_IMPORT:
                // closedCallBack below acts only on action id btn_refresh, so closing the import
                // page with "importdataback" causes no refresh in this plugin.
                CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
                ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
                String listName = ResManager.loadKDString("权限类", "PermissionClassFormPlugin_7", "epm-far-formplugin", new Object[]{});
                AbsCommonImport
                        .invokeOperation(ENTITY_NAME, "kd.epm.far.formplugin.common.perm.FidmPermissionClassImport",
                                closeCallBack, this.getModelId(), typeEnum, this.getView(), listName);
                break;
            case BUTTON_EXPORT:
                // The log entry is written in the finally block whether the export succeeds or
                // fails, with the result set to match.
                AnalysisOpLogParam logParam = getSingleLogParam().buildOpName(OperationName.EXPORT);
                try {
                    QFBuilder filter = new QFBuilder();
                    filter.add(new QFilter(FIDMMODEL,"=",modelId));
                    filter.add(new QFilter("app","=",getView().getFormShowParameter().getAppId()));
                    //导出选中行
                    BillList list = this.getView().getControl(BILLLISTAP);
                    // With a selection the export is narrowed to those ids (for example three
                    // selected rows give "id in [a, b, c]"); otherwise it covers every row of the
                    // model and app.
                    if (list.getSelectedRows().size() != 0) {
                        ListSelectedRowCollection rows = list.getSelectedRows();
                        List<Object> ids = new ArrayList<>();
                        for (ListSelectedRow row : rows) {
                            ids.add(row.getPrimaryKeyValue());
                        }
                        filter.add("id", "in", ids);
                    }
                    this.exportData(list.getBillFormId(), filter.toArray(),
                            ResManager.loadKDString("权限类列表导出", "PermissionClassFormPlugin_8", "epm-far-formplugin", new Object[0]));
                    logParam.buildOpResult(OperationResult.SUCCESS);
                } catch (Exception e) {
                    logParam.buildOpResult(OperationResult.FAILURE);
                    // The exception message fills the %s placeholder of the localized text.
                    this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("导出失败：%s", "PermissionClassFormPlugin_9", "epm-far-formplugin", new Object[0]),
                                    e.getMessage()));
                } finally {
                    AnalysisOpLogHelper.writeOperationLog(logParam);
                }
                break;
        }
    }

    /**
     * 获取弹窗参数
     */
    private BaseShowParameter getBaseShowParameter(String entityName) {
        // getOriModelId yields 0L when getDiscModel() returns null.
        Long _modelId = getOriModelId();
        BaseShowParameter bs = new BaseShowParameter();
        bs.setFormId(entityName);
        bs.getOpenStyle().setShowType(ShowType.Modal);
        // The form gets three custom params: the model-sign key mapped to that id, fidmmodel
        // mapped to the chosen model id, and modeltype.
        bs.setCustomParam(this.getModelSign(), _modelId);
        Long dmModelId = getDMModelId();
        bs.setCustomParam(FIDMMODEL, dmModelId);
        bs.setCustomParam(MODELTYPE, getModelType());
        // The callback action id equals btn_refresh, which closedCallBack checks before showing
        // "saved" and refreshing.
        bs.setCloseCallBack(new CloseCallBack(this, BUTTON_REFRESH));
        return bs;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Reloading makes setFilter apply the newly chosen model.
        if (Model.equals(key)) {
            refreshBillList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        //删除
        if (FORCE_DELETE.equals(mbce.getCallBackId()) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            Long modelId = getDMModelId();
            BillList billList = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Long> list = new ArrayList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                // The cast assumes the list's primary keys are Long values.
                list.add((Long) selectedRow.getPrimaryKeyValue());
            }
            // If any selected class is distributed or referenced, the whole batch is aborted and
            // nothing is deleted.
            if (PermClassEntityHelper.checkDistribute(list, modelId, FIDMMODEL)
                    || PermClassEntityHelper.checkIsItReferenced(list, modelId,FIDMMODEL)) {
                getView().showTipNotification(
                        ResManager.loadKDString("权限类已被引用不能删除。", "PermissionClassFormPlugin_11",
                                "epm-far-formplugin", new Object[0]));
                return;
            }
            QFilter qFilter = new QFilter("id", "in", list);
            // Numbers are read before deleting because the log needs them and the rows are gone
            // afterwards.
            DynamicObjectCollection dys = QueryServiceHelper
                    .query(ENTITY_NAME, "id,number", new QFilter[]{qFilter});
            OperationResult result = OperationResult.SUCCESS;
            try {
                // Only KDException is caught, turning the result into FAILURE and showing its
                // message; other exceptions leave the method.
                DeleteServiceHelper.delete(billList.getEntityType(), list.toArray());
            } catch (KDException e) {
                result = OperationResult.FAILURE;
                log.error(e);
                getView().showTipNotification(e.getMessage());
            }
            try {
                // One log entry is written per selected record, all carrying the same overall
                // result; any logging error is caught so it cannot hide the delete outcome.
                Iterator iterator = dys.iterator();
                while (iterator.hasNext()) {
                    DynamicObject dy = (DynamicObject) iterator.next();
                    AnalysisOpLogParam logParam1 = (new AnalysisOpLogParam()).buildOpCategory(OperationCategory.PERM_CLASS).buildFormNumber("fidm_permclass_list").buildAppId(this.getView()).buildFormatParams(new Object[]{dy.getString("number")});
                    logParam1.buildOpName(OperationName.DELETE);
                    logParam1.buildOpResult(result);
                    AnalysisOpLogHelper.writeOperationLog(logParam1);
                }
            } catch (Exception e) {
                log.error("save log error", e);
            }
            if (result == OperationResult.SUCCESS) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功。", "PermissionClassFormPlugin_15", "epm-far-formplugin",
                                new Object[0]));
            }
            // Runs on both success and failure, which also clears the selection.
            refreshBillList();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object data = closedCallBackEvent.getReturnData();
        // Return data that is not a String, such as null, is ignored.
        if (data instanceof String) {
            String status = (String) data;
            if (BUTTON_REFRESH.equals(closedCallBackEvent.getActionId()) && SUCCESS.equals(status)) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "PermissionClassFormPlugin_12", "epm-far-formplugin",
                                new Object[0]));
                refreshBillList();
            }
        }

    }

    private void refreshBillList() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        // Sorts by id and clears the selection so that an old selection does not carry into the
        // next delete or export.
        billList.getEntryState().setSortInfo("id");
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Long modelId = getDMModelId();
        String appId = getView().getFormShowParameter().getAppId();
        if (LongUtil.isvalidLong(modelId)) {
            e.getQFilters().add(new QFilter(FIDMMODEL, "=", modelId));
            e.getQFilters().add(new QFilter("app", "=", appId));
        } else {
            // The condition "1 != 1" matches no row, so without a valid model the list is empty
            // instead of unfiltered.
            e.getQFilters().add(new QFilter("1", "!=", 1));
        }
    }

    private Long getOriModelId() {
        ModelInfo discModel = getDiscModel();
        if (discModel != null) {
            return discModel.getModelId();
        }
        return 0L;
    }

    private String getModelType() {
        //缓存拿取modeltype缓存没有再进行查询
        String modelType = getPageCache().get(MODELTYPE);
        if (modelType != null) {
            return modelType;
        }
        Long modelId = getDMModelId();
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
        modelType = dmmodel.getString(MODELTYPE);
        getPageCache().put(MODELTYPE, modelType);
        return modelType;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default link handling lets this method open the form itself with its own
        // parameters.
        args.setCancel(true);
        // 判断是否是管理员、是否有该权限的权限分配权限
        if (!MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), String.valueOf(this.getModelId()))) {
            int is = BcmBasePluginUtil.checkPermission(this.getUserId(), this.getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(), this.getView().getEntityId(), "4715a0df000000ac");
            if (is == 0) {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "PermissionClassFormPlugin_13", "epm-far-formplugin", new Object[0]));
            }
        }
        BillList list =this.getControl(BILLLISTAP);
        BaseShowParameter bs = getBaseShowParameter(list.getBillFormId());
        // The focused row's primary key becomes the record opened in EDIT status.
        bs.setPkId(list.getFocusRowPkId());
        bs.setStatus(OperationStatus.EDIT);
        bs.setCustomParam("edit","edit");
        getView().showForm(bs);
    }

    private AnalysisOpLogParam getSingleLogParam() {
        // The model number is fetched as the format parameter for the export log text.
        DynamicObject model = QueryServiceHelper
                .queryOne("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", "=", this.getDMModelId())});
        return (new AnalysisOpLogParam()).buildOpCategory(OperationCategory.PERM_CLASS).buildFormNumber("fidm_permclass_list").buildAppId(this.getView()).buildFormatParams(new Object[]{model.getString("number")});
    }

}
