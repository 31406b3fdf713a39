/*
 * Shows a saved analysis preview result in a form, reloads it on refresh, and forwards preview and
 * full-screen requests to the front end. The serialized result string is read from the form's
 * custom parameter once and then kept in the page cache. previewCallBack overwrites that cache
 * with each result it handles, so a later refresh replays the latest one. Front-end callbacks
 * arrive through customEvent as CallBackType names.
 */
package kd.epm.far.formplugin.faranalysis;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.far.common.common.util.ObjectSerialUtil;

public class AnalysisPreviewPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener {

    private static final String CTL_TOOLBAR_AP = "toolbarap";
    private static final String FLEXPANELAPQUERY = "flexpanelapquery";
    /**
     * Page-cache key that holds the preview result string between requests.
     */
    private static final String KEY_PREVIEW_RESULT_STR = "KEY_PREVIEW_RESULT_STR";

    private static final String BTN_PREVIEW = "btn_preview";
    private static final String BTN_ALLSCREEN = "btn_allscreen";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_CLOSE = "btn_close";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //事件监听
        this.addItemClickListeners(CTL_TOOLBAR_AP);
        //按钮监听
        this.addClickListeners( BTN_PREVIEW, BTN_ALLSCREEN, BTN_REFRESH, BTN_CLOSE);
    }


    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        changeView(true);
        dataInit();
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // BTN_CLOSE is registered, but it has no case here, so a close item falls to default.
        switch (itemKey) {
            case BTN_PREVIEW: {
                SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_PREVIEW));
                break;
            }
            case BTN_REFRESH: {
                dataInit();
                break;
            }
            case BTN_ALLSCREEN: {
                allScreen();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt){
        super.customEvent(evt);
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        try{
            // valueOf throws for any name that is not a CallBackType constant; such events are
            // logged and dropped before any handling.
            AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.valueOf(eventName);
            putCallBackType(callBackType, eventArgs);
        }catch (Exception ex){
            log.error(ex);
            return;
        }
        // EVENT_DOSEARCH is first recorded by putCallBackType and is then also run as a search
        // with the same arguments.
        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DOSEARCH.toString()) ) {
            doSearch(eventArgs);
        }
    }

    private String getPreviewResultStr() {
        String previewResultStr = this.getView().getPageCache().get(KEY_PREVIEW_RESULT_STR);
        // A cache miss, including an empty cached string, falls back to the previewResultStr param
        // and stores it, so later calls read the cache.
        if (StringUtils.isEmpty(previewResultStr)) {
            previewResultStr = (String) this.getFormCustomParam("previewResultStr");
            this.getView().getPageCache().put(KEY_PREVIEW_RESULT_STR, previewResultStr);
        }
        return previewResultStr;
    }

    /**
     * 数据初始化
     */
    private void dataInit() {
        try {
            String previewResultStr = getPreviewResultStr();
            // An empty result means nothing to show; serialization or callback errors go to
            // dataError instead of escaping.
            if (!StringUtils.isEmpty(previewResultStr)) {
                previewCallBack(ObjectSerialUtil.toByteSerialized(previewResultStr));
            }
        } catch (Exception ex){
            dataError(ex);
        }
    }

    /**
     * 全屏显示
     */
    private void allScreen() {
        SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_FULLSCREEN));
    }

    /**
     * The three preview buttons follow the flag, while the query panel is hidden in every case.
     */
    private void changeView(boolean desigView) {
        this.getView().setVisible(desigView, BTN_PREVIEW, BTN_ALLSCREEN, BTN_REFRESH);
        this.getView().setVisible(false, FLEXPANELAPQUERY);
    }

    @Override
    protected boolean previewCallBack(Object returnData) {
        if (Objects.isNull(returnData)) {
            return false;
        }
        // returnData is expected as a serialized string; it is decoded back to the result string
        // and cached so that refresh replays it, then passed on to the parent handler with false.
        String eventArgs = (String) deSerializedBytes((String) returnData);
        this.getView().getPageCache().put(KEY_PREVIEW_RESULT_STR, eventArgs);
        return super.previewCallBack(returnData, false);
    }
}
