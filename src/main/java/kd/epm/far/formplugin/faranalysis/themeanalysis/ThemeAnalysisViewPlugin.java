/*
 * Form plugin that shows a theme analysis in the front-end component, with preview, refresh and
 * full-screen toolbar actions. When new data is created, it copies the theme analysis id from the
 * form parameters into the page cache, shows the design buttons, and sends page config, i18n and
 * theme data to the front end. Later actions read the id back from the cache. Front-end custom
 * events go to the base class and are recorded by callback type. A refresh-and-save event also
 * persists the board and refreshes the item. Chosen dimension members are stored as default
 * parameters of the page they came from.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

public class ThemeAnalysisViewPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener {

    /**
     * Page cache key for the theme analysis id; getThemeAnalysisId also uses it as the fallback
     * form parameter name, unlike the "themeAnalysisId" parameter read at start-up.
     */
    private static final String KEY_THEMEANALYSISID = "KEY_THEMEANALYSISID";

    private static final String CTL_TOOLBAR_AP = "toolbarap";
    private static final String FLEXPANELAPQUERY = "flexpanelapquery";
    private static final String BTN_PREVIEW = "btn_preview";

    private static final String BTN_ALLSCREEN = "btn_allscreen";

    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_CLOSE = "btn_close";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(CTL_TOOLBAR_AP);
        // The buttons are registered both as toolbar items and as click controls.
        addClickListeners(BTN_PREVIEW, BTN_ALLSCREEN, BTN_REFRESH, BTN_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The id has to be cached first, because dataInit reads it through getThemeAnalysisId.
        initThemeAnalysisId();
        changeView(true);
        dataInit();
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();

        // When the view was opened with a "newWindows" custom parameter, a thematic-analysis link
        // whose openStyle is "newWindows" is refused with a tip and never reaches the base
        // handler.
        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_THEMATICANALYSIS.toString())) {
            Object newWindows = this.getView().getFormShowParameter().getCustomParam("newWindows");
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            String openStyle = jsonObject.getString("openStyle");
            if ("newWindows".equals(openStyle) && newWindows != null) {
                getView().showTipNotification(
                        ResManager.loadKDString("新窗口下暂不支持多次数据链接。", "AnalysisPreviewPlugin_11", "epm-far-formplugin", new Object[0]));
                return;
            }
        }

        super.customEvent(evt);

        try {
            // valueOf throws for event names outside CallBackType; the catch below only logs that,
            // after the base class has already handled the event.
            AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.valueOf(eventName);
            putCallBackType(callBackType, eventArgs);

            // The front end's selectId is used as the record id when updating
            // far_themeanalysisboard, and the item is then refreshed with the same arguments.
            if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_ITEM_REFRESHANDSAVE.toString())) {
                JSONObject jsonObject = JSON.parseObject(eventArgs);
                String themeAnalysisId = jsonObject.getString("selectId");
                AnalysisServiceHelper.updateDynamicObject(eventArgs, themeAnalysisId,
                        "far_themeanalysisboard");
                evItemRefresh(eventArgs);
            }
        } catch (Exception ex) {
            log.error(ex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        super.closedCallBack(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // Preview and refresh first check that theme data exists; the KDBizException thrown there
        // stops the action and shows its message.
        switch (itemKey) {
            case BTN_PREVIEW:
                checkExistThemeData();
                SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_PREVIEW));
                break;
            case BTN_REFRESH:
                checkExistThemeData();
                dataInit();
                break;
            case BTN_ALLSCREEN:
                allScreen();
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean dimMemberReturn(Object returnData) {
        // Nothing is saved unless the base class accepted the returned member.
        if (!super.dimMemberReturn(returnData)) {
            return false;
        }
        JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DIM_F7);
        if (Objects.nonNull(jsonObject)) {
            String pageId = jsonObject.getString("pageId");
            // The member becomes a default only when the recorded F7 event carried a non-empty
            // pageId; it is keyed by the dimension's shortNumber and stored as id, name and
            // number.
            if (!StringUtils.isEmpty(pageId)) {
                String dimKey = jsonObject.getJSONObject("dim").getString("shortNumber");
                Map<String, Object> memberMap = new HashMap<>(3);
                memberMap.put("id", ((DynamicObject) returnData).getString("id"));
                memberMap.put("name", ((DynamicObject) returnData).getString("name"));
                memberMap.put("number", ((DynamicObject) returnData).getString("number"));
                AnalysisServiceHelper.saveThemeAnlysisDefaultParam(getDmModelId(), LongUtil.toLong(pageId), dimKey,
                        memberMap);
            }

        }
        return true;
    }

    private void dataInit() {
        try {
            // Load failures are passed to dataError instead of being thrown; the first argument to
            // themeInitResult is false for this view.
            Map<String, Object> themeResult = AnalysisServiceHelper.getDataEditByThemeAnalysis(getDmModelId(),
                    getThemeAnalysisId());
            SendToVue(AnalysisDesignHelper.themeInitResult(false, themeResult.get("pageConfig"),
                    themeResult.get("i18n"), themeResult.get("theme")));
        } catch (Exception ex) {
            dataError(ex);
        }
    }

    private void checkExistThemeData() {
        boolean isExistThemeData = AnalysisServiceHelper.isExistThemeData(getDmModelId(), getThemeAnalysisId());
        if (!isExistThemeData) {
            throw new KDBizException(
                    ResManager.loadKDString("预览数据为空。", "AnalysisPreviewPlugin_0", "epm-far-formplugin", new Object[0]));
        }
    }

    private void allScreen() {
        SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_FULLSCREEN));
    }

    @Override
    public Long getDmModelId() {
        // Reads the "dmmodelid" form custom parameter, which may be null when it was not supplied.
        Long modelId = (Long)getFormCustomParam("dmmodelid");
        return modelId;
    }

    private void initThemeAnalysisId() {
        Long id = (Long) getFormCustomParam("themeAnalysisId");
        // 如果需要使用2次以上的过程，建议存储到page缓存
        this.getPageCache().put(KEY_THEMEANALYSISID, Objects.nonNull(id) ? id.toString() : "0");
    }

    private Long getThemeAnalysisId() {
        Long templateId = null;
        String templateIdTemp = getPageCache().get(KEY_THEMEANALYSISID);
        // An empty or "0" cache value counts as no id, and the form parameter keyed
        // KEY_THEMEANALYSISID is tried instead; the result can be null.
        if (StringUtils.isNotEmpty(templateIdTemp) && !Objects.equals("0", templateIdTemp)) {
            templateId = Long.valueOf(templateIdTemp);
        } else {
            templateId = (Long) getFormCustomParam(KEY_THEMEANALYSISID);
        }
        return templateId;
    }

    private void changeView(boolean designView) {
        // designView switches the three toolbar buttons, while the query panel is always hidden.
        getView().setVisible(designView, BTN_PREVIEW, BTN_ALLSCREEN, BTN_REFRESH);
        getView().setVisible(false, FLEXPANELAPQUERY);
    }

}
