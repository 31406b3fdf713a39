/*
 * Renders one pinned card on a home page by looking up its far_moduleandcard record and pushing a
 * payload to the Vue front end through SendToVue. On creation, the card id in the open style's
 * custom parameters decides the path. For a theme or my-analysis card, a theme payload is sent.
 * For any other card, the module repository is previewed. If there is no record and design mode is
 * "1", a modal publish-content form opens instead. Closing that form calls closedCallBack, which
 * renders the returned card and prunes far_moduleandcard rows whose card has no
 * bos_mainpagecardconfig entry. A flag in the parent page cache limits that pruning to one pass
 * per parent page.
 */
package kd.epm.far.formplugin.faranalysis.apphome;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.far.enums.CardType;
import kd.epm.far.business.far.enums.DynamicControlSourceEnum;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

/**
 * @Description : 聚焦固定的卡片
 **/
public class FarCardApphomePlugin extends AbstractAnalysisPlugin {


    /**
     * Key of the card id in the open style's custom parameters. It is parsed with Long.valueOf, so
     * a non-numeric value throws.
     */
    private static final String CARDID = "cardId";
    private static final String CARD = "card";
    private static final String CARDTYPE = "cardtype";
    private static final String LISTCLOSECALLBACK = "listclosecallback";
    private static final String MODELID = "model.id";
    private static final String MODULEREPOSITORYID = "modulerepository.id";
    private static final String THEMATICANALYSISID = "thematicanalysis.id";
    private static final String MYANALYSISID = "myanalysis.id";
    /**
     * Selected fields for the far_moduleandcard lookup. cardtype picks which of the other three
     * ids is used.
     */
    private static final String MODULEANDCARDSELECTINFO = MODULEREPOSITORYID+","+MYANALYSISID+","+CARDTYPE+","+THEMATICANALYSISID;
    /**
     * Key in the parent page cache holding a JSON map from card id (as a string) to the card's
     * serialized title.
     */
    private static final String CACHE_ALLCARDCONFIG = "cache_allCardConfig";
    private static final String IFDESIGNMODE = "ifDesignMode";
    /**
     * Bracket and comma delimiters used by getLocaleStringValue to split a title such as
     * "[zh_CN=A, en_US=B]".
     */
    private static final String LEFTSIDE = "[";
    private static final String RIGHTSIDE = "]";
    private static final String COMMA = ",";
    /**
     * Marker stored under its own name in the parent page cache once pruning has run.
     */
    private static final String FARCARD = "farcard";

    /**
     * Lower-case card id field of bos_mainpagecardconfig, used when matching cards that still
     * exist.
     */
    private static final String CARDSMALLID = "cardid";


    /**
     * The constant logger.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(FarCardApphomePlugin.class);



    /**
     * Does nothing unless the card id parameter is present. The card record is then looked up, its
     * model resolved, and permission checked before one payload or error is sent to the front end.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 分析卡片 选中卡片变更 【卡片动态分析】 【模型变化】 【体系变化】 触发刷新
        Map<String, String> custParam = this.getView().getFormShowParameter().getOpenStyle().getCustParam();
        if(Objects.nonNull(custParam.get(CARDID))){
            //查询指定卡片
            Long cardId =Long.valueOf(custParam.get(CARDID));
            QFilter cardQFilter = new QFilter(CARD, "=", cardId);
            QFilter[] filter = {cardQFilter};
            // The existence check splits the flow. A stored card is rendered, while an unknown id
            // may be a publish-page card handled in the else branch.
            boolean exists = QueryServiceHelper.exists("far_moduleandcard", filter);
            if (exists) {
                ModelInfo dynamicObject = null;
                DynamicObject moduleObject = QueryServiceHelper.queryOne("far_moduleandcard", MODULEANDCARDSELECTINFO, filter);
                String cardType = moduleObject.getString(CARDTYPE);
                // Zero is only a placeholder. Each branch below overwrites searchId before it is
                // used.
                Long thematicaAnalysisId = 0L;
                Long searchId = 0L;
                String entityName = "";
                //获取当前卡片的modelid、体系id
                if (Objects.nonNull(cardType) && (CardType.MYANALYSIS.getType().equals(cardType) || CardType.THEMATICANALYSIS.getType()
                        .equals(cardType))) {
                    // My-analysis and thematic cards both live in far_themeanalysis but store
                    // their id in different columns of the card record.
                    if (CardType.MYANALYSIS.getType().equals(cardType)) {
                        thematicaAnalysisId = moduleObject.getLong(MYANALYSISID);
                    } else {
                        thematicaAnalysisId = moduleObject.getLong(THEMATICANALYSISID);
                    }
                    searchId = thematicaAnalysisId;
                    entityName = "far_themeanalysis";
                } else {
                    // Any other card type, including a null one, is treated as a module repository
                    // card.
                    searchId = moduleObject.getLong(MODULEREPOSITORYID);
                    entityName = "fidm_modulerepository";
                }
                if (!StringUtils.isBlank(entityName)) {
                    QFilter filterData = new QFilter("id", "=", searchId);
                    // Only the model field of the theme or module record is read. If that record
                    // is gone, modelObject is null and the inherited default below is used.
                    DynamicObject modelObject = QueryServiceHelper.queryOne(entityName, "model", new QFilter[]{filterData});
                    if (Objects.nonNull(modelObject)) {
                        Long id = modelObject.getLong("model");
                        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(id);
                        dynamicObject = modelStrategyEx.getModel().getModelInfo();
                    }
                }
                // Falls back to the inherited getDMModel when the card's own record gave no model.
                if (dynamicObject == null) {
                    dynamicObject = getDMModel();
                }
                if(dynamicObject != null){
                    // getId is the DM model id used for permission and data. getModelId is the
                    // source model id, which is needed only by the module preview.
                    Long dmModelId = dynamicObject.getId();
                    //缓存体系，供三级卡片使用
                    this.getPageCache().put("dmmodelid",String.valueOf(dmModelId));
                    Long sourceModelId = dynamicObject.getModelId();

                    if (Objects.nonNull(cardType) && (CardType.MYANALYSIS.getType().equals(cardType) || CardType.THEMATICANALYSIS.getType()
                            .equals(cardType))) {
                        //大屏权限逻辑判断
                        String permClass = PermClassEntityHelper.getSingleDiscPermission("far_themeanalysis", thematicaAnalysisId
                                , dmModelId, this.getUserId(), "fidmmodel", ApplicationTypeEnum.FAR.getAppnum());
                        // A permission class of "1" means the user gets the no-permission error
                        // instead of the card.
                        if ("1".equals(permClass)) {
                            buildErrAndSend();
                        } else {
                            // Only the pageConfig, i18n and theme entries of the service result
                            // are forwarded.
                            Map<String, Object> themeResult = AnalysisServiceHelper.getDataEditByThemeAnalysis(dmModelId, thematicaAnalysisId);
                            sendThemeAnalysisInfo(false, themeResult.get("pageConfig"), themeResult.get("i18n"), themeResult.get("theme"));
                        }
                    } else {
                        // The module id is read again from the card record, because searchId is
                        // not kept for this branch.
                        Long moduleId = moduleObject.getLong(MODULEREPOSITORYID);
                        //表格权限逻辑判断
                        String permClass = PermClassEntityHelper.getSingleDiscPermission("fidm_modulerepository", moduleId
                                , dmModelId, this.getUserId(), "fidmmodel", ApplicationTypeEnum.FAR.getAppnum());
                        // Same error payload as buildErrAndSend, built inline for module cards.
                        if ("1".equals(permClass)) {
                            Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
                            Map<String, Object> error = Maps.newHashMapWithExpectedSize(1);
                            error.put("msg", ResManager.loadKDString("您无权查看当前卡片。", "FarCardApphomePlugin_2", "epm-far-formplugin"));
                            data.put("error", error);
                            Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ERROR, data, "");
                            SendToVue(result);
                        } else {
                            // The init map is serialized to JSON for previewModuleResult. The
                            // returned JSON string is then parsed back apart in sendAnalysisInfo.
                            Map<String, Object> dataInit = AnalysisServiceHelper.getMoudleDataInit(dmModelId, sourceModelId, moduleId);
                            String dagaInit = AnalysisServiceHelper.previewModuleResult(JSON.toJSONString(dataInit));
                            sendAnalysisInfo(dagaInit, CardType.MODULE.getType());
                        }
                    }
                }else {
                    // No model could be resolved from the card or the default, so the user is
                    // asked to choose a system first.
                    Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
                    Map<String, Object> error = Maps.newHashMapWithExpectedSize(1);
                    error.put("msg", ResManager.loadKDString("请先选择体系", "FarCardApphomePlugin_3", "epm-far-formplugin"));
                    data.put("error", error);
                    Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ERROR, data, "");
                    SendToVue(result);
                }
            }else {//说明是在分析首页的发布页面配置卡片标题关系时，向三级卡片多传了一个带发布页面的卡片id，非正常情况
                // The publish-content form opens only when ifDesignMode is exactly "1". Otherwise
                // an unknown card id shows nothing.
                Object ifDesignMode = custParam.get(IFDESIGNMODE);
                if(Objects.nonNull(ifDesignMode)){
                    String s = (String) ifDesignMode;
                    if("1".equals(s)){
                        this.showPublishCardContent(cardId);
                    }
                }
            }
        }
    }

    /**
     * 在分析设计主页配置的发布页面内容
     * @param cardId
     */
    private void showPublishCardContent(Long cardId) {
        // The card id is passed to the form as custom parameter "card".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("far_publishcardcontent");
        parameter.setCustomParam(CARD,cardId);
        // The caption is read from the parent page's cache, since the card title map lives there
        // and not in this page.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        IPageCache parentPageCache = parentView.getService(IPageCache.class);
        if(parentPageCache != null){
            //前端json序列化后缓存
            String allCardConfigStr = parentPageCache.get(CACHE_ALLCARDCONFIG);
            if(StringUtils.isNotEmpty(allCardConfigStr)){
                // Each value is a title in bracket form, e.g. "[zh_CN=Sales]", not a plain string.
                Map<String, String> allCardConfigMap = SerializationUtils.fromJsonString(allCardConfigStr,Map.class);
                //获取当前卡片cardId的title，设置为窗口title
                String cardInfo = allCardConfigMap.get(String.valueOf(cardId));
                if(StringUtils.isNotEmpty(cardInfo)){
                    // When the title cannot be parsed, no caption is set and the form keeps its
                    // default caption.
                    LocaleString cardTitle = this.getLocaleStrFromMapEntryStr(cardInfo);
                    if(Objects.nonNull(cardTitle)){
                        String cardLocaleTitle = cardTitle.getLocaleValue();
                        String caption = String.format(ResManager.loadKDString("卡片“%s”的发布首页配置。", "FarCardApphomePlugin_1", "epm-far-formplugin"), cardLocaleTitle);
                        parameter.setCaption(caption);
                    }
                }
            }
        }
        // The form opens as a modal with LISTCLOSECALLBACK as its action id, so closing it routes
        // back to closedCallBack.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this,LISTCLOSECALLBACK);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }


    /**
     * 删除已经不存在cardid的数据
     * @param currentCardId 当前卡片id，不参与删除检查
     */
    private void deleteNotExistCardIdInfo(Long currentCardId){
        //父页面缓存中未标记时执行一次
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();
        // The flag is set before the work starts, so later calls under the same parent page skip
        // it. It is removed only when the delete fails, which allows another attempt.
        String farCardCache = parentPageCache.get(FARCARD);
        if(Objects.isNull(farCardCache)){
            parentPageCache.put(FARCARD,FARCARD);
            //获取far_moduleandcard数据
            DynamicObjectCollection moduleAndCardCollection = QueryServiceHelper.query("far_moduleandcard", "id,"+CARD, null);
            if (Objects.nonNull(moduleAndCardCollection) && moduleAndCardCollection.size()>0){
                // Row id to card id, so card ids found to be missing can be turned back into row
                // ids for deletion.
                Map<Long, Long> moduleAndCardInfo = Maps.newHashMapWithExpectedSize(moduleAndCardCollection.size());
                Set<Long> cardList = Sets.newHashSetWithExpectedSize(moduleAndCardCollection.size());
                moduleAndCardCollection.forEach(moduleAndCard->{
                    Long cardId=moduleAndCard.getLong(CARD);
                    moduleAndCardInfo.put(moduleAndCard.getLong("id") ,cardId);
                    cardList.add(cardId);
                });
                //前端卡片的各个cardid
                QFilter cardIdQFilter = new QFilter(CARDSMALLID, "in", cardList);
                QFilter[] filters = {cardIdQFilter};
                // Fetches which of these card ids still have a home page card config.
                DynamicObjectCollection pageCardConfigCollection = QueryServiceHelper.query("bos_mainpagecardconfig", CARDSMALLID, filters);
                // When no config row matches any card, nothing is deleted.
                if (Objects.nonNull(pageCardConfigCollection) && pageCardConfigCollection.size()>0){

                    Set<Long> existCardIds = Sets.newHashSetWithExpectedSize(pageCardConfigCollection.size());
                    pageCardConfigCollection.forEach(pageCardConfig -> {
                        Long existCardId = pageCardConfig.getLong(CARDSMALLID);
                        existCardIds.add(existCardId);
                    });
                    //过滤掉已带id的cardId
                    cardList.remove(currentCardId);
                    //适应cardList中的cardid是否都在existCardIds中
                    Boolean isFlag = cardList.removeAll(existCardIds);
                    //说明当前的far_moduleandcard全部数据都是存在的
                    if(cardList.size() == 0){
                        return;
                    }
                    Set<Long> removeIds = Sets.newHashSetWithExpectedSize(cardList.size());
                    // Several rows can point at the same card, so every row whose card is in the
                    // missing set is collected.
                    moduleAndCardInfo.forEach((k,v)->{
                        if(cardList.contains(v)){
                            removeIds.add(k);
                        }
                    });

                    // On failure, the delete is rolled back, the error is logged and the flag is
                    // cleared.
                    try (TXHandle tx = TX.required("FarCardApphomePlugin.deleteNotExistCardIdInfo")) {
                        try {
                            //有新增差异，需要删除
                            if (!removeIds.isEmpty()) {
                                IDataEntityType iDataEntityType = EntityMetadataCache.getDataEntityType("far_moduleandcard");
                                DeleteServiceHelper.delete(iDataEntityType, removeIds.toArray());
                            }
                        } catch (Exception e) {
                            tx.markRollback();
                            logger.error(e);
                            parentPageCache.remove(FARCARD);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles the publish-content form's close, which re-renders and prunes, and the
     * "far_preview_config" close, which previews.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if(LISTCLOSECALLBACK.equals(e.getActionId())){
            if(Objects.nonNull(e.getReturnData())){
                @SuppressWarnings("unchecked")
                Map<String,Long> returnMap = (Map<String, Long>) e.getReturnData();
                // Without a "dmmodel" entry the return data is ignored. The model is needed to
                // resolve the source model id for module previews.
                if(returnMap.get("dmmodel") != null){
                    Long dmModelId = returnMap.get("dmmodel");
                    ModelInfo dmmodel = new ModelStrategyEx(dmModelId).getModel().getModelInfo();
                    Long sourceModelId = dmmodel.getModelId();
                    // Every entry is tested. Only keys equal to a card type string render
                    // something, with the value used as that card's id. The "dmmodel" and "cardid"
                    // entries match no branch unless they equal a card type string.
                    Iterator<Map.Entry<String, Long>> iter = returnMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, Long> entry = iter.next();
                        String cardType = entry.getKey();
                        Long carId = entry.getValue();
                        if(CardType.MODULE.getType().equals(cardType)){
                            Map<String, Object> dataInit = AnalysisServiceHelper.getMoudleDataInit(dmModelId, sourceModelId, carId);
                            String dagaInit = AnalysisServiceHelper.previewModuleResult(JSON.toJSONString(dataInit));
                            sendAnalysisInfo(dagaInit,CardType.MODULE.getType());
                        }else if(CardType.MYANALYSIS.getType().equals(cardType)
                                || CardType.THEMATICANALYSIS.getType().equals(cardType)){
                            Map<String, Object> themeResult = AnalysisServiceHelper.getDataEditByThemeAnalysis(dmModelId,  carId);
                            sendThemeAnalysisInfo(false, themeResult.get("pageConfig"),themeResult.get("i18n"),themeResult.get("theme"));
                        }
                    }
                    //刷新后做对比，缓存中存在并且发布页面中没有，就需要在数据库中删除
                    this.deleteNotExistCardIdInfo(returnMap.get("cardid"));
                }
            }
        }else if("far_preview_config".equals(e.getActionId())) {
            if(e.getReturnData() == null){
                return;
            }
            // The return data is a serialized string that deserializes to a map holding
            // previewsource and previewresult.
            Map<String, String> returnInfo = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(String.valueOf(e.getReturnData()));
            String previewSource = returnInfo.get("previewsource");
            String previewResult = returnInfo.get("previewresult");
            //如果是图标参数
            if(DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(previewSource)){
                if(Objects.isNull(previewResult)){
                    return;
                }
                JSONObject jsonObject = JSON.parseObject(previewResult);
                JSONObject data = new JSONObject(2);
                JSONObject item = jsonObject.getJSONObject("item");
                data.fluentPut("item",item);
                Object result = AnalysisDesignHelper.paramPreviewResult(false, data, jsonObject.getJSONObject("pageConfig"),
                        jsonObject.getJSONObject("queryConfig"), jsonObject.getJSONObject("i18n"), jsonObject.getString("primaryKey"));
                SendToVue(result);
            }else {
                // Every other source is handed to the inherited previewWithNoDeSerialized as the
                // raw result string.
                this.previewWithNoDeSerialized(previewResult, false);
            }
        }
    }


    /**
     * 预览 主题分析
     *
     * @param isDesignMode 是否设计模式
     * @param pageConfig   页面配置信息
     * @param ii18n        多语言
     * @param theme        主题切换配置信息
     */
    private void sendThemeAnalysisInfo(boolean isDesignMode, Object pageConfig, Object ii18n, Object theme) {
        // Builds a home-init payload flagged as thematic analysis. buildThemePreviewParams can add
        // to it before it is sent.
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_HOME_INIT);
        dataObj.put("designMode", false);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("i18n", ii18n);
        dataObj.put("theme", theme);
        dataObj.put("t", TimeServiceHelper.now());//更新时间传入UI
        dataObj.put("isThematicAnalysis", true);
        AnalysisDesignHelper.buildThemePreviewParams(dataObj);
        SendToVue(dataObj);
    }


    /**
     * Parses the JSON string from previewModuleResult into its parts and sends the payload built
     * by finalData as a non-design payload.
     */
    private void sendAnalysisInfo(String dataInit, String cardType) {
        JSONObject jsonObject = JSON.parseObject(dataInit);
        JSONObject pageConifg = jsonObject.getJSONObject("pageConfig");
        JSONObject I18N = jsonObject.getJSONObject("i18n");
        JSONArray itemList = jsonObject.getJSONArray("itemList");
        JSONObject queryConfig = jsonObject.getJSONObject("queryConfig");
        Object result = finalData(false,itemList,pageConifg, queryConfig, I18N,cardType);
        SendToVue(result);
    }


    /**
     * For module cards with an array item list, cardType is written into pageConfig itself, so
     * pageConfig must then be a JSONObject. Other types leave pageConfig unchanged.
     */
    private Object finalData(boolean isDesignMode, Object itemList, Object pageConfig, Object queryConfig, Object ii18n,String type) {
        JSONObject dataObj = new JSONObject();
        if(CardType.MODULE.getType().equals(type) && itemList instanceof JSONArray) {
            JSONObject pageConfigJo = (JSONObject) pageConfig;
            pageConfigJo.put("cardType", type);
        }
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_HOME_INIT);
        dataObj.put("designMode", isDesignMode);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("queryConfig", queryConfig);
        dataObj.put("i18n", ii18n);
        dataObj.put("itemList", itemList);
        dataObj.put("t", TimeServiceHelper.now());//更新时间传入UI
        dataObj.put("isThematicAnalysis", false);
        return dataObj;

    }

    /**
     * Empty or null input yields null, so callers skip setting a title.
     */
    private LocaleString getLocaleStrFromMapEntryStr(String mapEntryStr) {
        if(kd.bos.util.StringUtils.isEmpty(mapEntryStr)){
            return null;
        }
        LocaleString localeString = getLocaleStringValue(mapEntryStr);
        return localeString;
    }


    /**
     * Example: "[zh_CN=Sales, en_US=Sales]" gives content "zh_CN=Sales, en_US=Sales". This splits
     * into two entries, which become the map {zh_CN=Sales, en_US=Sales}. Without both brackets,
     * null is returned.
     */
    private LocaleString getLocaleStringValue(String mapEntryStr) {
        //国际化信息都是以“[”开头的，以“]”结尾的
        int leftStartIdx = mapEntryStr.indexOf(LEFTSIDE);
        // The first closing bracket ends the content, so a "]" inside a value truncates it.
        int rightStartIdx = mapEntryStr.indexOf(RIGHTSIDE);
        if (leftStartIdx != -1 && rightStartIdx != -1) {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
            String entryContentStr = mapEntryStr.substring(leftStartIdx + 1, rightStartIdx);
            if (kd.bos.util.StringUtils.isEmpty(entryContentStr)) {
                return null;
            }
            String[] entryMapArr = entryContentStr.split(COMMA);
            for (int i = 0; i < entryMapArr.length; i++) {
                if (!kd.bos.util.StringUtils.isEmpty(entryMapArr[i])) {
                    String[] keyValueArr = entryMapArr[i].split("=");
                    // Entries with no "=" or an empty value split into one part and are skipped.
                    // For example, "en_US=" is dropped.
                    if (keyValueArr == null || keyValueArr.length == 1) {
                        continue;
                    }
                    // The value is taken as everything after the first "=", not keyValueArr[1], so
                    // "k=a=b" keeps "a=b". Keys and values are trimmed of the space that follows
                    // each comma.
                    map.put(keyValueArr[0].trim(), entryMapArr[i].substring(keyValueArr[0].length() + 1).trim());
                }
            }
            LocaleString localeString = LocaleString.fromMap(map);
            return localeString;
        }
        return null;
    }


    /**
     * Sends the localized no-permission message as a DATA_ERROR payload, used for theme and
     * my-analysis cards.
     */
    private void buildErrAndSend() {
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
        Map<String, Object> error = Maps.newHashMapWithExpectedSize(1);
        error.put("msg", ResManager.loadKDString("您无权查看当前卡片。", "FarCardApphomePlugin_2", "epm-far-formplugin"));
        data.put("error", error);
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ERROR, data, "");
        SendToVue(result);
    }






}
