/*
 * Drives a dataset configuration form: it shows or hides fields by data source and dataset type,
 * builds the dimension and attribute tree, feeds member data to a custom front-end control, and
 * turns form values into a DatasetDto for preview or save. setVisibleWithSource sets visibility;
 * initTreeNode builds the tree from getDimInfo. createDataSetDao runs setDataSetDto, which then
 * runs setDataSetDaoValue, so later steps overwrite earlier ones. The page cache carries state
 * between requests: extension maps, page and hidden dimensions, variable selections, the
 * serialized root and the numeric extension fields. checkExist, commonCheck and beforeSave are the
 * checks to run before querying or saving.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.common.dataset.dto.CheckTreeNodeInfo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DimInfo;
import kd.epm.far.business.common.dataset.operatestrategy.IDataSetOperate;
import kd.epm.far.business.common.dataset.operatestrategy.QueryDataSetOperate;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetDimService;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 取数公式统一处理
 */
public class AbstractDatasetDisplayPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, TreeNodeCheckListener,IConfirmCallBack {
	public static final String CTL_CUSTOMCONTROLAP = "customcontrolap";// 自定义控件的id
	public static final String MONEY = "FMONEY";//用以处理度量值
    public static final String MODELSELECT = "modelselect";//对应实体的屏幕字段
	public static final String TYPE_SELECT = "typeselect"; //单选按钮类型
    public static final String EXTENDMODELSELECT = "extendmodelselect"; //扩展模型的屏幕字段
	public static final String BCMISCDATA = "bcmiscdata"; //集成模型数据字段
    public static final String SINGLEVALUE="singlevalue";//单值单选框。

    public static final String MULVALUE = "mulvalue"; //非单值多选框
    public static final String SINGLEVALSELECT = "singlevalselect"; //单值多选框。
    public static final String DIMDEFAULTVALUE = "dimdefaultvalue"; //维度默认值。
    public static final String EBDATASET = "ebdataset";  //预算数据集
    public static final String ORDERFIELD = "orderfield"; //排序字段
    public static final String GROUPBY = "groupby";//分组
    public static final String ORDERBY = "orderby";//升序/降序
	public static final String TOPFIELD = "topfield";
	public static final String DETAILFIELD = "detailfield";
    public static final String TEXTAREAFIELD = "textareafield";//公式输入框
	public static final String METADATATYPE = "metadatatype"; //数据类型
	public static final String TEMPLATE = "template";
	public static final String AREA = "area";
    public static final String SINGLEEXTENDVAL = "singleextendval";
	public static final String ISCMETADATA = "iscmetadata";
	public static final String ISCMETADATA_ID = "iscmetadata_id";
    public static final String CATEGORYID = "categoryid";
	public static final String VOUCHER = "voucher";
	public static final String VOUCHER_TYPE = "vouchertype";
	public static final String ISCOPY = "isCopy";
	public static final String LIMITCOUNT = "limitCount"; // 是否限制取数条目
	/**
	 * Group, order and top fields, shown together whenever a model source is configured as a
	 * multi-row dataset.
	 */
	public static final String[] FUNCTIONVISIBLE = {"groupby","orderfield","orderby","topfield"};
	public static final String [] OPERATEFROM = {"propertychanged", "treenodecheck"};
	public static final String MODELSELECTCALLBACK = "modelselectcallback";
	public static final String RESETCONFIRM = "resetconfirm";
    public static final String ATTRTREEPANEL = "attrtreepanel";
    public static final String FIELDPANELAP = "fieldpanelap";
	/**
	 * Strategy used both to read typed values from the model, as in getDimInfo and
	 * setFormShowParameter, and to rebuild a DTO from a saved dataset in buildDataSetDto.
	 */
	public IDataSetOperate dataSetOperate = new QueryDataSetOperate();
	/**
	 * Source of extension-model lists and extension-field tuples for getExtendMap and
	 * createExtendModelNode.
	 */
	public DatasetDimService fidmDimService = new DatasetDimService();
	public DatasetDto dataSetDtoAfterNew = new DatasetDto();
	public static final String INITDIMINFOCACHE = "diminfocache";
	public static final String RESETSTATUS = "resetstatus";
	/**
	 * Only the presence of this page cache key is checked, never its value; it gates extension
	 * nodes in initTreeNode and extension order items in buildComboEdit.
	 */
	public static final String EXISTEXTEDNMODELITEMCACHE = "existextednmodelitem";

	/**
	 * Page cache key where createExtendModelNode stores, as JSON, the numbers of extension fields
	 * that got the numeric icon.
	 */
	public static final String EXTENDNUMTYPE = "extendnumbertype";
    public static final String METANUMTYPE = "metanumtype";

	public static final String RESULT = "result";
	public static final String INIT = "init";
	public static final String PROPERTYCHANGED = "propertychanged";
	public static final String DATASETTABLEFLEXPANELAP = "datasettableflexpanelap";
	public static final String TREEVIEWAP = "treeviewap";
	/**
	 * Page cache key holding the JSON of the tree root after initTreeNode, children included.
	 */
	public static final String ROOTNODECACHE = "rootnode";
	/**
	 * Page cache key for a JSON map from template area to its member numbers; createDataSetDao
	 * reads it to build the template value.
	 */
	public static final String EXTENDS_MAP = "extendsMap";
	public static final String DIMENSION_MAP = "dimensionMap";
	public static final String SAVEDATASET = "savedataset";
	public static final String QUERYBUTTON = "querybutton";
	public static final String GLOBALVARSELECT = "globalvarselect";
	public static final String SORTEDDIMID = "sorteddimid";
	public static final String IS_CHECKED = "isChecked";
	public static final String CHECKED_NODES = "checkedNodes";
	public static final String CLICK_NODE_ID = "clickNodeId";
	public static final String PROP_ENTRYENTITY = "prop_entryentity";
	public static final String PROP_NAME = "prop_name";
	public static final String PROP_LABEL = "prop_label";
	public static final String DATA_TYPE = "data_type";
	public static final String DATA_SCHEMA = "data_schema";
	/**
	 * PAGE_DIM and HIDE_DIM cache entries are passed as raw strings to
	 * DataSetDisplayUtil.getDimInfo without being parsed here.
	 */
	public static final String PAGE_DIM = "pageDim";
	public static final String HIDE_DIM = "hideDim";
	/**
	 * Page cache key for a JSON map of selected global variables; when present, createDataSetDao
	 * copies it into the DTO's var map.
	 */
	public static final String VAR_SELECT = "VAR_SELECT";
	public static final String TEMPLATE_DIMS_CACHE = "TEMPLATE_DIMS_CACHE";
	public static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(DataSetDisplayPlugin.class);
	/**
	 * Extension fields of the chosen extension model; stays null until createExtendModelNode runs
	 * for an init operation.
	 */
	public Map<String, String> extSelects = null;
	/**
	 * Hash sets of lowercase type names; lookups in them are exact and case-sensitive.
	 */
	public static final Set<String> METADATANUMTYPE = Sets.newHashSet("decimal", "integer");

    public static final Set<String> TABLENUMTYPE = Sets.newHashSet("bigint", "int", "decimal");

    public static final Set<String> VOUCHER_MEASURE_TYPE_SET = Sets.newHashSet("int", "bigint", "long", "integer", "decimal");

    public static final String DECIMAL = "decimal";

    /**
     * Icon class for numeric extension nodes; createExtendModelNode also compares the chosen icon
     * against it to decide which fields count as numeric.
     */
    public static final String NUMTYPE = "kdfont kdfont-zhishitu2";
	public static final String F7_KEY = "f7_key";

	/**
	 * Every field that setVisibleWithSource hides first and then shows again case by case, so a
	 * field left out of this list keeps whatever visibility it had before.
	 */
	public static final String[] visibleFields = {SINGLEVALSELECT,MODELSELECT,EXTENDMODELSELECT,EBDATASET,METADATATYPE,ISCMETADATA,TEMPLATE, AREA, GROUPBY,ORDERFIELD,ORDERBY, TOPFIELD, SINGLEVALUE, DIMDEFAULTVALUE,
			ATTRTREEPANEL,MULVALUE,SINGLEEXTENDVAL,TYPE_SELECT,VOUCHER_TYPE,VOUCHER,BCMISCDATA};


    /**
     * Besides the base listeners, registers item clicks on three toolbars and this plugin as the
     * tree's check listener, so check events on the attribute tree reach treeNodeCheck.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("buttontoolbarap", "toolbarap", "advcontoolbarap");
		TreeView treeView = this.getControl(TREEVIEWAP);
		treeView.addTreeNodeCheckListener(this);
    }

	/**
	 * Empty here, so a node check does nothing in this class.
	 */
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
	}

	@Override
	public void afterBindData(EventObject e) {
		// Visibility is rebuilt after every bind; then template and area are shown whenever a
		// valid template id is stored, even if the switch below hid them.
		this.setVisibleWithSource();
		// 已选模板时显示模板和区域
		if (LongUtil.isvalidLong(this.getModel().getValue(TEMPLATE))) {
			this.getView().setVisible(Boolean.TRUE, TEMPLATE, AREA);
		}
	}

	/**
	 * 根据类型选择框，显示对应的页面控件，一般是面板组件等等
	 */
	protected void setVisibleWithSource() {
		// Reads the raw source type; a merge-model source with the template model type is handled
		// as CM_TEMPLATE, so the template fields show instead of the attribute tree.
		String dataSrcType = (String) this.getModel().getValue("sourcefrom");
		// 合并体系且类型为模板时，按模板类型处理
		if (Objects.equals(dataSrcType, DataSrcTypeEnum.MERGE_MODEL.getType())
				&& DatasetModelTypeEnum.TEMPLATE.getIndex().equals(this.getModel().getValue(TYPE_SELECT))) {
			dataSrcType = DataSrcTypeEnum.CM_TEMPLATE.getType();
        }
        DataSrcTypeEnum type = DataSrcTypeEnum.getByType(dataSrcType);
		// The dataset_type custom parameter separates single-valued from multi-row datasets and
		// decides which value fields appear.
		String dataSetType = (String) this.getFormCustomParam("dataset_type");
        // 默认所有字段不显示
        this.getView().setVisible(Boolean.FALSE, visibleFields);
		// 根据事件类型不同加载界面可见性
		switch (type) {
		// 合并模型独有三个控件：转换类型（转换模型、集成模型），扩展模型字段；
		case MERGE_MODEL:
			// Shown for every merge-model dataset; the checks below add fields by dataset type and
			// then by model type.
			this.getView().setVisible(Boolean.TRUE, ATTRTREEPANEL, MODELSELECT,TYPE_SELECT);
			// 单值型， 动态显示:维度默认值和单值单选框
			if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
				//单选 多选 切换逻辑 --- 单选对应复选框   多选对应字段设置
				if(!DatasetModelTypeEnum.INTEGRATION.getIndex().equals(this.getModel().getValue(TYPE_SELECT))){
					// The dimension default value applies to every merge-model type except
					// integration, which takes its single value from singlevalselect instead.
					this.getView().setVisible(Boolean.TRUE, DIMDEFAULTVALUE);
				}
				Object extendModelSelect = this.getModel().getValue(EXTENDMODELSELECT);
				// With no extension model, the plain single-value field is shown; once an
				// extension model is chosen, the value comes from the extension field selector
				// instead.
				if (Objects.isNull(extendModelSelect) || StringUtils.isBlank(extendModelSelect)) {
					this.getView().setVisible(Boolean.TRUE, SINGLEVALUE);
				} else {
					// 只有选择了扩展模型才需要显示，
					this.getView().setVisible(Boolean.TRUE, SINGLEEXTENDVAL);
				}
			}
			// 维度字典支持多行及多列，显示分组、排序等字段,动态显示：单值单选框 。
			else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
				// Multi-row merge datasets get grouping, ordering and top-N fields.
				this.getView().setVisible(Boolean.TRUE, FUNCTIONVISIBLE);
				// 单值单选框, 只有未选扩展模型的时候才需要展示
				Object extendModelSelect = this.getModel().getValue(EXTENDMODELSELECT);
				if (Objects.isNull(extendModelSelect) || StringUtils.isBlank(extendModelSelect)) {
					this.getView().setVisible(Boolean.TRUE, SINGLEVALUE);
				}
			}
			// The model-type step runs after the dataset-type step and can undo it. Example:
			// single-valued, integration, no extension model: singlevalue is shown above, hidden
			// again here, and singlevalselect plus bcmiscdata are shown, while dimdefaultvalue
			// stays hidden.
			if(Objects.nonNull(this.getModel().getValue(TYPE_SELECT))){
				String typeSelect = (String) this.getModel().getValue(TYPE_SELECT);
				// 扩展模型需要选扩展模型字段 需要展示
				if(DatasetModelTypeEnum.EXTEND.getIndex().equals(typeSelect)){
					// Only the extension model type exposes the extension model selector.
					this.getView().setVisible(Boolean.TRUE, EXTENDMODELSELECT);
				}
				// 集成模型 需要展示集成模型数据类型
				if(DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)){
					this.getView().setVisible(Boolean.FALSE, SINGLEVALUE);
					if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
						// 单选 多选对应的两个控件展示规则不同，;
						this.getView().setVisible(Boolean.TRUE, SINGLEVALSELECT);
					}else {
						// Multi-row integration datasets reuse the metadata-style layout:
						// multi-value field plus group, order and top fields.
						this.getView().setVisible(Boolean.TRUE, ATTRTREEPANEL, MULVALUE, GROUPBY,ORDERFIELD,ORDERBY, TOPFIELD);
					}
					this.getView().setVisible(Boolean.TRUE, BCMISCDATA);
				}
			}
			break;

		// Unlike merge model, the financial model always shows the single-value field, whatever
		// the dataset type.
		case RPT_MODEL:
			this.getView().setVisible(Boolean.TRUE, ATTRTREEPANEL, MODELSELECT, SINGLEVALUE);
			if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
				// 单值型显示 维度默认值
				this.getView().setVisible(Boolean.TRUE, DIMDEFAULTVALUE);
			} else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
				this.getView().setVisible(Boolean.TRUE, FUNCTIONVISIBLE);
			}
			break;
		// Same as the financial model, plus the budget dataset selector.
		case EB_MODEL:
			this.getView().setVisible(Boolean.TRUE, ATTRTREEPANEL, MODELSELECT, EBDATASET, SINGLEVALUE);
			if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
				// 单值型显示 维度默认值
				this.getView().setVisible(Boolean.TRUE, DIMDEFAULTVALUE);
			} else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
				this.getView().setVisible(Boolean.TRUE, FUNCTIONVISIBLE);
			}
			break;
		case ISC_METADATA:
			// Single-valued datasets pick one value through singlevalselect; others get the
			// multi-value and function fields. The call after the branch shows the tree, data type
			// and metadata selector in both cases.
			if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
				// 单值型显示 单值选择框
				this.getView().setVisible(Boolean.TRUE, SINGLEVALSELECT);
			} else {
				this.getView().setVisible(Boolean.TRUE, ATTRTREEPANEL,METADATATYPE,ISCMETADATA,MULVALUE,GROUPBY, ORDERFIELD,ORDERBY, TOPFIELD);
			}
			this.getView().setVisible(Boolean.TRUE, ATTRTREEPANEL,METADATATYPE,ISCMETADATA);
			break;
			case EPM_VOUCHER:
				// Vouchers follow the same pattern as integration metadata, with voucher type and
				// voucher in place of the metadata selectors.
				if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
					// 单值型显示 单值选择框
					this.getView().setVisible(Boolean.TRUE, SINGLEVALSELECT);
				} else {
					this.getView().setVisible(Boolean.TRUE, ATTRTREEPANEL,VOUCHER_TYPE,VOUCHER,MULVALUE, GROUPBY, ORDERFIELD, ORDERBY, TOPFIELD);
				}
				this.getView().setVisible(Boolean.TRUE, ATTRTREEPANEL,VOUCHER_TYPE,VOUCHER);
				break;
		case CM_TEMPLATE:
			// Template sources show no attribute tree; the value comes from the chosen template
			// area.
			this.getView().setVisible(Boolean.TRUE, MODELSELECT, TEMPLATE, AREA,TYPE_SELECT);
			break;
			case BCM_ISC_METADATA:
				// Standalone integration-metadata sources: tree, model and type selector, then the
				// single or multi value layout, then the integration data selector.
				this.getView().setVisible(Boolean.TRUE, ATTRTREEPANEL,MODELSELECT,TYPE_SELECT);

				if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
					// 单值型显示 单值选择框
					this.getView().setVisible(Boolean.TRUE, SINGLEVALSELECT);
				} else {
					this.getView().setVisible(Boolean.TRUE, ATTRTREEPANEL,MULVALUE, GROUPBY, ORDERFIELD, ORDERBY, TOPFIELD);
				}
				this.getView().setVisible(Boolean.TRUE, BCMISCDATA);
				break;

		// Other source types leave every field of visibleFields hidden.
		default:
			break;
		}
	}


	/**
	 * 切换数据源类型后，修改模型下拉列表字段的标识字段，财务体系和预算体系、合并体系的字段名不同区分一下。
	 *
	 * @param sourceFrom
	 */
	protected void changeModelSelectCaption(String sourceFrom) {
		// Relabels the model selector to match the source family. An unknown source type throws a
		// business exception before the switch, which aborts the caller's change.
		ComboEdit dataSrcIdComboEdit = this.getControl(MODELSELECT);
		DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(sourceFrom);
		if (Objects.isNull(typeEnum)) {
			throw new KDBizException(ResManager.loadKDString("未知的数据源类型,暂不支持。", "DatasetSingleNewPlugin_56",
					"epm-far-formplugin", new Object[0]));
		}
		switch (typeEnum) {
		case MERGE_MODEL:
		// Template sources are built on merge models, so they share the merge caption.
		case CM_TEMPLATE:
			dataSrcIdComboEdit.setCaption(new LocaleString(
					ResManager.loadKDString("合并体系", "DatasetSingleNewPlugin_11", "epm-far-formplugin", new Object[0])));
			break;

		case RPT_MODEL:
			dataSrcIdComboEdit.setCaption(new LocaleString(
					ResManager.loadKDString("财务体系", "DatasetSingleNewPlugin_58", "epm-far-formplugin", new Object[0])));
			break;
		case EB_MODEL:
			dataSrcIdComboEdit.setCaption(new LocaleString(
					ResManager.loadKDString("预算体系", "DatasetSingleNewPlugin_55", "epm-far-formplugin", new Object[0])));
			break;
		// Other known source types keep whatever caption the selector already has.
		default:
			break;
		}
	}


	/**
	 * 数据源发生改变时，需要将对应的模型数据置空
	 */
	protected void setModelValueNull(){
		//模型选择
		TreeView tree=this.getView().getControl(TREEVIEWAP);
		// All tree nodes are deleted first so that dimension nodes from the previous source cannot
		// stay selectable.
		tree.deleteAllNodes();
		this.getModel().setValue(MODELSELECT,null);;
		this.getModel().setValue(TEXTAREAFIELD, null);
		this.getModel().setValue(METADATATYPE, null);
		this.getModel().setValue(TEMPLATE, null);
		this.getModel().setValue(AREA, null);
		// The integration object field and its single-value selector are cleared only on forms
		// that have that control; getControl returns null otherwise.
		BasedataEdit iscMetadata=this.getControl(ISCMETADATA);
		if(Objects.nonNull(iscMetadata)){
			this.getModel().setValue(ISCMETADATA,null);
			this.getModel().setValue(SINGLEVALSELECT,null);
		}
		// 扩展模型
		if(Objects.nonNull(this.getModel().getValue(EXTENDMODELSELECT))){
			this.getModel().setValue(EXTENDMODELSELECT,null);
		}
		if(Objects.nonNull(this.getModel().getValue(MULVALUE))){
			this.getModel().setValue(MULVALUE,null);
		}
		if(Objects.nonNull(this.getModel().getValue(GROUPBY))){
			this.getModel().setValue(GROUPBY,null);
		}
		if(Objects.nonNull(this.getModel().getValue(ORDERBY))){
			this.getModel().setValue(ORDERBY,null);
		}
		if(Objects.nonNull(this.getModel().getValue(TOPFIELD))){
			this.getModel().setValue(TOPFIELD,null);
		}

		if(Objects.nonNull(this.getModel().getValue(SINGLEEXTENDVAL))){
			this.getModel().setValue(SINGLEEXTENDVAL,null);
		}
	}

	/**
	 * 根据数据集类型助手取对应的数据
	 *
	 * @return
	 */
	protected DatasetDto createDataSetDao(String eventArgs) {
		// Builds the DTO in layers: source-specific ids first, then global variables, then
		// DataSetDisplayUtil.setDataVo, then setDataSetDto. Later layers overwrite earlier ones
		// where they touch the same field; for example, a voucher's data source id is replaced
		// whenever modelselect holds a value.
		DatasetDto datasetDto = new DatasetDto();
		String sourceFrom = (String) this.getModel().getValue("sourcefrom");
		if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)) {
			// The integration object is read through its _id property as a Long and becomes the
			// metadata id; its data type string goes with it.
			Long iscMetadataId = (Long) this.getModel().getValue(ISCMETADATA_ID);
			datasetDto.setMetadataId(iscMetadataId);
			String metadataType = (String) this.getModel().getValue(METADATATYPE);
			datasetDto.setMetadataType(metadataType);
		}

		if (DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)) {
			// Expects a voucher to be selected; its id is used both as the voucher id and as the
			// data source id.
			DynamicObject voucher = (DynamicObject) this.getModel().getValue(VOUCHER);

			datasetDto.setVoucherId(voucher.getLong("id"));
			String voucherNumber = voucher.getString("number");
			datasetDto.setVoucherNumber(voucherNumber);
			String index = (String) this.getModel().getValue(VOUCHER_TYPE);
			datasetDto.setVoucherType(index);

			// 添加数据支持id
			datasetDto.setDataSrcId(voucher.getLong("id"));
		}
		// 处理 集成模型 数据类型
		if(Objects.nonNull(this.getModel().getValue(TYPE_SELECT))){
			String typeSelect = (String) this.getModel().getValue(TYPE_SELECT);

			// An integration model takes metadata id and type from the chosen integration data
			// row. With nothing chosen, only the metadata type is set, to a fixed value.
			if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
				if(Objects.nonNull(this.getModel().getValue(BCMISCDATA))){
					DynamicObject bcmISCData = (DynamicObject)this.getModel().getValue(BCMISCDATA);
					Long id = bcmISCData.getLong("id");
					datasetDto.setMetadataId(id);
					String type = bcmISCData.getString("type");
					datasetDto.setMetadataType(type);
				}else {
					datasetDto.setMetadataType("0");
				}
			}
		}

		// Template mode: stores the template id and area, then derives the value from the area.
		if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(sourceFrom)&&DatasetModelTypeEnum.TEMPLATE.getIndex().equals(this.getModel().getValue(TYPE_SELECT))) {
			Long templateId = LongUtil.toLong(this.getModel().getValue(TEMPLATE));
			datasetDto.setTemplateId(templateId);
			// 模板数据区域
			String area = (String) this.getModel().getValue(AREA);
			datasetDto.setArea(area);

			// Any area other than "hasDim" names an extension model: the loop picks the key whose
			// mapped value equals the area. Example: a map of {"101" -> "EXT_A"} and area "EXT_A"
			// give extension id 101 and number "EXT_A".
			if (!Objects.equals(area, "hasDim")) {
				Map<String, String> extendMap = getExtendMap(sourceFrom, LongUtil.toLong(this.getModel().getValue(MODELSELECT)));
				for (Map.Entry<String, String> entry : extendMap.entrySet()) {
					if (StringUtils.equals(entry.getValue(), area)) {
						datasetDto.setExtendsModelId(LongUtil.toLong(entry.getKey()));
						datasetDto.setExtendsModelNumber(area);
					}
				}
				// 扩展属性成员
				Map<String, Set<String>> extendsMap =
						SerializationUtils.fromJsonString(this.getPageCache().get(EXTENDS_MAP), Map.class);
				// Joins the area's cached members with commas, e.g. {"m1","m2"} becomes "m1,m2" in
				// set order; this expects EXTENDS_MAP to hold an entry for the area.
				datasetDto.setValue(Joiner.on(",").join(extendsMap.get(area)));
			} else {
				// The "hasDim" area reads the measure column instead of extension fields.
				datasetDto.setValue(MONEY);
			}
		}
		//全局变量
		String varSelect = this.getPageCache().get(VAR_SELECT);
		// Variables are copied only when the cache key exists; otherwise the DTO's var map is left
		// as it was.
		if (Objects.nonNull(varSelect)){
			datasetDto.setVarMap(SerializationUtils.fromJsonString(this.getPageCache().get(VAR_SELECT), Map.class));
		}
		// 根据数据类型，设置默认值;
		DataSetDisplayUtil.setDataVo(datasetDto, eventArgs);
		setDataSetDto(datasetDto, eventArgs);
		return datasetDto;
	}


	/**
	 * 组装数据集信息
	 * @param datasetDto
	 * @param eventArgs
	 */
	private void setDataSetDto(DatasetDto datasetDto, String eventArgs){
		// Fills the fields shared by every source from custom parameters and model values, then
		// sets the value through setDataSetDaoValue.
		String dataSetType = (String) this.getView().getFormShowParameter().getCustomParam("dataset_type");
		Boolean isCopy = (Boolean)this.getFormCustomParam("isCopy");
		// With a dataset id, editing keeps the id and the stored number. Copying leaves the id
		// unset and appends "_copy", e.g. "DS01" becomes "DS01_copy".
		if (Objects.nonNull(this.getFormCustomParam("dataset_id"))) {
			long datasetId = (Long) this.getFormCustomParam("dataset_id");
			if(!isCopy){
				//设置DataSetDto主键id
				datasetDto.setId(datasetId);
				//设置number
				DynamicObject dataSet = DatasetDataReader.getDataSet(datasetId);
				datasetDto.setNumber(dataSet.getString("number"));
			}else{
				DynamicObject dataSet = DatasetDataReader.getDataSet(datasetId);
				datasetDto.setNumber(dataSet.getString("number")+ "_copy");
			}


		}
		// The discussion model id comes from the dmmodel_id custom parameter and is cast to Long.
		datasetDto.setDiscmodelId((Long) this.getView().getFormShowParameter().getCustomParam("dmmodel_id"));
		datasetDto.setEventParams(eventArgs);
		datasetDto.setType(dataSetType);
		//表达式设置
		String expression = (String) this.getModel().getValue(TEXTAREAFIELD);
		datasetDto.setTempExpression(expression);
		if (Objects.nonNull(this.getModel().getValue(MODELSELECT))) {
			// The model selector stores its id as a String, so it is parsed to a Long before
			// becoming the data source id.
			Long modelSelectId = Long.valueOf((String) this.getModel().getValue(MODELSELECT));
			datasetDto.setDataSrcId(modelSelectId);
		}
		String sourceFrom = (String) this.getModel().getValue("sourcefrom");
		// For integration metadata, the data source id becomes the metadata id, and a non-blank
		// expression stored with the saved dataset replaces the text area expression.
		if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)) {
			// 根据id取数，不经过表达式解析
			Long iscMetadataId = (Long) this.getModel().getValue(ISCMETADATA_ID);
			datasetDto.setDataSrcId(iscMetadataId);
			// 这里：初始化的数据，表达式可能为空的。
			Object datasetId = getFormCustomParam("dataset_id");
			if (LongUtil.isValidLong(datasetId)) {
				DynamicObject dynamicObject = DatasetDataReader.getSingleDS(LongUtil.toLong(datasetId));
				if (Objects.nonNull(dynamicObject)) {
					String iscExpression = dynamicObject.getString("expression");
				if (StringUtils.isNotBlank(iscExpression)) {
					datasetDto.setTempExpression(iscExpression);
				}
			}
			}
		}
		// 新增类型之后，类型对应变更
		if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(this.getModel().getValue(TYPE_SELECT))) {
			sourceFrom = DataSrcTypeEnum.CM_TEMPLATE.getType();
		}

		if(Objects.nonNull(this.getModel().getValue(TYPE_SELECT))){
			String typeSelect = (String) this.getModel().getValue(TYPE_SELECT);

			// Integration models are saved under the BCM integration-metadata source type,
			// whatever the sourcefrom field says.
			if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
				datasetDto.setDataSrcType(DataSrcTypeEnum.BCM_ISC_METADATA.getType());
			}else {
				datasetDto.setDataSrcType(sourceFrom);
			}
		}else {
			datasetDto.setDataSrcType(sourceFrom);
		}

		// Group, order field and sort direction are copied as strings; the direction goes into the
		// asc property.
		String groupBy= TypeConversionUtil.getStringValue(GROUPBY, this.getModel());
		datasetDto.setGroupBy(groupBy);
		String order=TypeConversionUtil.getStringValue(ORDERFIELD, this.getModel());
		String orderby=TypeConversionUtil.getStringValue(ORDERBY, this.getModel());
		datasetDto.setOrderBy(order);
		datasetDto.setAsc(orderby);
		// eventArgs must parse to a JSON object; its optional limitCount flag caps the row count.
		JSONObject jsonObject = JSON.parseObject(eventArgs);
		Boolean limitCount = jsonObject.getBoolean(LIMITCOUNT);


		Integer top = TypeConversionUtil.getIntValue(TOPFIELD, this.getModel());
		// 限制取数条目要在100以内
		if (Objects.nonNull(limitCount)&&limitCount && (Objects.isNull(top) || top > 100||top<1)) {
			top = 100;
		}
		datasetDto.setTop(top);
		// A default value is kept only for single-valued datasets.
		if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)
				&&  Objects.nonNull(this.getModel().getValue(DIMDEFAULTVALUE))) {
			String defValue = (String) this.getModel().getValue(DIMDEFAULTVALUE);
			datasetDto.setDefValue(defValue);
		}
		// EBData  老模板可能没有字段
		String ebDataSet = (String) this.getModel().getValue(EBDATASET);
		datasetDto.setEbDataset(ebDataSet);
		// The extension number is looked up with the DTO's final data source type and id, so this
		// step must stay after setDataSrcType and setDataSrcId.
		Object extendIdStr = this.getModel().getValue(EXTENDMODELSELECT);
		if (Objects.nonNull(extendIdStr)) {
			Long extendId = LongUtil.toLong(extendIdStr.toString());
			datasetDto.setExtendsModelId(extendId);
			Map<String, String> extendMap = getExtendMap(datasetDto.getDataSrcType(), datasetDto.getDataSrcId());
			datasetDto.setExtendsModelNumber(extendMap.get(extendIdStr.toString()));
		}
		// Datasets assembled here are always marked with the query style.
		datasetDto.setStyle(DatasetStyleEnum.QUERY.getType());
		//对应查询
		setDataSetDaoValue(datasetDto, dataSetType);

	}
	/**
	 * Maps each extension model tuple's p3 to its p1. Collectors.toMap throws
	 * IllegalStateException if two tuples share the same p3.
	 */
	protected Map<String, String> getExtendMap(String datasrcType, Long modelId) {
		List<Tuple<String, String, String>> data = fidmDimService.getExtendsModel(datasrcType, modelId);
		return data.stream().collect(Collectors.toMap(t -> t.p3, t -> t.p1));
	}

	/**
	 * 最全组装--处理返回的dataSetDao
	 *
	 * @param datasetDto
	 */
	private void setDataSetDaoValue(DatasetDto datasetDto, String dataSetType) {
		// Uses the DTO's data source type rather than sourcefrom, so the template and integration
		// rerouting done in setDataSetDto already applies here.
		String sourceFrom = datasetDto.getDataSrcType();

		// Integration metadata and vouchers take the value from singlevalselect for single-valued
		// datasets and from mulvalue otherwise, then stop.
		if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)
				|| DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)) {
			// 如果是单值型显示单值单选框
			if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
				String singleValSelect = (String) this.getModel().getValue(SINGLEVALSELECT);
				datasetDto.setValue(singleValSelect);
			} else {
				String mulValue = (String) this.getModel().getValue(MULVALUE);
				datasetDto.setValue(mulValue);
			}
			// The template value built in createDataSetDao is left untouched.
			return;
		} else if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(sourceFrom)) {
			// 只设置表达式和模型ID
			return;
		} else if (Objects.nonNull(this.getModel().getValue(TYPE_SELECT))){
			String typeSelect = (String) this.getModel().getValue(TYPE_SELECT);
			// Integration models use the same single or multi selection as metadata sources and
			// skip the model-based steps below.
			if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
				if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
					String singleValSelect = (String) this.getModel().getValue(SINGLEVALSELECT);
					datasetDto.setValue(singleValSelect);
				} else {
					String mulValue = (String) this.getModel().getValue(MULVALUE);
					datasetDto.setValue(mulValue);
				}
				return;
			}
		}
			// value 为选中的值。
			// 多值的单值都需要设置
			if (Objects.nonNull(this.getModel().getValue(SINGLEVALUE))) {
				// Other model sources take the single-value field first, for both single-valued
				// and multi-row datasets.
				String signleValue = (String) this.getModel().getValue(SINGLEVALUE);
				datasetDto.setValue(signleValue);
			}
		// An extension model overrides that value. Selected nodes whose parent is "extend" are
		// collected with a trailing comma each.
		if (Objects.nonNull(this.getModel().getValue(EXTENDMODELSELECT))) {
			// 扩展模型字段需要进行特殊处理；
			TreeView treeView = (TreeView)this.getControl(TREEVIEWAP);
			List<Map<String, Object>> selectNodes = treeView.getTreeState().getSelectedNodes();
			StringBuilder stringBuilder= new StringBuilder();
			selectNodes.forEach(treeNode->{
				String parentNode = (String) treeNode.get("parentid");
				if("extend".equals(parentNode)){
					String nodeId = (String) treeNode.get("id");
					stringBuilder.append(nodeId);
					stringBuilder.append(",");
				}
			});

			// 选择字段配置为 逗号链接
			//单行数据
			String datasetType = datasetDto.getType();

			// Single-valued datasets use the chosen extension value. Multi-row datasets drop the
			// last comma, e.g. "f1,f2," becomes "f1,f2". With no extension node selected, the
			// value set above stays.
			if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(datasetType)) {
				String singleExtendValue = (String) this.getModel().getValue(SINGLEEXTENDVAL);
				datasetDto.setValue(singleExtendValue);
			} else if(DataSetTypeEnum.MULTIPLE_ROW.getType().equals(datasetType)){
				if(stringBuilder.length()>0) {
					stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
					datasetDto.setValue(stringBuilder.toString());
				}
			}
		}
	}


	/**
	 * 取数查询，只需要构造
	 * @return
	 */
	public DatasetDto buildDataSetDto(DatasetDto dataSetDto) {
		// Only a form opened with a dataset id is rebuilt, through the operate strategy with the
		// form status and copy flag; without an id the argument comes back unchanged.
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (Objects.nonNull(this.getFormCustomParam("dataset_id"))) {
			long datasetId = (Long) this.getFormCustomParam("dataset_id");
			Boolean isCopy = (Boolean)getFormCustomParam(ISCOPY);
			dataSetDto=dataSetOperate.buildDataSetDto(dataSetDto, status, datasetId,isCopy);
			//非元数据来源时解析表达式中的变量
			if(!DataSetDisplayUtil.isMetadtaSrcType(dataSetDto)){
				String expression = dataSetDto.getExpression();
				Set<String> varNums = DatasetServiceHelper.extractVariables(dataSetDto);
				String tempExpression = DatasetServiceHelper.variableResolveOf(expression, datasetId);
				dataSetDto.setVarNums(varNums);
				dataSetDto.setTempExpression(tempExpression);
			}
			}

		return dataSetDto;
	}

	/**
	 * 查询成员数据，用于级联时加载下一级选项
	 *
	 * @param eventArgs
	 */

	protected void getMemberData(String eventArgs) {
		// Answers a front-end paging request. eventArgs must carry id, number, search,
		// memberModel, page and size, and page and size are unboxed to int, so they must be
		// present.
		JSONObject dataObj = new JSONObject();
		JSONObject jsonObject = JSON.parseObject(eventArgs);
		// Assumes a model is selected; the stored String id is parsed to a Long.
		Long modelId = Long.valueOf((String) this.getModel().getValue(MODELSELECT));
		Object dataSet = this.getModel().getValue(EBDATASET);
		String ebDataset = Objects.nonNull(dataSet) ? dataSet.toString() : "";
		String dataSrcType = (String) this.getModel().getValue("sourcefrom");
		Long dimId = jsonObject.getLong("id");
		String number = jsonObject.getString("number");
		String search = jsonObject.getString("search");
		String entityName = jsonObject.getString("memberModel");
		int page = jsonObject.getInteger("page");
		int pageSize = jsonObject.getInteger("size");
		List<Map<String, Object>> memberList =
				DataSetDisplayUtil.getMemberData(this.getView(), dataSrcType, modelId, dimId, ebDataset, number, entityName, search, page, pageSize);
		// The payload carries the members, the range data for the source type, a type tag the
		// front end switches on, and the current time.
		dataObj.put("member", memberList);
		dataObj.put("range", DataSetDisplayUtil.getRangeData(dataSrcType));
		dataObj.put("dataType", PropsDataType.CASCADER_DATA_MEMBER.toString());
		dataObj.put("t", TimeServiceHelper.now());
		CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
		DataSetDisplayUtil.sendToVue(dataObj, custom);

	}

	/**
	 * Converts the checked tree nodes with conversionTreeData, then adds to each dimension entry
	 * its DimInfo, the first 100 members (page 0) and the range data.
	 */
	protected Map<String, List<Map<String, Object>>> conversionData(List<CheckTreeNodeInfo> select) {
		String dataSrcType = (String) this.getModel().getValue("sourcefrom");
		Long modelId = Long.valueOf((String) this.getModel().getValue(MODELSELECT));
		String dataSet = this.getModel().getValue(EBDATASET) == null ? "" : this.getModel().getValue(EBDATASET).toString();
		Map<String, List<Map<String, Object>>> result = DataSetDisplayUtil.conversionTreeData(select);
		List<Map<String, Object>> dimList = result.get("dimList");
		Map<String, List<MemberInfo>> dimDefaultMap = Maps.newHashMapWithExpectedSize(10+1);
		dimList.forEach(dim -> {
			String dimId = dim.get("dimId").toString();
			// The "extend" pseudo-dimension gets a synthetic DimInfo with number "extend" and no
			// member lookup.
			if ("extend".equals(dimId)) {
				DimInfo dimInfo = new DimInfo();
				dimInfo.setNumber("extend");
				dimInfo.setName(ResManager.loadKDString("拓展维", "DataSetDisplayPlugin_2", "epm-far-formplugin", new Object[0]));
				dim.put("dimInfo", dimInfo);
			} else {
				// The dimension list is fetched again for every other entry, with one extra entry
				// from SEUtils appended, and the first entry whose dimId string matches is used.
				List<DimInfo> allDimInfo = getDimInfo();
				allDimInfo.add(SEUtils.getSEDimInfo());
				List<DimInfo> collect =
						allDimInfo.stream().filter(v -> v.getDimId().equals(dimId)).collect(Collectors.toList());
				DimInfo dimInfo = null;
				if (!collect.isEmpty()) {
					dimInfo = collect.get(0);
				}
				dim.put("dimInfo", dimInfo);
				List<Map<String, Object>> memberData =
						DataSetDisplayUtil.getMemberData(this.getView(), dataSrcType, modelId, Long.parseLong(dimId),
								dataSet, dimInfo.getNumber(), dimInfo.getMemberModel(), "", 0, 100);
				dim.put("member", memberData);
				dim.put("range",DataSetDisplayUtil.getRangeData(dataSrcType));
				dim.put("default", dimDefaultMap.get(dimId));
			}
		});

		return result;
	}

	/**
	 * Gathers the selected model, source type, budget dataset, extension model and cached page,
	 * hidden and dimension-map strings, and delegates to DataSetDisplayUtil.getDimInfo.
	 */
	protected List<DimInfo> getDimInfo() {

		Object datasrcid = this.getModel().getValue(MODELSELECT);
		Long modelSelectId = LongUtil.toLong(datasrcid);
		String dataSrcType = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
		// Two copies of the source type are passed: the raw one and one replaced by CM_TEMPLATE
		// when the form is in template mode.
		String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
		// 模板类型按模板取维度
		if (DataSetDisplayUtil.isCMTemplate(this.getModel())) {
			sourceFrom = DataSrcTypeEnum.CM_TEMPLATE.getType();
		}
		String pageDimStr = this.getPageCache().get(PAGE_DIM);
		String extendModelValue = TypeConversionUtil.getStringValue(EXTENDMODELSELECT, this.getModel());
		IDataModel dataModel = this.getModel();
		String dataSetNumber = dataSetOperate.getStringValue("ebdataset", dataModel);
		String hiddenDimStr = this.getPageCache().get(HIDE_DIM);
		String dimensionMap = this.getPageCache().get(DIMENSION_MAP);
		List<DimInfo> dimInfo = DataSetDisplayUtil.getDimInfo(modelSelectId, dataSrcType, dataSetNumber,
				sourceFrom, pageDimStr,hiddenDimStr,dimensionMap,extendModelValue);
		return  dimInfo;

	}

	/**
	 * Fills a combo with one item per dimension short number, captioned from the model's dimension
	 * names. A null or empty list just clears the options.
	 */
	protected void buildComboEdit(List<String> dims, String comboEditKey) {
		ComboEdit comboEdit = this.getControl(comboEditKey);
		List<ComboItem> items = Lists.newArrayListWithExpectedSize(11+1);
		if (dims != null && dims.size() > 0) {
			// 页面缓存一个是否存在扩展模型字段，一次判断使用，如果存在如何处理---
			String extend = this.getPageCache().get(EXISTEXTEDNMODELITEMCACHE);
			Object extendModel = this.getModel().getValue(EXTENDMODELSELECT);
			Long modelSelectId = LongUtil.toLong(this.getModel().getValue(MODELSELECT));
			String dataSrcType = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
			// The model type is worked out from the source type and model id before the model's
			// dimensions are loaded.
			String type = DisModelTypeEnum.getModelType(dataSrcType,modelSelectId).getType();
			List<DimensionInfo> dimList = new ModelStrategyEx(modelSelectId,type).getDim().getDimList();
			// Short numbers must be unique; Collectors.toMap throws on duplicates. A dimension
			// missing from the map gets an item with a null caption.
			Map<String, String> shortNumberMap = dimList.stream().collect(Collectors.toMap(DimensionInfo::getShortNumber, DimensionInfo::getName));
			// Non-budget sources also accept the "SE" short number, with a localized caption.
			if (!DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
				//将来源组织加入到级联map中
				shortNumberMap.put("SE", ResManager.loadKDString("来源组织","SourceEntity", "epm-far-business", new Object[0]));
			}
			for (String dim : dims) {
				items.add(new ComboItem(new LocaleString(shortNumberMap.get(dim)), dim));
			}
			// The order field gets one extra choice: the FMONEY measure when no extension model is
			// chosen, or else every selected extension node. These keys are also appended to the
			// caller's dims list, which therefore must be mutable.
			if ("orderfield".equals(comboEditKey)) {
				if (Objects.isNull(extendModel) || "".equals(extendModel)) {
					items.add(new ComboItem(new LocaleString(ResManager.loadKDString("度量值", "DatasetMultiLineShowPlugin_0", "epm-far-formplugin", new Object[0])), MONEY));
					dims.add(MONEY);
				} else {
					// 需要将扩展模型字段添加进去--添加存在的扩展字段
					if (Objects.nonNull(extend) && Objects.nonNull(extendModel)) {
						TreeView treeView = this.getControl(TREEVIEWAP);
						List<Map<String, Object>> selectNodes = treeView.getTreeState().getSelectedNodes();
						List<Map<String, Object>> extendNodes = selectNodes.stream().filter(a -> "extend".equals(a.get("parentid"))).collect(Collectors.toList());
						extendNodes.forEach(extendNode -> {
							String nodeId = (String) extendNode.get("id");
							dims.add(nodeId);
							String nodeText = (String) extendNode.get("text");
							items.add(new ComboItem(new LocaleString(nodeText), nodeId));
						});
					}
				}
			}
			comboEdit.setComboItems(items);
		} else {
			comboEdit.setComboItems(items);
		}
	}

	/**
	 * 清除对应页面字段的值
	 *
	 * @param params
	 */
	protected void clearValue(String... params) {

		for (String param : params) {
			this.getModel().setValue(param, null);
		}
		return;
	}

	/**
	 * 清除对应事件配置字段的值和对应选项
	 *
	 * @param params
	 */
	protected void clearComboEdit(String... params) {
		// One shared empty list is set on every listed combo, and each field's value is cleared
		// too.
		List<ComboItem> items = Lists.newArrayListWithExpectedSize(15+1);
		for (String param : params) {
			ComboEdit comboEdit = this.getControl(param);
			comboEdit.setComboItems(items);
			this.getModel().setValue(param, null);
		}
	}

	/**
	 * 数据源类型改变时，清空相关下拉字段的选项
	 */

	protected void setSourceFromPropertyChanged() {
		// Only the option lists are dropped, except the budget dataset, whose value is cleared as
		// well. Controls missing from the form are skipped.
		ComboEdit extendmodelselectComboEdit = this.getControl(EXTENDMODELSELECT);
		if (Objects.nonNull(extendmodelselectComboEdit)) {
			extendmodelselectComboEdit.setComboItems(null);
		}

		ComboEdit ebdatasetModel = this.getControl(EBDATASET);
		if (Objects.nonNull(ebdatasetModel)) {
			ebdatasetModel.setComboItems(null);
			Object ebdataSetValue = this.getModel().getValue(EBDATASET);
			if (Objects.nonNull(ebdataSetValue)) {
				this.getModel().setValue(EBDATASET, null);
			}
		}
		ComboEdit groupbyComboEdit = this.getControl(GROUPBY);
		if (Objects.nonNull(groupbyComboEdit)) {
			groupbyComboEdit.setComboItems(null);
		}

		ComboEdit orderfieldCcomboEdit = this.getControl(ORDERFIELD);
		if (Objects.nonNull(orderfieldCcomboEdit)) {
			orderfieldCcomboEdit.setComboItems(null);
		}
		ComboEdit mulFieldCcomboEdit = this.getControl(MULVALUE);
		if (Objects.nonNull(mulFieldCcomboEdit)) {
			mulFieldCcomboEdit.setComboItems(null);
		}

		ComboEdit singleExtenddCcomboEdit = this.getControl(SINGLEEXTENDVAL);
		if (Objects.nonNull(singleExtenddCcomboEdit)) {
			singleExtenddCcomboEdit.setComboItems(null);
		}
		ComboEdit singlevalselectComboEdit = this.getControl(SINGLEVALSELECT);
		if (Objects.nonNull(singlevalselectComboEdit)) {
			singlevalselectComboEdit.setComboItems(null);
		}
	}


	/**
	 * Rebuilds the attribute tree: unchecks the current selection, creates a new "root", adds
	 * nodes for each dimension with its level-0 defined property values, and returns every created
	 * node. The budget flag is passed on for EB sources.
	 */
	protected List<TreeNode> initTreeNode(List<DimInfo> dimInfoList, String operate) {
		TreeView tree = (TreeView) this.getView().getControl(TREEVIEWAP);
		List<String> selectedNodeId = ((TreeView) this.getView().getControl(TREEVIEWAP)).getTreeState().getSelectedNodeId();
		tree.uncheckNodes(selectedNodeId);
		TreeNode root = new TreeNode();
		root.setId("root");
		tree.addNode(root);
		List<TreeNode> allTreeNodeList = Lists.newArrayListWithExpectedSize(10);
		DynamicObjectCollection memberProperties = this.getCustomMemberProperties(dimInfoList);
		String dataSrcType = (String) this.getModel().getValue("sourcefrom");
		for (DimInfo dimInfo : dimInfoList) {
			List<TreeNode> treeNodeList = DataSetDisplayUtil.createDimensionNode(dimInfo, memberProperties, root, DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType));
			allTreeNodeList.addAll(treeNodeList);
		}
		//创建扩展模型节点

		String existExtendModel = this.getPageCache().get(EXISTEXTEDNMODELITEMCACHE);
		if (Objects.nonNull(existExtendModel)
				&& (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType) || DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType))) {
			List<TreeNode> treeNodeList = createExtendNode(root, operate);
			if(treeNodeList.size()>0){
				allTreeNodeList.addAll(treeNodeList);
			}
		}

		// The root is added again once its children are attached, then updated and expanded, and
		// its JSON is cached under ROOTNODECACHE.
		tree.addNode(root);
		tree.updateNode(root);
		tree.expand("root");
		this.getPageCache().put(ROOTNODECACHE, SerializationUtils.toJsonString(root));
		return allTreeNodeList;
	}

	/**
	 * Extension nodes are built only for the init operation with an extension model chosen; any
	 * other operation returns an empty list.
	 */
	private List<TreeNode> createExtendNode(TreeNode root, String operate) {
		List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(10);

		Object extendModel = this.getModel().getValue(EXTENDMODELSELECT);
		/*** 仅 init 操作且已选扩展模型时创建扩展节点 */
		if (extendModel != null && !"".equals(extendModel) && INIT.equals(operate)) {
			// Nodes from SEUtils go in first, then one node per extension field.
			treeNodeList.addAll(SEUtils.getSETreeNodes(root));
			List<TreeNode> secondNodeList = createExtendModelNode(root);
			treeNodeList.addAll(secondNodeList);
		}
		return treeNodeList;
	}

	private List<TreeNode> createExtendModelNode(TreeNode extendNode) {
		IDataModel dataModel = this.getModel();
		// The extension model selector holds a numeric String, parsed with Long.parseLong.
		long dataSrcId = dataSetOperate.getLongValue(MODELSELECT, dataModel);
		String dataSrcType = dataSetOperate.getStringValue("sourcefrom", dataModel);
		Long extendModelSelect = Long.parseLong((String) this.getModel().getValue(EXTENDMODELSELECT));
		extSelects = fidmDimService.getExtendsFields(dataSrcType, dataSrcId, extendModelSelect,"");
		//扩展字段：编码、名称、类型
		List<Tuple<String, String, String>> tuples = fidmDimService.getExtendsFieldstTuple(dataSrcType, dataSrcId, extendModelSelect);
		List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(10);
		Set<String> extendNumType = Sets.newHashSetWithExpectedSize(tuples.size());
		// Each tuple is (number, name, type). Type "text" gets the text icon; every other type
		// keeps the numeric icon and its number goes into the numeric set. Example: (amt, Amount,
		// decimal) and (memo, Memo, text) record only amt.
		tuples.forEach(tuple -> {
			String number = tuple.p1;
			String name = tuple.p2;
			String type = tuple.p3;
			//将number的类型全部都获取到
			String coin = NUMTYPE;
			if("text".equals(type)){
				coin = "kdfont kdfont-qushu2";
			}
			if(NUMTYPE.equals(coin)){
				extendNumType.add(number);
			}
			TreeNode extendChildNode = new TreeNode();
			extendChildNode.setId(number);
			extendChildNode.setText(name);
			extendChildNode.setIcon(coin);
			// The "extend" parent id is how setDataSetDaoValue, buildComboEdit and commonCheck
			// pick extension selections out of the checked nodes.
			extendChildNode.setParentid("extend");
			treeNodeList.add(extendChildNode);
			extendNode.addChild(extendChildNode);
		});
		// Replaces any earlier numeric set in the page cache.
		this.getPageCache().put(EXTENDNUMTYPE, SerializationUtils.toJsonString(extendNumType));
		return treeNodeList;
	}

    /**
     * Loads the level-0 defined property values of the given dimensions in one query, returning
     * id, name, number and dimension.
     */
    protected DynamicObjectCollection getCustomMemberProperties(List<DimInfo> dimInfoList) {
        Set<Long> dimIds = Sets.newHashSetWithExpectedSize(dimInfoList.size());
        dimInfoList.forEach(dim -> {
            Long dimId = dim.getId();
            dimIds.add(dimId);
        });
        QFilter dimFilter = new QFilter("dimension", "in", dimIds);
        QFilter levelFilter = new QFilter("level", "=", 0);
        DynamicObjectCollection memberProperties = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,name,number,dimension",
                new QFilter[]{dimFilter, levelFilter});
        return memberProperties;
    }
	/**
	 * 对应单行单列 选择扩展字段时，返回的值，这里特殊取--- 按原来的逻辑 另一张表的值；
	 * @param dataSetDto
	 * @return
	 */
	protected String getExtendColumn(DatasetDto dataSetDto){
		Boolean isSingleExtend = isSingleExtend(dataSetDto);
		String extendValue = dataSetDto.getValue();

		if (isSingleExtend) {
			// 预览时，处理扩展模型的单行单列以现在配置为准
			String extendCustom = DataSetDisplayUtil.getExtendData(dataSetDto);
			if(kd.bos.util.StringUtils.isNotEmpty(extendCustom)){
				extendValue = extendCustom;
			}
		}
		return extendValue;
	}

	/**
	 * 是否是 单行单列 选择扩展模型字段的情况
	 * @param dataSetDto
	 * @return
	 */
	protected Boolean isSingleExtend(DatasetDto dataSetDto){
		// True only for single-valued datasets whose extension model id is neither null nor 0.
		String  dataSetType =(String)this.getView().getFormShowParameter().getCustomParam("dataset_type");;
		if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
			Long extendModelSelectId = (Long) dataSetDto.getExtendsModelId();
			if(Objects.nonNull(extendModelSelectId) && extendModelSelectId!=0L){
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * 打开预览页面并传入结果
	 *
	 * @param result
	 */
	protected void setFormShowCustomParam(String result) {
		// Opens the preview form inside the dataset flex panel and passes it the query result
		// under the RESULT key.
		FormShowParameter formShowParameter = setFormShowParameter();
		formShowParameter.setCustomParam(RESULT, result);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Builds the in-container preview parameters with the parent page id and the selected model id
	 * as text, e.g. 123 becomes "123".
	 */
	protected FormShowParameter setFormShowParameter() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(DATASETTABLEFLEXPANELAP);
		String formId = "fidm_preview_multi_line";

		formShowParameter.setFormId(formId);
		formShowParameter.setParentPageId(this.getView().getPageId());
		IDataModel dataModel = this.getModel();
		Long modelId = dataSetOperate.getLongValue(MODELSELECT, dataModel);
		formShowParameter.setCustomParam("dmmodelid", modelId + "");
		return formShowParameter;
	}

	/**
	 * 集成对象/凭证取数前校验是否已选择
	 * @return
	 */
	protected Boolean queryMetaResultCheck() {

		// Passes as soon as either an integration object or a voucher is chosen; otherwise it
		// shows a tip and returns false.
		if (Objects.isNull(this.getModel().getValue(ISCMETADATA))
				&& Objects.isNull(this.getModel().getValue(VOUCHER))) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择集成对象。", "DataSetDisplayPlugin_36", "epm-far-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * 合并体系、财务体系选择了扩展模型时的校验
	 * @return
	 */
	protected Boolean commonCheck(){
		// Applies only to merge and financial models with a valid extension model. At least one
		// extension field node must be checked, and single-valued datasets also need a return
		// value.
		String sourceFrom=(String)this.getModel().getValue("sourcefrom");
		if ((DataSrcTypeEnum.MERGE_MODEL.getType().equals(sourceFrom) || DataSrcTypeEnum.RPT_MODEL.getType().equals(sourceFrom))
				&& LongUtil.isvalidLong(this.getModel().getValue(EXTENDMODELSELECT))) {
			String modelSelectValue = (String) this.getModel().getValue(EXTENDMODELSELECT);
			// A blank extension selection passes without checking any nodes.
			if ("".equals(modelSelectValue)) {
				return Boolean.TRUE;
			}
			String dataSetType = (String) this.getFormCustomParam("dataset_type");
			List<Map<String, Object>> selectNodeList = ((TreeView) this.getView().getControl(TREEVIEWAP)).getTreeState().getSelectedNodes();
			List<Map<String, Object>> collect = selectNodeList.stream().filter(a -> "extend".equals(a.get("parentid"))).collect(Collectors.toList());
			if (collect.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择度量值。", "DataSetDisplayPlugin_38", "epm-far-formplugin", new Object[0]));
				return Boolean.FALSE;
			}
			if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
				Object signleExtendVal = this.getModel().getValue(SINGLEEXTENDVAL);
				if (Objects.isNull(signleExtendVal)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择返回值。", "DataSetDisplayPlugin_37", "epm-far-formplugin", new Object[0]));
					return Boolean.FALSE;
				}
			}
		}
		return true;
	}


	/**
	 * Clears the expression, detail, grouping, ordering, top and value fields, then sends the
	 * reset signal to the custom control.
	 */
	protected void reset() {
		this.getModel().setValue(TEXTAREAFIELD, null);
		this.getModel().setValue(DETAILFIELD, null);
		this.getModel().setValue(GROUPBY, null);
		this.getModel().setValue(ORDERFIELD, null);
		this.getModel().setValue(TOPFIELD, null);
		//单行单列 切换数据源 扩展属性清空
		this.getModel().setValue(SINGLEEXTENDVAL,null);
		this.getModel().setValue(MULVALUE,null);
		this.getModel().setValue(SINGLEVALSELECT,null);

		CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
		DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_RESET.toString(), custom);
	}

	/**
	 * Saving needs at least one checked tree node.
	 */
	protected Boolean beforeSave() {
		TreeView tree = (TreeView) this.getView().getControl(TREEVIEWAP);
		if (CollectionUtils.isEmpty(tree.getTreeState().getSelectedNodeId())) {
			this.getView().showTipNotification(ResManager.loadKDString("请先设置字段与过滤条件。", "DataSetDisplayPlugin_19", "epm-far-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Throws on the first missing required field, so the checks run in order: source first, then
	 * model, value selectors, template, extension and budget fields. Metadata and voucher sources
	 * need no model.
	 */
	protected void checkExist() {
		checkNotBlank("sourcefrom");
		String sourceFrom= TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
		if (!Objects.equals(DataSrcTypeEnum.ISC_METADATA.getType(), sourceFrom)
				&& !Objects.equals(DataSrcTypeEnum.EPM_VOUCHER.getType(), sourceFrom)) {
			checkHasLongValue(MODELSELECT);
		}
		if(DataSetTypeEnum.SINGLE_VALUED.getType().equals(this.getFormCustomParam("dataset_type")) && (
				Objects.equals(DataSrcTypeEnum.ISC_METADATA.getType(), sourceFrom)
				|| Objects.equals(DataSrcTypeEnum.EPM_VOUCHER.getType(), sourceFrom)
		)){
			// Single-valued metadata and voucher datasets must have a value chosen in
			// singlevalselect.
			checkNotBlank(SINGLEVALSELECT);
		}

		if(DataSetTypeEnum.SINGLE_VALUED.getType().equals(this.getFormCustomParam("dataset_type")) && Objects.nonNull(this.getModel().getValue(TYPE_SELECT))){
			String typeSelect = (String) this.getModel().getValue(TYPE_SELECT);
			if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
				checkNotBlank(SINGLEVALSELECT);
			}
		}
		if (Objects.equals(DataSrcTypeEnum.MERGE_MODEL.getType(), sourceFrom)) {
			String typeSelect = (String) this.getModel().getValue(TYPE_SELECT);
			// Template mode needs a template id and an area; extension mode needs an extension
			// model id.
			if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(typeSelect)) {
				checkHasLongValue(TEMPLATE);
				checkNotBlank(AREA);
			}
			if(DatasetModelTypeEnum.EXTEND.getIndex().equals(typeSelect)){
				checkHasLongValue(EXTENDMODELSELECT);
			}
		}
		if (Objects.equals(DataSrcTypeEnum.EB_MODEL.getType(), sourceFrom)) {
			checkHasLongValue(MODELSELECT);
			checkNotBlank(EBDATASET);
		}
		if (Objects.equals(DataSrcTypeEnum.MERGE_MODEL.getType(), sourceFrom)
				|| Objects.equals(DataSrcTypeEnum.RPT_MODEL.getType(), sourceFrom)) {
			checkHasLongValue(MODELSELECT);
		}
	}

	/**
	 * A field fails when its string value is blank.
	 */
	private void checkNotBlank(String... params) {
		for (String param : params) {
			if (StringUtils.isBlank(TypeConversionUtil.getStringValue(param, this.getModel()))) {
				throw new KDBizException(ResManager.loadKDString("请完善必填字段。", "DataSetDisplayPlugin_25", "epm-far-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * A field fails when LongUtil.isvalidLong rejects its value.
	 */
	private void checkHasLongValue(String... params) {
		for (String param : params) {
			Object value = this.getModel().getValue(param);
			if (!LongUtil.isvalidLong(value)) {
				throw new KDBizException(ResManager.loadKDString("请完善必填字段。", "DataSetDisplayPlugin_25", "epm-far-formplugin", new Object[0]));
			}
		}
	}

	/**表达式回调定义*/
	public enum CallBackType{
		CASCADER_EVENT_DIM, //维度选择事件
		EVENT_CASCADER_EVENT_MEMBER,//成员选择事件
		CASCADER_EVENT_RANGE,//引用方案选择
		EVENT_CASCADER_GETDATA,//数据构造
		EVENT_CASCADER_DATA_QUERY,//结果预览
		EVENT_CASCADER_DATA_SAVEDATASET,//数据集保存
		EVENT_CASCADER_MULTI_MEMBER_F7,//弹出F7
	}

	/**
	 * 向前端发送的对象类型
	 */
	public enum PropsDataType{
		CASCADER_DATA_INIT, //级联数据集、 数据加载
		CASCADER_TREENODE_CHECK, //级联：树节点选择事件
		/**
		 * getMemberData sends this constant's name as the payload's dataType.
		 */
		CASCADER_DATA_MEMBER,//级联：成员数据
		CASCADER_DATA_DIM,//级联:维度数据
		METADATA_DATA_INIT,//初始化时级联::元数据数据加载
		CASCADER_DATA_RANGE,//级联：方案集数据
		/**
		 * reset sends this constant's name as the whole payload.
		 */
		CASCADER_DATA_RESET,//级联：重置数据
		CASCADER_DATA_SAVEDATASET,//级联：保存数据
		CASCADER_DATA_QUERY,//级联：查询数据
		CASCADER_GETDATA, //级联，取数使用
		METADATA_TREENODE_CHECK,//级联：元数据树节点选择事件
		CASCADER_DATA_CLEAR,//级联:数据清理集成对象，切换数据源类型时
		CASCADER_VAR_SELECT, //级联：选择变量
		CASCADER_ISCVAR_SELECT, //级联：查询集成数据
		CASCADER_DATA_MEMBER_F7 //F7成员选择
	}
    /**
     * Serializable member holder, used here only as the value type of conversionData's
     * per-dimension default map.
     */
    static class MemberInfo implements Serializable {
        public Long id;
        public String name;
        public String number;

		public String dimension;
		public String label;
		public String dseq;
        public String range;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDimension() {
            return dimension;
        }

        public void setDimension(String dimension) {
            this.dimension = dimension;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getDseq() {
            return dseq;
        }

        public void setDseq(String dseq) {
            this.dseq = dseq;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }
    }
}
