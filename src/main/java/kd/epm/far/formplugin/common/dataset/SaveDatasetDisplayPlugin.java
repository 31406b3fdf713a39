/*
 * Drives the save flow and global-variable fill-in of a dataset display form. A save click sends a
 * request to the Vue custom control "customcontrolap". The control answers through customEvent
 * with JSON whose "dim" array lists the filter members. customEvent validates that reply, builds a
 * DatasetDto, marks its source entity through buildSE and opens a modal save form. Variables
 * picked in "far_dataset_selectvar" come back through closedCallBack and are routed by
 * selectGlobalVars to the metadata or dimension handler, which push matching members back to Vue.
 * The page-cache keys "VAR_SELECT" and "isChanged" are shared between customEvent and
 * setDimGlobalVars.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.bcm.dimension.RPTDimType;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DimInfo;
import kd.epm.far.business.common.dataset.dto.SourceEntityVo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.enums.DimEntityNumEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 保存数据集插件
 */
public class SaveDatasetDisplayPlugin extends AbstractDatasetDisplayPlugin {

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The parent sees every callback first. Only "resetconfirm", raised by the resetstatus
        // toolbar item, is handled here, and reset() runs only when the user answers Yes.
        super.confirmCallBack(e);
        // 处理清空条件和字段选择弹框
        if("resetconfirm".equals(e.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                reset();
            }
        }

    }

    /**
     * The empty body means click events reaching this plugin do nothing and are not passed on to
     * the parent class.
     */
    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Only "modelselectcallback" is handled; a null return from the variable form leaves the
        // page untouched.
        switch (actionId) {
            case "modelselectcallback":
                if (evt.getReturnData() != null) {
                    selectGlobalVars(evt.getReturnData());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // "savedataset" is matched case-sensitively, while the other two keys are matched ignoring
        // case.
        String opKey = evt.getItemKey();
        if("savedataset".equals(opKey)) { // 保存数据集
            super.itemClick(evt);
            // A Boolean.FALSE from beforeSave stops the save before Vue is asked for data. A null
            // result is not FALSE under Objects.equals, so it lets the save continue.
            checkExist();
            Boolean isPass = beforeSave();
            if(Objects.equals(Boolean.FALSE, isPass)){
                return ;
            }
            CustomControl custom = getView().getControl("customcontrolap");
            // Only a request type is sent here. The actual data arrives later as the
            // EVENT_CASCADER_DATA_SAVEDATASET custom event handled in customEvent.
            DataSetDisplayUtil.sendToVue(AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_SAVEDATASET.toString(), custom);

        } else if("globalvarselect".equalsIgnoreCase(opKey)) {
            super.itemClick(evt);
            checkExist();
            // The variable form is opened modally with this form's model id. Its return data is
            // routed back through closedCallBack under the action id "modelselectcallback".
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("far_dataset_selectvar");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("dmmodel", this.getFormCustomParam("dmmodel_id"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "modelselectcallback"));
            this.getView().showForm(formShowParameter);
        } else if("resetstatus".equalsIgnoreCase(opKey)){
            super.itemClick(evt);
            // Nothing is cleared yet; the reset itself waits for the "resetconfirm" answer in
            // confirmCallBack.
            getView().showConfirm(ResManager.loadKDString("\u662f\u5426\u786e\u8ba4\u6e05\u7a7a\u8fc7\u6ee4\u6761\u4ef6\u548c\u5c55\u793a\u8bbe\u7f6e\u5185\u5bb9?", "DataSetDisplayPlugin_18", "epm-far-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("resetconfirm"));
        }

    }

    /**
     * Empty override, so the parent's afterBindData is not run for this form.
     */
    @Override
    public void afterBindData(EventObject e) {

    }

    /**
     * Handles the Vue control's reply to a save request. eventArgs is JSON with a "dim" array of
     * member maps and, for metadata sources, a "custom" array of field properties.
     */
    @Override
    public void customEvent(CustomEventArgs evt) {

        String eventName = evt.getEventName();
        // Events without a name are ignored before any parsing.
        if (StringUtils.isEmpty(eventName)) {
            return;
        }

        String eventArgs = evt.getEventArgs();

        if (CallBackType.EVENT_CASCADER_DATA_SAVEDATASET.toString().equals(eventName)) { // 保存数据集

            // topfield and the common checks run first; a failure only shows a tip and ends the
            // event.
            Boolean check = commonFieldCheck();
            if (!check){
                return;
            }

            JSONObject jsonObject = JSON.parseObject(eventArgs);
            // 获取维度字段展示字段
            List<Map<String, String>> members = (List<Map<String, String>>) JSON.parseObject(jsonObject.getString("dim"),
                    new TypeReference<List<Map<String, String>>>() {
                    });
            // Entries whose dimNumber is "SourceEntity" are left out because buildSE handles them
            // separately. For example, a "dim" list with an Entity entry and a SourceEntity entry
            // keeps only the Entity entry here.
            List<Map<String, String>> dimNumbers = members.stream().filter(v -> !"SourceEntity".equals(v.get("dimNumber"))).collect(Collectors.toList());

            String sourceFrom = (String) getModel().getValue("sourcefrom");
            String formId = "far_dataset_info";
            String varSelect = getPageCache().get("VAR_SELECT");
            // When no selection is cached and the page has no "isChanged" marker, an empty
            // selection is processed. For dimension sources, this loads the variables referenced
            // by the current expression into the VAR_SELECT cache before createDataSetDao runs.
            if (Objects.isNull(varSelect) && Objects.isNull(getPageCache().get("isChanged"))){
                selectGlobalVars(new HashMap<>());
            }
            DatasetDto datasetDto = createDataSetDao(eventArgs);

            FormShowParameter formShowParameter = new FormShowParameter();
            // ISC metadata and EPM voucher sources must pass beforeSaveMetadata and use the
            // metadata save form. The integration type selection uses the same form without those
            // checks. Every other source rebuilds the filter expression and records the tree
            // state.
            if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom) ) {
                Boolean checkMetadataInfo = beforeSaveMetadata(jsonObject);
                if (!checkMetadataInfo){
                    return;
                }
                formId = "far_dataset_metasave";
            }else if (Objects.nonNull(getModel().getValue("typeselect")) && DatasetModelTypeEnum.INTEGRATION.getIndex().equals((String) getModel().getValue("typeselect"))) {
                formId = "far_dataset_metasave";
            }else {
                //校验条件是否合法
                //是否报表模板类型的数据集
                boolean isTemplate = DataSetDisplayUtil.isCMTemplate(getModel());
                // The expression is built only from the non-source entries, with the template flag
                // passed along. It is written both into the textareafield and into the DTO's
                // temporary expression.
                String queryData = DataSetDisplayUtil.buidExpression(dimNumbers,isTemplate);
                this.getModel().setValue("textareafield", queryData);
                datasetDto.setTempExpression(queryData);
                // 保存树选中状态和属性
                Map<String,Pair<Boolean,String>> curDimMap = getCurDimMap(dimNumbers.stream().map(t -> t.get("parentid")).collect(Collectors.toSet()));
                formShowParameter.setCustomParam("curMap", SerializationUtils.toJsonString(curDimMap));

                // beforeSave runs again here, now after textareafield holds the rebuilt
                // expression. A false result stops the flow before the save form opens.
                Boolean check2 = beforeSave();
                if (!check2){
                    return;
                }
            }

            // The selected tree nodes let buildSE detect a selected source-entity node when "dim"
            // has no SourceEntity entry.
            List<Map<String, Object>> selectNodeList = ((TreeView)getView().getControl("treeviewap")).getTreeState().getSelectedNodes();

            buildSE(eventArgs, datasetDto, selectNodeList);

            //保存相关
            formShowParameter.setFormId(formId);
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

            formShowParameter.setCustomParam("data", SerializationUtils.toJsonString(datasetDto));
            formShowParameter.setCustomParam("isCopy", this.getFormCustomParam("isCopy"));
            //参数设置
            formShowParameter.setCustomParam("dataset_id", "" + this.getFormCustomParam("dataset_id"));
            Object cid = getView().getFormShowParameter().getCustomParam("categoryid");
            // A missing categoryid is passed on as 0 rather than null.
            Long categoryId = 0L;
            if (cid != null) {
                categoryId = LongUtil.toLong(cid);
            }
            formShowParameter.setCustomParam("categoryid", categoryId);
            // 模型ID
            formShowParameter.setCustomParam("dmmodel_id", getView().getFormShowParameter().getCustomParam("dmmodel_id").toString());
            this.getView().showForm(formShowParameter);

        }
    }

    /**
     * 构建SE标记
     * @param evt
     * @param datasetDto
     * @param selectNodeList
     */
    public static void buildSE(String evt, DatasetDto datasetDto, List<Map<String, Object>> selectNodeList) {
        // Sets hasSourceOrg and attaches a SourceEntityVo to the DTO's data JSON, re-serialising
        // the data each time. Three sources are tried in order: SourceEntity entries in "dim",
        // whose members are copied; a selected tree node with id SEUtils.SE_ID, which gives an
        // empty vo; and a data column whose source is "SourceEntity", which also gives an empty
        // vo.
        JSONObject jsonObject = JSON.parseObject(evt);
        List<Map<String, String>> members = (List<Map<String, String>>) JSON.parseObject(jsonObject.getString("dim"),
                new TypeReference<List<Map<String, String>>>() {
                });
        List<Map<String, String>> sources = members.stream().filter(v -> "SourceEntity".equals(v.get("dimNumber"))).collect(Collectors.toList());
        if (sources.isEmpty()) {
            // 树选中
            if (CollectionUtils.isEmpty(selectNodeList)) {
                // With no SourceEntity entries and no selected nodes, the DTO is returned
                // unchanged.
                return;
            }

            String data = datasetDto.getData();
            // The id is compared as a string, so a node id must equal SE_ID's text form.
            boolean hasSe = selectNodeList.stream().anyMatch(t -> SEUtils.SE_ID.toString().equals(t.get("id")));
            if (hasSe) {
                DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
                datasetDto.setHasSourceOrg(true);
                SourceEntityVo sourceEntityVo = new SourceEntityVo();
                datasetDataVo.setSourceEntityVo(sourceEntityVo);
                datasetDto.setData(JSON.toJSONString(datasetDataVo));
                return;
            }
            // 字段选中
            if (!StringUtils.isEmpty(data) && StringUtils.isNotBlank(data)) {
                DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
                List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
                if (columns == null || columns.isEmpty()){
                    return;
                }
                List<DatasetPropertyVo> collect = columns.stream().filter(v -> "SourceEntity".equals(v.getSource())).collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    datasetDto.setHasSourceOrg(true);
                    SourceEntityVo sourceEntityVo = new SourceEntityVo();
                    datasetDataVo.setSourceEntityVo(sourceEntityVo);
                    datasetDto.setData(JSON.toJSONString(datasetDataVo));
                }
            }

        } else {
            datasetDto.setHasSourceOrg(true);
            // Each source entry with an id becomes one member. Its range starts at 10 and is
            // replaced by the RangeEnum value looked up from the entry's "range" number when that
            // field is non-empty.
            List<DimMemberInfo> mbers = new ArrayList<>(12);
            SourceEntityVo sourceEntityVo = new SourceEntityVo();
            for (Map<String, String> source : sources) {
                String id = String.valueOf(source.get("id"));
                if (StringUtils.isNotEmpty(id)) {
                    DimMemberInfo dims = new DimMemberInfo();
                    dims.setId(Long.parseLong(String.valueOf(source.get("id"))));
                    dims.setName(String.valueOf(source.get("name")));
                    dims.setNumber(String.valueOf(source.get("number")));
                    dims.setRange(10);
                    if (StringUtils.isNotEmpty(String.valueOf(source.get("range")))) {
                        dims.setRange(RangeEnum.getRangeByNumber(String.valueOf(source.get("range"))).getValue());
                    }
                    mbers.add(dims);
                }
            }
            sourceEntityVo.setMembers(mbers);

            String data = datasetDto.getData();
            // Non-blank data keeps its other fields and gains the source vo. Otherwise a new
            // DatasetDataVo holding only the source vo becomes the data.
            if (!StringUtils.isEmpty(data) && StringUtils.isNotBlank(data)) {
                DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
                datasetDataVo.setSourceEntityVo(sourceEntityVo);
                datasetDto.setData(JSON.toJSONString(datasetDataVo));
            } else {
                DatasetDataVo datasetDataVo = new DatasetDataVo();
                datasetDataVo.setSourceEntityVo(sourceEntityVo);
                datasetDto.setData(JSON.toJSONString(datasetDataVo));
            }
        }
    }


    /**
     * 全局变量回填动态维度成员
     *
     * @param dataSrcType
     */
    private void setDimGlobalVars(String dataSrcType, Object data) {

        // For EB_MODEL every selected node counts. For other sources only parent nodes with a
        // valid long id are kept, and these ids are then matched against dimension ids below.
        List<Map<String, Object>> selectNodeList = ((TreeView)
                this.getView().getControl("treeviewap")).getTreeState().getSelectedNodes();
        Set<Long> selectNodeIds = selectNodeList.stream()
                .filter(t -> {
                    if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
                        return true;
                    }
                    return Boolean.parseBoolean(t.get("isParent").toString()) && LongUtil.isValidLong(t.get("id"));
                })
                .map(t -> LongUtil.toLong(t.get("id")))
                .collect(Collectors.toSet());

        Long modelSelectId = LongUtil.toLong(getModel().getValue("modelselect"));

        // 模型类型
        String type = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId).getType();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelSelectId, type);
        List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();
        // The source-entity dimension is appended so that a variable on it can match a selected
        // source-entity node.
        dimList.add(SEUtils.getSEDimensionInfo());

        // Holds the short numbers of the selected dimensions. A variable whose dimension is not in
        // this set is rejected with a tip.
        Set<String> selectNodeNum = dimList
                .stream()
                .filter(dim -> selectNodeIds.contains(dim.getId()))
                .map(dim -> dim.getShortNumber())
                .collect(Collectors.toSet());

        // 设置全局条件属性 包含关系
        // 获取全局维度变量信息
        Map<String, List<Map<String, String>>> dimToVModels = Maps.newHashMapWithExpectedSize(8);
        // The selection form returns a map with optional "dim" and "text" lists, and a missing
        // list becomes empty. varNums records the numbers the user picked in this selection.
        Map<String, List<DynamicObject>> returnData = (Map<String, List<DynamicObject>>) data;

        List<DynamicObject> returnDimObject = returnData.get("dim");
        List<DynamicObject> returnTextObject = returnData.get("text");
        Set<String> varNums = Sets.newHashSetWithExpectedSize(8);

        if (Objects.isNull(returnDimObject)) {
            returnDimObject = Lists.newArrayListWithExpectedSize(8);
        } else {
            returnDimObject.forEach(o -> {
                varNums.add(((DynamicObject) o).getString("number"));
            });
        }
        if (Objects.isNull(returnTextObject)) {

            returnTextObject = Lists.newArrayListWithExpectedSize(8);
        } else {
            returnTextObject.forEach(o -> {

                varNums.add(((DynamicObject) o).getString("number"));
            });
        }

        //合并的全局变量
        DatasetDto dataSetDto = new DatasetDto();
        Object isChanged = getPageCache().get("isChanged");

        // Without the "isChanged" marker, variables referenced by the current expression are also
        // loaded: scope 1, this model only, added to the dim or text list by valuetype unless
        // already picked. These reach varMap but never dimToVModels, since they are not in
        // varNums.
        if (Objects.isNull(isChanged)) { // 未变更时从后台取表达式中引用的变量
            Set<String> expressionVarNums = buildDataSetDto(dataSetDto).getVarNums();
            QFilter filter = new QFilter("number", "in", expressionVarNums);
            //数据集全局变量
            filter.and("scope", "=", "1");
            filter.and("model", "=", LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("dmmodel_id")));

            Collection<DynamicObject> dyns = DatasetDataReader.getVariables(filter.toArray());

            for (DynamicObject dy : dyns) {

                String number = dy.getString("number");
                //当预览或生成后，如果第二次新增变量
                if (varNums.contains(number)) {

                    continue;
                }else{
                    String valuetype = dy.getString("valuetype");
                    if (DmVariableTypeEnum.TEXT.getIndex().equals(valuetype)) {
                        returnTextObject.add(dy);
                    } else if (DmVariableTypeEnum.DIM.getIndex().equals(valuetype)) {
                        returnDimObject.add(dy);
                    }
                }
            }
        }

        // Maps each accepted variable id to a JSON array of {number, name, dimShortNum}, and is
        // cached as VAR_SELECT at the end.
        Map<String, String> varMap = Maps.newHashMapWithExpectedSize(returnDimObject.size() + returnTextObject.size());

        Map<String, RPTDimType> templateDimTypes;
        // For report templates, dimension types are read from the "TEMPLATE_DIMS_CACHE" page entry
        // keyed by short number. Other sources get an empty map, which verifyDimOverwritten never
        // flags.
        if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType)) {
            List<DimInfo> dimInfoList = SerializationUtils.fromJsonStringToList(getPageCache().get("TEMPLATE_DIMS_CACHE"), DimInfo.class);
            templateDimTypes = Maps.newHashMapWithExpectedSize(dimInfoList.size());
            for (Object o : dimInfoList) {
                DimInfo dimInfo = (DimInfo) o;
                templateDimTypes.put(dimInfo.getShortNumber(), dimInfo.getRptDimType());
            }
        } else {
            templateDimTypes = Maps.newHashMapWithExpectedSize(0);
        }

        // 处理动态维度成员变量
        if (returnDimObject.size() > 0) {
            // Each dimension-member variable loads its default member from the entity named in
            // dimmembertype to learn the dimension short number. A return inside this lambda skips
            // only the current variable, and the rest are still processed.
            returnDimObject.forEach(((dynamicObject) -> {
                //返回选中的维度成员
                Long defaultvalue = dynamicObject.getLong("defaultvalue");
                String entityNumber = dynamicObject.getString("dimmembertype");
                //从缓存中获取该维度成员事项
                DynamicObject memberObject = BusinessDataServiceHelper.loadSingleFromCache(entityNumber,
                        "id,number,name,dimension,dimension.shortnumber,dseq",
                        new QFilter("id", "=", defaultvalue).toArray());
                //维度的shortnumber
                DynamicObject dimObject = memberObject.getDynamicObject("dimension");
                String dimShortNum = dimObject.getString("shortnumber");

                if (!selectNodeNum.contains(dimShortNum)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("\u5168\u5c40\u53d8\u91cf \u201c%1$s\u201c \u4e2d\u7684\u7ef4\u5ea6 \u201c%2$s\u201d \u6ca1\u6709\u5728\u8fc7\u6ee4\u6761\u4ef6\u4e2d\u9009\u4e2d\uff0c\u8bf7\u5148\u9009\u62e9\u3002", "DataSetDisplayPlugin_30", "epm-far-formplugin"), dynamicObject.getString("number"), dimShortNum));
                    return;
                }

                // For a report template, a variable on a hidden or row-column dimension is skipped
                // after a tip.
                if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType) && verifyDimOverwritten(dimShortNum, templateDimTypes)) {
                    return;
                }

                String dimNumber = DimTypesEnum.getNumberByShortNumber(dimShortNum);
                String dimEntity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);

                //构建维度成员
                DynamicObject memberObjectForDataSrc = BusinessDataServiceHelper.loadSingle(dimEntity,
                        "id,name",
                        new QFilter("number", "=", memberObject.getString("number"))
                                .and("model", "=", modelSelectId)
                                .and("dimension.shortnumber", "=", dimShortNum)
                                .toArray());

                if (Objects.isNull(memberObjectForDataSrc)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("\u5168\u5c40\u53d8\u91cf \u201c%1$s\u201c \u4e2d\u7684\u7ef4\u5ea6\u6210\u5458 \u201c%2$s\u201d \u4e0d\u5b58\u5728\u3002", "DataSetDisplayPlugin_29", "epm-far-formplugin"), dynamicObject.getString("number"), memberObject.get("name").toString()));
                    return;
                }

                JSONArray varInfo = new JSONArray();
                JSONObject oneVar = new JSONObject();
                varInfo.add(oneVar);

                oneVar.put("number", dynamicObject.getString("number"));
                oneVar.put("name", dynamicObject.getString("name"));
                oneVar.put("dimShortNum", dimShortNum);

                varMap.put(dynamicObject.getString("id"), varInfo.toJSONString());
                //当预览或生成后，如果第二次新增变量
                if (varNums.contains(dynamicObject.getString("number"))) {
                    List<Map<String, String>> list = new ArrayList<>();

                    Map<String, String> map = Maps.newHashMapWithExpectedSize(8);
                    list.add(map);
                    map.put("shortNumber", dimShortNum);
                    map.put("number", memberObject.getString("number"));
                    map.put("dseq", memberObject.getString("dseq"));
                    map.put("rangename", RangeEnum.VALUE_10.getNumber());
                    map.put("dimnumber", memberObject.getString("dimension.number"));
                    map.put("name", ((OrmLocaleValue) memberObject.get("name")).getLocaleValue());
                    map.put("range", "self");
                    map.put("id", memberObject.getString("id"));
                    map.put("label", memberObject.getString("number") + ((OrmLocaleValue) memberObject.get("name")).getLocaleValue());
                    //新增了用于维度关联类型
                    map.put("dimension", memberObject.getString("dimension.memberform"));

                    dimToVModels.put(dimShortNum, list);

                }

            }));
        }



        // 处理动态维度表达式变量
        if (returnTextObject.size() > 0) {
            // A text variable's defaultvalue holds comma-separated parts of the form
            // "shortNumber.rest". For example, "Entity.E01,Account.A100" yields Entity and
            // Account, and both must be among the selected dimensions.
            returnTextObject.forEach(textObject -> {
                String defaultValue = textObject.getString("defaultvalue");

                defaultValue = defaultValue.trim();
                String[] dimParts = defaultValue.split(",");

                // 变量值的每一段都须带维度前缀，缺少时不回填
                Boolean isFit = Boolean.TRUE;

                for (String dimPart : dimParts) {
                    int first = dimPart.indexOf(".");
                    // A part without a dot shows a tip and marks the variable unfit. The remaining
                    // parts are still checked, but the variable is not recorded.
                    if (first == -1) {
                        String message = ResManager.loadKDString("\u5f53\u524d\u6570\u636e\u96c6\u5f15\u7528\u7684\u5168\u5c40\u53d8\u91cf\u7f3a\u5c11\u7ef4\u5ea6\u4fe1\u606f\uff0c\u751f\u6210\u6570\u636e\u96c6\u540e\u65e0\u6cd5\u590d\u7528\u8be5\u53d8\u91cf\uff0c\u8bf7\u5728\u53d8\u91cf\u8bbe\u7f6e\u4e2d\u8865\u5168\u7ef4\u5ea6\u4fe1\u606f\u3002", "SaveDatasetDisplayPlugin_1", "epm-far-formplugin");
                        this.getView().showTipNotification(message);
                        isFit = Boolean.FALSE;
                    } else {
                        String dimShortNum = dimPart.substring(0, first);
                        if (!selectNodeNum.contains(dimShortNum)) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("\u5168\u5c40\u53d8\u91cf \u201c%1$s\u201c \u4e2d\u7684\u7ef4\u5ea6 \u201c%2$s\u201d \u6ca1\u6709\u5728\u8fc7\u6ee4\u6761\u4ef6\u4e2d\u9009\u4e2d\uff0c\u8bf7\u5148\u9009\u62e9\u3002", "DataSetDisplayPlugin_30", "epm-far-formplugin"), textObject.getString("number"), dimShortNum));
                            // This return ends the check for the current variable only, so it is
                            // neither recorded nor pushed.
                            return;
                        }

                        if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType) && verifyDimOverwritten(dimShortNum, templateDimTypes)) {
                            return;
                        }
                    }
                }

                if (isFit) {

                    Map<String, List<Map<String, String>>> tempVModels = Maps.newHashMapWithExpectedSize(8);

                    // The shared dataSetDto is reused for every text variable, and each iteration
                    // overwrites its expression and source fields. getExpressionDimInfo then
                    // resolves the expression into members grouped by dimension short number.
                    dataSetDto.setTempExpression(defaultValue);
                    dataSetDto.setDataSrcId(modelSelectId);
                    dataSetDto.setDataSrcType(dataSrcType);

                    dataSetDto.setEbDataset((String) this.getModel().getValue("ebdataset"));
                    Map<String, List<Map<String, String>>> dimMemberMap = DataSetDisplayUtil.getExpressionDimInfo(dataSetDto);
                    for (List<Map<String, String>> tempList : dimMemberMap.values()) {
                        for (Map<String, String> member : tempList) {
                            // A resolved member without an id was not found in the source model,
                            // so the whole variable is dropped after a tip.
                            if (Objects.isNull(member.get("id"))) {
                                getView().showTipNotification(String.format(ResManager.loadKDString("\u5168\u5c40\u53d8\u91cf \u201c%1$s\u201c \u4e2d\u7684\u7ef4\u5ea6\u6210\u5458 \u201c%2$s\u201d \u4e0d\u5b58\u5728\u3002", "DataSetDisplayPlugin_29", "epm-far-formplugin"), textObject.getString("number"), member.get("number")));
                                return;
                            }
                        }
                    }
                    tempVModels.putAll(dimMemberMap);
                    JSONArray varInfo = new JSONArray();
                    // Each dimension resolved from the expression gets its own entry, all carrying
                    // the same variable number and name.
                    for (String dimShortNum : dimMemberMap.keySet()) {
                        JSONObject oneVar = new JSONObject();
                        varInfo.add(oneVar);
                        oneVar.put("number", textObject.getString("number"));
                        oneVar.put("name", textObject.getString("name"));
                        oneVar.put("dimShortNum", dimShortNum);

                    }
                    varMap.put(textObject.getString("id"), varInfo.toJSONString());
                    //当预览或生成后，如果第二次新增变量
                    if (varNums.contains(textObject.getString("number"))) {
                        dimToVModels.putAll(tempVModels);
                    }
                }

            });
        }

        // VAR_SELECT is written only when at least one variable passed. Otherwise any earlier
        // cached selection stays in place.
        if (varMap.size() > 0) {
            getPageCache().put("VAR_SELECT", SerializationUtils.toJsonString(varMap));
        }

        // When no variable picked in this selection passed, nothing is sent to Vue.
        if (dimToVModels.isEmpty()){
            return;
        }

        // Besides dimToVModels, the payload carries the range options for this source type and the
        // CASCADER_VAR_SELECT data type that the Vue control receives.
        JSONObject dataObj = new JSONObject();
        dataObj.put("dimToVModels", dimToVModels);
        dataObj.put("ranges", DataSetDisplayUtil.getRangeData(dataSrcType));
        dataObj.put("dataType", AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_VAR_SELECT.toString());
        dataObj.put("t", TimeServiceHelper.now());
        CustomControl custom = getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendToVue(dataObj, custom);


    }

    /**
     * 判断维度是否被覆盖
     * 若为隐藏维或拓展维，则提示，true
     * 否则，false
     *
     * @param dimShortNum
     * @param templateDimTypes
     * @return
     */
    private boolean verifyDimOverwritten(String dimShortNum, Map<String, RPTDimType> templateDimTypes) {

        // A dimension missing from the map gives null and passes. Only HIDDEN or ROWCOL types show
        // a tip and return true, which makes the caller skip that variable.
        if (Objects.nonNull(templateDimTypes)) {
            RPTDimType dimType = templateDimTypes.get(dimShortNum);
            if (RPTDimType.HIDDEN == dimType || RPTDimType.ROWCOL == dimType) {

                getView().showTipNotification(String.format(ResManager.loadKDString("\u7ef4\u5ea6 \u201c%1$s\u201d \u5728\u6309\u8868\u53d6\u6570\u4e2d\u4e3a\u9690\u85cf\u7ef4\u6216\u62d3\u5c55\u7ef4\uff0c\u4e0d\u652f\u6301\u5168\u5c40\u53d8\u91cf\u586b\u5145\u3002", "DataSetDisplayPlugin_40", "epm-far-formplugin"), dimShortNum));

                return true;
            }
        }
        return false;
    }

    /**
     * 元数据-全局变量回填符号维度成员
     *
     * @param data
     */
    private void setISCGlobalVars(Object data) {

        // Metadata sources use only the "text" list, and any "dim" entries are ignored. A missing
        // list becomes empty, so nothing is sent.
        Map<String, List<DynamicObject>> returnData = (Map<String, List<DynamicObject>>) data;

        List<DynamicObject> returnTextObject = returnData.get("text");
        Set<String> varNums = Sets.newHashSetWithExpectedSize(8);

        if (Objects.isNull(returnTextObject)) {
            returnTextObject = Lists.newArrayListWithExpectedSize(8);
        } else {
            returnTextObject.forEach(text -> {
                varNums.add(text.getString("number"));
            });
        }

        List<String> varValueList = Lists.newArrayListWithExpectedSize(returnTextObject.size());
        for (DynamicObject varObject : returnTextObject) {
            String varValue = varObject.getString("defaultvalue");
            varValueList.add(varValue);
        }

        List<Map<String, Object>> selectNodeList = ((TreeView)
                this.getView().getControl("treeviewap")).getTreeState().getSelectedNodes();

        // The default values are pushed only if at least one value starts with some selected node
        // id. For example, node id "amount" matches the value "amount>100".
        Set<String> selectNodeIds = selectNodeList.stream()
                .map(t -> (String) t.get("id"))
                .collect(Collectors.toSet());

        Boolean notExist = Boolean.TRUE;
        for (String nodeId : selectNodeIds) {
            for (String varValue : varValueList) {
                if (varValue.startsWith(nodeId)) {
                    notExist = Boolean.FALSE;
                    break;
                }
            }
        }

        if (!notExist) {
            // On a match the whole list is sent, including values that matched no selected node.
            JSONObject dataObj = new JSONObject();
            dataObj.put("defaultvalues", varValueList);
            dataObj.put("dataType", AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_ISCVAR_SELECT.toString());
            dataObj.put("t", TimeServiceHelper.now());
            CustomControl custom = getView().getControl("customcontrolap");
            DataSetDisplayUtil.sendToVue(dataObj, custom);
        }
    }

    /**
     * Report templates override the sourcefrom value. Only ISC metadata goes to the metadata
     * handler; every other type, EPM voucher included, takes the dimension path.
     */
    private void selectGlobalVars(Object data) {

        String dataSrcType = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
        if (DataSetDisplayUtil.isCMTemplate(getModel())) {
            dataSrcType = DataSrcTypeEnum.CM_TEMPLATE.getType();
        }

        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSrcType)) {
            setISCGlobalVars(data);
        } else {
            setDimGlobalVars(dataSrcType, data);
        }
    }

    /**
     * Returns shortNumber → (used flag, name) for checked nodes that are dimensions of the
     * selected model and not in dimKeys. For example, checked {101,102}, dimKeys {101} and
     * dimension 102 "AC" with groupby "AC,EN" gives {"AC": (true, name)}.
     */
    private Map<String, Pair<Boolean, String>> getCurDimMap(Set<String> dimKeys) {
        Map<String,Pair<Boolean, String>> returnMap = Maps.newHashMapWithExpectedSize(16);
        TreeView tree = (TreeView)getView().getControl("treeviewap");
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        // With nothing checked, the model is not loaded and an empty map is returned.
        if (CollectionUtils.isEmpty(checkedNodeIds)){
            return returnMap;
        }

        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(
                (String) this.getModel().getValue("sourcefrom"),
                LongUtil.toLong(this.getModel().getValue("modelselect"))
                );

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(Long.valueOf(
                (String) this.getModel().getValue("modelselect")), modelType.getType());

        Map<String, DimensionInfo> collect =
                (Map)modelStrategyEx.getDim().getDimList().stream().collect(Collectors.toMap(t -> t.getId().toString(), Function.identity()));

        checkedNodeIds.removeAll(dimKeys);
        Set<String> getUsedDim = getUsedDim();
        // For report templates every entry is flagged as used. Otherwise an entry is used only
        // when its short number appears in groupby or orderfield.
        boolean isUsed = DataSetDisplayUtil.isCMTemplate(getModel());
        if (CollectionUtils.isNotEmpty(checkedNodeIds)) {
            for (String checkedNodeId : checkedNodeIds) {
                if (!collect.containsKey(checkedNodeId)){
                    continue;
                }
                DimensionInfo dimensionInfo = collect.get(checkedNodeId);
                returnMap.put(dimensionInfo.getShortNumber(), new Pair<>(isUsed?isUsed:getUsedDim.contains(dimensionInfo.getShortNumber()), dimensionInfo.getName()));
            }
        }
        return returnMap;
    }

    /**
     * Merges the comma-separated groupby and orderfield values into one set, skipping blank
     * fields. For example, "AC,EN" and "EN" give {AC, EN}.
     */
    private Set<String> getUsedDim() {
        HashSet<String> usedDim = Sets.newHashSetWithExpectedSize(16);

        String groupBy = TypeConversionUtil.getStringValue("groupby", this.getModel());
        if (StringUtils.isNotBlank(groupBy)){
            usedDim.addAll(Arrays.asList(groupBy.split(",")));
        }
        String orderBy = TypeConversionUtil.getStringValue("orderfield", this.getModel());
        if (StringUtils.isNotBlank(orderBy)){
            usedDim.addAll(Arrays.asList(orderBy.split(",")));
        }

        return usedDim;
    }

    // 根据前端存储过滤条件的字段判断
	private Boolean beforeSaveMetadata(JSONObject jsonObject) {

		// The "custom" array holds the field and filter settings from the front end, and an empty
		// array stops the save with a tip.
		List<DatasetPropertyVo> datas = (List<DatasetPropertyVo>) JSON.parseObject(jsonObject.getString("custom"),
				new TypeReference<List<DatasetPropertyVo>>() {
				});
		if (datas.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u8bbe\u7f6e\u5b57\u6bb5\u4e0e\u8fc7\u6ee4\u6761\u4ef6\u3002", "DataSetDisplayPlugin_19", "epm-far-formplugin", new Object[0]));
			return Boolean.FALSE;
		}

        // 度量值字段必填，单值型与多值型数据集取不同字段
        String datasetType = (String) getFormCustomParam("dataset_type");
        String comboValue;
		if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(datasetType)) {
			comboValue = (String) getModel().getValue("singlevalselect");
		} else {
			comboValue = (String) getModel().getValue("mulvalue");
		}
		if (kd.bos.util.StringUtils.isEmpty(comboValue)) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u8bbe\u7f6e\u5ea6\u91cf\u503c\u5b57\u6bb5\u3002", "DataSetDisplayPlugin_32", "epm-far-formplugin", new Object[0]));
			return Boolean.FALSE;
		}

        // The metadata query check runs last, only after both field checks have passed.
        Boolean result = queryMetaResultCheck();
        if (!result) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    private Boolean commonFieldCheck() {
        // An empty topfield skips this check. Zero is accepted, and only negative values are
        // rejected.
        if (Objects.nonNull(getModel().getValue("topfield"))){
            Integer topValue = (Integer)getModel().getValue("topfield");
            if (topValue < 0){
                this.getView().showTipNotification(ResManager.loadKDString("\u201c\u524d\u51e0\u6570\u636e\u201d\u5fc5\u987b\u662f\u6b63\u6574\u6570\u3002", "DatasetSingleNewPlugin_17", "epm-far-formplugin", new Object[0]));
                return Boolean.FALSE;
            }
        }

        // commonCheck runs even when topfield is empty, and its false result ends the save.
        if (!commonCheck()){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

}
