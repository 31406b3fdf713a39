/*
 * Drives a popup editor for a dataset definition. It reads a serialized DatasetDto from the form's
 * custom parameters, fills the combo boxes, and builds a dimension tree whose node data is cached
 * as JSON in the page cache. Tree clicks then become rows of the "entryentity" grid. Each row's
 * condition is edited either in a condition form or in a member picker, and each picker's close
 * callback writes back to the row whose index is encoded in its action id. On OK the rows and
 * fields are gathered into a DatasetDto, which is either returned to the parent or validated and
 * saved. Subclasses fill in the empty hooks, and the click, tree-click, callback, delete-row and
 * property-change handlers first call isCurPlugin so that only the subclass matching the current
 * source reacts.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.operatestrategy.IDataSetOperate;
import kd.epm.far.business.common.dataset.operatestrategy.QueryDataSetOperate;
import kd.epm.far.business.common.dataset.util.DatasetCheckUtil;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * Shared base for the dataset popup editors; the tree-node click listener is registered on
 * TREEVIEW_AP in registerListener.
 */
public class AbsDatasetPopEditPlugin extends AbstractBaseDMFormPlugin implements TreeNodeClickListener {
    protected static final String SOURCE_FROM = "sourcefrom";
    protected static final String MODEL_SELECT = "modelselect";
    protected static final String SHOW_NUMBER = "shownumber";
    protected static final String EXTEND_SELECT = "extendselect";
    protected static final String TEMPLATE_SELECT = "templateselect";
    protected static final String AREA_SELECT = "areaselect";
    protected static final String PAGE_DIM = "pageDim";
    protected static final String HIDE_DIM = "hideDim";
    protected static final String EXTENDS_MAP = "extendsMap";
    protected static final String EXTEND_LIST = "extendsList";
    protected static final String DIMENSION_MAP = "dimensionMap";
    protected static final String TREEVIEW_AP = "treeviewap";
    protected static final String ROOT = "root";
    protected static final String TREE_MAP = "treeMap";
    protected static final String TYPE_SELECT = "typeselect";
    /**
     * Separator used by generateCustomTreeNodeId to join number, source dimension and column type
     * into one tree node id.
     */
    protected static final String SPLITSYMBOL = "@";
    /**
     * Suffix appended to a dimension's short number when building its "name" child node.
     */
    protected static final String MEMBERNAME = "&&membername";
    protected static final String MEMBERNUMBER = "&&membernumber";
    protected static final String EXTEND = "extend";
    protected static final String CUSTOM = "&&custom";
    protected static final String DATASET_DTO = "datasetDto";
    protected static final String PERM_CLASS = "permclass";
    protected static final String PERM_CLASS_ID = "permclass_id";
    protected static final String NUMBER_FIELD = "numberfield";
    protected static final String F7_KEY = "mutiF7";
    protected static final String TYPE_FIELD = "typefield";
    protected static final String NAME_FIELD = "namefield";
    protected static final String SHOW_FIELD = "showfield";
    protected static final String IGNORE_COLUMN = "ignoreColumn";
    protected static final String CONDITION_FIELD = "conditionfield";
    protected static final String PARAM_FIELD = "paramfield";
    protected static final String BTN_PREVIEW = "btnpreview";
    protected static final String BTN_OK = "btnok";
    protected static final String GROUPBY_FIELD = "groupbyfield";

    protected static final String DEF_VALUE_FIELD = "defvaluefield";

    protected static final String PARENT_FIELD = "parentfield";
    protected static final String RETURN_VALUE = "returnvalue";
    protected static final String FMONEY = "FMONEY";
    protected static final String FIDMMODEL = "fidmmodel";

    protected static final String METADATA_TYPE = "metadatatype";

    protected static final String ISC_METADATA = "iscmetadata";

    protected static final String RETURN_VALUES = "returnvalues";
    /**
     * Icon class for extend nodes whose type is not "text"; dimension, name, number and attribute
     * nodes always use TEXTTYPE.
     */
    public static final String NUMTYPE = "kdfont kdfont-zhishitu2";
    public static final String TEXTTYPE = "kdfont kdfont-qushu2";
    public static final String SINGLE_FLEX = "singleflex";
    public static final String MUTI_FLEX = "mutiflex";
    /**
     * The source-organization members of this editor. It is cleared and refilled whenever the
     * member picker for the SourceEntity row returns.
     */
    public List<DimMemberInfo> orgs = new ArrayList<>(12);

    /**
     * Fields that setVisibleBySourceFrom(Set) hides unless the caller's set names them.
     */
    protected static final String[] uncommonField = {MODEL_SELECT, EXTEND_SELECT, METADATA_TYPE, ISC_METADATA, TREEVIEW_AP, SINGLE_FLEX, MUTI_FLEX, GROUPBY_FIELD, RETURN_VALUE, TEMPLATE_SELECT, AREA_SELECT, TYPE_SELECT, RETURN_VALUES};
    protected IDataSetOperate dataSetOperate = new QueryDataSetOperate();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREEVIEW_AP);
        treeView.addTreeNodeClickListener(this);
        this.addClickListeners(CONDITION_FIELD, BTN_PREVIEW, BTN_OK);

        BasedataEdit permclass = (BasedataEdit) this.getView().getControl(PERM_CLASS);
        PermClassEntityHelper.setPermClassFilter(permclass, getDMModelId(), FIDMMODEL, this.getView().getFormShowParameter().getAppId());

        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(ISC_METADATA);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    protected boolean isSingle(DatasetDto dto) {
        return Objects.equals(DataSetTypeEnum.SINGLE_VALUED.getType(), dto.getType());
    }

    /**
     * Turns filters back into the comma text that buildFilter parses. Example: [("in","A;B"),
     * (">=","10"), ("like","x")] gives "A,B,>=10,%x". An "in" value has its semicolons turned into
     * commas, and "like" is written as a leading "%". Returns null for a null or empty list.
     */
    protected String buildCondition(List<DatasetFilterVo> filters) {
        if (CollectionUtils.isEmpty(filters)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (DatasetFilterVo filter : filters) {
            if (Objects.equals(filter.getCondition(), "in")) {
                sb.append(filter.getValue().replace(";", ",")).append(",");
                continue;
            }
            if (Objects.equals(filter.getCondition(), "like")) {
                sb.append("%").append(filter.getValue()).append(",");
                continue;
            }
            sb.append(filter.getCondition()).append(filter.getValue()).append(",");
        }
        // Each filter appends a trailing comma, so only the last one is cut off.
        return sb.substring(0, sb.length() - 1);
    }

    protected void setVisibleBySourceFrom() {
    }

    /**
     * Hides each uncommon field missing from the set, then shows every field in the set, including
     * ones outside uncommonField.
     */
    protected void setVisibleBySourceFrom(Set<String> fields) {
        for (String s : uncommonField) {
            if (!fields.contains(s))
                getView().setVisible(false, new String[]{s});
        }
        getView().setVisible(true, (String[]) fields.toArray(new String[0]));
    }

    /**
     * Prepares the form on creation from the DTO passed in the custom parameters and returns that
     * DTO to the caller.
     */
    protected DatasetDto commonAfterCreate() {
        DatasetDto dto = getDto();
        String sourceFrom = dto.getDataSrcType();
        // The source combo built below has no CM_TEMPLATE item, so a template dataset is shown as
        // a merge-model source.
        if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(sourceFrom)) {
            sourceFrom = DataSrcTypeEnum.MERGE_MODEL.getType();
        }
        this.getView().getModel().setValue(SOURCE_FROM, sourceFrom);
        buildSourceComboEdit(dto);

        if (dto.isCm()) {
            this.getView().setEnable(false, new String[]{SOURCE_FROM, MODEL_SELECT});
        }

        // Uses the DTO's own source type, so a CM_TEMPLATE dataset is looked up as CM_TEMPLATE
        // here and not as the mapped merge-model value.
        paramHandler(DataSrcTypeEnum.getByType(dto.getDataSrcType()));

        // 权限维度
        Boolean needPermClass = (Boolean) this.getFormCustomParam("needPermClass");
        // The "needPermClass" custom parameter must be present, because the Boolean is unboxed
        // here.
        if (!needPermClass) {
            this.getView().setVisible(false, new String[]{"permclass"});
        }
        // 编码，名称已存在
        this.getView().getModel().setValue("number", dto.getNumber());
        this.getView().getModel().setValue("name", dto.getNameStr());
        this.getView().getModel().setValue(PERM_CLASS_ID, dto.getPermClassId());
        // In edit mode the permission class is read from the permission entity stored for this
        // dataset id and model, and the number is locked.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("fidm_dataset", dto.getId(), getDMModelId(), "fidmmodel", "");
            if (permClassEntity != null) {
                Long permClassId = permClassEntity.getLong("permclass.id");
                this.getModel().setValue("permclass", permClassId);
            }
            this.getView().setEnable(false, new String[]{"number"});// 数据集编辑时，编码不可修改
        }
        if (Objects.equals(DataSetTypeEnum.SINGLE_VALUED.getType(), dto.getType())) {
            this.getView().setVisible(false, new String[]{SHOW_FIELD});
        }
        return dto;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        if (!isCurPlugin()) {
            return;
        }
        Map<String, Map<String, String>> treeMap = JSON.parseObject(this.getPageCache().get(TREE_MAP), new TypeReference<Map<String, Map<String, String>>>() {
        }, new Feature[0]);
        String number = evt.getNodeId().toString();
        String parentId = evt.getParentNodeId().toString();
        // Both maps are looked up by node id; the parent map is null when the parent id is not a
        // key, for example the root node.
        Map<String, String> map = treeMap.get(number);
        Map<String, String> parentMap = treeMap.get(parentId);
        // 默认父节点为root，元数据数据集根节点为metadata
        String defaultParent = ROOT;
        if (Objects.equals(DataSrcTypeEnum.ISC_METADATA.getType(), this.getModel().getValue(SOURCE_FROM))) {
            defaultParent = "metadata";
        }
        // A node under a dimension gets a row named "<dimension>-<child>". Example: clicking the
        // name node of dimension Account adds row ("name", "Account-名称", parent "Account") and,
        // because that node is a fixed column, also the row ("Account", parent ROOT). addEntity
        // skips rows already present, so the dimension row is added only once.
        if (Objects.nonNull(parentMap)) {
            addEntity(map.get("number"), map.get("name"), map.get(PARENT_FIELD), parentMap.get("name"), map.get("type"), null, true, null);
            if (Objects.equals(ColumnTypeEnum.FIXED_COLUMN.getCode() + "", map.get("type"))) {
                addEntity(parentMap.get("number"), parentMap.get("name"), parentMap.get(PARENT_FIELD), null, parentMap.get("type"), null, true, null);
            }
        } else {
            // Nodes whose parent is not in the map keep their own name and hang under "root", or
            // under "metadata" for a metadata source.
            addEntity(map.get("number"), map.get("name"), defaultParent, null, map.get("type"), null, true, null);
        }
        buildReturnValueCombo();
    }

    protected void buildReturnValueCombo() {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!isCurPlugin()) {
            return;
        }
        super.closedCallBack(e);
        String actionId = e.getActionId();
        int rowIndex;
        Object returnData = e.getReturnData();
        EntryGrid grid = this.getControl("entryentity");
        if (actionId.startsWith("fidm_dataset_pop") && Objects.nonNull(returnData)) {
            // Example: action id "fidm_dataset_pop_3" gives row index 3.
            rowIndex = Integer.parseInt(actionId.substring(actionId.lastIndexOf("_") + 1));
            this.getView().getModel().setValue(CONDITION_FIELD, returnData.toString(), rowIndex);
            this.getView().getModel().setValue(PARAM_FIELD, null, rowIndex);
            return;
        }
        if (actionId.startsWith(F7_KEY) && Objects.nonNull(returnData)) {
            rowIndex = Integer.parseInt(actionId.substring(actionId.lastIndexOf("_") + 1));
            DynamicObject dataEntity = grid.getEntryData().getDataEntitys()[rowIndex];
            DynamicObjectCollection dys = (DynamicObjectCollection) returnData;
            if (CollectionUtils.isEmpty(dys)) {
                return;
            }
            // Picker rows are read by position: column 2 holds the member number and column 5 its
            // range value.
            int numberIndex = 2;
            int rangeIndex = 5;

            // Picking members for the SourceEntity row also replaces the cached orgs list with the
            // new selection.
            if ("SourceEntity".equals(dataEntity.getString(NUMBER_FIELD))) {
                orgs.clear();
                for (DynamicObject dy : dys) {
                    String number = dy.getString(numberIndex);
                    int range = dy.getInt(rangeIndex);
                    DimMemberInfo dimMemberInfo = new DimMemberInfo();
                    dimMemberInfo.setNumber(number);
                    dimMemberInfo.setRange(range);
                    orgs.add(dimMemberInfo);
                }
            }

            // Builds "number[.rangeNumber]" items joined by commas, the format buildF7Member
            // parses. A member with the default range VALUE_10 is written as its bare number, and
            // any other range adds "." and that range's number.
            StringBuilder sb = new StringBuilder();
            for (DynamicObject dy : dys) {
                String number = dy.getString(numberIndex);
                sb.append(number);
                int range = dy.getInt(rangeIndex);
                // 非默认层级时追加层级后缀
                if (RangeEnum.VALUE_10.getValue() != range) {
                    sb.append(".").append(RangeEnum.getRangeByVal(range).getNumber());
                }
                sb.append(",");
            }

            // The list was checked as non-empty above, so the builder ends with one comma to cut
            // off.
            if (sb.length() > 0) {
                this.getView().getModel().setValue(CONDITION_FIELD, sb.substring(0, sb.length() - 1), rowIndex);
                this.getView().getModel().setValue(PARAM_FIELD, null, rowIndex);
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (!isCurPlugin()) {
            return;
        }
        super.beforeDeleteRow(e);
        // Every selected row is checked.
        if (e.getRowIndexs().length == 0) {
            return;
        }
        EntryGrid grid = this.getControl("entryentity");
        DynamicObject[] dataEntitys = grid.getEntryData().getDataEntitys();
        for (int index : e.getRowIndexs()) {
            DynamicObject dataEntity = dataEntitys[index];
            // Deleting the row chosen as the return value clears that selection. Rows handled
            // before a later cancel keep this change.
            if (Objects.equals(dataEntity.getString(NUMBER_FIELD), this.getModel().getValue(RETURN_VALUE))) {
                this.getModel().setValue(RETURN_VALUE, null);
            }
            if (!Objects.equals(ColumnTypeEnum.FIXED_COLUMN.getCode(), dataEntity.getInt(TYPE_FIELD))) {
                continue;
            }
            // A fixed-column row that is still the parent of another row blocks the deletion, so
            // child rows must be removed before their dimension row.
            if (Arrays.stream(dataEntitys).anyMatch(t -> Objects.equals(t.get(PARENT_FIELD), dataEntity.get(NUMBER_FIELD)))) {
                this.getView().showTipNotification(ResManager.loadKDString("移除主实体之前请先移除下方子节点。", "DatasetConditionPlugin_1", "epm-far-formplugin"));
                e.setCancel(true);
                return;
            }
        }

    }

    /**
     * Hook for subclasses; click uses its result directly, so a subclass whose isDim can be true
     * must return a list here.
     */
    protected List<DimensionInfo> getDimList(Long modelId) {
        return null;
    }

    @Override
    public void click(EventObject evt) {
        if (!isCurPlugin()) {
            return;
        }
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case CONDITION_FIELD:
                // 是维度
                EntryGrid grid = this.getControl("entryentity");
                // Uses the first selected row, so a row must be selected when the condition field
                // is clicked.
                int index = grid.getSelectRows()[0];
                DynamicObject dataEntity = grid.getEntryData().getDataEntitys()[index];
                // Dimension rows open the member picker pre-filled from the current condition;
                // other rows open the free-text condition form.
                if (isDim(dataEntity.getInt(TYPE_FIELD), dataEntity.getString(PARENT_FIELD))) {
                    List<DimensionInfo> dimList = getDimList(LongUtil.toLong(this.getModel().getValue(MODEL_SELECT)));
                    // The SourceEntity row picks members of the "Entity" dimension; other rows
                    // look up the dimension whose number equals the row number, and a missing
                    // dimension raises a business error.
                    if ("SourceEntity".equals(dataEntity.getString(NUMBER_FIELD))) {
                        Optional<DimensionInfo> first = dimList.stream().filter(t -> StringUtils.equals("Entity", t.getNumber())).findFirst();
                        if (first.isPresent()) {
                            DimensionInfo dim = first.get();
                            openMutiF7(buildF7Member(dataEntity.getString(CONDITION_FIELD)), dim, index);
                        } else {
                            throw new KDBizException(ResManager.loadKDString("找不到该维度。", "AbsDatasetPopEditPlugin_0", "epm-far-formplugin"));
                        }
                    } else {
                        Optional<DimensionInfo> first = dimList.stream().filter(t -> StringUtils.equals(dataEntity.getString(NUMBER_FIELD), t.getNumber())).findFirst();
                        if (first.isPresent()) {
                            DimensionInfo dim = first.get();
                            openMutiF7(buildF7Member(dataEntity.getString(CONDITION_FIELD)), dim, index);
                        } else {
                            throw new KDBizException(ResManager.loadKDString("找不到该维度。", "AbsDatasetPopEditPlugin_0", "epm-far-formplugin"));
                        }
                    }

                } else {
                    Object value = this.getModel().getValue(CONDITION_FIELD, index);
                    openConditionForm(index, dataEntity.getString(NAME_FIELD), Objects.toString(value, null));
                }
                break;
            case BTN_PREVIEW:
                DatasetServiceHelper.openPreviewPage(this.getView(), this, buildDatasetDto());
                break;
            case BTN_OK:
                DatasetDto dto = buildDatasetDto();
                // When the DTO is not marked for saving, its JSON is returned to the parent and
                // nothing is persisted. Otherwise conditions and the DTO are validated, then the
                // dataset is edited or, for a new one, its number is checked before it is added.
                if (!dto.isSave()) {
                    this.getView().setReturnData(SerializationUtils.toJsonString(dto));
                    this.getView().returnDataToParent(SerializationUtils.toJsonString(dto));
                    this.getView().close();
                } else {
                    DatasetUtil.checkCondition(dto);
                    DatasetCheckUtil.valid(dto, LongUtil.isValidLong(dto.getExtendsModelId()));
                    OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
                    if (OperationStatus.EDIT.equals(operationStatus)) {
                        DatasetServiceHelper.editDataset(dto, this.getModel());
                    } else {
                        DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), getDMModelId(), 0L);
                        DatasetServiceHelper.addDataset(dto, this.getModel());
                    }
                    this.getView().close();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Default says no row is a dimension, so in this base every condition opens the condition form
     * and addEntity locks every param cell.
     */
    protected boolean isDim(Object type, String parent) {
        return Boolean.FALSE;
    }

    /**
     * Parses a condition such as "A,B.x" into maps with "number" and "range" keys for the member
     * picker. A blank condition gives an empty list.
     */
    private List<Map<String, String>> buildF7Member(String condition) {
        if (StringUtils.isBlank(condition)) {
            return Collections.emptyList();
        }
        List<Map<String, String>> returnList = Lists.newArrayListWithExpectedSize(16);
        // 格式：成员编码[.层级],成员编码[.层级],...
        String[] split = condition.split(",");
        for (String s : split) {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
            // Only the text after the last dot is tried as a range.
            if (s.contains(".")) {
                int i = s.lastIndexOf(".");
                String member = s.substring(0, i);
                String range = s.substring(i + 1);
                // A suffix that is not a known range number is kept as part of the member number
                // with the default range, so numbers containing dots stay whole. A known suffix
                // whose RangeEnum lookup returns null leaves the map without a "range" key.
                if (DatasetExpressionHelper.RANGE_NUMBER_SET.contains(range)) {
                    // 有层级
                    map.put("number", member);
                    RangeEnum rangeByNumber = RangeEnum.getRangeByNumber(range);
                    if (Objects.nonNull(rangeByNumber)) {
                        map.put("range", rangeByNumber.getValue() + "");
                    }
                } else {
                    map.put("number", s);
                    map.put("range", RangeEnum.VALUE_10.getValue() + "");
                }
            } else {
                map.put("number", s);
                map.put("range", RangeEnum.VALUE_10.getValue() + "");//默认明细
            }
            returnList.add(map);
        }
        return returnList;
    }

    /**
     * Hook for subclasses; closedCallBack handles the result only if the callback action id starts
     * with F7_KEY and ends with "_<row index>".
     */
    protected void openMutiF7(List<Map<String, String>> memberNumbers, DimensionInfo dim, Integer index) {
    }

    /**
     * Strips the operator prefix, for example ">=5" gives "5". An operator with no value, such as
     * ">=", raises a business error naming it.
     */
    private String getValueWithOutCondition(String s, String qcp) {
        if (s.length() <= qcp.length()) {
            throw new KDBizException(String.format(ResManager.loadKDString("'%s'条件请设置具体值。", "DatasetConditionPlugin_0", "epm-far-formplugin"), s));
        }
        return s.substring(qcp.length());
    }

    // 条件格式：=x,>=x,<=x,>x,<x,%x，其余值合并为 in 条件
    protected List<DatasetFilterVo> buildFilter(String condition) {
        // Example: "A,>=10,B,%x" gives [(">=","10"), ("like","x"), ("in","A;B")]; the values
        // without an operator are joined by ";" into one "in" filter placed last.
        List<DatasetFilterVo> returnList = Lists.newArrayListWithExpectedSize(16);
        String[] split = condition.split(",");
        StringBuilder inBuilder = new StringBuilder();
        for (String s : split) {
            // Order matters: ">=" and "<=" are tested before ">" and "<", otherwise ">=5" would be
            // read as ">" with value "=5".
            if (s.startsWith("=")) {
                String value = getValueWithOutCondition(s, "=");
                returnList.add(new DatasetFilterVo("=", value));
            } else if (s.startsWith(">=")) {
                String value = getValueWithOutCondition(s, ">=");
                returnList.add(new DatasetFilterVo(">=", value));
            } else if (s.startsWith("<=")) {
                String value = getValueWithOutCondition(s, "<=");
                returnList.add(new DatasetFilterVo("<=", value));
            } else if (s.startsWith(">")) {
                String value = getValueWithOutCondition(s, ">");
                returnList.add(new DatasetFilterVo(">", value));
            } else if (s.startsWith("<")) {
                String value = getValueWithOutCondition(s, "<");
                returnList.add(new DatasetFilterVo("<", value));
            } else if (s.startsWith("%")) {
                String value = getValueWithOutCondition(s, "%");
                returnList.add(new DatasetFilterVo("like", value));
            } else {
                inBuilder.append(s).append(";");
            }
        }
        // An empty condition splits into one empty item, leaving ";" in the builder, which is not
        // blank, so an "in" filter with an empty value is added.
        if (StringUtils.isNotBlank(inBuilder)) {
            returnList.add(new DatasetFilterVo("in", inBuilder.substring(0, inBuilder.length() - 1)));
        }
        return returnList;
    }

    /**
     * Starts from the DTO in the custom parameters, so fields the form does not show are kept,
     * then overlays the form values and lets the subclass hook add the rest.
     */
    private DatasetDto buildDatasetDto() {
        DatasetDto dto = getDto();
        IDataModel model = this.getModel();
        dto.setName(model.getValue("name"));
        dto.setNumber((String) model.getValue("number"));
        dto.setPermClassId(LongUtil.toLong(model.getValue(PERM_CLASS_ID)));
        dto.setDataSrcType((String) model.getValue(SOURCE_FROM));
        if (Objects.nonNull(model.getValue("name"))) {
            dto.setNameStr(model.getValue("name").toString());
        }
        // Only single-valued datasets take the default value and the return-value field.
        if (isSingle(dto)) {
            dto.setDefValue((String) model.getValue(DEF_VALUE_FIELD));
            dto.setValue((String) model.getValue(RETURN_VALUE));
            dto.setType(DataSetTypeEnum.SINGLE_VALUED.getType());
        }
        buildDatasetDto(dto);
        return dto;
    }

    protected void buildDatasetDto(DatasetDto dto) {
    }

    /**
     * Deserializes the custom parameter anew on each call, so changes to a returned instance are
     * not seen by later calls.
     */
    protected DatasetDto getDto() {
        String formCustomParam = (String) this.getFormCustomParam(DATASET_DTO);
        DatasetDto dto = SerializationUtils.fromJsonString(formCustomParam, DatasetDto.class);
        // 从数据中取出模板及区域
        if (StringUtils.isNotEmpty(dto.getData())) {
            DatasetDataVo datasetDataVo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>() {
            }, new Feature[0]);
            if (Objects.nonNull(datasetDataVo.getTemplate())) {
                dto.setTemplateId(datasetDataVo.getTemplate().getTemplateId());
                dto.setArea(datasetDataVo.getTemplate().getArea());
            }
        }
        return dto;
    }

    /**
     * Fills the query-type combo: DEFAULT always, EXTEND for merge-model and template sources, and
     * TEMPLATE as well when the dataset is not single-valued.
     */
    protected void initTypeComboEdit(String datasetSrcType) {
        ComboEdit comboEdit = (ComboEdit) this.getControl(TYPE_SELECT);
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(3);
        items.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.DEFAULT.getName()), DatasetModelTypeEnum.DEFAULT.getIndex()));
        // 合并模型、合并模型内模板显示 按特征查询
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(datasetSrcType) || DataSrcTypeEnum.CM_TEMPLATE.getType().equals(datasetSrcType)) {
            items.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.EXTEND.getName()), DatasetModelTypeEnum.EXTEND.getIndex()));
            // 单值数据集不提供按模板查询
            if (!isSingle(getDto())) {
                items.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.TEMPLATE.getName()), DatasetModelTypeEnum.TEMPLATE.getIndex()));
            }
        }
        comboEdit.setComboItems(items);
    }

    /**
     * Offers three sources (merge model, report model and metadata); the dto argument is not read.
     */
    private void buildSourceComboEdit(DatasetDto dto) {
        ComboEdit comboEdit = (ComboEdit) this.getControl(SOURCE_FROM);
        List<ComboItem> items = new ArrayList<>(16);
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.MERGE_MODEL.getName()), DataSrcTypeEnum.MERGE_MODEL.getType()));
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.RPT_MODEL.getName()), DataSrcTypeEnum.RPT_MODEL.getType()));
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.ISC_METADATA.getName()), DataSrcTypeEnum.ISC_METADATA.getType()));
        comboEdit.setComboItems(items);
    }


    /**
     * Labels each model as "<shownumber> <name>" with its id as the value; an empty list leaves
     * the combo with no items.
     */
    protected void buildModelComboEdit(List<DynamicObject> models) {
        ComboEdit comboEdit = (ComboEdit) this.getControl(MODEL_SELECT);
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(models.size());

        if (CollectionUtils.isEmpty(models)) {
            comboEdit.setComboItems(items);
            return;
        }
        models.forEach(dynamicObject -> {
            items.add(new ComboItem(new LocaleString(dynamicObject.getString(SHOW_NUMBER) + " " + dynamicObject.getString("name")), dynamicObject.getString("id")));
        });
        comboEdit.setComboItems(items);
    }


    /**
     * 加载维度树
     *
     * @param dimInfoList
     * @param extendsList
     * @param propertyDys
     * @return
     */
    protected List<TreeNode> initTreeNode(List<DimensionInfo> dimInfoList, List<Tuple<String, String, String>> extendsList, List<DynamicObject> propertyDys) {
        TreeView tree = this.getView().getControl(TREEVIEW_AP);
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setId("root");
        root.setDisabled(true);
        tree.addNode(root);
        List<TreeNode> allTreeNodeList = Lists.newArrayListWithExpectedSize(10);
        // 节点全量，用于点击节点
        Map<String, Map<String, String>> treeMap = Maps.newHashMapWithExpectedSize(16);
        for (DimensionInfo dimInfo : dimInfoList) {
            List<TreeNode> treeNodeList = createDimensionNode(dimInfo, propertyDys, root, treeMap);
            allTreeNodeList.addAll(treeNodeList);
        }
        // 扩展列
        if (CollectionUtils.isNotEmpty(extendsList)) {
            // 特征维度
            DimensionInfo seDimensionInfo = SEUtils.getSEDimensionInfo();
            // The dimension from SEUtils.getSEDimensionInfo gets an empty property collection, so
            // only its name and number children are created.
            List<TreeNode> dimensionNode = createDimensionNode(seDimensionInfo, new DynamicObjectCollection(), root, treeMap);
            allTreeNodeList.addAll(dimensionNode);
            // 扩展字段
            List<TreeNode> extendNode = createExtendNode(extendsList, root, treeMap);
            allTreeNodeList.addAll(extendNode);
        }
        tree.addNode(root);
        tree.updateNode(root);
        tree.expand(ROOT);
        // treeMap - 用于点击行
        this.getPageCache().put(TREE_MAP, JSON.toJSONString(treeMap));
        return allTreeNodeList;
    }

    // 扩展列
    private List<TreeNode> createExtendNode(List<Tuple<String, String, String>> extendsList, TreeNode root, Map<String, Map<String, String>> treeMap) {
        List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(extendsList.size());
        extendsList.forEach(tuple -> {
            String number = tuple.p1;
            String name = tuple.p2;
            String type = tuple.p3;
            String coin = NUMTYPE;
            // Only the type "text" gets the text icon; any other type gets the numeric icon.
            if ("text".equals(type)) {
                coin = TEXTTYPE;
            }
            TreeNode extendChildNode = new TreeNode();
            extendChildNode.setId(number);
            extendChildNode.setText(name);
            extendChildNode.setIcon(coin);
            extendChildNode.setParentid(EXTEND);
            treeMap.put(number, buildTreeMap(number, name, ColumnTypeEnum.MEASURE.getCode(), ROOT));
            treeNodeList.add(extendChildNode);
            root.addChild(extendChildNode);
        });
        return treeNodeList;
    }

    /**
     * Adds one dimension node with fixed "name" and "number" children and one child for each
     * member property of that dimension, and records each node in treeMap.
     */
    private List<TreeNode> createDimensionNode(DimensionInfo dimInfo, List<DynamicObject> memberProperties, TreeNode root, Map<String, Map<String, String>> treeMap) {
        //父节点
        String dimName = dimInfo.getName();
        String dimShortNumber = dimInfo.getShortNumber();
        List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(10);
        TreeNode dimensionNode = BCMTreeUtils.createTreeNode(dimInfo.getNumber(), dimName, dimShortNumber, ROOT);
        // The dimension's own entry has parent ROOT, which is the parent its row gets when a child
        // of it is clicked.
        treeMap.put(dimInfo.getNumber(), buildTreeMap(dimInfo.getNumber(), dimName, ColumnTypeEnum.FIXED_COLUMN.getCode(), ROOT));
        dimensionNode.setIcon(TEXTTYPE);
        treeNodeList.add(dimensionNode);
        //name节点
        String localName = ResManager.loadKDString("名称", "DataSetDisplayPlugin_4", "epm-far-formplugin");
        String dimNumber = dimInfo.getNumber();
        // Example: number "name" under dimension "Account" with column type t gives node id
        // "name@Account@t", unique across dimensions.
        String nameId = generateCustomTreeNodeId("name", dimNumber, ColumnTypeEnum.FIXED_COLUMN.getCode());
        TreeNode dimensionChildNmaeNode = BCMTreeUtils.createTreeNode(nameId, localName, dimShortNumber + MEMBERNAME, dimNumber);
        // The map keeps the plain "name" as the row number with the dimension as parent, so
        // addEntity tells the name rows of different dimensions apart by parent.
        treeMap.put(nameId, buildTreeMap("name", localName, ColumnTypeEnum.FIXED_COLUMN.getCode(), dimInfo.getNumber()));
        dimensionChildNmaeNode.setIcon(TEXTTYPE);
        treeNodeList.add(dimensionChildNmaeNode);
        dimensionNode.addChild(dimensionChildNmaeNode);
        //number节点
        String localNumber = ResManager.loadKDString("编码", "DataSetDisplayPlugin_3", "epm-far-formplugin");
        String numberId = generateCustomTreeNodeId("number", dimNumber, ColumnTypeEnum.FIXED_COLUMN.getCode());
        TreeNode dimensionChildNumberNode = BCMTreeUtils.createTreeNode(numberId, localNumber, dimShortNumber + MEMBERNUMBER, dimNumber);
        treeMap.put(numberId, buildTreeMap("number", localNumber, ColumnTypeEnum.FIXED_COLUMN.getCode(), dimInfo.getNumber()));
        dimensionChildNumberNode.setIcon(TEXTTYPE);
        treeNodeList.add(dimensionChildNumberNode);
        dimensionNode.addChild(dimensionChildNumberNode);
        //生成成员属性子节点
        memberProperties.forEach(memberProperty -> {
            String curDimNumber = memberProperty.getString("dimension.number");
            // Properties of other dimensions are skipped; each property must carry a dimension
            // number, since equals is called on it.
            if (curDimNumber.equals(dimNumber)) {
                String name = memberProperty.getString("name");
                String number = memberProperty.getString("number");
                // Unlike the name and number children, an attribute's map entry uses the full
                // custom id as its row number.
                String customId = generateCustomTreeNodeId(number, dimNumber, ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode());
                TreeNode memberPropertyNode = BCMTreeUtils.createTreeNode(customId, ResManager.loadKDString("自定义属性 - %s", "DataSetDisplayPlugin_6", "epm-far-formplugin", name), dimShortNumber + CUSTOM, dimNumber);
                memberPropertyNode.setIcon(TEXTTYPE);
                treeMap.put(customId, buildTreeMap(customId, ResManager.loadKDString("自定义属性 - %s", "DataSetDisplayPlugin_6", "epm-far-formplugin", name), ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode(), dimInfo.getNumber()));
                treeNodeList.add(memberPropertyNode);
                dimensionNode.addChild(memberPropertyNode);
            }
        });
        root.addChild(dimensionNode);
        return treeNodeList;
    }

    /**
     * Converts the int column type to text so every map value is a String.
     */
    protected Map<String, String> buildTreeMap(String number, String name, int type, String parent) {
        return buildTreeMap(number, name, type + "", parent);
    }

    /**
     * Builds the four-key node record (number, name, type, parent) that treeNodeClick reads back.
     */
    protected Map<String, String> buildTreeMap(String number, String name, String type, String parent) {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(4);
        map.put("number", number);
        map.put("name", name);
        map.put("type", type);
        map.put(PARENT_FIELD, parent);
        return map;
    }

    protected void clearEntity() {
        this.getModel().deleteEntryData("entryentity");
    }

    protected void clearTree() {
        TreeView tree = this.getView().getControl(TREEVIEW_AP);
        tree.deleteAllNodes();
    }

    protected void clearValue(String... params) {
        for (String param : params) {
            this.getModel().setValue(param, null);
        }
    }

    /**
     * 添加节点 以编码和父节点为判断依据
     *
     * @param number
     * @param name
     * @param parent
     */
    protected void addEntity(String number, String name, String parent, String parentName, String columnType, String condition, boolean showColumn, String param) {
        addEntity(number, name, parent, parentName, columnType, condition, showColumn, param, true);
    }

    /**
     * Appends one grid row unless a row with the same number and parent already exists.
     */
    protected void addEntity(String number, String name, String parent, String parentName, String columnType, String condition, boolean showColumn, String param, boolean isEnable) {
        EntryGrid entryEntity = this.getControl("entryentity");
        DynamicObject[] dataEntitys = entryEntity.getEntryData().getDataEntitys();
        if (Arrays.stream(dataEntitys).anyMatch(t -> Objects.equals(t.getString(NUMBER_FIELD), number) && Objects.equals(t.getString(PARENT_FIELD), parent))) {
            return;
        }
        this.getModel().createNewEntryRow("entryentity");
        // Values are written at the old row count, the index the newly appended row is expected to
        // take.
        this.getModel().setValue(NUMBER_FIELD, number, dataEntitys.length);
        if (StringUtils.isNotBlank(parentName)) {
            // With a parent name the row is named "<parent>-<name>", for example "Account-名称".
            String curName = parentName + "-" + name;
            this.getModel().setValue(NAME_FIELD, curName, dataEntitys.length);
        } else {
            this.getModel().setValue(NAME_FIELD, name, dataEntitys.length);
        }
        this.getModel().setValue(PARENT_FIELD, parent, dataEntitys.length);
        this.getModel().setValue(TYPE_FIELD, columnType, dataEntitys.length);
        this.getModel().setValue(CONDITION_FIELD, condition, dataEntitys.length);
        this.getModel().setValue(SHOW_FIELD, showColumn, dataEntitys.length);
        this.getModel().setValue(PARAM_FIELD, param, dataEntitys.length);
        // The param cell is locked for non-dimension rows and for the SourceEntity row.
        if (!isDim(columnType, parent) || "SourceEntity".equals(number)) {
            this.getView().setEnable(false, dataEntitys.length, new String[]{PARAM_FIELD});
        }
        // A disabled row also locks the condition cell.
        if (!isEnable) {
            this.getView().setEnable(false, dataEntitys.length, new String[]{PARAM_FIELD});
            this.getView().setEnable(false, dataEntitys.length, new String[]{CONDITION_FIELD});
        }
    }

    /**
     * Opens the condition form modally with the current condition and the row name; the
     * "fidm_dataset_pop_<index>" action id lets closedCallBack find the row again.
     */
    protected void openConditionForm(Integer index, String name, String condition) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fidm_dataset_condition");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam(CONDITION_FIELD, condition);
        fsp.setCustomParam("name", name);
        fsp.setCloseCallBack(new CloseCallBack(this, "fidm_dataset_pop_" + index));
        this.getView().showForm(fsp);
    }

    /**
     * 生成自定义属性节点id
     *
     * @param number 编码
     * @param source 来源维度
     * @param type   列属性
     * @return
     */
    protected String generateCustomTreeNodeId(String number, String source, Integer type) {
        StringBuilder generateRule = new StringBuilder();
        generateRule.append(number);
        generateRule.append(SPLITSYMBOL);
        generateRule.append(source);
        generateRule.append(SPLITSYMBOL);
        generateRule.append(type);
        return generateRule.toString();
    }

    /**
     * 来源不同，效果不同
     *
     * @param typeEnum
     */
    protected void paramHandler(DataSrcTypeEnum typeEnum) {
        if (DataSrcTypeEnum.ISC_METADATA == typeEnum) {
            this.getView().setVisible(false, new String[]{PARAM_FIELD});
        } else {
            this.getView().setVisible(true, new String[]{PARAM_FIELD});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!isCurPlugin()) {
            return;
        }
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        Object value = this.getModel().getValue(propertyName);
        switch (propertyName) {
            // Rows and tree nodes belong to the previous source, so both are cleared when the
            // source changes.
            case SOURCE_FROM:
                this.clearEntity();
                this.clearTree();
                break;
            case PARAM_FIELD:
                // Setting a param clears the changed row's condition, since the two are
                // exclusive.
                for (int i = 0; i < e.getChangeSet().length; i++) {
                    if (!StringUtils.isBlank(e.getChangeSet()[i].getNewValue())) {
                        this.getModel().setValue(CONDITION_FIELD, null, e.getChangeSet()[i].getRowIndex());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decides whether this subclass owns the current source. The merge plugin handles merge-model,
     * report-model and CM_TEMPLATE, the metadata plugin handles metadata, the EB plugin handles
     * EB_MODEL, and any other class always returns false.
     */
    protected boolean isCurPlugin() {
        String value = (String) this.getModel().getValue(SOURCE_FROM);
        if (this instanceof DatasetPopMergePlugin) {
            return DataSrcTypeEnum.MERGE_MODEL.getType().equals(value) || DataSrcTypeEnum.RPT_MODEL.getType().equals(value)
                    || DataSrcTypeEnum.CM_TEMPLATE.getType().equals(value);
        } else if (this instanceof DatasetPopMetadataPlugin) {
            return DataSrcTypeEnum.ISC_METADATA.getType().equals(value);
        } else if (this instanceof DatasetPopEbPlugin) {
            return DataSrcTypeEnum.EB_MODEL.getType().equals(value);
        }
        return false;
    }
}
