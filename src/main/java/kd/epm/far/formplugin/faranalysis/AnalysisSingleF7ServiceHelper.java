/*
 * Static helpers for the analysis preview's query conditions: styling a query-field element,
 * listing a model's dimensions as plain maps, building a dimension-key map, and restricting a
 * member F7 before it opens. getMyAndDesignAnalysisDim turns the maps from getDimList into keys of
 * the form id/number/name/entityName/shortNumber. beforeF7Select later splits those keys on "/" to
 * find the dimension id for the field being opened. Because the number part is lowercased when the
 * key is built, the dimKey passed to beforeF7Select must be lowercase to match.
 */
package kd.epm.far.formplugin.faranalysis;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.far.enums.ModelSourceEnum;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

public class AnalysisSingleF7ServiceHelper {

    //查询条件元素样式
    public static void BuildF7StyleForPreview(Element F7, int index, String sourceName) {
        //设置查询条件样式
        Style style = AnalysisCommonOperateHelper.setCustomControlStyle(index, sourceName);
        String name = F7.getName();
        // Label width grows by 12px per character, plus one character, e.g. a 4-character name
        // gives (4+1)*12 = 60px.
        String LabelLength = (name.length()+1) * 12 + "px";
        F7.setLabelWidth(new LocaleString(LabelLength));
        // Height, width, font size and alignment are fixed; only the label width depends on the
        // name, and the label direction is set to "v".
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(style);
        F7.setWidth(new LocaleString("210px"));
        F7.setFontSize(12);
        F7.setFieldTextAlign("left");
        F7.setLabelDirection("v");
    }

    /**
     * 预览获取维度列表
     */
    public static List<Map<String, Object>> getDimList(Long dmModelId, Long modelId) {
        // Dimensions come only from the model built on dmModelId; each becomes a map with
        // valuetype 4 and isDim "1", in the order getDimList returns them.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<Map<String, Object>> list = new ArrayList<>(16);
        for (DimensionInfo dim : modelStrategyEx.getDim().getDimList()) {
            String dimNum = dim.getNumber();
            Map<String, Object> item = new HashMap<>(16);
            item.put("id", dim.getId().toString());
            item.put("number", dimNum);
            item.put("shortNumber", dim.getShortNumber());
            item.put("name", dim.getName());
            item.put("valuetype", 4);
            item.put("isDim", "1");
            item.put("entityName", dim.getEntityName());
            list.add(item);
        }
        return list;
    }

    /**
     * 查询F7下拉
     */
    public static List<Map<String, Object>> getDimList(Long dmModelId) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        // With no dimensions, the immutable empty list is returned, so callers must not add to the
        // result.
        List<Map<String, Object>> list = Collections.emptyList();

        List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList();
        if (allDims.size() > 0) {
            // Otherwise a list sized to the dimension count gets one map per dimension, with the
            // same keys as the two-argument overload.
            list = Lists.newArrayListWithExpectedSize(allDims.size());
            for (DimensionInfo dim : allDims) {
                String dimNum = dim.getNumber();
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(7);
                item.put("id", dim.getId().toString());
                item.put("name", dim.getName());
                item.put("number", dimNum);
                item.put("shortNumber", dim.getShortNumber());
                item.put("valuetype", 4);
                item.put("isDim", "1");
                item.put("entityName", dim.getEntityName());
                list.add(item);
                }
            }
        return list;
    }

    /**
     * 获取模型下维度ID列表
     */
    public static List<Map<String, Object>> getVarDimList(Long dmModelId, List<Long> dimensionIds) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList();
        //快速分析返回结构
        List<Map<String, Object>> ids = Lists.newArrayListWithExpectedSize(5);
        // The result follows the model's dimension order, not the order of dimensionIds; ids not
        // in the model are dropped, and a duplicate id in dimensionIds still gives a single entry.
        List<DimensionInfo> filters = allDims.stream().filter(m -> dimensionIds.contains(m.getId())).collect(Collectors.toList());
        for (DimensionInfo dimensionInfo : filters) {
            Map<String, Object> item = Maps.newHashMapWithExpectedSize(1);
            item.put("id", dimensionInfo.getId().toString());
            String dimNum = dimensionInfo.getNumber();
            item.put("number", dimNum);
            item.put("shortNumber", dimensionInfo.getShortNumber());
            item.put("name", dimensionInfo.getName());
            // Unlike getDimList, valuetype comes from VariableTypeEnum.DIM and no isDim key is
            // set.
            item.put("valuetype", VariableTypeEnum.DIM.getCode());
            item.put("entityName", dimensionInfo.getEntityName());
            ids.add(item);
        }
        return ids;
    }

    public static Map<String, Set<Long>> getDimDataMap(Long dmModelId, Long modelId, Set<String> filterDimIdList) {
        // The flag is false here, so an empty filter set returns every dimension rather than none.
        return AnalysisSingleF7ServiceHelper.getMyAndDesignAnalysisDim(dmModelId, modelId, filterDimIdList, Boolean.FALSE);
    }

    /**
     * 预览获取维度列表
     */
    public static Map<String, Set<Long>> getMyAndDesignAnalysisDim(Long dmModelId, Long modelId, Set<String> filterDimIdList, Boolean isMyAndDesignAnalysisDim) {
        Map<String, Set<Long>> dimMap = Maps.newHashMapWithExpectedSize(16);
        // With the flag set, an empty filter yields no dimensions at all.
        if (isMyAndDesignAnalysisDim && filterDimIdList.size() == 0) {
            return dimMap;
        }
        List<Map<String, Object>> dimList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);
        for (Map<String, Object> dimInfo : dimList) {
            //过滤不在filterDimIdList中的维度
            if (Objects.nonNull(filterDimIdList) && filterDimIdList.size() > 0
                    && !filterDimIdList.contains(dimInfo.get("id").toString())) {
                continue;
            }

            // The number is lowercased in the key, e.g. id 101 with number Entity becomes
            // 101/entity/name/entityName/shortNumber.
            String dimKey = dimInfo.get("id").toString() + "/" + dimInfo.get("number").toString().toLowerCase()
                    + "/" + dimInfo.get("name").toString() + "/" + dimInfo.get("entityName").toString() + "/" + dimInfo.get("shortNumber").toString();
            // Each key starts with an empty member set, so this map gives beforeF7Select no member
            // restriction unless a caller fills the sets.
            Set<Long> allMemberIds = new HashSet<Long>(1);
            if (dimMap.get(dimKey) == null) {
                dimMap.put(dimKey, allMemberIds);
            } else {
                Set<Long> hasMemberIds = dimMap.get(dimKey);
                hasMemberIds.addAll(allMemberIds);
            }
        }

        // With a filter, the map is rebuilt as a LinkedHashMap in the filter set's iteration
        // order; without one it stays a HashMap with no set order.
        if (Objects.nonNull(filterDimIdList) && filterDimIdList.size() > 0) {
            Map<String, Set<Long>> dimOrderMap = Maps.newLinkedHashMapWithExpectedSize(filterDimIdList.size());
            for (String id : filterDimIdList) {
                // Keys are matched on their id segment, and a filter id with no matching dimension
                // is skipped.
                String findKey = dimMap.keySet().stream().filter(x -> x.split("/")[0].equals(id)).findAny().orElse(null);
                if (!StringUtils.isEmpty(findKey)) {
                    dimOrderMap.put(findKey, dimMap.get(findKey));
                }
            }
            dimMap = dimOrderMap;
        }
        return dimMap;
    }


    public static void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent, Long modelid, Map<String, Set<Long>> templateDimMap, Map<String, Long> f7DimMap, Object scenario, String dimKey) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelid);
        ModelInfo model = modelStrategyEx.getModel().getModelInfo();
        // Models of the EB source type return at once, leaving the F7 with no filter from here.
        if (Objects.equals(model.getModelType(), ModelSourceEnum.EB.getType())) {
            return;
        }

        // When the form has a scenario F7, the period cannot be picked until a scenario is chosen.
        if ("period".equals(dimKey) && f7DimMap.containsKey("scenario") && scenario == null) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u60c5\u666f\u3002", "AnalysisSingleF7ServiceHelper_0", "epm-far-formplugin", new Object[0]));
        }

        // dimId stays 0 when no template key matches dimKey; the query filter then restricts only
        // by model, and the permission service gets 0.
        Long dimId = 0L;
        QFilter qFilter = new QFilter("model", "=", modelid);
        for (Map.Entry<String, Set<Long>> templateDim : templateDimMap.entrySet()) {
            String templatMapKey = templateDim.getKey();
            //00614136000000ac/entity/公司/dm_entity/company
            String[] splitDimKey = templatMapKey.split("/");
            String dimNumber = splitDimKey[1];
            // dimKey must equal the lowercased number segment exactly, case-sensitively, and the
            // first matching key wins.
            if (!dimKey.equals(dimNumber)) {
                continue;
            }
            dimId = LongUtil.toLong(splitDimKey[0]);
            Set<Long> memberList = new HashSet<>();
            memberList.addAll(templateDim.getValue());
            // An empty member set adds no id condition, so every member of the dimension stays
            // selectable.
            if (memberList.size() != 0) {
                qFilter.and(new QFilter("id", "in", memberList));
            }
            qFilter.and(new QFilter("dimension", "=", dimId));
            break;
        }

        ((IF7Operator) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);

        // The custom filter list repeats the base filter and adds the extra conditions below.
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        // Year and period F7s also hide the members numbered LastYear and CurrentYear, or
        // LastPeriod and CurrentPeriod.
        if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "!=", "LastYear").and(new QFilter("number", "!=", "CurrentYear")));
        } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "!=", "LastPeriod").and(new QFilter("number", "!=", "CurrentPeriod")));
        }

        // The permission filter for this model and dimension is added last, limiting ids to those
        // the permission service allows.
        BcmPermService bcmPermService = new BcmPermService(modelid, dimId);
        QFilter filter = bcmPermService.getPermQFilter("id");
        filterList.add(filter);
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

}
