/*
 * Drives a dataset design form whose columns come from a BCM integration data source, the
 * bcm_isdatasource entity. The user picks a model, then a data source through the bcmiscdata F7,
 * which is filtered by that model. Choosing a source loads its field rows, builds a checkable
 * field tree and pushes an init message to the customcontrolap front-end control. Checking tree
 * nodes refreshes the value, group-by and order combos and forwards the checked nodes to that
 * control. When a dataset is opened for edit, its stored columns are replayed through the same
 * tree and combo builders. These steps share state through page cache entries: metanumtype for
 * numeric fields, ismeasure for measure fields, and a number-to-label map for each source.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.IntegrationProperty;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.util.ComboEditUtil;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

/**
 * @Description bcm同步获取数据，集成源BCM空间
 */

public class BCMISCDataDatasetPlugin extends DataSetDisplayPlugin {

    /**
     * Page cache key for a JSON set of field numbers flagged as measures; getBCMMetadataProperty
     * writes it and the tree-check handler reads it to narrow the value combos.
     */
    private static final String ISMEASURECACHE = "ismeasure";

    /**
     * Key of the basedata field that holds the chosen integration data source; appending "_id" to
     * it gives the model property holding the source's id.
     */
    private static final String BCMISCDATA = "bcmiscdata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control may be absent from the form layout, so the listener is only attached when it
        // exists.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(BCMISCDATA);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only the data source F7 is handled; lookups on other fields open with no extra filter
        // and are not cancelled.
        if (BCMISCDATA.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BCMISCDATA)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            // Copies the control's filter list so that adding the model filter below does not
            // change the list the control itself holds, which would add another model filter on
            // every open.
            qFilterList = new ArrayList<>(qFilterList);
            // With no model chosen the lookup is cancelled with a tip. If a model value is present
            // but is not a valid long, the lookup opens without the model filter.
            if (Objects.nonNull(this.getModel().getValue("modelselect"))) {
                Object modelSelectId = this.getModel().getValue("modelselect");
                if (LongUtil.isValidLong(modelSelectId)) {
                    Long modelId = LongUtil.toLong(modelSelectId);
                    qFilterList.add(new QFilter("model", "=", modelId));
                    // Only data sources whose model field equals the selected model id are listed.
                    showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                        "BCMISCDataDatasetPlugin_1", "epm-far-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 界面创建数据
     * @param e
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        // Rebuilding from saved data only happens when an existing record is opened in EDIT status
        // and its sourcefrom is the BCM integration metadata type; new records keep the defaults
        // from the parent.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String sourceFrom = (String) this.getModel().getValue("sourcefrom");
        if (DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(sourceFrom) &&
                OperationStatus.EDIT.equals(operationStatus)) {
            afterCreateNewDataEdit(e);
        }
    }

    /**
     * Restores an edited dataset in a fixed order. The model combo and model value come first.
     * setBcmiscdataVal then fills the source field, because getBCMMetadataProperty reads that
     * field's id for its cache key. initAndSelectMetadataTree must run before
     * setOtherMetadataCombo, because setMultiValueAfterCreate reads the metanumtype cache that the
     * tree builder writes.
     */
    public void afterCreateNewDataEdit(final EventObject e) {
        dataSetDtoAfterNew = this.buildDataSetDto(dataSetDtoAfterNew);
        // Stops unless a dataset could be built and its source type is BCM metadata, so none of
        // the fields below are touched for other sources.
        if (dataSetDtoAfterNew == null || !DataSetDisplayUtil.isBCMMetadtaSrcType(dataSetDtoAfterNew)) {
            return;
        }
        // Overwrites sourcefrom with the merge-model type, so later reads of sourcefrom in this
        // plugin see that value.
        setBCMInitSourceFrom();
        List<DynamicObject> dynamicObjectCollection = this.buildModelComboEdit();
        setModelSelectInitValue(dataSetDtoAfterNew, dynamicObjectCollection);
        buildTypeComboEdit(dataSetDtoAfterNew.getDataSrcType());
        this.getModel().setValue("typeselect", DatasetModelTypeEnum.INTEGRATION.getIndex());
        // Needs modelselect to be set by setModelSelectInitValue on the line above, since it only
        // fills the source when that model is one of the loaded options.
        setBcmiscdataVal(dynamicObjectCollection);

        // The saved data is a JSON DatasetDataVo; its columns are the properties chosen when the
        // dataset was saved, and their numbers become the tree nodes to check.
        DatasetDataVo datasetDataVo = JSON.parseObject(dataSetDtoAfterNew.getData(), new TypeReference<DatasetDataVo>() {
        });
        List<DatasetPropertyVo> propertyVo = datasetDataVo.getColumns();
        if (propertyVo.size() > 0) {
            // 集成属性 selectnumbers
            List<String> selectNumbers = propertyVo.stream().map(DatasetPropertyVo::getNumber).collect(Collectors.toList());

            Long bcmISCDataId = dataSetDtoAfterNew.getMetadataId();
            // The stored metadata id is the primary key of the bcm_isdatasource record; its type
            // value ("1" or "2") decides how the tree is built.
            DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache(bcmISCDataId, "bcm_isdatasource");
            String metadataType = integrateObject.getString("type");
            List<IntegrationProperty> integrationPropertyList = this.getBCMMetadataProperty(integrateObject,metadataType);
            this.initAndSelectMetadataTree(selectNumbers, integrationPropertyList, metadataType);
            this.setOtherMetadataCombo(propertyVo, dataSetDtoAfterNew);
            this.initEditMetadataCustomEvent(propertyVo);
        } else {
            // With no saved columns, no tree or combos are rebuilt and only a tip is shown.
            this.getView().showTipNotification(
                    ResManager.loadKDString("不存在集成对象数据", "DataSetDisplayPlugin_22", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * Sets bcmiscdata to the saved metadata id only when the current modelselect value matches the
     * id of one of the model rows. The comparison is between strings, so modelselect is cast to
     * String. If nothing matches, the source field is left as it was.
     */
    private void setBcmiscdataVal(List<DynamicObject> dynamicObjectCollection) {
        Boolean setModelVal = Boolean.FALSE;
        Object modelSelect = this.getModel().getValue("modelselect");
        if(Objects.nonNull(modelSelect)){
            String modelIdVal = (String)modelSelect;
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String modelSelectId = dynamicObject.getString("id");
                if(modelIdVal.equals(modelSelectId)){
                    setModelVal = Boolean.TRUE;
                    break;
                }
            }
        }
        if(setModelVal){
            this.getModel().setValue("bcmiscdata", dataSetDtoAfterNew.getMetadataId());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        CustomControl custom = this.getView().getControl("customcontrolap");
        String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
        switch (propertyName) {
            case BCMISCDATA:
                // Reacts only in integration mode. A cleared source resets the form through
                // metadataIsNull; a new source clears previous choices, reloads the field tree
                // with nothing checked and sends a fresh init message.
                if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(this.getModel().getValue("typeselect"))) {
                    Object value = this.getModel().getValue(propertyName);
                    if (Objects.isNull(value)) {
                        this.metadataIsNull(custom,sourceFrom);
                        return;
                    }
                    this.setSourceFromPropertyChanged();
                    // Clears the tree and every value, group, order and top field, so that
                    // selections made against the previous source cannot refer to fields the new
                    // source lacks.
                    this.setCurrentModelValueNull();
                    // Drops the cached dimension information from the previous selection so it is
                    // rebuilt for the new source.
                    this.getPageCache().remove("diminfocache");
                    this.setVisibleWithSource();
                    this.setFormShowCustomParam("");
                    this.reset();
                    Long bcmISCDataId =(Long)this.getModel().getValue(BCMISCDATA+"_id");
                    DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache(bcmISCDataId, "bcm_isdatasource");
                    String metadataType = integrateObject.getString("type");
                    List<IntegrationProperty> integrationPropertyList = this.getBCMMetadataProperty(integrateObject, metadataType);
                    // An empty selection list means the tree is rebuilt with no node checked.
                    this.initAndSelectMetadataTree(Collections.EMPTY_LIST, integrationPropertyList, metadataType);
                    // 级联选择后，初始化各select数据
                    DataSetDisplayUtil.sendDataInitVue(null, AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom,
                            sourceFrom, (String) this.getFormCustomParam("dataset_type"), getAllNumType());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs when the data source field is cleared: it resets the form, removes every tree node,
     * sends an init message with no data and blanks the custom form parameter.
     */
    private void metadataIsNull(CustomControl custom, String sourceFrom) {
        this.setSourceFromPropertyChanged();
        this.reset();
        TreeView tree = this.getView().getControl("treeviewap");
        tree.deleteAllNodes();
        // 级联选择后，初始化各select数据
        DataSetDisplayUtil.sendDataInitVue(null, AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom,
                sourceFrom, (String) this.getFormCustomParam("dataset_type"), getAllNumType());
        this.setFormShowCustomParam("");
    }

    /**
     * Builds combos from the saved columns as a number-to-name map; the first name wins on
     * duplicate numbers and column order is kept. Without a saved groupBy, the group, order and
     * value combos offer all columns. With groupBy "a,b" and columns a, b, c, the order combo
     * offers only a and b, because ordering is limited to grouped fields.
     */
    private void setOtherMetadataCombo(List<DatasetPropertyVo> propertyVo, DatasetDto dataSetDto) {
        Map<String, String> selectCombos = propertyVo.stream()
                .collect(
                        Collectors.toMap(DatasetPropertyVo::getNumber, DatasetPropertyVo::getName, (k1, k2) -> k1, LinkedHashMap::new));
        String groupBy = dataSetDto.getGroupBy();

        // 分组
        if (StringUtils.isEmpty(groupBy)) {
            // 分组字段初始化为全部
            ComboEditUtil.buildComboEdit(selectCombos, "groupby", this.getView());
            ComboEditUtil.buildComboEdit(selectCombos, "orderfield", this.getView());
            ComboEditUtil.buildComboEdit(selectCombos, "mulvalue", this.getView());
            // 排序字段
            String orderBy = dataSetDto.getOrderBy();
            if (StringUtils.isNotEmpty(orderBy)) {
                this.getModel().setValue("orderfield", orderBy);
            }
        } else {
            ComboEditUtil.buildComboEdit(selectCombos, "groupby", this.getView());
            // 分组
            this.getModel().setValue("groupby", groupBy);
            // 排序
            String orderBy = dataSetDto.getOrderBy();
            // Splits the comma-joined groupBy and drops blank parts, so "a,,b" gives [a, b].
            List<String> selectGroupList =
                    Arrays.stream(groupBy.split(",")).filter(t -> kd.bos.dataentity.utils.StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            Map<String, String> orderComboEdits =
                    selectCombos.entrySet().stream().filter(entry -> selectGroupList.contains(entry.getKey()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
            ComboEditUtil.buildComboEdit(orderComboEdits, "orderfield", this.getView());
            if (StringUtils.isNotEmpty(orderBy)) {
                this.getModel().setValue("orderfield", orderBy);
            }
        }
        String datasetType = (String) this.getFormCustomParam("dataset_type");
        String value = dataSetDto.getValue();
        // A single-valued dataset only restores its one value field. Other types restore the
        // multi-value, top count and sort direction through the helpers.
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(datasetType)) {
            ComboEditUtil.buildComboEdit(selectCombos, "singlevalselect", this.getView());
            this.getModel().setValue("singlevalselect", value);
        } else {
            this.setMultiValueAfterCreate(dataSetDto, selectCombos, propertyVo);
            String asc = dataSetDto.getAsc();
            this.setOrderValue(asc);
        }
    }

    /**
     * Narrows the value combo to numeric fields when the metanumtype cache holds any. For example,
     * with columns amount (decimal) and name (text) and the cache {amount}, mulvalue offers only
     * amount. With no cache entry, or an empty set, every saved column is offered.
     */
    private void setMultiValueAfterCreate(DatasetDto dataSetDto, Map<String, String> selectCombos, List<DatasetPropertyVo> propertyVo) {
        String value = dataSetDto.getValue();
        String metaNumType = this.getPageCache().get("metanumtype");
        Map<String, String> valueCombos = selectCombos;
        Set<String> metaNumSet;
        if (Objects.nonNull(metaNumType)) {
            metaNumSet = SerializationUtils.fromJsonString(metaNumType, Set.class);
            if (metaNumSet.size() > 0) {
                valueCombos = propertyVo.stream()
                        .filter(property -> metaNumSet.contains(property.getNumber()))
                        .collect(Collectors.toMap(DatasetPropertyVo::getNumber, DatasetPropertyVo::getName
                                ,(k1, k2) -> k1, LinkedHashMap::new));
            }
        }
        // The combo is rebuilt in both branches; the saved value is only written back when one
        // exists.
        if (StringUtils.isNotEmpty(value)) {
            ComboEditUtil.buildComboEdit(valueCombos, "mulvalue", this.getView());
            this.getModel().setValue("mulvalue", value);
        } else {
            ComboEditUtil.buildComboEdit(valueCombos, "mulvalue", this.getView());
        }
        // 取前面总数
        Integer top = dataSetDto.getTop();
        // A top of null or zero or less is treated as unset and leaves topfield alone.
        if (top != null && top > 0) {
            this.getModel().setValue("topfield", top);
        }
    }

    /**
     * 初始化编辑态下数据集配置数据
     * @param propertyVo 数据集已选的属性列
     */
    private void initEditMetadataCustomEvent(List<DatasetPropertyVo> propertyVo) {
        // Sends one entry whose "input" holds the saved columns, so the front-end control can
        // restore its cascader selections.
        List<Map<String, Object>> dimList = Lists.newArrayListWithExpectedSize(11);
        Map<String, Object> input = Maps.newHashMapWithExpectedSize(6);
        input.put("input", propertyVo);
        dimList.add(input);
        String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
        CustomControl custom = this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendDataInitVue(dimList ,
                AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom,
                sourceFrom, (String) this.getFormCustomParam("dataset_type"),getAllNumType());
    }


    private void setBCMInitSourceFrom() {
        this.getModel().setValue("sourcefrom", DataSrcTypeEnum.MERGE_MODEL.getType());
    }

    /**
     * Clears the field tree and the source-specific fields. iscmetadata and singlevalselect are
     * only cleared when the iscmetadata control is on the form. The other fields are only written
     * when they currently hold a value.
     */
    protected void setCurrentModelValueNull() {
        TreeView tree = this.getView().getControl("treeviewap");
        tree.deleteAllNodes();
        this.getModel().setValue("textareafield", null);
        this.getModel().setValue("metadatatype", null);
        this.getModel().setValue("template", null);
        this.getModel().setValue("area", null);
        BasedataEdit iscMetadata = (BasedataEdit) this.getControl("iscmetadata");
        if (Objects.nonNull(iscMetadata)) {
            this.getModel().setValue("iscmetadata", null);
            this.getModel().setValue("singlevalselect", null);
        }
        if (Objects.nonNull(this.getModel().getValue("extendmodelselect"))) {
            this.getModel().setValue("extendmodelselect", null);
        }
        if (Objects.nonNull(this.getModel().getValue("mulvalue"))) {
            this.getModel().setValue("mulvalue", null);
        }
        if (Objects.nonNull(this.getModel().getValue("groupby"))) {
            this.getModel().setValue("groupby", null);
        }
        if (Objects.nonNull(this.getModel().getValue("orderby"))) {
            this.getModel().setValue("orderby", null);
        }
        if (Objects.nonNull(this.getModel().getValue("topfield"))) {
            this.getModel().setValue("topfield", null);
        }
        if (Objects.nonNull(this.getModel().getValue("singleextendval"))) {
            this.getModel().setValue("singleextendval", null);
        }
    }

    /**
     * BCM元数据树形控件节点选中取消监听事件
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // typeselect is read as a String and compared with the integration index; in other modes
        // the tree check is ignored.
        String typeSelect = (String)this.getModel().getValue("typeselect");
        if(DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)){
            this.bcmMetadataTreeNodeCheck(treeNodeCheckEvent);
        }
    }

    /**
     * Rebuilds the combos from the currently checked nodes and then always sends a
     * METADATA_TREENODE_CHECK message to the front-end control. The message carries the check
     * state, all checked nodes, the clicked node id, the shared filters and the current time.
     */
    private void bcmMetadataTreeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        JSONObject dataObj = new JSONObject();
        Boolean checked = treeNodeCheckEvent.getChecked(); // 当前节点是否选中
        dataObj.put("isChecked",checked);
        TreeView treeSource = (TreeView) treeNodeCheckEvent.getSource();
        List<Map<String, Object>> selectNodeList = treeSource.getTreeState().getSelectedNodes();
        // Maps checked node id to text in tree order, keeping the first text if an id repeats.
        Map<String, String> treeNodeInfo = selectNodeList.stream()
                .collect(Collectors.toMap(
                        selectNode->(String) selectNode.get("id"),
                        selectNode->(String) selectNode.get("text"),
                        (k1,k2)->k1,
                        LinkedHashMap::new));
        // When no node remains checked, the whole block is skipped, so combo options and values
        // are left as they were.
        if (treeNodeInfo.size() > 0) {
            String metaNumType = this.getPageCache().get("metanumtype");
            Set<String> metaNumSet;
            String dataSetType = (String) this.getFormCustomParam("dataset_type");
            String measureVal = this.getPageCache().get(ISMEASURECACHE);
            // The value combo is only rebuilt when both the numeric and measure caches exist. It
            // keeps nodes that are in both sets: with amount (numeric, measure), qty (numeric
            // only) and name checked, only amount is offered.
            if (Objects.nonNull(metaNumType)) {
                metaNumSet = SerializationUtils.fromJsonString(metaNumType, Set.class);
                if (StringUtils.isNotEmpty(measureVal)) {
                    Set<String> measureSet = SerializationUtils.fromJsonString(measureVal, Set.class);
                    Map<String,String> filterTreeNodeInfo= selectNodeList.stream()
                            .filter(node -> metaNumSet.contains((String) node.get("id")) && measureSet.contains((String) node.get("id")))
                            .collect(Collectors.toMap(
                                    selectNode->(String) selectNode.get("id"),
                                    selectNode->(String) selectNode.get("text"),
                                    (k1,k2)->k1,
                                    LinkedHashMap::new));
                    if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                        ComboEditUtil.buildComboEdit(filterTreeNodeInfo, "singlevalselect", this.getView());
                    } else {
                        ComboEditUtil.buildComboEdit(filterTreeNodeInfo, "mulvalue", this.getView());
                    }
                }
            }
            // Group-by and order options are every checked node, whatever its type; single-valued
            // datasets have neither.
            if (!DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                ComboEditUtil.buildComboEdit(treeNodeInfo, "orderfield", this.getView());
                ComboEditUtil.buildComboEdit(treeNodeInfo, "groupby", this.getView());
            }
            String currentNodeId = (String) treeNodeCheckEvent.getNodeId();// 当前触发节点
            // Only an uncheck removes the node's id from the current selections; a check only
            // widens the options.
            if(!checked){
                //取消勾选时，从汇总、汇值、分组、排序字段中移除该节点
                this.setMetadtaComboValue(currentNodeId);
            }
        }

        dataObj.put("checkedNodes",selectNodeList);
        String nodeId = String.valueOf(treeNodeCheckEvent.getNodeId()); // 当前触发节点
        dataObj.put("clickNodeId",nodeId);
        dataObj.put("filters",DataSetDisplayUtil.filters);
        dataObj.put("dataType",AbstractDatasetDisplayPlugin.PropsDataType.METADATA_TREENODE_CHECK.toString());
        dataObj.put("t",TimeServiceHelper.now());
        CustomControl custom = this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendToVue(dataObj,custom);
    }

    /**
     * 清空当前属性数据
     */
    private void setMetadtaComboValue(String currentNodeId) {
        // 汇总
        String mulValue = (String) this.getModel().getValue("mulvalue");
        if (StringUtils.isNotEmpty(mulValue)) {
            List<String> strings =
                    Arrays.stream(mulValue.split(",")).filter(t -> kd.bos.dataentity.utils.StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            // List.remove(Object) drops only the first matching entry.
            strings.remove(currentNodeId);
            ComboEditUtil.buildComboEditValue(strings, "mulvalue", this.getModel());
        }
        // 汇值
        if (currentNodeId.equals(this.getModel().getValue("singlevalselect"))) {
            this.getModel().setValue("singlevalselect", null);
        }
        //分组
        String groupBy = (String) this.getModel().getValue("groupby");
        if (StringUtils.isNotEmpty(groupBy)) {
            List<String> strings =
                    Arrays.stream(groupBy.split(",")).filter(t -> kd.bos.dataentity.utils.StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            strings.remove(currentNodeId);
            ComboEditUtil.buildComboEditValue(strings, "groupby", this.getModel());
        }
        // 排序
        String orderField = (String) this.getModel().getValue("orderfield");
        if (StringUtils.isNotEmpty(orderField)) {
            List<String> strings =
                    Arrays.stream(orderField.split(",")).filter(t -> kd.bos.dataentity.utils.StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            strings.remove(currentNodeId);
            ComboEditUtil.buildComboEditValue(strings, "orderfield", this.getModel());
        }
    }

    /**
     * Turns the source's entry rows into tree properties. It records measure fields and a
     * number-to-label map in the page cache. For type "1", each REF field whose referenced source
     * is found by number gets child properties named "parent.child". For example, field org with
     * children number and name gives org.number and org.name. A missing referenced source is
     * listed in a tip.
     */
    private List<IntegrationProperty> getBCMMetadataProperty(DynamicObject integrateObject, String metadataType) {
        Long bcmISCDataId =(Long)this.getModel().getValue(BCMISCDATA+"_id");

        DynamicObjectCollection entryentityCollection = integrateObject.getDynamicObjectCollection("entryentity");
        List<IntegrationProperty> integrationPropertyList  = Lists.newArrayListWithExpectedSize(entryentityCollection.size());
        List<String> nodeExistFields = Lists.newArrayListWithExpectedSize(5);
        // number:name
        Map<String, String> propNameMaps = Maps.newHashMapWithExpectedSize(entryentityCollection.size());
        IntegrationProperty integrationProperty =null;
        // The capacity comes from a list that is still empty here; the set grows as needed.
        Set<String> measureCache = Sets.newHashSetWithExpectedSize(integrationPropertyList.size());
        for(DynamicObject propEntryEntity:entryentityCollection){
            String propName = propEntryEntity.getString("field");
            String propLabel = propEntryEntity.getString("itemname");
            String propDataType = propEntryEntity.getString("datatype");
            String propDataSchema = propEntryEntity.getString("subitem");
            Boolean isMeasure = propEntryEntity.getBoolean("measure");
            // Measure flags are read per row and inherited by every child of a REF field.
            if(isMeasure){
                measureCache.add(propName);
            }
            propNameMaps.put(propName,propLabel);
            // REF expansion applies only to sources of type "1"; for other types a REF field stays
            // a plain leaf.
            if("REF".equals(propDataType) && "1".equals(metadataType)){
                // The subitem value of a REF row is the number of the referenced bcm_isdatasource
                // record.
                DynamicObject childIntegrateObject = BusinessDataServiceHelper.loadSingleFromCache("bcm_isdatasource",new QFilter[] {
                        new QFilter("number", "=", propDataSchema)});
                if(childIntegrateObject != null){
                    DynamicObjectCollection childEntryentityCollection = childIntegrateObject.getDynamicObjectCollection("entryentity");
                    List<IntegrationProperty> childIntegrationPropertyList = Lists.newArrayListWithExpectedSize(childEntryentityCollection.size());
                    childEntryentityCollection.forEach(childPropEntryEntity -> {
                        String childPropName = childPropEntryEntity.getString("field");
                        String childPropLabel = childPropEntryEntity.getString("itemname");
                        String childPropDataType = childPropEntryEntity.getString("datatype");
                        String childdPropDataSchema = childPropEntryEntity.getString("subitem");

                        // 组合字段
                        String childField = propName+"."+childPropName;
                        propNameMaps.put(childField,childPropLabel);
                        if(isMeasure){
                            measureCache.add(childField);
                        }
                        IntegrationProperty childIntegrationProperty = new IntegrationProperty(childField,
                                childPropLabel,childPropDataType,childdPropDataSchema,null);
                        childIntegrationPropertyList.add(childIntegrationProperty);
                    });
                    integrationProperty = new IntegrationProperty(propName,propLabel,propDataType,propDataSchema,childIntegrationPropertyList);
                }else{
                    // The label of a REF field whose target is missing is collected for the tip,
                    // and the field is still kept as a leaf property.
                    nodeExistFields.add(propLabel);
                    integrationProperty = new IntegrationProperty(propName,propLabel,propDataType,propDataSchema,null);
                }
            }else{
                integrationProperty = new IntegrationProperty(propName,propLabel,propDataType,propDataSchema,null);
            }
            integrationPropertyList.add(integrationProperty);
        }
        this.getPageCache().put(ISMEASURECACHE, SerializationUtils.toJsonString(measureCache));
        // The label map is cached under the current source id followed by "name", so this field
        // must already hold the source being loaded.
        this.getPageCache().put(bcmISCDataId +"name", SerializationUtils.toJsonString(propNameMaps));
        if(nodeExistFields.size() > 0){
            this.getView().showTipNotification(ResManager.loadKDString("%s关联的实体对象不存在", "DatasetSingleNewPlugin_62", "epm-far-formplugin", new Object[]{nodeExistFields.toString()}));
        }
        return integrationPropertyList;
    }

    /**
     * Rebuilds the whole tree under a node with id "root". Numeric fields get a chart icon and go
     * into the metanumtype cache; the others get a plain icon. Nodes whose numbers are in
     * selectNumbers are checked, which is how edit mode restores its columns. An empty property
     * list clears the tree and the cache instead.
     */
    private void initAndSelectMetadataTree(List<String> selectNumbers,
                                           List<IntegrationProperty> integrationPropertyList,
                                           String metadataType) {

        List<TreeNode> selectTreeNodeList = Lists.newArrayListWithExpectedSize(selectNumbers.size());
        if(integrationPropertyList.size() > 0){
            TreeView tree = this.getView().getControl("treeviewap");
            tree.deleteAllNodes();
            TreeNode root = new TreeNode();
            root.setId("root");
            Set<String> numCache = Sets.newHashSetWithExpectedSize(integrationPropertyList.size());
            integrationPropertyList.forEach(integrationproperty -> {
                String propNumber = integrationproperty.getPropNumber();
                String propLabel = integrationproperty.getPropLabel();
                String dataType = integrationproperty.getDataType();

                TreeNode firstMetadataNode = BCMTreeUtils.createTreeNode(propNumber,propLabel,dataType,"root");
                // Type "1" sources get one level of children for expanded REF fields. Type "2"
                // sources are flat. A property of any other type is still added under root, but
                // gets no icon, is never checked and is never counted as numeric.
                if("1".equals(metadataType)){
                    if (METADATANUMTYPE.contains(dataType)) {
                        firstMetadataNode.setIcon("kdfont kdfont-zhishitu2");
                        numCache.add(propNumber);
                    } else {
                        firstMetadataNode.setIcon("kdfont kdfont-qushu2");
                    }
                    if (selectNumbers.contains(propNumber)) {
                        selectTreeNodeList.add(firstMetadataNode);
                    }
                    List<IntegrationProperty> childPropertyList = integrationproperty.getChildPropertyList();
                    if(childPropertyList != null && childPropertyList.size() >0){
                        childPropertyList.forEach(childproperty->{
                            String childPropNumber = childproperty.getPropNumber();
                            String childPropLabel = childproperty.getPropLabel();
                            String childDataType = childproperty.getDataType();

                            // Child node ids are the combined "parent.child" numbers, and their
                            // text is the parent label, an underscore, then the child label, so
                            // same-named children of different parents can be told apart.
                            TreeNode childMetadataNode = BCMTreeUtils.createTreeNode(childPropNumber,propLabel+"_"+childPropLabel,childDataType,propNumber);
                            if (METADATANUMTYPE.contains(childDataType)) {
                                childMetadataNode.setIcon("kdfont kdfont-zhishitu2");
                                numCache.add(childPropNumber);
                            } else {
                                childMetadataNode.setIcon("kdfont kdfont-qushu2");
                            }
                            if (selectNumbers.contains(childPropNumber)) {
                                selectTreeNodeList.add(childMetadataNode);
                            }
                            firstMetadataNode.addChild(childMetadataNode);
                        });
                    }
                }else if("2".equals(metadataType)){
                    if (TABLENUMTYPE.contains(dataType)) {
                        firstMetadataNode.setIcon("kdfont kdfont-zhishitu2");
                        numCache.add(propNumber);
                    } else if(dataType.startsWith("decimal")){
                        firstMetadataNode.setIcon("kdfont kdfont-zhishitu2");
                        numCache.add(propNumber);
                    }else {
                        firstMetadataNode.setIcon("kdfont kdfont-qushu2");
                    }
                    if (selectNumbers.contains(propNumber)) {
                        selectTreeNodeList.add(firstMetadataNode);
                    }
                }
                root.addChild(firstMetadataNode);
            });
            tree.addNode(root);
            // When no numeric field is found, the existing metanumtype entry is neither replaced
            // nor removed.
            if(numCache.size() > 0){
                this.getPageCache().put("metanumtype", SerializationUtils.toJsonString(numCache));
            }
            // 编辑做勾选
            if(selectTreeNodeList.size() >0 ){
                // Nodes are checked after the whole tree is added, so all checked nodes, children
                // included, exist in the view.
                tree.checkNodes(selectTreeNodeList);
            }
            tree.expand("root");
        }else if(integrationPropertyList.size() == 0){
            TreeView tree = this.getView().getControl("treeviewap");
            tree.deleteAllNodes();
            // Drops the numeric cache so value combos no longer narrow to fields of an earlier
            // source.
            this.getPageCache().remove("metanumtype");
        }
    }
}
