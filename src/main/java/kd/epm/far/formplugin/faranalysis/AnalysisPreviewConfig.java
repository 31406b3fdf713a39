/*
 * Drives a preview parameter dialog. On open, it reads the JSON passed in the "previewData" custom
 * parameter and builds dimension, variable or text controls on a dynamic page. Which controls it
 * builds depends on the "previewsource" parameter, and it then fills in default values.
 * onGetControl and beforeF7Select supply the controls and lookup filters for those dynamic
 * elements, sharing a dimension-id map kept in the page cache. When OK is clicked,
 * putCustomControlInfo gathers the chosen values and changeToPreviewResult merges them into the
 * same preview JSON. The result goes back to the parent form along with the source name, and the
 * dialog closes.
 */
package kd.epm.far.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.util.StringLengthUtil;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.far.enums.DynamicControlSourceEnum;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.business.far.model.MemberData;
import kd.epm.far.business.far.model.ParamData;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

/**
 * 预览
 */
public class AnalysisPreviewConfig extends AbstractBaseDMFormPlugin implements DynamicPage {
    /**
     * Custom parameter key holding the preview JSON string. No method keeps it in a field: each
     * one that needs it reads and parses the string again.
     */
    private static final String PREVIEWDATA = "previewData";
    /**
     * Page cache key for a JSON map from lower-cased parameter number to a dimension id.
     * addGBDimensionPage writes it, and onGetControl reads it to open multi-select lookups.
     */
    private static final String DIMF7INFO = "dimf7info";
    /**
     * Key in the map from putCustomControlInfo whose value maps text and enum variable numbers to
     * their entered strings.
     */
    private static final String VARINFO = "varinfo";
    /**
     * Key in the same map whose value maps lookup variable numbers to ParamData carrying the
     * chosen member.
     */
    private static final String DIMVARINFO = "dimvarinfo";
    /**
     * Container panels that are hidden when the matching area ends up with no elements.
     */
    private static final String DIMFLEXPANEL = "dimflexpanel";
    private static final String VARFLEXPANEL = "varflexpanel";
    private static final String LOCALVARFLEXPANEL = "localvarflexpanel";
    /**
     * Area keys that the dynamic elements are placed under on the page.
     */
    private static final String DIMPANEL = "dimpanel";
    private static final String VARPANEL = "varpanel";
    /**
     * Custom parameter naming the caller. It is compared with DynamicControlSourceEnum source
     * names to choose how controls are built, and it is returned to the parent unchanged.
     */
    private static final String PREVIEWSOURCE = "previewsource";
    /**
     * 数据源类型
     */
    private static final String DATASRCTYPE = "dataSrcType";
    /**
     * Page cache flag, set to "true" once the controls have been built from the data set's detail
     * columns instead of from parameters.
     */
    private static final String ISCCACHE = "isccache";


    /**
     * The first value tags dimension lookups and the second tags variable lookups.
     * setF7BaseEditElement uses the tag to pick which ParamData field supplies the entity name.
     */
    private static final Pair<String, String> DYNF7TYPE = Pair.onePair("DIMF7", "VARF7");

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button gets a click listener; the dynamic lookups are served through
        // onGetControl and beforeF7Select.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Parameters parsed from the preview JSON; an empty list means the query has no
        // parameters.
        List<ParamData> initializedData = getInitializedData();
        String previewSource = (String) this.getView().getFormShowParameter().getCustomParam(PREVIEWSOURCE);
        Boolean isISC = Boolean.FALSE;
        // Three paths exist. Design analysis hands control creation entirely to the helper. Module
        // analysis and icon parameters build from the parameter list when it is non-empty. Only
        // icon parameters with an empty list fall back to the data set's detail columns.
        if (DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName().equals(previewSource)) {
            // 根据参数及参数类型创建参数控件
            AnalysisCommonOperateHelper.createDynamicControl(initializedData, this.getView(), this, this.getPageCache());
        } else if (DynamicControlSourceEnum.MODULEANALYSIS.getSourceName().equals(previewSource)
                || DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(previewSource)) {
            if (initializedData.size() > 0) {
                this.createGBVarDynamicControl(initializedData);
            } else if (DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(previewSource)) {
                // Assumes the preview JSON has "item" and "item.dataset". If either is missing,
                // getJSONObject returns null and the next call throws.
                JSONObject jsonObject = JSON.parseObject((String) this.getView().getFormShowParameter().getCustomParam(PREVIEWDATA));
                JSONObject item = jsonObject.getJSONObject("item");
                JSONObject dataSet = item.getJSONObject("dataset");
                // Only this data source type string switches to the text-field path; any other
                // type leaves the dialog without controls.
                if (Objects.nonNull(dataSet.getString(DATASRCTYPE)) && "isc_metadata_schema".equals(dataSet.getString(DATASRCTYPE))) {
                    isISC = Boolean.TRUE;
                    this.createISCDynamicControl(dataSet, isISC);
                }
            }
        }
        // Defaults are skipped on the detail-column path; there the parameter list is empty
        // anyway, so there is nothing to default.
        if (!isISC) {
            this.setDefaultValue(initializedData);
        }

    }

    private List<ParamData> getInitializedData() {
        // Parses the same custom parameter that putCustomControlInfo parses again on OK, so both
        // see one parameter list as long as the parameter is unchanged.
        String eventArgs = (String) this.getView().getFormShowParameter().getCustomParam(PREVIEWDATA);
        List<ParamData> dimList = AnalysisCommonOperateHelper.getDimList(eventArgs);
        return dimList;
    }

    /**
     * Resolves controls for dynamic elements, acting only once a page has been stored through
     * setPage.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // 初始化控件
        if (getPage(this.getView()) != null) {
            // The helper builds the control for every element. Below, multi-select dimension
            // elements then get it replaced with a multi-select lookup preloaded with the current
            // selection.
            Element element = this.getPage(this.getView()).findElementBySign(e.getKey());
            Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
            AnalysisCommonOperateHelper.getControl(e, element, dmModelId, this.getView(), this.getModel(), this.getPageCache(), this, this, this.getDatasetId());
            // Only MultiBaseEditElement instances that are not also BaseEditElement take this
            // branch; single-select lookups keep the helper's control.
            if (!(element instanceof BaseEditElement) && element instanceof MultiBaseEditElement) {
                String dimF7InfoCache = getPageCache().get(DIMF7INFO);
                // No cached map means addGBDimensionPage stored none, as on the design-analysis
                // path, so the helper's control stays.
                if (Objects.isNull(dimF7InfoCache)) {
                    return;
                }
                // Keys were lower-cased when stored, so the control key is lower-cased to match;
                // for example, key "Entity" looks up "entity".
                Map<String, Long> f7DimInfo = SerializationUtils.fromJsonString(dimF7InfoCache, Map.class);
                String f7KeyNum = e.getKey().toLowerCase();
                Long dimensionId = f7DimInfo.get(f7KeyNum);
                // A control key absent from the map belongs to no dimension parameter and keeps
                // the helper's control.
                if (Objects.isNull(dimensionId)) {
                    return;
                }
                // Loads the model's full dimension list, called with false, so that the cached id
                // can be resolved into a DimensionInfo for the lookup.
                ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
                List<DimensionInfo> allDim = modelStrategyEx.getDim().getDimList(false);
                DimensionInfo dimensionInfo = DimensionUtils.getDimById(allDim, dimensionId);
                // The model's current value becomes the preselection; a null value yields an empty
                // collection, so the lookup opens with nothing chosen.
                DynamicObjectCollection selected = Objects.isNull(this.getModel().getValue(e.getKey()))
                        ? new DynamicObjectCollection() : (DynamicObjectCollection) this.getModel().getValue(e.getKey());
                // The model type decides whether a data set name is passed to the lookup at all.
                boolean isEb = DisModelTypeEnum.EB.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType());
                String ebDatset = null;
                DynamicObject dataSet = DatasetDataReader.getDataSet(this.getDatasetId());
                // Single-valued data sets take the "ebdataset" field of their single data set
                // record. Multi-valued ones use "default" on EB models and null otherwise. Either
                // way, the value reaches the lookup only when the model is EB.
                if (!Objects.equals(DataSetTypeEnum.MULTIPLE_VALUED.getType(), dataSet.getString("type"))) {
                    DynamicObject singleDS = DatasetDataReader.getSingleDS(this.getDatasetId());
                    ebDatset = singleDS.getString("ebdataset");
                } else {
                    ebDatset = isEb ? "default" : null;
                }
                // 多选默认值f7初始化
                MulBasedataEdit mulF7 = modelStrategyEx.getDimensionF7()
                        .openComMutilF7(this.getView(), selected, dimensionInfo, isEb ? ebDatset : null, this, e.getKey(), null);
                // Overrides the control the helper set for this key.
                e.setControl(mulF7);

            }

        }
    }

    /**
     * 获取数据集id；
     */
    private Long getDatasetId() {
        // Cast assumes the "dataset_id" form parameter holds a Long; null when absent, and
        // onGetControl passes it straight to DatasetDataReader.
        Long datasetId = (Long) this.getFormCustomParam("dataset_id");
        return datasetId;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the OK button is handled; other clicks do nothing.
        if ("btnok".equals(key)) {
            // Current choices are collected first so that the merge below uses what the user
            // selected, not the defaults in the JSON.
            Map<String, Object> customControlInfo = this.putCustomControlInfo();
            String eventArgs = (String) this.getView().getFormShowParameter().getCustomParam(PREVIEWDATA);
            String previewSource = (String) this.getView().getFormShowParameter().getCustomParam(PREVIEWSOURCE);
            // For module analysis, the JSON passes through AnalysisServiceHelper.moduleStyleRest
            // before merging; other sources keep it as passed.
            if (DynamicControlSourceEnum.MODULEANALYSIS.getSourceName().equals(previewSource)) {
                eventArgs = AnalysisServiceHelper.moduleStyleRest(eventArgs);
            }
            String previewResult = changeToPreviewResult(eventArgs, customControlInfo);
            // The parent receives two entries: the merged JSON under "previewresult", and the
            // source name so it can tell which caller the result is for.
            Map<String, String> retuanData = Maps.newHashMapWithExpectedSize(2);
            retuanData.put("previewresult", previewResult);
            retuanData.put(PREVIEWSOURCE, previewSource);
            this.returnDataToParent(retuanData);
            this.getView().close();
        }
    }


    /**
     * Merges memberSource, as built by putCustomControlInfo, into the preview JSON and returns it
     * serialised. First it decides whether any selection is missing. Then it copies variable
     * values into queryConfig.dimList and marks each data-set item. Finally it attaches or strips
     * member values per dimList entry and adds localized text.
     */
    public String changeToPreviewResult(String eventArgs, Map<String, Object> memberSource) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListObject = jsonObject.getJSONArray("itemList");
        // 判断默认的值是否都选择 true:有没选择的 false:都选择了

        boolean notSelectDefaultParam = false;
        // Stops at the first entry judged unselected: an empty Set, such as a multi-select with no
        // members, sets the flag. Entries of other types are passed over.
        for (Map.Entry<String, Object> entry : memberSource.entrySet()) {
            Object tempValue = entry.getValue();
            if (tempValue instanceof Map) {
                Map<String, Object> memberMap = (Map<String, Object>) entry.getValue();
                if (!Objects.isNull(memberMap)) {
                    continue;
                }
                notSelectDefaultParam = true;
                break;
            } else if (tempValue instanceof Set) {
                Set<Map<String, Object>> memberSet = (Set<Map<String, Object>>) entry.getValue();
                if (!Objects.isNull(memberSet) && !memberSet.isEmpty()) {
                    continue;
                }
                notSelectDefaultParam = true;
                break;
            } else {
                continue;
            }
        }
        // 全局变量创建，区分
        if (Objects.nonNull(memberSource.get(VARINFO)) || Objects.nonNull(memberSource.get(DIMVARINFO))) {
            Map<String, String> varInfo = (Map<String, String>) memberSource.get(VARINFO);
            Map<String, ParamData> dimVarInfo = (Map<String, ParamData>) memberSource.get(DIMVARINFO);
            if (Objects.nonNull(varInfo) || Objects.nonNull(dimVarInfo)) {
                // Requires "queryConfig" to be present; otherwise getJSONObject returns null and
                // getJSONArray throws.
                JSONArray dimList = jsonObject.getJSONObject("queryConfig").getJSONArray("dimList");
                if (Objects.nonNull(dimList)) {
                    dimList.forEach(globalVar -> {
                        JSONObject globalVarObject = (JSONObject) globalVar;
                        String globalNum = globalVarObject.getString("number");
                        // A text or enum value goes into defaultvalue. If the same number is also
                        // a lookup variable, the block below overwrites defaultvalue with the
                        // member id.
                        if (Objects.nonNull(varInfo) && Objects.nonNull(varInfo.get(globalNum))) {
                            globalVarObject.put("defaultvalue", varInfo.get(globalNum));
                        }
                        if (Objects.nonNull(dimVarInfo) && Objects.nonNull(dimVarInfo.get(globalNum))) {
                            // Copies the id, number and name that putCustomControlInfo wrote. The
                            // nested member object prefers MemberData and falls back to the flat
                            // fields when MemberData is null.
                            ParamData paremData = dimVarInfo.get(globalNum);
                            String memberNumber = paremData.getMembernum();
                            String memberName = paremData.getMembername();
                            String defaultValue = paremData.getDefaultvalue();
                            globalVarObject.put("membername", memberName);
                            globalVarObject.put("defaultvalue", defaultValue);
                            globalVarObject.put("membernum", memberNumber);
                            JSONObject member = new JSONObject();
                            MemberData memberData = paremData.getMember();
                            if (Objects.isNull(memberData)) {
                                member.put("id", paremData.getDefaultvalue());
                                member.put("name", paremData.getMembername());
                                member.put("number", paremData.getMembernum());
                            } else {
                                member.put("id", memberData.getId());
                                member.put("name", memberData.getName());
                                member.put("number", memberData.getNumber());
                            }
                            globalVarObject.put("member", member);

                        }

                    });
                }
            }
        }
        // Items without a "dataset" object are left unchanged.
        if (Objects.nonNull(itemListObject)) {
            for (Object item : itemListObject) {
                JSONObject itemObject = (JSONObject) item;
                JSONObject datasetObject = itemObject.getJSONObject("dataset");
                if (Objects.nonNull(datasetObject)) {
                    // With the flag set, every data-set item gets an error map holding a localized
                    // message that asks for default dimension members. Otherwise its "data" entry
                    // is removed.
                    if (notSelectDefaultParam) {
                        Map<String, Object> error = new HashMap<String, Object>();
                        error.put("msg", ResManager.loadKDString("请设置默认的维度成员。", "AnalysisServiceHelper_6", "epm-far-formplugin"));
                        itemObject.put("error", error);
                    } else {
                        itemObject.remove("data");
                    }
                }
            }
        }
        // Second pass over dimList; queryConfig and dimList must exist here, since size() is
        // called without a null check.
        JSONArray dimListObject = jsonObject.getJSONObject("queryConfig").getJSONArray("dimList");
        if (dimListObject.size() > 0) {
            for (Object dimOrVar : dimListObject) {
                JSONObject dimOrVarObject = (JSONObject) dimOrVar;
                // 维度和维度值参数设置
                if (Objects.nonNull(dimOrVarObject.getString("isDim")) && !"0".equals(dimOrVarObject.getString("isDim"))) {
                    String shortNumber = dimOrVarObject.getString("shortNumber");
                    if ("1".equals(dimOrVarObject.getString("isDim"))) {
                        if (Objects.nonNull(memberSource.get(shortNumber))) {
                            dimOrVarObject.put("member", memberSource.get(shortNumber));
                        }
                    }
                    if ("2".equals(dimOrVarObject.getString("isDim"))) {
                        if (Objects.nonNull(memberSource.get(shortNumber))) {
                            dimOrVarObject.put("members", memberSource.get(shortNumber));
                        }
                    }
                    // A member object stays only if it is non-empty and memberSource holds a value
                    // for this short number. Example: isDim "1", shortNumber "ENT", and no "ENT"
                    // in memberSource; nothing is put, and any member passed in is removed.
                    if (Objects.nonNull(dimOrVarObject.getJSONObject("member"))) {
                        if (dimOrVarObject.getJSONObject("member").size() == 0
                                || memberSource.size() == 0
                                || Objects.isNull(memberSource.get(shortNumber))) {
                            dimOrVarObject.remove("member");
                        }
                    }
                    // Same rule for multi-select: members passed in without a matching
                    // memberSource entry, or with an empty array, are removed.
                    if (Objects.nonNull(dimOrVarObject.getJSONArray("members"))) {
                        if (dimOrVarObject.getJSONArray("members").size() == 0
                                || memberSource.size() == 0
                                || Objects.isNull(memberSource.get(shortNumber))) {
                            dimOrVarObject.remove("members");
                        }
                    }
                } else {
                    // 局部变量
                    if (VariableTypeEnum.DIM.getStringCode().equals(dimOrVarObject.getString("valuetype"))) {
                        // 维度成员变量
                        String varParamNumber = dimOrVarObject.getString("number");
                        // Local lookup variables with no entry in dimvarinfo lose member,
                        // membername, defaultvalue and membernum, so unfilled variables carry no
                        // leftover value.
                        Map<String, ParamData> dimVarInfo = (Map<String, ParamData>) memberSource.get(DIMVARINFO);
                        if (Objects.isNull(dimVarInfo)
                                || Objects.isNull(dimVarInfo.get(varParamNumber))) {
                            dimOrVarObject.remove("member");
                            dimOrVarObject.remove("membername");
                            dimOrVarObject.remove("defaultvalue");
                            dimOrVarObject.remove("membernum");
                        }
                    }
                }

            }
        }

        // Adds localized text from AnalysisServiceHelper.getI18n before the whole document is
        // serialised back to a string.
        jsonObject.put("i18n", AnalysisServiceHelper.getI18n());
        jsonObject.put("primaryKey", jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }

    /**
     * Builds one single-select lookup in the given area. The label is cropped by cropNameString
     * with 20, and the key is the lower-cased number, so model values for these controls are read
     * in lower case. Dimension lookups take the entity from getEntityName and variable lookups
     * from getDimentity; any other type leaves it empty.
     */
    private void setF7BaseEditElement(Area varArea, String F7Type, ParamData paramData, Integer index, String sourceName) {
        String dimNumber = paramData.getNumber();
        String dimName = StringLengthUtil.cropNameString(paramData.getName(), 20);
        String entityName = "";
        if (DYNF7TYPE.p1.equals(F7Type)) {
            entityName = paramData.getEntityName();
        } else if (DYNF7TYPE.p2.equals(F7Type)) {
            entityName = paramData.getDimentity();
        }

        BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber.toLowerCase(), entityName);
        // The index positions the element within its area through BuildF7StyleForPreview.
        AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(baseEdit, index, sourceName);
        varArea.addElement(baseEdit);

    }

    /**
     * Multi-select counterpart, always using getEntityName for the entity and setting the button's
     * icon classes before styling.
     */
    private void setF7MultiBaseEditElement(Area varArea, ParamData paramData, Integer index, String sourceName) {
        String dimNumber = paramData.getNumber();
        String dimName = StringLengthUtil.cropNameString(paramData.getName(), 20);
        String entityName = paramData.getEntityName();
        MultiBaseEditElement baseEdit = new MultiBaseEditElement(dimName, dimNumber.toLowerCase(), entityName);
        baseEdit.setBtnFontClass("kdfont kdfont-zidingyi");
        AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(baseEdit, index, sourceName);
        varArea.addElement(baseEdit);
    }

    /**
     * Walks the parameters once, sending dimensions to F7DIMArea and variables to varArea, each
     * with its own counter starting at 1. For example, [dim, text, dim] gives dimension indexes 1
     * and 2 and variable index 1. Parameters matching no check are skipped and use no index.
     */
    public void addGBDimensionPage(Area F7DIMArea, Area varArea, List<ParamData> dimList, String sourceName) {
        Integer dimIndex = 1;
        Integer varIndex = 1;
        Map<String, Long> dimListInfo = Maps.newHashMapWithExpectedSize(7);
        for (ParamData paramData : dimList) {
            if (AnalysisCommonOperateHelper.isDimQueryConfig(paramData)) {
                // isDim values other than "1" or "2" create no element but still advance the
                // dimension index and get a cache entry.
                if (Objects.equals("1", paramData.getIsDim())) {
                    setF7BaseEditElement(F7DIMArea, DYNF7TYPE.p1, paramData, dimIndex, sourceName);
                } else if (Objects.equals("2", paramData.getIsDim())) {
                    setF7MultiBaseEditElement(F7DIMArea, paramData, dimIndex, sourceName);
                }
                dimIndex++;
                String paramNumber = paramData.getNumber();
                // Dimension parameters map their lower-cased number to their own id; Long.valueOf
                // throws NumberFormatException on a null or non-numeric id.
                Long paramId = Long.valueOf(paramData.getId());
                // 全部转换为小写
                dimListInfo.put(paramNumber.toLowerCase(), paramId);
            } else if (AnalysisCommonOperateHelper.isF7VarQueryConfig(paramData)) {
                setF7BaseEditElement(varArea, DYNF7TYPE.p2, paramData, varIndex, sourceName);
                varIndex++;
                // Lookup variables map to the id of the dimension they draw members from, so
                // onGetControl can resolve either kind the same way; text and enum variables get
                // no entry.
                Long dimId = Long.valueOf(paramData.getDimid());
                String paramNumber = paramData.getNumber();
                dimListInfo.put(paramNumber.toLowerCase(), dimId);
            } else if (AnalysisCommonOperateHelper.isTextVarQueryConfig(paramData)) {
                AnalysisCommonOperateHelper.setTextEditElement(varArea, paramData, varIndex, sourceName);
                varIndex++;
            } else if (AnalysisCommonOperateHelper.isEnumVarQueryConfig(paramData)) {
                AnalysisCommonOperateHelper.setEnumEditElement(varArea, paramData, varIndex, sourceName);
                varIndex++;
            }
        }
        if (F7DIMArea.getElementListList().size() > 0 || dimListInfo.size() > 0) {
            // Overwrites any earlier map under the same cache key.
            this.getPageCache().put(DIMF7INFO, SerializationUtils.toJsonString(dimListInfo));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The source is cast to BasedataEdit, so this handler expects only single or multi lookups
        // built from the dynamic elements.
        String dimKey = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        Control scenarioControl = getView().getControl(DimTypesEnum.SCENARIO.getNumber().toLowerCase());
        // A period lookup is refused with a localized message while a scenario control exists and
        // has no value; without a scenario control, the period opens freely.
        if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(dimKey) &&
                Objects.nonNull(scenarioControl) &&
                this.getModel().getValue(DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH)) == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0", "epm-far-formplugin"));
        }
        Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        // 多模型中的F7，处理默认的模型值
        Object previewData = this.getView().getFormShowParameter().getCustomParam(PREVIEWDATA);
        // The model id defaults to the "modelId" parameter; a non-zero result from convertModelId
        // replaces it. For example, a return of 12 makes the filter use model 12.
        Long convertModelId = AnalysisServiceHelper.convertModelId(previewData);
        if (convertModelId != 0){
            dmModelId = convertModelId;
        }
        // The helper applies the filter for this key, using the model id chosen above.
        AnalysisCommonOperateHelper.addF7Filter(beforeF7SelectEvent, this.getModel(), this.getPageCache(), this.getView(), dimKey, dmModelId);
    }


    /**
     * 添加预览需要使用的一些信息
     * 包括维度参数成员和变量信息
     * 固定key值 ：
     * varinfo ： 变量信息
     * dimvarinfo ： 维度变量信息
     */
    private Map<String, Object> putCustomControlInfo() {
        // Result keys are the short number of each dimension parameter that has a value, plus
        // "varinfo" and "dimvarinfo" when non-empty. A single-select value is a map of id, number
        // and name; a multi-select value is a set of such maps. Parameters with no model property
        // are skipped.
        Map<String, Object> customControlInfo = Maps.newHashMapWithExpectedSize(8);
        Map<String, String> varInfo = Maps.newHashMapWithExpectedSize(8);
        Map<String, ParamData> dimVarInfo = Maps.newHashMapWithExpectedSize(6);
        String eventArgs = (String) this.getView().getFormShowParameter().getCustomParam(PREVIEWDATA);
        List<ParamData> dimList = AnalysisCommonOperateHelper.getDimList(eventArgs);
        for (ParamData paramData : dimList) {
            String paramNumber = paramData.getNumber();
            IDataEntityProperty paramProperty = this.getModel().getProperty(paramNumber);
            if (Objects.nonNull(paramProperty)) {
                if (AnalysisCommonOperateHelper.isDimQueryConfig(paramData)) {
                    // 维度
                    if (Objects.equals("1", paramData.getIsDim())) {
                        // 单选
                        MemberData memberData = paramData.getMember();
                        // Whether or not a default member exists, the model's current value
                        // decides what is returned; an empty field adds nothing for the short
                        // number.
                        if (Objects.nonNull(memberData)) {
                            DynamicObject memberDynamicObject = (DynamicObject) this.getModel().getValue(paramNumber.toLowerCase());
                            if (Objects.nonNull(memberDynamicObject)) {
                                Map<String, Object> member = Maps.newHashMapWithExpectedSize(3);
                                // Same id, number and name shape that changeToPreviewResult writes
                                // into a dimList entry's "member".
                                member.put("id", memberDynamicObject.getString("id"));
                                member.put("number", memberDynamicObject.getString("number"));
                                member.put("name", memberDynamicObject.getString("name"));
                                String shortNum = paramData.getShortNumber();
                                customControlInfo.put(shortNum, member);
                            }
                        } else {
                            Object dimValue = this.getModel().getValue(paramNumber.toLowerCase());
                            if (Objects.nonNull(dimValue)) {
                                DynamicObject memberDynamicObject = (DynamicObject) this.getModel().getValue(paramNumber.toLowerCase());
                                if (Objects.nonNull(memberDynamicObject)) {
                                    Map<String, Object> member = Maps.newHashMapWithExpectedSize(3);
                                    member.put("id", memberDynamicObject.getString("id"));
                                    member.put("number", memberDynamicObject.getString("number"));
                                    member.put("name", memberDynamicObject.getString("name"));
                                    String shortNum = paramData.getShortNumber();
                                    customControlInfo.put(shortNum, member);
                                }
                            }
                        }

                    } else if (Objects.equals("2", paramData.getIsDim())) {
                        // 多选
                        List<MemberData> memberDataList = paramData.getMembers();
                        // Each selection row holds the chosen member under "fbasedataid"; rows
                        // without it are skipped. An empty selection adds no entry, so
                        // changeToPreviewResult later drops any default members.
                        if (Objects.nonNull(memberDataList) && !memberDataList.isEmpty()) {
                            DynamicObjectCollection memberCollection = (DynamicObjectCollection) this.getModel().getValue(paramNumber.toLowerCase());
                            if (!Objects.isNull(memberCollection) && !memberCollection.isEmpty()) {
                                // A HashSet of maps collapses rows whose id, number and name are
                                // all equal.
                                Set<Map<String, Object>> memberSet = Sets.newHashSetWithExpectedSize(memberCollection.size());
                                for (DynamicObject dy : memberCollection) {
                                    DynamicObject fbasedataid = dy.getDynamicObject("fbasedataid");
                                    if (Objects.isNull(fbasedataid)) {
                                        continue;
                                    }
                                    Map<String, Object> member = Maps.newHashMapWithExpectedSize(3);
                                    member.put("id", fbasedataid.getString("id"));
                                    member.put("number", fbasedataid.getString("number"));
                                    member.put("name", fbasedataid.getString("name"));
                                    memberSet.add(member);
                                }
                                String shortNum = paramData.getShortNumber();
                                customControlInfo.put(shortNum, memberSet);
                            }
                        } else {
                            Object dimValue = this.getModel().getValue(paramNumber.toLowerCase());
                            if (Objects.nonNull(dimValue)) {
                                DynamicObjectCollection memberCollection =
                                        (DynamicObjectCollection) this.getModel().getValue(paramNumber.toLowerCase());
                                if (!Objects.isNull(memberCollection) && !memberCollection.isEmpty()) {
                                    Set<Map<String, Object>> memberSet = Sets.newHashSetWithExpectedSize(memberCollection.size());
                                    for (DynamicObject dy : memberCollection) {
                                        DynamicObject fbasedataid = dy.getDynamicObject("fbasedataid");
                                        if (Objects.isNull(fbasedataid)) {
                                            continue;
                                        }
                                        Map<String, Object> member = Maps.newHashMapWithExpectedSize(3);
                                        member.put("id", fbasedataid.getString("id"));
                                        member.put("number", fbasedataid.getString("number"));
                                        member.put("name", fbasedataid.getString("name"));
                                        memberSet.add(member);
                                    }
                                    String shortNum = paramData.getShortNumber();
                                    customControlInfo.put(shortNum, memberSet);
                                }
                            }
                        }
                    }
                } else if (AnalysisCommonOperateHelper.isF7VarQueryConfig(paramData)) {
                    // For lookup variables, the record's primary key becomes defaultvalue. Its
                    // number, prefixed with the dimension's short number and a dot, becomes
                    // membernum; for example, dimension "ENT" and member "E01" give "ENT.E01".
                    DynamicObject modelObject = (DynamicObject) this.getModel().getValue(paramNumber);
                    if (Objects.nonNull(modelObject)) {
                        DynamicObject dimension = modelObject.getDynamicObject("dimension");
                        String id = String.valueOf(modelObject.getPkValue());
                        // The name is taken in the current locale through getLocaleString.
                        String modelName = modelObject.getLocaleString("name").getLocaleValue();
                        String modelNumber = dimension.getString("shortnumber") + "." + modelObject.getString("number");
                        // Mutates the ParamData parsed above and stores it under the original
                        // parameter number, which changeToPreviewResult matches against dimList
                        // "number".
                        paramData.setDefaultvalue(id);
                        paramData.setMembernum(modelNumber);
                        paramData.setMembername(modelName);
                        MemberData memberData = paramData.getMember();
                        if (Objects.isNull(memberData)) {
                            memberData = new MemberData();
                        }
                        memberData.setId(id);
                        memberData.setName(modelName);
                        memberData.setNumber(modelNumber);
                        paramData.setMember(memberData);
                        dimVarInfo.put(paramNumber, paramData);
                    }
                } else if (AnalysisCommonOperateHelper.isTextVarQueryConfig(paramData) ||
                        AnalysisCommonOperateHelper.isEnumVarQueryConfig(paramData)) {

                    // Text and enum values are read as strings; a null value is stored too, but
                    // changeToPreviewResult copies only non-null ones.
                    String modelName = (String) this.getModel().getValue(paramNumber);
                    varInfo.put(paramNumber, modelName);
                }
            }
        }
        // Empty sub-maps are left out, so changeToPreviewResult skips the global-variable merge
        // when nothing was entered.
        if (varInfo.size() > 0) {
            customControlInfo.put(VARINFO, varInfo);
        }
        if (dimVarInfo.size() > 0) {
            customControlInfo.put(DIMVARINFO, dimVarInfo);
        }
        return customControlInfo;
    }

    private void setDefaultValue(List<ParamData> dimList) {
        String previewSource = (String) this.getView().getFormShowParameter().getCustomParam(PREVIEWSOURCE);
        // The source name is read again and handed to the helper, which fills model values for the
        // listed parameters.
        AnalysisCommonOperateHelper.setDefaultValue(dimList, this.getView(), this.getModel(), previewSource);
    }

    /**
     * 创建变量、局部变量类型动态控件。
     */
    private void createGBVarDynamicControl(List<ParamData> dimList) {
        // Builds a page with up to two areas from the parameter list, passing an empty source name
        // for styling.
        Page page = new Page();

        Area F7DIMArea = new Area(DIMPANEL);
        Area varArea = new Area(VARPANEL);
        this.addGBDimensionPage(F7DIMArea, varArea, dimList, "");


        // Each area is added only if it has elements; otherwise its container panel is hidden. The
        // local-variable panel is always hidden on this path.
        if (F7DIMArea.getElementListList().size() > 0) {
            page.addArea(F7DIMArea);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{DIMFLEXPANEL});
        }
        if (varArea.getElementListList().size() > 0) {
            page.addArea(varArea);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{VARFLEXPANEL});
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{LOCALVARFLEXPANEL});

        // The page is stored only when some area has elements; otherwise getPage finds nothing and
        // onGetControl does no work. setPage comes before updatePage so that onGetControl, which
        // reads through getPage, can resolve the new elements.
        if (F7DIMArea.getElementListList().size() > 0 || varArea.getElementListList().size() > 0) {
            // 先添加至page 填充 动态表单，然后在进行默认值设置
            this.setPage(this.getView(), page);
            page.updatePage(this.getView());
        }

    }

    private void createISCDynamicControl(JSONObject dataSet, Boolean isISC) {
        // Marks in the page cache that the controls come from data set columns.
        this.getPageCache().put(ISCCACHE, "true");
        List<String> curs = this.getISCCur(dataSet, isISC);
        Page page = new Page();
        // Pre-incremented below, so the first matching column gets index 1; three matching columns
        // get 1, 2 and 3.
        Integer varIndex = 0;
        Area F7DIMArea = new Area("dimpanel");

        // Requires the data set JSON to carry a "detail" array; a null array makes the loop throw.
        JSONArray details = dataSet.getJSONArray("detail");
        for (Object detail : details) {
            String name = ((JSONObject) detail).getString("name");
            String number = ((JSONObject) detail).getString("number");
            // Only columns whose number appears in the list from getISCCur become text fields; the
            // others are skipped.
            if (curs.contains(number)) {
                TextEditElement textEditElement = AnalysisDesignHelper.createTextEditElement(name, number, ++varIndex, "");
                F7DIMArea.addElement(textEditElement);
            }
        }


        if (F7DIMArea.getElementListList().size() > 0) {
            page.addArea(F7DIMArea);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{DIMFLEXPANEL});
        }

        // The variable area on this path starts and stays empty, so the variable panel is hidden
        // and only the dimension area can be shown.
        Area varArea = new Area(VARPANEL);
        if (varArea.getElementListList().size() > 0) {
            page.addArea(varArea);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{VARFLEXPANEL});
        }

        this.getView().setVisible(Boolean.FALSE, new String[]{LOCALVARFLEXPANEL});
        // Stored and rendered only when the dimension area has elements, in the same order as in
        // createGBVarDynamicControl.
        if (F7DIMArea.getElementListList().size() > 0 || varArea.getElementListList().size() > 0) {
            this.setPage(this.getView(), page);
            page.updatePage(this.getView());
        }

    }

    private List<String> getISCCur(JSONObject dataSet, Boolean isISC) {
        // Uses the "modelId" parameter and the data set JSON's "id" as the model and data set for
        // the lookup.
        Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        Long dataSetId = dataSet.getLong("id");
        // Queries the data set's variables and dimensions with 0L, true and the flag, and keeps
        // only the short numbers from getCurShortNumberList; createISCDynamicControl matches these
        // against detail column numbers.
        DatasetVarAndDim result = DatasetServiceHelper.getVarAndDimVar(dmModelId, dataSetId, 0L, true, isISC);
        List<String> curs = result.getCurShortNumberList();
        return curs;
    }
}
