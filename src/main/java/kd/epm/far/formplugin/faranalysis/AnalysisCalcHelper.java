/*
 * Computes the preview result of one analysis component from its dataset. getPreviewDataSetInfo
 * reads item.dataset from the request JSON, fetches source rows through FarDataSet, and hands them
 * to the calculator that CalculateHelper picks for the component type. Before fetching,
 * buildPropertyMap shortens hyphenated axis numbers in the dataset request and records the
 * originals in a change map, so that the originals can be put back later. For non-metadata
 * datasets it also narrows China-map requests, checks dashboard ranges, writes drilling and
 * linkage dimensions into the item, and restores the request. Failures come back as an "errorMsg"
 * entry in the returned map instead of propagating.
 */
package kd.epm.far.formplugin.faranalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.FarDataSet;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.far.calculate.CalculateHelper;
import kd.epm.far.business.far.calculate.ICalculate;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.json.JacksonUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.domain.DrillingData;

/**
 * 计算助手类
 */
public class AnalysisCalcHelper {

    private static final Log log = LogFactory.getLog(AnalysisDesignHelper.class);

    /**
     * 加载指定数据集的预览数据
     *
     * @param dmModelId 模型
     */
    public static Map<String, Object> getPreviewDataSetInfo(Long dmModelId, JSONObject jsonObject, AnalysisDataHandler anaLysisDataHandler) {
        // Returned empty when the dataset has no id, so the caller gets neither data nor an
        // "errorMsg" key in that case.
        Map<String, Object> returnData = new HashMap<>();
        JSONObject itemObject = jsonObject.getJSONObject("item");
        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        if (Objects.isNull(datasetObject.get("id")) || StringUtils.isEmpty(datasetObject.getString("id"))) {
            return returnData;
        }
        Long datasetId = LongUtil.toLong(datasetObject.get("id"));
        Map<String, String> changeMap = Maps.newHashMap();
        Object sourceData;
        try {
            // Runs before FarDataSet because it rewrites the nested request in place, so the
            // request carried by jsonObject already holds the shortened axis numbers when
            // getResult reads it.
            Map<String, String> needFillProperty = buildPropertyMap(datasetObject,changeMap );
            sourceData = new FarDataSet(datasetId, jsonObject).getResult(anaLysisDataHandler, needFillProperty);
            // getResult can hand back an exception as its result instead of throwing it, so both
            // routes end in the same "errorMsg" entry.
            if (sourceData instanceof RuntimeException) {
                returnDataError(returnData, (RuntimeException) sourceData);
                return returnData;
            }
        } catch (Exception e1) {
            returnDataError(returnData, e1);
            return returnData;
        }
        String dataSecType = datasetObject.getString("dataSrcType");
        DynamicObject dataset = DatasetServiceHelper.getDataSetById(datasetId);
        // A type of "2" is the only case below that loads money keys for the non-metadata path.
        String datasetType = dataset.getString("type");// 数据集来源
        // 元数据计算
        if (dataSecType != null && "isc_metadata_schema".equals(dataSecType)) {
            // Metadata-schema datasets take their money keys from the metadata definition and skip
            // the special filter, the dashboard checks, the dimension building and the request
            // restore.
            Set<String> moneyKeySet = DatasetUtil.getMetadataMoneyKey(datasetId);
            List<DatasetFilterItem> datesetFilterItems = getDatasetFilterItems(datasetObject.getJSONArray("datesetFilterItems"));
            String moduleType = ModuleEnum.getModuleByNumber(itemObject.get("type").toString()).getType();
            ICalculate calculateService = CalculateHelper.calInstance(moduleType, datasetType, sourceData, itemObject, datesetFilterItems, moneyKeySet, true);
            try {
                returnData = calculateService.calculate();
            } catch (Exception exception) {
                log.error(exception);
                returnDataError(returnData, exception);
            }
        } else {
            // Stays null for every dataset type except "2", and the calculator receives that null
            // as is.
            Set<String> moneyKeySet = null;
            if (Objects.equals("2", datasetType)) {
                moneyKeySet = DatasetFilterHelper.getMoneyKeySet(dmModelId, datasetId);
            }
            JSONObject requestJson = datasetObject.getJSONObject("request");
            try {
                String moduleType = ModuleEnum.getModuleByNumber(itemObject.get("type").toString()).getType();
                // Must run before calculate so that a China-map request already carries
                // memeberNameList when the calculator reads it.
                specialFilter(dmModelId, moduleType, requestJson);
                List<DatasetFilterItem> datesetFilterItems = getDatasetFilterItems(datasetObject.getJSONArray("datesetFilterItems"));
                ICalculate calculateService = CalculateHelper.calInstance(moduleType, datasetType, sourceData, itemObject, datesetFilterItems, moneyKeySet, true);
                returnData = calculateService.calculate();
                // Can throw KDBizException for an invalid dashboard range. returnData then already
                // holds the calculated result, and the catch below adds "errorMsg" to that same
                // map.
                fillStyle( moduleType,itemObject,  sourceData,  datasetId,returnData);
            } catch (Exception e) {
                // Business exceptions show their own message. Any other exception is replaced by
                // the generic title, and the full stack is logged either way.
                String errorMsg;
                String title = ResManager.loadKDString("组件数据计算异常，请检查组件设置信息或异常日志信息。", "AnalysisCalcHelper_12", "epm-far-formplugin");
                // 判断异常类型，如果是KDBizException则直接用其错误信息提示，否里提示统一的信息
                if (e instanceof KDBizException) {
                    errorMsg = e.getMessage();
                } else {
                    errorMsg = title;
                }
                log.error(title, e);
                returnData.put("errorMsg", errorMsg);
            }

            // 构建下钻维度
            buildDrillingDims(itemObject, datasetObject, sourceData);
            //构建联动下钻维度
            buildLinkageDims(itemObject, datasetObject, sourceData);
            // 把取数前替换掉的原始值放回请求中
            if (!changeMap.isEmpty()) {
                // Puts back the full values saved by buildProperty. For example, a yAxisNumber of
                // "Dim-Attr" was sent to the fetch as "Dim" and becomes "Dim-Attr" again here.
                changeMap.entrySet().forEach(e -> requestJson.put(e.getKey(), e.getValue()));
            }
        }
        return returnData;
    }

    /**
     * Maps the short column to the full value for each axis key that buildProperty rewrote. Keys
     * with no hyphen add nothing, so the map can be empty.
     */
    private static Map<String, String> buildPropertyMap(JSONObject datasetObject,Map<String, String> changeMap ) {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
        JSONObject request = datasetObject.getJSONObject("request");
        buildProperty("yAxisNumber", map, request,changeMap );
        buildProperty("xAxisNumber", map, request,changeMap );
        buildProperty("legendNumber", map, request,changeMap );
        buildProperty("legendDetailNumber", map, request,changeMap );
        return map;
    }

    /**
     * Only the text before the first hyphen is kept. "A-B-C" becomes "A" in the request, the map
     * gets "A" pointing to "A-B-C", and changeMap gets the request key pointing to "A-B-C". Blank
     * values and FMONEY (any case) are left untouched.
     */
    private static void buildProperty(String key, Map<String, String> map, JSONObject request,Map<String, String> changeMap  ) {
        Object number = request.getString(key);
        if (Objects.isNull(number) || StringUtils.isBlank(number.toString())) {
            return;
        }
        String column = number.toString();
        if ("FMONEY".equalsIgnoreCase(column)){
            return;
        }
        if ( column.contains("-")) {
            String[] split = column.split("-");
            map.put(split[0], column );
            request.put(key, split[0]);
            changeMap.put(key,column);
        }


    }

    @SuppressWarnings("unchecked")
    private static void buildDrillingDims(JSONObject itemObject, JSONObject datasetObject, Object sourceData) {
        DrillingData drillingData = new DrillingData();
        try {
            if(itemObject.getString("type") != null && itemObject.getString("type").toLowerCase().contains("chart")){
                Set<String> dimNumbers = null;
                JSONObject request = datasetObject.getJSONObject("request");
                if (request != null) {
                    String legendNumber = Objects.isNull(request.getString("legendNumber")) ? "" : request.getString("legendNumber");
                    String yAxisNumber = !Objects.isNull(request.getString("yAxisNumber")) && !request.getString("yAxisNumber").toLowerCase().contains("money") ? request.getString("yAxisNumber") : "";
                    String xAxisNumber = !Objects.isNull(request.getString("xAxisNumber")) && !request.getString("xAxisNumber").toLowerCase().contains("money") ? request.getString("xAxisNumber") : "";
                    dimNumbers = new HashSet<>(Arrays.asList(legendNumber,yAxisNumber,xAxisNumber));
                }
                drillingData.setDataDrillingInfo(sourceData, Objects.nonNull(dimNumbers) ? dimNumbers : new HashSet<>(3));
            }
        } catch (Exception e) {
            log.error("Exception occurred:", e);
        }
        itemObject.put("drillingdim", drillingData.getDataDrillingInfo());
    }


    /**
     * 构建联动下钻维度
     */
    @SuppressWarnings("unchecked")
    private static void buildLinkageDims(JSONObject itemObject, JSONObject datasetObject, Object sourceData) {
        DrillingData drillingData = new DrillingData();
        try {
            if(itemObject.getString("type") != null && itemObject.getString("type").toLowerCase().contains("chart")){
                Set<String> dimNumbers = null;
                JSONObject request = datasetObject.getJSONObject("request");
                if (request != null) {
                    String legendNumber = Objects.isNull(request.getString("legendNumber")) ? "" : request.getString("legendNumber");
                    String legendDetailNumber = Objects.isNull(request.getString("legendDetailNumber")) ? "" : request.getString("legendDetailNumber");
                    String yAxisNumber = !Objects.isNull(request.getString("yAxisNumber")) && !request.getString("yAxisNumber").toLowerCase().contains("money") ? request.getString("yAxisNumber") : "";
                    String xAxisNumber = !Objects.isNull(request.getString("xAxisNumber")) && !request.getString("xAxisNumber").toLowerCase().contains("money") ? request.getString("xAxisNumber") : "";
                    dimNumbers = new HashSet<>(Arrays.asList(legendNumber,legendDetailNumber,yAxisNumber,xAxisNumber));
                    // 增加自定义下钻
                    JSONObject dataDrillingDown = itemObject.getJSONObject("c").getJSONObject("config").getJSONObject("dataDrillingDown");
                    if (!dataDrillingDown.isEmpty() && Objects.nonNull(dataDrillingDown.getJSONArray("path"))){
                        JSONArray path = dataDrillingDown.getJSONArray("path");
                        for (int i = 0; i < path.size(); i++) {
                            JSONObject node = path.getJSONObject(i);
                            dimNumbers.add(node.getString("dimNumber"));
                        }
                    }

                }
                drillingData.setDataDrillingInfo(sourceData, Objects.nonNull(dimNumbers) ? dimNumbers : new HashSet<>(3));
            }
        } catch (Exception e) {
            log.error("Exception occurred:", e);
        }
        itemObject.put("linkageDims", drillingData.getDataDrillingInfo());
    }


    /**
     * 仪表盘组件检测合法性以及赋值
     */
    private static void fillStyle(String moduleType, JSONObject itemObject, Object sourceData, Long datasetId ,Object data) {

        if (!Objects.equals(moduleType, ModuleEnum.Analysis_DASHBOARD.getType())) {
            return;
        }
        Object retrnData = ((Map) data).get("data");
        if (Objects.isNull(retrnData)) {
            return;
        }

        JSONObject jsonObject = itemObject.getJSONObject("c").getJSONObject("config").getJSONObject("dashboard");
        JSONArray datasetTypes = jsonObject.getJSONArray("datasetTypes");
        Object targetValueCountObj = jsonObject.get("targetValueCount");
        JSONArray aimValues = jsonObject.getJSONArray("aimValues");

        if (Objects.isNull(targetValueCountObj)) {
            throw new KDBizException(ResManager.loadKDString("区间值数量不能为空。", "AnalysisCalcHelper_10", "epm-far-formplugin"));
        }
        // BigDecimal.intValue truncates toward zero before abs, so "-2.7" gives 2 intervals.
        int targetValueCount = Math.abs(new BigDecimal(targetValueCountObj.toString()).intValue());

        //仪表盘指标取动态数据集
        if (Objects.isNull(datasetTypes) || datasetTypes.stream().noneMatch(t -> Objects.equals("dynamic", t))) {
            checkValue(jsonObject.get("min"), jsonObject.get("max"), aimValues, data, targetValueCount);
            return;
        }
        QFilter qFilter = new QFilter("dataset", "=", datasetId);
        DynamicObjectCollection query = QueryServiceHelper.query("fidm_dataset_multivalue", "id,number", qFilter.toArray());
        // A dataset with no multi-value rows returns here without running checkValue.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        Map<Long, String> numbermap = query.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getString("number")));
        JSONArray datasetIds = jsonObject.getJSONArray("datasetFormula");
        for (int i = 0; i < targetValueCount + 2; i++) {
            // An empty type at a position means that slot keeps its configured value.
            if (Objects.equals("", datasetTypes.get(i))) {
                continue;
            }
            // 下标与数据集及公式对应
            Object o = ((JSONObject) datasetIds.get(i)).get("id");
            // Slots whose formula id is not a valid long, or whose id has no number or no value in
            // sourceData, are skipped and keep their configured value.
            if (!LongUtil.isvalidLong(o)) {
                continue;
            }
            Long datasetMultiId = LongUtil.toLong(o);
            String datasetMultiNumber = numbermap.get(datasetMultiId);
            if (StringUtils.isEmpty(datasetMultiNumber)) {
                continue;
            }
            HashMap mapData = (HashMap) sourceData;
            Object obj = mapData.get(datasetMultiNumber);
            if (Objects.isNull(obj)) {
                continue;
            }
            if (i == 0) {
                jsonObject.put("min", new BigDecimal(obj.toString()));
            } else if (i == 1) {
                jsonObject.put("max", new BigDecimal(obj.toString()));
            } else {
                aimValues.set(i - 2, new BigDecimal(obj.toString()));
            }
        }
        checkValue(jsonObject.get("min"), jsonObject.get("max"), aimValues, data, targetValueCount);

    }


    /**
     * Reads the first element of the result's "data" list as the gauge value and requires min <=
     * value <= max. Interval values must also lie in [min, max] and rise strictly. last starts at
     * min-1, so the first interval may equal min. For example, min 0, max 100 and intervals 20,
     * 50, 50 fail on interval 3.
     */
    private static void checkValue(Object min, Object max, JSONArray aimValues, Object data, int targetValueCount) {
        if (Objects.isNull(min)) {
            throw new KDBizException(ResManager.loadKDString("最小值不能为空。", "AnalysisCalcHelper_7", "epm-far-formplugin"));
        }
        if (Objects.isNull(max)) {
            throw new KDBizException(ResManager.loadKDString("最大值不能为空。", "AnalysisCalcHelper_8", "epm-far-formplugin"));
        }
        BigDecimal minValue = new BigDecimal(min.toString());
        BigDecimal maxValue = new BigDecimal(max.toString());

        Object listData = ((Map) data).get("data");
        String value = ((List) listData).get(0).toString();
        BigDecimal dataValue = new BigDecimal(value);
        if (minValue.compareTo(maxValue) > 0) {
            throw new KDBizException(ResManager.loadKDString("区间值范围定义错误,最小值不能大于最大值。", "AnalysisCalcHelper_3", "epm-far-formplugin"));
        }
        if (dataValue.compareTo(minValue) < 0 || dataValue.compareTo(maxValue) > 0) {
            throw new KDBizException(ResManager.loadKDString("目标值超出范围。", "AnalysisCalcHelper_2", "epm-far-formplugin"));
        }

        /*校验区间值是否在最大和最小之间*/
        BigDecimal last = minValue.subtract(new BigDecimal("1"));
        for (int i = 0; i < targetValueCount; i++) {
            Object aimValue = aimValues.get(i);
            if (Objects.isNull(aimValue)) {
                throw new KDBizException(String.format(ResManager.loadKDString("区间值%s不能为空。", "AnalysisCalcHelper_9", "epm-far-formplugin"), i + 1));
            }
            BigDecimal cur = new BigDecimal(aimValue.toString());
            if (cur.compareTo(minValue) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("区间值%s不能小于最小值。", "AnalysisCalcHelper_4", "epm-far-formplugin"), i + 1));
            }
            if (cur.compareTo(maxValue) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("区间值%s不能大于最大值。", "AnalysisCalcHelper_5", "epm-far-formplugin"), i + 1));
            }
            if (cur.compareTo(last) <= 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("区间值%s顺序定义错误,后续区间值不能小于前序区间值。", "AnalysisCalcHelper_6", "epm-far-formplugin"), i + 1));
            }
            last = cur;
        }

    }

    /**
     * The message has the form "<localized prefix>:<exception message>", and it overwrites any
     * earlier "errorMsg" in the map.
     */
    private static void returnDataError(Map<String, Object> returnData, Exception e) {
        String excepMsg = ResManager.loadKDString("组件数据集取数异常", "AnalysisCalcHelper_11", "epm-far-formplugin");
        log.error(excepMsg, e);
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(excepMsg).append(":").append(e.getMessage());
        returnData.put("errorMsg", errorMsg.toString());
    }

    /**
     * For China-map charts only, resolves the x-axis dimension and the member named by "map". It
     * then stores that member's child names, upper-cased, in the request as memeberNameList. Every
     * early return leaves the request unchanged.
     */
    private static void specialFilter(long dmModelId, String moduleType, JSONObject requestJson) {
        if (ModuleEnum.Analysis_CHART_CHINAMAP.getType().equals(moduleType)) {
            String map = requestJson.getString("map");
            String xAxisNumber = requestJson.getString("xAxisNumber");
            if (StringUtils.isEmpty(map) || StringUtils.isEmpty(xAxisNumber)) {
                return;
            }
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
            ModelInfo dmmodel = modelStrategyEx.getModel().getModelInfo();
            if (Objects.isNull(dmmodel)) {
                return;
            }
            long modelId = dmmodel.getModelId();
            List<Map<String, Object>> dimList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);
            // Matches the dimension whose "number" equals the x-axis number exactly
            // (case-sensitive).
            Map<String, Object> findDim = dimList.stream().filter(x -> Objects.equals(x.get("number").toString(), xAxisNumber)).findAny().orElse(null);
            if (Objects.isNull(findDim)) {
                return;
            }
            String entityName = findDim.get("entityName").toString();
            // Looks up the map member by name within the model. If it is not found, no child list
            // is added.
            DynamicObject mapMember = QueryServiceHelper.queryOne(entityName, "id,name,parent",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("name", "=", map)});
            if (Objects.isNull(mapMember)) {
                return;
            }

            List<String> memeberNameList = new ArrayList<>(10);
            QFilter dimFilter = new QFilter("model", "=", modelId);
            QFilter parentidFilter = new QFilter("parent.id", "=", mapMember.getLong("id"));
            DynamicObjectCollection members = QueryServiceHelper.query(entityName, "name", new QFilter[]{dimFilter, parentidFilter});
            for (DynamicObject item : members) {
                memeberNameList.add(item.get("name").toString().toUpperCase());
            }
            requestJson.put("memeberNameList", memeberNameList);

        }
    }

    /**
     * 取数过滤
     */
    private static List<DatasetFilterItem> getDatasetFilterItems(JSONArray filterItemsObject) {
        // A null array yields an empty mutable list. Otherwise the array is turned into a JSON
        // string and deserialized with Jackson into DatasetFilterItem objects.
        List<DatasetFilterItem> datesetFilterItems  = new ArrayList<>();
        if (Objects.nonNull(filterItemsObject)){
            datesetFilterItems = (List<DatasetFilterItem>)JacksonUtils.fromJson(filterItemsObject.toJSONString(), new TypeReference<List<DatasetFilterItem>>() {
            });
        }
        return datesetFilterItems;
    }
}
