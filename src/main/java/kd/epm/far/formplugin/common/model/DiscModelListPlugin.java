/*
 * Backs a list of disclosure model records ("体系"): it filters the rows by application type and by
 * the user's admin or data permissions, and fills in a current-model label and an administrator
 * name for each row as page data is packaged. Toolbar clicks go through itemClickCheck, which runs
 * a function-permission check, then a single-selection check, then a model-admin check, before
 * itemClick dispatches to add, enable/disable, delete or distribute. The model id is stored in the
 * page cache under "dmmodelid" in afterCreateNewData and read back in beforePackageData. Deletion
 * happens in two steps: actionDelete validates the selection and asks for confirmation, then
 * confirmCallBack runs the dependency checks, deleteModel, a refresh and the operation log.
 * Closing the guide, model or admin-distribution form triggers refreshBillList.
 */
package kd.epm.far.formplugin.common.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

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
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListCardView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.model.DiscModelService;
import kd.epm.far.business.common.perm.FarFunPermissionHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;
import kd.epm.far.formplugin.common.util.ModelUtil;

/**
 * description 体系列表
 */
public class DiscModelListPlugin extends AbstractBaseDMListPlugin {

    /**
     * Toolbar item keys. BTN_DELETE is also the confirm-callback id, and BTN_DISTRIBUTE is also
     * the close-callback action id that closedCallBack matches.
     */
    private static final String BTN_ADDNEW = "btn_addnew";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_DELETE = "btn_delete";
    /**
     * Key of the bill list control that every selection read, view switch and refresh in this
     * class goes through.
     */
    private static final String BILLSTAP = "billlistap";
    /**
     * Item keys on the card view, registered as click sources in registerListener.
     */
    private static final String CARDEDIT = "card_edit";
    private static final String CARDDELETE = "card_delete";
    private static final String BTN_DISTRIBUTE = "btn_distribute";

    /**
     * Custom parameter name that passes this list's business entity number to the opened
     * bcm_modelperm form.
     */
    private static final String PARENTFORMID = "parentFormId";
    private static final Log LOGGER = LogFactory.getLog(DiscModelListPlugin.class);
    /**
     * Only btn_addnew has a permission item here. Any other key gets no entry, so permCheck
     * returns null and that key skips the function-permission check.
     */
    private static final Map<String, String> permItemMap = new ImmutableMap.Builder<String, String>()
            .put(BTN_ADDNEW, "47156aff000000ac")//新增体系
            .build();

    /**
     * 父界面为以下窗体时，列表仅显示当前用户作为管理员的体系。
     */
    private static final List<String> NEED_ADMIN_FORM = Lists.newArrayList(
            "fidm_user_assignperm", "fidm_user_assignrole",
            "fidm_roleuserorg", "fidm_roleorguser",
            "fidm_auth"
    );

    /**
     * Buttons that need exactly one selected row. selectCheck enforces this before adminCheck
     * runs.
     */
    private static final List<String> CHECK_ITEM_KEY = Lists.newArrayList(
            "btn_enable", "btn_disable", "btn_delete", "btn_distribute");

    /**
     * Same keys as CHECK_ITEM_KEY. adminCheck reads dys.get(0) without a size check, because
     * selectCheck has already passed for these keys.
     */
    private static final List<String> CHECK_ADMIN_KEY = Lists.newArrayList(
            "btn_enable", "btn_disable", "btn_delete", "btn_distribute");

    /**
     * Besides the base listeners, the card edit/delete items and the "cardview" control send their
     * clicks to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(CARDEDIT, CARDDELETE);
        ListCardView list = this.getView().getControl("cardview");
        list.addClickListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        /* 父界面为far_publishcardcontent时，体系列表无需过滤 */
        IFormView parentView = this.getView().getParentView();
        // Under far_publishcardcontent no filter is added at all, not even the app-type filter.
        // beforePackageData makes a matching choice and uses FAR admins for that parent.
        if (Objects.nonNull(parentView) && Objects.equals(parentView.getEntityId(), "far_publishcardcontent")) {
            return;
        }
        List<QFilter> qFilters = e.getQFilters();
        // The app-type filter is always added in the other cases, before any permission filter.
        qFilters.add(getAppFilter());
        /* 管理员（组）下维护用户权限，功能授权，体系管理界面，限制为管理员管理的模型 */
        if (needAdmin()) {
            // Forms in NEED_ADMIN_FORM see only the models this user administers for the shown
            // app, and the data-permission branch below is skipped.
            String appNumber = this.getView().getFormShowParameter().getAppId();
            qFilters.add(new QFilter("id", "in", MemberPermHelper.getDisModelAdmin(appNumber)));
            return;
        }
        /*根据是否有体系维护数据权限，设置过滤器*/
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        // If the permission result is null, only the app-type filter applies.
        HasPermDimObjResult result = ModelUtil.getHasPermModel(app);
        if (result != null) {
            /*返回值中，若hasAllDimObjPerm为true，代表可维护全部模型，不做过滤*/
            if (result.hasAllDimObjPerm()
                    /*体系超级管理员有所有权限，无过滤*/
                    || MemberPermHelper.isDiscModelSuperAdmin(app.appnum)) {
                return;
            }
            /*如果hasAllDimObjPerm为false，代表此处仅可维护getHasPermDimObjs返回的体系*/
            qFilters.add(new QFilter("id", "in", result.getHasPermDimObjs()));
        }
    }

    /**
     * 体系的应用类型过滤
     * FAR：3,2
     * 其他：3,1
     *
     * @return 应用类型过滤条件
     */
    private QFilter getAppFilter() {
        // FAR keeps apptype "3" or "2", and any other app keeps "3" or "1". So "3" rows show in
        // both. deleteModel relies on this when it rewrites "3" to "1" or "2" to hide a shared
        // model from the current app only.
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        if (app == ApplicationTypeEnum.FAR) {
            return new QFilter("apptype", "in", Lists.newArrayList("3", "2"));
        }
        return new QFilter("apptype", "in", Lists.newArrayList("3", "1"));
    }


    /**
     * 需要以体系管理员身份打开
     */
    private boolean needAdmin() {
        // The parent is looked up by parent page id without its plugins. If there is no parent
        // page, the list is not admin-restricted.
        IFormView parentViewNoPlugin = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (Objects.isNull(parentViewNoPlugin)) {
            return false;
        }
        return NEED_ADMIN_FORM.contains(parentViewNoPlugin.getEntityId());
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When opened modally, the list is forced to grid view and returns early. "dmmodelid" is
        // then never cached, so beforePackageData marks no row as current.
        if ("Modal".equals(this.getView().getFormShowParameter().getOpenStyle().
                getShowType().toString())
        ) {
            BillList list = (BillList) getView().getControl(BILLSTAP);
            list.setDefaultView("gridview");
            return;
        }
        // The id is cached only when it is a valid long. Otherwise the cache read in
        // beforePackageData returns null and no row matches.
        if(LongUtil.isvalidLong(getDMModelId())) {
            this.getPageCache().put("dmmodelid", String.valueOf(getDMModelId()));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only these action ids refresh the list. Any other callback is ignored after the base
        // handling.
        switch (actionId) {
            case "fidm_modelguide":  // 启动向导
            case "fidm_model":
            case BTN_DISTRIBUTE:    // 分配体系管理员
                refreshBillList();
                break;
            default:
        }
    }
    /**
     * 非体系管理员不能从列表进入体系。
     * @param args the parameter
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Opening a model through its hyperlink is cancelled when nothing is selected, or when
        // modelAdminCheck rejects the first selected row. Otherwise the base behaviour continues.
        final BillList billList = (BillList) this.getControl(BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        if (dys.isEmpty()) {
            args.setCancel(true);
            return;
        }
        Long pkId = LongUtil.toLong(dys.get(0).getPrimaryKeyValue());
        String msg = this.modelAdminCheck(pkId);
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(args);
    }

    private void refreshBillList() {
        // Adds this plugin's setFilter as a filter listener before refreshing, so the reloaded
        // rows get the same app and permission filters. The selection is then cleared, so later
        // buttons need a fresh selection.
        BillList billList = (BillList) getControl(BILLSTAP);
        billList.addSetFilterListener(this::setFilter); // 增加过滤条件
        billList.refresh();
        billList.clearSelection();
    }

    /**
     *
     * @param itemKey key
     * @param dys     collection
     * @return 错误信息，无返回null
     */
    private String itemClickCheck(String itemKey, ListSelectedRowCollection dys) {
        // The first non-empty message wins. Example: btn_delete with two rows selected → permCheck
        // returns null (no map entry), selectCheck returns "只能选中一个体系。", and adminCheck is never
        // reached.
        String errMsg = permCheck(itemKey);
        if (StringUtils.isNotEmpty(errMsg)) {
            return errMsg;
        }
        errMsg = selectCheck(itemKey, dys);
        if (StringUtils.isNotEmpty(errMsg)) {
            return errMsg;
        }
        errMsg = adminCheck(itemKey, dys);
        return errMsg;
    }

    /**
     * 体系级管理员权限校验
     *
     * @param itemKey key
     * @param dys     collection
     * @return 错误信息，无返回null
     */
    private String adminCheck(final String itemKey, final ListSelectedRowCollection dys) {
        if (!CHECK_ADMIN_KEY.contains(itemKey)) {
            return null;
        }
        // Safe to take the first row only because selectCheck already required exactly one row for
        // these keys.
        Long primaryKeyValue = LongUtil.toLong(dys.get(0).getPrimaryKeyValue());
        return this.modelAdminCheck(primaryKeyValue);
    }

    private String modelAdminCheck(Long pkId) {
        final String appNumber = this.getView().getFormShowParameter().getAppId();
        // The user passes if they are admin of this model for the app, or super admin for the app.
        // Either role is enough.
        if (!MemberPermHelper.isDiscModelAdmin(pkId, appNumber)
                && !MemberPermHelper.isDiscModelSuperAdmin(appNumber)) {
            return ResManager.loadKDString("您不是该体系管理员,无法操作。", "DiscModelListPlugin_23", "epm-far-formplugin");
        }
        return null;
    }


    /**
     * 指定权限校验
     *
     * @param itemKey key
     * @return 错误信息，无返回null
     */
    private String permCheck(String itemKey) {
        String permItemId = permItemMap.get(itemKey);
        if (StringUtils.isEmpty(permItemId)) {
            return null;
        }
        // Checks the current user against the app metadata id of the business app, form
        // "fidm_model", and the mapped permission item.
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo(getBizAppId()).getId(), "fidm_model", permItemId)) {
            return null;
        }
        return ResManager.loadKDString("您没有此操作权限。", "DiscModelListPlugin_18", "epm-far-formplugin");
    }

    /**
     * 指定按钮的选中行校验
     *
     * @param itemKey key
     * @param dys     collection
     * @return 错误信息，无返回null
     */
    private String selectCheck(String itemKey, ListSelectedRowCollection dys) {
        if (!CHECK_ITEM_KEY.contains(itemKey)) {
            return null;
        }
        if (CollectionUtils.isEmpty(dys)) {
            return ResManager.loadKDString("请选择具体行。", "DiscModelListPlugin_0", "epm-far-formplugin");
        }
        if (dys.size() != 1) {
            return ResManager.loadKDString("只能选中一个体系。", "DiscModelListPlugin_1", "epm-far-formplugin");
        }
        return null;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        final BillList billList = (BillList) this.getControl(BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        // Any check failure is shown as an error notification and no action runs.
        String errMsg = this.itemClickCheck(itemKey, dys);
        if (!StringUtils.isEmpty(errMsg)) {
            this.getView().showErrorNotification(errMsg);
            return;
        }
        switch (itemKey) {
            case BTN_ADDNEW:
                openGuidePage();
               
                break;
            case BTN_ENABLE:
            case BTN_DISABLE:
                // Enable maps to status 1 and disable to 0, which actionEnable turns into "1"/"0".
                actionEnable(Objects.equals(BTN_ENABLE, itemKey) ? 1 : 0);
                break;
            case BTN_DELETE:
                actionDelete();
                break;
            case BTN_DISTRIBUTE:
                // 体系分配
                ListSelectedRow selectedRow = dys.get(0);
                String billId = selectedRow.getPrimaryKeyValue().toString();
                // 分配体系
                DynamicObject dy = BusinessDataServiceHelper.loadSingle("fidm_model", "model.name", new QFilter("id", "=", Long.valueOf(billId)).toArray());
                String modelName = dy.getString("model.name");
                QFBuilder modelPermFilter = new QFBuilder();
                modelPermFilter.add(new QFilter("fidmmodel.id", "=", Long.valueOf(billId)));
                modelPermFilter.add(new QFilter("app", "=", getBizAppId()));
                // Looks for an existing admin record for this model and business app. If there is
                // none, one is created and saved, so the form below always opens an existing
                // record.
                DynamicObject modelPerm = QueryServiceHelper.queryOne("bcm_modelperm", "id", modelPermFilter.toArray());
                if (Objects.isNull(modelPerm)) {
                    RequestContext context = RequestContext.get();
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number,name",
                            new QFilter("id", "=", Long.valueOf(context.getCurrUserId())).toArray());
                    modelPerm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
                    modelPerm.set("id", DBServiceHelper.genGlobalLongId());
                    modelPerm.set("fidmmodel", Long.valueOf(billId));
                    modelPerm.set("createtime", TimeServiceHelper.now());
                    modelPerm.set("modifytime", TimeServiceHelper.now());
                    modelPerm.set("creator", context.getCurrUserId());
                    modelPerm.set("modifier", context.getCurrUserId());
                    // Takes the user's name from bos_user, and falls back to the request context's
                    // user name when the user row is not found.
                    modelPerm.set("username", user != null ? user.get("name") : context.getUserName());
                    String appid = getView().getFormShowParameter().getAppId();
                    modelPerm.set("app", appid);
                    SaveServiceHelper.save(new DynamicObject[]{modelPerm});
                }
                Map<String, Object> openParameter = new HashMap<>();
                openParameter.put("formId", "bcm_modelperm");
                // The admin record opens by primary key in edit status as a modal. Its close
                // callback, BTN_DISTRIBUTE, refreshes the list.
                openParameter.put("pkId", modelPerm.getString("id")); // 主键
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
                showParameter.setCustomParam(PARENTFORMID, this.getBizEntityNumber());
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCaption(String.format(ResManager.loadKDString("体系管理 - %s", "DiscModelListPlugin_21", "epm-far-formplugin"), modelName));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, BTN_DISTRIBUTE);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            default:
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection result = new DynamicObjectCollection();
        // The current model id cached in afterCreateNewData. It is null when the list was opened
        // modally or had no valid id.
        String id = this.getPageCache().get("dmmodelid");
        final IFormView parentView = this.getView().getParentView();
        Map<Long, String> adminMap;
        if (Objects.nonNull(parentView) && Objects.equals(parentView.getEntityId(), "far_publishcardcontent")) {
            adminMap = this.getFarAdminMap(e.getPageData());
        } else {
            adminMap = this.getAdminMap(e.getPageData());
        }
        for (DynamicObject obj : e.getPageData()) {
            // The matching row gets the "当前体系" label. Other rows have any leftover label blanked,
            // so only one row shows it.
            if (Objects.equals(obj.getString("id"), id)) {
                obj.set("iscurrent", ResManager.loadKDString("当前体系", "DiscModelListPlugin_5", "epm-far-formplugin"));
            } else {
                if (StringUtils.isNotEmpty(obj.getString("iscurrent"))) {
                    obj.set("iscurrent", "");
                }
            }
            // Models without an admin record get null, because the map holds only ids that have a
            // permission row.
            obj.set("adminname", adminMap.get(obj.getLong("id")));
            result.add(obj);
        }
        // The page data is replaced with the same rows, now carrying the iscurrent and adminname
        // values set above.
        e.getPageData().clear();
        e.getPageData().addAll(result);
    }

    private Map<Long, String> getAdminMap(DynamicObjectCollection pageData) {
        if (pageData.isEmpty()) {
            return Collections.emptyMap();
        }
        // Collects the page's model ids so the admin records are fetched in one call.
        Set<Long> ids = pageData.stream()
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());
        // Admin records for the business app are keyed by model id. When a model has several, the
        // merge keeps the first. Example: records "A" then "B" for model 5 give 5 → "A".
        return MemberPermHelper.getDiscModelAdmin(ids, getBizAppId())
                .stream()
                .collect(Collectors.toMap(
                        k -> k.getLong("fidmmodel.id"),
                        v -> this.getModelAdminUserName(v),
                        (v1, v2) -> v1)
                );
    }

    private Map<Long, String> getFarAdminMap(DynamicObjectCollection pageData) {
        if (pageData.isEmpty()) {
            return Collections.emptyMap();
        }
        // Same id collection as getAdminMap.
        Set<Long> ids = pageData.stream()
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());
        // Same mapping as getAdminMap, but always for the FAR app number, whatever app the list
        // belongs to.
        return MemberPermHelper.getDiscModelAdmin(ids, ApplicationTypeEnum.FAR.appnum)
                .stream()
                .collect(Collectors.toMap(
                        k -> k.getLong("fidmmodel.id"),
                        v -> this.getModelAdminUserName(v),
                        (v1, v2) -> v1)
                );
    }

    /**
     * username可能为多语言Map或普通值，此处统一转换为去除首尾空白的字符串。
     *
     * @param modelPerm modelPerm
     * @return 管理员名称，如果modelPerm或username为空，返回空字符串
     */
    private String getModelAdminUserName(DynamicObject modelPerm) {
        String nameStr = "";
        if (modelPerm == null) {
            return nameStr;
        }
        // The username field is read raw because it may hold a localized map rather than a string.
        Object name = modelPerm.get("username");
        if (name == null) {
            return nameStr;
        }
        if (name instanceof Map) {
            nameStr = LocaleString.fromMap((Map) name).toString().trim();
        } else {
            nameStr = name.toString().trim();
        }
        return nameStr;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn col : listColumns) {
            if (col.getListFieldKey().equals("iscurrent")) {
                col.getContext();
            }
        }
    }

    private void deleteModelAdmin(Set<Object> ids) {
        String appId = getView().getFormShowParameter().getAppId();
        QFBuilder modelAdmin = new QFBuilder();
        // Admin records are removed only for the shown app. The three permission tables below are
        // cleared for these model ids regardless of app.
        modelAdmin.add(new QFilter("fidmmodel", "in", ids));
        modelAdmin.add(new QFilter("app", "=", appId));
        DeleteServiceHelper.delete("bcm_modelperm", modelAdmin.toArray());
        QFilter permFilter = new QFilter("fidmmodel", "in", ids);
        // Runs inside deleteModel's transaction, so these deletes roll back with the model
        // deletes.
        DeleteServiceHelper.delete("bcm_auth_info", new QFilter[]{permFilter});
        DeleteServiceHelper.delete("bcm_permclass_entity", new QFilter[]{permFilter});
        DeleteServiceHelper.delete("bcm_permissionclass", new QFilter[]{permFilter});
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case BTN_DELETE:
                // Runs only for the delete confirmation answered Yes. Any other result does
                // nothing.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    final BillList billList = (BillList) this.getControl(BILLSTAP);
                    final Set<Object> ids = new HashSet<>(10);
                    // The ids are read from the list's selection at confirm time, not from the
                    // click that opened the dialog.
                    billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
                    // The log parameter is built before the checks, so both outcomes log the same
                    // model numbers.
                    AnalysisOpLogParam logParam = this.getMultiLogParam(billList);
                    // checkModelRelated has already shown the reason. The failure is logged and
                    // nothing is deleted.
                    if (this.checkModelRelated(ids)) {
                        logParam.buildOpResult(OperationResult.FAILURE);
                        AnalysisOpLogHelper.batchWriteOperationLog(logParam);
                        return;
                    }
                    this.deleteModel(ids);
                    refreshBillList();
                    logParam.buildOpResult(OperationResult.SUCCESS);
                    AnalysisOpLogHelper.batchWriteOperationLog(logParam);
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "PaperTemplateListPlugin_04", "epm-far-formplugin"));
                }
                break;
            default:
                break;
        }
    }


    /**
     * The checks run in order, and the first hit shows its tip and returns true. The status check
     * reads one matching model row via queryOne, and a status other than "0" blocks deletion.
     */
    private boolean checkModelRelated(Set<Object> ids) {
        // Shared filter for tables that reference the model through a "model" field. The dataset
        // check uses its own "discmodel" field.
        QFilter qFilter = new QFilter("model", "in", ids);
        DynamicObject dm = QueryServiceHelper.queryOne("fidm_model", "id,status", new QFilter("id", "in", ids).toArray());
        if (dm != null && !"0".equals(dm.getString("status"))) {
            this.getView().showTipNotification(ResManager.loadKDString("已启用体系不可删除。", "DiscModelListPlugin_26", "epm-far-formplugin"));
            return true;
        }
        if (QueryServiceHelper.exists("fidm_disc_variable", new QFilter[]{new QFilter("model", "in", ids)})) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系下存在变量，不可删除。", "DiscModelListPlugin_6", "epm-far-formplugin"));
            return true;
        }
        if (QueryServiceHelper.exists("fidm_dataset", new QFilter[]{new QFilter("discmodel", "in", ids)})) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系下存在数据集，不可删除。", "DiscModelListPlugin_7", "epm-far-formplugin"));
            return true;
        }
        if (QueryServiceHelper.exists("fidm_template", new QFilter[]{qFilter})) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系下存在模板，不可删除。", "DiscModelListPlugin_8", "epm-far-formplugin"));
            return true;
        }
        if (QueryServiceHelper.exists("fidm_chapter", new QFilter[]{qFilter})) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系下存在章节，不可删除。", "DiscModelListPlugin_10", "epm-far-formplugin"));
            return true;
        }
        if (QueryServiceHelper.exists("fidm_report", new QFilter[]{qFilter})) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系下存在报告，不可删除。", "DiscModelListPlugin_11", "epm-far-formplugin"));
            return true;
        }
        if (QueryServiceHelper.exists("fidm_modulerepository", new QFilter[]{qFilter})) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系下存在组件，不可删除。", "DiscModelListPlugin_9", "epm-far-formplugin"));
            return true;
        }
        if (QueryServiceHelper.exists("far_themeanalysis", new QFilter[]{qFilter})) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系下存在主题分析，不可删除。", "DiscModelListPlugin_27", "epm-far-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 删除模型
     *
     * @param ids id
     */
    private void deleteModel(Set<Object> ids) {
        DynamicObject[] objs = BusinessDataServiceHelper.load("fidm_model", "id,apptype,",
                new QFilter[]{new QFilter("id", "in", ids)});

        // Groups the loaded models by apptype so shared rows and app-specific rows are handled
        // differently.
        Map<String, List<DynamicObject>> result = Arrays.stream(objs)
                .collect(Collectors.groupingBy(s -> s.getString("apptype")));
        List<DynamicObject> waitUpdate = new ArrayList<>(10);
        Set<Long> waitDelete = new HashSet<>(10);
        ApplicationTypeEnum application = this.getApplicationType();
        result.forEach((k, v) -> {
            // Shared models (apptype "3") are not deleted. They are rewritten to the other app's
            // type, so they drop out of the current app's filter. Example: in FAR, a "3" model
            // becomes "1", and a "2" model is deleted outright.
            if ("3".equals(k)) {

                if (ApplicationTypeEnum.FAR == application) {
                    v.stream().forEach(s -> {
                        s.set("apptype", "1");
                        waitUpdate.add(s);
                    });
                } else {
                    v.stream().forEach(s -> {
                        s.set("apptype", "2");
                        waitUpdate.add(s);
                    });
                }
            } else {
                // Every non-shared group is queued for physical deletion.
                Set<Long> tagids = v.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
                waitDelete.addAll(tagids);
            }

        });

        // The deletes and the status update in this block commit or roll back together; an
        // exception marks the transaction for rollback, is logged and rethrown, so the permission
        // cleanup below does not run.
        try (final TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("fidm_model", new QFilter[]{new QFilter("id", "in", waitDelete)});
                // Removes user selections that point at the deleted models, only for the current
                // application index.
                DeleteServiceHelper.delete("bcm_userselect", new QFilter[]{
                        new QFilter("dmmodel", "in", waitDelete),
                        new QFilter("application", "=", application.index)
                });

                SaveServiceHelper.update(waitUpdate.toArray(new DynamicObject[0]));
                // 删除该体系的管理员及权限数据
                this.deleteModelAdmin(ids);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error(e.getMessage(), e);
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
        }
        // The permission cleanup after the transaction is keyed on the first loaded model's id.
        String apptype = this.getView().getFormShowParameter().getAppId();
        Long modelId = objs[0].getLong("id");
        // If any shared model was rewritten, the app-scoped cleanup runs. Otherwise, if models
        // were deleted, the per-user cleanup runs. Only one of the two runs.
        if (!CollectionUtils.isEmpty(waitUpdate)) {
            FarFunPermissionHelper.dmDeletePermByModelId(modelId, apptype);
        } else if (!CollectionUtils.isEmpty(waitDelete)) {
            FarFunPermissionHelper.delDmPermUserByModelId(modelId);
        }
        // 删除该体系的用户角色权限
        String appId = FarFunPermissionHelper.getAppID(this.getView().getFormShowParameter().getAppId());
        // User-role permissions are removed in every case, with the app id converted through
        // getAppID.
        FarFunPermissionHelper.delDmPermUserRoleByModelId(modelId, appId);
    }

    private void actionDelete() {
        final BillList billList = (BillList) this.getControl(BILLSTAP);
        // Handles an empty or missing selection here, even before confirmation.
        if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的体系。", "DiscModelListPlugin_12", "epm-far-formplugin"));
            return;
        }
        //判断是否为当前体系
        boolean containCurrent = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues())
                .anyMatch(s -> Objects.equals(getDMModelId().toString(), s.toString()));
        if (containCurrent) {
            // Each refusal here is logged as a failed delete before returning, so no confirmation
            // is shown.
            AnalysisOpLogParam logParam = this.getMultiLogParam(billList)
                    .buildOpResult(OperationResult.FAILURE);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
            this.getView().showTipNotification(ResManager.loadKDString("当前模型不可删除。", "DiscModelListPlugin_24", "epm-far-formplugin"));
            return;
        }
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_model", "id,status", new QFilter[]{new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues())});
        // Status is read as a boolean, so any enabled row in the selection blocks the delete.
        boolean anyMatch = dys.stream().anyMatch(dy -> dy.getBoolean("status"));
        if (anyMatch) {
            AnalysisOpLogParam logParam = this.getMultiLogParam(billList)
                    .buildOpResult(OperationResult.FAILURE);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
            this.getView().showTipNotification(ResManager.loadKDString("已启用体系不可删除。", "DiscModelListPlugin_26", "epm-far-formplugin"));
            return;
        }
        // The answer comes back to confirmCallBack under the BTN_DELETE callback id.
        this.getView().showConfirm(ResManager.loadKDString("确认是否删除", "DiscModelListPlugin_14", "epm-far-formplugin"),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(BTN_DELETE, this));
    }


    /**
     * 启用禁用操作
     *
     * @param i 状态 0-禁用，1启用
     */
    private void actionEnable(int i) {
        BillList billList = (BillList) this.getControl(BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        // The target status as stored, compared against each model's current status below.
        final String enable = i == 0 ? "0" : "1";
        final String msg = i == 0 ?
                ResManager.loadKDString("已禁用。", "PaperTemplateListPlugin_15", "epm-far-formplugin") :
                ResManager.loadKDString("已启用。", "DiscModelListPlugin_25", "epm-far-formplugin");
        // Current status row per selected model id. Only ids whose status differs from the target
        // get updated.
        Map<Long, DynamicObject> modelStatus = DiscModelService.getDiscModelStatus(dys.getPrimaryKeyValues());
        List<Long> primaryKeyValues = new ArrayList<>(dys.size());
        // Model numbers become the log's format parameters, one entry per model.
        DynamicObjectCollection dyc = QueryServiceHelper.query("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues())});
        // 日志格式化参数：体系编码
        final List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(dys.size());
        dyc.forEach(dy -> {
            formatParamsList.add(new Object[]{dy.getString("number")});
        });
        final AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.MODEL).
                buildFormNumber("fidm_model").
                buildAppId(this.getView()).
                buildFormatParamsList(formatParamsList);

        // Example: enabling rows with status "1" and "0" updates only the second. If both were
        // already "1", the list is empty.
        for (Map.Entry<Long, DynamicObject> entry : modelStatus.entrySet()) {
            if (enable.equals(entry.getValue().getString("status"))) {
                continue;
            }
            primaryKeyValues.add(entry.getKey());
        }
        if (i == 1) {
            logParam.buildOpName(OperationName.ENABLE).
                    buildOpResult(OperationResult.SUCCESS);
            // Nothing to change: a failure log and an "already enabled" tip, and no update.
            if (primaryKeyValues.isEmpty()) {
                logParam.buildOpResult(OperationResult.FAILURE);
                AnalysisOpLogHelper.batchWriteOperationLog(logParam);
                this.getView().showTipNotification(ResManager.loadKDString("体系已启用。", "DiscModelListPlugin_15", "epm-far-formplugin"));
                return;
            }
        } else if (i == 0) {
            logParam.buildOpName(OperationName.DISABLE).
                    buildOpResult(OperationResult.SUCCESS);
            // Same no-op handling for disable, with the "already disabled" tip.
            if (primaryKeyValues.isEmpty()) {
                logParam.buildOpResult(OperationResult.FAILURE);
                AnalysisOpLogHelper.batchWriteOperationLog(logParam);
                this.getView().showTipNotification(ResManager.loadKDString("体系已禁用。", "DiscModelListPlugin_16", "epm-far-formplugin"));
                return;
            }
        }
        // Writes "1" or "0" for the changed ids only, then logs success, notifies and refreshes.
        DiscModelService.updateDiscModelStatus(i + "", primaryKeyValues.toArray());
        AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        this.getView().showSuccessNotification(msg);
        refreshBillList();
    }

    private void openGuidePage() {
        // Opens the setup guide modally as a child of this page.
        FormShowParameter formShowParameter = new FormShowParameter();
        String formId = "fidm_modelguide";
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id equals the form id, so closedCallBack refreshes the list when the guide
        // closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        this.getView().showForm(formShowParameter);
      
    }

    @Override
    public String getModelSign() {
        return "";
    }

    private AnalysisOpLogParam getMultiLogParam(BillList billList) {
        // Reads the numbers of the currently selected models for the delete log. Callers set the
        // operation result themselves before writing.
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues())});
        // 日志格式化参数：体系编码
        final List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(dys.size());
        dys.forEach(dy -> formatParamsList.add(new Object[]{dy.getString("number")}));
        return new AnalysisOpLogParam().buildOpCategory(OperationCategory.MODEL).
                buildOpName(OperationName.DELETE_MODEL).
                buildFormNumber("fidm_model").
                buildAppId(this.getView()).
                buildFormatParamsList(formatParamsList);
    }
}
