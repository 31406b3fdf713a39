/*
 * Shows a saved far_myanalysis record's data in a front-end analysis component. On creation it
 * stores the record id in the page cache, shows the preview, full-screen and refresh buttons, and
 * loads the data. Toolbar clicks and front-end custom events drive the rest of the work. On a
 * search event, the event arguments are written back into the far_myanalysis record before the
 * search runs. A picked dimension member is saved as that dimension's default parameter.
 */
package kd.epm.far.formplugin.faranalysis.myanalysis;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

/**
 * @Classname MyAnalysisViewPlugin
 * @Description 我的分析---数据分析视图
 */
public class MyAnalysisViewPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener {

    /**
     * Page cache key that holds the record id as a string, with "0" meaning none was passed in.
     */
    private static final String KEY_MYANALYSISID = "KEY_MYANALYSISID";

    /**
     * 工具栏
     */
    private static final String CTL_TOOLBAR_AP = "toolbarap";

    private static final String FLEXPANELAPQUERY = "flexpanelapquery";
    /**
     * 预览事件
     */
    private static final String BTN_PREVIEW = "btn_preview";
    /**
     * 全屏事件
     */
    private static final String BTN_ALLSCREEN = "btn_allscreen";
    /**
     * 刷新
     */
    private static final String BTN_REFRESH = "btn_refresh";
    /**
     * 关闭
     */
    private static final String BTN_CLOSE = "btn_close";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners(CTL_TOOLBAR_AP);

        addClickListeners(BTN_PREVIEW, BTN_ALLSCREEN, BTN_REFRESH, BTN_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initMyAnalysisId();
        changeView(true);
        dataInit();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case BTN_PREVIEW:
                // The helper returns true when there is no data to show, after a tip has been
                // shown, so preview is skipped.
                boolean isExistThemeData = checkExistMyAnalysisData();
                if (isExistThemeData) {
                    return;
                }
                SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_PREVIEW));
                break;
            case BTN_REFRESH:
                dataInit();
                break;
            case BTN_ALLSCREEN:
                allScreen();
                break;
            default:
                break;
        }
    }


    /**
     * Returns the inverse of the existence check: true means the record has no data. Callers use
     * this to stop early.
     */
    private boolean checkExistMyAnalysisData() {
        boolean isExistThemeData = AnalysisServiceHelper.isExistMyAnalysisData(getDmModelId(), getMyAnalysisId());
        if (!isExistThemeData) {
            getView().showTipNotification(ResManager.loadKDString("预览数据为空。", "AnalysisPreviewPlugin_0", "epm-far-formplugin"));
        }
        return !isExistThemeData;
    }

    private void dataInit() {

        boolean isExistThemeData = checkExistMyAnalysisData();
        if (isExistThemeData) {
            return;
        }

        try {
            // A non-empty result string is serialized to bytes before being handed to
            // previewCallBack; an empty result leaves the view as it was, and failures go to
            // dataError.
            String previewResultStr = AnalysisServiceHelper.getDataInitByMyAnlysis(getDmModelId(), getSourceModelId(), getMyAnalysisId());
            if (!StringUtils.isEmpty(previewResultStr)) {
                previewCallBack(ObjectSerialUtil.toByteSerialized(previewResultStr));
            }
        } catch (Exception ex) {
            dataError(ex);
        }

    }


    private void allScreen() {
        SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_FULLSCREEN));
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        try {
            // valueOf throws for an event name that is not a CallBackType constant; the catch
            // below only logs it, except for a failed search.
            AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.valueOf(eventName);
            putCallBackType(callBackType, eventArgs);

            if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DOSEARCH.toString())) {// 查询
                // 结构化数据存储
                String myAnalysisId = getPageCache().get(MyAnalysisViewPlugin.KEY_MYANALYSISID);
                // The search arguments are stored in the far_myanalysis record before the search
                // runs, so the record keeps the latest query.
                AnalysisServiceHelper.updateDynamicObject(eventArgs, myAnalysisId, "far_myanalysis");
                // 处理数据
                doSearch(eventArgs);
            }
        } catch (Exception ex) {
            log.error(ex);
            if (AnalysisDesignConstants.CallBackType.EVENT_DOSEARCH.toString().equals(eventName)) {
                dataError(ex);
            }
        }
    }


    @Override
    public Long getDmModelId() {
        // Unlike the Integer-tolerant lookup in the save form, this one casts straight to Long.
        Long modelId = (Long) getFormCustomParam("dmmodelid");
        return modelId;
    }

    /**
     * PageCache中存储我的分析id
     */
    private void initMyAnalysisId() {
        Long id = (Long) getFormCustomParam("myAnalysisId");
        getPageCache().put(KEY_MYANALYSISID, Objects.nonNull(id) ? id.toString() : "0");
    }

    /**
     * Uses the cached id unless it is empty or "0". In that case it falls back to a custom
     * parameter named KEY_MYANALYSISID, which differs from the "myAnalysisId" parameter read at
     * initialization.
     */
    private Long getMyAnalysisId() {
        Long templateId = null;
        String templateIdTemp = getPageCache().get(KEY_MYANALYSISID);
        if (StringUtils.isNotEmpty(templateIdTemp) && !Objects.equals("0", templateIdTemp)) {
            templateId = Long.valueOf(templateIdTemp);
        } else {
            templateId = (Long) getFormCustomParam(KEY_MYANALYSISID);
        }
        return templateId;
    }

    @Override
    protected boolean dimMemberReturn(Object returnData) {

        if (!super.dimMemberReturn(returnData)) {
            return false;
        }


        // Acts only when a dimension-picker callback was recorded; its dim.shortNumber chooses
        // which dimension default is stored.
        JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DIM_F7);
        if (Objects.nonNull(jsonObject)) {
            String dimKey = jsonObject.getJSONObject("dim").getString("shortNumber");
            Map<String, Object> memberMap = new HashMap<>(3);
            memberMap.put("id", ((DynamicObject) returnData).getString("id"));
            memberMap.put("name", ((DynamicObject) returnData).getString("name"));
            memberMap.put("number", ((DynamicObject) returnData).getString("number"));
            AnalysisServiceHelper.saveMyAnlysisDefaultParam(getDmModelId(), getMyAnalysisId(), dimKey, memberMap);
        }
        return true;
    }


    /**
     * @param designView 是否显示预览、全屏、刷新按钮
     */
    private void changeView(boolean designView) {
        getView().setVisible(designView, BTN_PREVIEW, BTN_ALLSCREEN, BTN_REFRESH);
        getView().setVisible(Boolean.FALSE, FLEXPANELAPQUERY);
    }

}
