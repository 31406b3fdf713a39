/*
 * Runs the dataset pop-up editor for consolidation and report models. It fills the model, type,
 * template, area and extension selectors, builds a grid of dimension, attribute and measure rows,
 * and turns that grid back into a DatasetDto. The type selector picks one of three paths: the
 * default tree, an extension model, or a whole-template fetch. propertyChanged sends each selector
 * change to the matching afterXxxSelect method, which rebuilds the tree, combo items and rows.
 * afterCreateNewData replays a saved dto through the same methods and parses its expression and
 * JSON data back into rows, while buildDatasetDto walks the rows and writes expression, group-by,
 * value and data, with state shared through page-cache keys such as treeMap, ignoreColumn,
 * pageDim, hideDim and extendsList.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.f7.BCMF7Helper;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetTemplateVo;
import kd.epm.far.business.common.dataset.dto.SourceEntityVo;
import kd.epm.far.business.common.dataset.util.DatasetDimService;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;

import org.apache.commons.collections.CollectionUtils;

public class DatasetPopMergePlugin extends AbsDatasetPopEditPlugin {

    /**
     * Used for every extension-model lookup in this class: the extension model list, its dimension
     * sets and its field tuples.
     */
    public DatasetDimService fidmDimService = new DatasetDimService();
    /**
     * 默认必须添加的维度
     */
    private List<DimTypesEnum> defaultEnum = Lists.newArrayList(DimTypesEnum.ENTITY, DimTypesEnum.YEAR,
            DimTypesEnum.PERIOD, DimTypesEnum.SCENARIO, DimTypesEnum.CURRENCY);

    /**
     * Opens the multi-select member picker for dim, scoped to the model held in modelselect. The
     * callback id carries the grid row index, so index 3 gives the action id "mutiF7_3".
     */
    @Override
    protected void openMutiF7(List<Map<String, String>> memberNumbers, DimensionInfo dim, Integer index) {
        CloseCallBack closeCallBack = new CloseCallBack(this, "mutiF7_" + index);
        BCMF7Helper.openMutilF7(this, LongUtil.toLong(getModel().getValue("modelselect")), dim, memberNumbers,
                closeCallBack, true, false);
    }

    /**
     * 构建报表模型、表模板拓展模型、表达式
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The base class runs first, then commonAfterCreate returns the saved dto. Both calls
        // happen before the isCurPlugin check, so the shared setup runs even when this plugin is
        // not the active one.
        super.afterCreateNewData(e);
        DatasetDto dto = commonAfterCreate();
        if (!isCurPlugin()) {
            return;
        }
        // The saved source id must be one of the models the strategy reports as usable; otherwise
        // the method returns and the form stays empty instead of showing a model the combo cannot
        // hold.
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
        List<DynamicObject> useModels = ModelStrategy.getStrategy(modelType).getUseModels();
        if (CollectionUtils.isEmpty(useModels) || useModels.stream().noneMatch(t -> dto.getDataSrcId().equals(t.getLong("id")))) {
            return;
        }
        // Combo items are filled before modelselect is set, so the saved id matches an existing
        // item.
        buildModelComboEdit(useModels);
        getModel().setValue("modelselect", dto.getDataSrcId());
        initTypeComboEdit(dto.getDataSrcType());
        // buildByType runs afterTypeSelect, which clears the grid, so all rows are added after
        // this call.
        buildByType(dto);
        // Only the id that is valid takes effect: afterTemplateSelect and afterExtendSelect both
        // return at once on an invalid id.
        afterTemplateSelect(dto.getTemplateId());
        afterExtendSelect(dto.getExtendsModelId());
        // A saved area means whole-template fetch. Rows are rebuilt from the area and the saved
        // expression, and hidden columns come from the stored data JSON when there is any;
        // otherwise buildEntity rebuilds rows from expression and data.
        getModel().setValue("areaselect", dto.getArea());
        if (StringUtils.isNotBlank(dto.getArea())) {
            Set<String> hideColumns = Sets.newHashSetWithExpectedSize(16);
            if (StringUtils.isNotBlank(dto.getData())) {
                DatasetDataVo datasetDataVo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>() {
                });
                hideColumns = datasetDataVo.getHideColumns();
            }
            afterAreaSelect(dto.getArea(), dto.getExpression(), hideColumns);
        } else {
            buildEntity(dto);
        }
        // The group-by checkbox is ticked exactly when the saved dto had a non-blank group-by
        // string.
        getModel().setValue("groupbyfield", StringUtils.isNotBlank(dto.getGroupBy()));
        // Visibility is applied last because it reads typeselect and extendselect, which are only
        // set above.
        setVisibleBySourceFrom();
    }

    /**
     * 构建模型类型（默认、拓展、模板取数）
     */
    private void buildByType(DatasetDto dto) {
        // A valid template id wins over a valid extension id. For example, a dto with both set is
        // shown as TEMPLATE, and one with neither set is shown as DEFAULT.
        DatasetModelTypeEnum type = DatasetModelTypeEnum.DEFAULT;
        if (LongUtil.isvalidLong(dto.getTemplateId())) {
            type = DatasetModelTypeEnum.TEMPLATE;
        } else if (LongUtil.isvalidLong(dto.getExtendsModelId())) {
            type = DatasetModelTypeEnum.EXTEND;
        }
        getModel().setValue("typeselect", type.getIndex());
        // afterTypeSelect clears the grid, and for EXTEND it rebuilds the extension combo and
        // nulls extendselect. The saved template and extension ids are therefore written only
        // after it has run.
        afterTypeSelect(type, dto.getDataSrcId());
        getModel().setValue("templateselect", dto.getTemplateId());
        getModel().setValue("extendselect", dto.getExtendsModelId());
    }

    @Override
    protected void setVisibleBySourceFrom() {
        // Model and type selectors are always shown. Single-valued datasets add the single panel,
        // and also the return-value field once an extension is chosen; other datasets add the
        // multi panel.
        IDataModel model = this.getModel();
        Set<String> showSet = Sets.newHashSet("modelselect", "typeselect");
        if (isSingle(getDto())) {
            showSet.add("singleflex");
            if (LongUtil.isvalidLong(model.getValue("extendselect"))) {
                //显示返回值
                showSet.add("returnvalue");
            }
        } else {
            showSet.add("mutiflex");
        }
        // With no type selected the method returns before calling the base class, so no visibility
        // change is applied at all.
        Object value = model.getValue("typeselect");
        if (Objects.isNull(value)) {
            return;
        }
        if (DatasetModelTypeEnum.DEFAULT.getIndex().equals(value.toString())) {
            showSet.add("treeviewap");
            showSet.add("groupbyfield");
        }
        if (DatasetModelTypeEnum.EXTEND.getIndex().equals(value.toString())) {
            //显示拓展模型
            showSet.add("treeviewap");
            showSet.add("extendselect");
            showSet.add("groupbyfield");
        }
        if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(value.toString())) {
            //显示模板
            showSet.add("templateselect");
            //范围
            showSet.add("areaselect");
        }
        // The base class receives the complete set of controls to show for the current type.
        super.setVisibleBySourceFrom(showSet);
    }

    /**
     * 构建单元格
     */
    protected void buildEntity(DatasetDto dto) {
        // An empty vo stands in when there is no saved data, so hidden columns, source entity and
        // columns are read the same way in both cases.
        DatasetDataVo datasetDataVo = new DatasetDataVo();
        if (StringUtils.isNotBlank(dto.getData())) {
            datasetDataVo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>() {
            });
        }
        Set<String> hideColumns = datasetDataVo.getHideColumns();
        // Dimensions are keyed by short number for parsing the expression and by number for naming
        // attribute sources; Collectors.toMap throws if two dimensions share a key.
        List<DimensionInfo> dimList = getDimList(dto.getDataSrcId());
        Map<String, DimensionInfo> shortMap = dimList.stream()
                .collect(Collectors.toMap(DimensionInfo::getShortNumber, Function.identity()));
        Map<String, String> numberMap = dimList.stream()
                .collect(Collectors.toMap(DimensionInfo::getNumber, DimensionInfo::getName));

        if (StringUtils.isNotBlank(dto.getExpression())) {
            // The expression is a comma list of "short.members" entries. For example "X.{a;b}"
            // becomes dimension X with members "a,b"; the braces are stripped and ";" goes back to
            // ",".
            String[] split = dto.getExpression().split(",");

            for (String dimAndNumber : split) {
                // Only the first dot splits the entry, so member text after it may itself contain
                // dots.
                int i = dimAndNumber.indexOf('.');
                String dim = dimAndNumber.substring(0, i);
                String members = dimAndNumber.substring(i + 1);
                members = members.replace(";", ",");
                members = members.replace("{", "");
                members = members.replace("}", "");
                DimensionInfo info = shortMap.get(dim);
                // A root dimension row stays visible unless its dimension number appears in the
                // saved hidden set.
                boolean showColumns = CollectionUtils.isEmpty(hideColumns) || !hideColumns.contains(info.getNumber());
                // Member text found in DatasetSpecialVarHelper.params is passed as the row's
                // parameter. Any other text is passed as its condition, so each row has at most
                // one of the two.
                if (DatasetSpecialVarHelper.params.contains(members)) {
                    this.addEntity(info.getNumber(), info.getName(), "root", null,
                            ColumnTypeEnum.FIXED_COLUMN.getCode() + "", null, showColumns, members);
                } else {
                    this.addEntity(info.getNumber(), info.getName(), "root", null,
                            ColumnTypeEnum.FIXED_COLUMN.getCode() + "", members, showColumns, null);
                }

            }
        }
        // A saved source-organization block adds a fixed root row whether or not it holds members.
        SourceEntityVo sourceEntityVo = datasetDataVo.getSourceEntityVo();

        if (sourceEntityVo != null) {
            // The orgs list is replaced by the saved source-organization members so that
            // buildDatasetDto writes them back unchanged.
            orgs.clear();
            orgs.addAll(sourceEntityVo.getMembers() == null ? new ArrayList<>() : sourceEntityVo.getMembers());
            // 来源组织
            DimensionInfo info = SEUtils.getSEDimensionInfo();
            // The source-organization row uses the same hidden test as dimension rows, keyed by
            // the number from SEUtils.getSEDimensionInfo.
            boolean showColumns = CollectionUtils.isEmpty(hideColumns) || !hideColumns.contains(info.getNumber());
            if (sourceEntityVo.getMembers() != null && !sourceEntityVo.getMembers().isEmpty()) {
                List<DimMemberInfo> members = sourceEntityVo.getMembers();
                // The saved members are turned into the row's condition text through
                // SEUtils.getSEMsByPop; with no members the row gets no condition.
                String seMsByPop = SEUtils.getSEMsByPop(members);
                this.addEntity(info.getNumber(), info.getName(), "root", null,
                        ColumnTypeEnum.FIXED_COLUMN.getCode() + "", seMsByPop, showColumns, null);
            } else {
                this.addEntity(info.getNumber(), info.getName(), "root", null,
                        ColumnTypeEnum.FIXED_COLUMN.getCode() + "", null, showColumns, null);
            }
        }
        // Saved attribute, measure and non-root fixed columns come next. Without any, only
        // dimension and source rows exist.
        List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
        if (CollectionUtils.isEmpty(columns)) {
            return;
        }
        for (DatasetPropertyVo column : columns) {
            // The hide key is rebuilt to match the one buildDatasetProperty writes. Attribute "c"
            // under source "D" gives "D-Property-c", another type gives "D-c", and a column with
            // no source uses "root".
            String hideParent = column.getSource() == null ? "root" : column.getSource();
            String hideKey = Objects.equals(column.getType(), ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode())
                    ? hideParent + "-Property-" + column.getNumber()
                    : hideParent + "-" + column.getNumber();
            boolean showColumns = CollectionUtils.isEmpty(hideColumns) || !hideColumns.contains(hideKey);
            String condition = buildCondition(column.getFilters());
            // The parent label is the source dimension's name, or empty when the source is not a
            // dimension. A "SourceEntity" source takes the localized source-organization label
            // instead.
            String name = numberMap.getOrDefault(column.getSource(), "");
            if ("SourceEntity".equals(column.getSource())) {
                name = ResManager.loadKDString("来源组织", "SourceEntity", "epm-far-business");
            }
            if (Objects.equals(column.getType(), ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode())) {
                // Attribute rows are keyed by a tree node id built from number, source and type,
                // not by the bare number, so attributes of different dimensions do not collide.
                String number = this.generateCustomTreeNodeId(column.getNumber(), column.getSource(), column.getType());
                this.addEntity(number, column.getName(), column.getSource(), name, column.getType().toString(), condition,
                        showColumns, null);
            } else {
                this.addEntity(column.getNumber(), column.getName(), column.getSource(), name,
                        column.getType().toString(), condition, showColumns, null);
            }
        }
    }

    /**
     * 结构树 删除
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // A deleted row may have been the selected return value, so the return-value items and
        // value are rebuilt.
        if (!isCurPlugin()) {
            return;
        }
        buildReturnValueCombo();
    }

    @Override
    protected boolean isDim(Object type, String parent) {
        if (!Objects.equals(ColumnTypeEnum.FIXED_COLUMN.getCode(), Integer.valueOf(type.toString()))) {
            return Boolean.FALSE;
        }
        return "root".equals(parent);
    }

    /**
     * 构建 DatasetDto 对象
     *
     * @param dto dto
     */
    @Override
    protected void buildDatasetDto(DatasetDto dto) {
        // 获取模型
        IDataModel model = getModel();
        // The model must be chosen before anything else is read; an invalid id throws a business
        // exception.
        Object modelId = model.getValue("modelselect");
        if (!LongUtil.isvalidLong(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "epm-far-formplugin"));
        }
        dto.setDataSrcId(LongUtil.toLong(modelId));
        // 获取表格
        EntryGrid grid = this.getControl("entryentity");
        // 初始化 expression
        StringBuilder sb = new StringBuilder();
        StringBuilder groupSb = new StringBuilder();
        StringBuilder moneySb = new StringBuilder();

        // Grid rows hold dimension numbers, while the expression and group-by use short numbers,
        // so this map converts between them.
        List<DimensionInfo> dimList = getDimList(dto.getDataSrcId());
        Map<String, String> dimMap = dimList.stream()
                .collect(Collectors.toMap(DimensionInfo::getNumber, DimensionInfo::getShortNumber));
        DatasetDataVo datasetDataVo = new DatasetDataVo();
        // Group-by entries are collected only while the group-by checkbox is ticked.
        boolean needGroup = (boolean) this.getModel().getValue("groupbyfield");
        datasetDataVo.setHideColumns(Sets.newHashSetWithExpectedSize(16));
        // The tree node map cached on the page supplies display names for child columns in
        // buildDatasetProperty.
        Map<String, Map<String, String>> treeMap = JSON.parseObject(getPageCache().get("treeMap"),
                new TypeReference<Map<String, Map<String, String>>>() {
                });
        // Rows listed under ignoreColumn were added by afterAreaSelect for whole-template fetch.
        // They add nothing to the expression, but their hidden state is still recorded.
        String s = getPageCache().get("ignoreColumn");
        Set<String> ignoreSet = Sets.newHashSetWithExpectedSize(16);
        if (StringUtils.isNotEmpty(s)) {
            ignoreSet = SerializationUtils.fromJsonString(s, Set.class);
        }
        // Template mode tightens the checks in fixedHandler.
        boolean isTemplate = Objects.equals(DatasetModelTypeEnum.TEMPLATE.getIndex(),
                this.getModel().getValue("typeselect").toString());
        SourceEntityVo sourceEntityVo = null;
        // Grid row order decides the order of entries in the expression, group-by and value
        // strings.
        for (DynamicObject entity : grid.getEntryData().getDataEntitys()) {
            String number = entity.getString("numberfield");
            if (ignoreSet.contains(number)) {
                if (!entity.getBoolean("showfield")) {
                    datasetDataVo.getHideColumns().add(entity.getString("numberfield"));
                }
                continue;
            }
            // Null for rows that are not model dimensions; fixedHandler only uses it for root
            // fixed rows.
            String shortNumber = dimMap.get(number);
            // Source organization is not a model dimension. It contributes "SE" to the group-by,
            // and its members are the orgs list, set only when the row has condition text.
            if ("SourceEntity".equals(number)) {
                sourceEntityVo = new SourceEntityVo();
                Object o = entity.get("conditionfield");
                if (o != null && StringUtils.isNotEmpty(o.toString())) {
                    sourceEntityVo.setMembers(orgs);
                }
                if (needGroup) {
                    groupSb.append("SE").append(",");
                }
                datasetDataVo.setSourceEntityVo(sourceEntityVo);
            } else {
                // 维度
                this.fixedHandler(sb, groupSb, shortNumber, needGroup, entity, datasetDataVo, treeMap, isTemplate);
            }
            // 属性
            this.attributeHandler(entity, datasetDataVo, treeMap);
            // 度量
            this.measureHandler(entity, datasetDataVo, moneySb);
        }
        // Expression and temp expression are reset first, so values from an earlier build are
        // never kept.
        dto.setExpression(null);
        dto.setTempExpression(null);
        // At least one root dimension row must have been written. The trailing comma is trimmed,
        // so "X.{a},Y.$Cur," becomes "X.{a},Y.$Cur".
        if (sb.length() > 0) {
            dto.setExpression(sb.substring(0, sb.length() - 1));
            dto.setTempExpression(dto.getExpression());
            builDatasetDtoByType(dto, groupSb, moneySb, datasetDataVo);
            // The data JSON is written after builDatasetDtoByType, because the template branch
            // adds the template block to the same vo.
            dto.setData(JSON.toJSONString(datasetDataVo));
        } else {
            // Reached when no root fixed row produced an entry.
            throw new KDBizException(
                    ResManager.loadKDString("请构建正确表达式。", "DataSetDisplayPlugin_15", "epm-far-formplugin"));
        }
    }

    /**
     * @param dto 取数模型对象
     */
    private void builDatasetDtoByType(DatasetDto dto, StringBuilder groupSb, StringBuilder moneySb,
            DatasetDataVo datasetDataVo) {
        // 获取模型
        IDataModel model = getModel();
        // Each branch sets extension, value and group-by fields for one type; a type matching none
        // leaves them as they were.
        Object type = getModel().getValue("typeselect");
        // The default type clears any extension link, fixes the value to "FMONEY" and trims the
        // trailing comma from the group-by, e.g. "X,Y," to "X,Y", or stores null when nothing was
        // grouped.
        if (DatasetModelTypeEnum.DEFAULT.getIndex().equals(type.toString())) {
            dto.setExtendsModelId(null);
            dto.setExtendsModelNumber(null);
            dto.setValue("FMONEY");
            if (groupSb.length() > 0) {
                dto.setGroupBy(groupSb.substring(0, groupSb.length() - 1));
            } else {
                dto.setGroupBy(null);
            }
            return;
        }
        //拓展模型
        if (DatasetModelTypeEnum.EXTEND.getIndex().equals(type.toString())) {
            // The extension number comes from the tuple whose third item equals the chosen id as a
            // string; if several match, the last one wins.
            dto.setExtendsModelId(LongUtil.toLong(model.getValue("extendselect")));

            List<Tuple<String, String, String>> extendsModel = fidmDimService
                    .getExtendsModel(DataSrcTypeEnum.MERGE_MODEL.getType(), dto.getDataSrcId());
            for (Tuple<String, String, String> tuple : extendsModel) {
                if (StringUtils.equals(tuple.p3, dto.getExtendsModelId().toString())) {
                    dto.setExtendsModelNumber(tuple.p1);
                }
            }
            // Single-valued datasets take the value from the return-value selector. Others take
            // the comma list of measure rows gathered by measureHandler, and both fail when empty.
            if (Objects.equals(dto.getType(), DataSetTypeEnum.SINGLE_VALUED.getType())) {
                Object value = model.getValue("returnvalue");
                if (Objects.isNull(value)) {
                    throw new KDBizException(
                            ResManager.loadKDString("请选择返回值。", "DataSetDisplayPlugin_37", "epm-far-formplugin"));
                }
                dto.setValue(value.toString());
            } else {
                if (StringUtils.isBlank(moneySb)) {
                    throw new KDBizException(
                            ResManager.loadKDString("请选择返回值。", "DataSetDisplayPlugin_37", "epm-far-formplugin"));
                }
                dto.setValue(moneySb.substring(0, moneySb.length() - 1));
            }
            if (groupSb.length() > 0) {
                dto.setGroupBy(groupSb.substring(0, groupSb.length() - 1));
            } else {
                dto.setGroupBy(null);
            }
            return;
        }
        //模板取数
        if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(type.toString())) {
            // Template mode stores template id and area in the data JSON, switches the source type
            // to CM_TEMPLATE and never groups.
            DatasetTemplateVo templateVo = new DatasetTemplateVo();
            templateVo.setTemplateId(LongUtil.toLong(model.getValue("templateselect")));
            String area = (String) model.getValue("areaselect");
            templateVo.setArea(area);
            datasetDataVo.setTemplate(templateVo);
            dto.setDataSrcType(DataSrcTypeEnum.CM_TEMPLATE.getType());
            dto.setGroupBy(null);
            // The multi-dimensional area has no extension, so the value is fixed to "FMONEY".
            if ("hasDim".equals(area)) {
                dto.setValue("FMONEY");
                return;
            }
            // Any other area is an extension number cached by afterTemplateSelect. The matching
            // entry supplies extension id, number and value, e.g. members [m1, m2] give "m1,m2";
            // with no match the dto keeps its earlier extension fields and value.
            String extendListStr = getPageCache().get("extendsList");
            List<Map<String, Object>> extendList = SerializationUtils.fromJsonString(extendListStr, List.class);
            Optional<Map<String, Object>> any = extendList.stream()
                    .filter(t -> area.equals(t.get("number").toString())).findAny();
            if (!any.isPresent()) {
                return;
            }
            Map<String, Object> extendMap = any.get();
            dto.setExtendsModelId(LongUtil.toLong(extendMap.get("id")));
            dto.setExtendsModelNumber(extendMap.get("number").toString());
            dto.setValue(String.join(",", (List<String>) extendMap.get("members")));
        }
    }

    /**
     * Handles measure rows only. Each measure number is appended with a trailing comma for the
     * value string and saved as a column with source "extend" and any filter parsed from its
     * condition.
     */
    private void measureHandler(DynamicObject entity, DatasetDataVo datasetDataVo, StringBuilder moneySb) {
        if (!Objects.equals(ColumnTypeEnum.MEASURE.getCode(), Integer.valueOf(entity.getInt("typefield")))) {
            return;
        }
        moneySb.append(entity.getString("numberfield")).append(",");
        DatasetPropertyVo vo = new DatasetPropertyVo();
        vo.setNumber(entity.getString("numberfield"));
        vo.setName(entity.getString("namefield"));
        vo.setType(ColumnTypeEnum.MEASURE.getCode());
        vo.setSource("extend");
        String condition = entity.getString("conditionfield");
        if (StringUtils.isNotBlank(condition)) {
            vo.setFilters(buildFilter(condition));
        }
        if (datasetDataVo.getColumns() == null) {
            datasetDataVo.setColumns(Lists.newArrayList(vo));
        } else {
            datasetDataVo.getColumns().add(vo);
        }
    }

    /**
     * Passes attribute rows to buildDatasetProperty and ignores every other type.
     */
    private void attributeHandler(DynamicObject entity, DatasetDataVo datasetDataVo,
            Map<String, Map<String, String>> treeMap) {
        if (!Objects.equals(ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode(),
                Integer.valueOf(entity.getInt("typefield")))) {
            return;
        }
        this.buildDatasetProperty(entity, datasetDataVo, ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode(), treeMap);
    }

    /**
     * Builds one saved column from a grid row, for attribute rows and for fixed rows that sit
     * under a dimension.
     */
    private void buildDatasetProperty(DynamicObject entity, DatasetDataVo datasetDataVo, int type,
            Map<String, Map<String, String>> treeMap) {
        String number = entity.getString("numberfield");
        if (ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode() == type) {
            // Attribute numbers keep only the text before the first "@", so "c@D" is saved as "c".
            number = number.split("@")[0];
        }
        // Hidden rows add a key in the same form buildEntity checks when loading, so visibility
        // survives a save and reload.
        if (!entity.getBoolean("showfield")) {
            String hideColumn = ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode() == type
                    ? entity.getString("parentfield") + "-Property-" + number
                    : entity.getString("parentfield") + '-' + entity.getString("numberfield");
            datasetDataVo.getHideColumns().add(hideColumn);
        }
        DatasetPropertyVo vo = new DatasetPropertyVo();
        vo.setNumber(number);
        vo.setName(entity.getString("namefield"));
        vo.setType(type);
        // Rows under a dimension take that dimension as source, and their name is replaced by the
        // name stored under their tree node id in treeMap.
        if (!Objects.equals(entity.getString("parentfield"), "root")) {
            vo.setSource(entity.getString("parentfield"));
            vo.setName(treeMap.get(this.generateCustomTreeNodeId(vo.getNumber(), vo.getSource(), type)).get("name"));
        }
        String condition = entity.getString("conditionfield");
        if (StringUtils.isNotBlank(condition)) {
            vo.setFilters(buildFilter(condition));
        }
        if (datasetDataVo.getColumns() == null) {
            datasetDataVo.setColumns(Lists.newArrayList(vo));
        } else {
            datasetDataVo.getColumns().add(vo);
        }
    }

    /**
     * Writes root dimension rows into the expression as "short." plus either a parameter or a
     * braced condition, then a comma; fixed rows under a dimension are saved as columns instead.
     */
    private void fixedHandler(StringBuilder sb, StringBuilder groupSb, String shortNumber, boolean needGroup, DynamicObject entity, DatasetDataVo datasetDataVo, Map<String, Map<String, String>> treeMap, boolean isTemplate) {
        if (!Objects.equals(ColumnTypeEnum.FIXED_COLUMN.getCode(), Integer.valueOf(entity.getInt("typefield")))) {
            return;
        }
        if (!Objects.equals(entity.getString("parentfield"), "root")) {
            this.buildDatasetProperty(entity, datasetDataVo, ColumnTypeEnum.FIXED_COLUMN.getCode(), treeMap);
            return;
        }
        // The hidden test is applied to the row number itself, which matches the key that
        // buildEntity looks up for root dimensions.
        if (!entity.getBoolean("showfield")) {
            datasetDataVo.getHideColumns().add(entity.getString("numberfield"));
        }
        sb.append(shortNumber).append(".");
        // Hidden dimension rows stay in the expression but are left out of the group-by.
        if (needGroup && entity.getBoolean("showfield")) {
            groupSb.append(shortNumber).append(",");
        }
        // A parameter is written as it stands, e.g. "X.$Cur". In template mode "$Curs" is refused
        // for every dimension except the entity dimension.
        String param = entity.getString("paramfield");
        if (StringUtils.isNotBlank(param)) {
            sb.append(param);
            //模板取数特殊处理
            if (isTemplate
                    && !DimTypesEnum.ENTITY.getShortNumber().equals(shortNumber) && "$Curs".equalsIgnoreCase(param)) {
                throw new KDBizException(String.format(ResManager.loadKDString("整表取数暂时只支持组织多选。", "DatasetPopMergePlugin_1", "epm-far-formplugin"), entity.getString("namefield")));
            }
        } else {
            // Without a parameter, a condition is required; the check compares the row's condition
            // text.
            if (StringUtils.isBlank(entity.getString("conditionfield"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("”%s“字段请设置过滤条件（包含参数）或移除。", "DatasetPopMergePlugin_0", "epm-far-formplugin"), entity.getString("namefield")));
            }
            String condition = entity.getString("conditionfield");
            //整表取数仅支持组织多选
            if (isTemplate
                    && !DimTypesEnum.ENTITY.getShortNumber().equals(shortNumber) && condition.contains(",")) {
                throw new KDBizException(String.format(ResManager.loadKDString("整表取数暂时只支持组织多选。", "DatasetPopMergePlugin_1", "epm-far-formplugin"), entity.getString("namefield")));
            }
            // Commas become semicolons inside braces, because commas already separate entries:
            // condition "a,b" on dimension X gives "X.{a;b}".
            String replace = condition.replace(",", ";");
            sb.append("{").append(replace).append("}");
        }
        sb.append(",");
    }

    /**
     * 拓展模型构建返回值下拉
     */
    @Override
    protected void buildReturnValueCombo() {
        // Only single-valued datasets with a valid extension chosen have a return value; otherwise
        // the method returns without touching the combo.
        if (!isSingle(getDto())) {
            return;
        }
        Object extendModeId = this.getModel().getValue("extendselect");
        if (!LongUtil.isvalidLong(extendModeId)) {
            return;
        }
        Object modelId = this.getModel().getValue("modelselect");
        List<Tuple<String, String, String>> extendsList = fidmDimService
                .getExtendsFieldstTuple(DataSrcTypeEnum.MERGE_MODEL.getType(), LongUtil.toLong(modelId),
                        LongUtil.toLong(extendModeId));
        // Only tuples whose third item is "number" are kept, mapping field number to display name.
        Map<String, String> extendMap = extendsList.stream()
                .filter(t -> StringUtils.equals("number", t.p3))
                .collect(Collectors.toMap(t->t.p1,t->t.p2));
        ComboEdit comboEdit = (ComboEdit) this.getControl("returnvalue");
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(16);
        EntryGrid entryGrid = this.getControl("entryentity");
        //值是否在重新下拉中
        boolean needClearReturnValue = true;
        Object value = this.getModel().getValue("returnvalue");
        //重新构建下拉
        for (DynamicObject dataEntity : entryGrid.getEntryData().getDataEntitys()) {
            String number = dataEntity.getString("numberfield");
            if (extendMap.containsKey(number)) {
                items.add(new ComboItem(new LocaleString(extendMap.get(number)), number));
            }
            // The current value is kept if any grid row has that number, even a row that is not an
            // extension field.
            if (Objects.equals(number, value)) {
                needClearReturnValue = false;
            }
        }
        // The value is cleared after the new items are set when no row matched it.
        comboEdit.setComboItems(items);
        if (needClearReturnValue) {
            this.getModel().setValue("returnvalue", null);
        }
    }

    /**
     * 属性变更事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base class handles the change first, and the rest runs only for the active plugin.
        super.propertyChanged(e);
        if (!isCurPlugin()) {
            return;
        }
        String propertyName = e.getProperty().getName();
        // The new value is read back from the model by property name, not from the event args.
        Object value = this.getModel().getValue(propertyName);
        switch (propertyName) {
            // Changing the source resets every dependent selector and sets the type to DEFAULT.
            // Model choices and parameters are then reloaded for the merge or report source; any
            // other source leaves the model combo empty.
            case "sourcefrom":
                //刷新界面
                this.setVisibleBySourceFrom();
                //清空
                clearValue("modelselect", "extendselect", "templateselect", "areaselect");
                clearComboEdit("typeselect", "templateselect", "areaselect");
                this.getModel().setValue("typeselect", DatasetModelTypeEnum.DEFAULT.getIndex());
                if (Objects.equals(DataSrcTypeEnum.MERGE_MODEL.getType(), value)) {
                    this.buildModelComboEdit(ModelStrategy.getStrategy(DisModelTypeEnum.CM).getUseModels());
                    this.paramHandler(DataSrcTypeEnum.MERGE_MODEL);
                } else if (Objects.equals(DataSrcTypeEnum.RPT_MODEL.getType(), value)) {
                    this.buildModelComboEdit(ModelStrategy.getStrategy(DisModelTypeEnum.RPT).getUseModels());
                    this.paramHandler(DataSrcTypeEnum.RPT_MODEL);
                }
                break;
            // A cleared type does nothing. Otherwise dependent fields are cleared before
            // afterTypeSelect rebuilds the tree or combos for the new type.
            case "typeselect":
                // 类型切换处理
                if (Objects.isNull(value)) {
                    return;
                }
                this.setVisibleBySourceFrom();
                clearValue("extendselect", "templateselect", "areaselect", "groupbyfield");
                afterTypeSelect(DatasetModelTypeEnum.getByIndex(value.toString()),
                        LongUtil.toLong(this.getModel().getValue("modelselect")));
                break;
            // A new model reloads type choices for the current source, clears the grid and
            // reapplies the current type against the new model.
            case "modelselect":
                if (StringUtils.isBlank(value)) {
                    return;
                }
                this.initTypeComboEdit((String) this.getModel().getValue("sourcefrom"));
                this.clearEntity();
                afterTypeSelect(
                        DatasetModelTypeEnum.getByIndex(this.getModel().getValue("typeselect").toString()),
                        LongUtil.toLong(value));
                break;
            // Rows and area are cleared even when the template is cleared; the area combo is only
            // rebuilt for a chosen template.
            case "templateselect":
                this.clearEntity();
                this.clearValue("areaselect");
                if (Objects.isNull(value)) {
                    break;
                }
                this.afterTemplateSelect(LongUtil.toLong(value));
                break;
            // Picking an area by hand starts with no expression and no hidden columns.
            case "areaselect":
                if (Objects.isNull(value)) {
                    break;
                }
                this.afterAreaSelect(value.toString(), null, Collections.emptySet());
                break;
            // Clearing the extension hides the return value, rebuilds the full model tree and
            // deletes rows that do not belong to the model's dimensions. Choosing one restricts
            // tree and rows to that extension.
            case "extendselect":
                //清除键值/属性，重新构建树以及单元格
                if (StringUtils.isBlank(value)) {
                    this.getView().setVisible(false, "returnvalue");
                    this.initTree(LongUtil.toLong(this.getModel().getValue("modelselect")));
                    removeEntity(getDimList(LongUtil.toLong(this.getModel().getValue("modelselect"))));
                } else {
                    this.afterExtendSelect(LongUtil.toLong(value));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every listed combo gets the same empty item list and its value set to null.
     */
    private void clearComboEdit(String... params) {
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(16);
        for (String param : params) {
            ComboEdit comboEdit = (ComboEdit) this.getControl(param);
            comboEdit.setComboItems(items);
            this.getModel().setValue(param, null);
        }
    }

    /**
     * 选择范围处理
     */
    private void afterAreaSelect(String area, String expression, Set<String> hideColumns) {
        // Builds whole-template rows for the area. Dimensions are always read through the
        // consolidation strategy here, whatever the source selector holds.
        Long modelId = LongUtil.toLong(this.getModel().getValue("modelselect"));
        List<DimensionInfo> dimList = new ModelStrategyEx(modelId, DisModelTypeEnum.CM.getType()).getDim()
                .getDimList();
        Map<String, String> params = Maps.newHashMapWithExpectedSize(16);
        // A saved expression is parsed as in buildEntity, but keyed by dimension number. An
        // unknown short number is kept as its own key, e.g. "Z.{a}" gives key "Z" when Z is not a
        // short number.
        if (StringUtils.isNotBlank(expression)) {
            Map<String, String> numberMap = dimList.stream()
                    .collect(Collectors.toMap(DimensionInfo::getShortNumber, DimensionInfo::getNumber));
            String[] split = expression.split(",");
            for (String dimAndNumber : split) {
                int i = dimAndNumber.indexOf('.');
                String dim = dimAndNumber.substring(0, i);
                String members = dimAndNumber.substring(i + 1);
                members = members.replace(";", ",");
                members = members.replace("{", "");
                members = members.replace("}", "");
                params.put(numberMap.getOrDefault(dim, dim), members);
            }
        }
        //默认存在的维度
        Set<String> existNumber = Sets.newHashSetWithExpectedSize(defaultEnum.size());
        // The default dimensions are added first in a fixed order, each with its saved condition
        // or parameter but never both, and recorded so later steps skip them.
        for (DimTypesEnum dimTypesEnum : defaultEnum) {
            String condition = this.getByNumber(params, false, dimTypesEnum.getNumber());
            String param = this.getByNumber(params, true, dimTypesEnum.getNumber());
            this.addEntity(dimTypesEnum.getNumber(), dimTypesEnum.getName(), "root", "",
                    ColumnTypeEnum.FIXED_COLUMN.getCode() + "", condition, !hideColumns.contains(dimTypesEnum.getNumber()),
                    param);
            existNumber.add(dimTypesEnum.getNumber());
        }
        Map<String, String> nameMap = dimList.stream()
                .collect(Collectors.toMap(DimensionInfo::getNumber, DimensionInfo::getName));
        // Page and hidden dimensions were cached by afterTemplateSelect, so it must have run for
        // this template first.
        String pageDimStr = this.getPageCache().get("pageDim");
        Map<String, List<Map<String, Object>>> pageDim = SerializationUtils.fromJsonString(pageDimStr, Map.class);
        String hidDimStr = this.getPageCache().get("hideDim");
        Set<String> ignoreSet = Sets.newHashSetWithExpectedSize(16);
        List<Map<String, Object>> hidden = SerializationUtils.fromJsonString(hidDimStr, List.class);
        // For the multi-dimensional area, page and hidden dimensions are added, then every other
        // model dimension with no condition. Those extra rows are listed in ignoreColumn so
        // buildDatasetDto leaves them out of the expression.
        if (StringUtils.equals(area, "hasDim")) {
            buildDimEntity(existNumber, nameMap, pageDim, hidden, params, hideColumns);
            for (DimensionInfo dimensionInfo : dimList) {
                String number = dimensionInfo.getNumber();
                if (existNumber.contains(number)) {
                    continue;
                }
                this.addEntity(number, dimensionInfo.getName(), "root", "", ColumnTypeEnum.FIXED_COLUMN.getCode() + "", null, !hideColumns.contains(number), null,
                        false);
                ignoreSet.add(number);
            }
            this.getPageCache().put("ignoreColumn", SerializationUtils.toJsonString(ignoreSet));
            return;
        }
        // Any other area is an extension number; if it is not in the cached list the method stops
        // after the default dimensions, and ignoreColumn keeps its earlier value.
        String extendListStr = this.getPageCache().get("extendsList");
        List<Map<String, Object>> extendList = SerializationUtils.fromJsonString(extendListStr, List.class);
        Optional<Map<String, Object>> any = extendList.stream()
                .filter(t -> area.equals(t.get("number").toString())).findAny();
        if (!any.isPresent()) {
            return;
        }
        Map<String, Object> extendMap = any.get();
        Set<String> extendsDims = fidmDimService.getExtendsDimNumbers(LongUtil.toLong(extendMap.get("id")));
        //拓展模型维度
        pageDim.keySet().retainAll(extendsDims);
        Iterator<Map<String, Object>> iterator = hidden.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            if (!extendsDims.contains(next.get("dimNumber").toString())) {
                iterator.remove();
            }
        }
        buildDimEntity(existNumber, nameMap, pageDim, hidden, params, hideColumns);
        // Extension dimensions that are still missing are added without conditions and marked
        // ignored.
        for (String number : extendsDims) {
            if (existNumber.contains(number)) {
                continue;
            }
            ignoreSet.add(number);
            this.addEntity(number, nameMap.get(number), "root", "", ColumnTypeEnum.FIXED_COLUMN.getCode() + "", null, !hideColumns.contains(number), null,
                    false);
        }
        //构建拓展指标
        Map<String, String> extendsFields = fidmDimService
                .getExtendsFields(DataSrcTypeEnum.MERGE_MODEL.getType(), modelId,
                        LongUtil.toLong(extendMap.get("id")), "");
        List<String> members = (List<String>) extendMap.get("members");
        members.forEach(member -> {
            ignoreSet.add(member);
            this.addEntity(member, extendsFields.get(member), "root", "", ColumnTypeEnum.MEASURE.getCode() + "",
                    null, !hideColumns.contains(member), null, false);
        });
        this.getPageCache().put("ignoreColumn", SerializationUtils.toJsonString(ignoreSet));
    }

    /**
     * Adds page dimensions with their saved condition or parameter, then hidden dimensions with
     * their fixed member number as condition. Numbers already in existNumber are skipped, and each
     * added one is recorded.
     */
    private void buildDimEntity(Set<String> existNumber, Map<String, String> nameMap, Map<String, List<Map<String, Object>>> pageDim, List<Map<String, Object>> hidden, Map<String, String> params, Set<String> hideColumns) {
        for (String s : pageDim.keySet()) {
            if (existNumber.contains(s)) {
                continue;
            }
            String condition = getByNumber(params, false, s);
            String param = getByNumber(params, true, s);
            this.addEntity(s, nameMap.get(s), "root", "", ColumnTypeEnum.FIXED_COLUMN.getCode() + "", condition, !hideColumns.contains(s), param);
            existNumber.add(s);
        }
        for (Map<String, Object> map : hidden) {
            String dimNumber = (String) map.get("dimNumber");
            if (existNumber.contains(dimNumber)) {
                continue;
            }
            String value = (String) map.get("number");
            this.addEntity(dimNumber, nameMap.get(dimNumber), "root", "", ColumnTypeEnum.FIXED_COLUMN.getCode() + "", value, !hideColumns.contains(dimNumber), null,
                    false);
            existNumber.add(dimNumber);
        }
    }

    /**
     * Splits one saved entry into parameter or condition. For value "$Curs" the parameter mode
     * returns "$Curs" and the condition mode returns null; for "a,b" the reverse holds; a missing
     * key gives null in both.
     */
    private String getByNumber(Map<String, String> params, boolean isParam, String key) {
        if (!params.containsKey(key)) {
            return null;
        }
        String s = params.get(key);
        if (isParam) {
            return "$Cur".equals(s) || "$Curs".equals(s) ? s : null;
        } else {
            return "$Cur".equals(s) || "$Curs".equals(s) ? null : s;
        }
    }

    /**
     * 构建范围的下拉
     *
     * @param templateId 模板ID
     */
    private void afterTemplateSelect(Long templateId) {
        // Fills the area combo from the template's area description and caches hideDim, pageDim
        // and, when extensions exist, extendsList for afterAreaSelect and builDatasetDtoByType.
        if (!LongUtil.isvalidLong(templateId)) {
            return;
        }
        Map<String, Object> temp = BCMMsServiceHelper.getAreaByTemplateId(templateId);
        if (Objects.isNull(temp) || temp.isEmpty()) {
            return;
        }
        ComboEdit comboEdit = this.getControl("areaselect");
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(12);
        this.getPageCache().put("hideDim", SerializationUtils.toJsonString(temp.get("hideDim")));
        this.getPageCache().put("pageDim", SerializationUtils.toJsonString(temp.get("pageDim")));
        // The multi-dimensional option is offered only when the template reports "hasDim" as true.
        if (Boolean.parseBoolean(temp.get("hasDim").toString())) {
            items.add(new ComboItem(
                    new LocaleString(
                            ResManager.loadKDString("多维模型", "DataSetDisplayPlugin_23", "epm-far-formplugin")),
                    "hasDim"));
        }

        if (Boolean.parseBoolean(temp.get("hasExtend").toString())) {
            Map<String, Set<String>> extendMap = (Map<String, Set<String>>) temp.get("extendsMap");
            //拓展模型列表
            List<Tuple<String, String, String>> data = fidmDimService.getExtendsModel(
                    TypeConversionUtil.getStringValue("sourcefrom", this.getModel()),
                    LongUtil.toLong(TypeConversionUtil.getStringValue("modelselect", this.getModel())));
            List<Map<String, Object>> extendList = Lists.newArrayListWithExpectedSize(extendMap.size());
            // Extension tuples from the service are indexed by number, mapping to a pair of name
            // and id, so each template extension gets its label and id.
            Map<String, Pair<String, String>> collect = data.stream()
                    .collect(Collectors.toMap(t -> t.p1, t -> new Pair<>(t.p2, t.p3)));
            // Each template extension becomes one area item valued by its number, plus a cached
            // entry with number, name, id and member set.
            for (Map.Entry<String, Set<String>> entry : extendMap.entrySet()) {
                Pair<String, String> pair = collect.get(entry.getKey());
                String extendName = pair.p1;
                String title = String.format(
                        ResManager.loadKDString("拓展模型-%s", "DataSetDisplayPlugin_34", "epm-far-formplugin"),
                        extendName);
                items.add(new ComboItem(new LocaleString(title), entry.getKey()));
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(4);
                map.put("number", entry.getKey());
                map.put("name", extendName);
                map.put("id", LongUtil.toLong(pair.p2));
                map.put("members", entry.getValue());
                extendList.add(map);
            }
            this.getPageCache().put("extendsList", SerializationUtils.toJsonString(extendList));
        }
        // Items are set even when empty, which clears earlier choices.
        comboEdit.setComboItems(items);
    }

    /**
     * 删除存在单元格的非默认维度
     */
    private void removeEntity(List<DimensionInfo> collect) {
        // Deletes rows whose number and parent both lie outside the given dimensions, so dimension
        // rows in the set and their child rows stay.
        Set<String> numberSet = collect.stream().map(t -> t.getNumber()).collect(Collectors.toSet());
        EntryGrid grid = this.getControl("entryentity");
        DynamicObject[] dataEntitys = grid.getEntryData().getDataEntitys();
        List<Integer> deleteRows = Lists.newArrayListWithExpectedSize(16);
        // Indices are collected from last to first, and every row, the first included, is checked.
        for (int i = dataEntitys.length - 1; i >= 0; i--) {
            if (!(numberSet.contains(dataEntitys[i].getString("numberfield"))
                    || numberSet.contains(dataEntitys[i].getString("parentfield")))) {
                deleteRows.add(i);
            }
        }
        if (CollectionUtils.isNotEmpty(deleteRows)) {
            int[] ints = new int[deleteRows.size()];
            for (int i = 0; i < deleteRows.size(); i++) {
                ints[i] = deleteRows.get(i);
            }
            // All collected indices are deleted in one call on the entry model.
            this.getModel().deleteEntryRows("entryentity", ints);
        }
    }

    /**
     * Rebuilds the tree from all model dimensions plus their level-0 custom properties, with no
     * extension fields.
     */
    private void initTree(Long modelId) {
        // 获取所有维度与自定义维度属性
        List<DimensionInfo> dimList = getDimList(modelId);
        List<DynamicObject> customMemberProperties = this.getCustomMemberProperties(dimList);
        initTreeNode(dimList, Collections.emptyList(), customMemberProperties);
    }

    @Override
    protected List<DimensionInfo> getDimList(Long modelId) {
        String type = (String) getModel().getValue("sourcefrom");
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(type, modelId);
        ModelStrategyEx strategy = new ModelStrategyEx(modelId, modelType.getType());
        List<DimensionInfo> dimList = strategy.getDim().getDimList();
        if (DisModelTypeEnum.RPT == modelType) {
            dimList = dimList.stream()
                    // 处理流程
                    .filter(t -> !DimTypesEnum.PROCESS.getNumber().equals(t.getNumber()))
                    // 审计痕迹
                    .filter(t -> !DimTypesEnum.AUDITTRIAL.getNumber().equals(t.getNumber())).collect(Collectors.toList());
        }
        return dimList;
    }

    // 拓展模型
    private void afterExtendSelect(Long extendId) {
        // Invalid ids return without changes. Otherwise the return value is shown for
        // single-valued datasets.
        if (!LongUtil.isvalidLong(extendId)) {
            return;
        }
        if (isSingle(getDto())) {
            this.getView().setVisible(true, "returnvalue");
        }
        Long modelId = LongUtil.toLong(this.getModel().getValue("modelselect"));
        List<DimensionInfo> dimList = getDimList(modelId);
        Set<String> extendsDims = fidmDimService.getExtendsDims(extendId);
        // Extension dimensions are matched by short number, and tree and rows are limited to those
        // dimensions.
        List<DimensionInfo> collect = dimList.stream().filter(t -> extendsDims.contains(t.getShortNumber()))
                .collect(Collectors.toList());
        List<Tuple<String, String, String>> extendsList = fidmDimService
                .getExtendsFieldstTuple(DataSrcTypeEnum.MERGE_MODEL.getType(), modelId, extendId);

        // Tree, rows and return-value combo are refreshed in that order, so the combo reads the
        // grid after rows are removed.
        List<DynamicObject> customMemberProperties = this.getCustomMemberProperties(collect);
        initTreeNode(collect, extendsList, customMemberProperties);
        removeEntity(collect);
        buildReturnValueCombo();
    }

    // 类型选择处理
    private void afterTypeSelect(DatasetModelTypeEnum type, Long modelId) {
        // The grid is always cleared first. DEFAULT rebuilds the tree, while EXTEND and TEMPLATE
        // only refill their selector and only for a valid model.
        this.clearEntity();
        boolean operateIsible = true;
        switch (type) {
            case DEFAULT:
                initTree(modelId);
                break;
            case EXTEND:
                if (LongUtil.isvalidLong(modelId)) {
                    this.buildExtendComboEdit(modelId);
                }
                break;
            case TEMPLATE:
                if (LongUtil.isvalidLong(modelId)) {
                    this.buildTepmlateComboEdit(modelId);
                }
                operateIsible = false;
                break;
            default:
                break;
        }
        // The group-by field is hidden only for TEMPLATE.
        this.getView().setVisible(operateIsible, "groupbyfield");
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (!isCurPlugin()) {
            return;
        }
        // In template mode row deletion is cancelled with a tip; the rows come from the template
        // area.
        if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(this.getModel().getValue("typeselect"))) {
            this.getView().showTipNotification(ResManager.loadKDString("整表取数请勿删除列。",
                    "DatasetConditionPlugin_2", "epm-far-formplugin"));
            e.setCancel(true);
            return;
        }
        // Other types fall through to the base class deletion check.
        super.beforeDeleteRow(e);
    }

    private void buildTepmlateComboEdit(Long modelId) {
        // Template ids become item values as strings; a null or empty result leaves the combo
        // empty.
        Map<Long, String> template = BCMMsServiceHelper.getTemplate(modelId);
        ComboEdit comboEdit = getControl("templateselect");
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

    private void buildExtendComboEdit(Long modelId) {
        // The extension value is cleared before its items are replaced, so it cannot point at an
        // item that no longer exists.
        this.getModel().setValue("extendselect", null);
        List<Tuple<String, String, String>> data = fidmDimService
                .getExtendsModel(DataSrcTypeEnum.MERGE_MODEL.getType(), modelId);
        dataSetOperate.buildComboEditForTuple(this.getView(), data, "extendselect");
    }

    private List<DynamicObject> getCustomMemberProperties(List<DimensionInfo> dimInfoList) {
        // Collects the dimension ids and queries level-0 custom property values of those
        // dimensions from bcm_definedpropertyvalue, returning id, name, number and dimension id
        // and number.
        Set<Long> dimIds = Sets.newHashSetWithExpectedSize(dimInfoList.size());
        dimInfoList.forEach(dim -> {
            Long dimId = dim.getId();
            dimIds.add(dimId);
        });
        QFilter dimFilter = new QFilter("dimension", "in", dimIds);
        QFilter levelFilter = new QFilter("level", "=", 0);
        return QueryServiceHelper.query("bcm_definedpropertyvalue",
                "id,name,number,dimension.id,dimension.number",
                new QFilter[]{dimFilter, levelFilter});
    }
}
