/*
 * Form plugin that lets a user pick an object of the chosen type ("1" filters the picker to
 * ENTITY, "2" to TABLE), draws its fields as a tree, fills the column grid and return-value combo,
 * and writes the choices back into a DatasetDto as JSON. On open, afterCreateNewData parses the
 * stored data JSON and restores the type, object, columns, tree and return values in that order.
 * initTreeNode caches the set of numeric field numbers under MEASURE_SET, and
 * buildReturnValueCombo reads that set, so the tree must be built before the combo.
 * propertyChanged clears dependent fields whenever an upstream choice changes, and buildDatasetDto
 * checks and serializes the form on save.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.IntegrationProperty;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * <h1>集成数据集  封装实现</h1>
 */
public class DatasetPopMetadataPlugin extends AbsDatasetPopEditPlugin {
	
	/**
	 * Model key for the id of the selected iscmetadata value; propertyChanged and buildDatasetDto
	 * read it.
	 */
	public static final String ISCMETADATA_ID = "iscmetadata_id";
	/**
	 * Page-cache key for the JSON set of numeric field numbers. initTreeNode writes it and
	 * buildReturnValueCombo reads it.
	 */
	public static final String MEASURE_SET = "measure_set";
	public static final String PROP_ENTRYENTITY = "prop_entryentity";
	public static final String PROP_NAME = "prop_name";
	public static final String PROP_LABEL = "prop_label";
	public static final String DATA_TYPE = "data_type";
	public static final String DATA_SCHEMA = "data_schema";
	/**
	 * Types that count as numeric for metadata type "1". TABLENUMTYPE does the same for type "2",
	 * where any type that starts with decimal also counts.
	 */
	public static final Set<String> METADATANUMTYPE = Sets.newHashSet("decimal", "integer");
	public static final Set<String> TABLENUMTYPE = Sets.newHashSet("bigint", "int", "decimal");
	public static final String DECIMAL = "decimal";
	/**
	 * Icon for numeric nodes. Only numeric fields can become return-value options.
	 */
	public static final String NUMTYPE = "kdfont kdfont-zhishitu2";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DatasetDto dto = commonAfterCreate();
		// The restore steps below run only when this plugin is the current one.
		if (!isCurPlugin()) return;
		setVisibleBySourceFrom();
		// 如果是新增
		if(Objects.isNull(dto.getData())){
			return;
		}
		// The stored data is the JSON that buildDatasetDto wrote on the last save.
		DatasetDataVo datasetDataVo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>(){});
		// 数据不存在
		if(Objects.isNull(datasetDataVo.getMetadata())){
			return;
		}
		// 元数据类型
		getModel().setValue("metadatatype", datasetDataVo.getMetadata().getMetadataType());
		// 集成对象
		getModel().setValue("iscmetadata", datasetDataVo.getMetadata().getMetadataId());
		// 实体
		buildEntity(datasetDataVo);
		// 绘制树
		initTreeNode(datasetDataVo.getMetadata().getMetadataId());

		// Runs after initTreeNode because it needs the numeric set that initTreeNode cached.
		buildReturnValueCombo();

		// The stored value, which is comma-joined in the multi case, goes back into whichever
		// return combo the mode shows.
		if(isSingle(dto)){
			getModel().setValue("returnvalue", dto.getValue());
		} else {
			getModel().setValue("returnvalues", dto.getValue());
		}
		// Locks the show checkbox on returned columns. For example, the value "a,b" locks rows a
		// and b.
		if(Objects.nonNull(dto.getValue())){
			afterReturnValueChanged(Sets.newHashSet(dto.getValue().split(",")));
		}
		// Any stored group-by text turns the switch on. The group-by list itself is worked out
		// again on save.
		if(StringUtils.isNotBlank(dto.getGroupBy())){
			getModel().setValue("groupbyfield", true);
		}
	}

	/**
	 * Adds one grid row per stored column. A column is shown unless its number is in hideColumns,
	 * so a null or empty set shows every column. Stored filters are turned back into condition
	 * text.
	 */
	private void buildEntity(DatasetDataVo datasetDataVo){
		List<DatasetPropertyVo> propertyVo = datasetDataVo.getColumns();
		Set<String> hideColumns = datasetDataVo.getHideColumns();
		for(DatasetPropertyVo column : propertyVo){
			boolean showColumns = CollectionUtils.isEmpty(hideColumns) || !hideColumns.contains(column.getNumber());
			String condition = buildCondition(column.getFilters());
			addEntity(column.getNumber(), column.getName(), column.getSource(), "", column.getType().toString(), condition, showColumns, null);
		}
	}


	/**
	 * Rebuilds the tree from scratch: a disabled root, one node per field, and for type "1" one
	 * child per field of a referenced schema. It also caches treeMap, which maps each field number
	 * to its node info, and the numeric number set that decides the return-value options.
	 */
	private void initTreeNode(Long metaDataId){
		List<IntegrationProperty> integrationPropertyList = getMetadataProperty(metaDataId);
		TreeView tree = this.getView().getControl("treeviewap");
		//清空节点
		tree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setId("root");
		root.setDisabled(true);
		tree.addNode(root);
		// key=字段编码,value=节点信息
		Map<String, Map<String, String>> treeMap = Maps.newHashMapWithExpectedSize(16);
		Set<String> numCache = Sets.newHashSetWithExpectedSize(integrationPropertyList.size());
		for (IntegrationProperty integrationProperty : integrationPropertyList) {
			String propNumber = integrationProperty.getPropNumber();
			String propLabel = integrationProperty.getPropLabel();
			String dataType = integrationProperty.getDataType();
			TreeNode firstMetadataNode = BCMTreeUtils.createTreeNode(propNumber,propLabel,dataType,"root");
			treeMap.put(propNumber, buildTreeMap(propNumber, propLabel, "", "root"));
			String metadataType =(String) getModel().getValue("metadatatype");
		    // For type "1", numeric means decimal or integer. Child numbers come from
		    // getMetadataProperty in the form parent.child.
		    if("1".equals(metadataType)){
				if (METADATANUMTYPE.contains(dataType)) {
					firstMetadataNode.setIcon(NUMTYPE);
					numCache.add(propNumber);
				} else {
					firstMetadataNode.setIcon("kdfont kdfont-qushu2");
				}
				List<IntegrationProperty> childPropertyList = integrationProperty.getChildPropertyList();
				if (childPropertyList != null && childPropertyList.size() > 0) {
					childPropertyList.forEach(childproperty ->{
						String childPropNumber =childproperty.getPropNumber();
						String childPropLabel =childproperty.getPropLabel();
						String childDataType = childproperty.getDataType();
						// The child label gets the parent label as a prefix, so labels A and B
						// give "A_B". The node hangs under the parent's field number.
						TreeNode childMetadataNode = BCMTreeUtils.createTreeNode(childPropNumber, propLabel+"_"+childPropLabel,childDataType,propNumber);
						treeMap.put(childPropNumber, buildTreeMap(childPropNumber, childPropLabel, "", propNumber));
						if (METADATANUMTYPE.contains(childDataType)) {
							childMetadataNode.setIcon(NUMTYPE);
							numCache.add(childPropNumber);
						} else {
							childMetadataNode.setIcon("kdfont kdfont-qushu2");
						}
						firstMetadataNode.addChild(childMetadataNode);
					});
				}
			}
			else if("2".equals(metadataType)){
				if(TABLENUMTYPE.contains(dataType)){
					firstMetadataNode.setIcon(NUMTYPE);
					numCache.add(propNumber);
				}
				else if(dataType.startsWith(DECIMAL)){
					firstMetadataNode.setIcon(NUMTYPE);
					numCache.add(propNumber);
				}
				else{
					firstMetadataNode.setIcon("kdfont kdfont-qushu2");
				}
			}
			root.addChild(firstMetadataNode);
		}
		// The root is added again once its children are attached, then refreshed and expanded so
		// the filled tree shows.
		tree.addNode(root);
		tree.updateNode(root);
		tree.expand("root");
		// Both caches are replaced on every rebuild, so they always match the object selected
		// last.
		this.getPageCache().put("treeMap", JSON.toJSONString(treeMap));
		this.getPageCache().put(MEASURE_SET, SerializationUtils.toJsonString(numCache));
	}

	@Override
	public void beforeF7Select(final BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		// Limits the object picker to the chosen type. With no type chosen, a tip is shown and the
		// picker is cancelled.
		if ("iscmetadata".equals(key)) {
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> qFilterList = ((BasedataEdit) this.getControl("iscmetadata")).getQFilters();
			if (qFilterList == null) {
				qFilterList = new ArrayList<>();
			}
			// Works on a copy, so adding the type filter leaves the control's own filter list
			// unchanged.
			qFilterList = new ArrayList<>(qFilterList);
			String metedatatype = (String) this.getModel().getValue("metadatatype");
			if ("1".equals(metedatatype)) {
				qFilterList.add(new QFilter("type", "=", "ENTITY"));
			} else if ("2".equals(metedatatype)) {
				qFilterList.add(new QFilter("type", "=", "TABLE"));
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择集成对象类型。", "DataSetDisplayPlugin_33", "epm-far-formplugin",
								new Object[] {}));
				evt.setCancel(true);
			}
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
	}

	@Override
	protected void setVisibleBySourceFrom() {
		// Multi mode also shows the group-by switch. Single mode shows only the single return
		// combo.
		Set<String> showSet = Sets.newHashSet("metadatatype", "iscmetadata","treeviewap");
		if(isSingle(getDto())){
			showSet.add("singleflex");
			showSet.add("returnvalue");
		} else {
			showSet.add("mutiflex");
			showSet.add("returnvalues");
			showSet.add("groupbyfield");
		}
		setVisibleBySourceFrom(showSet);
	}

	/**
	 * 获取元数据属性
	 */
	private List<IntegrationProperty> getMetadataProperty(final Long iscMetadataId) {
		// Loads the schema of the chosen object and returns one property per entry row. For type
		// "1", a REF field loads the referenced schema by number and gets child properties named
		// parent.child. A REF whose schema is not found stays childless, and its label is listed
		// in a tip.
		DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache(iscMetadataId,
				"isc_metadata_schema");
		DynamicObjectCollection entryentityCollection = integrateObject.getDynamicObjectCollection(PROP_ENTRYENTITY);
		List<IntegrationProperty> integrationPropertyList = Lists.newArrayListWithExpectedSize(entryentityCollection.size());
		IntegrationProperty integrationProperty = null;
		List<String> nodeExistFields = Lists.newArrayListWithExpectedSize(5);
		// Maps every field number, including parent.child ones, to its label. It is cached under
		// the object id followed by "name".
		Map<String, String> propNameMaps = Maps.newHashMapWithExpectedSize(entryentityCollection.size());
		String metadataType =(String) getModel().getValue("metadatatype");
		// 封装集成对象字段属性
		for (DynamicObject propEntryEntity : entryentityCollection) {
			String propName = propEntryEntity.getString(PROP_NAME);
			String propLabel = propEntryEntity.getString(PROP_LABEL);
			String propDataType = propEntryEntity.getString(DATA_TYPE);
			String propDataSchema = propEntryEntity.getString(DATA_SCHEMA);
			propNameMaps.put(propName, propLabel);
            // 实体类型有子节点
			if ("REF".equals(propDataType) && "1".equals(metadataType)) {
				DynamicObject childIntegrateObject = BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema", new QFilter[]{new QFilter("number", "=", propDataSchema)});
				if (childIntegrateObject != null) {
					DynamicObjectCollection childEntryentityCollection = childIntegrateObject.getDynamicObjectCollection(PROP_ENTRYENTITY);
					List<IntegrationProperty> childIntegrationPropertyList = Lists.newArrayListWithExpectedSize(childEntryentityCollection.size());
					childEntryentityCollection.forEach(childPropEntryEntity -> {
						String childPropName = childPropEntryEntity.getString(PROP_NAME);
						String childPropLabel = childPropEntryEntity.getString(PROP_LABEL);
						String childPropDataType = childPropEntryEntity.getString(DATA_TYPE);
						String childdPropDataSchema = childPropEntryEntity.getString(DATA_SCHEMA);
						String childField = propName+"." + childPropName;
						propNameMaps.put(childField, childPropLabel);
						IntegrationProperty childIntegrationProperty = new IntegrationProperty(childField,
								childPropLabel, childPropDataType, childdPropDataSchema, null);
						childIntegrationPropertyList.add(childIntegrationProperty);
					});
					integrationProperty = new IntegrationProperty(propName, propLabel,
							propDataType, propDataSchema, childIntegrationPropertyList);
				} else {
					nodeExistFields.add(propLabel);
					integrationProperty = new IntegrationProperty(propName, propLabel,
							propDataType, propDataSchema, null);
				}
			} else {
				integrationProperty = new IntegrationProperty(propName, propLabel, propDataType,
						propDataSchema, null);
			}
			integrationPropertyList.add(integrationProperty);
		}
		// pagecache put
		getPageCache().put(iscMetadataId + "name", SerializationUtils.toJsonString(propNameMaps));
		// Msg
		if (nodeExistFields.size() > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("%s关联的实体对象不存在",
					"DatasetSingleNewPlugin_62", "epm-far-formplugin", new Object[] { nodeExistFields.toString() }));
		}
		return integrationPropertyList;
	}

	@Override
	protected void buildReturnValueCombo(){
		// Options are the grid rows whose number is in the cached numeric set. The current value
		// keeps only numbers that are still in the grid and is cleared if none are left. For
		// example, value "a,b" with rows a and c leaves "a".
		EntryGrid entryGrid = this.getControl("entryentity");
		Set<String> metaNumSet = SerializationUtils.fromJsonString(getPageCache().get(MEASURE_SET), Set.class);
		boolean single = isSingle(getDto());
		String comboKey;
		Set<String> returnValues = Sets.newHashSetWithExpectedSize(16);
		if(single){
			comboKey = "returnvalue";
			Object value = getModel().getValue("returnvalue");
			if(StringUtils.isNotBlank(value)){
				returnValues.add(value.toString());
			}
		} else {
			comboKey = "returnvalues";
			Object value = getModel().getValue("returnvalues");
			if(StringUtils.isNotBlank(value)){
				// The multi value is comma-joined. Blank pieces are dropped.
				String[] split = value.toString().split(",");
				returnValues.addAll(Arrays.stream(split).filter(StringUtils::isNotBlank)
						.collect(Collectors.toSet()));
			}
		}
		Set<String> numbers = Sets.newHashSetWithExpectedSize(entryGrid.getEntryData().getDataEntitys().length);
		List<ComboItem> items = Lists.newArrayListWithExpectedSize(16);
		for(DynamicObject dataEntity : entryGrid.getEntryData().getDataEntitys()) {
			String number = dataEntity.getString("numberfield");
			numbers.add(number);
			if(metaNumSet.contains(number)) {
				items.add(new ComboItem(new LocaleString(dataEntity.getString("namefield")), number));
			}
		}
		// Drops selected numbers whose rows were deleted or never loaded. This checks against all
		// rows, numeric or not.
		returnValues.retainAll(numbers);
		// The join follows the set's iteration order, so the saved order can differ from the order
		// the user picked.
		if (CollectionUtils.isNotEmpty(returnValues))
			getModel().setValue(comboKey, Joiner.on(",").join(returnValues));
		else
			getModel().setValue(comboKey, null);
		ComboEdit comboEdit = this.getControl(comboKey);
		comboEdit.setComboItems(items);
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (!isCurPlugin()) return;
		String propertyName = e.getProperty().getName();
		Object value = getModel().getValue(propertyName);
		// Each upstream change clears what depends on it. A new source resets the type and object.
		// A new type resets the object, columns and tree. A new object resets the columns and tree
		// and then reloads the tree.
		switch (propertyName){
		// 数据来源
		case "sourcefrom":
			setVisibleBySourceFrom();
			paramHandler(DataSrcTypeEnum.ISC_METADATA);
			clearValue("metadatatype", "iscmetadata");
			clearReturnValues();
			break;
		// 元数据类型
		case "metadatatype":
			clearEntity();
			clearTree();
			clearValue("iscmetadata", "returnvalue", "returnvalues");
			clearReturnValues();
			break;
		// 集成对象
		case "iscmetadata":
			clearTree();
			clearEntity();
			clearValue("returnvalue", "returnvalues");
			clearReturnValues();
			// A cleared object leaves the tree and grid empty. Otherwise the tree is rebuilt from
			// the new id.
			if(Objects.isNull(value)){
				return;
			}
			afterDataSelect(LongUtil.toLong(getModel().getValue(ISCMETADATA_ID)));
			break;
		case "returnvalues":
			if(Objects.isNull(value)){
				afterReturnValueChanged(Collections.emptySet());
				return;
			}
			// Blank or space-only pieces are skipped, so "a, ,b" locks rows a and b and unlocks
			// the rest.
			String[] split = value.toString().split(",");
			Set<String> values = Arrays.stream(split).filter(t -> StringUtils.isNotBlank(t.trim())
					).collect(Collectors.toSet());
			afterReturnValueChanged(values);
			break;
		case "returnvalue":
			// Clearing the value unlocks the show checkbox on every row.
			if(Objects.isNull(value)){
				afterReturnValueChanged(Collections.emptySet());
				return;
			}
			afterReturnValueChanged(Sets.newHashSet(value.toString()));
			break;
		default:
			break;
		}
	}

	/**
	 * Empties the options of the single or multi return combo, to match the mode.
	 */
	private void clearReturnValues() {
		boolean single = isSingle(getDto());
		String comboKey;
		if(single){
			comboKey = "returnvalue";
		} else {
			comboKey = "returnvalues";
		}
		ComboEdit comboEdit = this.getControl(comboKey);
		comboEdit.setComboItems(Lists.newArrayListWithExpectedSize(16));
	}

	/**
	 * Returned columns are forced visible and their show checkbox is locked. Other rows are
	 * unlocked but keep their current checkbox value.
	 */
	private void afterReturnValueChanged(Set<String> values) {
		EntryGrid grid = this.getControl("entryentity");
		for(int i=0;i< grid.getEntryData().getDataEntitys().length; i++){
			String number = grid.getEntryData().getDataEntitys()[i].getString("numberfield");
			if(values.contains(number)){
				getModel().setValue("showfield", true, i);
				getView().setEnable(false, i, new String[]{"showfield"});
			} else {
				getView().setEnable(true, i, new String[]{"showfield"});
			}
		}
	}

	/**
	 * After a row is deleted, the combo is rebuilt so that its options and value drop that column.
	 */
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		if(!isCurPlugin()) return;
		buildReturnValueCombo();
	}

	@Override
	protected void buildDatasetDto(DatasetDto dto) {
		// Checks the form, then writes value, groupBy and data into dto. A missing object id or
		// return value throws a business exception before any of these is set.
		IDataModel model = getModel();
		Object dataId = model.getValue(ISCMETADATA_ID);
		if(!LongUtil.isvalidLong(dataId)){
			throw new KDBizException(ResManager.loadKDString("请完善必填字段。", "DataSetDisplayPlugin_25", "epm-far-formplugin", new Object[]{}));
		}
		Set<String> returnValues;
		if(isSingle(dto)){
			Object value = model.getValue("returnvalue");
			if(Objects.isNull(value) || StringUtils.isBlank(value)){
				throw new KDBizException(ResManager.loadKDString("请完善必填字段。", "DataSetDisplayPlugin_25", "epm-far-formplugin", new Object[]{}));
			}
			returnValues = Sets.newHashSet(value.toString());
			dto.setValue(value.toString());
		} else {
			Object values = model.getValue("returnvalues");
			if(Objects.isNull(values) || StringUtils.isBlank(values)){
				throw new KDBizException(ResManager.loadKDString("请完善必填字段。", "DataSetDisplayPlugin_25", "epm-far-formplugin", new Object[]{}));
			}
			// Blank pieces are dropped and duplicates merged before the values are joined again.
			returnValues = Arrays.stream(values.toString().split(","))
					.filter(t -> StringUtils.isNotBlank(t.trim()))
					.collect(Collectors.toSet());
			dto.setValue(Joiner.on(",").join(returnValues));
		}
		// Group-by uses only visible non-return columns, and only when the switch is on.
		boolean needGroup = (boolean) getModel().getValue("groupbyfield");
		StringBuilder groupSb = new StringBuilder();
		DatasetDataVo datasetDataVo = new DatasetDataVo();
		datasetDataVo.setHideColumns(Sets.newHashSetWithExpectedSize(16));
		DatasetMetadataVo metadataVo = new DatasetMetadataVo();
		metadataVo.setMetadataType((String) model.getValue("metadatatype"));
		metadataVo.setMetadataId(LongUtil.toLong(dataId));
		datasetDataVo.setMetadata(metadataVo);
		EntryGrid grid = this.getControl("entryentity");
		// Every grid row becomes a saved column. A non-return row with show off goes into
		// hideColumns; one with show on joins group-by if grouping is enabled.
		for(DynamicObject entity : grid.getEntryData().getDataEntitys()){
			String number = entity.getString("numberfield");
			if(!returnValues.contains(number)){
				if(!entity.getBoolean("showfield")){
					datasetDataVo.getHideColumns().add(number);
				}
				else if (needGroup){
					groupSb.append(number).append(",");
				}
			}
			DatasetPropertyVo vo = new DatasetPropertyVo();
			vo.setNumber(entity.getString("numberfield"));
			vo.setName(entity.getString("namefield"));
			vo.setType(ColumnTypeEnum.FIXED_COLUMN.getCode());
			// Each column is saved as a fixed metadata column and uses its number as its id.
			vo.setSource("metadata");
			vo.setId(entity.getString("numberfield"));
			String condition = entity.getString("conditionfield");
			// Condition text becomes filters only when it is present. buildEntity reverses this on
			// load.
			if(StringUtils.isNotBlank(condition)){
				vo.setFilters(buildFilter(condition));
			}
			if(datasetDataVo.getColumns() == null){
				datasetDataVo.setColumns(Lists.newArrayList(vo));
			}else{
				datasetDataVo.getColumns().add(vo);
			}
		}
		// The trailing comma is cut, so "a,b," becomes "a,b". With no grouped column, groupBy is
		// null.
		if(groupSb.length() == 0){
			dto.setGroupBy(null);
		} else {
			dto.setGroupBy(groupSb.substring(0, groupSb.length() - 1));
		}
		// afterCreateNewData parses this JSON the next time the form opens.
		dto.setData(JSON.toJSONString(datasetDataVo));
	}

	/**
	 * Choosing an object rebuilds the tree, which also refreshes the cached numeric set that the
	 * combo reads.
	 */
	private void afterDataSelect(Long dataId){
		initTreeNode(dataId);
	}

}
