/*
 * Drives the analysis board designer page: once a model and template id are present, it caches the
 * template and default chapter in the page cache, shows the design toolbar, sends the board data
 * to the front-end component through SendToVue, and takes an edit lock on the template. Front-end
 * requests arrive in customEvent, which stores their arguments by callback type. Later F7, confirm
 * and popup-close handlers read those arguments back to know which dataset, variable or component
 * the request was about. The template id, the default chapter id and a flag saying this page holds
 * the lock all live in the page cache. The lock is taken through lockToolBar and released in
 * pageRelease.
 */
package kd.epm.far.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.mutex.MutexServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.variable.VariableService;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.json.JacksonUtils;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.faranalysis.ai.TaskServiceHelper;
import kd.epm.far.formplugin.faranalysis.myanalysis.MyAnalysisHelper;
import kd.epm.far.formplugin.faranalysis.themeanalysis.ThemeAnalysisHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisDesignVarsHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisVariableHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 分析模板参数基础界面插件
 *
 */
public class AnalysisDesignPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Lock group name. Every mutex call passes it with the template id and the entity
     * "far_analysisdesign", so the get, request and release calls all address the same lock.
     */
    protected static final String ANALYSIS_DESIGN = "ANALYSIS_DESIGN";
    /**
     * Page-cache key whose presence means this page itself holds the edit lock. releaseLock only
     * releases when it is set, and the refresh button only re-tries locking when it is absent.
     */
    protected static final String ISLOCKED = "ISLOCKED";
    /**
     * Custom parameter that modifyBaseInfo copies unchanged from this form's show parameter to the
     * base-info dialog.
     */
    protected static final String ISTEMPLATEONLYREAD = "template";

    /**
     * Form custom parameter with the template id. afterCreateNewData stops when it is null or 0,
     * and its string form is also the object id of the edit lock.
     */
    private static final String PARAM_TEMPLATEID = "templateID";
    // 记录当前默认章节ID
    private static final String KEY_DESIGN_CHAPTER_ID = "defaultChapterId";

    // 记录当前模板ID
    private static final String KEY_DESIGN_TEMPLATE_ID = "KEY_DESIGN_TEMPLATE_ID";

    /**
     * Toolbar whose item clicks are routed to itemClick by registerListener.
     */
    private static final String CTL_TOOLBAR_AP = "toolbarap";
    /**
     * Basedata field used as the dataset picker. evDSF7 opens it, beforeF7Select limits its list,
     * and afterF7Select sends the picked dataset back to the front end.
     */
    private static final String DATASET_BASEDATA = "dataset_basedata";
    /**
     * Basedata field used to pick a formula. Its list is limited to the dataset id stored with the
     * EVENT_DATASET_FORMULA callback arguments.
     */
    private static final String DATASET_BASEDATA_FORMULA = "dataset_basedata_formula";

    /**
     * Query panel that changeView hides in both design and preview mode.
     */
    private static final String FLEXPANELAPQUERY = "flexpanelapquery";

    /**
     * Save, preview and clear are shown only in design mode, and lockToolBar disables them while
     * another user holds the lock.
     */
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_PREVIEW = "btn_preview";
    private static final String BTN_CLEAR = "btn_clear";
    private static final String BTN_REFRESH = "btn_refresh";
    /**
     * Return is shown only in preview mode. The close, forward and backward buttons follow design
     * mode.
     */
    private static final String BTN_RETURN = "btn_return";
    private static final String BTN_CLOSE = "btn_close";
    private static final String BTN_FORWARD = "btn_forward";
    private static final String BTN_BACKWARD = "btn_backward";

    /**
     * Full screen is shown only in preview mode. Base info is shown only in design mode and is
     * disabled while the board is locked.
     */
    private static final String BTN_ALLSCREEN = "btn_allscreen";
    private static final String BTN_BASEINFO = "btn_baseinfo";
    private static final String BTN_CAT_PUBLISHLOG = "btn_cat_publishlog";
    private static final String BTN_MYANALYSIS = "btn_myanalysis";
    private static final String BTN_THEMEANALYSIS = "btn_themeanalysis";

    /**
     * Parameter name under which catPublishLogView passes the template id to the publish log list.
     */
    private static final String ANALYSIS_TEMPLATE_ID = "analysistemplateid";
    /**
     * Action ids that closedCallBack matches to reload the variable list or the dataset list and
     * send it to the front end.
     */
    private static final String CLOSEDCALLBACK_ADD_VARIABLE = "dm_disc_variable_close";
    private static final String CLOSEDCALLBACK_ADD_DATASET = "closedcallback_add_dataset";

    /**
     * Callback ids of the delete confirm dialogs. confirmCallBack deletes only when the answer is
     * Yes.
     */
    private static final String CALLBACKID_DEL_CONFIRM = "callbackid_delVar_confirm";
    private static final String CALLBACKID_DELDATASET_CONFIRM = "callbackid_delDataSet_confirm";

    /**
     * Model key passed to the dataset permission lookup in checkDataSetPerm.
     */
    private static final String FIMDMODEL = "fidmmodel";
    /**
     * Flag dataInit adds to the init payload when lock info exists for the template.
     */
    private static final String IS_OPENED_PAGE =  "isOpenedPage" ;

    /**
     * Registers the toolbar, button and F7 listeners. Each picker is registered only when its
     * control is found, so a form layout without one of the pickers still loads.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(CTL_TOOLBAR_AP);
        addClickListeners(BTN_SAVE, BTN_PREVIEW, BTN_CLEAR);
        // 注册数据集弹窗事件
        if (this.getControl(DATASET_BASEDATA) != null) {
            BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }
        // 注册数据集弹窗事件
        if(this.getControl(DATASET_BASEDATA_FORMULA) != null){
            BasedataEdit datasetBasedata = (BasedataEdit)this.getControl(DATASET_BASEDATA_FORMULA);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }
    }


    /**
     * Loads the designer in a fixed order. The template id is cached before the chapter is
     * resolved, the design toolbar is set, and data is sent. Only then does lockToolBar try to
     * take the lock, so the first dataInit sees only locks that already existed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 模型或模板未指定时不加载数据
        if (Objects.isNull(getDmModelId()) || getDmModelId() <= 0) {
            return;
        }
        Long t = (Long) this.getFormCustomParam(PARAM_TEMPLATEID);
        // A missing template id, or id 0, also stops loading.
        if (Objects.isNull(t) || t.equals(0L)) {
            return;
        }
        initTemplate();
        initDefaultChapter();
        changeView(true);
        dataInit();

        lockToolBar();//set all btn lock or unlock
        // A permission problem only shows a tip. The data has already been loaded and the page
        // stays open.
        String msg = checkAnalysisTemplatePerm();
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
        }
    }

    /**
     * custom javascript function handler
     *
     * @param evt 事件参数
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        // Stores the front-end event arguments under the enum constant whose name equals the event
        // name, so later callbacks can fetch them with getCallBackType.
        super.customEvent(evt);
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();

        try {
            // valueOf throws IllegalArgumentException for an event name with no matching constant.
            // That error is only logged, so such events are ignored here.
            AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.valueOf(eventName);
            putCallBackType(callBackType, eventArgs);
        } catch (Exception ex) {
            AbstractBaseFormPlugin.log.error(ex);
        }
    }

    /**
     * Enables or disables the editing buttons. isLockedAnalysisView also acquires the lock when
     * none exists, so calling this has a side effect beyond the toolbar.
     */
    protected void lockToolBar() {
        if (isLockedAnalysisView()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{BTN_SAVE, BTN_CLEAR, BTN_BASEINFO, "bar_publish", BTN_PREVIEW});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{BTN_SAVE, BTN_CLEAR, BTN_BASEINFO, "bar_publish", BTN_PREVIEW});
        }

    }

    @Override
    public void pageRelease(EventObject e) {
        // Gives up the edit lock when the page closes so another user can edit the template.
        super.pageRelease(e);
        releaseLock();
    }


    /**
     * Returns true when the board must be read-only. Any non-empty lock info for the template
     * counts as held by the user in its "userid" entry, whose name is shown in a tip. With no lock
     * info, a lock is requested. Success records ISLOCKED in the page cache and returns false, and
     * failure returns true.
     */
    protected boolean isLockedAnalysisView() {

        String lockId = getCurrTmpId();
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(lockId, "far_analysisdesign", ANALYSIS_DESIGN);
        if (!Objects.isNull(lockInfo)&& !lockInfo.isEmpty()) {
            // The stored user id must be a numeric string, or Long.parseLong throws
            // NumberFormatException.
            String lockedUserId = lockInfo.get("userid");
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(lockedUserId));
            // This is the name of the user who holds the lock, taken from that user's info map.
            String currentUserName = (String) userInfo.get("name");
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s” 正在编辑该分析看板，当前仅为查看。",
                    "AnalysisDesignPlugin_7", "epm-far-formplugin", new Object[0]),currentUserName));
            return true;
        } else {
            // lock analysisView by current user
            Boolean isLocked = MutexServiceHelper.request(lockId, "far_analysisdesign", ANALYSIS_DESIGN);
            if (isLocked) {//lock successful
                getView().getPageCache().put(ISLOCKED, ISLOCKED);
                return false;
            } else {
                //Lock failure
                return true;
            }
        }
    }

    /**
     * Releases only a lock this page recorded. It checks for a bos_datalock row with the template
     * id, then for lock info, and only then calls release. The cache flag is removed only when
     * release succeeds, so a failed release leaves the flag for the next attempt.
     */
    protected void releaseLock() {
        if (StringUtils.isNotEmpty(getView().getPageCache().get(ISLOCKED))) {

            String lockId = getCurrTmpId();
            QFilter lockedFilter = new QFilter("objectid", "=", lockId);
            boolean lockedExist = QueryServiceHelper.exists("bos_datalock", new QFilter[] {lockedFilter});
            if (lockedExist) {
                Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(lockId, "far_analysisdesign", ANALYSIS_DESIGN);
                if (lockInfo != null && lockInfo.size() > 0) {
                    //whether or not recycled successfully
                    boolean isRelease = MutexServiceHelper.release(lockId, "far_analysisdesign", ANALYSIS_DESIGN);
                    if (isRelease) {
                        getView().getPageCache().remove(ISLOCKED);
                    }
                }
            }
        }
    }

    /**
     * Builds the lock object id from the template parameter. For example, 123L becomes "123". It
     * returns null when the parameter is absent.
     */
    private String getCurrTmpId() {
        String lockId = null;
        if (Objects.nonNull(this.getFormCustomParam(PARAM_TEMPLATEID))) {
            lockId = this.getFormCustomParam(PARAM_TEMPLATEID) + "";
        }
        return lockId;
    }

    /**
     * Handles popups closing by their action id. The refresh cases send updated lists to the front
     * end. The publish, backup and base-info cases only show a success tip when the popup returned
     * data, so a popup closed without data shows nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            // Returned dataset filter rows are turned into a filter result for the front end.
            case "fidm_dsfilter_entry":
                datasetFilterEntryCallback(returnData);
                break;
            case CLOSEDCALLBACK_ADD_VARIABLE:
                varRefresh(AnalysisDesignConstants.CallBackType.EVENT_VAR_ADD);
                break;
            case CLOSEDCALLBACK_ADD_DATASET:
                dsRefresh(AnalysisDesignConstants.CallBackType.EVENT_DS_ADD);
                break;
            case "far_myanalysis":
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。",
                            "AnalysisDesignPlugin_6", "epm-far-formplugin", new Object[0]));
                }
                break;
            case "far_themeanalysisboard":
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。",
                            "AnalysisDesignPlugin_6", "epm-far-formplugin", new Object[0]));
                }
                break;
            case "far_module_reportity_bak":
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "AnalysisDesignPlugin_3", "epm-far-formplugin", new Object[0]));
                }
                break;
            case "far_analysis_baseinfo":
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "AnalysisTemplateInfoPlugin_0", "epm-far-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     *
     * @param eventArgs 前端传递的图表相关配置等
     * @param isDesignMode 是否为预览模式，true为设计态
     */
    @Override
    protected void previewWithNoDeSerialized(String eventArgs, boolean isDesignMode) {
        // Switches the toolbar to preview and asks the preview helper for data. A payload with
        // only "item" is wrapped into a one-element array; for example, {"item":{..}} becomes
        // [item]. The page, query and i18n configs and the chapterId are passed as they arrive,
        // and the result goes to the front end.
        if (Objects.nonNull(eventArgs)) {
            // The toolbar is changed only when a view is attached, but the preview data is still
            // produced.
            if (this.getView() != null) {
                changeView(false);
            }
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONArray itemList = jsonObject.getJSONArray("itemList");
            if (Objects.isNull(itemList)) {
                JSONObject item = jsonObject.getJSONObject("item");
                itemList = new JSONArray();
                itemList.add(item);
            }

            Object result =AnalysisDesignHelper.dataPreviewResult(isDesignMode, itemList, jsonObject.getJSONObject("pageConfig"),
                    jsonObject.getJSONObject("queryConfig"), jsonObject.getJSONObject("i18n"), jsonObject.getLong("chapterId"));
            this.SendToVue(result);
        }
    }

    /**
     * Runs the delete after a confirm dialog. The record id comes from the arguments stored when
     * the delete event arrived, not from the dialog.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case CALLBACKID_DEL_CONFIRM:
                // The variable is deleted by id from fidm_disc_variable. The success tip needs a
                // non-zero row count, but the list is refreshed either way.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_VAR_DELETE);
                    if (Objects.nonNull(jsonObject)) {
                        String id = jsonObject.getString("id");
                        if (!StringUtils.isEmpty(id)) {
                            // Holds the single id wrapped for the "in" filter.
                            Set<Long> ids = new HashSet<>(10);
                            ids.add(Long.parseLong(id));
                            QFilter filter = new QFilter("id", "in", ids);
                            int delete = BusinessDataWriter.delete("fidm_disc_variable", new QFilter[] {filter});
                            if (delete != 0) {
                                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                                        "AnalysisDesignPlugin_0", "epm-far-formplugin", new Object[0]));
                            }
                            varRefresh(AnalysisDesignConstants.CallBackType.EVENT_VAR_DELETE);
                        }
                    }
                }
                break;
            case CALLBACKID_DELDATASET_CONFIRM:
                // The dataset is deleted only when the stored id is non-empty and the permission
                // check returns no message. checkDataSetPerm shows its own tip when it refuses.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    Set<Long> ids = new HashSet<>(10);
                    JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DS_DELETE);
                    if (Objects.nonNull(jsonObject)) {
                        String id = jsonObject.getString("id");
                        if (!StringUtils.isEmpty(id) && StringUtils.isEmpty(checkDataSetPerm(id))) {
                            ids.add(Long.parseLong(id));
                            // A dataset referenced by any fidm_modulerepository row is not
                            // deleted. The tip names the dataset, or falls back to the raw id when
                            // the dataset record cannot be loaded.
                            if(QueryServiceHelper.exists("fidm_modulerepository",
                                        new QFilter[]{new QFilter("datasetid", "=", LongUtil.toLong(id))})) {
                                DynamicObject dataset = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(id), "fidm_dataset", "id,name");
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("数据集\"%s\"已被引用，无法删除。",
                                        "DatasetListPlugin_25", "epm-far-formplugin", new Object[0]), dataset != null ? dataset.getString("name") : id));
                                return;
                            }
                            // 删除数据集
                            boolean res = DatasetServiceHelper.deleteDataSet(ids);
                            if (res) {
                                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                                        "AnalysisDesignPlugin_0", "epm-far-formplugin", new Object[0]));
                            } else {
                                this.getView().showErrorNotification(ResManager.loadKDString("删除失败。",
                                        "AnalysisDesignPlugin_1", "epm-far-formplugin", new Object[0]));
                            }
                            dsRefresh(AnalysisDesignConstants.CallBackType.EVENT_DS_DELETE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Limits the picker lists before they open. Without a model id it returns without setting any
     * filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        // 数据集存在范围是同模型
        if (Objects.isNull(getDmModelId())) {
            return;
        }
        String key = evt.getProperty().getName();
        switch (key) {
            case DATASET_BASEDATA:
                // 设置过滤条件
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // Starts from the helper's filter for the model and the default chapter in the FAR
                // application.
                QFilter filter = DatasetServiceHelper.getAllDataSetAndChapterDataSetQFilter(getDmModelId(), getDefaultChapterId(), ApplicationTypeEnum.FAR.getAppnum());
                // 数据集类型：按回调参数中的模块类型过滤
                JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DS_F7);
                if (Objects.nonNull(jsonObject)) {
                    String typeStr = jsonObject.getString("type");
                    if (!StringUtils.isEmpty(typeStr)) {
                        // When the stored F7 arguments carry a module "type", the list is also
                        // limited to that module's dataset types. getModuleByNumber is used
                        // without a null check.
                        filter.and("type", "in", Arrays.asList(ModuleEnum.getModuleByNumber(typeStr).getDatasetTypes()));
                    }
                }
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
                // Newest datasets are listed first.
                listFilterParameter.setOrderBy("createtime desc");
                break;
            case DATASET_BASEDATA_FORMULA:
                ListShowParameter formParameter = (ListShowParameter) evt.getFormShowParameter();
                JSONObject json = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DATASET_FORMULA);
                if(Objects.nonNull(json)){
                    // Formula rows are limited to the dataset whose id was stored with the formula
                    // event. Without stored arguments the list keeps its default filter.
                    QFilter formulaFilter = new QFilter("dataset", "=", json.getLong("id"));
                    formParameter.getListFilterParameter().setFilter(formulaFilter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the picked record to the front end. The value is read from the model after selection,
     * and the stored primary key tells the front end which component asked.
     */
    public void afterF7Select(AfterF7SelectEvent afevt) {
        String key = ((BasedataEdit) afevt.getSource()).getKey();
        if (StringUtils.equals(key, DATASET_BASEDATA)) {
            Object newVaule = this.getModel().getValue(DATASET_BASEDATA);
            if (Objects.nonNull(newVaule)) {
                // 记录该弹框点击的来源是新增数据集
                String primaryKey = getCallBackPrimaryKey(AnalysisDesignConstants.CallBackType.EVENT_DS_F7);
                // The dataset result is built from the model, source model and default chapter
                // together with the picked record.
                Object data = AnalysisServiceHelper.dsF7Result(getDmModelId(), getSourceModelId(), getDefaultChapterId(), (DynamicObject) newVaule, primaryKey);
                this.SendToVue(data);
            }
        }else if (StringUtils.equals(key, DATASET_BASEDATA_FORMULA)) {
            Object newVaule = this.getModel().getValue(DATASET_BASEDATA_FORMULA);
            if(Objects.nonNull(newVaule)){
                String primaryKey = getCallBackPrimaryKey(AnalysisDesignConstants.CallBackType.EVENT_DATASET_FORMULA);
                // Page-cached text under KEY_EVENT_DATASET_FORMULA is passed as is, including null
                // when nothing was cached.
                String cache = getPageCache().get("KEY_EVENT_DATASET_FORMULA");
                Object data = AnalysisServiceHelper.datasetFormulaResult((DynamicObject) newVaule, primaryKey, cache, getDmModelId());
                this.SendToVue(data);
            }
        }
    }

    /**
     * Handles toolbar items. Save, preview, full screen, redo and undo only send a request message
     * to the front end, so nothing is saved or rendered on the server in this method.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_SAVE:
                //判断当前模版 是否有保存权限
                String msg = checkAnalysisTemplatePerm();
                if (!StringUtils.isEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    return;
                }
                this.SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_SAVE));
                break;
            case BTN_PREVIEW:
                this.SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_PREVIEW));
                break;
            case BTN_ALLSCREEN:
                this.SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_FULLSCREEN));
                break;
            case BTN_REFRESH:
                // Refresh retries locking only when this page does not yet hold the lock, then
                // reloads data either way.
                if(StringUtils.isEmpty(getView().getPageCache().get(ISLOCKED)))
                    lockToolBar();
                dataInit();
                break;
            case BTN_CLEAR:
                dataReset();
                break;
            case BTN_RETURN:
                previewReturn();
                break;
            case BTN_BASEINFO:
                modifyBaseInfo();
                break;
            case "test":
                evSelectImage("");
                break;
            case BTN_CAT_PUBLISHLOG:
                catPublishLogView();
                break;
            //按钮 我的分析
            case BTN_MYANALYSIS:
                // The publish dialogs are opened with the model and the template id.
                // closedCallBack shows a success tip for the action ids far_myanalysis and
                // far_themeanalysisboard when data comes back.
                MyAnalysisHelper.openAdd(this,getDMModelId(),getTemplateId());
                break;
            //按钮发布为主题分析看板
            case BTN_THEMEANALYSIS:
                ThemeAnalysisHelper.openAdd(this,getDMModelId(),getTemplateId());
                break;
            case BTN_FORWARD:
                this.SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_REDO));
                break;
            case BTN_BACKWARD:
                this.SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_UNDO));
                break;
            case "btn_ai":
                // Opens the assistant side bar with a fixed process key.
                TaskServiceHelper.sideBarInit(getView(), "process-24081325DDCB8C");
                break;
            default:
                break;
        }
    }

    /**
     * Loads the board without reset (false). If lock info exists for the template, IS_OPENED_PAGE
     * is set to true, which on a refresh includes a lock this page holds. The result is cast to
     * JSONObject before being marked. Any exception is passed to dataError instead of reaching the
     * caller.
     */
    private void dataInit() {
        try {
            Object result = AnalysisServiceHelper.dataInit(getDmModelId(), getSourceModelId(), getDefaultChapterId(), false);
            // 模板存在锁信息时，标记页面已被打开
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(getCurrTmpId(), "far_analysisdesign", ANALYSIS_DESIGN);
            if(Objects.nonNull(lockInfo)&&!lockInfo.isEmpty()) {
                ((JSONObject)result).put(IS_OPENED_PAGE,true);
            }
            this.SendToVue(result);
        } catch (Exception ex) {
            dataError(ex);
        }
    }

    /**
     * Reloads with reset set to true. Unlike dataInit it neither marks the lock state nor catches
     * exceptions.
     */
    private void dataReset() {
        Object result = AnalysisServiceHelper.dataInit(getDmModelId(), getSourceModelId(), getDefaultChapterId(), true);
        this.SendToVue(result);
    }

    /**
     * Restores the design toolbar and tells the front end to close the preview.
     */
    private void previewReturn() {
        changeView(true);
        this.SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_PREVIEW_CLOSE));
    }

    /**
     * Opens the base-info dialog as a modal, passing the template id, the model and the read-only
     * parameter. Its close action id far_analysis_baseinfo gets a save tip in closedCallBack.
     */
    private void modifyBaseInfo() {

        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("far_analysis_baseinfo");
        param.setCloseCallBack(new CloseCallBack(this, "far_analysis_baseinfo"));
        param.setCaption(ResManager.loadKDString("基本信息", "AnalysisDesignPlugin_2", "epm-far-formplugin", new Object[0]));
        Long analysis_id = (Long) this.getFormCustomParam(PARAM_TEMPLATEID);
        param.setCustomParam("analysis_id", analysis_id);
        param.setCustomParam("model", getDMModelId());
        param.setCustomParam(ISTEMPLATEONLYREAD, this.getView().getFormShowParameter().getCustomParam(ISTEMPLATEONLYREAD));
        param.setAppId((String) this.getFormCustomParam("appId"));
        this.getView().showForm(param);
    }

    /**
     * 客户端通知返回F7弹框选择数据
     *
     * @param eventArgs .
     */
    @Override
    protected void evDSF7(String eventArgs) {
        // Opens the dataset picker from the server by clicking the field. The listener is added
        // again before the click so beforeF7Select applies its filter.
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA);
        datasetBasedata.addBeforeF7SelectListener(this);
        datasetBasedata.click();
    }

    @Override
    protected void evDatasetFormula(String eventArgs) {
        // Same as evDSF7 for the formula picker, but it does nothing when the control is absent.
        BasedataEdit datasetBasedata = (BasedataEdit)this.getControl(DATASET_BASEDATA_FORMULA);
        if(Objects.nonNull(datasetBasedata)){
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.click();
        }
    }

    /**
     * 设计态保存事件
     *
     * @param eventArgs .
     */
    @Override
    protected void evSave(String eventArgs) {

        // Checks every component name before saving. Any name longer than 50 characters, or an
        // empty name, stops the whole save with an error, while a null name passes. For example,
        // one component with a 51-character name means nothing is saved.
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        JSONArray jsonArray = jsonObject.getJSONArray("itemList");
        for (Object o : jsonArray) {
            JSONObject object = (JSONObject) o;
            String name = object.getString("name");
            if (Objects.nonNull(name) && name.length() > 50) {
                this.getView().showErrorNotification(ResManager.loadKDString("组件名称长度不得超过50个字符。",
                        "AnalysisDesignPlugin_8", "epm-far-formplugin", new Object[0]));
                return;
            }
            if (Objects.nonNull(name) && name.length() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("组件名称不能为空。",
                        "AnalysisDesignPlugin_9", "epm-far-formplugin", new Object[0]));
                return;
            }
        }

        try{
            // The success tip needs a true result. The operation log still records SUCCESS
            // whenever save returns without an exception, whether true or false.
            if (AnalysisServiceHelper.save(getDmModelId(), getDefaultChapterId(), eventArgs)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "AnalysisDesignPlugin_3", "epm-far-formplugin", new Object[0]));
            }

            writeOpLog(OperationResult.SUCCESS, OperationName.EDIT);
        }catch (Exception e){
            // A failed save is logged as FAILURE and the exception is rethrown unchanged.
            writeOpLog(OperationResult.FAILURE, OperationName.EDIT);
            throw e;
        }
    }

    /**
     * 新增实体变量
     *
     * @param eventArgs .
     */
    @Override
    protected void evVarAdd(String eventArgs) {
        // 判断用户是否可以新增变量
        checkPerm("btn_var_add");
        // 打开变量新增控件
        VariableService.openVariableEditView(getView(), this, null, getDmModelId().toString(), getDefaultChapterId());
    }

    /**
     * 删除实体变量
     *
     * @param eventArgs .
     */
    @Override
    protected void evVarDelete(String eventArgs) {
        //判断用户是否可以删除变量
        checkPerm("btn_var_delete");
        // Only the confirm dialog opens here. The deletion itself happens in confirmCallBack after
        // Yes, using the id stored for EVENT_VAR_DELETE.
        String id = JSON.parseObject(eventArgs).getString("id");
        //打开删除变量确认弹框
        VariableService.showDelVarConfirmView(getView(), this, id);
    }

    /**
     * 编辑实体变量
     *
     * @param eventArgs .
     */
    @Override
    protected void evVarEdit(String eventArgs) {
        //判断用户是否可以编辑变量
        checkPerm("btn_var_edit");
        // Empty arguments end the edit after the permission check has run.
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        String id = JSON.parseObject(eventArgs).getString("id");
        // 打开编辑变量控件
        VariableService.openVariableEditView(getView(), this, id, getDmModelId().toString(), getDefaultChapterId());
    }

    /**
     * 新增数据集
     *
     * @param eventArgs .
     */
    @Override
    protected void evDSAdd(String eventArgs) {
        //判断用户是否可以新增数据
        checkPerm("btn_dataset_add");
        //打开数据集 新增控件
        DatasetServiceHelper.openAddNewDataSetView(getView(), this, getDmModelId().toString(), getDefaultChapterId(), Boolean.TRUE);
    }

    /**
     * 删除数据集
     *
     * @param eventArgs .
     */
    @Override
    protected void evDSDelete(String eventArgs) {
        //判断用户是否可以删除数据集
        checkPerm("btn_dataset_delete");
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }

        // The id is needed twice: first to check the per-dataset permission, then to open the
        // confirm dialog.
        String id = JSON.parseObject(eventArgs).getString("id");

        //验证当前用户是否有权限删除当前数据集
        String msg = checkDataSetPerm(id);
        // A read-only dataset is refused here. confirmCallBack checks again before deleting.
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }
        //打开删除编辑数据集确认弹框
        DatasetServiceHelper.showDelDataSetConfirmView(getView(), this, id);
    }

    /**
     * 编辑数据集
     *
     * @param eventArgs .
     */
    @Override
    protected void evDSEdit(String eventArgs) {
        //判断用户是否可以编辑数据集
        checkPerm("btn_dataset_edit");
        String id = JSON.parseObject(eventArgs).getString("id");

        //验证当前用户是否有权限编辑当前数据集
        String msg = checkDataSetPerm(id);
        // A permission message does not stop editing. It only sets the chapterDataSetPerm page
        // flag, and checkDataSetPerm has already shown its tip.
        if (!StringUtils.isEmpty(msg)) {
            this.getPageCache().put("chapterDataSetPerm", "true");
        }

        // 打开编辑数据集
        DatasetServiceHelper.openEditDataSetView(getView(), this, Long.valueOf(Long.parseLong(id)), "fidm_dataset", Boolean.TRUE);
    }

    /**
     * 查看数据集
     *
     * @param eventArgs .
     */
    @Override
    protected void evDatasetView(String eventArgs) {
        // Viewing opens the dataset preview with the model id and performs no permission check.
        String id = JSON.parseObject(eventArgs).getString("id");
        //打开当前数据集预览页面
        DatasetServiceHelper.openPreviewPage(getView(), this, getDmModelId(), LongUtil.toLong(id));
    }

    /**
     * 数据集过滤条件
     *
     * @param eventArgs .
     */
    @Override
    protected void evDSFilter(String eventArgs) {
        // Opens the filter editor for one dataset. Existing filter items are passed as a JSON
        // string, which defaults to "[]" when the payload has none.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String datesetFilterItemsStr = "[]";
        Long datasetId = LongUtil.toLong(jsonObject.getString("dsId"));
        JSONArray datesetFilterItems = jsonObject.getJSONArray("datesetFilterItems");
        if (!Objects.isNull(datesetFilterItems)) {
            datesetFilterItemsStr = datesetFilterItems.toJSONString();
        }
        // A dsId that LongUtil.toLong cannot turn into a value stops here with a tip.
        if (Objects.isNull(datasetId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“数据集”。",
                    "AnalysisDesignPlugin_4", "epm-far-formplugin", new Object[0]));
            return;
        }
        //判断当前数据集是否为多行数据集
        if (!DatasetServiceHelper.isMultiRowDataset(datasetId)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的“数据集”必须是多行数据集。",
                    "AnalysisDesignPlugin_5", "epm-far-formplugin", new Object[0]));
            return;
        }

        DatasetFilterHelper.openEdit(getView(), this, getDmModelId(), datasetId, datesetFilterItemsStr);
    }

    /**
     * 保存章节(模板)
     *
     * @param eventArgs .
     */
    @Override
    protected void evSaveModule(String eventArgs) {
        //验证用户是否有编辑分析模块权限
        checkPerm("btn_module_save");
        // The page id goes with the arguments so the helper can act on this page.
        AnalysisServiceHelper.saveModule(this, getDmModelId(), this.getView().getPageId(), eventArgs);
    }

    @Override
    protected void evModuleAddItem(String eventArgs) {
        // Adds an item to a module. A business exception is shown as an error message, while any
        // other exception propagates. The reply carries the request's primaryKey so the front end
        // can match it, and a null item sends nothing.
        try {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            Object newItem = AnalysisServiceHelper.moduleAddItem(getDmModelId(), getDefaultChapterId(), eventArgs);
            if (Objects.nonNull(newItem)) {
                Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_MODULE_ADDITEM_RESULT, newItem, jsonObject.getString("primaryKey"));
                this.SendToVue(result);
            }
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 缓存当前正在设计的模板ID
     */
    private void initTemplate() {
        // Caches the template id as text, or "0" when it is missing. getTemplateId treats "0" as
        // absent and falls back to the form parameter.
        Long templateId = (Long) this.getFormCustomParam(PARAM_TEMPLATEID);
        getPageCache().put(KEY_DESIGN_TEMPLATE_ID, Objects.nonNull(templateId) ? templateId.toString() : "0");
    }

    /**
     * 获取当前正在设计模板中的默认章节ID
     */
    private Long initDefaultChapter() {

        // A model id of 0 returns 0L without caching, so getDefaultChapterId will query again on
        // its next call.
        long modelId = getDmModelId();
        if (Objects.isNull(modelId) || modelId == 0) {
            return 0L;
        }
        Long templateId = getTemplateId();
        // Looks up the default chapter from the model and template and caches its decimal string
        // for getDefaultChapterId.
        Long defaultChapterId = AnalysisServiceHelper.getDefaultChapterId(modelId, templateId);
        this.getView().getPageCache().put(KEY_DESIGN_CHAPTER_ID, defaultChapterId + "");
        return defaultChapterId;
    }

    /**
     * Returns the cached chapter id. An empty or "0" cache entry triggers initDefaultChapter, so a
     * template without a resolved chapter is queried again on every call.
     */
    private Long getDefaultChapterId() {
        Long defaultChapterId = null;
        String defaultChapterIdStr = this.getPageCache().get(KEY_DESIGN_CHAPTER_ID);
        if (StringUtils.isNotEmpty(defaultChapterIdStr)&& !Objects.equals("0", defaultChapterIdStr)) {
            defaultChapterId = Long.valueOf(defaultChapterIdStr);
        }else{
            return initDefaultChapter();
        }
        return defaultChapterId;
    }

    /**
     * Prefers the cached template id. When the cache is empty or "0" it reads the form parameter
     * directly without caching it.
     */
    private Long getTemplateId() {
        Long templateId = null;
        String templateIdTemp = this.getPageCache().get(KEY_DESIGN_TEMPLATE_ID);
        if (StringUtils.isNotEmpty(templateIdTemp)&& !Objects.equals("0", templateIdTemp)) {
            templateId = Long.valueOf(templateIdTemp);
        }else{
            templateId = (Long) this.getFormCustomParam(PARAM_TEMPLATEID);
        }

        return templateId;
    }

    /**
     * Sets the toolbar for one mode. In design mode (true) the eight editing buttons show and
     * return and full screen hide. In preview mode (false) the reverse holds.
     */
    private void changeView(boolean designView) {
        // 结果预览控件只保留返回和全屏，其余隐藏；设计态显示保存、清除，其余隐藏
        this.getView().setVisible(designView, new String[]{
                BTN_SAVE, BTN_PREVIEW, BTN_CLEAR, BTN_REFRESH, BTN_CLOSE, BTN_BASEINFO, BTN_FORWARD, BTN_BACKWARD
        });
        this.getView().setVisible(!designView, new String[]{BTN_RETURN, BTN_ALLSCREEN});
        // The query panel stays hidden whichever mode is chosen.
        this.getView().setVisible(false, new String[]{FLEXPANELAPQUERY});
    }




    /**
     * Reloads the chapter's variables and converts them into front-end parameters. The reply is
     * tagged with the primary key stored for the triggering callback type, so the add and delete
     * paths each answer the component that asked.
     */
    private void varRefresh(AnalysisDesignConstants.CallBackType callBackType) {

        List<Map<String, String>> chapterTreeList = AnalysisVariableHelper.getChapterVariableList(getDmModelId(), getDefaultChapterId());
        List<Map<String, Object>> localNewVarList = AnalysisDesignVarsHelper.buildCommonVarParams(chapterTreeList, getDmModelId());
        String primaryKey = getCallBackPrimaryKey(callBackType);
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_VAR_REFRESH, localNewVarList, primaryKey);
        this.SendToVue(result);
    }

    /**
     * 数据集参数变更刷新
     *
     * @param callBackType
     */
    private void dsRefresh(AnalysisDesignConstants.CallBackType callBackType) {
        //数据集列表
        List<Map<String, String>> chapterTreeList = DatasetServiceHelper.getChapterTreeList(getDmModelId(), getDefaultChapterId(), ApplicationTypeEnum.FAR.getAppnum());
        // Like varRefresh: the chapter dataset tree is sent back with the primary key of the add
        // or delete event that caused the refresh.
        String primaryKey = getCallBackPrimaryKey(callBackType);
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_DS_REFRESH, chapterTreeList, primaryKey);
        this.SendToVue(result);
    }

    /**
     * 数据集过滤条件
     *
     * @param returnData
     */
    private void datasetFilterEntryCallback(Object returnData) {
        // A null return means the filter editor closed without data, and nothing is sent.
        if (Objects.isNull(returnData)) {
            return;
        }
        // The returned data must be a JSON string of a DatasetFilterItem list, since it is cast to
        // String and parsed by Jackson.
        List<DatasetFilterItem> filterEntry = JacksonUtils.fromJson((String) returnData, new TypeReference<List<DatasetFilterItem>>() {
        });
        String itemId = "";
        String datasetId = "";
        String filterView = "";
        // Item and dataset ids come from the stored filter event. Without them both ids and the
        // filter view text stay empty strings.
        JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DS_FILTER);
        if (Objects.nonNull(jsonObject)) {
            itemId = jsonObject.getString("itemId");
            datasetId = jsonObject.getString("dsId");
            filterView = DatasetFilterHelper.getFilterView(getDmModelId(), LongUtil.toLong(datasetId), filterEntry);
        }
        // The items are serialized and parsed back with fastjson so each one can be edited as a
        // JSONObject.
        JSONArray filterEntryJson = JSON.parseArray(JSON.toJSONString(filterEntry));
        //维度和成员ID以字符串形式回传
        for (Object filter1 : filterEntryJson) {
            JSONObject filterObject = (JSONObject) filter1;
            // A string keeps every digit of a long id in the browser, whereas a JSON number above
            // 2^53 loses precision in JavaScript.
            filterObject.put("dimensionId", filterObject.getString("dimensionId"));
            filterObject.put("memberId", filterObject.getString("memberId"));
        }
        // The reply holds the item id, dataset id, filter rows and readable filter text, tagged
        // with the filter event's primary key.
        JSONObject data = new JSONObject(4);
        data.fluentPut("itemId", itemId);
        data.fluentPut("dsId", datasetId);
        data.fluentPut("datesetFilterItems", filterEntryJson);
        data.fluentPut("datesetFilterItemsStr", filterView);
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_DS_FILTER_RESULT, data, getCallBackPrimaryKey(AnalysisDesignConstants.CallBackType.EVENT_DS_FILTER));
        this.SendToVue(result);
    }

    /**
     * Switches to the preview toolbar only when the parent handler reports it handled the return.
     */
    @Override
    protected boolean previewCallBack(Object returnData) {
        if (super.previewCallBack(returnData)) {
            changeView(false);
            return true;
        }
        return false;
    }


    /**
     * 获取单行数据集的列信息
     *
     * @param eventArgs .
     */
    @Override
    protected void evDataPointFormula(String eventArgs) {
        // Finds the single-row dataset whose columns a data-point formula needs.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        //获取选中数据集
        JSONObject dataset = itemObject.getJSONObject("dataset");
        Long datasetIdForSingle;
        // When the dataset type is "1", its own id is used. Otherwise the id is found by following
        // formula id, then the multi-row dataset, then its "single" entry, then that entry's
        // dataset.
        if ("1".equals(dataset.getString("type"))) {
            datasetIdForSingle = dataset.getLong("id");
        } else {
            JSONObject formula = dataset.getJSONObject("formula");
            long datasetId = formula.getLong("id");
            DynamicObject multiDS = DatasetDataReader.getMultiDataSetValue(datasetId, false);
            // A missing multi-row dataset or "single" entry sends an empty JSON object, so the
            // front end still gets a reply.
            if (Objects.isNull(multiDS)) {
                SendToVue(new JSONObject(2));
                return;
            }
            DynamicObject singleDS = multiDS.getDynamicObject("single");
            if (Objects.isNull(singleDS)) {
                SendToVue(new JSONObject(2));
                return;
            }
            DynamicObject datasetForSingle = singleDS.getDynamicObject("dataset");
            datasetIdForSingle = datasetForSingle.getLong("id");
        }

        // Columns are resolved from the loaded single-row dataset.
        DynamicObject singleDB = DatasetDataReader.getSingleDS(datasetIdForSingle);
        Object data = AnalysisServiceHelper.singleDatasetResolve(singleDB);
        // The reply carries the result type, the columns, and the item id and pid so the front end
        // can place the columns in the right component.
        JSONObject result = new JSONObject(2);
        result.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_POINT_FORMULA_RESULT);
        result.put("columns", data);
        result.put("id", itemObject.getString("id"));
        result.put("pid", itemObject.getString("pid"));
        this.SendToVue(result);
    }


    /**
     * 分析报告设计 查看发布日志
     */
    public void catPublishLogView() {

        // Opens the publish log list as a modal child of this page, filtered by the template id
        // from getTemplateId.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCaption(ResManager.loadKDString("发布记录", "AnalysisPublishLog_1", "epm-far-formplugin", new Object[0]));
        fsp.setFormId("far_analysislog_list");
        fsp.setCustomParam(ANALYSIS_TEMPLATE_ID, getTemplateId());
        this.getView().showForm(fsp);
    }


    /**
     * Returns an empty string when the dataset may be changed. When the lookup returns "2", the
     * case the message calls read-only, the message is shown at once and also returned. Delete
     * callers treat a non-empty result as a refusal, while evDSEdit only records a flag.
     */
    private String checkDataSetPerm(String dataSetId) {
        String msg = "";
        String perm = PermClassEntityHelper.getSingleFIDMPermission("fidm_dataset", LongUtil.toLong(dataSetId), getDmModelId(), getUserId(), FIMDMODEL);
        if (StringUtils.equals("2", perm)) {
            msg = ResManager.loadKDString("当前数据集您仅有“只读”权限，不能删除。",
                    "AnalysisDesignListPlugin_19", "epm-far-formplugin", new Object[0]);
        }
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
        }
        return msg;
    }

    /**
     * Logs a design operation under the template's number and name. A template that cannot be
     * loaded is logged with empty number and name.
     */
    private void writeOpLog(OperationResult result, OperationName opName){
        Long analysis_id = (Long) this.getFormCustomParam(PARAM_TEMPLATEID);
        DynamicObject template = BusinessDataServiceHelper.loadSingle(analysis_id, "fidm_template", "id,number,name");
        String templateNumber = template != null ? template.getString("number") : "";
        String templateName = template != null ? template.getString("name") : "";
        super.writeOpLog(OperationCategory.ANALYSIS_DESIGN, opName, result, "far_analysisdesign", templateNumber, templateName);
    }
}
