/*
 * Backs the theme analysis layout page. On creation it caches the theme analysis id, shows the
 * design buttons, loads the page configuration, i18n and theme data, and sends them to the Vue
 * front end. The save button does not store anything itself; it asks the front end for the layout,
 * and evThemeSave stores the returned payload and writes an operation log. The base info button
 * opens a modal edit form, and its close callback shows a success message. Save and base info both
 * stop when no theme data exists for the model and id.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

/**
 * description: 专题分析表样页面
 */
public class ThemeAnalysisLayoutPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener {

    /**
     * Page cache key that holds the theme analysis id as a string; the value "0" means the form
     * was opened without an id.
     */
    private final static String KEY_THEMEANALYSISID = "KEY_THEMEANALYSISID";
    private static final String CTL_TOOLBAR_AP = "toolbarap";

    private static final String FLEXPANELAPQUERY = "flexpanelapquery";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_CLOSE = "btn_close";
    private static final String BTN_BASEINFO = "btn_baseinfo";
    private static final String OPERATION = "operation";
    private static final String ADDNEW = "addnew";
    private static final String EDIT = "edit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items and the same button keys are both registered, so a click reaches itemClick
        // through either route.
        super.addItemClickListeners(CTL_TOOLBAR_AP);
        this.addClickListeners(BTN_SAVE,BTN_REFRESH,BTN_BASEINFO,BTN_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This must run before dataInit, because dataInit and the existence check read the id back
        // from the page cache.
        initThemeAnalysisId();
        changeView(true);
        dataInit();
        //检查主题分析权限
        String msg = checkAnalysisPerm();
        // On creation a read-only permission only shows a warning; the page still loads.
        if (!StringUtils.isEmpty(msg)){
            this.getView().showTipNotification(msg);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch( itemKey ) {
            case BTN_SAVE:
                // checkExistThemeData has already shown its own tip when it returns true, so this
                // branch just stops.
                if (checkExistThemeData()) {
                    return;
                }
                //检查主题分析权限
                String msg = checkAnalysisPerm();
                if (!StringUtils.isEmpty(msg)){
                    this.getView().showTipNotification(msg);
                    return;
                }
                // Asks the front end for the layout data of type DATA_THEME_SAVE; storing happens
                // later in evThemeSave with the payload.
                SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_THEME_SAVE));
                break;
            case BTN_REFRESH:
                dataInit();
                break;
            case BTN_BASEINFO:
                if (checkExistThemeData()) {
                    return;
                }
                // The id is passed as a non-null string, so openThemeAnalysis always takes its
                // edit branch from here.
                openThemeAnalysis(getThemeAnalysisId().toString());
                break;
            default:
                 break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // The callback id matches the one that openThemeAnalysis registers for its close callback.
        switch( key ) {
            case "far_themeanalysis":
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ThemeAnalysisListPlugin_1", "epm-far-formplugin",new Object[0]));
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

        switch( actionId ) {
            case "far_themeanalysis":
                // A null return value means the dialog closed without returning data, so no
                // message is shown.
                if (Objects.nonNull(returnData)){
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ThemeAnalysisListPlugin_1", "epm-far-formplugin",new Object[0]));
                }
                break;
            default:
                 break;
        }
    }

    private void dataInit(){
        //检查主题数据
        if (checkExistThemeData()){
            return;
        }
        //初始化数据
        try {
            // Any exception from loading or sending is handed to dataError, so a failed refresh
            // does not propagate out of the event.
            Map<String,Object> themeResult = AnalysisServiceHelper.getDataEditByThemeAnalysis(getDmModelId(),getThemeAnalysisId());
            SendToVue(AnalysisDesignHelper.themeInitResult(true,
                    themeResult.get("pageConfig"),
                    themeResult.get("i18n"),
                    themeResult.get("theme")));
        }catch (Exception ex){
            dataError(ex);
        }
    }

    /**
     * 检查主题数据是否存在。
     */
    private boolean checkExistThemeData(){
        // The result is inverted: this returns true when data is missing, and callers abort on
        // true.
        boolean isExistThemeData = AnalysisServiceHelper.isExistThemeData(getDmModelId(), getThemeAnalysisId());
        if (!isExistThemeData){
            //预览数据为空！
            this.getView().showTipNotification(ResManager.loadKDString("预览数据为空。","AnalysisPreviewPlugin_0", "epm-far-formplugin",new Object[0]));
            return true;
        }
        return false;
    }

    private void openThemeAnalysis(String id) {
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "far_themeanalysis");
        openParameter.put("pkId",id);
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCustomParam("dmmodelid",this.getDmModelId());
        formShowParameter.setCustomParam("perm",this.getView().getFormShowParameter().getCustomParam("perm"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A null id selects add mode and its caption; any other value selects edit mode.
        if (id == null){
            formShowParameter.setCustomParam(OPERATION, ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("主题新增","ThemeAnalysisListPlugin_6", "epm-far-formplugin",new Object[0]));
        }else{
            formShowParameter.setCustomParam(OPERATION, EDIT);
            formShowParameter.setCaption(ResManager.loadKDString("主题编辑","ThemeAnalysisListPlugin_7", "epm-far-formplugin",new Object[0]));
        }
        // This action id routes the dialog's close event to the "far_themeanalysis" case in
        // closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "far_themeanalysis"));
        this.getView().showForm(formShowParameter);
    }

    /**
     *
     * @return 模型id。
     */
    @Override
    public Long getDmModelId(){
        // The cast requires the custom parameter to be a Long or absent.
        Long modelId = (Long) this.getFormCustomParam("dmmodelid");
        return modelId;
    }

    /**
     * 存储主题分析Id。
     */
    private void initThemeAnalysisId() {
        Long id = (Long)this.getFormCustomParam("themeAnalysisId");
        // After this call the cache always holds a value, with "0" standing for a missing
        // parameter.
        this.getPageCache().put(KEY_THEMEANALYSISID, Objects.nonNull(id) ? id.toString() : "0");
    }

    /**
     *  获取主题分析id。
     */
    private Long getThemeAnalysisId()
    {
        Long templateId = null;
        String templateIdTemp = this.getPageCache().get(KEY_THEMEANALYSISID);
        // Example: a cached "123" yields 123L; a cached "0" or an empty value falls back to a form
        // custom parameter stored under the same key, which may be null.
        if (StringUtils.isNotEmpty(templateIdTemp) && !Objects.equals("0",templateIdTemp)) {
            templateId = Long.valueOf(templateIdTemp);
        }else {
            templateId = (Long)this.getFormCustomParam(KEY_THEMEANALYSISID);
        }
        return templateId;
    }

    /**
     * 切换设计视图按钮的显示，并隐藏查询面板。
     * @param designView
     */
    private void changeView(boolean designView){
        // Only the save and refresh buttons follow the flag; the query panel is hidden either way.
        this.getView().setVisible(designView,BTN_SAVE,BTN_REFRESH);
        this.getView().setVisible(false,FLEXPANELAPQUERY);
    }

    @Override
    protected void evThemeSave(String eventArgs) {
        //加载日志所需数据
        DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(getThemeAnalysisId(), "far_themeanalysis",
                "id, name, number");
        // templateDy is loaded before the try block, so both the success log and the failure log
        // carry the record number.
        try {
            // A false result writes a failure log without a notification. A KDBizException writes
            // a failure log, logs the error and shows its message. Other exceptions are not caught
            // here.
            if (AnalysisServiceHelper.themeSave(getDmModelId(),getThemeAnalysisId(),eventArgs)){
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","ThemeAnalysisLayoutPlugin_2", "epm-far-formplugin",new Object[0]));
                //记录操作日志
                this.writeOpLog(OperationResult.SUCCESS, templateDy);
            }else{
                this.writeOpLog(OperationResult.FAILURE, templateDy);
            }
        }catch (KDBizException kdEx){
            //记录操作日志
            this.writeOpLog(OperationResult.FAILURE, templateDy);
            log.error(kdEx);
            getView().showErrorNotification(kdEx.getMessage());
        }
    }

    /**
     * 检查主题分析权限
     */
    private String checkAnalysisPerm() {
        String perm = (String) this.getView().getFormShowParameter().getCustomParam("perm");
        String msg = "";
        // Only the value "2" counts as read-only; any other value, including null, gives an empty
        // message and allows saving.
        if ("2".equals(perm)) {
            msg = ResManager.loadKDString("当前“主题分析”为只读权限，无法保存。", "ThemeAnalysisLayoutPlugin_1", "epm-far-formplugin", new Object[0]);
        }
        return msg;
    }

    //记录操作日志
    private void writeOpLog(OperationResult result, DynamicObject dyn) {
        // A null record is logged with an empty number instead of failing.
        String number = (dyn != null ? dyn.getString("number") : "");
        // Every save outcome is logged under the THEMEANLYSIS category with operation name EDIT;
        // only the result changes.
        super.writeOpLog(OperationCategory.THEMEANLYSIS, OperationName.EDIT, result, "far_themeanalysis", number);
    }

}
