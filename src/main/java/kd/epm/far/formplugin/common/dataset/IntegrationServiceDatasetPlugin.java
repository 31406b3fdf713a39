/*
 * Drives a dataset form whose source is an integration metadata object or an EPM voucher. It
 * builds a property tree from the chosen source and keeps the group-by, order and value combos in
 * step with the checked tree nodes. It also pushes the selection to the custom front-end control
 * "customcontrolap". Picking a source in propertyChanged resets the form and rebuilds the tree,
 * and checking nodes refreshes the combos and notifies the control. Opening in edit status replays
 * a saved dataset through the same tree builders and combo setters. The tree builders write the
 * page-cache entry "metanumtype", the set of numeric property numbers, which the value-combo logic
 * reads, so the tree must be built before those combos are filled.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.IntegrationProperty;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.util.ComboEditUtil;
import kd.epm.far.business.epm.EPMServiceHelper;
import kd.epm.far.business.epm.dto.EPMVoucherFieldVo;
import kd.epm.far.business.epm.enums.VoucherModelTypeEnum;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

/**
 * 数据集-平台集成对象
 */
public class IntegrationServiceDatasetPlugin extends DataSetDisplayPlugin {

    /**
     * Listens for check events on the property tree and for F7 pop-ups on both source pickers.
     * Each picker is null-checked, so a form that has only one of them still registers that one.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeCheckListener(this);

        BasedataEdit basedataEdit = this.getControl("iscmetadata");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit voucher = this.getControl("voucher");
        if (voucher != null) {
            voucher.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Restores saved settings only when the form opens in edit status and the source is a metadata
     * object or a voucher. Every other case does nothing here.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String sourceFrom = (String) this.getModel().getValue("sourcefrom");
        if ((DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)) && OperationStatus.EDIT.equals(operationStatus)) {
            // 如果来自打开编辑，则处理初始化赋值操作
            this.afterCreateNewDataEdit(e);
        }
    }

    /**
     * An empty override, so the parent's click handling does not run for this form.
     */
    @Override
    public void click(EventObject evt) {
        return;
    }

    /**
     * An empty override, so the parent's toolbar item handling does not run for this form.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        return;
    }

    /**
     * Narrows the pop-up list by the chosen type. For "iscmetadata", type "1" lists ENTITY objects
     * and type "2" lists TABLE objects; any other value shows a tip and cancels the pop-up. For
     * "voucher", the list is limited to the number of the voucher model type found from
     * "vouchertype".
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl("iscmetadata")).getQFilters();
        if(qFilterList == null){
            qFilterList = new ArrayList<>();
        }
        // Works on a fresh list, so conditions added below do not go into the list object the
        // control returned.
        qFilterList = new ArrayList<>(qFilterList);
        if ("iscmetadata".equals(key)) {
            String type = (String) getModel().getValue("metadatatype");
            if ("1".equals(type)) {
                qFilterList.add(new QFilter("type", "=", "ENTITY"));
            } else if ("2".equals(type)) {
                qFilterList.add(new QFilter("type", "=", "TABLE"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择集成对象类型。", "DataSetDisplayPlugin_33", "epm-far-formplugin", new Object[0]));
                evt.setCancel(true);
            }

            ListFilterParameter listfilter = new ListFilterParameter(qFilterList, null);
            showParameter.setListFilterParameter(listfilter);
        }

        if ("voucher".equals(key)) {
            String type = (String) getModel().getValue("vouchertype");
            VoucherModelTypeEnum typeEnum = VoucherModelTypeEnum.getByIndex(type);
            qFilterList.add(new QFilter("type.number", "=", typeEnum.getNumber()));
            ListFilterParameter listfilter = new ListFilterParameter(qFilterList, null);
            showParameter.setListFilterParameter(listfilter);
        }
    }

    /**
     * 编辑时处理集成对象初始化赋值操作
     */
    public void afterCreateNewDataEdit(EventObject e) {
        // Rebuilds the saved dataset and replays it only for a metadata source type. The picker
        // values are set first, because getMetadataProperty reads "iscmetadata_id" and the tree
        // builder reads "metadatatype". The tree is built next, and only then the combos, which
        // depend on the "metanumtype" cache that the tree builder writes.
        dataSetDtoAfterNew = this.buildDataSetDto(dataSetDtoAfterNew);
        if (dataSetDtoAfterNew != null && DataSetDisplayUtil.isMetadtaSrcType(dataSetDtoAfterNew)) {
            this.getModel().setValue("metadatatype", dataSetDtoAfterNew.getMetadataType());
            this.getModel().setValue("iscmetadata", dataSetDtoAfterNew.getMetadataId());
            // Voucher type and voucher are restored only when the saved voucher id is a valid
            // long.
            if (LongUtil.isvalidLong(dataSetDtoAfterNew.getVoucherId())) {
                this.getModel().setValue("vouchertype", dataSetDtoAfterNew.getVoucherType());
                this.getModel().setValue("voucher", dataSetDtoAfterNew.getVoucherId());
            }
            String datasetJsonInfo = dataSetDtoAfterNew.getData();
            //将数据集JSON信息转换为VO对象
            final DatasetDataVo datasetDataVo = JSON.parseObject(datasetJsonInfo, new TypeReference<DatasetDataVo>() {
            }, new Feature[0]);
            List<DatasetPropertyVo> propertyVo = datasetDataVo.getColumns();
            // An empty column list only shows a tip. The restore continues, with no node checked.
            if (propertyVo.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("不存在集成对象数据", "DataSetDisplayPlugin_22", "epm-far-formplugin", new Object[0]));
            }
            List<String> selectNumbers = propertyVo.stream().map(DatasetPropertyVo::getNumber).collect(Collectors.toList());
            // A voucher source builds the tree from the voucher's fields. Any other metadata
            // source builds it from the integration schema's properties.
            if(DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dataSetDtoAfterNew.getDataSrcType())){
                List<EPMVoucherFieldVo> fieldList =getEpmVoucherField(dataSetDtoAfterNew.getVoucherId());
                this.initAndSelectVoucherTree(selectNumbers, fieldList);
            }else {
                List<IntegrationProperty> integrationPropertyList = this.getMetadataProperty();
                this.initAndSelectMetadataTree(selectNumbers, integrationPropertyList);
            }

            // 设置其他元数据字段
            this.setOtherMetadataCombo(propertyVo, dataSetDtoAfterNew);
            // 已选属性
            this.initEditMetadataCustomEvent(propertyVo);
        }
    }

    /**
     * Dispatches on the changed field. Picking a source resets the form and rebuilds the tree,
     * clearing a source or changing its type empties the tree, and "groupby" or "mulvalue" adjust
     * the dependent combos.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object value = this.getModel().getValue(propertyName);
        String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
        CustomControl custom = this.getView().getControl("customcontrolap");
        switch (propertyName) {
            // Acts only for metadata and voucher sources. A non-blank group-by narrows the order
            // options to the grouped fields. A blank one offers every checked node as an order
            // option again.
            case "groupby": {
                String stringValue = TypeConversionUtil.getStringValue("groupby", this.getModel());
                if (!DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) && !DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)) {
                    break;
                }
                if (StringUtils.isNotBlank(stringValue)) {
                    this.changedMetadataOrderCombo(stringValue);
                    break;
                }
                // 未选分组字段时，排序字段下拉项为全部已选节点
                TreeView tree = this.getView().getControl("treeviewap");
                List<Map<String, Object>> selectNodes = tree.getTreeState().getSelectedNodes();
                // Maps each checked node's id to its text in tree order, and a duplicate id keeps
                // its first text. For example, checked nodes a/"A" and b/"B" give {a=A, b=B}.
                Map<String, String> treeNodeInfo = selectNodes.stream().collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"), selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));
                // Clears the order value before rebuilding its options, so a value missing from
                // the new options does not remain selected.
                this.getModel().setValue("orderfield", null);
                ComboEditUtil.buildComboEdit(treeNodeInfo, "orderfield", this.getView());
                break;
            }
            // A cleared object goes through the shared empty-source cleanup. A new object resets
            // the form and rebuilds the tree with nothing checked, then re-initialises the control
            // with no data and clears the form's custom parameter string.
            case "iscmetadata":
                if(Objects.isNull(value)){
                    this.metadataIsNull(custom,sourceFrom);
                    return;
                }
                // 切换时重置操作
                this.setSourceFromPropertyChanged();
                this.reset();
                // 初始化元数据树
                List<IntegrationProperty> integrationPropertyList = this.getMetadataProperty();
                this.initAndSelectMetadataTree(Collections.EMPTY_LIST, integrationPropertyList);
                // 集成对象带过来的值 清空左上角带过来的公式信息
                DataSetDisplayUtil.sendDataInitVue(null, PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom, (String) this.getFormCustomParam("dataset_type"), getAllNumType());
                this.setFormShowCustomParam("");
                break;
            case "voucher":
                if(Objects.isNull(value)){
                    this.metadataIsNull(custom,sourceFrom);
                    return;
                }
                this.setSourceFromPropertyChanged();
                // The picked voucher arrives as a DynamicObject, and its "id" selects which fields
                // to load.
                List<EPMVoucherFieldVo> fieldList =getEpmVoucherField(((DynamicObject) value).getLong("id"));
                this.initAndSelectVoucherTree(Collections.EMPTY_LIST, fieldList);
                DataSetDisplayUtil.sendDataInitVue(null, PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom, (String) this.getFormCustomParam("dataset_type"), getAllNumType());
                this.setFormShowCustomParam("");
                // Clears every setting tied to the previous voucher's fields: text, detail, group,
                // order, top, extended value and both value pickers.
                this.clearValue(new String[]{ "textareafield", "detailfield", "groupby", "orderfield", "topfield", "singleextendval", "mulvalue", "singlevalselect" });
                break;
            // A null type is ignored. A real change clears the control's cascader and then runs
            // the empty-source cleanup, which also empties the picker itself, because an object
            // picked under the old type no longer fits.
            case "metadatatype":
            case "vouchertype":
                if(Objects.isNull(value)){
                    return;
                }
                // 切换时重置操作
                DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
                this.metadataIsNull(custom,sourceFrom);
                break;
            case "mulvalue":
                // Only a non-null value is re-checked against the numeric property set.
                if (Objects.nonNull(value)) {
                    // 切换时重置操作
                    this.setMulValueChanged();
                }
                break;
        }
    }
    private List<EPMVoucherFieldVo> getEpmVoucherField(Long voucherId){
        // Returns an empty list for an invalid id without calling the service. The voucher tree
        // builder then takes its branch that clears the tree.
        if(!LongUtil.isvalidLong(voucherId)){
         return Collections.emptyList();
        }
        return EPMServiceHelper.getField(voucherId);
    }
    private void metadataIsNull(CustomControl custom,String sourceFrom){
        // Empties the picker that matches the source ("voucher" for voucher sources, otherwise
        // "iscmetadata"). It then resets the form, deletes all tree nodes and re-initialises the
        // control with no data, so no field of the old source remains.
        this.setSourceFromPropertyChanged();
        String clearKey="iscmetadata";
        if (DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)){
            clearKey="voucher";
        }
        this.getModel().setValue(clearKey,null);
        this.reset();
        // 清除元数据树
        TreeView tree = this.getView().getControl("treeviewap");
        tree.deleteAllNodes();
        DataSetDisplayUtil.sendDataInitVue(null, PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom, (String) this.getFormCustomParam("dataset_type"), getAllNumType());
        this.setFormShowCustomParam("");
    }
    /**
     * 多值模式，切换度量数据时重置处理
     */
    private void setMulValueChanged() {
        // Splits the comma-separated value and drops blank items, so "a,,b" becomes [a, b].
        String stringValue = TypeConversionUtil.getStringValue("mulvalue", this.getModel());
        List<String> mulValueList = Lists.newArrayListWithExpectedSize(16);
        mulValueList.addAll(Arrays.asList(stringValue.split(",")).stream().filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList()));
        Long iscMetadataId = (Long) this.getModel().getValue("iscmetadata_id");
        String metaNumType = this.getPageCache().get("metanumtype");
        // Without the "metanumtype" cache, no numeric property is known, so the value is left
        // exactly as it is.
        if (Objects.nonNull(metaNumType)) {
            Set<String> metaNumSet = SerializationUtils.fromJsonString(metaNumType, Set.class);
            // Property labels cached by getMetadataProperty under "<metadata id>name" supply the
            // readable name used in the tip.
            String metadtaNameCache = this.getPageCache().get(iscMetadataId + "name");
            Map<String, String> nameCache = Maps.newHashMapWithExpectedSize(10);
            if (Objects.nonNull(metadtaNameCache)) {
                nameCache = SerializationUtils.fromJsonString(metadtaNameCache, Map.class);
            }
            ListIterator<String> mulValueIterator = mulValueList.listIterator();
            // Removes each non-numeric entry through the iterator and shows one tip for each
            // removed entry. For example, with the set {amt} and the value "amt,name", the result
            // is "amt", and one tip is shown for "name".
            while (mulValueIterator.hasNext()) {
                // 当前值非数值类型，需要移出并给提示语
                String mulValue = mulValueIterator.next();
                if (!metaNumSet.contains(mulValue)) {
                    mulValueIterator.remove();
                    this.getView().showTipNotification(ResManager.loadKDString("【%s】 不是数值型类型，请选择数值类型度量值", "DataSetDisplayPlugin_24", "epm-far-formplugin", new Object[]{nameCache.get(mulValue)}));
                }
            }
            String mulValueText = String.join(",", mulValueList);
            // Writes the filtered list back as a comma-joined string.
            this.getModel().setValue("mulvalue", mulValueText);
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        String sourceFrom = (String) this.getModel().getValue("sourcefrom");
        // Only metadata and voucher sources have a property tree to react to.
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)) {
            this.metadataTreeNodeCheck(treeNodeCheckEvent);
        }
    }

    /**
     * 来自集成对象树节点监听
     */
    private void metadataTreeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // Builds the payload for the custom control. It carries the check flag, every checked
        // node, the clicked node id, the shared filters, a type tag and the current time.
        JSONObject dataObj = new JSONObject();
        Boolean checked = treeNodeCheckEvent.getChecked();
        dataObj.put("isChecked", checked);

        List<Map<String, Object>> selectNodeList = ((TreeView) treeNodeCheckEvent.getSource()).getTreeState().getSelectedNodes();
        Map<String, String> treeNodeInfo = selectNodeList.stream().collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"), selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));

        // When no node remains checked, the combos are left as they are and only the payload is
        // sent.
        if (treeNodeInfo.size() > 0) {
            String metaNumType = this.getPageCache().get("metanumtype");
            String dataSetType = (String) this.getFormCustomParam("dataset_type");
            // 处理度量值相关的下拉值
            if (Objects.nonNull(metaNumType)) {
                Set<String> metaNumSet = SerializationUtils.fromJsonString(metaNumType, Set.class);
                // 处理值下拉
                Map<String, String> filterTreeNodeInfo = selectNodeList.stream().filter(node ->
                        metaNumSet.contains((String )node.get("id"))).collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"), selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));
                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                    ComboEditUtil.buildComboEdit(filterTreeNodeInfo, "singlevalselect", this.getView());
                } else {
                    ComboEditUtil.buildComboEdit(filterTreeNodeInfo, "mulvalue", this.getView());
                }
            }
            // Group and order options are offered only for datasets that are not single-valued,
            // and they include every checked node, numeric or not.
            if (!DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                ComboEditUtil.buildComboEdit(treeNodeInfo, "orderfield", this.getView());
                ComboEditUtil.buildComboEdit(treeNodeInfo, "groupby", this.getView());
            }

            // 处理多值下拉框填值问题 -删除、新增兼容
            String currentNodeId = (String) treeNodeCheckEvent.getNodeId();
            // Unchecking removes that node from any value already selected. Checking a node adds
            // it to the options but selects nothing.
            if (!checked) {
                // 删除
                this.setMetadtaComboValue(currentNodeId);
            }
        }

        dataObj.put("checkedNodes", selectNodeList);
        String nodeId = String.valueOf(treeNodeCheckEvent.getNodeId());
        dataObj.put("clickNodeId", nodeId);
        dataObj.put("filters", DataSetDisplayUtil.filters);
        dataObj.put("dataType", PropsDataType.METADATA_TREENODE_CHECK.toString());
        dataObj.put("t", TimeServiceHelper.now());
        CustomControl custom = this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendToVue(dataObj, custom);
    }

    /**
     * 处理集成对象场景度量下拉值问题
     * @param currentNodeId 取消勾选的节点
     */
    private void setMetadtaComboValue(String currentNodeId){
        // Handles "mulvalue", "groupby" and "orderfield" the same way: split on commas, drop
        // blanks, remove the unchecked id and write the list back. For example, groupby "a,b,c"
        // with b unchecked becomes [a, c].
        String mulValue = (String) this.getModel().getValue("mulvalue");
        if (kd.bos.util.StringUtils.isNotEmpty(mulValue)) {
            List<String> strings = Arrays.stream(mulValue.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            // 删除对应值
            strings.remove(currentNodeId);
            ComboEditUtil.buildComboEditValue(strings, "mulvalue", this.getModel());
        }

        // A single value equal to the unchecked id is cleared outright.
        if (currentNodeId.equals(this.getModel().getValue("singlevalselect"))) {
            this.getModel().setValue("singlevalselect", null);
        }
        String groupBy = (String) this.getModel().getValue("groupby");
        if (kd.bos.util.StringUtils.isNotEmpty(groupBy)) {
            List<String> strings = Arrays.stream(groupBy.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            // 删除对应值
            strings.remove(currentNodeId);
            ComboEditUtil.buildComboEditValue(strings, "groupby", this.getModel());
        }
        String orderField = (String) this.getModel().getValue("orderfield");
        if (kd.bos.util.StringUtils.isNotEmpty(orderField)) {
            List<String> strings = Arrays.stream(orderField.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            // 删除对应值
            strings.remove(currentNodeId);
            ComboEditUtil.buildComboEditValue(strings, "orderfield", this.getModel());
        }
    }

    /**
     * 分组字段发生改变时，对应变更排序字段
     */
    private void changedMetadataOrderCombo(String stringValue) {
        TreeView tree = this.getView().getControl("treeviewap");
        List<Map<String, Object>> selectNodes = tree.getTreeState().getSelectedNodes();
        // Acts only when the group-by holds a comma, so a single group field leaves the order
        // options and value untouched. For example, "a,b" with nodes a, b and c checked gives
        // order options {a, b}, and both are preselected.
        if (stringValue.contains(",")) {
            List<String> selectGroupList = Arrays.stream(stringValue.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            Map<String, String> treeNodeInfo = selectNodes.stream().collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"), selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));
            // 获取当前的orderfield的options
            Map<String, String> orderComboEdits = treeNodeInfo.entrySet().stream().filter(entry -> selectGroupList.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
            // Clears the order value before rebuilding its options. Every group field is then set
            // as the order value.
            this.getModel().setValue("orderfield", null);
            ComboEditUtil.buildComboEdit(orderComboEdits, "orderfield", this.getView());
            ComboEditUtil.buildComboEditValue(selectGroupList, "orderfield", this.getModel());
        }
    }

    /**
     * Builds a flat tree: one node per voucher field under "root", with the measure icon when the
     * field type is in VOUCHER_MEASURE_TYPE_SET. An empty field list deletes the tree and drops
     * the "metanumtype" cache, so the value combos cannot use a stale numeric set.
     */
    private void initAndSelectVoucherTree(List<String> selectNumbers, List<EPMVoucherFieldVo> fieldList) {
        List<TreeNode> selectTreeNodeList = Lists.newArrayListWithExpectedSize(selectNumbers.size());
        if (CollectionUtils.isEmpty(fieldList)) {
            // 给空值时，删除所有节点
            TreeView tree = this.getView().getControl("treeviewap");
            tree.deleteAllNodes();
            this.getPageCache().remove("metanumtype");
            return;
        }
        TreeView tree = this.getView().getControl("treeviewap");
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setId("root");
        Set<String> numCache = Sets.newHashSetWithExpectedSize(fieldList.size());
        fieldList.forEach(field -> {
            String propNumber = field.getNumber();
            String propLabel = field.getName();
            String dataType = field.getType();
            TreeNode firstMetadataNode = BCMTreeUtils.createTreeNode(propNumber, propLabel, dataType, "root");
            if(VOUCHER_MEASURE_TYPE_SET.contains(dataType)){
                firstMetadataNode.setIcon("kdfont kdfont-zhishitu2");
                // Measure field numbers are collected so the value combos can later offer only
                // these fields.
                numCache.add(propNumber);
            }else{
                firstMetadataNode.setIcon("kdfont kdfont-qushu2");
            }

            // Nodes whose number was saved are collected to be checked once the tree is in place.
            if (selectNumbers.contains(propNumber)) {
                selectTreeNodeList.add(firstMetadataNode);
            }
            root.addChild(firstMetadataNode);

        });
        tree.addNode(root);
        // The numeric set is written to the cache only when at least one measure field exists.
        if (numCache.size() > 0) {
            this.getPageCache().put("metanumtype", SerializationUtils.toJsonString(numCache));
        }
        if (selectTreeNodeList.size() > 0) {
            tree.checkNodes(selectTreeNodeList);
        }
        tree.expand("root");
    }
    /**
     * 初始化集成对象树
     * @param selectNumbers 已选属性
     */
    private void initAndSelectMetadataTree(List<String> selectNumbers, List<IntegrationProperty> integrationPropertyList) {
        // The tree's shape follows "metadatatype". Type "1" (entity) puts each property under
        // root, with REF children beneath it. Type "2" (table) gives flat nodes. Any other value
        // gives bare nodes with no icon that are never checked.
        List<TreeNode> selectTreeNodeList = Lists.newArrayListWithExpectedSize(selectNumbers.size());
        if (integrationPropertyList.size() > 0) {
            TreeView tree = this.getView().getControl("treeviewap");
            tree.deleteAllNodes();
            TreeNode root = new TreeNode();
            root.setId("root");
            Set<String> numCache = Sets.newHashSetWithExpectedSize(integrationPropertyList.size());
            integrationPropertyList.forEach(integrationproperty -> {
                String propNumber = integrationproperty.getPropNumber();
                String propLabel = integrationproperty.getPropLabel();
                String dataType = integrationproperty.getDataType();
                TreeNode firstMetadataNode = BCMTreeUtils.createTreeNode(propNumber, propLabel, dataType, "root");

                // The type is read from the model for each property, so it must be set before the
                // tree is built.
                String metadataType = (String) this.getModel().getValue("metadatatype");
                if ("1".equals(metadataType)) {
                    if (METADATANUMTYPE.contains(dataType)) {
                        // 数值类型使用特定图标，非数值类型使用文本图标
                        firstMetadataNode.setIcon("kdfont kdfont-zhishitu2");
                        numCache.add(propNumber);
                    } else {
                        firstMetadataNode.setIcon("kdfont kdfont-qushu2");
                    }
                    if (selectNumbers.contains(propNumber)) {
                        selectTreeNodeList.add(firstMetadataNode);
                    }
                    // 需要处理整理树操作
                    List<IntegrationProperty> childPropertyList = integrationproperty.getChildPropertyList();
                    if (childPropertyList != null && childPropertyList.size() > 0) {
                        childPropertyList.forEach(childproperty -> {
                            String childPropNumber = childproperty.getPropNumber();
                            String childPropLabel = childproperty.getPropLabel();
                            String childDataType = childproperty.getDataType();
                            // A child's label joins parent and child, so "Customer" with child
                            // "Name" shows as "Customer_Name". The child is parented under the
                            // property's own number.
                            TreeNode childMetadataNode = BCMTreeUtils.createTreeNode(childPropNumber, propLabel + "_" + childPropLabel, childDataType, propNumber);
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
                } else if ("2".equals(metadataType)) {
                    if (TABLENUMTYPE.contains(dataType)) {
                        firstMetadataNode.setIcon("kdfont kdfont-zhishitu2");
                        numCache.add(propNumber);
                    } else if (dataType.startsWith("decimal")) {
                        firstMetadataNode.setIcon("kdfont kdfont-zhishitu2");
                        numCache.add(propNumber);
                    } else {
                        firstMetadataNode.setIcon("kdfont kdfont-qushu2");
                    }
                    if (selectNumbers.contains(propNumber)) {
                        selectTreeNodeList.add(firstMetadataNode);
                    }
                }
                root.addChild(firstMetadataNode);

            });
            tree.addNode(root);
            if (numCache.size() > 0) {
                this.getPageCache().put("metanumtype", SerializationUtils.toJsonString(numCache));
            }
            if (selectTreeNodeList.size() > 0) {
                tree.checkNodes(selectTreeNodeList);
            }
            tree.expand("root");
        } else if (integrationPropertyList.size() == 0) {
            TreeView tree = this.getView().getControl("treeviewap");
            tree.deleteAllNodes();
            this.getPageCache().remove("metanumtype");
        }
    }

    /**
     * 查找集成对象信息，并且获取已选属性信息
     */
    private List<IntegrationProperty> getMetadataProperty() {
        // Loads the schema for the current "iscmetadata_id" from cache and makes one
        // IntegrationProperty per "prop_entryentity" row. For entity types, a REF row finds the
        // referenced schema by the number in "data_schema" and turns that schema's rows into
        // children.
        Long iscMetadataId = (Long) this.getModel().getValue("iscmetadata_id");
        DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache(iscMetadataId, "isc_metadata_schema");
        DynamicObjectCollection entryentityCollection = integrateObject.getDynamicObjectCollection("prop_entryentity");
        List<IntegrationProperty> integrationPropertyList = Lists.newArrayListWithExpectedSize(entryentityCollection.size());
        List<String> nodeExistFields = Lists.newArrayListWithExpectedSize(5);
        Map<String, String> propNameMaps = Maps.newHashMapWithExpectedSize(entryentityCollection.size());
        String metadataType = (String) this.getModel().getValue("metadatatype");
        IntegrationProperty integrationProperty = null;
        for (DynamicObject propEntryEntity : entryentityCollection) {
            String propName = propEntryEntity.getString("prop_name");
            String propLabel = propEntryEntity.getString("prop_label");
            String propDataType = propEntryEntity.getString("data_type");
            String propDataSchema = propEntryEntity.getString("data_schema");
            propNameMaps.put(propName, propLabel);

            // Only one REF level is expanded, because children are built with no child list of
            // their own.
            if ("REF".equals(propDataType) && "1".equals(metadataType)) {
                DynamicObject childIntegrateObject = BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema", new QFilter[]{new QFilter("number", "=", propDataSchema)});
                if (childIntegrateObject != null) {
                    DynamicObjectCollection childEntryentityCollection = childIntegrateObject.getDynamicObjectCollection("prop_entryentity");
                    List<IntegrationProperty> childIntegrationPropertyList = Lists.newArrayListWithExpectedSize(childEntryentityCollection.size());
                    childEntryentityCollection.forEach(childPropEntryEntity -> {
                        String childPropName = childPropEntryEntity.getString("prop_name");
                        String childPropLabel = childPropEntryEntity.getString("prop_label");
                        String childPropDataType = childPropEntryEntity.getString("data_type");
                        String childdPropDataSchema = childPropEntryEntity.getString("data_schema");
                        // A child's number is dotted, so "customer" with "name" becomes
                        // "customer.name". The label map is keyed the same way.
                        String childField = propName + "." + childPropName;
                        propNameMaps.put(childField, childPropLabel);
                        IntegrationProperty childIntegrationProperty = new IntegrationProperty(childField, childPropLabel, childPropDataType, childdPropDataSchema, null);
                        childIntegrationPropertyList.add(childIntegrationProperty);
                    });

                    integrationProperty = new IntegrationProperty(propName, propLabel, propDataType, propDataSchema, childIntegrationPropertyList);
                } else {
                    // Labels of REF rows whose schema is not found are collected, and one tip then
                    // lists them all.
                    nodeExistFields.add(propLabel);
                    integrationProperty = new IntegrationProperty(propName, propLabel, propDataType, propDataSchema, null);
                }
            } else {
                integrationProperty = new IntegrationProperty(propName, propLabel, propDataType, propDataSchema, null);
            }
            integrationPropertyList.add(integrationProperty);
        }
        // Caches number-to-label pairs under the id plus "name" (for example "123name").
        // setMulValueChanged reads them for its tip text.
        this.getPageCache().put(iscMetadataId + "name", SerializationUtils.toJsonString(propNameMaps));

        if (nodeExistFields.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("%s关联的实体对象不存在", "DatasetSingleNewPlugin_62", "epm-far-formplugin", new Object[]{nodeExistFields.toString()}));
        }

        return integrationPropertyList;
    }

    /**
     * 设置分组、排序及值下拉项
     */
    private void setOtherMetadataCombo(List<DatasetPropertyVo> propertyVo, DatasetDto dataSetDto) {
        // Options come from the saved columns in saved order, as number to name, and a duplicate
        // number keeps its first name.
        Map<String, String> selectCombos = propertyVo.stream().collect(Collectors.toMap(DatasetPropertyVo::getNumber, DatasetPropertyVo::getName, (k1, k2) -> k1, LinkedHashMap::new));
        String groupBy = dataSetDto.getGroupBy();
        // With no saved group-by, the group, order and value combos all offer every saved column,
        // and only the saved order is restored.
        if (kd.bos.util.StringUtils.isEmpty(groupBy)) {
            // 未设置分组字段，分组下拉项选择当前已选集成对象属性
            ComboEditUtil.buildComboEdit(selectCombos, "groupby", this.getView());
            // 未设置分组字段，排序字段下拉项选择当前已选集成对象属性
            ComboEditUtil.buildComboEdit(selectCombos, "orderfield", this.getView());
            // 未设置分组字段，对应底部值时，下拉值也为当前已选集成对象属性
            ComboEditUtil.buildComboEdit(selectCombos, "mulvalue", this.getView());
            // 处理排序值
            String orderBy = dataSetDto.getOrderBy();
            if (kd.bos.util.StringUtils.isNotEmpty(orderBy)) {
                this.getModel().setValue("orderfield", orderBy);
            }
        } else {
            // 设置了分组字段
            ComboEditUtil.buildComboEdit(selectCombos, "groupby", this.getView());
            this.getModel().setValue("groupby", groupBy);
            String orderBy = dataSetDto.getOrderBy();
            // 排序字段下拉项限定为分组字段
            List<String> selectGroupList = Arrays.stream(groupBy.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            Map<String, String> orderComboEdits = selectCombos.entrySet().stream().filter(entry -> selectGroupList.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
            // 获取当前的orderfield的options
            ComboEditUtil.buildComboEdit(orderComboEdits, "orderfield", this.getView());
            if (kd.bos.util.StringUtils.isNotEmpty(orderBy)) {
                this.getModel().setValue("orderfield", orderBy);
            }
        }
        String datasetType = (String) this.getFormCustomParam("dataset_type");
        String value = dataSetDto.getValue();
        // 单值处理
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(datasetType)) {
            // 单值：度量值下拉值选择当前已选集成对象属性
            ComboEditUtil.buildComboEdit(selectCombos, "singlevalselect", this.getView());
            // 处理值
            this.getModel().setValue("singlevalselect", value);
        } else {
            // 处理度量值
            this.setMultiValueAfterCreate(dataSetDto, selectCombos, propertyVo);
            // 处理排序设置
            String asc = dataSetDto.getAsc();
            this.setOrderValue(asc);
        }
    }

    /**
     * 多值：按已选属性中的数值类型属性构建度量值下拉项并回填度量值与top
     */
    private void setMultiValueAfterCreate(DatasetDto dataSetDto, Map<String, String> selectCombos, List<DatasetPropertyVo> propertyVo) {
        // Value options are narrowed to saved columns in the non-empty numeric set, so columns amt
        // and name with the set {amt} give {amt}. Without that set, every saved column remains an
        // option.
        String value = dataSetDto.getValue();
        String metaNumType = this.getPageCache().get("metanumtype");
        Map<String, String> valueCombos = selectCombos;
        // 筛选出数值类型属性，用于进行过滤
        if (Objects.nonNull(metaNumType)) {
            Set<String> metaNumSet = SerializationUtils.fromJsonString(metaNumType, Set.class);
            if (metaNumSet.size() > 0) {
                valueCombos = propertyVo.stream().filter(property -> metaNumSet.contains(property.getNumber())).collect(Collectors.toMap(DatasetPropertyVo::getNumber, DatasetPropertyVo::getName, (k1, k2) -> k1, LinkedHashMap::new));
            }
        }
        // 处理度量值
        if (kd.bos.util.StringUtils.isNotEmpty(value)) {
            // 有度量值，按照度量值进行展示
            ComboEditUtil.buildComboEdit(valueCombos, "mulvalue", this.getView());
            this.getModel().setValue("mulvalue", value);
        } else {
            // 无度量值，仅构建下拉项
            ComboEditUtil.buildComboEdit(valueCombos, "mulvalue", this.getView());
        }
        // 处理top
        Integer top = dataSetDto.getTop();
        // Top is restored only when it is positive. Null or zero leaves the field as it was.
        if (top != null && top > 0) {
            this.getModel().setValue("topfield", top);
        }
    }

    /**
     * 集成对象进行编辑时已有属性初始化
     */
    private void initEditMetadataCustomEvent(List<DatasetPropertyVo> propertyVo) {
        // Wraps the saved columns under the key "input" in a one-item list and sends them as
        // cascader init data. The control then shows the properties chosen earlier.
        List<Map<String, Object>> dimList = Lists.newArrayListWithExpectedSize(11);
        Map<String, Object> input = Maps.newHashMapWithExpectedSize(6);
        input.put("input", propertyVo);
        dimList.add(input);

        String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());

        CustomControl custom = this.getView().getControl("customcontrolap");
        // 将已选属性发送到自定义控件
        DataSetDisplayUtil.sendDataInitVue(dimList, PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom, (String) this.getFormCustomParam("dataset_type"), getAllNumType());
    }
}
