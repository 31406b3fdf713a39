/*
 * Backs a grid of data-permission records for one selected model, read from and written to
 * bcm_auth_info. afterCreateNewData accepts the user's model only if
 * MemberPermHelper.getDisModelAdmin lists it, stores it in the model field and the page cache, and
 * then buildEntry fills the grid. itemClick sends each toolbar key to a handler: refresh, add in a
 * modal form, save, export, import, delete, or batch-set data_auth. Every handler that writes the
 * database ends by calling refreshBillList, which rebuilds the grid from the database. Dialog
 * results come back through confirmCallBack and closedCallBack, keyed by callback id, and the page
 * cache keeps model ids, the model type and the editing and exit flags between requests.
 */
package kd.epm.far.formplugin.common.perm;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.business.export.strategy.ExportExecuteStrategyContext;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.perm.FIDMAuthExportStrategy;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseListPlugin;
import kd.epm.far.formplugin.common.imp.AbsCommonImport;

import org.apache.commons.collections.CollectionUtils;

/**
 * Every toolbar action is refused with a tip until the model field holds a value, because
 * itemClick checks it before dispatching.
 */
public class DmDataAuthMainPagePlugin extends AbstractBaseDMListPlugin {


    private static final String BAR_REFRESH = "bar_refresh";

    private static final String BAR_DEL = "bar_del";

    private static final String BAR_NEW = "bar_new";

    private static final String BAR_BATCH = "bar_batch";

    private static final String BAR_SAVE = "bar_save";

    private static final String BAR_UNION = "bar_union";

    private static final String ENTRYENTITY = "entryentity";

    /**
     * 新增权限标识
     */
    private static final String AUTH_NEW = "47156aff000000ac";

    /**
     * 保存按钮
     */
    private static final String AUTH_SAVE = "0=KX5+QVF5+R";

    /**
     * 引入按钮key
     */
    private static final String BAR_IMPORT = "bar_import";

    /**
     * 导出按钮key
     */
    private static final String BAR_EXPORT = "bar_export";

    /**
     * 引入界面关闭回调标识
     */
    private static final String IMPORT_CLOSE = "importdataback";

    /**
     * Cache key reset to an empty string on new data, before a save and on a confirmed exit.
     */
    private static final String ROW_SELECT_CACHE = "rowEditing";

    private static final String BAR_EXIT_CONFIRM = "bar_exit_confirm";

    /**
     * Empty after new data; set to "1" just before the view closes on a confirmed exit.
     */
    private static final String EXIT_FLAG = "exit_flag";

    private static final String SAVE = "save";

    /**
     * actionSaveOrExit compares against this value to turn saving off; itemClick itself only
     * passes SAVE.
     */
    private static final String Exit = "exit";

    private static final String MODELTYPE = "modeltype";

    /**
     * itemClick maps this key and the two below to the data_auth codes "1", "2" and "3", in that
     * order.
     */
    private static final String BATCH_MOPERM = "batch_noperm";

    private static final String BATCH_READONLY = "batch_readonly";

    private static final String BATCH_READWRITE = "batch_readwrite";

    private static final String FIDMMODEL = "fidmmodel";

    private static final String MODEL = "model";

    private static final String ID = "id";

    /**
     * Records export IO failures and operation-log errors; grid save and delete failures go to
     * AbstractBaseListPlugin.log instead.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DmDataAuthMainPagePlugin.class);

    /**
     * Empty override: nothing is prepared here and the parent initialize is not called.
     */
    @Override
    public void initialize() {
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Acts only on the F7 for the property named by getModelSign, limiting its list to model
        // ids that getDisModelAdmin returns for the view's app id.
        if (Objects.equals(beforeF7SelectEvent.getProperty().getName(), getModelSign())) {

            List<QFilter> qFilterList = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
            // Filters already on the list are kept and the id filter is appended; a missing list
            // is replaced by a new one.
            if (Objects.isNull(qFilterList)) {
                qFilterList = Lists.newArrayListWithExpectedSize(16);
            }
            // The list is set back through a new ListFilterParameter, because a newly created list
            // is not attached to the show parameter any other way.
            qFilterList.add(new QFilter("id", "in", MemberPermHelper.getDisModelAdmin(this.getView().getFormShowParameter().getAppId())));
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = getUserSelect();
        // Hides the id column; the id still rides in each row so save, delete and export can find
        // the stored record.
        this.getView().setVisible(false, ID);

        // The app number passed here comes from the enum resolved from getBizAppId, while
        // beforeF7Select uses the view's app id.
        ApplicationTypeEnum application = ApplicationTypeEnum.getEnumByNumber(getBizAppId());
        Set<Long> disModelAdmin = MemberPermHelper.getDisModelAdmin(application.getAppnum());

        // Three cases reject the model: nothing selected, an empty admin set, or a model outside
        // the set. For example, model 100 against the set {200, 300} shows the tip, clears the
        // field and leaves the grid unbuilt.
        if (modelId == null || CollectionUtils.isEmpty(disModelAdmin) || !disModelAdmin.contains(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "DmDataAuthMainPagePlugin_1", "epm-far-formplugin", new Object[0]));
            this.getModel().setValue(MODEL, null);
            return;
        }
        this.getModel().setValue(MODEL, modelId);
        // The accepted model id is also kept as a string under dmmodelid.
        this.getPageCache().put("dmmodelid", String.valueOf(modelId));
        buildEntry();
        this.getPageCache().put(ROW_SELECT_CACHE, "");
        this.getPageCache().put(EXIT_FLAG, "");
    }

    private void buildPage() {
    }

    /**
     * Replaces the grid with the records for the current model and app. It always clears first, so
     * an empty query leaves an empty grid rather than stale rows.
     */
    private void buildEntry() {

        // 清空原体系下数据
        this.getModel().deleteEntryData("entryentity");

        // 查询数据
        QFBuilder modelFilter = new QFBuilder();
        // Both filters must match: the record's fidmmodel and the app of its auth class.
        Long modelId = getDMModelId();
        modelFilter.add(new QFilter("fidmmodel", "=", modelId));
        modelFilter.add(new QFilter("authclass.app", "=", getView().getFormShowParameter().getAppId()));
        String selectFields = "id,users,username,usertype,data_auth,authclass.number";
        // Sorting by id gives a stable row order from one refresh to the next.
        DynamicObjectCollection authInfo = QueryServiceHelper.query("bcm_auth_info", selectFields,
                modelFilter.toArray(), "id");
        if (CollectionUtils.isEmpty(authInfo)) {
            return;
        }

        // 添加页面数据
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, authInfo.size());
        // The grid was emptied above, so the batch call creates rows 0 to size-1, and grid row i
        // lines up with query row i.
        for (int i = 0; i < authInfo.size(); i++) {
            this.getModel().setValue(ID, authInfo.get(i).get("id"), i);
            this.getModel().setValue("user", authInfo.get(i).get("username"), i);
            this.getModel().setValue("auth_class", authInfo.get(i).get("authclass.number"), i);
            this.getModel().setValue("data_auth", authInfo.get(i).get("data_auth"), i);
            // Only the usertype "bos_user" is shown as a user; any other value, null included, is
            // labelled as a user group.
            if ("bos_user".equals(((DynamicObject) authInfo.get(i)).get("usertype"))) {
                this.getModel().setValue("usertype", ResManager.loadKDString("用户", "DataAuthMainPagePlugin_7", "epm-far-formplugin", new Object[0]), i);
            } else {
                this.getModel().setValue("usertype", ResManager.loadKDString("用户组", "DataAuthMainPagePlugin_8", "epm-far-formplugin", new Object[0]), i);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Guard for every key, including unknown ones that would fall to the default branch.
        if (getValue(MODEL) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "DmDataAuthMainPagePlugin_1", "epm-far-formplugin", new Object[0]));
            return;
        }
        switch (key) {
            case BAR_REFRESH:
                refreshBillList();
                break;
            case BAR_NEW:
                openNewPage();
                break;
            case BAR_SAVE:
                actionSaveOrExit(SAVE);
                break;
            case BAR_EXPORT:
                // Export stops with a tip when the grid has no rows at all; selection is checked
                // later, inside exportDatas.
                EntryGrid entryentity = this.getControl("entryentity");
                if (entryentity.getEntryData().getDataEntitys().length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以引出", "DmDataAuthMainPagePlugin_2", "epm-far-formplugin", new Object[0]));
                    return;
                }
                exportDatas();
                break;
            case BAR_IMPORT:
                importDatas();
                break;
            case BAR_DEL:
                del();
                break;
            case BATCH_MOPERM:
                // The code is passed as a string and written to data_auth unchanged.
                batchUpdatePerm("1");
                break;
            case BATCH_READONLY:
                batchUpdatePerm("2");
                break;
            case BATCH_READWRITE:
                batchUpdatePerm("3");
                break;
            default:
                break;
        }
    }

    /**
     * 刷新数据
     */
    private void refreshBillList() {
        // Clears the grid's entry state before rebuilding, so state kept for the old rows does not
        // carry over to the rebuilt ones.
        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.clearEntryState();
        buildEntry();
    }

    /**
     * 新增页面
     */
    void openNewPage() {
        // Passes both the original model id and the DM model id, plus the model type, as custom
        // parameters of the modal form.
        Long modelId = getOriModelId();
        Long dmModelId = getDMModelId();
        String modeltype = getModelType();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_data_auth_new");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(MODEL, modelId);
        showParameter.setCustomParam(FIDMMODEL, dmModelId);
        showParameter.setCustomParam(MODELTYPE, modeltype);
        // 若返回给前台 则需要动态绑定回调
        showParameter.setCloseCallBack(new CloseCallBack(this, "close"));
        this.getView().showForm(showParameter);
    }

    /**
     * 保存或者退出结束编辑 当前是保存或者退出
     *
     * @param operationType
     */
    private void actionSaveOrExit(String operationType) {
        // isSave turns false only for the exit value. On exit the existence checks still run, but
        // nothing is written.
        boolean isSave = true;
        if (StringUtils.equals(Exit, operationType)) {
            isSave = false;
        }
        DynamicObjectCollection data = this.getModel().getEntryEntity("entryentity");
        // An empty grid returns quietly, with neither a message nor a refresh.
        if (data.size() == 0) {
            return;
        }
        List<DynamicObject> dataList = new ArrayList<DynamicObject>(10);
        // Each row is checked for existence and then loaded on its own, so a grid of n rows costs
        // 2n calls. Because saving happens only after the loop, one missing id aborts the whole
        // save with nothing written.
        for (int i = 0; i < data.size(); i++) {
            DynamicObject preAuthInfo = data.get(i);
            long id = preAuthInfo.getLong(ID);
            QFilter qfilter = new QFilter("id", "=", id);
            boolean exists = QueryServiceHelper.exists("bcm_auth_info", new QFilter[]{qfilter});
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("部分记录已删除，请刷新", "DataAuthAddPlugin_2", "epm-far-formplugin", new Object[0]));
                return;
            }
            DynamicObject updateObject = BusinessDataServiceHelper.loadSingle(id, "bcm_auth_info");
            // Only data_auth is copied from the grid; every other field keeps its stored value.
            updateObject.set("data_auth", preAuthInfo.getLong("data_auth"));
            dataList.add(updateObject);
        }
        if (isSave) {
            try {
                this.getPageCache().put(ROW_SELECT_CACHE, "");
                SaveServiceHelper.update(dataList.toArray(new DynamicObject[0]));
            } catch (KDException e) {
                AbstractBaseListPlugin.log.error(e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
            refreshBillList();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataAuthMainPagePlugin_11", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * Loads the selected records by id, sets data_auth to the given code, saves and reloads. It
     * asks for no confirmation and shows no success message.
     */
    private void batchUpdatePerm(String perm) {
        List<Long> selectRowsId = getSelectRowsId();

        if (selectRowsId.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要批量操作的数据。", "DataAuthMainPagePlugin_9", "epm-far-formplugin", new Object[0]));
            return;
        }
        String selectField = "usertype,username,authclass,data_auth";
        QFBuilder qfBuilder = new QFBuilder("id", "in", selectRowsId);
        // Ids whose records have been deleted elsewhere simply do not load and are skipped.
        DynamicObject[] updateObjectList = BusinessDataServiceHelper.load("bcm_auth_info", selectField, qfBuilder.toArray());
        for (DynamicObject updateObject : updateObjectList) {
            updateObject.set("data_auth", perm);
        }

        SaveServiceHelper.update(updateObjectList);
        refreshBillList();
    }

    /**
     * Turns selected grid indexes into record ids. An index at or past the entry size is skipped:
     * selecting [0, 5] in a 3-row grid returns only row 0's id.
     */
    List<Long> getSelectRowsId() {
        List<Long> ids = new ArrayList<Long>(10);
        EntryGrid grid = this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObjectCollection data = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            if (index < data.size()) {
                long id = data.get(index).getLong(ID);
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 导出数据，使用预制的导出模板。
     */
    private void exportDatas() {
        // Export needs an import template with this number; when several match, the first primary
        // key is used.
        String preEntityNameImp = "fidm_auth_import_IMPT";
        QFilter qFilter = new QFilter("number", "=", preEntityNameImp);
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export",
                "bos_importtemplate", new QFilter[]{qFilter}, "", -1);
        if (pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先在“应用-引入引出”预制导出模板。", "DataAuthMainPagePlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }
        // The log parameter is created before the try so that the finally block can write it on
        // both success and IO failure.
        AnalysisOpLogParam logParam = getSingleLogParam().buildOpName(OperationName.EXPORT);
        try {
            long modelId = getDMModelId();
            FormView view = (FormView) this.getView();
            String entityName = "bcm_auth_import";
            String appId = view.getFormShowParameter().getServiceAppId();
            HashMap<String, Object> exportDataParms = new HashMap<>(16);
            exportDataParms.put("modelId", modelId);
            exportDataParms.put("app", this.getView().getFormShowParameter().getAppId());
            // 选择行导出
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectIndexs = entryGrid.getSelectRows();
            // An idList is added only when rows are selected; with no selection the strategy
            // receives just the model id and the app.
            if (null != selectIndexs && selectIndexs.length > 0) {
                List<Long> ids = Lists.newArrayListWithExpectedSize(16);
                for (int row : selectIndexs) {
                    // Selected indexes count across all pages, so the id is read from the full entry.
                    ids.add(this.getModel().getEntryEntity(ENTRYENTITY).get(row).getLong(ID));
                }
                exportDataParms.put("idList", ids);
            }
            ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
            exportExecuteStrategyContext.setExport(new FIDMAuthExportStrategy());
            // The download action is sent to the client only when the strategy returns a non-empty
            // URL.
            String url = exportExecuteStrategyContext.export(appId, (Long) pkIds.get(0), entityName, entityName, exportDataParms);
            if (StringUtils.isNotEmpty(url)) {
                this.getClientViewProxy().addAction("download", url);
            }
            logParam.buildOpResult(OperationResult.SUCCESS);
        } catch (IOException e) {
            logParam.buildOpResult(OperationResult.FAILURE);
            logger.error(e);
        } finally {
            AnalysisOpLogHelper.writeOperationLog(logParam);
        }
    }

    /**
     * 引入数据
     */
    private void importDatas() {
        //建立回调并且打开单据表单
        CloseCallBack closeCallBack = new CloseCallBack(this, IMPORT_CLOSE);
        // Resolves the application with getApplication, while afterCreateNewData uses
        // getEnumByNumber on the same id.
        ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
        String listName = ResManager.loadKDString("数据权限列表", "DmDataAuthMainPagePlugin_3", "epm-far-formplugin", new Object[0]);
        // Import runs through FidmDataAuthMainImport with the callback id IMPORT_CLOSE.
        AbsCommonImport.invokeOperation("bcm_auth_import", "kd.epm.far.formplugin.common.perm.FidmDataAuthMainImport",
                closeCallBack, getModelId(), typeEnum, getView(), listName);
    }

    /**
     * 删除分录数据
     */
    private void del() {
        // Only checks the selection and asks for confirmation; the rows are deleted in
        // confirmCallBack under the "del_confirm" id.
        EntryGrid grid = this.getControl(ENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的数据。", "DmDataAuthMainPagePlugin_4", "epm-far-formplugin", new Object[0]));
            return;
        }
        String msg = ResManager.loadKDString("确认删除选中行吗？", "DmDataAuthMainPagePlugin_5", "epm-far-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("del_confirm", this));
    }

    /**
     * 确认弹窗的回调处理
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callId = messageBoxClosedEvent.getCallBackId();
        String name = messageBoxClosedEvent.getResultValue();
        // The model record is queried on every callback, before the id is checked; only the delete
        // log uses its number.
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model",
                "id,number,name",
                new QFilter[]{new QFilter("id", "=", getDMModelId())});
        // 删除
        if ("del_confirm".equals(callId) && MessageBoxResult.Yes.name().equals(name)) {
            // The selection is read again at confirm time, so a change made while the dialog was
            // open decides what gets deleted.
            List<Long> selectRowsId = getSelectRowsId();

            if (null == selectRowsId || selectRowsId.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据", "DataAuthMainPagePlugin_12", "epm-far-formplugin", new Object[0]));
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectRowsId);
            // A snapshot of the rows is taken before deletion so the log can still name the user
            // and auth class afterwards.
            DynamicObjectCollection delObjs = QueryServiceHelper.query("bcm_auth_info", "username,usertype,authclass.number,data_auth,users",
                    new QFilter[]{qFilter});
            try {
                //无效参考代码
                BusinessDataServiceHelper.loadFromCache(
                        "bcm_auth_info",
                        new QFilter[]{qFilter}
                ).values();
                // A delete failure is shown and stops the handler before any logging or refresh.
                DeleteServiceHelper.delete("bcm_auth_info", new QFilter[]{qFilter});
            } catch (KDException e) {
                AbstractBaseListPlugin.log.error(e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
            //写日志
            try {
                // Logging sits in its own try, so a logging error cannot undo the deletion, which
                // has already happened, or skip the refresh and success message.
                String usertype = "";
                String username = "";
                String authnumber = "";
                if (null != delObjs && delObjs.size() > 0) {
                    for (DynamicObject dy : delObjs) {
                        usertype = dy.getString("usertype");
                        username = dy.getString("username");
                        authnumber = dy.getString("authclass.number");

                        // 设置日志记录实体
                        AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                                .buildOpCategory(OperationCategory.DATA_PERM).buildFormNumber("fidm_auth").buildAppId(getView())
                                .buildOpName(OperationName.DELETE).buildOpResult(OperationResult.SUCCESS);
                        // One log entry per deleted row, with the operation chosen by user type;
                        // rows whose type is neither value are not logged. The user name and auth
                        // number go through TypeUtils.toPinYinString.
                        if (StringUtils.equals(usertype, "bos_user")) {
                            logParam.buildFormatParams(new Object[]{model.getString("number"), TypeUtils.toPinYinString(username), TypeUtils.toPinYinString(authnumber)});
                            logParam.buildOpName(OperationName.DELETE_USER);
                            AnalysisOpLogHelper.writeOperationLog(logParam);
                        }
                        if (StringUtils.equals(usertype, "bos_usergroup")) {
                            logParam.buildOpName(OperationName.DELETE_USERGROUP);
                            logParam.buildFormatParams(new Object[]{model.getString("number"), TypeUtils.toPinYinString(username), TypeUtils.toPinYinString(authnumber)});
                            AnalysisOpLogHelper.writeOperationLog(logParam);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("save log error", e);
            }

            refreshBillList();
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataAuthMainPagePlugin_13", "epm-far-formplugin", new Object[0]));
        } else if (StringUtils.equals(BAR_EXIT_CONFIRM, messageBoxClosedEvent.getCallBackId())) {
            // 如果点击确定，则执行关闭。
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // The editing cache is cleared and the exit flag set before close is called.
                this.getPageCache().put(ROW_SELECT_CACHE, "");
                this.getPageCache().put(EXIT_FLAG, "1");
                this.getView().close();
            }
        }
    }

    /**
     * 处理弹窗关闭事件。
     *
     * @param closedCallBackEvent closed call back event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // For "batch", success is shown only when the child returned data, but the grid reloads
        // either way.
        if (closedCallBackEvent.getActionId().equals("batch")) {
            Object returnData = this.getView().getReturnData();
            if (null != returnData) {
                this.getView().showSuccessNotification(ResManager.loadKDString("批量操作成功。", "DataAuthMainPagePlugin_1", "epm-far-formplugin", new Object[0]));
            }
            refreshBillList();
        } else if (closedCallBackEvent.getActionId().equals("close")) {
            refreshBillList();
        }
        // The import page closing (IMPORT_CLOSE) reloads the grid as well.
        if (closedCallBackEvent.getActionId().equals(IMPORT_CLOSE)) {
            refreshBillList();
        }

    }


    /**
     * Returns the model id cached under KEY_MODEL_ID. On a miss it calls getDiscModelId and caches
     * the result only when LongUtil.isvalidLong accepts it, so an invalid id is returned uncached
     * and looked up again on the next call.
     */
    private Long getOriModelId() {
        String modelId = getPageCache().get("KEY_MODEL_ID");
        if (null != modelId) {
            return LongUtil.toLong(modelId);
        } else {
            Long dmmodelId = getDiscModelId();
            if (LongUtil.isvalidLong(dmmodelId)) {
                getPageCache().put("KEY_MODEL_ID", dmmodelId.toString());
            }
            return dmmodelId;
        }
    }

    /**
     * 属性值改变处理事件。
     *
     * @param e property changed args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        // Changing the model field reloads the grid through refreshBillList.
        if ("model".equals(key)) {
            refreshBillList();
        }
    }

    /**
     * Reads the model type from the page cache. On a miss it loads the fidm_model record for the
     * DM model id through the cached loader and stores its modeltype for later calls.
     */
    private String getModelType() {
        String modelType = getPageCache().get("modeltype");
        if (null != modelType) {
            return modelType;
        }
        Long modelId = getDMModelId();
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
        modelType = dmmodel.getString("modeltype");
        getPageCache().put("modeltype", modelType);
        return modelType;
    }

    /**
     * Builds the shared part of the operation log: the data-permission category, the fidm_auth
     * form, the view's app and the model number as the only format parameter. The caller then adds
     * the operation name and the result.
     */
    private AnalysisOpLogParam getSingleLogParam() {
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model",
                "id,number,name",
                new QFilter[]{new QFilter("id", "=", getDMModelId())});
        return new AnalysisOpLogParam()
                .buildOpCategory(OperationCategory.DATA_PERM)
                .buildFormNumber("fidm_auth")
                .buildAppId(getView())
                .buildFormatParams(new Object[]{model.getString("number")});
    }
}
