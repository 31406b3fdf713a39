/*
 * Builds, stores and previews the JSON setup of analysis boards: chapter pages in the designer,
 * "my analysis" boards and theme boards with several pages. Loading reads module properties from
 * chapter entries or from a record's viewdata field and splits them into pageConfig, queryConfig
 * and itemList, filling gaps with generated defaults. Saving parses the front-end JSON back into
 * fidm_modulerepository rows, chapter entries and board records, writing each batch inside one
 * TX.required transaction. Preview runs getResult to decide whether every filter dimension already
 * has a default member; if so, the preview JSON is returned at once, otherwise a modal
 * far_preview_config form opens with a close callback to the calling plugin.
 */
package kd.epm.far.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.far.enums.CardType;
import kd.epm.far.business.far.enums.DynamicControlSourceEnum;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.business.fidm.module.DisclosureOldModuleHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.faranalysis.components.AbstractCompoments;
import kd.epm.far.formplugin.faranalysis.components.ComponentsFactory;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisDesignVarsHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisVariableHelper;

/**
 * Stateless static helper: apart from the constant key names and fixed-dimension lists, each
 * method works only on its arguments and the database.
 */
public class AnalysisServiceHelper {

    /**
     * Key under which getResult stores ordinary-variable defaults (variable number to
     * defaultvalue), and which previewResult and previewThemeResult read back to fill the filter
     * list.
     */
    public static final String VARINFO = "varinfo";
    /**
     * A non-null value under this key marks a filter entry as an ordinary variable; isF7Var treats
     * every entry without it as an F7 dimension filter.
     */
    public static final String VARTYPE = "vartype";
    /**
     * Key for dimension-bound variables: whole filter entries keyed by variable number, built in
     * getResult and copied back field by field in previewResult.
     */
    public static final String DIMVARINFO = "dimvarinfo";
    /**
     * Name of the array of filter entries inside a queryConfig object; every read and write of
     * filter dimensions in this class goes through this key.
     */
    public static final String DIMLIST = "dimList";
    /**
     * Filter entries that carry this key are variables bound to a dimension; getResult sends them
     * to DIMVARINFO rather than VARINFO, and isDimQueryConfig excludes them.
     */
    public static final String DIMID = "dimid";

    /**
     * Fixed filter dimensions used by getDimList when the model's modeltype is "1"; getDimList
     * compares lower-cased dimension numbers against this list, so its entries must stay lower
     * case.
     */
    public static final List<String> BCM_FIXEDDIM = Arrays.asList("entity", "year", "period");
    /**
     * Fixed filter dimensions used by getDimList when the model's modeltype is "2"; any other
     * model type gets no default filter dimensions at all.
     */
    public static final List<String> EPM_FIXEDDIM = Arrays.asList("entity", "budgetperiod", "version");

    /**
     * Returns the template's default chapter id and creates that chapter on first use, so callers
     * such as previewSelect and previewWindow can rely on the chapter existing.
     */
    public static Long getDefaultChapterId(Long dmModelId, Long templateId){
        // 判断默认的章节数据是否存在
        boolean havDefaultChapter = AnalysisDesignChapterServiceHelper.isHavDefaultChapter(dmModelId, templateId);
        if(!havDefaultChapter) {
            AnalysisDesignChapterServiceHelper.initDefaultChapter(dmModelId, templateId);
        }
        return AnalysisDesignChapterServiceHelper.getDefaultChapterId(dmModelId, templateId);
    }


    /**
     * Assembles everything the designer needs when it loads a chapter: the stored page, query and
     * item JSON from getDataInit, the chapter and global variables reshaped by
     * buildCommonVarParams, the chapter and global dataset trees for the FAR application, the
     * model's dimensions, the module library and the language tag. All of it is handed to
     * AnalysisDesignHelper.dataInit. When isReset is true, getDataInit supplies default page and
     * query configs and an empty item list.
     */
    public static Object dataInit(Long dmModelId, Long modelId, Long chapterId, boolean isReset){
        Map<String, Object> dataInit = getDataInit(dmModelId, modelId, chapterId, isReset);
        //本地变量列表
        List<Map<String, String>> localVarList = AnalysisVariableHelper.getChapterVariableList(dmModelId, chapterId);
        //全局变量列表
        List<Map<String, String>> gbVarList = AnalysisVariableHelper.getGlobalVariableList(dmModelId);
        //构建通用变量信息
        List<Map<String, Object>> localNewVarList = AnalysisDesignVarsHelper.buildCommonVarParams(localVarList, dmModelId);
        List<Map<String, Object>> gbNewVarList = AnalysisDesignVarsHelper.buildCommonVarParams(gbVarList, dmModelId);

        //本地数据集列表
        List<Map<String, String>> localDatasetList = DatasetServiceHelper.getChapterTreeList(dmModelId, chapterId, ApplicationTypeEnum.FAR.getAppnum());
        // Unlike the chapter list above, this dataset tree is not limited to the chapter, so the
        // designer can offer global datasets alongside chapter ones.
        List<Map<String, String>> gbDatasetList = DatasetServiceHelper.getTreeList(dmModelId, ApplicationTypeEnum.FAR.getAppnum());
        //维度数据列表
        List<Map<String, Object>> dimList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);
        //组件列表数据
        List<Map<String, Object>> moduleList = ModuleServiceHelper.getModuleList(dmModelId);
        return AnalysisDesignHelper.dataInit(dataInit.get("itemList"), dataInit.get("pageConfig"), dataInit.get("queryConfig"),
                                            gbNewVarList, localNewVarList, gbDatasetList, localDatasetList, dimList, moduleList, getI18n(), isReset,chapterId);
    }

    /**
     * Returns a map with pageConfig, queryConfig, itemList and chapterId. getQueryConfig reads the
     * chapter's stored modules and adds every ordinary module to realModules as a side effect; a
     * missing page or query config is then replaced by a freshly generated default. With isReset
     * true nothing is read, so both defaults are used and itemList is empty.
     */
    public static Map<String,Object> getDataInit(Long dmModelId, Long modelId, Long chapterId, boolean isReset){
        // Out parameter filled by getQueryConfig; the capacity of 1 is only a starting size, and
        // the list grows with the chapter's modules.
        List<JSONObject> realModules = Lists.newArrayListWithCapacity(1);
        Map<String, Object> config = getQueryConfig(isReset, chapterId, realModules);
        Object pageConfig = config.get("pageconfig");
        if (Objects.isNull(pageConfig)) {
            pageConfig = getDefaultPageConfig();
        }
        Object queryConfig = config.get("queryconfig");
        if (Objects.isNull(queryConfig)) {
            queryConfig = getDefaultQueryConfig(dmModelId, modelId);
        }else{
            // A stored query config is reused as saved; only a floatButton that lacks the hidden
            // flag is given hidden=false, so the button shows unless a config explicitly hides it.
            JSONObject queryConfigObject = (JSONObject)queryConfig;
            queryConfigObject.getJSONArray(DIMLIST);
            JSONObject floatButtonObject = queryConfigObject.getJSONObject("floatButton");
            if(floatButtonObject != null && floatButtonObject.getBoolean("hidden") == null){
                floatButtonObject.put("hidden",false);
            }
        }
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(5);
        result.put("pageConfig", pageConfig);
        result.put("queryConfig", queryConfig);
        result.put("itemList", realModules);
        // The chapter id is sent as a string; a null chapter id stays null rather than becoming
        // the text "null".
        result.put("chapterId",Objects.isNull(chapterId) ? null : chapterId.toString());
        return result;
    }

    /**
     * Reads the chapter's entry modules and sorts each parsed properties JSON by its "type": the
     * page-config number goes under "pageconfig", the query-config number under "queryconfig", and
     * everything else is appended to realModules in entry order. Entries with empty properties are
     * skipped. If two entries share the page or query type, the later one wins. The map stays
     * empty when isReset is true or the chapter does not exist.
     */
    private static Map<String, Object> getQueryConfig(boolean isReset, Long chapterId, List<JSONObject> realModules){
        Map<String, Object> config = Maps.newHashMapWithExpectedSize(2);
        if(!isReset) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fidm_chapter", "entryentity.key, entryentity.module,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties", new QFilter("id", "=", chapterId).toArray());
            if (Objects.nonNull((dynamicObject))) {
                DynamicObjectCollection modules = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject m : modules) {
                    String jsonStr = m.getString("module.properties");
                    if (StringUtils.isEmpty(jsonStr)) {
                        continue;
                    }
                    JSONObject jsonObject = JSON.parseObject(jsonStr);

                    if (ModuleEnum.Analysis_PAGE.getNumber().equals(jsonObject.getString("type"))) {
                        config.put("pageconfig", jsonObject);
                    } else if (ModuleEnum.Analysis_QUERY.getNumber().equals(jsonObject.getString("type"))) {
                        config.put("queryconfig", jsonObject);
                    } else {
                        realModules.add(jsonObject);
                    }
                }
            }
        }
        return  config;
    }

    /**
     * Loads one library module and adds its item JSON to realModules. Module types listed in
     * FIDMCOMBOITEM are first rebuilt into a map, converted to the new version and then into
     * analysis properties by their component class; other types use their stored properties as is.
     * queryConfig is never assigned before the null check, so the result is always a fresh default
     * query config with an emptied dimList.
     */
    public static JSONObject setItemListAndQueryConfig(Long dmModelId, Long modelId, Long moduleId, List<JSONObject> realModules){
        JSONObject queryConfig = null;
        DynamicObject moduleDy = BusinessDataServiceHelper.loadSingle(moduleId, "fidm_modulerepository");
        if (Objects.nonNull(moduleDy)) {
            String moduleProperties = moduleDy.getString("properties");
            String type = moduleDy.getString("type");
            if (ModuleServiceHelper.FIDMCOMBOITEM.contains(type)) {
                AbstractCompoments compoments = ComponentsFactory.getInstance(moduleDy);

                Map<String, Object> moduleMap = new HashMap<>(2);
                moduleMap.put("id", moduleDy.getString("id"));
                moduleMap.put("name", moduleDy.getString("name"));
                moduleMap.put("number", moduleDy.getString("number"));
                moduleMap.put("parent", moduleDy.getString("catalog.id"));
                moduleMap.put("type", moduleDy.getString("type"));
                moduleMap.put("properties", moduleDy.getString("properties"));
                // A null conversion result becomes an empty string, and that empty string is what
                // changeToAnalysisProporties receives.
                JSONObject moduleControl = DisclosureOldModuleHelper.converToNewVersion(dmModelId, 0L, moduleMap);
                moduleProperties = moduleControl == null ? "" : moduleControl.toJSONString();
                moduleProperties = compoments.changeToAnalysisProporties(moduleProperties,dmModelId, modelId,0L);
            }
            try {
                // The first character decides the shape: "[" means a composite module whose array
                // elements are each added as items, and anything else is parsed as a single item
                // object.
                if (moduleProperties.charAt(0) == '[') {
                    JSONArray itemList = JSON.parseArray(moduleProperties);
                    for (Object o : itemList) {
                        realModules.add((JSONObject) o);
                    }
                } else {
                    realModules.add(JSON.parseObject(moduleProperties));
                }
            } catch (Exception e) {
                realModules.add(JSON.parseObject(moduleProperties));
            }
        }

        if (Objects.isNull(queryConfig)) {
            queryConfig = (JSONObject) getDefaultQueryConfig(dmModelId, modelId);
            // The fixed default dimensions are dropped here; for module preview,
            // openPreviewParamView later fills dimList from the module's dataset.
            queryConfig.put(DIMLIST, new ArrayList<>());
        }
        return queryConfig;
    }

    /**
     * 更新默认维度
     *
     */
    public static boolean saveDesginDefaultParam(Long dmModelId, Long chapterId, String shortDimNumber, Map<String, Object> memberMap) {

        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", chapterId);
        String colStr = "entryentity.key, entryentity.module,entryentity.module.id,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties";
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", colStr,  new QFilter[]{ filter });
        if (Objects.isNull(chapter)) {
            return false;
        }
        DynamicObjectCollection anlysisList = chapter.getDynamicObjectCollection("entryentity");
        if(anlysisList.size() ==0){
            return false;
        }
        // The query module is found by the stored type column compared with the enum's type,
        // whereas getQueryConfig compares the JSON "type" with the enum's number.
        DynamicObject anlysis = anlysisList.stream().filter(x -> ModuleEnum.Analysis_QUERY.getType().equals(x.getString("module.type"))).findAny().orElse(null);
        if(Objects.nonNull(anlysis)){
            String queryConfigStr = anlysis.getString("module.properties");
            if(StringUtils.isEmpty(queryConfigStr)){
                return false;
            }
            JSONObject queryConfig = JSONObject.parseObject(queryConfigStr);
            if(Objects.nonNull(queryConfig.get(DIMLIST))){
                JSONArray dimListObject = queryConfig.getJSONArray(DIMLIST);
                for (Object dim : dimListObject) {
                    JSONObject dimObject = (JSONObject) dim;
                    String shortNumber = dimObject.getString("shortNumber");
                    if( Objects.nonNull(shortNumber) && shortNumber.equals(shortDimNumber) ){
                        // An empty map removes an existing member, so that dimension has no
                        // default; an empty map on an entry without a member stores {} instead. A
                        // non-empty map such as {"id":"1","number":"E01"} always replaces the
                        // member.
                        if(memberMap.isEmpty() && Objects.nonNull(dimObject.get("member"))){
                            dimObject.remove("member");
                        }else{
                            dimObject.put("member", memberMap);
                        }
                        // Only the first entry with a matching shortNumber is changed; later
                        // duplicates keep their old members.
                        break;
                    }
                }
                 // The module row is reloaded with its full field set so only its properties
                 // change; a failed save marks the transaction for rollback and is rethrown as
                 // KDBizException carrying the original message.
                 try (TXHandle tx = TX.required()) {
                    try {
                        //保存组件
                        DynamicObject module  = BusinessDataServiceHelper.loadSingle("fidm_modulerepository","id,type,number,name,properties",new QFilter[]{ new QFilter("id","=",anlysis.getLong("module.id")) });
                        module.set("properties", queryConfig.toJSONString());
                        SaveServiceHelper.save(new DynamicObject[]{module});
                    } catch (Exception e) {
                        tx.markRollback();
                        throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 根据页面ID获取页面数据
     *  默认我的分析看板只有一个页面
     */
    public static String getDataInitByMyAnlysis(Long dmModelId, Long modelId, Long myAnlysisId, boolean modelFilter) {
        QFilter filter = new QFilter("id", "=", myAnlysisId);
        if(modelFilter) {
            filter.and("model", "=", dmModelId);
        }
        DynamicObject myAnlysis = QueryServiceHelper.queryOne("far_myanalysis", "viewdata,defaultparam",  new QFilter[]{ filter });
        if (Objects.nonNull(myAnlysis)) {
            String viewdataStr = myAnlysis.getString("viewdata");
            String defaultparamStr = myAnlysis.getString("defaultparam");
            Map<String, Object> dimMemberList = new HashMap<>(5);
            if(!StringUtils.isEmpty(defaultparamStr)){
                // defaultparam holds a map from dimension short number to member; when it is
                // empty, the map stays empty and previewResult flags no item with an error.
                dimMemberList = SerializationUtils.fromJsonString(defaultparamStr, Map.class);
            }

            return previewResult(viewdataStr, dimMemberList);
        }
        Map<String, Object> result =  new HashMap<>(5);
        List<JSONObject> realModules = new ArrayList<>();
        result.put("pageConfig", getDefaultPageConfig());
        result.put("queryConfig", getDefaultQueryConfig(dmModelId, modelId));
        result.put("itemList", realModules);
        result.put("i18n",getI18n());
        return JSON.toJSONString(result);
    }

    /**
     * 根据页面ID获取页面数据
     *  默认我的分析看板只有一个页面
     */
    public static String getDataInitByMyAnlysis(Long dmModelId, Long modelId, Long myAnlysisId) {
        // Same lookup with the model filter switched on, so a record belonging to another model is
        // treated as missing and the default board is returned.
        return getDataInitByMyAnlysis(dmModelId,modelId,myAnlysisId,true);
    }

    /**
     * 更新默认维度
     *
     */
    public static boolean saveMyAnlysisDefaultParam(Long dmModelId, Long myAnlysisId, String shortDimNumber, Map<String, Object> memberMap) {

        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", myAnlysisId);
        DynamicObject myAnlysis = BusinessDataServiceHelper.loadSingle("far_myanalysis", "id,defaultparam",  new QFilter[]{ filter });
        if (Objects.nonNull(myAnlysis)) {
            String defaultparamStr = myAnlysis.getString("defaultparam");
            Map<String, Object> dimMemberList = new HashMap<>(5);
            if(!StringUtils.isEmpty(defaultparamStr)){
                dimMemberList = SerializationUtils.fromJsonString(defaultparamStr, Map.class);
                if(dimMemberList.containsKey(shortDimNumber)){
                    //保存编辑后的模型结构
                    dimMemberList.put(shortDimNumber,memberMap);
                    myAnlysis.set("defaultparam",SerializationUtils.toJsonString(dimMemberList));
                    SaveServiceHelper.save(new DynamicObject[]{myAnlysis});
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the theme analysis exists under this model; the id alone is not enough, because
     * the model filter is part of the query.
     */
    public static boolean isExistThemeData(Long dmModelId, Long themeAnlysisId) {
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", themeAnlysisId);
        return Objects.nonNull(QueryServiceHelper.queryOne("far_themeanalysis", "id",  new QFilter[]{ filter }));
    }

    /**
     * Same model-scoped existence check as isExistThemeData, for far_myanalysis records.
     */
    public static boolean isExistMyAnalysisData(Long dmModelId, Long myAnlysisId) {
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", myAnlysisId);
        return Objects.nonNull(QueryServiceHelper.queryOne("far_myanalysis", "id",  new QFilter[]{ filter }));
    }


    /**
     * Reads the theme header fields and its boards ordered by "sequence" into a pageList of id,
     * number and name. The first board always becomes currentPage, and a later board replaces it
     * only when its id equals boardId. With boardId "" and boards A, B, C the current page is A;
     * with boardId equal to B's id it is B. currentPage is omitted when the theme has no boards,
     * and pageList is still filled when the theme header is missing.
     */
    private static Map<String, Object> getThemeData(Long dmModelId, Long themeAnlysisId, String boardId) {
        Map<String, Object> result =  new HashMap<>(6);
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", themeAnlysisId);
        DynamicObject themeAnlysis = QueryServiceHelper.queryOne("far_themeanalysis", "id,number,name,description,viewdata",  new QFilter[]{filter});
        if(Objects.nonNull(themeAnlysis)){
            result.put("id", themeAnlysis.getString("id"));
            result.put("number", themeAnlysis.getString("number"));
            result.put("name", themeAnlysis.getString("name"));
            result.put("description", themeAnlysis.getString("description"));
            result.put("viewdata", themeAnlysis.getString("viewdata"));
        }
        List<Map<String, Object>> pageList = new ArrayList<>(6);
        QFilter boardfilter = new QFilter("model", "=", dmModelId);
        boardfilter.and("themeanalysis", "=", themeAnlysisId);
        DynamicObjectCollection boardAnlysisList = QueryServiceHelper.query("far_themeanalysisboard", "id,name,number", new QFilter[]{boardfilter}, "sequence");
        Map<String, Object> currentBoard =  new HashMap<>(3);
        boolean isFirst = true;
        for (DynamicObject m : boardAnlysisList) {
            Map<String, Object> board =  new HashMap<>(3);
            board.put("id", m.getString("id"));
            board.put("number", m.getString("number"));
            board.put("name", m.getString("name"));
            pageList.add(board);
            // Skips every board after the first unless it matches boardId; the first board is
            // never skipped, which gives the default current page.
            if(!isFirst && !m.getString("id").equals(boardId)){
                continue;
            }
            currentBoard = board;
            isFirst=false;
        }
        result.put("pageList", pageList);
        if(!isFirst){
            result.put("currentPage",currentBoard);
        }
        return result;
    }

    /**
     * 根据主题分析主键获取数据
     * @param dmModelId 模型主键
     * @param themeAnlysisId 主题分析主键
     */
    public static Map<String, Object> getDataEditByThemeAnalysis(Long dmModelId, Long themeAnlysisId){
        Map<String, Object> themeAnalysis = getThemeData(dmModelId, themeAnlysisId, "");
        if(Objects.nonNull(themeAnalysis.get("id"))){
            List<Map<String, Object>> pageList = (List<Map<String, Object>>)themeAnalysis.get("pageList");
            for (Map<String, Object> page :pageList) {
                Object resultObject = getPageDataThemeAnalysis(dmModelId, LongUtil.toLong(page.get("id")));
                if(Objects.nonNull(resultObject)){
                    page.put("data_init", resultObject);
                }
            }
        }
        Map<String, Object> result =  new HashMap<>(5);
        Object viewdataTag = themeAnalysis.get("viewdata");
        if(Objects.isNull(viewdataTag) || StringUtils.isEmpty(viewdataTag.toString())){
            result.put("pageConfig", getThemeDefaultPageConfig());
        }else{
            JSONObject viewData = JSON.parseObject(viewdataTag.toString());
            result.put("pageConfig", viewData.get("pageConfig"));
        }
        // The raw viewdata string is removed because its pageConfig is already returned separately
        // under result.
        themeAnalysis.remove("viewdata");
        result.put("i18n", getI18n());
        result.put("theme",themeAnalysis);
        return result;
    }

    /**
     * 主题分析获取页面数据
     */
    private static Object getPageDataThemeAnalysis(Long dmModelId, Long boardId) {

        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", boardId);
        DynamicObject themeAnlysis = BusinessDataServiceHelper.loadSingle("far_themeanalysisboard", "viewdata,defaultparam", new QFilter[]{ filter });

        if (Objects.nonNull(themeAnlysis)) {
            String viewdataStr = themeAnlysis.getString("viewdata");
            String defaultparamStr = themeAnlysis.getString("defaultparam");
            Map<String, Object> dimMemberList = new HashMap<>(5);
            if(!StringUtils.isEmpty(defaultparamStr)){
                dimMemberList = SerializationUtils.fromJsonString(defaultparamStr, Map.class);
            }
            String previewResultStr = previewThemeResult(viewdataStr, dimMemberList);
            return JSON.parseObject(previewResultStr);
        }

        return null;
    }

    /**
     * 更新默认维度
     */
    public static boolean saveThemeAnlysisDefaultParam(Long dmModelId, Long boardId, String shortDimNumber, Map<String, Object> memberMap) {

        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", boardId);
        DynamicObject themeBoard = BusinessDataServiceHelper.loadSingle("far_themeanalysisboard", "id,defaultparam",  new QFilter[]{ filter });
        if (Objects.nonNull(themeBoard)) {
            String defaultparamStr = themeBoard.getString("defaultparam");
            Map<String, Object> dimMemberList = new HashMap<>(5);
            if(!StringUtils.isEmpty(defaultparamStr)){
                dimMemberList = SerializationUtils.fromJsonString(defaultparamStr, Map.class);
                if(dimMemberList.containsKey(shortDimNumber)){
                    //保存编辑后的模型结构
                    dimMemberList.put(shortDimNumber,memberMap);
                    themeBoard.set("defaultparam",SerializationUtils.toJsonString(dimMemberList));
                    SaveServiceHelper.save(new DynamicObject[]{themeBoard});
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saves a whole theme from the designer JSON. The posted theme id must equal themeAnlysisId,
     * and pageConfig is written into the theme's viewdata. Posted pages that match stored boards
     * get their name, data_init as viewdata and a new sequence. Stored boards missing from the
     * post are deleted, and posted ids that match no stored board are ignored rather than created.
     * When the theme has no boards at all it returns false and nothing is saved.
     */
    public static boolean themeSave(Long dmModelId, Long themeAnlysisId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        JSONObject themeObject = jsonObject.getJSONObject("theme");
        if(Objects.isNull(themeObject)){
            throw new KDBizException(ResManager.loadKDString("主题对象不存在。", "AnalysisServiceHelper_3", "epm-far-formplugin"));
        }
        if(!themeAnlysisId.toString().equals(themeObject.getString("id"))){
            throw new KDBizException(ResManager.loadKDString("主题数据不一致", "AnalysisServiceHelper_4", "epm-far-formplugin"));
        }
        JSONArray themePageListObject = themeObject.getJSONArray("pageList");
        // 主题
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", themeAnlysisId);
        DynamicObject themeAnlysis = BusinessDataServiceHelper.loadSingle("far_themeanalysis", "id,number,name,viewdata",  new QFilter[]{filter});
        if (Objects.isNull(themeAnlysis)) {
            throw new KDBizException(ResManager.loadKDString("主题对象不存在。", "AnalysisServiceHelper_3", "epm-far-formplugin"));
        }
        // 页面配置参数
        Map<String, Object> saveViewdata = new HashMap<>(2);
        saveViewdata.put("pageConfig", pageConfig);
        themeAnlysis.set("viewdata",JSON.toJSONString(saveViewdata));

        // 页面列表
        QFilter boardfilter = new QFilter("model", "=", dmModelId);
        boardfilter.and("themeanalysis", "=", themeAnlysisId);
        DynamicObject[] boardAnlysisList = BusinessDataServiceHelper.load("far_themeanalysisboard", "id,name,number,viewdata,sequence", new QFilter[]{boardfilter});
        if(boardAnlysisList.length == 0){
            return false;
        }
        List<Long> deleteIdList =  new ArrayList<>(5);
        List<DynamicObject> saveBoardList =  new ArrayList<>(10);
        // The sequence counts only matched pages, so numbering follows the posted order without
        // gaps: posting [A, X, B] where X is unknown gives A=1 and B=2.
        int sequence = 0;
        for(Object page : themePageListObject){
            JSONObject pageObject = (JSONObject)page;
            String boardId = pageObject.getString("id");
            DynamicObject findBoard = Arrays.stream(boardAnlysisList).filter(x -> Objects.equals(x.getString("id"), boardId)).findAny().orElse(null);
            if(Objects.nonNull(findBoard)){
                sequence++;
                findBoard.set("name", pageObject.getString("name"));
                // Every matched page must carry data_init, since its JSON text becomes the board's
                // stored viewdata.
                findBoard.set("viewdata",pageObject.getJSONObject("data_init").toJSONString());
                findBoard.set("sequence", sequence);
                saveBoardList.add(findBoard);
            }
        }
        // Second pass: any stored board that was not matched by a posted page is queued for
        // deletion.
        for(DynamicObject board : boardAnlysisList){
            String boardId = board.getString("id");
            DynamicObject findBoard = saveBoardList.stream().filter(x -> Objects.equals(x.getString("id"), boardId)).findAny().orElse(null);
            if(Objects.isNull(findBoard)){
                deleteIdList.add(LongUtil.toLong(boardId));
            }
        }

        // Deletes, board saves and the theme save share one transaction, so a failure in any step
        // rolls back all of them before it is rethrown as KDBizException.
        try (TXHandle tx = TX.required()) {
            try {
                if(deleteIdList.size() > 0){
                    DeleteServiceHelper.delete("far_themeanalysisboard", new QFilter[] { new QFilter("id", "in", deleteIdList) });
                }
                if(saveBoardList.size() > 0){
                    SaveServiceHelper.save(saveBoardList.toArray(new DynamicObject[0]));
                }
                //保存主题
                SaveServiceHelper.save(new DynamicObject[]{themeAnlysis});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        return true;
    }

    /**
     * 保存章节页面信息数据
     */
    public static boolean save(Long dmModelId, Long chapterId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        JSONObject queryConfig = jsonObject.getJSONObject("queryConfig");
        JSONArray itemList = jsonObject.getJSONArray("itemList");
        // 章节
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
        // Ids of the modules linked before the save, with unset references (0) and duplicates
        // removed; each of them is deleted later, whether or not it is posted again.
        List<Long> moduleIds = chapterModules.stream().map(e -> e.getLong("module.id")).filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList());
        // 模板
        DynamicObject template = BusinessDataServiceHelper.loadSingle(chapter.getLong("template.id"), "fidm_template");
        // 移除的组件列表
        List<Long> deleteModules =  new ArrayList<>(10);
        // 保存的组件列表
        List<DynamicObject> saveModules =  new ArrayList<>(10);
        // 清空章节关联的组件
        chapterModules.clear();
        // 生成返回组件的数据
        for (Object item : itemList){
            JSONObject itemObject = (JSONObject)item;
            saveToModule(deleteModules, chapterModules, saveModules, itemObject);
        }
        // 生成过滤器的数据
        saveToModule(deleteModules, chapterModules, saveModules, queryConfig);
        // 生成页面配置的数据
        saveToModule(deleteModules, chapterModules, saveModules, pageConfig);
        // 生成模板的数据
        template.set("modifier", RequestContext.get().getCurrUserId());
        template.set("modifytime", TimeServiceHelper.now());

        if(saveModules.size() > 0) {
            // Posted ids join the delete list, so a module that keeps its id is deleted and then
            // inserted fresh, while an old module that was not posted again is just deleted.
            moduleIds.addAll(saveModules.stream().map(e -> e.getLong("id")).filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList()));
            moduleIds = moduleIds.stream().distinct().collect(Collectors.toList());
        }
        try (TXHandle tx = TX.required()) {
            try {
                //删除组件
                if(moduleIds.size() > 0){
                    DeleteServiceHelper.delete("fidm_modulerepository", new QFilter[] { new QFilter("id", "in", moduleIds) });
                }
                //保存组件
                SaveServiceHelper.save(saveModules.toArray(new DynamicObject[0]));
                //保存章节
                SaveServiceHelper.save(new DynamicObject[]{chapter});
                //保存模板
                SaveServiceHelper.save(new DynamicObject[]{template});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        return true;
    }

    /**
     * 生成组件的数据
     *
     * @param deleteModules  移除的组件列表
     * @param chapterModules 章节关联组件列表
     * @param saveModules    保存的组件列表
     * @param itemObject     字段数据
     */
    public static void saveToModule(List<Long> deleteModules, DynamicObjectCollection chapterModules, List<DynamicObject> saveModules, JSONObject itemObject) {
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        module.set("id", itemObject.getString("id"));
        module.set("number", itemObject.getString("number"));
        module.set("name", itemObject.getString("name"));
        module.set("type", ModuleEnum.getModuleByNumber(itemObject.getString("type")).getType());
        module.set("datasetid", getDatasetId(itemObject));
        module.set("scope", "2");
        module.set("properties", itemObject.toJSONString());
        deleteModules.add(itemObject.getLong("id"));

        DynamicObject dyn = new DynamicObject(chapterModules.getDynamicObjectType());
        dyn.set("module", itemObject.getString("id"));
        dyn.set("key", "");
        dyn.set("id", GlobalIdUtil.genGlobalLongId());
        chapterModules.add(dyn);

        saveModules.add(module);
    }

    /**
     * 个性化过滤器（F7变量),普通变量
     */
    public static Boolean isF7Var(JSONObject itemObject) {
        if((itemObject.get(AnalysisServiceHelper.VARTYPE)) != null){  // 普通变量vartype不为空
            return Boolean.FALSE;
        }else{
            return Boolean.TRUE;
        }
    }

    /**
     * 判断是否需要完善配置
     *
     * @param jsonObject 传递的预览参数对象
     * @param isPreview  是否预览
     * @param eventArgs  预览数据
     * @param isDimList  是否只保存过滤器
     * @return 返回不为空，直接跳转到预览页面
     */
    private static String getResult(JSONObject jsonObject, boolean isPreview, String eventArgs, boolean isDimList) {
        JSONArray dimListObject = jsonObject.getJSONObject("queryConfig").getJSONArray(AnalysisServiceHelper.DIMLIST);
        boolean isNeedSelectWindow = isPreview;
        // 不需要选择默认参数实际弹窗，需要判断是否配置F7,普通变量默认参数配置无法预览
        if (!isNeedSelectWindow) {
            Map<String, Object> memberInfo = Maps.newHashMapWithExpectedSize(10);
            Map<String, String> varInfo = Maps.newHashMapWithExpectedSize(4);
            Map<String, JSONObject> dimVarInfo = Maps.newHashMapWithExpectedSize(4);
            if (dimListObject.size() > 0) {
                for (Object item : dimListObject) {
                    JSONObject itemObject = (JSONObject) item;
                    // 默认参数配置
                    JSONObject memberObject = itemObject.getJSONObject("member");
                    if (isF7Var(itemObject)) {
                        if (Objects.isNull(memberObject)) {
                            isNeedSelectWindow = true;
                        } else {
                            Map<String, Object> member = Maps.newHashMapWithExpectedSize(3);
                            member.put("id", memberObject.getString("id"));
                            member.put("number", memberObject.getString("number"));
                            member.put("name", memberObject.getString("name"));
                            // Example: an entry with shortNumber "Entity" and member {id:"7",
                            // number:"E01", name:"HQ"} becomes memberInfo["Entity"] = {id:"7",
                            // number:"E01", name:"HQ"}; any other member fields are dropped.
                            memberInfo.put(itemObject.getString("shortNumber"), member);
                        }
                    } else {
                        String dimId = itemObject.getString(AnalysisServiceHelper.DIMID);
                        String varNum = itemObject.getString("number");
                        String defaultValue = itemObject.getString("defaultvalue");
                        if (Objects.nonNull(dimId)) {
                            dimVarInfo.put(varNum, itemObject);
                        } else {
                            // Keyed by variable number, so two entries with the same number keep
                            // only the later default value.
                            varInfo.put(varNum, defaultValue);
                        }
                    }
                }
            }
            // Variable maps are added only when non-empty, because previewResult merges defaults
            // only when one of these two keys is present.
            if (!isNeedSelectWindow) {
                if (varInfo.size() > 0) {
                    memberInfo.put(AnalysisServiceHelper.VARINFO, varInfo);
                }
                if (dimVarInfo.size() > 0) {
                    memberInfo.put(AnalysisServiceHelper.DIMVARINFO, dimVarInfo);
                }
                return previewResult(eventArgs, memberInfo);
            } else {
                if(isDimList && isNeedSelectWindow){
                    return "emptydimmember";
                }
            }
        }
        return "";
    }

    /**
     * 判断是否需要完善配置
     * @param jsonObject 传递的预览参数对象
     * @param isPreview 是否预览
     * @param eventArgs 预览数据
     * @return 返回不为空，直接跳转到预览页面
     */
    public static String getPreviwResult(JSONObject jsonObject, boolean isPreview, String eventArgs) {
        return getResult(jsonObject, isPreview, eventArgs, false);
    }

    /**
     * 判断是否需要完善配置
     *
     * @param jsonObject 传递的预览参数对象
     * @param eventArgs  预览数据
     * @return 返回不为空，直接跳转到预览页面
     */
    private static String getDimListResult(JSONObject jsonObject, String eventArgs) {
        return getResult(jsonObject, false, eventArgs, true);
    }

    /**
     * 预览选择，弹出表单，加载真实数据，用于预览选择按钮使用
     */
    public static String previewSelect(AbstractFormPlugin plugin, Long dmModelId, Long modelId, String pageId, Long templateId) {
        Long defaultChapterId = getDefaultChapterId(dmModelId,templateId);
        Map<String, Object> dataInit = getDataInit(dmModelId, modelId, defaultChapterId, false);
        List<JSONObject> itemList = (List<JSONObject>)dataInit.get("itemList");
        for (Object o : itemList) {
            JSONObject item = (JSONObject) o;
            JSONObject dataSet = item.getJSONObject("dataset");
            if(Objects.nonNull(dataSet) && !dataSet.isEmpty()){
                if(StringUtils.isEmpty(dataSet.getString("id"))){
                    throw new KDBizException(ResManager.loadKDString("当前看板存在没有选择数据集的组件，请先编辑再预览。", "AnalysisServiceHelper_13", "epm-far-formplugin"));
                }
            }
        }
        // "normal" is the marker convertModelId treats as "no module key", so it falls back to
        // model id 0.
        dataInit.put("primaryKey","normal");
        return previewList(plugin, dmModelId, pageId, JSON.toJSONString(dataInit),true);
    }

    /**
     * 预览组件，弹出表单，加载真实数据
     * @param plugin        页面对象
     * @param dmModelId     模型ID
     * @param pageId        页面ID
     * @param eventArgs     过滤器默认参数参数
     * @param isPreview     是否需要过滤器配置
     */
    public static String preview(AbstractFormPlugin plugin, Long dmModelId, String pageId, String eventArgs, boolean isPreview) {
        // Plain preview with no preview source; with isPreview false it may return preview JSON
        // directly instead of opening a form.
        return previewDesign(plugin, dmModelId, pageId, eventArgs, isPreview,"far_preview_config","");
    }

    /**
     * 预览组件，弹出表单，加载真实数据（分析设计器中使用）
     * @param plugin        页面对象
     * @param dmModelId     模型ID
     * @param pageId        页面ID
     * @param eventArgs     过滤器默认参数参数
     * @param isNeedSelectWindow     是否需要过滤器配置
     */
    public static String previewList(AbstractFormPlugin plugin, Long dmModelId, String pageId, String eventArgs, boolean isNeedSelectWindow) {
        // Designer-list preview: same flow as preview, but the DESIGNANALYSIS source name is
        // passed along to the preview form.
        return previewDesign(plugin, dmModelId, pageId, eventArgs, isNeedSelectWindow,"far_preview_config", DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
    }

    /**
     * 点击查询
     * @param eventArgs     过滤器默认参数参数
     */
    public static String doSearch(String eventArgs) {
        return searchDimList(eventArgs);
    }

    /**
     * 点击查询
     * @param eventArgs     过滤器默认参数参数
     */
    private static String searchDimList(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String previewResult = getDimListResult(jsonObject, eventArgs);
        if (StringUtils.isNotEmpty(previewResult)) {
            return previewResult;
        }
        return "";
    }

    /**
     * 预览组件，弹出表单，加载真实数据
     * @param plugin        页面对象
     * @param dmModelId     模型ID
     * @param pageId        页面ID
     * @param eventArgs     过滤器默认参数参数
     * @param isNeedSelectWindow     是否需要过滤器配置
     * @param formId         关闭回调的标识
     */
    public static String previewDesign(AbstractFormPlugin plugin, Long dmModelId, String pageId, String eventArgs, boolean isNeedSelectWindow, String formId, String previewSource) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String previewResult = getPreviwResult(jsonObject,isNeedSelectWindow,eventArgs);
        if( StringUtils.isNotEmpty(previewResult)){
            return previewResult;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("modelId", dmModelId);
        params.put("previewData", eventArgs);
        if(StringUtils.isNotEmpty(previewSource)){
            params.put("previewsource",DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
        }
        params.put("chapterId", jsonObject.get("chapterId"));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_preview_config");
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(pageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
        return "";
    }

    /**
     * 只进行数据集取数，查询默认参数
     */
    public static String previewResult(String eventArgs, Map<String, Object> memberSource) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListObject = jsonObject.getJSONArray("itemList");
        // 检查数据源的值
        boolean notSelectDefaultParam = false;
        // Every value in memberSource is cast to Map; a dimension saved by getDefaultparamData
        // without a member maps to null here and triggers the error on all dataset items.
        for(Map.Entry<String, Object> entry : memberSource.entrySet()){
            Map<String, Object> memberMap = (Map<String, Object>)entry.getValue();
            if(Objects.isNull(memberMap)){
                notSelectDefaultParam = true;
            }
        }
        for (Object item : itemListObject) {
            JSONObject itemObject = (JSONObject) item;
            JSONObject datasetObject = itemObject.getJSONObject("dataset");
            if(Objects.nonNull(datasetObject)){
                if(notSelectDefaultParam) {
                    Map<String, Object> error =   new HashMap<>();
                    error.put("msg",ResManager.loadKDString("请设置默认的维度成员。", "AnalysisServiceHelper_6", "epm-far-formplugin"));
                    itemObject.put("error", error);
                }else {
                    itemObject.remove("data");
                }
            }
        }
        JSONArray dimList = jsonObject.getJSONObject("queryConfig").getJSONArray(AnalysisServiceHelper.DIMLIST);
        // Only inside this block are members by shortNumber applied too, so a memberSource holding
        // nothing but shortNumber keys, like a stored defaultparam, leaves the filter list
        // unchanged.
        if (Objects.nonNull(memberSource.get(AnalysisServiceHelper.VARINFO)) || Objects.nonNull(memberSource.get(AnalysisServiceHelper.DIMVARINFO))) {
            Map<String, String> varInfo = (Map<String, String>) memberSource.get(AnalysisServiceHelper.VARINFO);
            Map<String, JSONObject> dimVarInfo = (Map<String, JSONObject>) memberSource.get(AnalysisServiceHelper.DIMVARINFO);
            if (Objects.nonNull(dimList)) {
                dimList.forEach(dim -> {
                    JSONObject dimObject = (JSONObject) dim;
                    String globalNum = dimObject.getString("number");
                    // Entries are matched by "number" for variables, and by "shortNumber" further
                    // down for dimension members.
                    if (Objects.nonNull(varInfo) && Objects.nonNull(varInfo.get(globalNum))) {
                        dimObject.put("defaultvalue", varInfo.get(globalNum));
                    }
                    if (Objects.nonNull(dimVarInfo) && Objects.nonNull(dimVarInfo.get(globalNum))) {
                        JSONObject dimVarObject = dimVarInfo.get(globalNum);
                        String memeberName = dimVarObject.getString("membername");
                        String memberNumber = dimVarObject.getString("membernum");
                        String defaultValue = dimVarObject.getString("defaultvalue");
                        JSONObject member = (JSONObject) dimVarObject.get("member");
                        dimObject.put("membername", memeberName);
                        dimObject.put("membernum", memberNumber);
                        dimObject.put("defaultvalue", defaultValue);
                        dimObject.put("member", member);
                    }
                    String shortNumber = dimObject.getString("shortNumber");
                    // A member keyed by shortNumber is applied last, so it overrides a member
                    // copied from DIMVARINFO for the same entry.
                    if (Objects.nonNull(memberSource.get(shortNumber))) {
                        dimObject.put("member", memberSource.get(shortNumber));
                    }
                });
            }
        }
        jsonObject.put("i18n", getI18n());
        jsonObject.put("primaryKey",jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }

    /**
     * Same filter merging as previewResult, used for theme boards; items keep their data and are
     * never flagged, even when memberSource holds nulls.
     */
    public static String previewThemeResult(String eventArgs, Map<String, Object> memberSource) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray dimList = jsonObject.getJSONObject("queryConfig").getJSONArray(AnalysisServiceHelper.DIMLIST);
        if (Objects.nonNull(memberSource.get(AnalysisServiceHelper.VARINFO)) || Objects.nonNull(memberSource.get(AnalysisServiceHelper.DIMVARINFO))) {
            Map<String, String> varInfo = (Map<String, String>) memberSource.get(AnalysisServiceHelper.VARINFO);
            Map<String, JSONObject> dimVarInfo = (Map<String, JSONObject>) memberSource.get(AnalysisServiceHelper.DIMVARINFO);
            if (Objects.nonNull(dimList)) {
                dimList.forEach(dim -> {
                    JSONObject dimObject = (JSONObject) dim;
                    String globalNum = dimObject.getString("number");
                    if (Objects.nonNull(varInfo) && Objects.nonNull(varInfo.get(globalNum))) {
                        dimObject.put("defaultvalue", varInfo.get(globalNum));
                    }
                    if (Objects.nonNull(dimVarInfo) && Objects.nonNull(dimVarInfo.get(globalNum))) {
                        JSONObject dimVarObject = dimVarInfo.get(globalNum);
                        String memeberName = dimVarObject.getString("membername");
                        String memberNumber = dimVarObject.getString("membernum");
                        String defaultValue = dimVarObject.getString("defaultvalue");
                        JSONObject member = (JSONObject) dimVarObject.get("member");
                        dimObject.put("membername", memeberName);
                        dimObject.put("membernum", memberNumber);
                        dimObject.put("defaultvalue", defaultValue);
                        dimObject.put("member", member);
                    }
                    String shortNumber = dimObject.getString("shortNumber");
                    if (Objects.nonNull(memberSource.get(shortNumber))) {
                        dimObject.put("member", memberSource.get(shortNumber));
                    }
                });
            }
        }
        jsonObject.put("i18n", getI18n());
        jsonObject.put("primaryKey",jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }

    /**
     * 单个报表切片组件和模块的预览
     * @param plugin        页面对象
     * @param dmModelId     模型ID
     * @param modelId       模型设计器ID
     * @param pageId        页面ID
     * @param moduleId      组件ID
     */
    public static String previewModule(AbstractFormPlugin plugin, Long dmModelId, Long modelId, String pageId, Long moduleId) {
        Map<String, Object> dataInit = getMoudleDataInit(dmModelId, modelId, moduleId);
        dataInit.put("primaryKey","normal");
        return openPreviewParamView(plugin, dmModelId, pageId, JSON.toJSONString(dataInit), DynamicControlSourceEnum.MODULEANALYSIS.getSourceName());
    }

    /**
     * Default page config, the module's items and a default query config with an empty dimList;
     * unlike getDataInit, there is no chapterId key.
     */
    public static Map<String, Object> getMoudleDataInit(Long dmModelId,Long modelId, Long moduleId){
        Object pageConfig = getDefaultPageConfig();
        List<JSONObject> realModules = Lists.newArrayListWithCapacity(1);
        JSONObject queryConfig = setItemListAndQueryConfig(dmModelId, modelId, moduleId, realModules);

        Map<String, Object> result = Maps.newHashMapWithExpectedSize(5);
        result.put("pageConfig", pageConfig);
        result.put("queryConfig", queryConfig);
        result.put("itemList", realModules);
        return result;
    }

    /**
     * 单个报表切片组件的预览，如果包含数据集，只查默认参数，不进行取数逻辑
     */
    public static String previewModuleResult(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListObject = jsonObject.getJSONArray("itemList");
        if(Objects.nonNull(itemListObject)){
            for (Object item : itemListObject) {
                JSONObject itemObject = (JSONObject) item;
                JSONObject datasetObject = itemObject.getJSONObject("dataset");
                if(Objects.nonNull(datasetObject)){
                    itemObject.remove("data");
                }
            }
        }
        jsonObject.put("i18n", getI18n());
        jsonObject.put("primaryKey",jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }

    /**
     * 单个报表切片组件和模块_组件们的预览的数据判断
     * @param plugin        页面对象
     * @param dmModelId     模型ID
     * @param pageId        页面ID
     * @param eventArgs     过滤器默认参数参数
     */
    public static String openPreviewParamView(AbstractFormPlugin plugin, Long dmModelId, String pageId, String eventArgs, String previewSource) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListInfo = jsonObject.getJSONArray("itemList");
        JSONObject itemList = null;
        if (Objects.nonNull(itemListInfo)) {
            itemList = (JSONObject) itemListInfo.get(0);
        }
        if (itemList == null) {
            itemList = jsonObject.getJSONObject("item");
        }

        JSONArray dimList = jsonObject.getJSONObject("queryConfig").getJSONArray(AnalysisServiceHelper.DIMLIST);
        JSONObject dataSet = itemList.getJSONObject("dataset");
        List<Map<String, Object>> variableList = Lists.newArrayListWithCapacity(4);

        Long dataSetId = null;
        if (Objects.nonNull(dataSet)) {
            // Entries already in the list are removed first, so the rebuilt list holds only the
            // dataset's variables and dimension parameters.
            dimList.clear();
            addDimListVarInfo(dataSet, dmModelId, dimList);

            dataSetId = dataSet.getLong("id");
            Boolean isISC = Boolean.FALSE;
            // Only the dataSrcType value "isc_metadata_schema" switches variable lookup into ISC
            // mode.
            if(Objects.nonNull(dataSet.getString("dataSrcType")) && "isc_metadata_schema".equals(dataSet.getString("dataSrcType")) ){
                isISC=Boolean.TRUE;
            }
            DatasetVarAndDim result = DatasetServiceHelper.getVarAndDimVar(dmModelId.longValue(), dataSetId.longValue(), 0L, true,isISC);
            variableList = result.getVariableList();
        }
        if (dimList.isEmpty() && variableList.isEmpty()) {
            // This direct path formats the original eventArgs, not the rebuilt jsonObject, so the
            // rebuilt filter list is used only when the form opens.
            return previewModuleResult(moduleStyleRest(eventArgs));
        }

        setModulePreviewForm(dmModelId, variableList, jsonObject, plugin, pageId, previewSource, dataSetId);
        return "";
    }

    /**
     * Appends to dimList the dataset's variables (queried with chapter 0), reshaped as global
     * variables for the model's underlying modelId, followed by every entry of the dataset's
     * dimParams. Variables always come before dimension parameters. The dataset JSON must contain
     * a dimParams array.
     */
    private static void addDimListVarInfo(JSONObject dataSet, Long dmModelId, JSONArray dimList) {
        Long dataSetId = dataSet.getLong("id");
        DynamicObject[] dynamicObjectCollection = DatasetServiceHelper.queryDatasetVariable(dataSetId, null, 0L);
        if(dynamicObjectCollection != null  && dynamicObjectCollection.length > 0) {
            ModelInfo dmmodel = new ModelStrategyEx(dmModelId).getModel().getModelInfo();

            if(Objects.nonNull(dmmodel)) {
                Long modelId = dmmodel.getModelId();
                // The rows are wrapped in a collection because setVarStructure expects a
                // DynamicObjectCollection; addAll returns true here, since at least one row was
                // found.
                DynamicObjectCollection newDynamicObjectCollection = new DynamicObjectCollection();
                boolean existCollection = newDynamicObjectCollection.addAll(Arrays.asList(dynamicObjectCollection));
                if(existCollection){
                    List<Map<String,String>> sourceData = AnalysisVariableHelper.setVarStructure(newDynamicObjectCollection,modelId, AnalysisVariableHelper.VariableType.GLOBAL.getType());
                    List<Map<String, Object>> dimVarList = AnalysisDesignVarsHelper.buildCommonVarParams(sourceData, modelId);
                    dimVarList.forEach(divVar -> dimList.add(divVar));
                }
            }
        }
        if (dataSet.getJSONArray("dimParams").size() > 0) {
            dataSet.getJSONArray("dimParams").forEach(dataset -> {
                JSONObject dateSetObject = (JSONObject) dataset;
                dimList.add(dateSetObject);
            });
        }
    }

    /**
     * Reads the dataset id and its source model id from the given row and returns that dataset's
     * dimension list with member names.
     */
    public static Object singleDatasetResolve( DynamicObject singleDB){
        Long datasetSrcModelId = singleDB.getLong("datasrcid");
        Long datasetId = singleDB.getLong("dataset.id");
        DatasetServiceHelper dsHelper = new DatasetServiceHelper();
        List<Map<String, Object>> sourceColumnMapList = dsHelper.getDimListWithMemberName(datasetId, true,  datasetSrcModelId);
        return sourceColumnMapList;
    }



    /**
     * 调用预览，打开真实数据表单
     * @param dmModelId     模型ID
     * @param jsonObject    保存的真实数据集
     * @param plugin        主页面
     * @param pageId        父页面ID
     */
    private static void setModulePreviewForm(Long dmModelId, List<Map<String, Object>> variableList, JSONObject jsonObject, AbstractFormPlugin plugin, String pageId,String previewSource,Long datasetId) {
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", dmModelId);
        params.put("previewData", SerializationUtils.toJsonString(jsonObject));
        params.put("variablelist", variableList);
        params.put("previewsource",previewSource);
        params.put("dataset_id",datasetId);
        params.put("chapterId", jsonObject.get("chapterId"));

        String formId = "far_preview_config";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(pageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);

    }

    /**
     * Recomputes one posted item: old "data" is always removed. With a dataset,
     * getPreviewDataSetInfo supplies either "errorMsg", which becomes the item's error, or clears
     * a previous error; returned "data" is attached in both cases. Items without a dataset come
     * back without data and with any earlier error unchanged. The posted item object itself is
     * modified and returned.
     */
    public static JSONObject moduleCalcute(Long dmModelId, String eventArgs, AnalysisDataHandler anaLysisDataHandler){
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        Map<String, Object> error = new HashMap<>();
        itemObject.remove("data");
        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        if(Objects.nonNull(datasetObject)) {
            Map<String, Object> dataMap = AnalysisCalcHelper.getPreviewDataSetInfo(dmModelId, jsonObject,anaLysisDataHandler);
            if (dataMap.containsKey("errorMsg")) {
                error.put("msg", dataMap.get("errorMsg").toString());
            }else{
                itemObject.remove("error");
            }
            if(dataMap.containsKey("data")) {
                itemObject.put("data",dataMap.get("data"));
            }
        }
        if(error.size() > 0) {
            itemObject.put("error",error);
        }
        return itemObject;
    }

    /**
     * 打开预览窗口界面
     * @param plugin        页面
     * @param dmModelId     模型ID
     * @param previewResult 预览数据
     */
    public static void previewWindow(AbstractFormPlugin plugin, Long dmModelId, String previewResult, Long templateId) {
        JSONObject queryConfig = JSONObject.parseObject(previewResult).getJSONObject("queryConfig");
        if(Objects.nonNull(queryConfig)) {
            Long defaultChapterId = getDefaultChapterId(dmModelId,templateId);
            JSONArray dimListObject = queryConfig.getJSONArray(AnalysisServiceHelper.DIMLIST);
            for (Object dim : dimListObject) {
                JSONObject dimObject = (JSONObject) dim;
                String shortNumber = dimObject.getString("shortNumber");
                JSONObject memberObject = dimObject.getJSONObject("member");
                // The empty map makes saveDesginDefaultParam remove the dimension's stored member
                // rather than keep an old one.
                Map<String, Object> memberMap = Collections.EMPTY_MAP;
                if(Objects.nonNull(memberObject)){
                    memberMap = SerializationUtils.fromJsonString(memberObject.toJSONString(), Map.class);
                }
                saveDesginDefaultParam(dmModelId,defaultChapterId, shortNumber, memberMap);
            }
        }

        String formId = "far_analysispreviewresult";
        IFormView parentView = plugin.getView().getParentView();
        // A fresh global id in the page id means each preview opens its own tab rather than
        // reusing an earlier one.
        String newPageId = GlobalIdUtil.genGlobalLongId() + "_" + formId;
        Map<String, Object> customParams = new HashMap<>(8);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("previewResultStr", previewResult);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadKDString("预览",  "AnalysisServiceHelper_0", "epm-far-formplugin"));
        formShowParameter.setPageId(newPageId);
        if (parentView != null) {
            parentView.showForm(formShowParameter);
            plugin.getView().sendFormAction(parentView);
        }
    }

    /**
     * 单独组件的预览
     * @param plugin        页面
     * @param dmModelId     模型ID
     * @param previewResult 预览数据
     */
    public static void openPreviewModuleView(AbstractFormPlugin plugin, Long dmModelId, String previewResult, String scope) {

        String formId = "far_module_preview";
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(4);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCustomParam("dmmodelid", dmModelId);

        JSONObject jsonObject = JSONObject.parseObject(previewResult);
        JSONArray modules = jsonObject.getJSONArray("itemList");
        JSONObject module = new JSONObject();
        if (modules.size() == 1) {
            module = (JSONObject) modules.get(0);
        } else {
            for (Object o : modules) {
                if (o instanceof JSONObject && "0".equals(((JSONObject) o).get("pid"))) {
                    module = (JSONObject) o;
                    break;
                }
            }
        }
        String moduleType = module.getString("type");
        if ("10".equals(moduleType)) {
            throw new KDBizException(ResManager.loadKDString("报表切片类型组件无法预览。", "AnalysisServiceHelper_11", "epm-far-formplugin"));
        }

        if (Objects.isNull(module.get("h")) || Objects.isNull(module.get("w"))) {
            throw new KDBizException(ResManager.loadKDString("当前组件不支持预览。", "AnalysisServiceHelper_12", "epm-far-formplugin"));
        }
        // Copies the first item's CGTheme into pageConfig so the preview page uses the module's
        // theme.
        addModuleCGTheme(jsonObject, modules, CardType.MODULE.getType());

        formShowParameter.setCustomParam("previewResultStr", JSONObject.toJSONString(jsonObject));
        Integer minHeight = (Integer) module.get("h");
        minHeight = minHeight + 56;
        Integer minWidth = (Integer) module.get("w");
        minWidth = minWidth + 18;

        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight(minHeight + "px");
        inlineStyleCss.setWidth(minWidth + "px");
        formShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("组件预览",  "AnalysisServiceHelper_9", "epm-far-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 点击单个选择F7的结果
     */
    public static Object dsF7Result(Long dmModelId, Long modelId, Long chapterId, DynamicObject newVaule, String primaryKey){
        if(!Objects.nonNull(newVaule)){
            return null;
        }
        Long datasetId = newVaule.getLong("id");
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId,"fidm_dataset");
        if(dataset == null) {
            return null;
        }
        String type = dataset.getString("type");
        List<Map<String, Object>> columnList = Lists.newArrayListWithExpectedSize(10);
        List<Map<String, Object>> dimParamList = Lists.newArrayListWithExpectedSize(10);
        List<Map<String, Object>> variableList =  Lists.newArrayListWithExpectedSize(10);

        //查询metadata数据集的维度.
        Boolean isMetadataSet = DatasetUtil.isMetadataDataSet(datasetId);
        if(isMetadataSet ){
            columnList = DatasetUtil.getColumnsByCustom(datasetId);
        }else {
            //检查公式表达式
            DatasetExpressionHelper.checkExpression(dmModelId,datasetId);
            if ("2".equals(type)) {
                columnList = DatasetFilterHelper.invokeDatasetFilterColumn(dmModelId, datasetId);
                // Filter columns are keyed by their number, so the designer identifies each column
                // by number.
                columnList.forEach(m -> m.put("id", m.get("number").toString()));
            }

            List<Map<String, Object>> dimList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);

            DatasetVarAndDim varAndDimResult = DatasetServiceHelper.getVarAndDimVar(dmModelId.longValue(), datasetId.longValue(), chapterId.longValue(), false);
            List<Map<String, Object>> varSourceList = varAndDimResult.getVariableList();
            List<String> curShortNumberList = varAndDimResult.getCurShortNumberList();
            List<String> cursShortNumberList = varAndDimResult.getCursShortNumberList();
            //数据集变量成员组织
            for (Map<String, Object> varObject : varSourceList) {
                // modifyvalue is reset to null so the designer starts every variable without a
                // user-modified value.
                varObject.put("modifyvalue", null);
                if (varObject.get("valuetype").equals(DmVariableTypeEnum.DIM.getIndex())) {
                    // A dimension variable is linked to the model dimension whose id equals its
                    // disc_dim, and falls back to the first dimension of the model's list when
                    // none matches.
                    Map<String, Object> findDim = dimList.stream().filter(m -> m.get("id").equals(varObject.get("disc_dim"))).findAny().orElse(null);
                    if (Objects.nonNull(findDim)) {
                        varObject.put("dim", findDim);
                    } else {
                        varObject.put("dim", dimList.get(0));
                    }
                    Map<String, Object> dim = (Map<String, Object>) varObject.get("dim");
                    if (Objects.nonNull(dim)) {
                        varObject.put("dimShortNumber", dim.get("shortNumber"));
                    }
                }
                List<Map<String, Object>> entryentity = new ArrayList<>();
                if (Objects.nonNull(varObject.get("entryentity"))) {
                    for (DynamicObject entry : (DynamicObjectCollection) varObject.get("entryentity")) {
                        Map<String, Object> newItem = new HashMap<>(3);
                        newItem.put("id",  entry.getString("id"));
                        // Enum number and name are stored as multilingual strings; only the value
                        // for the current language is sent.
                        newItem.put("enum_number",  new LocaleString(entry.getString("enum_number")).getLocaleValue());
                        newItem.put("enum_name",  new LocaleString(entry.getString("enum_name")).getLocaleValue());
                        entryentity.add(newItem);
                    }
                    varObject.put("entryentity", entryentity);
                }
                variableList.add(varObject);
            }

            for (String shortNumber : curShortNumberList) {
                // Short numbers match case-insensitively; dimensions the dataset uses directly
                // start with an empty member map, ready for the user to choose a default.
                Map<String, Object> findDim = dimList.stream().filter(m -> shortNumber.equalsIgnoreCase(m.get("shortNumber").toString())).findAny().orElse(null);
                if (Objects.nonNull(findDim)) {
                    findDim.put("member", new LinkedHashMap<>(1));
                    dimParamList.add(findDim);
                }
            }

            // 简单的超级维度
            for (String shortNumber : cursShortNumberList) {
                // These dimensions start with an empty members list and isDim "2", which separates
                // them from the single-member entries above.
                Map<String, Object> findDim = dimList.stream().filter(m -> shortNumber.equalsIgnoreCase(m.get("shortNumber").toString())).findAny().orElse(null);
                if (Objects.nonNull(findDim)) {
                    findDim.put("members", new ArrayList<>(0));
                    findDim.put("isDim", "2");
                    dimParamList.add(findDim);
                }
            }
        }

        JSONObject dataObj = new JSONObject();
        dataObj.put("id",newVaule.getString("id"));
        dataObj.put("name",newVaule.getString("name"));
        dataObj.put("number",newVaule.getString("number"));
        dataObj.put("type",type);
        dataObj.put("columns",columnList);
        dataObj.put("varParams",variableList);
        dataObj.put("dimParams",dimParamList);
        dataObj.put("datesetFilterItems",new ArrayList<>());
        //单数据集
        if(!"3".equals(type)){
            DynamicObject discModel = dataset.getDynamicObject("discmodel");
            String dataSrcType = DatasetServiceHelper.getDataSourceTypeOfSingleDS(datasetId.longValue(), discModel);
            dataObj.put("dataSrcType",dataSrcType);
        }

        return AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_DS_F7_RESULT,dataObj,primaryKey);
    }

    /**
     * 设计器，选择数据集公式的页面返回时的结果
     * @param newValue      新值
     * @param primaryKey    主键
     * @param cache           缓存标签
     * @param discModelId      模型ID
     */
    public static Object datasetFormulaResult(DynamicObject newValue, String primaryKey,String cache, Long discModelId){
        if(!Objects.nonNull(newValue)){
            return null;
        }
        // 这样做的目的是qf预览时，能够知道是来自那个数据源。
        DynamicObject searchAgainMulDataset = QueryServiceHelper.queryOne(newValue.getDataEntityType().getName(), "single.dataset.id,formulatype", new QFilter[] { new QFilter("id", "=", newValue.getPkValue()) });
        JSONObject dataObj = new JSONObject();
        dataObj.put("id",newValue.getString("id"));
        dataObj.put("name",newValue.getString("name"));
        dataObj.put("number",newValue.getString("number"));
        dataObj.put("formulatype",searchAgainMulDataset.getString("formulatype"));
        if("1".equals(searchAgainMulDataset.getString("formulatype"))){
            String dataSrcType = DatasetServiceHelper.getDataSourceTypeOfSingleDS(searchAgainMulDataset.getLong("single.dataset.id"),discModelId.longValue());
            dataObj.put("dataSrcType",dataSrcType);
        }

        if(StringUtils.isNotBlank(cache)) {
            Map<String, Object> map = SerializationUtils.fromJsonString(cache, Map.class);
            if (map.containsKey("mark")) {
                dataObj.put("mark", map.get("mark"));
            }
        }

        return AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_DATASET_FORMULA_RESULT,dataObj,primaryKey);
    }

    /**
    * 保存组件到组件库
    * @param plugin        页面对象
    * @param dmModelId     模型ID
    * @param pageId        页面ID
    * @param eventArgs     保存模块参数
    */
    public static void saveModule(AbstractBaseFormPlugin plugin, Long dmModelId, String pageId, String eventArgs) {

        Map<String, Object> params = new HashMap<>();
        params.put("modelId", dmModelId);
        params.put("itemJsonData", eventArgs);
        String formId = "far_module_reportity_bak";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(pageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("组件另存为",  "AnalysisServiceHelper_1", "epm-far-formplugin"));
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);

    }

    /**
     * 添加组件库数据到画布
     * @param dmModelId     模型ID
     * @param eventArgs     组件数据
     */
    public static Object moduleAddItem(Long dmModelId, Long chapterId, String eventArgs){
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        Long moduleId = LongUtil.toLong(jsonObject.getString("moduleId"));

        Map<String,Object> module = ModuleServiceHelper.getModule(dmModelId, moduleId);
        if(!Objects.nonNull(module)){
            throw new KDBizException(ResManager.loadKDString("组件不存在", "AnalysisServiceHelper_2", "epm-far-formplugin"));
        }

        JSONObject itemObject = new JSONObject();
        String moduleStr = module.get("properties").toString();

        JSONArray resultJsonArray = new JSONArray();

        if(moduleStr.charAt(0) == '['){
            JSONArray jsonArray = JSON.parseArray(moduleStr);
            Map<String,String> idMap = new HashMap<>();
            for(Object object : jsonArray){
                if(object instanceof JSONObject) {
                    JSONObject jo = (JSONObject)object;
                    resultJsonArray.add(buildItem(jo, jo.getJSONObject("dataset"), chapterId, moduleId, idMap));
                }
            }
            // Remapping runs only after every element has its new id, because a child may come
            // before its parent in the array; a pid of "0" marks a top-level item and is kept.
            resultJsonArray.forEach(a -> {
                JSONObject joa = (JSONObject)a;
                if(!"0".equals(joa.getString("pid"))){
                    joa.put("pid",idMap.get(joa.getString("pid")));
                }
                JSONObject joc = joa.getJSONObject("c");
                if(joc != null){
                    JSONArray lineList = joc.getJSONArray("lineList");
                    if(lineList != null && lineList.size() > 0){
                        lineList.forEach(b -> {
                            JSONObject job = (JSONObject)b;
                            String from = job.getString("from");
                            job.put("from",replaceLineList(job,from,idMap));
                            String to = job.getString("to");
                            job.put("to",replaceLineList(job,to,idMap));
                        });
                    }
                    String currTabId = joc.getString("currTabId");
                    if(currTabId != null && !"".equals(currTabId)){
                        joc.put("currTabId",idMap.get(currTabId));
                    }
                }
            });
            return resultJsonArray;
        }else {
            itemObject = JSON.parseObject(moduleStr);
            return buildItem(itemObject, itemObject.getJSONObject("dataset"), chapterId, moduleId, null);
        }
    }

    /**
     * Uses the last run of digits in the endpoint text as the old id and replaces that substring
     * with the new one: "node_123_left" becomes "node_987_left" when idMap maps "123" to "987".
     * Every occurrence of the digits is replaced. An empty endpoint returns "".
     */
    private static String replaceLineList(JSONObject job, String from,Map<String,String> idMap) {
        if(!"".equals(from)){
            Pattern patternId = Pattern.compile("\\d+");
            Matcher matcherId = patternId.matcher(from);
            String id = "";
            while (matcherId.find()){
                id = matcherId.group();
            }
            return from.replace(id,idMap.get(id));
        }
        return "";
    }

    /**
     * Datasets with a positive id are copied into the chapter, and the item then points at the
     * first copy; a null copy result throws, and an empty one keeps the old dataset id. The item
     * gets a new long id, recorded in idMap when one is given, and a copyfrom note naming the
     * source module.
     */
    private static JSONObject buildItem(JSONObject itemObject, JSONObject datasetObject, Long chapterId, Long moduleId, Map<String,String> idMap) {
        if(Objects.nonNull(datasetObject)) {
            long datasetId = LongUtil.toLong(datasetObject.get("id"));
            if (datasetId > 0) {
                long[] dsList = DatasetServiceHelper.copyChapterDataset(datasetId, chapterId);
                if (Objects.isNull(dsList)) {
                    throw new KDBizException(ResManager.loadKDString("组件不存在", "AnalysisServiceHelper_2", "epm-far-formplugin"));
                } else {
                    if(dsList.length > 0){
                        itemObject.getJSONObject("dataset").put("id", Long.valueOf(dsList[0]).toString());
                    }
                }
            }
        }

        Map<String, Object> copyfrom =  new LinkedHashMap<>(2);
        copyfrom.put("id",moduleId.toString());
        copyfrom.put("type","module");
        String itemId = String.valueOf(ID.genLongId());
        if(idMap != null) {
            idMap.put(itemObject.getString("id"),itemId);
        }
        itemObject.put("id",itemId);
        itemObject.put("copyfrom",copyfrom);
        return itemObject;
    }

    /**
     * Default filter bar: a new global id as a string, name and number "QueryConfig", the
     * query-config type number, the model's fixed dimensions and a visible floating button.
     */
    public static Object getDefaultQueryConfig(Long dmModelId,Long modelId) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("id",Long.valueOf(GlobalIdUtil.genGlobalLongId()).toString());
        dataObj.put("name","QueryConfig");
        dataObj.put("number","QueryConfig");
        dataObj.put("type", ModuleEnum.Analysis_QUERY.getNumber());

        List<Map<String, Object>> dimList = getDimList(dmModelId, modelId);
        dataObj.put(DIMLIST,dimList);
        // 悬浮按钮
        Map<String, Object> floatButton = getDefaultFloatButton();
        dataObj.put("floatButton",floatButton);
        return dataObj;
    }

    /**
     * Keeps only the model dimensions whose lower-cased number is in the fixed list for the
     * model's type, in the order of the source list. For example, "Entity" becomes "entity" and
     * matches BCM_FIXEDDIM for modeltype "1". Other model types yield an empty list. The model
     * must exist in fidm_model.
     */
    public static List<Map<String, Object>> getDimList(Long dmModelId, Long modelId){
        // 再取所有的维度
        List<Map<String, Object>> dimSourceList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);
        List<Map<String, Object>> dimList = Lists.newArrayListWithCapacity(6);

        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId,"fidm_model");
        String modelType = dmmodel.getString("modeltype");
        List<String> defaultDim = Lists.newArrayListWithCapacity(5);
        if("1".equals(modelType)){
            defaultDim = BCM_FIXEDDIM;
        }else if("2".equals(modelType)){
            defaultDim = EPM_FIXEDDIM;
        }

        for (Map<String, Object> dim : dimSourceList) {
            if(Objects.nonNull(dim.get("number"))) {
                String dimNumber = dim.get("number").toString().toLowerCase();
                if (defaultDim.contains(dimNumber)) {
                    dimList.add(dim);
                }
            }
        }
        return dimList;
    }

    /**
     * Default floating button: visible at X 10, Y 500.
     */
    public static Map<String, Object> getDefaultFloatButton() {
        Map<String, Object> floatButton =  Maps.newHashMapWithExpectedSize(4);
        floatButton.put("hidden", false);
        floatButton.put("X", 10);
        floatButton.put("Y", 500);
        return floatButton;
    }

    /**
     * Default page: 1024 by 768, size "2", no background image, background stretched to "100%
     * 100%"; a new id is generated on every call.
     */
    public static Object getDefaultPageConfig() {
        JSONObject dataObj = new JSONObject();
        dataObj.put("id",Long.valueOf(GlobalIdUtil.genGlobalLongId()).toString());
        dataObj.put("name","PageConfig");
        dataObj.put("number","PageConfig");
        dataObj.put("type",ModuleEnum.Analysis_PAGE.getNumber());
        dataObj.put("url","");
        dataObj.put("size","2");
        dataObj.put("width","1024");
        dataObj.put("height","768");
        dataObj.put("backgroundSize","100% 100%");
        return dataObj;
    }

    /**
     * Theme page default: the same base fields as getDefaultPageConfig, plus manual page
     * switching, switchTime 10, tabs at the bottom 40 high, and tab styles that differ only in
     * background colour between normal and selected tabs.
     */
    private static Object getThemeDefaultPageConfig() {
        JSONObject dataObj = new JSONObject();
        dataObj.put("id",Long.valueOf(GlobalIdUtil.genGlobalLongId()).toString());
        dataObj.put("name","PageConfig");
        dataObj.put("number","PageConfig");
        dataObj.put("type",ModuleEnum.Analysis_PAGE.getNumber());
        dataObj.put("url","");
        dataObj.put("size","2");
        dataObj.put("width","1024");
        dataObj.put("height","768");
        dataObj.put("backgroundSize","100% 100%");

        dataObj.put("switchMode","hand");
        dataObj.put("switchTime",10);
        dataObj.put("tabPosition","bottom");
        dataObj.put("tabHeight","40");

        Map<String,Object> tabStyle = new HashMap<>(5);

        tabStyle.put("fontStyle","normal");
        tabStyle.put("fontWeight","normal");
        tabStyle.put("underline","none");
        tabStyle.put("fontSize","16");
        tabStyle.put("foreColor","#000000");
        tabStyle.put("backColor","rgba(211, 203, 183, 0.5)");
        dataObj.put("tabStyle",tabStyle);

        Map<String,Object> selectedTabStyle = new HashMap<>(5);

        selectedTabStyle.put("fontStyle","normal");
        selectedTabStyle.put("fontWeight","normal");
        selectedTabStyle.put("underline","none");
        selectedTabStyle.put("fontSize","16");
        selectedTabStyle.put("foreColor","#000000");
        selectedTabStyle.put("backColor","rgba(255, 255, 255, 1)");
        dataObj.put("selectedTabStyle",selectedTabStyle);

        return dataObj;
    }

    /**
     * Returns {"lang": tag} for the language of the current request; it is attached to most JSON
     * sent to the front end.
     */
    public static Object getI18n() {
        Lang lang = Lang.get();
        JSONObject dataObj = new JSONObject();
        dataObj.put("lang", lang.getLangTag());
        return dataObj;
    }

    /**
     * Returns 0 when the item has no dataset object; otherwise the dataset's id converted by
     * LongUtil.toLong.
     */
    public static Long getDatasetId(JSONObject itemObject){
        Long retVal = 0L;
        JSONObject dataset = itemObject.getJSONObject("dataset");
        if(Objects.nonNull(dataset)){
            retVal = LongUtil.toLong(itemObject.getJSONObject("dataset").getLong("id"));
        }
        return retVal;
    }

    /**
     * Maps each plain dimension filter's shortNumber to its default. A JSONObject entry gives its
     * member, or null when there is none, and that null later makes previewResult flag dataset
     * items. A Map entry gives its "id". Entries that are variables or bound to a dimension are
     * skipped by isDimQueryConfig, as are elements of any other class.
     */
    public static Map<String, Object> getDefaultparamData(JSONArray dimListArray){
        Map<String, Object> dimMemberMap =  new HashMap<>(5);
        for (Object dim : dimListArray) {
            if(dim instanceof JSONObject){
                JSONObject dimObject = (JSONObject)dim;
                if (isDimQueryConfig(dimObject)) {
                    JSONObject memberObject = dimObject.getJSONObject("member");
                    dimMemberMap.put(dimObject.getString("shortNumber"), Objects.isNull(memberObject) ? null : memberObject);
                }
            }else if(dim instanceof Map){
                Map dimMap = (HashMap)dim;
                if(isDimQueryConfig(dimMap)){
                    dimMemberMap.put((String)dimMap.get("shortNumber"), dimMap.get("id"));
                }
            }
        }
        return dimMemberMap;
    }

    /**
     * Prepares module JSON for a standalone preview: the page background turns white and each
     * top-level item (pid "0") moves to x 0, y 48. Divider lines also get a 400 by 150 box and a
     * line width of 600. Nested items keep their positions.
     */
    public static String moduleStyleRest(String newEventArgs){
        JSONObject jsonObject = JSONObject.parseObject(newEventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        pageConfig.put("backgroundColor", "rgba(255, 255, 255, 1)");
        JSONArray modules = jsonObject.getJSONArray("itemList");
        if (Objects.nonNull(modules)) {
            for (Object module : modules) {
                JSONObject m = (JSONObject) module;
                if (!"0".equals(m.get("pid"))) {
                    continue;
                }
                if(StringUtils.equals(m.getString("type"),"analysis_divided_line")){
                    JSONObject c = m.getJSONObject("c");
                    m.put("w", 400);// designWidth
                    m.put("h", 150);// designHeight
                    c.put("lw", 600);
                }
                m.put("x", 0);
                m.put("y", 48);
            }
        }
        return JSONObject.toJSONString(jsonObject);
    }

    /**
     * True only for a dimension filter that is not bound to a variable: valuetype equals the DIM
     * code and there is no dimid. An entry without valuetype is never one.
     */
    public static boolean isDimQueryConfig(JSONObject dimObject){
        Integer valuetype = dimObject.getInteger("valuetype");
        if (Objects.nonNull(valuetype)) {
            String dimId = dimObject.getString("dimid");
            if (valuetype == VariableTypeEnum.DIM.getCode() && Objects.isNull(dimId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Map form of the same test; valuetype is parsed from its text, so 1 and "1" are treated
     * alike.
     */
    public static boolean isDimQueryConfig(Map dimMap){
        if(dimMap.get("valuetype") != null) {
            int valueType = Integer.parseInt(dimMap.get("valuetype").toString());
            String dimId = (String) dimMap.get("dimid");
            if (valueType == VariableTypeEnum.DIM.getCode() && Objects.isNull(dimId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 更新分析看板的状态
     */
    public static void updateDynamicObject(String eventArgs,String formId,String formNum) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject viewQueryConfig = jsonObject.getJSONObject("queryConfig");
        JSONArray viewDimList = viewQueryConfig.getJSONArray(AnalysisServiceHelper.DIMLIST);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(formId),formNum);

        String dbViewData = dynamicObject.getString("viewdata");
        JSONObject dbJsonObject = JSON.parseObject(dbViewData);
        JSONObject dbQueryConfig = dbJsonObject.getJSONObject("queryConfig");
        JSONArray dbDimList = dbQueryConfig.getJSONArray(AnalysisServiceHelper.DIMLIST);
        if(!viewDimList.equals(dbDimList)) {
            dbQueryConfig.remove(AnalysisServiceHelper.DIMLIST);
            dbQueryConfig.put(AnalysisServiceHelper.DIMLIST, viewDimList);
            dynamicObject.set("viewdata", SerializationUtils.toJsonString(dbJsonObject));
            SaveServiceHelper.update(dynamicObject);
        }
    }


    /**
     * Copies the first module's CGTheme into pageConfig, but only for MODULE card type and a
     * non-empty module list.
     */
    public static void addModuleCGTheme(JSONObject jsonObject, JSONArray modules,String type) {
        if (!CardType.MODULE.getType().equals(type) || modules.isEmpty()) {
            return;
        }
        JSONObject module = (JSONObject) modules.get(0);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        //组件预览添加主题
        if (Objects.nonNull(module.getJSONObject("CGTheme"))) {
            pageConfig.put("CGTheme", module.getJSONObject("CGTheme"));
        }
    }

    /**
     * 根据previewData 反解析模型pkid
     * @param previewData 预览数据
     */
    public static Long convertModelId(Object previewData){

        Long dmModelId = 0L;
        Long primaryKey = 0L;
        if(!ObjectUtils.isEmpty(previewData)){
            JSONObject jsonObject = JSON.parseObject(previewData.toString());
            Object chapterId = jsonObject.get("chapterId");
            if (!ObjectUtils.isEmpty(chapterId)) {
                return dmModelId;
            }
            Object primaryKeyData = jsonObject.get("primaryKey");
            if (ObjectUtils.isEmpty(primaryKeyData) || "normal".equals(primaryKeyData)) {
                return dmModelId;
            }
            primaryKey = jsonObject.getLong("primaryKey");
        }
        if(primaryKey != 0L){
            QFBuilder modelBuilder = new QFBuilder("id", "=", primaryKey);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fidm_modulerepository", "id,datasetid", modelBuilder.toArray());
            long model = 0L;
            if (dynamicObject != null) {
                Long datasetid = dynamicObject.getLong("datasetid.id");
                modelBuilder = new QFBuilder("id", "=", datasetid);
                dynamicObject = BusinessDataServiceHelper.loadSingle("fidm_dataset", "id,discmodel", modelBuilder.toArray());
                if (dynamicObject != null) {
                    model = dynamicObject.getLong("discmodel.id");
                }
            }
            if(model != 0L){
                dmModelId = model;
            }
            return dmModelId;
        }
        return dmModelId;
    }

}
