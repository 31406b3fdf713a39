/*
 * Builds a panel of dimension member pickers for a pivot dataset, fills them with default members,
 * keeps the user's multi-member selections in the page cache, and sends the chosen members to the
 * main pivot page when asked. On creation, makeUpF7Area lays out the panel and caches the
 * dimension map, initSelectedMembers caches the default members as JSON, and builderF7Member sets
 * field values from those defaults. onGetControl and beforeF7Select supply and filter the pickers,
 * and closedCallBack stores what a multi-select dialog returns. State is shared through page-cache
 * keys: allDimMap, dimf7map (field key to dimension id), DisF7Set (field key to short number) and
 * DimMembersStr.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.f7.BasedataEditSingleMemberF7BCM;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.f7.base.BasedataEditMultiMemberFIDM;
import kd.epm.far.business.common.f7.base.BasedataEditSingleMemberFIDM;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.adapter.DimMemberAdapter;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.CommandParam;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.dynamic.SubPage;
import kd.epm.far.formplugin.faranalysis.pivot.dto.DataFormula;
import kd.epm.far.formplugin.faranalysis.pivot.dto.PivotModelStrategyEx;

public class PivotF7Plugin extends AbstractBaseDMFormPlugin implements DynamicPage, SubPage {
    /**
     * Keys of custom parameters read from the form show parameter; modelId and scheme are cast
     * straight to Long, while datasetId is parsed from its text.
     */
    private static final String MODELID = "modelId";
    private static final String DATASETID = "datasetId";
    private static final String SHORTNUMBERLIST = "shortNumberList";
    private static final String DEFAULTMEMBERS = "defaultMembers";

    protected static final String SCHEME = "scheme";

    private static final String MODEL = "model";
    private static final String DATASET = "dataset";
    /**
     * Page-cache keys: allDimMap holds a Base64-serialized map keyed by short number, dimf7map a
     * serialized map from field key to dimension id, and DimMembersStr a JSON map from short
     * number to selected member rows.
     */
    protected static final String ALL_DIM_MAP_CACHE = "allDimMap";
    protected static final String DIMF7MAP = "dimf7map";
    private static final String DIM_PANEL = "f7panel";
    private static final String DataSetDto = "DataSetDto";
    private static final String DIMMEMBERSSTR = "DimMembersStr";
    /**
     * Prefix added to a multi-select field key to form the dialog action id, so closedCallBack can
     * route the result and strip the prefix to recover the field key.
     */
    private static final String MUL_PREFIX = "Mul_";
    private static final String SGL_PREFIX = "Sgl_";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The three steps must run in this order: the later two read the dimension map and picker
        // set that makeUpF7Area caches, and getAllDimMap throws when that cache is missing.
        super.afterCreateNewData(e);

        // 1.根据视图或者方案配置构建维度页面
        makeUpF7Area();
        // 2.初始化维度成员选择值
        initSelectedMembers();
        // 3.构造维度范围F7
        builderF7Member();
    }

    /**
     * Clearing a picker is undone by writing the old value back, so the UI cannot leave a single
     * picker null or a multi picker empty; getMembers relies on this because it throws on an empty
     * field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 当F7值为空的时候，不修改成员数据；F7控件是新的F7控件，主要判断Object值是否为空即可
        String key = e.getProperty().getName();
        final Control c = this.getView().getControl(e.getProperty().getName());
        if (Objects.isNull(c)) {
            return;
        }
        // Single-member pickers carry a DynamicObject value and multi-member pickers a collection,
        // so the two branches cast the change differently; other control types are left alone.
        if (c instanceof BasedataEditSingleMemberF7BCM || c instanceof BasedataEditSingleMemberFIDM) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (Objects.isNull(newValue)) {
                this.getModel().setValue(key, oldValue);
            }
        } else if (c instanceof BasedataEditMultiMemberFIDM) {
            DynamicObjectCollection newValue = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            DynamicObjectCollection oldValue = (DynamicObjectCollection) e.getChangeSet()[0].getOldValue();
            if (Objects.isNull(newValue) || newValue.isEmpty()) {
                this.getModel().setValue(key, oldValue);
            }
        }
    }

    /**
     * Limits the picker query to members of the current model and of the dimension bound to this
     * field, and removes special year and period members from the list.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        Map<String, Long> f7DimMap = getAllF7Map();
        if (f7DimMap == null || f7DimMap.isEmpty()) {
            return;
        }
        Long dimId = f7DimMap.get(key);
        Long farModelId = this.getCurModelId();
        DatasetDto dataSetDto = this.getDataSetDto();
        // The dataset's source id, when present and non-zero, overrides the modelId parameter as
        // the model to filter on. For example, a source id of 0 keeps modelId, and a source id of
        // 5 filters on model 5.
        if (dataSetDto == null || dataSetDto.getDataSrcId() == null || dataSetDto.getDataSrcId() == 0) {
        } else {
            farModelId = dataSetDto.getDataSrcId();
        }
        // Without a dimension mapping for this field or a usable model id the event is left
        // unfiltered.
        if (dimId == null || farModelId == null || farModelId == 0) {
            return;
        }
        QFilter qFilter = new QFilter(MODEL, "=", farModelId);
        qFilter.and("dimension", "=", dimId);
        ((IF7Operator) evt.getSource()).setCustomFilter(qFilter);

        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);

        //过滤年度、期间的特殊成员
        if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(key)) {
            filterList.add(new QFilter("number", "not in", Arrays.asList("LastYear", "CurrentYear", "Year", "AllYear")));
        } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(key)) {
            filterList.add(new QFilter("number", "not in", Arrays.asList("LastPeriod", "CurrentPeriod")));
        }

        evt.setCustomQFilters(filterList);

    }


    /**
     * Replaces each panel element bound to a dimension with a member picker built by the model
     * strategy; keys that are not page elements, not in dimf7map, or have no dataset keep the
     * default control.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if(getPage(getView())==null){
            return;
        }
        Element element = getPage(getView()).findElementBySign(e.getKey());
        if (element == null) {
            return;
        }
        Map<String, Long> f7DimMap = getAllF7Map();
        if (f7DimMap == null || f7DimMap.isEmpty()) {
            return;
        }
        Long dimId = f7DimMap.get(e.getKey());
        if(dimId == null){
            return;
        }

        DatasetDto dataSetDto = this.getDataSetDto();
        if (dataSetDto == null) {
            return;
        }
        DisModelTypeEnum modelTypeEnum = DisModelTypeEnum.getModelType(dataSetDto.getDataSrcType(), dataSetDto.getDataSrcId());
        ModelStrategyEx modelStrategyEx = PivotModelStrategyEx.getPivotModelStrategyEx(dataSetDto);
        List<DimensionInfo> allDim = modelStrategyEx.getDim().getDimList(false);
        DimensionInfo dimensionInfo = DimensionUtils.getDimById(allDim, dimId);

        // EB handling is applied only outside CM mode and only when the dataset's source resolves
        // to the EB model type; in that case the dataset's EB dataset name is passed to the
        // picker.
        boolean isEb = isCM() ? false : (DisModelTypeEnum.EB == modelTypeEnum);
        if (element instanceof MultiBaseEditElement) {
            // The multi picker opens with the members already selected for this dimension, taken
            // from the page cache or from recomputed defaults, and its action id is the Mul_
            // prefixed key so the dialog result returns through closedCallBack.
            List<DimMemberInfo> selecteds = this.getCurDimSelectedByShortNum(dimensionInfo.getShortNumber());
            MulBasedataEdit mulF7 = modelStrategyEx.getDimensionF7().openComMutilF7(this.getView(), selecteds, dimensionInfo,
                    isEb ? (dataSetDto != null ? dataSetDto.getEbDataset() : "default") : null, this, (MUL_PREFIX + e.getKey()), this.getPluginName(), true);
            e.setControl(mulF7);
        } else if (element instanceof BaseEditElement) {
            // Single pickers use the bare field key and get an empty string instead of null for
            // the dataset when the model is not EB.
            BasedataEdit singleMemberF7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(this.getView(), this, dimensionInfo,
                    e.getKey(), null, false, isEb ? (dataSetDto != null ? dataSetDto.getEbDataset() : "default") : "");
            e.setControl(singleMemberF7);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        final String actionId = e.getActionId();
        final Object returnData = e.getReturnData();
        // A cancelled dialog gives no return data and is ignored; only action ids with the multi
        // prefix are handled here.
        if (Objects.isNull(actionId) || Objects.isNull(returnData)) {
            return;
        }
        if (actionId.startsWith(MUL_PREFIX)) {
            this.buildMulReturnData(returnData, actionId);
        }
    }

    /**
     * @param returnData 弹窗返回数据
     * @param actionId   弹窗key
     */
    public void buildMulReturnData(Object returnData, String actionId) {
        // Accepts two result shapes: list rows, read from each row's data map, and a member
        // collection, read from the mid1, mnum1, mname1 and filltypevalue1 fields. Both are turned
        // into maps with id, number, name and range keys.
        Object[] ids = null;
        List<Map<String, String>> selectedMs = new ArrayList<>(12);
        String shortNum = this.getShortNumByF7Key(actionId.replace(MUL_PREFIX, ""));
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rDSelectedRows = (ListSelectedRowCollection) returnData;
            // Ids for the field value come from each row's primary key, including rows whose data
            // map is null, so the ids can outnumber the cached member maps.
            ids = ((List<?>) rDSelectedRows.stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList())).toArray();
            for (ListSelectedRow row : rDSelectedRows) {
                Map<String, Object> dataMap = row.getDataMap();
                if (dataMap == null) {
                    continue;
                }
                Map<String, String> member = new HashMap<>(12);
                member.put("id", String.valueOf(dataMap.getOrDefault("id", "0")));
                member.put("number", String.valueOf(dataMap.getOrDefault("number", "")));
                member.put("name", String.valueOf(dataMap.getOrDefault("name", "")));
                // Range is copied from the row's scope entry, with "10" used when the entry is
                // absent.
                member.put("range", String.valueOf(dataMap.getOrDefault("scope", "10")));
                selectedMs.add(member);
            }
        } else {
            DynamicObjectCollection memberList = (DynamicObjectCollection) returnData;
            // In the collection shape, ids are read from the property at index 4 of each member
            // object rather than by field name.
            ids = ((List<Long>) memberList.stream().map(v -> v.getLong(4)).collect(Collectors.toList())).toArray();
            for (DynamicObject dy : memberList) {
                Map<String, String> member = new HashMap<>(12);
                member.put("id", dy.getString("mid1"));
                member.put("number", dy.getString("mnum1"));
                member.put("name", dy.getString("mname1"));
                member.put("range", dy.getString("filltypevalue1"));
                selectedMs.add(member);
            }
        }
        // The whole selection for this short number replaces any earlier entry; other dimensions'
        // cached selections are kept, and a new map is started when the cache is empty.
        Map<String, List<Map<String, String>>> dimMembers = getDimPageCacheMembers();
        if (dimMembers == null) {
            dimMembers = new HashMap<>(12);
        }
        dimMembers.put(shortNum, selectedMs);
        this.getView().getPageCache().put(DIMMEMBERSSTR, SerializationUtils.toJsonString(dimMembers));
        // The field key is recovered by stripping the prefix, and the model is updated with the
        // ids so the field shows what the cache now holds.
        getModel().setValue(actionId.replace(MUL_PREFIX, ""), ids);
        this.getView().updateView(actionId.replace(MUL_PREFIX, "").toLowerCase());
        this.getView().updateView();
    }

    //根据简称获取当前维度已选成员
    private List<DimMemberInfo> getCurDimSelectedByShortNum(String shortNum) {
        // Converts cached member maps into DimMemberInfo objects for the picker. A missing id
        // becomes 0 and a missing name becomes an empty string, and a range that is absent or not
        // an integer falls back to 10; only the range parse is guarded.
        List<DimMemberInfo> dimMemberInfos = new ArrayList<>(12);
        List<Map<String, String>> cacheSelectedByShortNum = getCacheSelectedByShortNum(shortNum);
        if (cacheSelectedByShortNum == null) {
            return dimMemberInfos;
        }
        for (Map<String, String> stringMap : cacheSelectedByShortNum) {
            DimMemberInfo dimMemberInfo = new DimMemberInfo();
            dimMemberInfo.setId(Long.parseLong(stringMap.getOrDefault("id", "0")));
            dimMemberInfo.setName(stringMap.getOrDefault("name", ""));
            dimMemberInfo.setNumber(stringMap.getOrDefault("number", null));
            try {
                dimMemberInfo.setRange(Integer.parseInt(stringMap.getOrDefault("range", "10")));
            } catch (Exception e) {
                dimMemberInfo.setRange(10);
            }
            dimMemberInfos.add(dimMemberInfo);
        }
        return dimMemberInfos;
    }

    /**
     * Reads the current selection for one short number. When nothing is cached it recomputes the
     * defaults (FAR defaults from model, dataset and scheme, otherwise the defaultMembers
     * parameter) without writing them back.
     */
    private List<Map<String, String>> getCacheSelectedByShortNum(String shortNum) {
        Map<String, List<Map<String, String>>> dimPageCacheMembers = getDimPageCacheMembers();
        if (dimPageCacheMembers == null) {
            dimPageCacheMembers =
                    this.isFAR() ?
                            PivotServiceHelper.getFarDefaultDimValue(getCurModelId(), getDatasetId(), getSchemeId(), this.getAllDimMap())
                            : getDefaultMembers();
        }
        return dimPageCacheMembers.get(shortNum);
    }

    /**
     * Returns null when the key is absent or empty, which callers use as the signal to fall back
     * to defaults.
     */
    private Map<String, List<Map<String, String>>> getDimPageCacheMembers() {
        String dimMembersStr = this.getView().getPageCache().get(DIMMEMBERSSTR);
        Map<String, List<Map<String, String>>> dimMembers = null;
        if (StringUtils.isNotEmpty(dimMembersStr)) {
            dimMembers = SerializationUtils.fromJsonString(dimMembersStr, Map.class);
        }
        return dimMembers;
    }

    /**
     * Seeds the cache with the default selection for every dimension, so later reads and dialog
     * merges start from the defaults instead of an empty map.
     */
    private void initSelectedMembers() {
        //获取维度设置
        Map<String, List<Map<String, String>>> dimPageCacheMembers =
                this.isFAR() ?
                        PivotServiceHelper.getFarDefaultDimValue(getCurModelId(), getDatasetId(), getSchemeId(), this.getAllDimMap())
                        : getDefaultMembers();
        this.getView().getPageCache().put(DIMMEMBERSSTR, SerializationUtils.toJsonString(dimPageCacheMembers));
    }


    /**
     * Decodes DisF7Set, serialized bytes mapping field key to dimension short number, and looks up
     * one field key.
     */
    private String getShortNumByNum(String num) {
        String disF7Set = this.getView().getPageCache().get("DisF7Set");
        Map<String, String> dims = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(disF7Set);
        return dims.get(num);
    }

    /**
     * Resolves a picker key to its dimension's short number through dimf7map and the model's
     * dimension list, returning null when the mapping, the dataset or the dimension is missing.
     */
    private String getShortNumByF7Key(String f7key) {
        Map<String, Long> f7DimMap = getAllF7Map();
        if (f7DimMap == null || f7DimMap.isEmpty()) {
            return null;
        }
        Long dimId = f7DimMap.get(f7key);
        if(dimId == null){
            return null;
        }

        DatasetDto dataSetDto = this.getDataSetDto();
        if (dataSetDto == null) {
            return null;
        }
        DimensionInfo dimensionInfo = this.getDimensionInfo(dimId);

        return dimensionInfo != null ? dimensionInfo.getShortNumber() : null;

    }

    /**
     * Builds the model strategy for the current dataset and finds the dimension by id in its
     * dimension list; null when there is no dataset.
     */
    private DimensionInfo getDimensionInfo(Long dimId) {
        DatasetDto dataSetDto = this.getDataSetDto();
        if (dataSetDto == null) {
            return null;
        }
        ModelStrategyEx modelStrategyEx = PivotModelStrategyEx.getPivotModelStrategyEx(dataSetDto);
        List<DimensionInfo> allDim = modelStrategyEx.getDim().getDimList(false);
        DimensionInfo dimensionInfo = DimensionUtils.getDimById(allDim, dimId);
        return dimensionInfo;
    }


    /**
     * 获取模型ID
     *
     * @return 模型ID
     */
    private Long getCurModelId() {
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODELID);
        return modelId;

    }

    private List<String> getShortNumberList() {
        return (List<String>) this.getView().getFormShowParameter().getCustomParam(SHORTNUMBERLIST);
    }

    /**
     * Reports whether a dataset was passed to the form, and shows a tip asking the user to choose
     * or add one when isShowTip is true.
     */
    private boolean checkDatasetDto(boolean isShowTip) {
        DatasetDto dataSetDto = this.getDataSetDto();
        if (dataSetDto == null) {
            if (isShowTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择或新增数据集。",
                        "PivotViewPlugin_15", "epm-far-formplugin"));
            }
            return false;
        }
        return true;
    }

    private DatasetDto getDataSetDto() {
        // The dataset travels as a JSON string custom parameter and is deserialized again on every
        // call, so each caller gets its own copy.
        Object customParam = this.getView().getFormShowParameter().getCustomParam(DataSetDto);
        if (customParam != null) {
            return SerializationUtils.fromJsonString(customParam.toString(), DatasetDto.class);
        }
        return null;

    }


    private Map<String, List<Map<String, String>>> getDefaultMembers() {
        return (Map<String, List<Map<String, String>>>) this.getView().getFormShowParameter().getCustomParam(DEFAULTMEMBERS);
    }

    private Map<String, Long> getAllF7Map() {
        String str = this.getView().getPageCache().get(DIMF7MAP);
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        // Uses the inherited deserializer on the cached string; null means the panel cached no
        // field-to-dimension map.
        return (Map<String, Long>) deSerializedBytes(str);
    }

    private Long getDatasetId() {
        // Goes through toString and parseLong, so the parameter may be any type whose text is a
        // decimal number; a missing parameter fails here.
        Long dataSetId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam(DATASETID).toString());
        return dataSetId;
    }

    private Long getSchemeId() {
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam(SCHEME);
        return schemeId;

    }

    /**
     * True only in CM mode with a non-zero scheme whose stored dataparams JSON has a dataset with
     * an extends-model number and does not allow editing; in every other case it returns false.
     */
    private boolean isJXSchemeExtendAnalysis() {
        if (this.isCM() && this.getSchemeId() != 0) {
            DynamicObject dy = QueryServiceHelper.queryOne("far_pivot_scheme", "dataparams", new QFilter[]{new QFilter("id", "=",
                    getSchemeId())});
            if (dy != null && !StringUtils.isEmpty(dy.getString("dataparams"))) {
                DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
                DatasetDto datasetDto = dataparams.getDatasetDto();
                if(Objects.isNull(datasetDto.getExtendsModelNumber())){
                   return false;
                }
                return dataparams != null && (dataparams.isAllowEdit() == false);
            }
        }
        return false;
    }


    /**
     * Builds the dimension panel for the dataset and stores the page on the view; returns early
     * without a dataset, and fails when no dimension map can be loaded.
     */
    private void makeUpF7Area() {
        Area dimPanel = new Area(DIM_PANEL);
        Page page = new Page();
        //处理数据集dimPanel
        DatasetDto dataSetDto = this.getDataSetDto();
        if (dataSetDto == null || !checkDatasetDto(false)) {
            return;
        }
        Map<String, Map<String, String>> allDimMap = PivotServiceHelper.getDimMap(this.getView(), dataSetDto);
        if (allDimMap == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。", "DataSetPreviewPlugin_3", "epm-far-formplugin"));
        }
        //预览页缓存维度信息
        this.getView().getPageCache().put(ALL_DIM_MAP_CACHE, SerializationUtils.serializeToBase64(allDimMap));

        // Pickers normally come from the dimensions used in the dataset expression; in CM
        // extend-analysis schemes a fixed configuration replaces them.
        Map<String, Boolean> f7Dims = PivotServiceHelper.getF7Dims(dataSetDto.getExpression());

        if (isCM() && isJXSchemeExtendAnalysis()) {
            f7Dims = F7DimHelper.getCMF7Config();
        }

        List<String> shortNumberList = f7Dims.keySet().stream().collect(Collectors.toList());
        // The dimension order in the panel follows sortShortNumber, which puts the fixed leading
        // dimensions first unless the FAR EB or CM extend-analysis rules apply.
        List<String> sortedShortNumber = this.sortShortNumber(shortNumberList);
        PivotServiceHelper.buildDimPanel(dimPanel, sortedShortNumber, f7Dims, this.getView(), dataSetDto);

        //最后添加区域
        page.addArea(dimPanel);
        setPage(getView(), page);
        // 更新视图
        page.updatePage(getView());
    }


    /**
     * Collects the current member choice of every picker in DisF7Set into a map keyed by short
     * number, for sending to the main page. Any empty picker aborts with a prompt to complete the
     * dataset parameters.
     */
    private Map<String, List<Map<String, String>>> getMembers() {

        Map<String, List<Map<String, String>>> dimMembers = new HashMap<>(12);

        String disF7Set = this.getView().getPageCache().get("DisF7Set");
        if (StringUtils.isNotEmpty(disF7Set)) {
            Map<String, String> dims = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(disF7Set);
            for (Map.Entry<String, String> entry : dims.entrySet()) {
                String dim = entry.getKey();
                String shortNumber = entry.getValue();
                List<Map<String, String>> maps = new ArrayList<>(12);
                if (Objects.isNull(getModel().getValue(dim)) ||
                        (getModel().getValue(dim) instanceof MulBasedataDynamicObjectCollection && ((MulBasedataDynamicObjectCollection) getModel().getValue(dim)).isEmpty())) {
                    throw new KDBizException(ResManager.loadKDString("请先补全数据集参数。", "PivotViewPlugin_10", "epm-far-formplugin"));
                }
                Object dyn = getModel().getValue(dim);
                if (Objects.isNull(dyn)) {
                    continue;
                }

                Control c = this.getView().getControl(dim.toLowerCase());
                if (c == null) {
                    throw new KDBizException("F7 key is null");
                }
                // A single picker yields exactly one entry taken from its selected object, with
                // range fixed at "10".
                if (c instanceof BasedataEditSingleMemberF7BCM || c instanceof BasedataEditSingleMemberFIDM) {
                    String memberValue = ((DynamicObject) dyn).getString("number");
                    String id = ((DynamicObject) dyn).getString("id");
                    String name = ((DynamicObject) dyn).getString("name");
                    Map<String, String> dimM = new HashMap<>(4);
                    dimM.put("id", id);
                    dimM.put("name", name);
                    dimM.put("number", memberValue);
                    dimM.put("range", "10");
                    maps.add(dimM);
                } else if (c instanceof BasedataEditMultiMemberFIDM) {
                    // For multi pickers the cached dialog selection is preferred because it keeps
                    // the range each member was picked with; the field's own rows are used only
                    // when no selection is cached, again with range "10".
                    List<Map<String, String>> selected = getCacheSelectedByShortNum(shortNumber);
                    if (selected != null && !selected.isEmpty()) {
                        maps.addAll(selected);
                    } else {
                        DynamicObjectCollection collection = (DynamicObjectCollection) dyn;
                        collection.stream().forEach(v -> {
                            String memberValue = v.getString("fbasedataid.number");
                            String id = v.getString("fbasedataid.id");
                            String name = v.getString("fbasedataid.name");
                            Map<String, String> dimM = new HashMap<>(4);
                            dimM.put("id", id);
                            dimM.put("name", name);
                            dimM.put("number", memberValue);
                            dimM.put("range", "10");
                            maps.add(dimM);
                        });
                    }
                }
                dimMembers.put(shortNumber, maps);
            }
        }
        return dimMembers;
    }

    /**
     * Turns the default member numbers into member ids and writes them into the picker fields; it
     * does nothing without a dataset, without DisF7Set, or when there are no defaults.
     */
    private void builderF7Member() {
        if (!checkDatasetDto(false)) {
            return;
        }
        String disF7Set = this.getView().getPageCache().get("DisF7Set");
        if (StringUtils.isEmpty(disF7Set)) {
            return;
        }

        Map<String, Map<String, String>> allDimMap = this.getAllDimMap();
        Map<String, List<Map<String, String>>> defaultMultiMembers =
                this.isFAR() ?
                        PivotServiceHelper.getFarDefaultDimValue(getCurModelId(), getDatasetId(), getSchemeId(), allDimMap)
                        : getDefaultMembers();
        Map<String, String> dims = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(disF7Set);

        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();

        DatasetDto datasetDto = this.getDataSetDto();
        String dataSrc = Objects.isNull(datasetDto) ? "-1" : datasetDto.getDataSrcType();
        Long srcId = Objects.isNull(datasetDto) ? Long.valueOf(0L) : datasetDto.getDataSrcId();
        DisModelTypeEnum modelTypeEnum = DisModelTypeEnum.getModelType(dataSrc, srcId);
        // Maps upper-case short numbers to the model's real short numbers, used below when
        // defaults are keyed differently from the panel's short numbers.
        Map<String, String> upperNumToRealNum = PivotServiceHelper.getRealDimShortNumber(
                getCurModelId(), modelTypeEnum.getType());

        if (defaultMultiMembers == null || defaultMultiMembers.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : dims.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The dimension number is looked up with the panel's short number before any
            // remapping, so allDimMap must hold every short number in DisF7Set.
            Map<String, String> map1 = allDimMap.get(value);
            String number = map1.get("number");

            // Defaults are tried under the panel's short number first and then under its mapped
            // real short number; a dimension with no defaults under either key keeps its current
            // value.
            if (defaultMultiMembers.get(value) == null || defaultMultiMembers.get(value).isEmpty()) {
                value = upperNumToRealNum.get(value);
                if (defaultMultiMembers.get(value) == null || defaultMultiMembers.get(value).isEmpty()) {
                    continue;
                }
            }

            List<DimMemberInfo> dimMemberInfos = buildDimMembers(number, defaultMultiMembers.get(value));
            Control c = this.getView().getControl(key.toLowerCase());
            if (c == null) {
                throw new KDBizException("F7 key is null");
            }
            // Single pickers take only the first resolved member, and only when the data model
            // actually has a property with that key.
            if (c instanceof BasedataEditSingleMemberF7BCM || c instanceof BasedataEditSingleMemberFIDM) {
                DimMemberInfo dimMemberInfo = dimMemberInfos.size() > 0 ? dimMemberInfos.get(0) : null;
                if (Objects.nonNull(dimMemberInfo) && props.containsKey(key.toLowerCase())) {
                    getModel().setValue(key.toLowerCase(), dimMemberInfo.getId());
                    this.getView().updateView(key.toLowerCase());
                }

            } else if (c instanceof BasedataEditMultiMemberFIDM) {
                // Multi pickers get the ids of all resolved members; defaults not found in the
                // model were already dropped, so this can be fewer than the defaults.
                Object[] ids = dimMemberInfos.stream().map(v -> v.getId()).collect(Collectors.toList()).toArray();
                getModel().setValue(key.toLowerCase(), ids);
                this.getView().updateView(key.toLowerCase());
            }
        }

    }

    /**
     * Deserializes the Base64 dimension map cached by makeUpF7Area, keyed by short number; throws
     * a business exception when the cache is empty.
     */
    private Map<String, Map<String, String>> getAllDimMap() {
        String allStr = this.getView().getPageCache().get(ALL_DIM_MAP_CACHE);
        if (StringUtils.isEmpty(allStr)) {
            throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。",
                    "DataSetPreviewPlugin_3", "epm-far-formplugin"));
        }
        Map<String, Map<String, String>> allDimMap = (Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64(allStr);
        return allDimMap;
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Only the getF7Member request is handled; it gathers the current choices and replies to
        // the main page, and other operations are ignored.
        String operation = com.getOperation();
        if (StringUtils.equals("getF7Member", operation)) {
            if (!checkDatasetDto(false)) {
                return;
            }
            Map<String, List<Map<String, String>>> members = getMembers();
            if (Objects.isNull(members)) {
                return;
            }
            sendMsgToMain(members);
        }
    }

    /**
     * @param params 发送给透视主页面的维度成员
     */
    private void sendMsgToMain(Object params) {
        // The reply goes to the CM pivot page in CM mode and to the standard pivot page otherwise.
        String receiver = this.isCM() ? "bcm_far_pivot" : "far_pivot";
        CommandParam commandParam = new CommandParam("far_pivot_f7", receiver, "getF7Member", params);
        sendMsg(getView(), commandParam);
    }

    /**
     * @desc 排序维度
     */
    private List<String> sortShortNumber(List<String> sourceList) {
        // Orders short numbers for the panel, upper-casing them and dropping any not found among
        // the model's dimensions. Example: input c, x, s with model dimensions S, FY, P, C, E, BP,
        // AT, X gives S, C, X, because the fixed list leads and the rest follow in model order.
        if (Objects.isNull(sourceList) || sourceList.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> newSoure = sourceList.stream().map(v -> v.toUpperCase(Locale.ENGLISH)).collect(Collectors.toList());
        try {
            DatasetDto dataSetDto = this.getDataSetDto();
            if (dataSetDto == null) {
                return new ArrayList<>();
            }
            DisModelTypeEnum modelTypeEnum = DisModelTypeEnum.getModelType(dataSetDto.getDataSrcType(), dataSetDto.getDataSrcId());
            ModelStrategyEx modelStrategyEx = PivotModelStrategyEx.getPivotModelStrategyEx(dataSetDto);
            List<String> allDims = modelStrategyEx.getDim().getDimList().stream()
                    .map(v -> {
                        return v.getShortNumber().toUpperCase(Locale.ENGLISH);
                    }).collect(Collectors.toList());
            List<String> fixedSort = Lists.newArrayList(new String[]{"S", "FY", "P", "C", "E", "BP", "AT"});
            // In CM extend-analysis schemes the fixed list is returned as is, whatever dimensions
            // were asked for.
            if (isCM() && this.isJXSchemeExtendAnalysis()) {
                return fixedSort;
            }
            // For FAR datasets on EB models the model's own dimension order is kept, with no fixed
            // leading dimensions.
            if (isFAR() && DisModelTypeEnum.EB.getType().equals(modelTypeEnum.getType())) {
                return allDims.stream().filter(v -> newSoure.contains(v)).collect(Collectors.toList());
            }
            allDims.removeAll(fixedSort);
            fixedSort.addAll(allDims);

            return fixedSort.stream().filter(v -> newSoure.contains(v)).collect(Collectors.toList());
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            return newSoure;
        }
    }

    /**
     * Resolves each member number against the dimension through the dataset's member adapter;
     * numbers not found are skipped, so the result keeps input order but may be shorter.
     */
    private List<DimMemberInfo> buildDimMembers(String dimNumber, List<Map<String, String>> members) {
        List<DimMemberInfo> dimMemberInfos = new ArrayList<>(members.size());
        DimMemberAdapter dimMemberHelper = PivotModelStrategyEx.getPivotModelStrategyEx(this.getDataSetDto()).getDimMember();

        for (Map<String, String> member : members) {
            String number = member.get("number");
            DimMemberInfo mv = dimMemberHelper.findMemberByNumber(dimNumber, number);
            if (mv != null) {
                dimMemberInfos.add(mv);
            }
        }
        return dimMemberInfos;
    }

}
