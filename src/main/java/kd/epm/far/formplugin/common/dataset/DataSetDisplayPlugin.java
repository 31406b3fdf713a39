/*
 * Drives a dataset editing form. Creation fills the source combo and then sets up a new or an
 * edited dataset. A new one gets its values from the current model, an edited one from a rebuilt
 * DatasetDto. Field changes, tree checks and custom events then cascade through the combos, the
 * dimension tree and a custom front-end control ("customcontrolap"); JSON payloads go to that
 * control through DataSetDisplayUtil.sendToVue/sendDataInitVue. The handlers share state through
 * the inherited dataSetDtoAfterNew and page-cache entries ("rootnode", "extendnumbertype",
 * "metanumtype", "existextednmodelitem", "diminfocache", "isChanged"). In the setup flows,
 * buildModelComboEdit runs before setModelSelectInitValue, and "modelselect"/"ebdataset" are set
 * before initCustomControl reads them.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.common.dataset.dto.CheckTreeNodeInfo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DimInfo;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.common.util.ComboEditUtil;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDataset;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.far.enums.ModelSourceEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Form plugin with no instance fields of its own: everything carried between platform events lives
 * in the form model, the page cache or members inherited from AbstractDatasetDisplayPlugin.
 */
public class DataSetDisplayPlugin extends AbstractDatasetDisplayPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The source combo is filled before either setup branch, because both write "sourcefrom"
        // and read it back. Any status other than ADDNEW or EDIT stops after this step, leaving
        // only the source items loaded.
        this.buildSourceComboEdit();
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            this.afterCreateNewDataNew();
        } else if (OperationStatus.EDIT.equals(operationStatus)) {
            this.afterCreateNewDataEdit();
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        // Only two event names are handled, both compared with the string form of CallBackType
        // constants; any other name falls through without action, and an empty name is logged and
        // ignored.
        String eventName = evt.getEventName();
        if (StringUtils.isEmpty(eventName)) {
            log.info("customEvent eventName is empty");
            return;
        }
        String eventArgs = evt.getEventArgs();
        if (eventName.equals(CallBackType.EVENT_CASCADER_EVENT_MEMBER.toString())) {
            getMemberData(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_CASCADER_MULTI_MEMBER_F7.toString())) {
            // Opening the F7 is skipped unless the active plugin reports this class's canonical
            // name, so a plugin registered under a different name never opens the member F7 from
            // this handler.
            if (!getPlugin().getPluginName().equals(DataSetDisplayPlugin.class.getCanonicalName())) {
                return;
            }
            openMultiMemberF7(eventArgs);
        }
    }

    /**
     * 打开多选成员f7
     */
    private void openMultiMemberF7(String eventArgs) {

        // The event args are JSON with "dimensionInfo" (a serialized DimensionInfo),
        // "selectedMembers" (objects with name, number and range) and "selectedMemberNumbers". The
        // members are turned into DimMemberInfo objects and the model's multi-select member F7 is
        // opened with them preselected; closedCallBack receives the result under the "f7_key"
        // action.
        JSONObject joEventArgs = JSONObject.parseObject(eventArgs);
        DimensionInfo dimensionInfo =
                JSONObject.parseObject(joEventArgs.getString("dimensionInfo"), DimensionInfo.class);
        JSONArray jaSelectedMembers = joEventArgs.getJSONArray("selectedMembers");
        Object[] array = joEventArgs.getJSONArray("selectedMemberNumbers").toArray();
        String entityName = dimensionInfo.getEntityName();

        String dataSrcType = (String) getModel().getValue("sourcefrom");
        // "modelselect" is read as a String and parsed, so a null or non-numeric value makes
        // Long.valueOf throw NumberFormatException before anything is opened.
        Long modelSelectId = Long.valueOf((String) getModel().getValue("modelselect"));
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId);
        boolean isEb = modelType == DisModelTypeEnum.EB;

        // EB模型按编码查询成员id
        List<Map<String, Object>> ebIdMapList = new ArrayList<>(10);
        // EB members need database ids, so all selected numbers are looked up in one query on the
        // dimension's entity with an "in" filter, and each hit is kept as a number/id map.
        if (isEb) {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, "number, id",
                    new QFilter("number", "in", array).toArray());
            if (null != dynamicObjects && dynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Map<String, Object> map = new HashMap<>(2);
                    map.put("number", dynamicObject.getString("number"));
                    map.put("id", dynamicObject.getLong("id"));
                    ebIdMapList.add(map);
                }
            }
        }

        List<DimMemberInfo> dimMemberInfos = new ArrayList<>();
        // Entries that are not JSON objects are skipped. The "range" field arrives as a RangeEnum
        // number and is replaced by its value, as a string, so getInteger can read it back below;
        // an unknown range number makes requireNonNull throw NullPointerException.
        jaSelectedMembers.forEach(a -> {
            if (!(a instanceof JSONObject)) {
                return;
            }
            JSONObject joa = (JSONObject) a;
            joa.put("range",
                    ((RangeEnum) Objects.requireNonNull(RangeEnum.getRangeByNumber(joa.getString("range")))).getValue() + "");

            if (isEb) {
                // Each member is paired with every loaded row having the same number. A member
                // whose number was not found in the query yields nothing, and a number returned
                // twice would add the member twice.
                for (Map<String, Object> ebIdMap : ebIdMapList) {
                    DimMemberInfo dimMemberInfo = new DimMemberInfo();
                    if (null != ebIdMap.get("id") && ebIdMap.get("number").equals(joa.getString("number"))) {
                        dimMemberInfo.setId((Long) ebIdMap.get("id"));
                        dimMemberInfo.setName(joa.getString("name"));
                        dimMemberInfo.setNumber(joa.getString("number"));
                        dimMemberInfo.setRange(joa.getInteger("range"));
                        dimMemberInfos.add(dimMemberInfo);
                    }
                }
            } else {
                // Non-EB members carry no id; only name, number and the converted range are passed
                // to the F7.
                DimMemberInfo dimMemberInfo = new DimMemberInfo();
                dimMemberInfo.setId(null);
                dimMemberInfo.setName(joa.getString("name"));
                dimMemberInfo.setNumber(joa.getString("number"));
                dimMemberInfo.setRange(joa.getInteger("range"));
                dimMemberInfos.add(dimMemberInfo);
            }
        });
        /*
         * 来源组织维度替换为组织维度
         */
        if ("SourceEntity".equals(dimensionInfo.getNumber()) && "SE".equals(dimensionInfo.getShortNumber())) {
            // A SourceEntity/SE dimension is redirected to the model's Entity/E dimension by
            // copying its entity name, short number, number and id; if the model has no such
            // dimension, dimensionInfo keeps its original fields.
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelSelectId, modelType.getType());
            List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();
            for (DimensionInfo info : dimList) {
                if ("Entity".equals(info.getNumber()) && "E".equals(info.getShortNumber())) {
                    dimensionInfo.setEntityName(info.getEntityName());
                    dimensionInfo.setShortNumber(info.getShortNumber());
                    dimensionInfo.setNumber(info.getNumber());
                    dimensionInfo.setId(info.getId());
                    break;
                }
            }
        }
        // The action key "f7_key" is what closedCallBack matches by prefix. The extra "default"
        // argument is passed only for EB models. The F7 is shown only when the strategy returned
        // an edit control to click.
        MulBasedataEdit mulF7 = new ModelStrategyEx(modelSelectId, modelType.getType()).getDimensionF7()
                .openComMutilF7(this.getView(), dimMemberInfos, dimensionInfo, isEb ? "default" : null, this,
                        "f7_key", this.getPluginName(), true);
        if (null != mulF7) {
            mulF7.click();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (actionId.startsWith("f7_key") && Objects.nonNull(evt.getReturnData())) {
            List<Map<String, String>> mapList = new ArrayList<>(10);
            String dataSrcType = (String) getModel().getValue("sourcefrom");
            Long modelSelectId = Long.valueOf((String) getModel().getValue("modelselect"));
            DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId);
            // The return type depends on the model: EB F7s return a ListSelectedRowCollection,
            // others a DynamicObjectCollection, and the casts rely on that pairing.
            if (modelType == DisModelTypeEnum.EB) {
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)evt.getReturnData();
                if(listSelectedRows.size()>0){
                    for(ListSelectedRow  listSelectedRow : (ListSelectedRowCollection)evt.getReturnData()){
                        Map<String, Object> dataMap = listSelectedRow.getDataMap();
                        listSelectedRow.getName();
                        Map<String, String> map = new HashMap<>(10);
                        map.put("name", listSelectedRow.getName());
                        map.put("id", listSelectedRow.getNumber());
                        map.put("number", listSelectedRow.getNumber());
                        // The row's "scope" entry is parsed as an int and mapped back to a
                        // RangeEnum number, the reverse of the conversion made when the F7 was
                        // opened; an unknown value throws NullPointerException.
                        map.put("range",
                                ((RangeEnum) Objects.requireNonNull(
                                        RangeEnum.getRangeByVal(Integer.parseInt(dataMap.get("scope").toString()))))
                                        .getNumber());
                        mapList.add(map);
                    }
                }
            } else {
                DynamicObjectCollection dys = (DynamicObjectCollection)evt.getReturnData();
                if (CollectionUtils.isNotEmpty(dys)) {
                    // Non-EB rows expose member name, number and id under "mname1", "mnum1" and
                    // "mid1", with the range held as an int in "filltypevalue1"; null rows are
                    // skipped.
                    dys.forEach(a -> {
                        if (a == null) {
                            return;
                        }
                        Map<String, String> map = new HashMap<>(10);
                        map.put("name", a.getString("mname1"));
                        map.put("number", a.getString("mnum1"));
                        map.put("id", a.getString("mid1"));
                        map.put("range",
                                ((RangeEnum) Objects.requireNonNull(RangeEnum.getRangeByVal(a.getInt("filltypevalue1"))))
                                        .getNumber());
                        mapList.add(map);
                    });
                }
            }
            // The members list goes to the front end even when empty, so clearing every selection
            // in the F7 still sends a payload with an empty "members" array; "t" is the current
            // server time.
            CustomControl custom = this.getView().getControl("customcontrolap");
            JSONObject dataObj = new JSONObject();
            dataObj.put("members", mapList);
            dataObj.put("dataType", PropsDataType.CASCADER_DATA_MEMBER_F7.toString());
            dataObj.put("t", TimeServiceHelper.now());
            DataSetDisplayUtil.sendToVue(dataObj, custom);
        }

    }

    /**
     * 绑定数据来源下拉框
     */
    private void buildSourceComboEdit() {
        // Delegates the item list to DataSetDisplayUtil; called first in afterCreateNewData so
        // later setValue calls on "sourcefrom" find a matching item.
        ComboEdit comboEdit = this.getControl("sourcefrom");
        DataSetDisplayUtil.buildSourceComboEdit(comboEdit);
    }

    /**
     * 新增界面的初始化
     */
    private void afterCreateNewDataNew() {
        // The current model id arrives as the "dmmodel_id" custom parameter and must be a Long;
        // the source type is derived from it and drives the type combo, which is then set to
        // DEFAULT.
        Long currentModelId = (Long)this.getView().getFormShowParameter().getCustomParam("dmmodel_id");
        String dataSrcType = DataSetDisplayUtil.getSrcType(currentModelId);
        this.getModel().setValue("sourcefrom", dataSrcType);
        buildTypeComboEdit(dataSrcType);
        this.getModel().setValue("typeselect", DatasetModelTypeEnum.DEFAULT.getIndex());

        // 单值数据集
        String dataSetType = (String)this.getFormCustomParam("dataset_type");
        // A single-valued dataset gets the default value string "3" on the shared DTO;
        // setOtherBasicInitValue later writes it to "dimdefaultvalue".
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
            dataSetDtoAfterNew.setDefValue("3");
        }
        // 数据来源
        List<DynamicObject> dynamicObjectList = buildModelComboEdit();
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dataSrcType, currentModelId);
        List<DynamicObject> useModels = ModelStrategy.getStrategy(modelType).getUseModels();
        // Setup stops with a tip when the user may use no models, or when the current model is not
        // among them. Everything after this point (model selection, EB datasets, group/order
        // combos, tree and custom control) is then left uninitialised.
        if (CollectionUtils.isEmpty(useModels)) {
            this.getView().showTipNotification(ResManager.loadKDString("无当前体系使用权限。", "DatasetSingleEditPlugin_58",
                    "epm-far-formplugin", new Object[] {}));
            return;
        }

        if (useModels.stream().noneMatch(t -> currentModelId.equals(t.getLong("id")))) {
            this.getView().showTipNotification(ResManager.loadKDString("无当前体系使用权限。", "DatasetSingleEditPlugin_58",
                    "epm-far-formplugin", new Object[] {}));
            return;
        }
        // Putting the current model id on the DTO makes setModelSelectInitValue select it; the
        // check above has already ensured it is among the usable models.
        dataSetDtoAfterNew.setDataSrcId(currentModelId);
        setModelSelectInitValue(dataSetDtoAfterNew, dynamicObjectList);
        setExtendsModelSelectComboEdit();
        buildEBDataSetCombo();
        String ebDataSetId = dataSetDtoAfterNew.getEbDataset();
        if (Objects.nonNull(ebDataSetId) && StringUtils.isNotBlank(ebDataSetId)) {
            this.getModel().setValue("ebdataset", ebDataSetId);
        }
        buildOtherBasicComboEdit(dataSetDtoAfterNew);
        setOtherBasicInitValue(dataSetDtoAfterNew);
        // Runs last because initCustomControl, reached from here, reads "modelselect",
        // "sourcefrom" and "ebdataset" from the model, which the preceding steps have just set.
        initFieldAndFilterArea(currentModelId);
    }

    /**
     * 构建数据集Type
     */
    protected void buildTypeComboEdit(String dataSrcType) {

        // Metadata sources hide the type combo and keep whatever items it had. Every other source
        // gets DEFAULT. CM_TEMPLATE, MERGE_MODEL and BCM_ISC_METADATA also get EXTEND, TEMPLATE
        // (multiple-row datasets only) and INTEGRATION. Example: a merge model on a single-valued
        // dataset yields DEFAULT, EXTEND, INTEGRATION.
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSrcType)) {
            this.getView().setVisible(false, "typeselect");
            return;
        } else {
            this.getView().setVisible(true, "typeselect");
        }

        ComboEdit comboEdit = (ComboEdit)this.getControl("typeselect");

        List<ComboItem> itemList = Lists.newArrayListWithExpectedSize(5);
        itemList.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.DEFAULT.getName()),
            DatasetModelTypeEnum.DEFAULT.getIndex()));

        if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType)
            || DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType) || DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dataSrcType)) {
            itemList.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.EXTEND.getName()),
                DatasetModelTypeEnum.EXTEND.getIndex()));

            String dataSetType = (String)this.getView().getFormShowParameter().getCustomParam("dataset_type");
            if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
                itemList.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.TEMPLATE.getName()),
                    DatasetModelTypeEnum.TEMPLATE.getIndex()));
            }
            itemList.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.INTEGRATION.getName()),
                DatasetModelTypeEnum.INTEGRATION.getIndex()));
        }
        comboEdit.setComboItems(itemList);
    }

    /**
     * 新增时的初始化(维度 成员 排序 分组 方案 等 )
     */
    private void initFieldAndFilterArea(Long currentModelId) {
        // Only RPT and CM model types get the dimension tree and default members. An EB model
        // sends an empty init payload to the custom control, and any other type returns without
        // touching the control.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(currentModelId);
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
        String modelType = modelInfo.getModelType();
        if (!ModelSourceEnum.RPT.getType().equals(modelType) && !ModelSourceEnum.CM.getType().equals(modelType)) {
            if (ModelSourceEnum.EB.getType().equals(modelType)) {
                String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
                CustomControl custom = this.getView().getControl("customcontrolap");
                DataSetDisplayUtil.sendDataInitVue(null, PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom,
                    (String)this.getFormCustomParam("dataset_type"), getAllNumType());
            }
            return;
        }

        List<DimInfo> dimInfoList = this.getDimInfo();
        // The tree is built in "init" mode. dimAndMember holds each dimension's default members
        // keyed by short number, which is what the filter below matches against. No custom data is
        // preselected, and the DTO's value is passed as the extend selection.
        List<TreeNode> treeNodeList = initTreeNode(dimInfoList, "init");
        // 选中的维度列表, key-维度编号,value-成员列表(需要转化为编码)
        Map<String, List<Map<String, String>>> dimAndMember =
            DataSetDisplayUtil.initDimAndMember(modelStrategyEx, dimInfoList, modelType);
        List<String> selectCustomDataList = Lists.newArrayListWithExpectedSize(1);
        String extendValue = dataSetDtoAfterNew.getValue();
        TreeView tree = this.getView().getControl("treeviewap");
        DataSetDisplayUtil.checkedTreeNode(treeNodeList, dimAndMember, selectCustomDataList, extendValue, tree);
        // 初始化自定义控件
        List<DimInfo> selectDimInfoList = dimInfoList.stream()
            .filter(dim -> dimAndMember.containsKey(dim.getShortNumber())).collect(Collectors.toList());
        initCustomControl(selectDimInfoList, dataSetDtoAfterNew, dimAndMember);
        /*
         * 分组、排序的初始化
         */
        List<String> collect = selectDimInfoList.stream().map(DimInfo::getShortNumber).collect(Collectors.toList());
        buildComboEdit(collect, "groupby");
        buildComboEdit(collect, "orderfield");
    }

    /**
     * 编辑界面的初始化
     */
    private void afterCreateNewDataEdit() {
        // The edit flow replaces the shared DTO with the rebuilt one; a null result stops setup
        // with only the source combo filled.
        dataSetDtoAfterNew = buildDataSetDto(dataSetDtoAfterNew);
        if (dataSetDtoAfterNew == null)
            return;
        // 数据来源
        this.setInitSourceFrom(dataSetDtoAfterNew);
        // 模板、元数据来源不在此初始化
        if (DataSetDisplayUtil.isTemplate(dataSetDtoAfterNew) || DataSetDisplayUtil.isMetadtaSrcType(dataSetDtoAfterNew)
                || DataSetDisplayUtil.isBCMMetadtaSrcType(dataSetDtoAfterNew)) {
            return;
        }
        // 数据来源下拉框内容
        List<DynamicObject> dynamicObjectList = buildModelComboEdit();
        buildTypeComboEdit(dataSetDtoAfterNew.getDataSrcType());
        // A valid extends-model id switches the type to EXTEND and reveals its selector; otherwise
        // DEFAULT stays.
        String typeIndex = DatasetModelTypeEnum.DEFAULT.getIndex();
        if (LongUtil.isvalidLong(dataSetDtoAfterNew.getExtendsModelId())) {
            typeIndex = DatasetModelTypeEnum.EXTEND.getIndex();
            this.getView().setVisible(true, "extendmodelselect");
        }
        this.getModel().setValue("typeselect", typeIndex);
        // 体系
        setModelSelectInitValue(dataSetDtoAfterNew, dynamicObjectList);
        // 扩展体系
        setExtendsModelSelectComboEdit();
        buildEBDataSetCombo();
        String ebDataSetId = dataSetDtoAfterNew.getEbDataset();
        if (Objects.nonNull(ebDataSetId) && StringUtils.isNotBlank(ebDataSetId)) {
            this.getModel().setValue("ebdataset", ebDataSetId);
        }

        List<DimInfo> dimInfoList = this.getDimInfo();
        List<TreeNode> treeNodeList = initTreeNode(dimInfoList, "init");
        // 选中的维度列表, key-维度编号, value-成员列表(需要转化为编码)
        Map<String, List<Map<String, String>>> dimAndMember = DataSetDisplayUtil.getExpressionDimInfo(dataSetDtoAfterNew);
        List<String> selectCustomDataList = DataSetDisplayUtil.getData(dataSetDtoAfterNew);
        // 有无扩展维度
        String extendValue = getExtendColumn(dataSetDtoAfterNew);
        TreeView tree = this.getView().getControl("treeviewap");
        DataSetDisplayUtil.checkedTreeNode(treeNodeList, dimAndMember, selectCustomDataList, extendValue, tree);
        // 描述，返回结果，扩展之下拉框
        setReturnValComboAndVal(dataSetDtoAfterNew, treeNodeList, extendValue);
        // 设置其他下拉列表的内容
        buildOtherBasicComboEdit(dataSetDtoAfterNew);
        setOtherBasicInitValue(dataSetDtoAfterNew);
        // 初始化自定义控件
        List<DimInfo> selectDimInfoList = dimInfoList.stream()
            .filter(dim -> dimAndMember.containsKey(dim.getShortNumber())).collect(Collectors.toList());
        // When the DTO data passes SEUtils.hasOrg, the dimension info from SEUtils.getSEDimInfo is
        // appended, so the custom control also receives that dimension although the tree filter
        // did not select it.
        if(SEUtils.hasOrg(dataSetDtoAfterNew.getData())){
            selectDimInfoList.add(SEUtils.getSEDimInfo());
        }
        initCustomControl(selectDimInfoList, dataSetDtoAfterNew, dimAndMember);
        // 设置表达式字段内容
       this.setErpressionField(dataSetDtoAfterNew);
    }

    /**
     * 描述，返回结果，扩展之下拉框
     */
    private void setReturnValComboAndVal(DatasetDto dataSetDto, List<TreeNode> treeNodeList, String extendValue) {
        // Only single-valued datasets with a BCM source are handled. Choices are the tree's extend
        // children whose ids are in the cached extend-type set; the combo is cleared first and
        // rebuilt only when extendValue is non-empty, narrowed to its comma-separated ids.
        // Example: children A, B, C with extendValue "A,B" gives choices A and B. Duplicate child
        // ids would make toMap throw IllegalStateException.
        String dataSetType = (String)this.getView().getFormShowParameter().getCustomParam("dataset_type");
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)&& DataSetDisplayUtil.isBCMSrcType(dataSetDto)) {
            String extendNumTypeCache = getPageCache().get("extendnumbertype"); // 扩展维度
            if (Objects.nonNull(extendNumTypeCache)) {
                Set<String> extendNumType = SerializationUtils.fromJsonString(extendNumTypeCache, Set.class);
                Map<String, String> singleExtendInfo = treeNodeList.stream().filter(
                        treenode -> "extend".equals(treenode.getParentid()) && extendNumType.contains(treenode.getId()))
                    .collect(Collectors.toMap(t -> t.getId(), t -> t.getText()));
                ComboEdit singleExtenddCcomboEdit = this.getControl("singleextendval");
                if (Objects.nonNull(singleExtenddCcomboEdit)) {
                    singleExtenddCcomboEdit.setComboItems(null);
                }
                if (StringUtils.isNotEmpty(extendValue)) {
                    String[] extendValues = extendValue.split(",");
                    if (extendValues.length > 0) {
                        List<String> extendList = Arrays.asList(extendValues);
                        singleExtendInfo = treeNodeList.stream()
                                .filter(treenode -> "extend".equals(treenode.getParentid())
                                        && extendNumType.contains(treenode.getId()) && extendList.contains(treenode.getId()))
                                .collect(Collectors.toMap(t -> t.getId(), t -> t.getText()));
                    }
                    ComboEditUtil.buildComboEdit(singleExtendInfo, "singleextendval", this.getView());
                }
            }
            // Independent of the cache: a non-blank DTO value becomes the selected single-extend
            // value, even when the combo was left without items.
            String fMoney = dataSetDto.getValue();
            if (Objects.nonNull(fMoney) && StringUtils.isNotBlank(fMoney)) {
                this.getModel().setValue("singleextendval", fMoney);
            }
        }
    }

    /**
     * 设置表达式字段内容
     */
    private void setErpressionField(DatasetDto dataSetDto) {
        // buildDetails fills the DTO's details before they are read, so the call order here
        // matters.
        DatasetUtil.buildDetails(dataSetDto);
        this.getModel().setValue("detailfield", dataSetDto.getDetails());
    }

    /**
     * 初始化自定义控件
     *
     * @param selectDimInfoList 维度列表
     * @param dataSetDto 编辑中的datasetDto
     */
    protected void initCustomControl(List<DimInfo> selectDimInfoList, DatasetDto dataSetDto,
        Map<String, List<Map<String, String>>> dimAndMember) {
        // Sends the initial dimension list to the custom control. A missing "ebdataset" becomes
        // "", while a missing model or an empty source type returns without sending anything.
        // setDataInit builds the per-dimension data from the selected dimensions, their members
        // and the DTO.
        String ebDataSet =
            this.getModel().getValue("ebdataset") == null ? "" : this.getModel().getValue("ebdataset").toString();
        if (this.getModel().getValue("modelselect") == null) {
            return;
        }
        Long modelSelectId = LongUtil.toLong(this.getModel().getValue("modelselect"));
        String dataSrcType = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
        if (StringUtils.isEmpty(dataSrcType)) {
            return;
        }
        List<Map<String, Object>> dimList = DataSetDisplayUtil.setDataInit(this.getView(), extSelects, selectDimInfoList,
            modelSelectId, ebDataSet, dataSrcType, dimAndMember, dataSetDto);
        // 数据来源
        String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
        String typeSelect = TypeConversionUtil.getStringValue("typeselect", this.getModel());
        // For the TEMPLATE type the front end is told the source is CM_TEMPLATE; the form's
        // "sourcefrom" value itself is left unchanged.
        if( DatasetModelTypeEnum.TEMPLATE.getIndex().equals(typeSelect)){// 使用模板取数，数据源按模板处理
            sourceFrom = DataSrcTypeEnum.CM_TEMPLATE.getType();
        }
        CustomControl custom = this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendDataInitVue(dimList, PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom,
            (String)this.getFormCustomParam("dataset_type"), getAllNumType());
    }

    /**
     * Returns the union of the two JSON string sets cached as "extendnumbertype" and
     * "metanumtype"; a missing entry adds nothing, so with neither cached the result is an empty
     * set.
     */
    protected Set<String> getAllNumType() {
        String extendNumType = getPageCache().get("extendnumbertype"); // 扩展维度
        String metaNumType = getPageCache().get("metanumtype"); // 元数据类型
        Set<String> resSet = new HashSet<>(10);
        if (Objects.nonNull(extendNumType)) {
            resSet.addAll(SerializationUtils.fromJsonString(extendNumType, Set.class));
        }
        if (Objects.nonNull(metaNumType)) {
            resSet.addAll(SerializationUtils.fromJsonString(metaNumType, Set.class));
        }
        return resSet;
    }

    /**
     * Empty override: button clicks on this form trigger no handling here.
     */
    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

    }

    /**
     * 设置数据来源
     */
    private void setInitSourceFrom(DatasetDto dataSetDto) {
        // Rejects an unknown source type with a KDBizException, which aborts the edit setup before
        // any other field is written.
        String dataSrcType = dataSetDto.getDataSrcType();
        DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(dataSrcType);
        if (Objects.isNull(typeEnum)) {
            throw new KDBizException(ResManager.loadKDString("未知的数据源类型,暂不支持。", "DatasetSingleNewPlugin_56",
                "epm-far-formplugin", new Object[] {}));
        }
        this.getModel().setValue("sourcefrom", dataSrcType);
    }

    /**
     * 设置体系及扩展体系的初始值
     */
    public void setModelSelectInitValue(DatasetDto dataSetDto, List<DynamicObject> dynamicObjectCollection) {
        // A null or zero model id is ignored, and a valid one is written only if it appears among
        // the combo items passed in. Example: id 42 absent from the list leaves "modelselect"
        // unset. The extends-model id is written whenever it is non-zero, without that check.
        Long modelSelectId = dataSetDto.getDataSrcId();
        if (Objects.nonNull(modelSelectId) && modelSelectId != 0) {
            Boolean existModel = Boolean.FALSE; // 仅下拉项中存在的体系才赋值
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                if (modelSelectId.equals(dynamicObject.getLong("id"))) {
                    existModel = true;
                    break;
                }
            }
            if (existModel) {
                this.getModel().setValue("modelselect", modelSelectId);
            }
        }
        Long extendModelSelectId = dataSetDto.getExtendsModelId();
        if (Objects.nonNull(extendModelSelectId) && extendModelSelectId != 0) {
            this.getModel().setValue("extendmodelselect", extendModelSelectId);
        }
    }

    /**
     * 初始化其他的备选选项(分组 排序 取前TOP 默认值 过滤表达式)
     */
    private void setOtherBasicInitValue(DatasetDto dataSetDto) {
        // Grouping, ordering and top-N are restored only for merge, report and EB sources. Default
        // value and filter expression are written for every source, including null values, which
        // clear those fields.
        String dataSourceType = dataSetDto.getDataSrcType();
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSourceType)
                || DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSourceType)
                || DataSrcTypeEnum.EB_MODEL.getType().equals(dataSourceType)) {
            // 分组字段
            String groupBy = dataSetDto.getGroupBy();
            setGroupByValue(groupBy);
            // 排序字段
            String asc = dataSetDto.getAsc();
            setOrderValue(asc);
            // 取前TOP
            Integer top = dataSetDto.getTop();
            // A missing or non-positive top count leaves "topfield" as it was.
            if (top != null && top > 0) {
                this.getModel().setValue("topfield", top);
            }
        }
        // 默认值
        this.getModel().setValue("dimdefaultvalue", dataSetDto.getDefValue());
        // 过滤表达式
        this.getModel().setValue("textareafield", dataSetDto.getTempExpression());
    }

    /**
     * Writes the DTO's ascending setting to "orderby", a field separate from the "orderfield"
     * selection.
     */
    protected void setOrderValue(String asc) {
        if (Objects.nonNull(asc)) {
            this.getModel().setValue("orderby", asc);
        }
    }

    /**
     * 分组选项设置，去掉空项
     */
    private void setGroupByValue(String groupBy) {
        // Drops empty and whitespace-only tokens but keeps the others untrimmed. Example: "E,,A, "
        // becomes "E,A"; null or empty input leaves "groupby" untouched.
        if (!StringUtils.isEmpty(groupBy)) {
            String[] all = groupBy.split(",");
            String newvalue = Arrays.stream(all)
                .filter(s -> StringUtils.isNotEmpty(s) && StringUtils.isNotEmpty(s.trim()))
                .collect(Collectors.joining(","));
            IDataModel dataModel = this.getModel();
            dataModel.setValue("groupby", newvalue);
        }
    }

    /**
     * 设置固定字段(分组、排序)的下拉框
     */
    private void setFixFieldFlexPanelapComboEdit(String expression, String groupBy, String orderBy, String ebDataset,
        String data) {
        // Dimensions come from the tempExpression, resolved against the form's DM model; a null
        // expression leaves the list empty. "SE" is appended when the dataset data passes
        // SEUtils.hasOrg. Both combos are then rebuilt from this list.
        List<String> dims = Lists.newArrayListWithExpectedSize(11);
        if (Objects.nonNull(expression)) {
            dims = DatasetExpressionHelper.getExpressionDimList(expression, getDMModelId(), null);
            if(SEUtils.hasOrg(data)){
                dims.add("SE");
            }

        }
        setGroupComboEdit(dims);
        setOrderComboEdit(dims, orderBy, groupBy);
    }

    /**
     * 排序选项设置
     *
     * @param dims 维度列表
     * @param orderBy 排序字段
     */
    private void setOrderComboEdit(List<String> dims, String orderBy, String groupby) {
        // 分组存在的前提下,排序的可选字段为分组字段
        if (!StringUtils.isEmpty(groupby) && !Arrays.stream(groupby.split(","))
            .allMatch(s -> StringUtils.isEmpty(s) || StringUtils.isEmpty(s.trim()))) {
            // With at least one non-blank groupby token, ordering may only use the group tokens;
            // otherwise every expression dimension is offered. Example: dims [E, A, P] and groupby
            // "E,A" give order choices [E, A].
            String[] scope = groupby.split(",");
            dims = Arrays.stream(scope).filter(s -> StringUtils.isNotEmpty(s) && StringUtils.isNotEmpty(s.trim()))
                .collect(Collectors.toList());
            buildComboEdit(dims, "orderfield");
        } else {
            buildComboEdit(dims, "orderfield");
        }
        if (StringUtils.isEmpty(orderBy)) {
            return;
        }
        // The saved ordering keeps only tokens present among the choices just built. Continuing
        // the example, orderBy "P,A" becomes "A", because P is not grouped. Tokens are compared
        // untrimmed.
        String[] all = orderBy.split(",");
        List<String> finalDims = dims;
        String newvalue = Arrays.stream(all).filter(
            s -> StringUtils.isNotEmpty(s) && finalDims.contains(s) && StringUtils.isNotEmpty(s.trim()))
            .collect(Collectors.joining(","));
        this.getModel().setValue("orderfield", newvalue);
    }

    /**
     * 设置分组字段的下拉框
     *
     * @param dims 维度列表
     */
    private void setGroupComboEdit(List<String> dims) {
        // Grouping choices are the full dimension list, with no restriction like the one applied
        // to ordering.
        buildComboEdit(dims, "groupby");
    }

    private void buildEBDataSetCombo() {
        // Acts only for EB sources. The model id is read as a String and parsed; without a model,
        // the dataset combo is emptied. In both flows this runs after
        // setExtendsModelSelectComboEdit, so for EB sources the "existextednmodelitem" flag that
        // method may set is removed here.
        String dataSrcType = (String)this.getModel().getValue("sourcefrom");
        if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            if (Objects.nonNull(this.getModel().getValue("modelselect"))) {
                Long dataSrcId = Long.parseLong((String)this.getModel().getValue("modelselect"));
                setEBDataSetComboEdit(dataSrcId);
            } else {// 重置EB数据集
                setEBDataSetComboEdit(null);
            }
            this.getPageCache().remove("existextednmodelitem");
        }
    }

    /**
     * 构建其他的下拉框(分组 排序)
     */
    private void buildOtherBasicComboEdit(DatasetDto dataSetDto) {
        // Template sources keep their combos. Otherwise only multiple-row datasets with a DTO
        // rebuild grouping and ordering from the DTO's expression, grouping, ordering and data.
        String dataSrcType = (String)this.getModel().getValue("sourcefrom");
        if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType)) {
            return;
        }
        String dataSetType = (String)this.getView().getFormShowParameter().getCustomParam("dataset_type");
        if (Objects.nonNull(dataSetDto) && DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
            setFixFieldFlexPanelapComboEdit(dataSetDto.getTempExpression(), dataSetDto.getGroupBy(),
                dataSetDto.getOrderBy(), dataSetDto.getEbDataset(), dataSetDto.getData());
        }
    }

    /**
     * 构建数据来源下拉框
     */
    public List<DynamicObject> buildModelComboEdit() {
        // The model list comes from the strategy chosen by the form's source type; the returned
        // list is what setModelSelectInitValue checks selections against.
        IModel sourceModelType = DataSetDisplayUtil.getSourceModelType(this.getModel(), dataSetOperate);
        List<DynamicObject> dynamicObjectCollection = sourceModelType.getUseModels();
        ComboEdit comboEdit = this.getControl("modelselect");
        DataSetDisplayUtil.buildDataSrcIdComboEdit(comboEdit, dynamicObjectCollection);
        return dynamicObjectCollection;
    }

    /**
     * 切换sourcefrom，其它cacheTree等界面元素等恢复初始状态
     */
    protected void sourceFromChanged(String sourceFrom) {
        // Order matters: the caption and the model list are refreshed before the model value and
        // the "diminfocache" entry are cleared, and visibility is applied last for the new source.
        this.changeModelSelectCaption(sourceFrom);
        // 数据来源下拉列表重新加载内容
        this.buildModelComboEdit();
        setSourceFromPropertyChanged();
        setModelValueNull();
        clearVarPanel();
        setVisibleWithSource();
    }

    /**
     * 体系变化后，界面的相关联动，重置额外参数(扩展体系、分组、排序等)
     */
    protected void modelSelectChanged(DatasetDto dataSetDto) {
        // When called from propertyChanged the DTO is freshly created, so no EB dataset value is
        // set. Its null expression also leaves multiple-row group/order combos with no choices
        // until the tree is rebuilt below.
        setSourceFromPropertyChanged();
        // 扩展模型的选择
        setExtendsModelSelectComboEdit();
        buildEBDataSetCombo();
        String ebDataSetId = dataSetDto.getEbDataset();
        if (Objects.nonNull(ebDataSetId) && StringUtils.isNotBlank(ebDataSetId)) {
            this.getModel().setValue("ebdataset", ebDataSetId);
        }
        // 分组、排序字段的初始化
        buildOtherBasicComboEdit(dataSetDto);

        String dataSrcType = (String)this.getModel().getValue("sourcefrom");
        TreeView tree = this.getView().getControl("treeviewap");
        // The extends-model value and all tree nodes are cleared for every source; merge and
        // report sources then rebuild the tree with default members and reset the result field to
        // "FMONEY".
        this.getModel().setValue("extendmodelselect",null);
        tree.deleteAllNodes();
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType)
                || DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType)) {
            Long modelSelectId = LongUtil.toLong(this.getModel().getValue("modelselect"));
            List<DimInfo> getDimInfo = this.getDimInfo();
            List<TreeNode> treeNodes = initTreeNode(getDimInfo, "propertychanged");
            String type = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId).getType();
            Map<String, List<Map<String, String>>> dimAndMember =
                    DataSetDisplayUtil.initDimAndMember(new ModelStrategyEx(modelSelectId, type), getDimInfo, type);
            DataSetDisplayUtil.checkedTreeNode(treeNodes, dimAndMember, Collections.emptyList(), "", tree);
            // 自定义控件初始化
            initCustomControl(getDimInfo, dataSetDto, dimAndMember);
            setExtendFiledValue();
            this.getModel().setValue("singlevalue","FMONEY");
        }  else if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            // EB sources only reset the result field; their tree is rebuilt when an EB dataset is
            // chosen.
            this.getModel().setValue("singlevalue","FMONEY");
        } else {
            clearVarPanel();
        }
    }

    /**
     * Loads the model's templates as id-to-name pairs; each item uses the name as caption and the
     * id as a string value. A null or empty map leaves the combo with no items.
     */
    protected void buildTemplateCombo() {
        Object datasrcid = this.getModel().getValue("modelselect");
        Long modelSelectId = LongUtil.toLong(datasrcid);
        Map<Long, String> template = BCMMsServiceHelper.getTemplate(modelSelectId);
        ComboEdit comboEdit = this.getControl("template");
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(12);
        if (Objects.isNull(template) || template.isEmpty()) {
            comboEdit.setComboItems(items);
            return;
        }
        for (Map.Entry<Long, String> entry : template.entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey().toString()));
        }
        comboEdit.setComboItems(items);
    }

    /**
     * Drops the cached dimension info so it is no longer reused after a source or model change.
     */
    private void clearVarPanel() {
        this.getPageCache().remove("diminfocache");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object value = this.getModel().getValue(propertyName);
        DatasetDto dataSetDto = new DatasetDto();
        String sourceFrom = (String)this.getModel().getValue("sourcefrom");
        CustomControl custom = this.getView().getControl("customcontrolap");
        TreeView tree = this.getView().getControl("treeviewap");
        this.getPageCache().put("isChanged", "true"); // 是否已经修改过
        switch (propertyName) {
            case "sourcefrom": // 数据来源
                // An empty source returns before any reset, so the old combos, tree and control
                // stay as they were.
                if (StringUtils.isEmpty(sourceFrom)) {
                    return;
                }
                clearComboEdit("typeselect", "template", "area");
                sourceFromChanged(sourceFrom);
                removePageCache();
                setFormShowCustomParam("");
                // Every optional field is made visible first, then setVisibleWithSource hides
                // those not used by the new source; the custom control is told to clear, and
                // detail text and type are reset.
                this.getView().setVisible(Boolean.TRUE, "bcmiscdata", "template", "area", "extendmodelselect",
                    "globalvarselect", "dimdefaultvalue", "fieldpanelap");
                setVisibleWithSource();
                DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
                this.getView().setVisible(Boolean.FALSE, "datasettableflexpanelap");
                this.getModel().setValue("detailfield", null);
                this.getModel().setValue("typeselect", null);
                break;
            case "modelselect": // 体系
                // An invalid model id returns immediately. A valid one rebuilds the type items,
                // clears the front end, then runs modelSelectChanged and, with isModelSelect true,
                // the combo rebuild, so EB sources skip the group/order rebuild there.
                if (!LongUtil.isvalidLong(value)) {
                    return;
                }

                buildTypeComboEdit(sourceFrom);
                // 体系发生变化,重置额外参数(扩展类别、分组、排序等)
                DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
                modelSelectChanged(dataSetDto);
                propertyChangedCombo(true);
                setVisibleWithSource();
                setFormShowCustomParam("");
                this.getModel().setValue("detailfield", null);
                // Metadata sources have no visible type combo, so their type is cleared instead of
                // defaulted.
                if(DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)) {
                    this.getModel().setValue("typeselect", null);
                } else {
                    this.getModel().setValue("typeselect", DatasetModelTypeEnum.DEFAULT.getIndex());
                }
                break;
            case "typeselect": // BCM数据集类别
                // A null type is ignored. Each known type sets its own visibility. An index
                // matching none of the four branches only clears the form's custom parameter.
                if (Objects.isNull(value)) {
                    return;
                }
                String typeSelect = value.toString();
                this.setFormShowCustomParam("");
                if (DatasetModelTypeEnum.DEFAULT.getIndex().equals(value.toString())) { // 默认
                    this.getView().setVisible(false, "extendmodelselect", "template", "area", "bcmiscdata");
                    this.getView().setVisible(true, "attrtreepanel", "fieldpanelap", "globalvarselect");
                    // DEFAULT rebuilds the tree and custom control from default members.
                    // setExtendFiledValue clears singlevalue, so it is set back to "FMONEY"
                    // afterwards.
                    clearValue("extendmodelselect", "template", "area", "bcmiscdata");
                    Long modelSelectId = LongUtil.toLong(this.getModel().getValue("modelselect"));
                    List<DimInfo> getDimInfo = this.getDimInfo();
                    List<TreeNode> treeNodes = initTreeNode(getDimInfo, "propertychanged");
                    // 维度选中
                    String dataSrcType = (String)this.getModel().getValue("sourcefrom");
                    String type = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId).getType();
                    Map<String, List<Map<String, String>>> dimAndMember =
                            DataSetDisplayUtil.initDimAndMember(new ModelStrategyEx(modelSelectId, type), getDimInfo, type);
                    DataSetDisplayUtil.checkedTreeNode(treeNodes, dimAndMember, Collections.emptyList(), "", tree);
                    // 自定义控件初始化
                    initCustomControl(getDimInfo, dataSetDto, dimAndMember);
                    setExtendFiledValue(); // 清空单值、分组、排序、取前TOP、扩展金额类别
                    this.getModel().setValue("singlevalue","FMONEY");
                } else if (DatasetModelTypeEnum.EXTEND.getIndex().equals(value.toString())) { // 扩展
                    this.getView().setVisible(false, "template", "area", "bcmiscdata","globalvarselect");
                    this.getView().setVisible(true, "extendmodelselect", "attrtreepanel", "fieldpanelap");
                    clearValue("template", "area", "bcmiscdata", "extendmodelselect");
                    Long modelSelectId = LongUtil.toLong(this.getModel().getValue("modelselect"));
                    List<DimInfo> getDimInfo = this.getDimInfo();
                    List<TreeNode> treeNodes = initTreeNode(getDimInfo, "propertychanged");
                    // 维度选中
                    String dataSrcType = (String)this.getModel().getValue("sourcefrom");
                    String type = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId).getType();
                    Map<String, List<Map<String, String>>> dimAndMember =
                            DataSetDisplayUtil.initDimAndMember(new ModelStrategyEx(modelSelectId, type), getDimInfo, type);
                    DataSetDisplayUtil.checkedTreeNode(treeNodes, dimAndMember, Collections.emptyList(), "", tree);
                    // 自定义控件初始化
                    initCustomControl(getDimInfo, dataSetDto, dimAndMember);
                    setExtendFiledValue();
                } else if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(value.toString())) { // 模板
                    // TEMPLATE loads the templates, hides the dimension tree panels and clears any
                    // grouping and ordering, since template datasets use neither.
                    buildTemplateCombo();
                    this.getView().setVisible(true, "template", "area");
                    this.getView().setVisible(false, "extendmodelselect", "attrtreepanel", "fieldpanelap", "bcmiscdata","globalvarselect");
                    DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
                    clearValue("extendmodelselect", "bcmiscdata", "groupby", "orderby", "orderfield");
                } else if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
                    // INTEGRATION removes every tree node and shows only the BCM integration
                    // selector; treeNodeCheck ignores checks while this type is selected.
                    TreeView currentTree = this.getView().getControl("treeviewap");
                    currentTree.deleteAllNodes();
                    clearValue("extendmodelselect", "template", "area");
                    setExtendFiledValue();
                    DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
                    this.getView().setVisible(Boolean.FALSE, "template", "area", "extendmodelselect", "globalvarselect", "dimdefaultvalue");
                    this.getView().setVisible(Boolean.TRUE, "bcmiscdata");
                }
                break;
            case "ebdataset": // EB数据集
                // A cleared EB dataset does nothing. A chosen one rebuilds the tree, clears the
                // front end and rebuilds group/order choices with isModelSelect false, so EB
                // sources are included.
                Object ebDatasetVal = this.getModel().getValue("ebdataset");
                if (Objects.nonNull(ebDatasetVal)) {
                    ebDataSetChanged();
                    DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
                    setFormShowCustomParam("");
                    propertyChangedCombo(false);
                }else{
                    break;
                }
                break;
            case "extendmodelselect": // 扩展模型
                Boolean existExtendModel = Boolean.TRUE;
                // An empty string means deselection and clears the cached flag. Any other
                // non-numeric value, null included, returns before the reset below.
                if ("".equals(value)) { // 无选中状态
                    existExtendModel = Boolean.FALSE;
                    this.getPageCache().remove("existextednmodelitem");
                }else if (!LongUtil.isvalidLong(value)) {
                    return;
                }
                this.getView().setVisible(Boolean.TRUE, "globalvarselect");
                this.getPageCache().put("existextednmodelitem", "true");
                DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
                List<DimInfo> dimInfo = this.getDimInfo();
                // The strategy is always built with the CM model type here, whatever the form's
                // source is, and default members come from that model.
                ModelStrategyEx modelStrategyEx = new ModelStrategyEx(LongUtil.toLong(this.getModel().getValue("modelselect")), DisModelTypeEnum.CM.getType());
                Map<String, List<Map<String, String>>> dimAndMember =
                        DataSetDisplayUtil.initDimAndMember(modelStrategyEx, dimInfo, ModelSourceEnum.CM.getType());
                // Clears grouping, ordering, top-N and extend value. Without an extends model the
                // result field goes back to "FMONEY"; with one, the DTO receives its id before
                // setReturnValComboAndVal runs.
                setFmoneyFiledWhenExtendChanged(existExtendModel, dataSetDto, value);
                List<String> selectCustomDataList = Lists.newArrayListWithExpectedSize(1); // 扩展节点
                List<TreeNode> treeNodes = initTreeNode(dimInfo, "init");
                DataSetDisplayUtil.checkedTreeNode(treeNodes, dimAndMember, selectCustomDataList, "", tree);
                initCustomControl(dimInfo, dataSetDto, dimAndMember);
                propertyChangedCombo(false);
                dataSetDto.setDataSrcType(sourceFrom);
                // An empty extendValue means the single-extend combo is cleared and not rebuilt,
                // so its choices appear only after extend nodes are checked in the tree.
                setReturnValComboAndVal(dataSetDto, treeNodes, "");
                setFormShowCustomParam("");
                this.getModel().setValue("detailfield", null);
                break;
            case "groupby":
                String dataSrcType = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
                String selectType = TypeConversionUtil.getStringValue("typeselect", this.getModel());
                // Metadata and voucher sources, and a type equal to the integrated-data-source
                // code, do not link ordering to grouping.
                if (DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSrcType)
                        || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dataSrcType)
                        || DataSrcTypeEnum.INTEGRATED_DATA_SOURCE.getType().equals(selectType)) { // 元数据、凭证及集成数据源不联动排序
                    break;
                }
                // 如果手动设置了groupby下拉框,后续排序跟着联动groupby值。没有手动设置就按tree选中来触发
                String stringValue = TypeConversionUtil.getStringValue("groupby", this.getModel());
                if (StringUtils.isNotBlank(stringValue)) {
                    List<String> strings = Arrays.stream(stringValue.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
                    buildComboEdit(strings, "orderfield");
                    ComboEditUtil.buildComboEditValue(strings, "orderfield", this.getModel());
                    break;
                }
                List<Map<String, Object>> selectNodes = tree.getTreeState().getSelectedNodes(); // 选中节点
                List<String> groupByList = getTreeList(selectNodes, OPERATEFROM[0]);
                buildComboEdit(groupByList, "orderfield");
                break;
            default:
                break;
        }
    }

    /**
     * 切换分组、排序下拉框
     *
     * @param isModelSelect 是否由体系切换触发
     */
    private void propertyChangedCombo(boolean isModelSelect) {
        // Only multiple-row datasets are affected. Merge and report sources always rebuild
        // grouping and ordering from dimensions with default members; EB sources do so only when
        // the change did not come from model selection.
        String dataSetType = (String)this.getView().getFormShowParameter().getCustomParam("dataset_type");
        if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
            String modelDataSrcType = (String)this.getModel().getValue("sourcefrom");
            // 联动
            if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(modelDataSrcType)
                    || DataSrcTypeEnum.RPT_MODEL.getType().equals(modelDataSrcType)
                    || (DataSrcTypeEnum.EB_MODEL.getType().equals(modelDataSrcType) && !isModelSelect)) {
                List<DimInfo> getDimInfo = this.getDimInfo();
                Long modelSelectId = LongUtil.toLong(this.getModel().getValue("modelselect"));
                String type = DisModelTypeEnum.getModelType(modelDataSrcType, modelSelectId).getType();
                Map<String, List<Map<String, String>>> dimAndMember =
                    DataSetDisplayUtil.initDimAndMember(new ModelStrategyEx(modelSelectId, type), getDimInfo, type);
                List<DimInfo> selectDimInfoList = getDimInfo.stream()
                    .filter(dim -> dimAndMember.containsKey(dim.getShortNumber())).collect(Collectors.toList());
                List<String> collect =
                    selectDimInfoList.stream().map(DimInfo::getShortNumber).collect(Collectors.toList());
                buildComboEdit(collect, "groupby");
                buildComboEdit(collect, "orderfield");
            }
        }
    }

    /**
     * 选择扩展模型后的联动
     *
     * @param existExtendModel 是否选中扩展体系
     */
    private void setFmoneyFiledWhenExtendChanged(Boolean existExtendModel, DatasetDto dto, Object value) {
        // 设置分组、排序清空
        setExtendFiledValue();
        // 数据展示结果
        if (!existExtendModel) { // 无状态
            // No extends model means results fall back to "FMONEY"; with one, the id is recorded
            // on the DTO so later steps see it. Visibility then swaps between the plain and the
            // extend result fields.
            this.getModel().setValue("singlevalue", "FMONEY");
        }else{
            dto.setExtendsModelId(LongUtil.toLong(value));
        }
        setExtendsModelAndMoneyVisible(existExtendModel);
    }

    /**
     * 选择 扩展体系 or 分组维度 导致联动的相关的字段清空
     */
    private void setExtendFiledValue() {
        // Each field is reset only when it holds a value, so setValue is not called for fields
        // that are already null.
        if (Objects.nonNull(this.getModel().getValue("singlevalue"))) {
            this.getModel().setValue("singlevalue", null);
        }
        if (Objects.nonNull(this.getModel().getValue("groupby"))) {
            this.getModel().setValue("groupby", null);
        }
        if (Objects.nonNull(this.getModel().getValue("orderfield"))) {
            this.getModel().setValue("orderfield", null);
        }
        if (Objects.nonNull(this.getModel().getValue("topfield"))) {
            this.getModel().setValue("topfield", null);
        }
        if (Objects.nonNull(this.getModel().getValue("singleextendval"))) {
            this.getModel().setValue("singleextendval", null);
        }
    }

    private List<String> getTreeList(List<Map<String, Object>> selectNodes, String sourceFrom) {
        // Maps checked tree nodes to dimension short numbers. The model's dimensions plus the one
        // from SEUtils.getSEDimensionInfo are indexed by id; two dimensions with the same id would
        // make toMap throw IllegalStateException.
        Long modelSelectId = LongUtil.toLong(this.getModel().getValue("modelselect"));
        String dataSrcType = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
        String type = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId).getType();
        List<DimensionInfo> dimList = new ModelStrategyEx(modelSelectId, type).getDim().getDimList();
        dimList.add(SEUtils.getSEDimensionInfo());
        Map<Long, Pair<String, String>> idMap = dimList.stream()
                .collect(Collectors.toMap(DimensionInfo::getId, t -> new Pair<>(t.getShortNumber(), t.getName())));
        Set<Long> dimIds = Sets.newHashSetWithExpectedSize(selectNodes.size());
        // In "treenodecheck" mode a node counts when it is neither "extend" nor under it, and it
        // is flagged isParent or sits directly under "root". In the other mode only direct
        // children of "root" whose id does not start with "extend" count.
        if ("treenodecheck".equals(sourceFrom)) {
            dimIds = selectNodes.stream()
                    .filter(t -> !"extend".equals(t.get("id")) && !"extend".equals(t.get("parentid"))
                            && ((Objects.nonNull(t.get("isParent"))
                            && Boolean.parseBoolean(t.get("isParent").toString()))
                            || (Objects.nonNull(t.get("parentid")) && t.get("parentid").equals("root"))))
                    .map(t -> LongUtil.toLong(t.get("id"))).collect(Collectors.toSet());
        } else {
            dimIds = selectNodes.stream()
                    .filter(t -> !((String)t.get("id")).startsWith("extend") && t.get("parentid").equals("root"))
                    .map(t -> LongUtil.toLong(t.get("id"))).collect(Collectors.toSet());
        }
        // Ids are collected in a set, so duplicates collapse and the output order does not follow
        // the tree. Example: checked {id "101", parentid "root"} yields the short number mapped to
        // 101.
        List<String> groupByList = dimIds.stream().map(t -> idMap.get(t).p1).collect(Collectors.toList());
        return groupByList;
    }

    private void setExtendsModelAndMoneyVisible(Boolean existExtendModel) {
        // Single-valued datasets swap between the plain and the extend result fields; multiple-row
        // datasets only hide or show the plain one, and other dataset types are untouched.
        String dataSetType = (String)this.getView().getFormShowParameter().getCustomParam("dataset_type");
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
            this.getView().setVisible(!existExtendModel, "singlevalue");
            this.getView().setVisible(existExtendModel, "singleextendval");
        } else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
            this.getView().setVisible(!existExtendModel, "singlevalue");
        }
    }

    private void removePageCache() {
        // Drops the cached root node that getSortedFirstNodeIds and addParentTreeNode read back
        // after the tree is rebuilt.
        this.getView().getPageCache().remove("rootnode");
    }

    private void ebDataSetChanged() {
        // Rebuilds the tree for the newly chosen EB dataset; the returned nodes are not used for
        // checking here.
        List<DimInfo> dimInfoList = this.getDimInfo();
        initTreeNode(dimInfoList, "propertychanged");
    }

    /**
     * 设置扩展体系项目
     */
    private void setExtendsModelSelectComboEdit() {
        IDataModel dataModel = this.getModel();
        // A model id of 0 empties the extends-model combo. Otherwise the available extends models
        // for the source and model fill the combo, and the "existextednmodelitem" flag records
        // whether there were any.
        Long modelId = dataSetOperate.getLongValue("modelselect", dataModel);
        if (modelId == 0) {
            ComboEdit comboEdit = this.getControl("extendmodelselect");
            comboEdit.setComboItems(null);
        } else {
            String dataSrcType = (String)dataModel.getValue("sourcefrom");
            List<Tuple<String, String, String>> data = fidmDimService.getExtendsModel(dataSrcType, modelId);

            if (data.size() > 0) {
                this.getPageCache().put("existextednmodelitem", "true");
            } else {
                this.getPageCache().remove("existextednmodelitem");
            }
            dataSetOperate.buildComboEditForTuple(this.getView(), data, "extendmodelselect");
        }
    }

    /**
     * 设置eb数据集的下拉项目
     */
    private void setEBDataSetComboEdit(Long dataSrcId) {
        // Datasets are looked up by the EB model's "shownumber", each shown by name with its
        // number as value. An empty result gives an empty item list, and an invalid id empties the
        // combo.
        ComboEdit comboEdit = this.getControl("ebdataset");
        if(LongUtil.isvalidLong(dataSrcId)) {
            DynamicObject model = ModelStrategy.getStrategy(DisModelTypeEnum.EB).getModel(dataSrcId);
            List<EbDataset> datasets = EbServiceHelper.getDataset(model.getString("shownumber"));
            List<ComboItem> items = Lists.newArrayListWithExpectedSize(datasets.size());
            if (CollectionUtils.isEmpty(datasets)) {
                comboEdit.setComboItems(items);
                return;
            }
            for (EbDataset data : datasets) {
                items.add(new ComboItem(new LocaleString(data.getName()), data.getNumber()));
            }
            comboEdit.setComboItems(items);
        }else{
            comboEdit.setComboItems(null);
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // Checks are ignored while the INTEGRATION type is selected, and for any source other than
        // merge, report or EB.
        if (Objects.nonNull(this.getModel().getValue("typeselect"))) {
            String typeSelect = (String)this.getModel().getValue("typeselect");
            if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
                return;
            }
        }
        String sourceFrom = (String)this.getModel().getValue("sourcefrom");
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(sourceFrom)
                || DataSrcTypeEnum.RPT_MODEL.getType().equals(sourceFrom)
                || DataSrcTypeEnum.EB_MODEL.getType().equals(sourceFrom)) {
            dimTreeNodeCheck(treeNodeCheckEvent);
        }
    }

    private void dimTreeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // EB trees get every checked node flagged isParent, changing the node maps in place, so
        // getTreeList's node-check mode treats each of them as a dimension node.
        List<Map<String, Object>> selectNodeList =
            ((TreeView)treeNodeCheckEvent.getSource()).getTreeState().getSelectedNodes(); // 选中节点
        String dataSrcType = (String)this.getModel().getValue("sourcefrom");
        if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            selectNodeList = selectNodeList.stream().peek(node -> {
                node.put("isParent", true);
            }).collect(Collectors.toList());
        }
        String nodeId = String.valueOf(treeNodeCheckEvent.getNodeId());
        String parentNodeId = String.valueOf(treeNodeCheckEvent.getParentNodeId());
        Boolean checked = treeNodeCheckEvent.getChecked();
        Map<String, List<Map<String, Object>>> dimResult = null;
        // 非扩展节点、非金额节点时联动分组和排序
        if (!"extend".equals(parentNodeId) && !"extend".equals(nodeId) && !"fmoney".equals(nodeId)) {
            // Checking an ordinary dimension or member node relinks grouping and ordering; the
            // "extend" node, its children and the "fmoney" node leave them alone.
            buildGroupAndOrderAfterTreeClick(selectNodeList);
        }
        // 扩展金额类别
        if ("extend".equals(parentNodeId)) {
            // Checking under "extend" refreshes the single-extend choices on single-valued
            // datasets; other dataset types rebuild ordering from the current grouping or the
            // checked dimensions.
            String dataSetType = (String)this.getView().getFormShowParameter().getCustomParam("dataset_type");
            if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) { // 单值
                setSingleExtend(selectNodeList, checked, nodeId);
            } else {
                List<String> groupByList = getTreeList(selectNodeList, OPERATEFROM[1]); // 树已选中节点-->分组维度
                String stringValue = TypeConversionUtil.getStringValue("groupby", this.getModel());
                buildOrderComboAfterTreeClick(selectNodeList, groupByList, stringValue);
            }
        }
        if(!CollectionUtils.isEmpty(selectNodeList)){
            // Dimension details are computed only when a node is checked; on uncheck "dim" is sent
            // as null, with the remaining checked nodes and the clicked id still sent for the
            // front end to reconcile.
            if (checked) {// 加载详细界面
                dimResult = getDimResult(selectNodeList, nodeId, parentNodeId, dimResult);
            }
            JSONObject dataObj = new JSONObject();
            dataObj.put("dim", dimResult);
            // The front end orders dimensions by the root's direct children as cached, excluding
            // the "extend" node.
            List<String> firstNodeList = getSortedFirstNodeIds();// 用于前端排序
            dataObj.put("sorteddimid", firstNodeList);
            dataObj.put("isChecked", checked);
            dataObj.put("checkedNodes", selectNodeList);
            dataObj.put("clickNodeId",nodeId);
            dataObj.put("sourcefrom",TypeConversionUtil.getStringValue("sourcefrom", this.getModel()));
            dataObj.put("dataType", PropsDataType.CASCADER_TREENODE_CHECK.toString());
            dataObj.put("t", TimeServiceHelper.now());
            CustomControl custom = this.getView().getControl("customcontrolap");
            DataSetDisplayUtil.sendToVue(dataObj, custom);
        }else{
            // With no node left checked, the control is re-initialised with no dimension data,
            // just like the EB case of initFieldAndFilterArea.
            String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
            CustomControl custom = this.getView().getControl("customcontrolap");
            DataSetDisplayUtil.sendDataInitVue(null, PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom,
                    (String)this.getFormCustomParam("dataset_type"), getAllNumType());
        }
    }

    private void setSingleExtend(List<Map<String, Object>> selectNodeList, Boolean checked, String nodeId) {
        // Choices are the checked extend children whose ids are in the cached extend-type set.
        // Unchecking the node that is the current value clears it. Without the cache entry nothing
        // changes.
        String extendNumTypeCache = getPageCache().get("extendnumbertype"); // 扩展维度的编号
        if (Objects.nonNull(extendNumTypeCache)) {
            Set<String> extendNumType = SerializationUtils.fromJsonString(extendNumTypeCache, Set.class);
            Map<String, String> singleExtendInfo = selectNodeList.stream().filter(
                    a -> "extend".equals(a.get("parentid")) && extendNumType.contains(a.get("id")))
                .collect(Collectors.toMap(t -> (String) t.get("id"), t -> (String) t.get("text")));
            ComboEditUtil.buildComboEdit(singleExtendInfo, "singleextendval", this.getView());
            String currentSingleExtendVal = (String)this.getModel().getValue("singleextendval");
            if (!checked && Objects.equals(currentSingleExtendVal, nodeId)) {
                this.getModel().setValue("singleextendval", null);
            }
        }
    }

    private Map<String, List<Map<String, Object>>> getDimResult(List<Map<String, Object>> selectNodeList, String nodeId,
        String parentNodeId, Map<String, List<Map<String, Object>>> dimResult) {
        // Collects the clicked node's entry from the selection. Comparing with Optional.empty() is
        // true when its parent is not in the selection, in which case a parent other than "root"
        // or "extend" is added to the list and checked in the tree.
        List<Map<String, Object>> collect = selectNodeList.stream().filter(a -> nodeId.equals(a.get("id")))
            .collect(Collectors.toList());
        Optional optional =
            selectNodeList.stream().filter(c -> String.valueOf(c.get("id")).equals(parentNodeId)).findAny();
        if (Optional.empty().equals(optional) && !"root".equals(parentNodeId)
                && !"extend".equals(parentNodeId)) {
            addParentTreeNode(parentNodeId, selectNodeList);
        }
        // The "extend" node produces no details, so the incoming dimResult, null from
        // dimTreeNodeCheck, is returned unchanged.
        if (!"extend".equals(nodeId)) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(collect);
            List<CheckTreeNodeInfo> list = jsonArray.toJavaList(CheckTreeNodeInfo.class);
            dimResult = conversionData(list);
        }
        return dimResult;
    }

    private void buildGroupAndOrderAfterTreeClick(List<Map<String, Object>> selectNodeList) {
        String dataSetType = (String)this.getView().getFormShowParameter().getCustomParam("dataset_type");
        // Only multiple-row datasets have grouping here. An empty selection clears both combos;
        // otherwise every checked dimension becomes both a choice and a selected grouping value.
        if (!DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) { // 仅明细数据集
            return;
        }
        if (CollectionUtils.isEmpty(selectNodeList)) {
            clearComboEdit("groupby", "orderfield");
            return;
        }
        List<String> groupByList = getTreeList(selectNodeList, OPERATEFROM[1]); // 树已选中节点-->分组维度
        // 构建分组
        buildComboEdit(groupByList, "groupby");
        ComboEditUtil.buildComboEditValue(groupByList, "groupby", this.getModel());
        // 排序
        String stringValue = TypeConversionUtil.getStringValue("groupby", this.getModel());
        buildOrderComboAfterTreeClick(selectNodeList, groupByList, stringValue);
    }

    private void buildOrderComboAfterTreeClick(List<Map<String, Object>> selectNodeList, List<String> groupByList,
        String stringValue) {
        // Ordering follows the grouping string's non-blank tokens and falls back to the checked
        // dimensions when there are none. Example: "E,A" gives choices and selection [E, A]; a
        // blank grouping with dimensions [P] gives [P].
        if (CollectionUtils.isEmpty(selectNodeList)) {
            clearComboEdit("orderfield");
            return;
        }
        List<String> orderByList = Lists.newArrayListWithExpectedSize(selectNodeList.size()); // 选中节点（默认排序字段）
        if (StringUtils.isNotBlank(stringValue)) {
            orderByList.addAll(Arrays.asList(stringValue.split(",")).stream()
                .filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList()));
        }
        if (CollectionUtils.isEmpty(orderByList)) {// 排序为空用分组
            orderByList.addAll(groupByList);
        }
        buildComboEdit(orderByList, "orderfield");
        ComboEditUtil.buildComboEditValue(orderByList, "orderfield", this.getModel());
    }

    /**
     * 前端根据特定顺序显示树
     */
    private List<String> getSortedFirstNodeIds() {
        // Reads the root node serialized in the page cache and returns its direct children's ids
        // in stored order, skipping "extend".
        TreeNode rootNode = SerializationUtils.fromJsonString(getPageCache().get("rootnode"), TreeNode.class);
        List<TreeNode> childrenList = rootNode.getChildren();
        List<String> firstNodeList = Lists.newArrayListWithExpectedSize(11);
        childrenList.forEach(child -> {
            String childNodeId = child.getId();
            if (!"extend".equals(childNodeId)) {
                firstNodeList.add(childNodeId);
            }
        });
        return firstNodeList;
    }

    private List<Map<String, Object>> addParentTreeNode(String parentNodeId, List<Map<String, Object>> selectNodeList) {
        // Looks up the parent in the cached root tree; when found, it is checked in the tree
        // control and appended to the selection as a parent entry with its grandparent as
        // parentid. An unknown id leaves the list unchanged, and the same list object is returned.
        TreeView tree = this.getView().getControl("treeviewap");
        TreeNode rootNode = SerializationUtils.fromJsonString(getPageCache().get("rootnode"), TreeNode.class);
        TreeNode parentNode = rootNode.getTreeNode(parentNodeId);
        if (Objects.nonNull(parentNode)) {
            String selectParentNodeId = parentNode.getId();
            String selectParentNodeText = parentNode.getText();
            String selectGrandpaNodeId = parentNode.getParentid();

            Map<String, Object> selectParentNodeInfo = Maps.newHashMapWithExpectedSize(4);
            selectParentNodeInfo.put("id", selectParentNodeId);
            selectParentNodeInfo.put("isParent", Boolean.TRUE);
            selectParentNodeInfo.put("parentid", selectGrandpaNodeId);
            selectParentNodeInfo.put("text", selectParentNodeText);
            tree.checkNode(parentNode);
            selectNodeList.add(selectParentNodeInfo);
        }
        return selectNodeList;
    }

}
