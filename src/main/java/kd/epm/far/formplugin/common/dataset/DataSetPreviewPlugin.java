/*
 * Builds a dataset preview form and shows the computed result inside it. When the form is created,
 * the plugin works out the model type and the real model id, from a passed DatasetDto, from a
 * stored dataset id, or from the form's own model, and puts them in the page cache. It then either
 * computes the result at once for an event data joint search, or builds dynamic panels of variable
 * text fields and dimension member F7 fields. The page cache is the shared state between handlers:
 * onGetControl, beforeF7Select, getDefaultMemberParams and isShowPanel read keys that
 * afterCreateNewData, getDimMap, ElementHelper and initISCPanel write, so the panels must be built
 * before F7 controls can be resolved. Clicking OK checks the expression, turns the chosen members
 * into parameter sets, computes the result and opens a child table form in the "previewtable"
 * container with the result serialized into its custom parameters.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.kingdee.bos.ctrl.common.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.common.dataset.DataJointDataSet;
import kd.epm.far.business.common.dataset.PreviewDataSet;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.util.StringLengthUtil;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.util.CollectionUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 预览数据
 */
public class DataSetPreviewPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {
    /**
     * Key of the OK button, the only control given a click listener in registerListener; after a
     * preview it is hidden again when no dimension variable map is cached.
     */
    protected static final String btn_ok = "btnok";
    private static final String btn_close = "btnclose";
    private static final String btn_cancel = "btncancel";
    /**
     * Keys of the two dynamic areas: one holds variable text fields, the other holds dimension
     * member fields.
     */
    private static final String VAR_PANEL = "varpanel";
    private static final String DIM_PANEL = "dimpanel";
    /**
     * Page cache key for a serialized map from lowercase dimension number to dimension id;
     * getDimMap writes it, and onGetControl and beforeF7Select use it to find which dimension a
     * field key refers to.
     */
    private static final String DIMF7MAP = "dimf7map";
    /**
     * The real model id and the model type are written in afterCreateNewData; they can differ from
     * the form's dmmodelid when a DTO or a single-valued dataset names its own data source.
     */
    private static final String REAL_MODEL_ID = "realModelId";
    private static final String MODEL_TYPE = "modelType";
    /**
     * The dataset's value string, cached only for iSC-type sources; for METADATA models it becomes
     * the column key of a single-value result.
     */
    private static final String DATASET_VALUE = "datasetValue";
    //预览基础值、中文名称
    private static final String DATASET_VALUE_ZH = "datasetValueZh";
    /**
     * The dataset type and chapter id are cached by getDataset, so later calls to getDatasetType
     * and getChapterId skip the query.
     */
    private static final String DATASET_TYPE_CACHE = "datasetType";
    /**
     * Holds the serialized variable list, and only when there is at least one variable;
     * isShowPanel treats its presence as one reason to show the panels.
     */
    private static final String VARIABLE_LIST_CACHE = "variableList";
    private static final String ALL_DIM_MAP_CACHE = "allDimMap";
    /**
     * The key is handed to ElementHelper.addBaseEditElement; getDefaultMemberParams reads it as a
     * map from field key to display name, and its absence hides the OK button after a preview.
     */
    protected static final String DIMENSION_NUMBER_MAP_CACHE = "dimension_number_map_cache";
    /**
     * JSON list of the single-valued dimension numbers of an iSC dataset; when it is present,
     * getDefaultMemberParams reads plain text fields instead of F7 selections.
     */
    protected static final String ISCCURSIGNCACHE = "isccursigncache";
    private static final String DATASET_CHAPTERID_CACHE = "datasetChapterId";
    /**
     * Put by propertyChanged and removed in the finally block of btnOkDoOperation, so it is
     * cleared even when the preview throws.
     */
    private static final String PROPERTY_CHANGED = "propertyChanged";
    /**
     * Put only when showDatasetResults returns without throwing, which includes the cases where it
     * only showed an error notification.
     */
    private static final String PREVIEW_AGAIN_CACHE = "preview_again";

    /**
     * Applies a fixed layout to a text field: vertical label, 185px width, 40px height, optional
     * input and left-aligned text.
     */
    private static void addStyle(TextEditElement ele){
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("10px");
        mg.setBottom("30px");
        mg.setRight("0");
        mg.setLeft("20px");
        sl.setMargin(mg);
        //计算标签长度
        String name = ele.getName();
        // The label width grows with the name: a 4-character name gives (4 + 1) * 12 = 60px.
        String LabelLength = (name.length() + 1)* 12 +"px";
        ele.setLabelWidth(new LocaleString(LabelLength));
        ele.setHeight(new LocaleString("40px"));
        ele.setStyle(sl);
        ele.setWidth(new LocaleString("185px"));
        ele.setFontSize(12);
        ele.setFieldTextAlign("left");
        ele.setLabelDirection("v");
        ele.setMustInput(false);
    }

    /**
     * Only OK is registered here; the text fields built in onGetControl add their own click
     * listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(btn_ok);
    }

    /**
     * Fills MODEL_TYPE and REAL_MODEL_ID from the first source that applies: a passed DTO, then a
     * stored single-valued dataset's own data source, then the form's model. It then either
     * computes at once (event data joint) or builds the input panels.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DatasetDto dto = getDto();
        if(Objects.nonNull(dto)){
            DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
            getPageCache().put(MODEL_TYPE, modelType.getType());
            getPageCache().put(REAL_MODEL_ID, dto.getDataSrcId().toString());
            // isISCType is passed null so no columns are collected; it looks at the dataset_id
            // parameter before the DTO, so when both are passed the stored dataset decides.
            if(isISCType(null)){
                getPageCache().put(DATASET_VALUE, dto.getValue());
            }
        }else{
            if (Objects.nonNull(getFormCustomParam("dataset_id"))) {
                //注入了数据集id，可能是单值数据集
                DynamicObject dataSet = DatasetDataReader.getDataSet((Long) getFormCustomParam("dataset_id"));
                if (Objects.equals(dataSet.getString("type"), DataSetTypeEnum.SINGLE_VALUED.getType())) {
                    //如果是单值数据集
                    DynamicObject singleDS = DatasetDataReader.getSingleDS((Long) getFormCustomParam("dataset_id"));
                    DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(singleDS.getString("datasrctype"), singleDS.getLong("datasrcid"));
                    getPageCache().put(MODEL_TYPE, modelType.getType());
                    getPageCache().put(REAL_MODEL_ID, singleDS.getString("datasrcid"));
                    if(isISCType(null)){
                        getPageCache().put(DATASET_VALUE, singleDS.getString("value"));
                        //data字段value中文名设计
                        String data = singleDS.getString("data");
                        if (StringUtils.isNotEmpty(data)) {
                            // The data field is parsed as JSON, and only the first column's name
                            // is kept as the display name of the value.
                            DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
                            if (datasetDataVo != null && datasetDataVo.getColumns() != null && datasetDataVo.getColumns().size() > 0) {
                                getPageCache().put(DATASET_VALUE_ZH, datasetDataVo.getColumns().get(0).getName());
                            }
                        }
                    }
                } else {
                    // Datasets that are not single-valued have no data source of their own here,
                    // so the form's model is resolved through ModelStrategyEx.
                    ModelInfo fidmModel = new ModelStrategyEx(Long.valueOf(getModelId())).getModel().getModelInfo();
                    getPageCache().put(MODEL_TYPE, fidmModel.getModelType());
                    getPageCache().put(REAL_MODEL_ID, fidmModel.getModelId()+"");
                }

            }else{
                //直接通过模型
                ModelInfo fidmModel = new ModelStrategyEx(Long.valueOf(getModelId())).getModel().getModelInfo();
                getPageCache().put(MODEL_TYPE, fidmModel.getModelType());
                getPageCache().put(REAL_MODEL_ID, fidmModel.getModelId()+"");
            }

        }

        // An event data joint search skips the input panels entirely and shows the result straight
        // away.
        if (isEventDataJoint()) {
            showResultImmediately();
        } else {
            initPanel();
        }
    }

    /**
     * 读取传入的数据集DTO
     */
    private DatasetDto getDto(){
        // Each call parses the string parameter again and returns a new object, so changes made to
        // a returned DTO, such as the expression rewrite in buildDimParams, do not carry over to
        // the next call.
        Object datasetDto = getFormCustomParam("datasetDto");
        if(Objects.nonNull(datasetDto)){
            return SerializationUtils.fromJsonString(datasetDto.toString(), DatasetDto.class);
        }
        return null;
    }

    /**
     * Fills each variable field with its default value before binding; getVariableList returns
     * null for DTO and event data joint previews, so nothing is set in those cases.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        List<Map<String, Object>> varList = getVariableList();
        if(varList != null && !varList.isEmpty()){
            for(Map<String, Object> varMap : varList){
                //初始化变量值
                getModel().setValue(varMap.get("number").toString(), varMap.get("defaultvalue").toString());
            }
        }


    }

    /**
     * Any field change is recorded under PROPERTY_CHANGED after the base class handling runs.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        bcmProChange(e);
        getPageCache().put(PROPERTY_CHANGED, "");
    }

    /**
     * Supplies controls for the dynamically added fields. Text elements get a TextEdit that
     * listens for clicks; any other element is treated as a dimension field and gets an F7 for the
     * dimension that DIMF7MAP maps its key to.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if(getPage(getView()) == null){
            return;
        }
        Element element = getPage(getView()).findElementBySign(e.getKey());
        if(element == null){
            return;
        }
        if (element != null && TextEditElement.class.isAssignableFrom(element.getClass())) {
            TextEdit edit = new TextEdit();
            edit.setKey(e.getKey());
            edit.setModel(getModel());
            edit.setView(getView());
            edit.addClickListener(this);
            e.setControl(edit);
        } else {
            // DIMF7MAP exists only after getDimMap has run, which happens only when dimension
            // fields were built; without it no control is supplied.
            Map<String, Long> f7DimMap = deSerializedBytes(getPageCache().get(DIMF7MAP));
            if(f7DimMap == null || f7DimMap.isEmpty()){
                return;
            }
            Long dimId = f7DimMap.get(e.getKey());
            String modelType = getPageCache().get(MODEL_TYPE);
            if(dimId == null || modelType == null){
                return;
            }
            // The EB dataset passed to the F7 comes from the DTO when there is one. Otherwise a
            // stored dataset that is not multi-valued uses its single record's ebdataset, and a
            // multi-valued one uses "default" for EB models and null for the rest.
            String ebDatset = "";
            DatasetDto dto = getDto();
            Long modelId = LongUtil.toLong(getPageCache().get(REAL_MODEL_ID));
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, modelType);
            boolean isEb = DisModelTypeEnum.EB.getType().equals(modelType);
            if(Objects.nonNull(dto)){
                //从dto取
                ebDatset = dto.getEbDataset();
            }else{
                long datasetId = getDatasetId();
                DynamicObject dataSet = DatasetDataReader.getDataSet(datasetId);
                if (!Objects.equals(DataSetTypeEnum.MULTIPLE_VALUED.getType(), dataSet.getString("type"))) {
                    //不是多值
                    DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
                    ebDatset = singleDS.getString("ebdataset");
                } else {
                    ebDatset = isEb ? "default" : null;
                }
            }

            // An F7 is set first and may then be replaced; the element class decides the last
            // setControl call, and that call wins.
            DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(), dimId);
            BasedataEdit f7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(getView(), this, dimensionInfo, e.getKey(), null, false, ebDatset);
            e.setControl(f7);
            // A multi-value element gets a multi-select F7 seeded with the current selection, or
            // with an empty collection when nothing is chosen yet.
            if(element instanceof MultiBaseEditElement){
                DynamicObjectCollection selected = Objects.isNull(getModel().getValue(e.getKey()))?
                        new DynamicObjectCollection():(DynamicObjectCollection)getModel().getValue(e.getKey());
                MulBasedataEdit mulF7 = modelStrategyEx.getDimensionF7().openComMutilF7(getView(), selected, dimensionInfo, ebDatset, this, e.getKey(), null);
                e.setControl(mulF7);
            }else if(element instanceof BaseEditElement){
                BasedataEdit singleMemberF7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(getView(), this, dimensionInfo, e.getKey(), null, false, ebDatset);
                e.setControl(singleMemberF7);
            }
        }
    }

    /**
     * Limits the members an F7 can show to the real model and to the dimension mapped from the
     * field key; it does nothing when either lookup fails.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String dimKey = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        Map<String, Long> f7DimMap = deSerializedBytes(getPageCache().get(DIMF7MAP));
        if(f7DimMap == null || f7DimMap.isEmpty()){
            return;
        }
        Long dimId = f7DimMap.get(dimKey);
        String realModelId = getPageCache().get(REAL_MODEL_ID);
        if(dimId == null || realModelId == null){
            return;
        }
        Long modelId = LongUtil.toLong(realModelId);
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", dimId);
        ((IF7Operator)beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
        // The same model-and-dimension filter is set on the operator and also starts the custom
        // filter list, which may get one more filter below.
        List<QFilter> filterList=new ArrayList<>(1);
        filterList.add(qFilter);
        //过滤不符合业务场景的成员
        if(DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)){
            // For a key matching the BCM year or period dimension, the listed relative members are
            // excluded, so a preview can only use concrete members.
            filterList.add(new QFilter("number", "not in",
                    Arrays.asList("LastYear", "CurrentYear", "Year", "AllYear")));
        }else if(DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)){
            filterList.add(new QFilter("number", "not in",
                    Arrays.asList("LastPeriod", "CurrentPeriod")));
        }
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

    /**
     * Only the OK button is handled; clicks on other controls are ignored.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (btn_ok.equals(key)) {
            btnOkDoOperation();
        }

    }

    /**
     * Without a DTO, the stored dataset's expression is checked first, and an exception there
     * stops the preview. The finally block clears PROPERTY_CHANGED even if showDatasetResults
     * throws.
     */
    protected void btnOkDoOperation(){
        //校验数据集表达式
        DatasetDto dto = getDto();
        if(!Objects.nonNull(dto)){
            DatasetExpressionHelper.checkExpression(getModelId(), getDatasetId());
        }

        try {
            showDatasetResults();
            getPageCache().put(PREVIEW_AGAIN_CACHE, "");
        } finally {
            getPageCache().remove(PROPERTY_CHANGED);
        }


        // When no dimension variable map is cached, OK is hidden after the preview and only cancel
        // stays visible.
        if (getPageCache().get(DIMENSION_NUMBER_MAP_CACHE) == null) {
            getView().setVisible(false, new String[] {btn_ok});
            getView().setVisible(true, new String[] {btn_cancel});
        }
    }

    /**
     * Rewrites each comma-separated "DIM.member" part of the expression whose uppercase dimension
     * prefix has a non-empty set in params. For example, "ACCOUNT.A1,ENTITY.E1" with {"ENTITY":
     * {E2, E3}} becomes "ACCOUNT.A1,ENTITY.{E2;E3}", with the member order following the set. A
     * blank expression is left unchanged.
     */
    private void buildDimParams(DatasetDto dto,Map<String, Set<String>> params){
        String expression = dto.getExpression();
        if(StringUtils.isBlank(expression)){
            return;
        }
        StringBuilder sb = new StringBuilder();
        //获取取数表达式中的所有的维度编号
        String[] split = expression.split(",");
        for (String s : split) {
            String[] dimAndMember = s.split("\\.");
            Set<String> value = params.get(dimAndMember[0].toUpperCase(Locale.ENGLISH));
            if(CollectionUtil.isEmpty(value)){
                sb.append(s).append(",");
            }else{
                String members= Joiner.on(";").join(value);
                sb.append(dimAndMember[0]).append(".{").append(members).append("}").append(",");
            }
        }
        // Drops the trailing comma added after the last part, and copies the result into the
        // temporary expression as well.
        dto.setExpression(sb.substring(0, sb.length() - 1));
        dto.setTempExpression(dto.getExpression());
    }

    /**
     * Computes the result on one of three paths: event data joint, a DTO with members put into its
     * expression, or a stored dataset with member parameters. A thrown error or a null result ends
     * in a notification; an exception object returned as the result is rethrown as KDBizException;
     * errors while opening the table are logged and shown as a generic message.
     */
    private void showDatasetResults() {
        Object result = null;
        DatasetDto dto = getDto();
        try {
            if (isEventDataJoint()) {
                result = new DataJointDataSet(getDatasetId(), getEventDataJointParam()).getResult();
            } else if(Objects.nonNull(dto)){
                //把默认维度成员参数放入表达式中去
                buildDimParams(dto, getDefaultMemberParams());
                result = DatasetUtil.getResult(dto);
            }else {
                result = new PreviewDataSet(getDatasetId(), getDefaultMemberParams(), true).getResult();
            }
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
            return;
        }
        //有判空,没查到结果
        if (result == null) {
            getView().showErrorNotification(ResManager.loadKDString("查询不到结果。", "DataSetPreviewPlugin_6", "epm-far-formplugin", new Object[0]));
            return;
        }
        //部分异常直接抛出
        if (result instanceof RuntimeException) {
            throw new KDBizException(((RuntimeException) result).getMessage());
        }
        //执行异常
        if (result instanceof Exception) {
            throw new KDBizException(((Exception) result).getMessage());
        }
        try {
            showTableView(result);
        } catch (Exception exception) {
            log.error(exception);
            getView().showErrorNotification(String.format(ResManager.loadKDString("查询出错，请联系管理员。", "DataSetPreviewPlugin_12", "epm-far-formplugin", new Object[0])));
        }
    }

    /**
     * Opens the table form in the "previewtable" container under a new page id that is recorded in
     * the page pool. Old datasets pass their type and id; DTO previews pass the serialized DTO and
     * take the type from it.
     */
    protected void showTableView(Object result){
        //显示计算结果
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("previewtable");
        String formId = "fidm_preview_multi_line";
        fsp.setFormId(formId);
        fsp.setPageId(getPageIdAndCache(getPageCache(), formId));
        fsp.setFormId("fidm_preview_multi_line");
        fsp.setParentPageId(getView().getPageId());
        fsp.setCustomParam("dmmodelid", getModelId() + "");
        String type;
        DatasetDto dto = getDto();
        if(Objects.isNull(dto)){
            //兼容老数据集的处理
            type = getDatasetType();
            fsp.setCustomParam("type", type);
            fsp.setCustomParam("datasetId", getDatasetId());
        }else{
            //新数据逻辑处理
            type = dto.getType();
            fsp.setCustomParam("datasetDto", toByteSerialized(dto));
        }

        // No form is opened for an exception or null result, even though the parameters were
        // already built.
        if (result instanceof Exception || Objects.isNull(result)) {
            return;
        } else {
            // Type "1" is a single value wrapped in a one-row list; for example, a result of 100
            // on a non-METADATA model becomes [{"FMONEY": "100"}].
            if("1".equals(type)){
                List<Map<String, Object>> dataList = new ArrayList<>(1);
                Map<String, Object> ele = new HashMap<>(2);
                // For METADATA models, the cached dataset value is the column key, and the display
                // name, value and model type are passed along to the child form.
                if(ObjectUtil.equals(DisModelTypeEnum.METADATA.getType(), getPageCache().get(MODEL_TYPE))){
                    String datasetValue = getPageCache().get(DATASET_VALUE);
                    ele.put(datasetValue, result.toString());
                    fsp.setCustomParam(DATASET_VALUE_ZH, getPageCache().get(DATASET_VALUE_ZH));
                    fsp.setCustomParam(DATASET_VALUE, getPageCache().get(DATASET_VALUE));
                    fsp.setCustomParam(MODEL_TYPE, getPageCache().get(MODEL_TYPE));
                }else {
                    ele.put("FMONEY", result.toString());
                }

                dataList.add(ele);
                fsp.setCustomParam("result", toByteSerialized(dataList));
            }else if("2".equals(type)){
                // Type "2" passes the result serialized as it is.
                fsp.setCustomParam("result", toByteSerialized(result));
            }else if("3".equals(type)){
                // Type "3" must be a Map; it is reordered and sent as one row. For any other type
                // code, the form opens with no result parameter.
                if(!(result instanceof Map)){
                    return;
                }
                Map<String, Object> resultMap = (Map<String, Object>) result;
                List<Map<String, Object>> dataList = new ArrayList<>(4);
                dataList.add(sortByOriginalOrder(resultMap));
                fsp.setCustomParam("result", toByteSerialized(dataList));
            }
            getView().showForm(fsp);
        }

    }

    /**
     * Collects the chosen members for each dimension variable as sets of member numbers, and
     * returns an empty map when neither the iSC cache nor the dimension map cache exists.
     */
    protected Map<String, Set<String>> getDefaultMemberParams() {

        Map<String, Set<String>> contextParams = new HashMap<>(16);
        // iSC mode reads each cached dimension's text field; an empty field gives an empty set
        // instead of an error.
        String iscCache = getPageCache().get(ISCCURSIGNCACHE);
        if (Objects.nonNull(iscCache)) {
            List<String> curs = SerializationUtils.fromJsonString(iscCache, List.class);
            for (String cur : curs) {
                String curValue = (String) getModel().getValue(cur);
                if (kd.bos.util.StringUtils.isNotEmpty(curValue)) {
                    Set<String> set = Sets.newHashSetWithExpectedSize(1);
                    set.add(curValue);
                    contextParams.put(cur, set);
                } else {
                    contextParams.put(cur, new HashSet<>());
                }
            }

        } else {
            // F7 mode: each cached field key is read from the model and the set is stored under
            // its display name. For example, a selected member numbered "E01" for display name
            // "ENT" gives {"ENT": {"E01"}}.
            String s = getPageCache().get(DIMENSION_NUMBER_MAP_CACHE);
            if (s == null) {
                return contextParams;
            }
            Map<String, String> dimensionNumberMap = deSerializedBytes(s);
            if (dimensionNumberMap == null || dimensionNumberMap.isEmpty()) {
                return contextParams;
            }
            for(Map.Entry<String, String> dimensionNumberEntry : dimensionNumberMap.entrySet()){
                String dimNumber = dimensionNumberEntry.getKey();
                String displayName = dimensionNumberEntry.getValue();
                Object dyn = this.getModel().getValue(dimNumber);
                // A field with no value stops the preview with a message naming the variable;
                // values of any other kind than the two below are skipped silently.
                if(dyn == null){
                    throw new KDBizException(String.format(ResManager.loadKDString("请选择维度变量“%s”的值。", "DataSetPreviewPlugin_13", "epm-far-formplugin", new Object[0]), displayName));
                }
                if(dyn instanceof DynamicObject){
                    String memberValue = ((DynamicObject)dyn).getString("number");
                    contextParams.put(displayName, Sets.newHashSet(memberValue));
                }else if(dyn instanceof DynamicObjectCollection){
                    // An empty multi-selection counts as no selection and raises the same message.
                    if (((DynamicObjectCollection) dyn).size() == 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("请选择维度变量“%s”的值。", "DataSetPreviewPlugin_13", "epm-far-formplugin", new Object[0]), displayName));
                    }
                    Set<String> curs = Sets.newHashSetWithExpectedSize(((DynamicObjectCollection)dyn).size());
                    for(DynamicObject dy : (DynamicObjectCollection)dyn){
                        // Each row of a multi-selection holds the member under "fbasedataid", and
                        // that member's number is collected.
                        DynamicObject memberInfo = dy.getDynamicObject("fbasedataid");
                        String memberValue = memberInfo.getString("number");
                        curs.add(memberValue);
                    }
                    contextParams.put(displayName, curs);
                }
            }
        }
        return contextParams;
    }

    /**
     * Decides between iSC and normal panels. For iSC datasets, the columns parsed from the dataset
     * data supply labels for the single-valued dimensions. Otherwise the variable fields, the
     * single-valued dimension fields and then the multi-valued ones are built before
     * updataDynView, which depends on the caches these builders write.
     */
    private void initPanel() {
        JSONArray columns = new JSONArray();
        Boolean isISC = isISCType(columns);

        Area varPanel = new Area(VAR_PANEL);
        Area dimPanel = new Area(DIM_PANEL);
        DatasetDto dto = getDto();
        DatasetVarAndDim result = getVarAndDim(dto, isISC);
        List<Map<String, Object>> variableList = result.getVariableList();//获取变量
        List<String> curShortNumberList = result.getCurShortNumberList();//获取单值维度
        List<String> cursShortNumberList = result.getCursShortNumberList();//多值维度
        //缓存iSC的数据集的维度
        if (isISC) {
            initISCPanel(columns, variableList, curShortNumberList, cursShortNumberList, dimPanel, varPanel);
        } else {
            buildVarPanel(varPanel, variableList);
            // The true flag marks single-valued dimensions; the second call passes false for
            // multi-valued ones.
            buildDimPanel(dimPanel, curShortNumberList, true);
            buildDimPanel(dimPanel, cursShortNumberList, false);
            updataDynView(variableList, varPanel, dimPanel);
        }
    }

    /**
     * 判断数据集是否为iSC类型，columns 不为空时填入数据集的列
     */
    private Boolean isISCType(JSONArray columns) {
        // A stored dataset counts as iSC when its type is "1" or "2" and its single record's
        // source is ISC_METADATA or EPM_VOUCHER; without dataset_id, the DTO's source type
        // decides. The "columns" array from the data JSON is appended only when both arrays exist.
        Boolean isISC = Boolean.FALSE;
        if(Objects.nonNull(getFormCustomParam("dataset_id"))){
            DynamicObject dataset = DatasetDataReader.getDataSet(getDatasetId(), false);
            if (Objects.nonNull(dataset)) {
                String type = dataset.getString("type");
                if ("1".equals(type) || "2".equals(type)) {
                    DynamicObject datasetSingle = DatasetDataReader.getSingleDS(getDatasetId(), false);
                    String dataSetSrcType = datasetSingle.getString("datasrctype");
                    if (DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSetSrcType) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dataSetSrcType)) {
                        String data = datasetSingle.getString("data");
                        JSONObject jsonObject = JSON.parseObject(data);
                        JSONArray dataColumns = jsonObject.getJSONArray("columns");
                        if (columns != null && dataColumns != null) {
                            columns.addAll(dataColumns);
                        }
                        isISC = Boolean.TRUE;
                    }
                }
            }
        }else{
            DatasetDto dto = getDto();
            if(Objects.nonNull(dto) && (DataSrcTypeEnum.ISC_METADATA.getType().equals(dto.getDataSrcType())
                    || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dto.getDataSrcType()))){
                JSONObject jsonObject = JSON.parseObject(dto.getData());
                JSONArray dataColumns = jsonObject.getJSONArray("columns");
                if (columns != null && dataColumns != null) {
                    columns.addAll(dataColumns);
                }
                isISC = Boolean.TRUE;
            }
        }
        return isISC;
    }

    /**
     * A DTO is read directly; a stored dataset asks the service for variables and dimension
     * variables, with an extra flag set for iSC datasets.
     */
    private DatasetVarAndDim getVarAndDim(DatasetDto dto, Boolean isISC) {
        DatasetVarAndDim result;
        if(Objects.nonNull(dto)){
            result = DatasetServiceHelper.getDimVars(dto);
        }else if(isISC){
            result = DatasetServiceHelper.getVarAndDimVar(getModelId(), getDatasetId(),
                    getChapterId(),true, true);
        }else{
            result = DatasetServiceHelper.getVarAndDimVar(getModelId(), getDatasetId(), getChapterId(),true);
        }
        return result;
    }

    /**
     * Only the columns whose number is in the single-valued list get an editable text field,
     * labelled with the column name. When there are no variables and no dimensions, the iSC cache
     * key is removed and this method builds neither panels nor results.
     */
    private void initISCPanel(JSONArray columns, List<Map<String, Object>> variableList,
                              List<String> curShortNumberList, List<String> cursShortNumberList,
                              Area dimPanel, Area varPanel) {
        if (columns.size() > 0) {
            columns.forEach(c -> {
                String number = ((JSONObject) c).getString("number");
                String name = ((JSONObject) c).getString("name");
                if (curShortNumberList.contains(number)) {
                    TextEditElement textEditElement = createISCTextEditElement(name, number);
                    dimPanel.addElement(textEditElement);
                }
            });
        }
        if (variableList.size() <= 0 && curShortNumberList.size() <= 0 && cursShortNumberList.size() <= 0) {
            getPageCache().remove(ISCCURSIGNCACHE);
        } else {
            // The cache is written only for a non-empty single-valued list; the multi-valued list
            // only decides whether the view update runs.
            if (curShortNumberList.size() > 0) {
                getPageCache().put(ISCCURSIGNCACHE, SerializationUtils.toJsonString(curShortNumberList));
            }
            updataDynView(variableList, varPanel, dimPanel);
        }
    }

    /**
     * Caches the variables, then shows the panels if isShowPanel finds any cached input; otherwise
     * it computes the result at once. It must run after the panel builders, because they write the
     * dimension cache that isShowPanel checks.
     */
    private void updataDynView(List<Map<String, Object>> variableList,
                               Area varPanel, Area dimPanel) {
        if (variableList.size() > 0) {
            getPageCache().put(VARIABLE_LIST_CACHE, toByteSerialized(variableList));
        }

        // When panels are shown, the page is stored on the view before it is rendered, so
        // onGetControl can find its elements; OK and cancel are shown and close is hidden.
        if (isShowPanel()) {
            if (Objects.nonNull(varPanel) || Objects.nonNull(dimPanel)) {
                Page page = new Page();
                if (varPanel != null) {
                    page.addArea(varPanel);
                }
                if (dimPanel != null) {
                    page.addArea(dimPanel);
                }
                setPage(getView(), page);
                page.updatePage(getView());
                getView().setVisible(true, new String[] {btn_ok, btn_cancel});
                getView().setVisible(false, new String[] {btn_close});
            }
        } else {
            showResultImmediately();
        }
    }

    /**
     * Adds one text field per variable, labelled with its name and keyed by its number;
     * beforeBindData later fills in its default value.
     */
    private void buildVarPanel(Area varPanel, List<Map<String, Object>> variableList) {
        if(variableList == null || variableList.isEmpty()){
            return;
        }
        for(Map<String, Object> dataMap : variableList){
            TextEditElement textEditElement = createTextEditElement(dataMap.get("name").toString(),
                    dataMap.get("number").toString());
            varPanel.addElement(textEditElement);
        }
    }

    /**
     * Loads every dimension of the real model through getDimMap, which also writes DIMF7MAP. Each
     * short number is then added as a member field through ElementHelper, and each element it
     * returns is styled.
     */
    private void buildDimPanel(Area dimPanel, List<String> shortNumberList, boolean isCur) {
        if (shortNumberList == null || shortNumberList.isEmpty()) {
            return;
        }
        Map<String, Map<String, String>> allDimMap = getDimMap();
        if (allDimMap == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。", "DataSetPreviewPlugin_3", "epm-far-formplugin", new Object[0]));
        }
        int size = 0;
        for (String shortNumber : shortNumberList) {
            Element element = ElementHelper.addBaseEditElement(dimPanel, shortNumber, isCur, allDimMap, getPageCache(), DIMENSION_NUMBER_MAP_CACHE);
            if (element != null) {
                ElementHelper.buildF7StyleWithInput(element, false);
                size++;
            }
        }
    }

    /**
     * Variable fields use edit style 1 and are locked in the new, edit and view states; the name
     * is cropped to 20 by StringLengthUtil before it is used as the label.
     */
    private TextEditElement createTextEditElement(String name, String sign){
        name = StringLengthUtil.cropNameString(name, 20);
        TextEditElement ele = new TextEditElement(name, sign, "");
        addStyle(ele);
        ele.setEditStyle(1);
        ele.setLock("new,edit,view");
        return ele;
    }

    /**
     * iSC dimension fields use edit style 0 and are not locked, because getDefaultMemberParams
     * reads the typed member value from them.
     */
    private TextEditElement createISCTextEditElement(String name, String sign){
        name = StringLengthUtil.cropNameString(name, 20);
        TextEditElement ele = new TextEditElement(name, sign, "");
        addStyle(ele);
        ele.setEditStyle(0);
        return ele;
    }

    /**
     * The page cache takes precedence over the dmmodelid custom parameter; when both are empty, a
     * business exception is thrown.
     */
    @Override
    public long getModelId() {
        String modelId = getPageCache().get("dmmodelid");
        if (StringUtils.isEmpty(modelId))
            modelId = (String) getFormCustomParam("dmmodelid");
        if (StringUtils.isEmpty(modelId))
            throw new KDBizException(ResManager.loadKDString("“体系”不能为空。", "DatasetSingleNewPlugin_14", "epm-far-formplugin", new Object[0]));
        return Long.parseLong(modelId);
    }

    /**
     * Reads dataset_id as a Long; a missing or zero id stops the operation with a business
     * exception.
     */
    private long getDatasetId() {
        Long datasetId = (Long) getFormCustomParam("dataset_id");
        if (datasetId == null || datasetId == 0) {
            throw new KDBizException(ResManager.loadKDString("“数据集ID”不能为空。", "DataSetPreviewPlugin_0", "epm-far-formplugin", new Object[0]));
        }
        return datasetId;
    }

    /**
     * Returns the cached type when present; otherwise getDataset loads the dataset and caches the
     * type and chapter id.
     */
    private String getDatasetType() {
        String type = getPageCache().get(DATASET_TYPE_CACHE);
        if (type != null) {
            return type;
        }
        DynamicObject dataset = getDataset();
        type = dataset.getString("type");
        getPageCache().put(DATASET_TYPE_CACHE, type);
        return type;
    }

    /**
     * Cached like the type; the stored text is parsed to a long on every call.
     */
    private long getChapterId(){
        String chapterId = getPageCache().get(DATASET_CHAPTERID_CACHE);
        if (chapterId != null) {
            return Long.parseLong(chapterId);
        }
        DynamicObject dataset = getDataset();
        chapterId = dataset.getString("chapterid");
        getPageCache().put(DATASET_CHAPTERID_CACHE, chapterId);
        return Long.parseLong(chapterId);
    }

    /**
     * Throws when the dataset cannot be found; otherwise it fills both the type and chapter
     * caches, so one load serves both getters.
     */
    private DynamicObject getDataset() {
        long datasetId = getDatasetId();
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId);
        if (dataset == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("查询不到数据集“%s”。", "DataSetPreviewPlugin_1", "epm-far-formplugin", new Object[0]), datasetId));
        }
        getPageCache().put(DATASET_TYPE_CACHE, dataset.getString("type"));
        getPageCache().put(DATASET_CHAPTERID_CACHE, dataset.getLong("chapterid")+"");
        return dataset;
    }

    /**
     * Returns null for event data joint and DTO previews. An empty list from the service is not
     * cached, so it is queried again on each call.
     */
    private List<Map<String, Object>> getVariableList() {
        if (isEventDataJoint() || Objects.nonNull(getDto())) {
            return null;
        }
        String s = getPageCache().get(VARIABLE_LIST_CACHE);
        if (s != null) {
            return deSerializedBytes(s);
        }
        List<Map<String, Object>> variableList = DatasetServiceHelper.getDatasetVariableList(getDatasetId());
        if(variableList == null || variableList.isEmpty()){
            return null;
        }
        getPageCache().put(VARIABLE_LIST_CACHE, toByteSerialized(variableList));
        return variableList;
    }

    /**
     * Uses the cached map when present. Otherwise it queries the model's dimensions ordered by
     * dseq and keys them by uppercase short number. For example, short number "ent", number
     * "Entity" and id 123 give allDimMap["ENT"] and dimF7Map["entity"] = 123, so a field key must
     * equal the lowercase dimension number for its F7 to resolve.
     */
    private Map<String, Map<String, String>> getDimMap() {
        String s = getPageCache().get(ALL_DIM_MAP_CACHE);
        if (s != null) {
            return deSerializedBytes(s);
        }
        String modelType = getPageCache().get(MODEL_TYPE);
        Long modelId = LongUtil.toLong(getPageCache().get(REAL_MODEL_ID));
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, modelType);
        String dimEntity = modelStrategyEx.getDim().getDimEntity();
        DynamicObjectCollection dyns = QueryServiceHelper.query(dimEntity, "id,shortnumber,number,name,membermodel,issysdimension",
                new QFilter("model", "=", modelId).toArray(), "dseq");
        Map<String, Map<String, String>> allDimMap = new HashMap<>(32);
        Map<String, Long> dimF7Map = new HashMap<>(32);
        for (DynamicObject dyn : dyns) {
            String dimensionId = dyn.getString("id");
            String shortNumber = dyn.getString("shortnumber").toUpperCase(Locale.ENGLISH);
            String dimNumber = dyn.getString("number").toLowerCase(Locale.ENGLISH);
            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put("id", dimensionId);
            dimMap.put("name", dyn.getString("name"));
            dimMap.put("shortnumber", shortNumber);
            dimMap.put("number", dimNumber);
            dimMap.put("membermodel", DmDimMemberEntityEnum.getNewEntityNum(dyn.getString("membermodel")));
            allDimMap.put(shortNumber, dimMap);
            dimF7Map.put(dimNumber, Long.parseLong(dimensionId));
        }
        getPageCache().put(DIMF7MAP, toByteSerialized(dimF7Map));

        return allDimMap;
    }

    /* 按原顺序给行排序, 前端都是类似 get(i), 需要顺序保证 */
    private Map<String, Object> sortByOriginalOrder(Map<String, Object> map) {
        // A LinkedHashMap is returned unchanged because it already has an order. For type "3", the
        // keys follow the order of the stored numbers: {b:2, a:1} with stored numbers [a, b, c]
        // becomes {a:1, b:2}. Keys that are not among the stored numbers are dropped.
        if (map != null && !(map instanceof LinkedHashMap)) {
            String datasetType = getDatasetType();
            if (!"3".equals(datasetType)) {
                return map;
            }
            QFilter qFilter = new QFilter("dataset", "=", getDatasetId());
            DynamicObjectCollection dyns = QueryServiceHelper.query("fidm_dataset_multivalue", "number",
                    qFilter.toArray(), "desq");
            if (dyns == null || dyns.isEmpty()) {
                return map;
            }
            List<String> originalOrderNumberList = dyns.stream().map(e -> e.getString("number")).collect(Collectors.toList());
            Map<String, Object> linkedHashMap = new LinkedHashMap<>(map.size());
            for (String number : originalOrderNumberList) {
                if (!map.containsKey(number)) {
                    continue;
                }
                linkedHashMap.put(number, map.get(number));
            }
            return linkedHashMap;
        } else {
            return map;
        }
    }

    /**
     * The page id is the form id plus 10 random alphanumeric characters. Each id is added to a
     * JSON "pagePool" map of page id to form id, so the map keeps every preview opened from this
     * page.
     */
    private String getPageIdAndCache(IPageCache pageCache, String formId) {
        String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
        String cache = pageCache.get("pagePool");
        Map<String, String> map = new HashMap<String, String>();
        if (cache != null) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
        }
        map.put(pageId, formId);
        pageCache.put("pagePool", SerializationUtils.toJsonString(map));
        return pageId;
    }

    /**
     * Panels are needed when any of the dimension map, variable list or iSC dimension caches
     * exists.
     */
    private boolean isShowPanel() {
        String dimension = getPageCache().get(DIMENSION_NUMBER_MAP_CACHE);
        String variable = getPageCache().get(VARIABLE_LIST_CACHE);
        String iscCurCache = getPageCache().get(ISCCURSIGNCACHE);
        boolean bl = dimension != null || variable != null || iscCurCache != null;
        return bl;
    }

    /**
     * Event data joint mode is signalled only by the presence of the EVENT_DATA_JOINT_SEARCH
     * custom parameter.
     */
    private boolean isEventDataJoint() {
        return Objects.nonNull(getFormCustomParam("EVENT_DATA_JOINT_SEARCH"));
    }

    private JSONObject getEventDataJointParam() {
        return (JSONObject) getFormCustomParam("EVENT_DATA_JOINT_SEARCH");
    }

    /**
     * Hides the input panels and OK and leaves cancel visible, because there is nothing to enter
     * before the result is shown.
     */
    private void showResultImmediately() {
        getView().setVisible(false, new String[] {"contentpanel",
                "contentpanel1"});
        getView().setVisible(false, new String[] {btn_ok});
        getView().setVisible(true, new String[] {btn_cancel});
        showDatasetResults();
    }

    /**
     * In event data joint mode, closing the form sends a refresh message back to the parent.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (isEventDataJoint()) {
            returnDataToParent("Refresh all table for auto scroll");
        }
    }

}
