/*
 * Drives a web editor for one disclosure report, one chapter at a time, and pushes data to a
 * front-end custom control through SendToVue. On new data it reads the model and report ids from
 * the form's custom parameters and caches a permission snapshot (ReportEditFormInput) as JSON in
 * the page cache. It then fills the F7 fields, warns if the report status blocks editing, and
 * selects the first permitted chapter. Toolbar clicks, confirm and closed callbacks, and front-end
 * custom events all meet in the page cache, which holds the selected chapter, the pending
 * operation, the reset type and the chapter lock. Several protected hooks do nothing here and are
 * filled in by overriding classes: evSave, isDocChanged, saveDoc, resetDataOper and
 * dataInit(Long).
 */
package kd.epm.far.formplugin.disclosure.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.chapter.LockChapterHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.gpt.DiscloseGPTService;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.business.fidm.report.DisclosureReportFileHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportChapterHelper;
import kd.epm.far.business.fidm.report.dto.ReportEditFormInput;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskResult;
import kd.epm.far.business.fidm.web.WebServiceHelper;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.MainPage;

/**
 * Base plugin that the concrete report edit forms extend; all of its state lives in the page cache
 * and the form's custom parameters, not in instance fields.
 */
public class AbstractReportEidtPlugin extends AbstractBaseDMFormPlugin implements MainPage {

    protected static final String CTL_MODEL = "model";
    /**
     * Key of the custom control that receives every front-end payload through SendToVue.
     */
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    protected static final String BTN_SAVE = "btn_save";
    protected static final String BTN_FINALIZE = "btn_finalize";
    protected static final String BTN_DRAFT = "btn_draft";
    protected static final String BTN_DOWNLOADWORD = "btn_downloadword";
    protected static final String BTN_DOWNLOADPDF = "btn_downloadpdf";
    protected static final String BTN_DOWNLOADREPORT_WORD = "btn_downloadreport_word";
    protected static final String BTN_DOWNLOADREPORT_PDF = "btn_downloadreport_pdf";
    protected static final String BTN_CHAPTER_INFO = "btn_chapter_info";
    protected static final String BTN_REFRESH = "btn_refresh";
    protected static final String BTN_RESET = "btn_reset";
    protected static final String BTN_ERRORRESET = "btn_errorreset";
    protected static final String BTN_EXIT = "btn_exit";
    /**
     * One of the three operations that isDocChangedResult checks in KEY_OPERATION; within this
     * class only refresh and exit store an operation there.
     */
    protected static final String BTN_CLICK_CHAPTER = "btn_click_chapte";

    /**
     * Custom form parameter holding the report id; getReportId falls back to it when no edit input
     * is cached.
     */
    protected static final String PARAM_REPORT_ID = "reportId";
    /**
     * Action id that closedCallBack matches when the chapter info dialog closes.
     */
    protected static final String REPORTCHAPTER_BASEINFO_CLOSED = "REPORTCHAPTER_BASEINFO_CLOSED";
    /**
     * Confirm callback id for the full chapter reset; a Yes answer stores BTN_RESET as the reset
     * type.
     */
    protected static final String REPORT_RESET_CLOSEDCALLBACK = "REPORT_RESET_CLOSEDCALLBACK";
    /**
     * Confirm callback id for the failed-only reset; a Yes answer stores BTN_ERRORRESET as the
     * reset type.
     */
    protected static final String REPORT_ERRORRESET_CLOSEDCALLBACK = "REPORT_ERRORRESET_CLOSEDCALLBACK";


    /**
     * Confirm callback ids that confirmCallBack routes; isDocChangedResult also passes them in
     * directly when nothing has changed.
     */
    protected static final String CALLBACKID_REPORT_REFRESH = "callbackid_report_refresh";
    protected static final String CALLBACKID_CHAPTER_REFRESH = "callbackid_chapter_refresh";
    protected static final String CALLBACKID_CHAPTER_CLOSE = "callbackid_chapter_close";

    /**
     * Callback id for the no-permission message; confirmCallBack closes the view for it whatever
     * the result.
     */
    protected static final String FIDM_MSG_CLOSE = "fidm_msg_close";


    /**
     * Page cache key for the pending toolbar operation (refresh or exit), read later by
     * isDocChangedResult once the document-changed check answers.
     */
    protected static final String KEY_OPERATION = "KEY_OPERATION";

    /**
     * Page cache key for the selected chapter id, stored as a string; "0" stands for no chapter.
     */
    protected static final String KEY_CHAPTER_VUE = "KEY_CHAPTER_VUE";

    /**
     * Page cache key for which reset button was confirmed; isResetDataALL reads it.
     */
    protected static final String KEY_RESET_TYPE = "KEY_RESET_TYPE";


    /**
     * Page cache key for the JSON form of the ReportEditFormInput permission snapshot.
     */
    protected static final String KEY_DESIGN_REPORT_INNPUT = "KEY_DESIGN_REPORT_INNPUT";

    protected OpenWordEnum getWordView(){
        return OpenWordEnum.WEB;
    }

    @Override
    public void initialize() {
        // Each lifecycle entry point resets the app id on the view before the base class runs its
        // own logic.
        DisclosureFormHelper.resetAppId(this.getView());
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        DisclosureFormHelper.resetAppId(this.getView());
        super.registerListener(e);
        // Routes clicks on items of the toolbar "toolbarap" to itemClick.
        this.addItemClickListeners("toolbarap");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        DisclosureFormHelper.resetAppId(this.getView());
        super.afterCreateNewData(e);
        // Order matters: initEditFormInput caches the permission snapshot that dataInit reads for
        // its chapter permission map, and if the report has no permission nothing is cached, so
        // dataInit falls back to an empty map.
        this.initModel();
        this.initEditFormInput();
        this.initParamsF7();
        this.checkReportStatus();

        // 初始化vue数据
        this.dataInit();
    }

    /**
     * Copies the model id into the page cache and the locked model field; a missing parameter is
     * stored as the text "null" because String.valueOf is given a null Long.
     */
    private void initModel() {
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        //缓存
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        this.setValue(CTL_MODEL, modelId);
        this.getView().setEnable(Boolean.FALSE, new String[]{CTL_MODEL});
    }

    /**
     * Rebuilds the permission snapshot: report permission, per-chapter permissions and whether the
     * report is editable. changeChapter calls this again, so the snapshot is refreshed on every
     * chapter change.
     */
    protected void initEditFormInput(){

        Long reportId = (Long) this.getFormCustomParam(PARAM_REPORT_ID);
        String perm = PermClassReportHelper.getReportPerm(reportId);
        // With no permission the message's FIDM_MSG_CLOSE callback closes the form, and the early
        // return leaves any snapshot cached earlier in place.
        if(PermClassBaseHelper.isNoPerm(perm)){
            String msg = ResManager.loadKDString("报告无权限或已删除。", "AbstractChapterPlugin_15", "epm-far-formplugin");
            this.getView().showMessage(msg, MessageTypes.Default, new ConfirmCallBackListener(FIDM_MSG_CLOSE));
            return;
        }

        DynamicObject report = DisclosureReportHelper.getReport(reportId);

        Map<Long,String> chapterPermMap = PermClassReportHelper.getChapterPermMapByReport(getDmModelId(), reportId);


        ReportEditFormInput formInput = new ReportEditFormInput();

        formInput.setDmModelId(this.getDmModelId());
        formInput.setReportId(reportId);
        formInput.setReportPerm(perm);
        formInput.setChapterPermMap(chapterPermMap);
        // Editable only when the report's isedit field is exactly "0"; for example "0" gives edit
        // true, while "1" or null gives false.
        formInput.setEdit("0".equals(report.getString("isedit")));

        this.getPageCache().put(KEY_DESIGN_REPORT_INNPUT, JSON.toJSONString(formInput));
    }
    /**
     * Deserializes the cached JSON on each call, so changes made to the returned object are not
     * kept; returns null until initEditFormInput has cached a snapshot.
     */
    protected ReportEditFormInput getEditFormInput(){
        String data = this.getPageCache().get(KEY_DESIGN_REPORT_INNPUT);
        if(data == null){
            return null;
        }
        return JSON.parseObject(data, ReportEditFormInput.class);
    }

    private void initParamsF7(){
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        this.initParamsF7(modelId, this.getReportId(), this.getView());
    }

    /**
     * Read straight from the custom parameter on every call, so it does not depend on initModel
     * having run.
     */
    public Long getDmModelId(){
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }
    /**
     * Prefers the report id in the cached snapshot and falls back to the custom parameter when
     * nothing is cached.
     */
    protected Long getReportId(){
        ReportEditFormInput input = getEditFormInput();
        Long reportId = (Long) this.getFormCustomParam(PARAM_REPORT_ID);
        if(input != null) {
            reportId = input.getReportId();
        }
        return  reportId;
    }
    /**
     * Releases a chapter lock under the form key "fidm_webreport_edit", the same key
     * setRefreshSaveControl uses to acquire it.
     */
    protected void releaseChapter(String chapterId){
        LockChapterHelper.releaseChapter("fidm_webreport_edit",getPageCache(), chapterId);
    }
    /**
     * Releases whatever chapter id the page cache holds under "curlockedchapter", and does nothing
     * when that entry is empty; pageRelease and evExit use this overload.
     */
    protected void releaseChapter(){
        String curLockedChapter = this.getPageCache().get("curlockedchapter");
        if(StringUtils.isNotEmpty(curLockedChapter)) {
            LockChapterHelper.releaseChapter("fidm_webreport_edit",getPageCache(), curLockedChapter);
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Save, finalize and draft need both the operation permission and chapter write
        // permission. Both report downloads check the chapter Word download permission, and the
        // failed-only reset checks the reset permission.
        switch (itemKey) {
            case BTN_SAVE:
                //保存
                this.checkPerm(itemKey);
                if (checkPermClass()) {
                    saveDoc();
                }
                break;
            case BTN_FINALIZE:
            case BTN_DRAFT:
                //定稿 / 草稿
                this.checkPerm(itemKey);
                if (checkPermClass()) {
                    this.setCurrReportChapterStatus(itemKey);
                }
                break;
            case BTN_REFRESH:
                //刷新
                this.getPageCache().put(KEY_OPERATION, BTN_REFRESH);
                if (LongUtil.isvalidLong(this.getSelectChapterId())) {

                    // With a valid selected chapter the unsaved-change check is delegated to
                    // isDocChanged; otherwise the result is treated as unchanged and the refresh
                    // goes ahead at once.
                    this.isDocChanged();
                }else {
                    this.isDocChangedResult(false);
                }
                break;
            case BTN_DOWNLOADWORD:
            case BTN_DOWNLOADPDF:
                // 下载本章节
                this.checkPerm(itemKey);
                this.downloadChapter(itemKey);
                break;
            case BTN_DOWNLOADREPORT_WORD:
            case BTN_DOWNLOADREPORT_PDF:
                // 下载本报告
                this.checkPerm(BTN_DOWNLOADWORD);
                this.downloadReport(itemKey);
                break;
            case BTN_CHAPTER_INFO:
                // 章节信息
                this.checkPerm(itemKey);
                this.modifyReportChapterInfo();
                break;
            case BTN_EXIT:
                //退出
                this.getPageCache().put(KEY_OPERATION, BTN_EXIT);
                if (LongUtil.isvalidLong(this.getSelectChapterId())) {
                    this.isDocChanged();
                }else {
                    this.isDocChangedResult(false);
                }
                break;
            case BTN_RESET:
                this.checkPerm(BTN_RESET);
                this.resetChapter();
                break;
            case BTN_ERRORRESET:
                this.checkPerm(BTN_RESET);
                this.resetErrorChapter();
                break;
            default:
                break;
        }

    }

    /**
     * Checks chapter write permission and shows a tip when it is denied.
     */
    protected boolean checkPermClass(){
        return checkPermClass(true);
    }

    /**
     * Returns true when no snapshot is cached or no valid chapter is selected; returns false only
     * when the selected chapter's permission counts as none or read-only. checkReportBeforeLocked
     * passes false to avoid the tip.
     */
    protected boolean checkPermClass(boolean isShowTip){
        ReportEditFormInput input = this.getEditFormInput();
        if(input == null){
            return true;
        }
        Long chapterId = this.getSelectChapterId();
        if(LongUtil.isvalidLong(chapterId)){
            String perm = input.getChapterPermMap().get(chapterId);
            if(PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm)){
                if (isShowTip) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有该章节的读写权限。", "AbstractReportPlugin_3", "epm-far-formplugin"));
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case CALLBACKID_REPORT_REFRESH:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // Refresh re-enters changeChapter on the same chapter, which releases and
                    // re-acquires its lock, recomputes the buttons and reloads the content.
                    this.changeChapter(this.getSelectChapterId());
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "AbstractReportPlugin_6", "epm-far-formplugin"));
                }
                break;
            case CALLBACKID_CHAPTER_REFRESH:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.changeChapter(this.getSelectChapterId());
                }
                break;
            case CALLBACKID_CHAPTER_CLOSE:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.getView().close();
                }
                break;
            case REPORT_RESET_CLOSEDCALLBACK:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.resetDataOper(BTN_RESET);
                }
                break;
            case REPORT_ERRORRESET_CLOSEDCALLBACK:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.resetDataOper(BTN_ERRORRESET);
                }
                break;
            // Closes on any result, because the message it answers reports that the report cannot
            // be opened.
            case FIDM_MSG_CLOSE:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case REPORTCHAPTER_BASEINFO_CLOSED:
                // The chapter info dialog signals a save by returning non-null data; only then is
                // the chapter tree rebuilt and pushed to the front end.
                if (Objects.nonNull(returnData)) {
                    this.chapterTreeReturn();
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractReportPlugin_4", "epm-far-formplugin"));
                }
                break;
            case "task_modulereset_close_back":
                // A null result ends the handling silently; a failed result shows its message, and
                // a successful one goes to the resetDataResultSuccess hook.
                ModuleResetTaskResult moduleResetTaskResult = DisclosureTaskHepler.getModuleResetCallBackData(returnData);
                if (moduleResetTaskResult == null) {
                    return;
                }
                if (!moduleResetTaskResult.getSuccess()) {
                    this.getView().showTipNotification(moduleResetTaskResult.getMessage());
                }else{
                    this.resetDataResultSuccess(moduleResetTaskResult);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        try {
            // Only event names that match a CallBackType constant get their arguments cached;
            // valueOf throws for any other name and the catch skips caching.
            DisclosureConstants.CallBackType callBackType = DisclosureConstants.CallBackType.valueOf(eventName);
            this.putCallBackType(callBackType, eventArgs);
        }catch (Exception err){
            // 事件名不是 CallBackType 时不缓存
        }

        // Dispatches on the event name; names that match no branch are ignored after the optional
        // caching above.
        if(eventName.equals(DisclosureConstants.CallBackType.EVENT_SAVE.toString())){
            this.evSave(eventArgs);
        }else if(eventName.equals(DisclosureConstants.CallBackType.EVENT_DOCUMENT_CHANGED.toString())){
            this.evDocumentChanged(eventArgs);
        }else if(eventName.equals(DisclosureConstants.CallBackType.EVENT_FOCUS_BOOKMARK.toString())){
            this.evFocusBookMark(eventArgs);
        }else if(eventName.equals(DisclosureConstants.CallBackType.EVENT_MODULEDATARESET.toString())){
            this.evModuleDataReset(eventArgs);
        }else if(eventName.equals(DisclosureConstants.CallBackType.EVENT_AI_USER_COMMAND.toString())){
            this.evAIUserCommand(eventArgs);
        }else if(eventName.equals(DisclosureConstants.CallBackType.EVENT_UPLOAD_IMAGE.toString())){
            this.evUploadImage(eventArgs);
        }else if(eventName.equals(DisclosureConstants.CallBackType.EVENT_EXIT.toString())){
            this.evExit(eventArgs);
        }else if(eventName.equals(DisclosureConstants.CallBackType.EVENT_REPORT_CHAPTER_SWITCH.toString())){
            this.evReportChapterSwitch(eventArgs);
        }

    }

    /**
     * Does nothing in this class; the overriding plugin handles the save request from the front
     * end.
     */
    protected void evSave(String eventArgs){

    }

    protected void evDocumentChanged(String eventArgs){

    }

    protected void evFocusBookMark(String eventArgs){

    }

    protected void evModuleDataReset(String eventArgs){

    }

    /**
     * Forwards an AI command to the GPT service and sends the answer, or an error payload, back to
     * the front end under the same primaryKey so the front end can match it.
     */
    protected void evAIUserCommand(String eventArgs){
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String primaryKey = "";
        if(jsonObject != null){
            String type = jsonObject.getString("type");
            primaryKey = jsonObject.getString("primaryKey");
            // For type "1" the content holds a module id. For example {"type":"1","content":"123"}
            // has its content replaced by the "data" of module 123 in the selected chapter. When
            // the module is not found the content stays as sent, but the arguments are still
            // re-serialized.
            if("1".equals(type)){
                //组件请求
                JSONObject item = WebServiceHelper.getModuleByReport(this.getReportId(), this.getSelectChapterId(), LongUtil.toLong(jsonObject.getString("content")));
                if(item != null){
                    Object itemDataResult = item.get("data");
                    if(itemDataResult == null){
                        // This throw happens before the try below, so it is not converted into an
                        // error payload and reaches the framework as is.
                        throw  new KDBizException(ResManager.loadKDString("组件结果数据查找失败，可能为旧版本不支持，请检查。","AbstractDesignPlugin_21", "epm-far-formplugin"));

                    }
                    jsonObject.put("content", item.get("data"));
                }
                eventArgs = jsonObject.toJSONString();
            }
        }
        try{
            Object result = DiscloseGPTService.invokeGpt(eventArgs);
            this.SendToVue(result);
        }catch (KDBizException bizException){
            this.SendToVue(DisclosureVueHelper.getErrorResult(DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND, bizException.getMessage(), primaryKey));
        }catch (Exception ex){
            String tips = ResManager.loadKDString("执行GPT功能异常，请检查。","AbstractDesignPlugin_22", "epm-far-formplugin");
            this.SendToVue(DisclosureVueHelper.getErrorResult(DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND, tips, primaryKey));
        }
    }

    /**
     * Stores a base64 image sent by the editor and returns its URL paired with the client's
     * element id, so the front end can set that element's src.
     */
    protected void evUploadImage(String eventArgs){
        JSONObject jsonObject = JSON.parseObject(eventArgs);

        String id = jsonObject.getString("id");
        String base64String = jsonObject.getString("base64");

       // Two separate global ids are generated here: one is passed as an id argument and the other
       // forms the file name "<id>.png".
       String url =  DisclosureFileHelper.uploadGenealFile("fidm_webdesign", GlobalIdUtil.genGlobalLongId(), GlobalIdUtil.genGlobalLongId()+".png", base64String,true);

        JSONObject data = new JSONObject(2);
        data.fluentPut("id", id);
        data.fluentPut("src", url);

        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_UPLOAD_IMAGE, data, jsonObject.getString("primaryKey"));

        this.SendToVue(result);
    }

    /**
     * Closes the view first and then releases the chapter lock recorded in the page cache.
     */
    protected void evExit(String eventArgs) {
        this.getView().close();
        this.releaseChapter();

    }

    protected void evReportChapterSwitch(String eventArgs){
        // A missing "id" defaults to 0, and any id that LongUtil rejects is also sent on as 0,
        // which changeChapter handles as no chapter selected.
        Long chapterId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "id", 0L);
        if(LongUtil.isvalidLong(chapterId)){
            this.changeChapter(chapterId);
        }else{
            this.changeChapter(0L);
        }
    }

    /**
     * All front-end updates go through this single setData call on the custom control.
     */
    protected void SendToVue(Object data){
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    protected void putCallBackType(DisclosureConstants.CallBackType callBackType, String value){
        // Stored under "KEY_" plus the constant name; for example EVENT_SAVE is cached under
        // "KEY_EVENT_SAVE".
        this.getPageCache().put("KEY_"+callBackType.toString(), value);
    }

    /**
     * Sends the report and its permission-filtered chapter list to the front end as the chapter
     * tree, or an info message when the list is empty; the result is always true.
     */
    protected boolean chapterTreeReturn(){

        String primaryKey = "";
        Long reportId = this.getReportId();
        Long dmModelId = this.getDmModelId();

        Object report = ReportChapterHelper.getReport(reportId);
        // Uses the model-and-report overload, while dataInit filters with the cached permission
        // map.
        List chapters = ReportChapterHelper.getChapterInfoByReportAndPerm(dmModelId, reportId);
        JSONObject data = new JSONObject();
        data.put("chapter",chapters);
        data.put("report",report);
        if(chapters.size() == 0){
            JSONObject msgData = DisclosureDesignHelper.dataInfo(ResManager.loadKDString("报告无章节数据，可能无权限，请重新刷新或退出重进。","AbstractDesignPlugin_26", "epm-far-formplugin"));
            this.SendToVue(msgData);
            return true;
        }
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_CHAPTER_TREE, data, primaryKey);
        SendToVue(result);
        return true;
    }

    /**
     * Save is enabled only when the report is in an editable state, the chapter is not marked
     * "ischeck", and this page gets the lock. The lock is attempted only after the first two
     * checks pass, so a checked chapter is never locked here. Returns false for a null chapter or
     * one whose chapter info is missing.
     */
    private boolean setRefreshSaveControl(DynamicObject newChapter){
        if(newChapter == null){
            return false;
        }
        Long chapterId = newChapter.getLong("id");

        Map<String,Object> chapter = ReportChapterHelper.getChapterInfo(this.getReportId(), chapterId);
        if(chapter == null){
            return false;
        }
        boolean isSaveBtnEnable = true;
        if(!checkReportBeforeLocked()){
            isSaveBtnEnable = false;
        }

        boolean ischeck = (Boolean) chapter.get("ischeck");
        if(ischeck){
            isSaveBtnEnable = false;
        }
        if(isSaveBtnEnable){
            String selectChapterIdStr = String.valueOf(chapterId);
            List<String> tips = new ArrayList<>(2);
            int status = LockChapterHelper.lockChapter("fidm_webreport_edit",getPageCache(), selectChapterIdStr, tips);
            // 2: 章节已被他人锁定
            if(status == 2){
                tips.forEach(m -> {
                    this.getView().showTipNotification(m);
                });
                isSaveBtnEnable = false;
            }
        }
        return isSaveBtnEnable;
    }
    /**
     * Sets the download, chapter info, status, reset and save buttons for the chapter just
     * selected; a null chapter means report-level mode.
     */
    private void setRefreshControl(DynamicObject newChapter){
        boolean isChapter = newChapter != null;
        // Starts read-only, so with no cached snapshot the draft, finalize and reset buttons stay
        // disabled.
        boolean isReadOnlly = true;
        boolean isSaveBtnEnable = true;
        boolean chapterInfoEnable = true;
        // A chapter shows the chapter download menu and hides the report download menu; with no
        // chapter it is the reverse, and save and chapter info are turned off.
        if(isChapter){
            this.getView().setVisible(true,new String[]{"btn_download"});
            this.getView().setVisible(false,new String[]{"btn_downloadreport"});
            isSaveBtnEnable = setRefreshSaveControl(newChapter);

        }else{

            this.getView().setVisible(false,new String[]{"btn_download"});
            this.getView().setVisible(true,new String[]{"btn_downloadreport"});
            isSaveBtnEnable = false;
            chapterInfoEnable = false;
        }
        ReportEditFormInput input = this.getEditFormInput();
        if(isChapter && input != null){
            Map<Long, String>  chapterPermMap = input.getChapterPermMap();
            String perm = chapterPermMap.get(newChapter.getLong("id"));
            // A chapter with no permission shows the message whose callback closes the form; read
            // permission only makes the view read-only, and any other permission makes it
            // writable.
            if(PermClassBaseHelper.isNoPerm(perm)){
                String msg = ResManager.loadKDString("报告无权限或已删除。", "AbstractChapterPlugin_15", "epm-far-formplugin");
                this.getView().showMessage(msg, MessageTypes.Default, new ConfirmCallBackListener(FIDM_MSG_CLOSE));
                isReadOnlly = true;
            }else if( DataTypeEnum.READ.getIndex().equalsIgnoreCase(perm)){
                isReadOnlly = true;
            }else {
                isReadOnlly = false;
            }

            if(isSaveBtnEnable && isReadOnlly){
                isSaveBtnEnable = false;
            }

            // A report that is not editable overrides everything above. Example: write permission,
            // an unchecked chapter and a granted lock, with isedit "0", leave all buttons enabled;
            // the same chapter with isedit "1" disables them all.
            if(!input.isEdit()){
                chapterInfoEnable = false;
                isReadOnlly = true;
                isSaveBtnEnable = false;
            }
        }

        this.getView().setEnable(Boolean.valueOf(chapterInfoEnable), new String[]{"btn_chapter_info"});
        this.getView().setEnable(Boolean.valueOf(!isReadOnlly), new String[]{"btn_draft", "btn_finalize", "btn_reset", "btn_errorreset"});
        this.getView().setEnable(Boolean.valueOf(isSaveBtnEnable), new String[]{"btn_save"});

    }

    /**
     * True only when the report id is present, isedit is "0", the status is uncommitted or sent
     * back, and the selected chapter is writable; the permission check here shows no tip.
     */
    protected Boolean checkReportBeforeLocked() {

        Long reportId = this.getReportId();
        if (Objects.isNull(reportId)) {
            return Boolean.FALSE;
        }
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        String status = report.getString("status");
        String isedit = report.getString("isedit");
        if(!"0".equals(isedit)){
            return Boolean.FALSE;
        }
        if (!MyReportStatusEnum.UNCOMMIT.getValue().equals(status) && !MyReportStatusEnum.BACKED.getValue().equals(status)) {
            return Boolean.FALSE;
        }

        if (!checkPermClass(false)) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Returns false in this class; the overriding plugin does the actual save.
     */
    protected boolean saveDoc(){

        return false;

    }
    private void downloadChapter(String opKey){
        if (!checkSelectReportChapter()) {
            return;
        }
        // The file format follows the button key: "btn_downloadpdf" gives pdf and any other key
        // gives docx.
        DisclosureReportFileHelper.downloadChapter(this.getView(), this.getReportId(), this.getSelectChapterId(), opKey.equalsIgnoreCase("btn_downloadpdf") ? "pdf" : "docx");
    }

    private void downloadReport(String opKey){

        // This check fails only on a null id, and the selected chapter id is 0 rather than null
        // when none is chosen, so a report download also goes ahead with no chapter selected.
        if (!checkSelectReportChapter()) {
            return;
        }
        DisclosureReportFileHelper.downloadReport(this.getView(), this.getReportId(), opKey.equalsIgnoreCase("btn_downloadreport_pdf") ? "pdf" : "docx");
    }

    private void modifyReportChapterInfo(){
        // Opens the chapter info editor for the current report and chapter, passing this plugin
        // along with the view.
        ReportChapterHelper.openReportChapterEditView(this.getView(), this, this.getReportId(),this.getSelectChapterId());
    }

    private void resetChapter(){

        Long selectChapterId = this.getSelectChapterId();
        // After the user confirms, confirmCallBack calls resetDataOper(BTN_RESET), which records a
        // full reset before the hook runs.
        if (Objects.isNull(this.getReportId()) || Objects.isNull(selectChapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。", "AbstractReportPlugin_7", "epm-far-formplugin"));
            return;
        }

        this.getView().showConfirm(ResManager.loadKDString("请确认是否对本章节中全部组件数据进行重新计算操作？", "AbstractReportPlugin_8", "epm-far-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(REPORT_RESET_CLOSEDCALLBACK, this));
    }

    private void resetErrorChapter(){
        Long selectChapterId = this.getSelectChapterId();
        if (Objects.isNull(this.getReportId()) || Objects.isNull(selectChapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。", "AbstractReportPlugin_7", "epm-far-formplugin"));
            return;
        }

        // The failed-only variant: confirming records BTN_ERRORRESET, so isResetDataALL later
        // returns false.
        this.getView().showConfirm(ResManager.loadKDString("请确认是否对本章节中计算失败的组件数据进行计算操作？", "AbstractReportPlugin_24", "epm-far-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(REPORT_ERRORRESET_CLOSEDCALLBACK, this));
    }
    /**
     * Sets the selected chapter to draft or finalized; whatever the outcome, it reloads the
     * chapter, recomputes the buttons and pushes a fresh tree so the front end shows the current
     * status.
     */
    private boolean setCurrReportChapterStatus(String itemKey) {
        if (!this.checkSelectReportChapter()) {
            return false;
        }

        Long reportId = this.getReportId();
        Long chapterId =  this.getSelectChapterId();
        ResultInfo resultInfo = ResultInfo.success();
        String successMsg = "";
        // Any key other than "btn_draft" (case-insensitive) is treated as finalize.
        if ("btn_draft".equalsIgnoreCase(itemKey)) {
            resultInfo = ReportChapterHelper.setDraft(reportId, chapterId);
            successMsg = ResManager.loadKDString("改为草稿。", "AbstractReportPlugin_10", "epm-far-formplugin");
        } else {
            resultInfo = ReportChapterHelper.setFinalize(reportId, chapterId);
            successMsg = ResManager.loadKDString("定稿成功。", "AbstractReportPlugin_9", "epm-far-formplugin");
        }
        if(resultInfo.isSuccess()){
            this.getView().showSuccessNotification(successMsg);
        }else{
            this.getView().showTipNotification(resultInfo.getMessage());
        }

        DynamicObject newChapter = DisclosureChapterHelper.getChapter(chapterId);
        this.setRefreshControl(newChapter);
        this.chapterTreeReturn();

        return true;
    }

    /**
     * Selects the first chapter of the permission-filtered list, or shows an info message when the
     * user can see no chapter.
     */
    private void dataInit(){

        ReportEditFormInput formInput = getEditFormInput();
        // Without a cached snapshot an empty permission map is used, so the chapter list depends
        // on how the helper treats an empty map.
        Map<Long,String> chapterPermMap = formInput == null? new LinkedHashMap<>(10): formInput.getChapterPermMap();

        Long reportId = this.getReportId();
        List<Map<String,Object>> chapters =  ReportChapterHelper.getChapterInfoByReportAndPerm(reportId,chapterPermMap);
        if(chapters.size() == 0){
            JSONObject data = DisclosureDesignHelper.dataInfo(ResManager.loadKDString("报告无章节数据，可能无权限，请重新刷新或退出重进。","AbstractDesignPlugin_26", "epm-far-formplugin"));
            this.SendToVue(data);
            return;
        }

        Long chapterId = LongUtil.toLong(chapters.get(0).get("id"));
        this.changeChapter(chapterId);

    }

    /**
     * Does nothing in this class; changeChapter calls it last so that the overriding plugin can
     * load the chapter content.
     */
    protected  void dataInit(Long chapterId){

    }

    /**
     * The order is required: refresh the permission snapshot, release the old chapter's lock
     * before the new id replaces it in the cache, compute the buttons (which may lock the new
     * chapter), then load the content.
     */
    private void changeChapter(Long newChapterId){
        this.initEditFormInput();

        Long oldChapterId = getSelectChapterId();

        // The second argument is false here, while setCurrReportChapterStatus uses the
        // one-argument overload.
        DynamicObject newChapter =  DisclosureChapterHelper.getChapter(newChapterId, false);

        this.releaseChapter( oldChapterId == null? "":oldChapterId.toString());
        this.setSelectChapterId(newChapterId);
        this.setRefreshControl(newChapter);

        this.dataInit(newChapterId);

    }

    protected void setSelectChapterId(Long chapterId){
        // A null id is stored as "0", so the cache always holds a number string once a chapter has
        // been set.
        this.getPageCache().put(KEY_CHAPTER_VUE, chapterId == null ? "0" : chapterId.toString());
    }

    protected Long getSelectChapterId(){
        String chapterIdStr = this.getPageCache().get(KEY_CHAPTER_VUE);
        // An empty or missing entry reads as 0L.
        if(kd.bos.util.StringUtils.isEmpty(chapterIdStr)){
            return 0L;
        }
        return LongUtil.toLong(chapterIdStr);
    }
    protected boolean checkSelectReportChapter() {
        Long chapterId = this.getSelectChapterId();
        // Only a null id fails this check; 0 passes.
        if (Objects.isNull(chapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。", "AbstractReportPlugin_7", "epm-far-formplugin"));
            return false;
        }
        return true;
    }
    /**
     * Warns and does nothing more: a status other than uncommitted or sent back is formatted into
     * the tip in place of %s.
     */
    private void checkReportStatus(){
        Long reportId = this.getReportId();
        if (Objects.isNull(reportId)) {
            return;
        }
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,status,isedit", new QFilter("id", "=", reportId).toArray());
        if(report != null){
            String status = report.getString("status");
            if (!MyReportStatusEnum.UNCOMMIT.getValue().equals(status) && !MyReportStatusEnum.BACKED.getValue().equals(status)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前报告已经%s,无法进行编辑仅以查看功能打开。", "AbstractReportPlugin_15", "epm-far-formplugin"),  MyReportStatusEnum.getStatusEnumByValue(status)));
            }
        }
    }


    @Override
    public  void pageRelease(EventObject e){
        // Releases the chapter lock before the base class tears the page down, so a page that goes
        // away does not keep the chapter locked.
        this.releaseChapter();
        super.pageRelease(e);
    }
    /**
     * Does nothing in this class, so without an override refresh and exit on a selected chapter
     * stop here; overrides report back through isDocChangedResult.
     */
    protected void isDocChanged(){

    }

    /**
     * Turns the change check into a callback: changes show an OK/Cancel confirm, and no changes
     * build a Yes event and call confirmCallBack directly, so both paths end in the same handler.
     * Refresh maps to CALLBACKID_REPORT_REFRESH, exit to CALLBACKID_CHAPTER_CLOSE and chapter
     * click to CALLBACKID_CHAPTER_REFRESH; any other operation does nothing.
     */
    protected void isDocChangedResult(boolean isChanged){

        String opertion = this.getPageCache().get(KEY_OPERATION);
        String msg = ResManager.loadKDString("数据已修改，本操作会丢失修改的内容，是否确认继续？","AbstractDesignPlugin_18","epm-far-formplugin");
        if(BTN_REFRESH.equals(opertion)){
            if(isChanged){
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_REPORT_REFRESH, this));
            }else{
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this,CALLBACKID_REPORT_REFRESH, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        }else if(BTN_EXIT.equals(opertion)){
            if(isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_CLOSE, this));
            }else{
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this,CALLBACKID_CHAPTER_CLOSE, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        }else if(BTN_CLICK_CHAPTER.equals(opertion)){
            if(isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_REFRESH, this));
            }else{
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this,CALLBACKID_CHAPTER_REFRESH, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        }

    }
    /**
     * Records which reset was confirmed before calling the no-argument hook, so the override can
     * ask isResetDataALL.
     */
    protected void resetDataOper(String btnName){
        this.getPageCache().put(KEY_RESET_TYPE, btnName);
        this.resetDataOper();
    }
    /**
     * Does nothing in this class; the overriding plugin starts the reset work.
     */
    protected void resetDataOper(){

    }

    /**
     * Does nothing in this class; closedCallBack calls it when a module reset task reports
     * success.
     */
    protected void resetDataResultSuccess( ModuleResetTaskResult taskResult ){
    }

    /**
     * Returns false only for the failed-only reset (case-insensitive); a full reset, a missing
     * value or any other value means reset all.
     */
    protected boolean isResetDataALL(){

        String type = this.getPageCache().get(KEY_RESET_TYPE);

        if(BTN_ERRORRESET.equalsIgnoreCase(type)){
            return false;
        }
        return true;
    }
    /**
     * Does nothing without a model id. Models of the EB type show the epm fields and any other
     * type shows the bcm fields, and then the report's values are copied into whichever set is in
     * use.
     */
    protected void initParamsF7(Long modelId, Long reportId,IFormView view){
        if(Objects.isNull(modelId)){
            return;
        }
        ModelInfo dmmodel = new ModelStrategyEx(modelId).getModel().getModelInfo();
        // 设置editview F7
        String modelType = dmmodel.getModelType();
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            setF7Visable(false,view);
        } else {
            setF7Visable(true,view);
        }

        // 赋值 F7
        setF7Value(modelType, reportId,view);
    }
    /**
     * Passing true shows the three bcm fields and hides the three epm fields; false does the
     * opposite.
     */
    protected void setF7Visable(boolean visable, IFormView view) {
        view.setVisible(visable, new String[]{"bcmentity", "bcmfy", "bcmperiod"});
        view.setVisible(!visable, new String[]{"epmentity", "budgetperiod", "epmver"});
    }
    /**
     * Copies the report's dimensions into the visible F7 fields and caches the report name under
     * "Report_Name" in that view's page cache. When no report matches, nothing is set or cached.
     */
    protected void setF7Value(String type, Long reportId, IFormView view) {
        String selectFileds = "name,bcmentity,epmentity,year,budgetperiod,period,version";
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report",selectFileds , new QFilter("id", "=", reportId).toArray());
        if (report == null) {
            return;
        }
        if (DisModelTypeEnum.EB.getType().equals(type)) {
            view.getModel().setValue("epmentity", report.get("epmentity"));
            view.getModel().setValue("budgetperiod", report.get("budgetperiod"));
            // The report's "version" field feeds epmver, just as "year" and "period" feed bcmfy
            // and bcmperiod below.
            view.getModel().setValue("epmver", report.get("version"));
        } else {
            view.getModel().setValue("bcmentity", report.get("bcmentity"));
            view.getModel().setValue("bcmfy", report.get("year"));
            view.getModel().setValue("bcmperiod", report.get("period"));
        }
        view.getPageCache().put("Report_Name", report.getString("name"));
    }
}
