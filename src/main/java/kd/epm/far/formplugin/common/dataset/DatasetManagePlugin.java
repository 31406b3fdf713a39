/*
 * Lets a user edit a stored dataset's management settings and then preview or save them. The
 * settings are grouping, ordering, top-N, sort direction, a column dimension with up to five
 * members, calculated columns and joins to other entities. The dataset is loaded once by the
 * form's datasetId parameter and kept as JSON in the page cache, alongside the original column
 * list, the short-number column map and the dimension-to-F7 id map, so most helpers read these
 * caches instead of querying again. The query button rebuilds the dto from the form, fills in
 * $Cur/$Curs parameter values, runs it and pushes rows and headers to a custom control. Saving
 * first asks that control for its headers and finishes in customEvent, while property changes keep
 * the combos and join grid consistent with the columns still available.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.bcm.BCMDimensionHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetEntityVo;
import kd.epm.far.business.common.dataset.dto.DatasetJoinVo;
import kd.epm.far.business.common.dataset.dto.DatasetRenameVo;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.dataset.dto.SourceEntityVo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetMutilExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.enums.FidmDataTypeEnum;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.f7.dto.MutilF7MemberResult;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbMember;
import kd.epm.far.business.far.DimDefaultValueHelper;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.DefinedImpSourceEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 数据集管理插件
 **/
public class DatasetManagePlugin extends AbstractBaseDMFormPlugin implements DynamicPage {


    /**
     * Field holding the chosen column dimension; clearing or changing it also clears MEMBER_NUM
     * and re-checks the join rows in propertyChanged.
     */
    private static final String DIM_NUM = "dimnum";

    /**
     * Field holding the column dimension's members as a JSON array of member numbers, as written
     * by setMemberNum and parsed by openSelectPage and getMeasureList; clicking it opens the
     * member F7.
     */
    private static final String MEMBER_NUM = "membernum";

    private static final String GROUP = "group";

    private static final String ORDER = "order";

    private static final String TOP = "top";

    private static final String ASC = "asc";

    /**
     * Page cache key for the original column list as JSON, written on the first getOriColumns call
     * and reused by every later one.
     */
    private static final String CACHE_COLUMNS = "cache_columns";

    private static final String CALCULATE_ENTRY_ENTITY = "calculateentryentity";

    /**
     * Page cache key of the dimension-number map that ElementHelper.addBaseEditElement fills while
     * buildDimPanel builds the parameter panel; buildParams returns early without it, so variable
     * substitution only happens once that panel exists.
     */
    protected static final String DIMENSION_NUMBER_MAP_CACHE = "dimension_number_map_cache";

    private static final String JOIN_ENTRY_ENTITY = "joinentryentity";

    private static final String CALCULATE_NUMBER = "calnumber";

    private static final String CALCULATE_NAME = "calname";

    private static final String CALCULATE_EXPRESSION = "calexpression";

    private static final String JOIN_NUMBER = "joinnumber";

    private static final String JOIN_SOURCE = "joinsource";

    private static final String JOIN_FIELD = "joinfield";

    private static final String JOIN_SELECT_FIELDS = "joinselectfields";

    private static final String JOIN_SELECT_FIELDS_NUM = "selectfields";

    private static final String PARAM_PANEL = "parampanel";

    /**
     * Page cache key read by getColumnMap before it rebuilds the short-number-to-column map; when
     * the key holds nothing the map is rebuilt on each call.
     */
    private static final String ALL_DIM_MAP_CACHE = "allDimMap";

    /**
     * Page cache key for the serialized map from lowercase dimension number to dimension id,
     * written by getDimMap and read by beforeF7Select and onGetControl to decide which fields are
     * member fields.
     */
    private static final String DIM_F7_MAP = "dimf7map";

    /**
     * Page cache key for the dataset as JSON; getDatasetDto parses a new instance on every call,
     * so edits buildDatasetDto makes to its copy are never written back here.
     */
    private static final String DTO_CACHE = "dto_cache";

    /**
     * Prefix of the join dialog's callback id; openJoinPage appends "_" and the grid row index,
     * and because the prefix has no underscore closedCallBack reads the index from the second
     * part.
     */
    private static final String JOIN_CLOSE = "joinclose";

    private static final String CALCULATE_CLOSE = "calculateclose";

    /**
     * Callback id of the column-member F7, routed to setMemberNum in closedCallBack.
     */
    private static final String SELECT_MEMBER_CLOSE = "selectMemberClose";

    private static final String BTN_SAVE = "btn_save";

    private static final String BTN_QUERY = "btn_query";

    private static final String TOOL_BARAP = "toolbarap";

    private static final String TOOL_BARAP1 = "toolbarap1";

    /**
     * Custom control that hosts the calculate-expression editor and receives its expression-check
     * results.
     */
    private static final String CUSTOM_CONTROL_AP = "customcontrolap";

    /**
     * Custom control that shows the preview grid and answers the header request that starts a
     * save.
     */
    private static final String CUSTOM_DATA_CONTROL_AP = "datacustomcontrolap";

    /**
     * Display-settings panel, hidden in afterCreateNewData when the dataset comes from a CM
     * template.
     */
    private static final String SHOW_SETTING_AP = "flexpanelap3";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these fields open, in turn, the calculate-expression editor, the join dialog
        // and the column-member F7; see click.
        addClickListeners(CALCULATE_EXPRESSION, JOIN_SELECT_FIELDS, MEMBER_NUM);
        // Both toolbars are listened to because the save and query buttons are handled in the same
        // itemClick switch.
        addItemClickListeners(TOOL_BARAP, TOOL_BARAP1);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_SAVE:
                // Saving is two-step: this only asks the data control for its current headers, and
                // the reply arrives in customEvent as EVENT_MANAGE_GETCOLUMN, where editDatset
                // turns renamed headers into rename entries and saves.
                sendToCustom(null, AnalysisDesignConstants.PropsDataType.DATA_MANAGE_GETCOLUMN.toString(), CUSTOM_DATA_CONTROL_AP);
                break;
            case BTN_QUERY:
                showResults();
                break;
            default:
                break;
        }
    }

    /**
     * 生成入参
     */
    private void buildParams(DatasetDto dto) {
        // Rewrites the dto's comma-separated expression so every $Cur or $Curs member token
        // becomes concrete member numbers taken from the parameter panel, or from the dimension's
        // defaults when the panel field is empty. Example: with the panel field of dimension ENT
        // holding member E01, the term "ENT.{$Cur}" becomes "ENT.E01", while "ACC.A100" is copied
        // unchanged.
        String s = (String) this.getPageCache().get(DIMENSION_NUMBER_MAP_CACHE);
        if (s == null) {
            return;
        }
        Map<String, String> dimensionNumberMap = (Map<String, String>) deSerializedBytes(s);
        if (dimensionNumberMap == null || dimensionNumberMap.isEmpty()) {
            return;
        }
        DisModelTypeEnum typeEnum = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
        String expression = dto.getExpression();
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
        ModelStrategyEx strategyEx = new ModelStrategyEx(dto.getDataSrcId(), modelType.getType());
        // Maps each dimension's short number to its full number, keeping the first on duplicates;
        // the full number is also the key of that dimension's parameter field in the model.
        Map<String, String> numberMap = strategyEx.getDim().getDimList().stream()
                .collect(Collectors.toMap(DimensionInfo::getShortNumber,
                        DimensionInfo::getNumber, (k1, k2) -> k1));

        String[] split = expression.split(",");
        StringBuilder sb = new StringBuilder();
        for (String ex : split) {
            // A term with no dot is not appended, so it is absent from the rewritten expression
            // rather than copied.
            if (!ex.contains(".")) {
                // 不带表达式的成员编码
                continue;
            }
            // Only the text before the first dot is taken as the dimension and the text between
            // the first and second dots as the member, so "A.B.C" yields dimension A and member B.
            String[] dimAndMembers = ex.split("\\.");
            String shortNumber = dimAndMembers[0];
            String dimNumber = numberMap.get(shortNumber);
            String member = dimAndMembers[1];
            //带大括号
            if (member.contains("{")) {
                // The surrounding braces are removed, so "{$Cur}" becomes "$Cur".
                member = member.substring(1, member.endsWith("}") ? member.length() - 1 : member.length());
            }
            // $Cur needs exactly one member: the number of the member chosen in the single-select
            // panel field, otherwise the dimension's configured default value.
            if ("$Cur".equals(member)) {
                sb.append(shortNumber).append(".");
                Object dyn = this.getModel().getValue(dimNumber);
                if (dyn == null) {
                    // 取维度的默认值
                    DimDefaultValueVo defaultValue = DimDefaultValueHelper.getDefaultValue(shortNumber, dto.getDataSrcId(), typeEnum, dto.getEbDataset());
                    sb.append(defaultValue.getDefaultValue());
                } else {
                    String memberValue = ((DynamicObject) dyn).getString("number");
                    sb.append(memberValue);
                }
                sb.append(",");
            } else if ("$Curs".equals(member)) {
                sb.append(shortNumber).append(".");
                Object dyn = this.getModel().getValue(dimNumber);
                Set<String> curs = Sets.newHashSetWithExpectedSize(16);
                // Empty selection falls back to the default members: entries with range VALUE_10
                // add the member itself, and any other range is expanded through the BCM service
                // into the members it covers.
                if (((DynamicObjectCollection) dyn).size() == 0) {
                    //取维度的默认值
                    DimDefaultValueVo defaultValue = DimDefaultValueHelper.getDefaultValue(shortNumber, dto.getDataSrcId(), typeEnum, dto.getEbDataset());
                    List<DimMemberInfo> defaultCurs = defaultValue.getDefaultCurs();
                    defaultCurs.forEach(t -> {
                        if (t.getRange() == RangeEnum.VALUE_10.getValue()) {
                            curs.add(t.getNumber());
                        } else {
                            String modelNumber = BCMDimensionHelper.findModelNumberById(dto.getDataSrcId());
                            Set<String> result = BCMMsServiceHelper.batchGetMemberNumbers(modelNumber, dimNumber,
                                    t.getNumber(), RangeEnum.getRangeByVal(t.getRange()));
                            curs.addAll(result);
                        }
                    });
                    // If the defaults resolve to no members at all, the query stops here with a
                    // business exception instead of sending an empty member list.
                    if (curs.isEmpty()) {
                        throw new KDBizException(ResManager.loadKDString("","","",new Object[0]));
                    }
                    sb.append("{").append(Joiner.on(";").join(curs)).append("}");
                } else {
                    for (DynamicObject dy : (DynamicObjectCollection) dyn) {
                        DynamicObject memberInfo = dy.getDynamicObject("fbasedataid");
                        String memberValue = memberInfo.getString("number");
                        curs.add(memberValue);
                    }
                    sb.append("{").append(Joiner.on(";").join(curs)).append("}");
                }
                sb.append(",");
            } else {
                sb.append(ex).append(",");
            }
        }
        // Cuts the trailing comma that is appended after every kept term, then replaces the dto's
        // expression.
        dto.setExpression(sb.substring(0, sb.length() - 1));
    }

    private void showResults() {
        // The dto comes from the form, not from the cache, so unsaved edits to grouping, joins and
        // calculated columns are previewed; buildDatasetDto's validation runs here too.
        DatasetDto dto = buildDatasetDto();

        // 组装入参
        buildParams(dto);

        // The result is treated as a list of row maps keyed by column number.
        Object result = DatasetUtil.getResult(dto);
        Map<String, Object> sendData = Maps.newHashMapWithExpectedSize(3);
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) result;
        if (CollectionUtils.isEmpty(dataList)) {
            // An empty result still refreshes the headers so the grid shows the expected columns
            // with no rows.
            sendToCustomInit(dto);
            return;
        }
        Map<String, Pair<String, String>> numberMap = getColumnHeaderMap(dto);
        List<Map<String, Object>> columnsByExpression = DatasetUtil.getColumnsByExpression(dto);
        // Builds result key to display name. Column numbers of the form x='y' are keyed by y
        // without quotes, matching the result row keys; for example "a='ENT'" is keyed "ENT". On
        // duplicate keys the first name wins.
        Map<String, String> nameMap = columnsByExpression.stream()
                .collect(Collectors.toMap(map1 -> {
                    String number = map1.get("number").toString();
                    if (number.contains("=")) {
                        return number.split("=")[1].replace("'", "");
                    }
                    return number;
                }, map1 -> map1.get("name").toString(), (k1, k2) -> k1));
        boolean hasSpecialHeader = false;
        List<DatasetCalculateVo> calculateVos = dto.getManageVo().getCalculateVos();
        Set<String> calculateNumbers = Sets.newHashSetWithExpectedSize(16);
        calculateVos.forEach(t -> calculateNumbers.add(t.getNumber()));
        // Column order follows the key order of the first result row, and every row is later
        // flattened in this same order.
        List<Map<String, Object>> columnHeader = Lists.newArrayListWithExpectedSize(dataList.get(0).size());
        for (String s : dataList.get(0).keySet()) {
            Map<String, Object> header = Maps.newHashMapWithExpectedSize(2);
            header.put("name", nameMap.get(s));
            header.put("number", s);
            // Columns that joins attach to carry the joined sources' display names and entity
            // names, and hasSpecialHeader tells the control that at least one such column exists.
            if (numberMap.containsKey(s)) {
                hasSpecialHeader = true;
                Pair<String, String> pair = numberMap.get(s);
                header.put("showName", pair.p1);
                header.put("entityName", pair.p2);
            }
            // Calculated columns are sent with canEdit "false"; every other column is sent with
            // "true".
            if (calculateNumbers.contains(s)) {
                header.put("canEdit", "false");
            } else {
                header.put("canEdit", "true");
            }
            columnHeader.add(header);
        }
        List<List<Object>> data = Lists.newArrayListWithExpectedSize(dataList.size());
        for (Map<String, Object> map : dataList) {
            List<Object> returnData = Lists.newArrayListWithExpectedSize(map.size());
            // Rows are sent as value lists aligned with columnHeader; a key missing from a row, or
            // a null value, becomes null, and every other value is sent as its string form.
            for (Map<String, Object> stringMap : columnHeader) {
                Object o = stringMap.get("number");
                if (Objects.isNull(o)) {
                    returnData.add(null);
                    continue;
                }
                Object value = map.get(o.toString());
                if (Objects.isNull(value)) {
                    returnData.add(null);
                } else {
                    returnData.add(value.toString());
                }
            }
            data.add(returnData);
        }
        sendData.put("data", data);
        sendData.put("hasSpecialHeader", hasSpecialHeader);
        sendData.put("columnHeader", columnHeader);
        sendToCustom(sendData, AnalysisDesignConstants.PropsDataType.DATA_MANAGE_PREVIEW.toString(), CUSTOM_DATA_CONTROL_AP);
    }

    private Map<String, String> getFinalColumns() {
        // Builds the number-to-name map of every column the managed dataset will show. Base
        // columns come first, then each join's selected fields as "entity.field" (fields unknown
        // to the entity are skipped), then the calculated columns. A number already present raises
        // a duplicate error naming it. editDatset compares the header names returned by the
        // control against this map.
        Map<String, String> finalColumns = getBaseColmuns();
        List<DatasetJoinVo> joinVoList = getEntityList(true);
        for (DatasetJoinVo joinVo : joinVoList) {
            if (StringUtils.isBlank(joinVo.getEntityName())) {
                continue;
            }
            Map<String, IDataEntityProperty> allFields = getAllFields(joinVo.getEntityName());
            for (String selectField : joinVo.getSelectFields()) {
                if (allFields.containsKey(selectField)) {
                    String column = joinVo.getEntityName() + "." + selectField;
                    String name = allFields.get(selectField).getDisplayName().getLocaleValue();
                    if (finalColumns.containsKey(column)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("编码为“%1$s“,名称为“%2$s”的编码存在重复,请删除。", "DatasetManagePlugin_0", "epm-far-formplugin", new Object[0]), column, name));
                    }
                    finalColumns.put(column, name);
                }
            }
        }

        // Calculated rows with a blank number are skipped here; buildDatasetDto is the place that
        // rejects them.
        List<DatasetCalculateVo> calculateList = getEntityList(false);
        for (DatasetCalculateVo vo : calculateList) {
            if (StringUtils.isBlank(vo.getNumber())) {
                continue;
            }
            String column = vo.getNumber();
            String name = vo.getName().toString();
            if (finalColumns.containsKey(column)) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码为“%1$s“,名称为“%2$s”的编码存在重复,请删除。", "DatasetManagePlugin_0", "epm-far-formplugin", new Object[0]), column, name));
            }
            finalColumns.put(vo.getNumber(), vo.getName().toString());
        }
        return finalColumns;
    }

    private Map<String, String> getBaseColmuns() {
        // Starts from the cached original columns and lets DatasetUtil.addTransformRow adjust them
        // for the chosen column dimension and members. Measures are always kept. When no grouping
        // is set every other column is kept too; otherwise only columns whose number, or whose
        // source, is a grouped column. The list is parsed from the cache or was already
        // serialized, so changes made here never reach the cached JSON.
        Map<String, String> finalColumns = Maps.newHashMapWithExpectedSize(16);
        List<Map<String, Object>> oriColumns = getOriColumns(getDatasetDto());
        String dimNum = (String) this.getModel().getValue(DIM_NUM);
        String memNum = (String) this.getModel().getValue(MEMBER_NUM);
        DatasetUtil.addTransformRow(dimNum, memNum, this.getDatasetDto().getDataSrcId(), oriColumns, Collections.emptyMap(), this.getDatasetDto().getEbDataset());
        // 分组字段
        Map<String, String> groupMap = getGroupMap(this.getModel().getValue(GROUP));
        for (Map<String, Object> oriColumn : oriColumns) {
            if (FidmDataTypeEnum.getMeasureList().contains(oriColumn.get("type").toString())) {
                finalColumns.put(oriColumn.get("number").toString(), oriColumn.get("name").toString());
                continue;
            }
            if (groupMap.isEmpty()) {
                finalColumns.put(oriColumn.get("number").toString(), oriColumn.get("name").toString());
                continue;
            }
            String number = oriColumn.get("number").toString();
            if (groupMap.containsKey(number)) {
                finalColumns.put(oriColumn.get("number").toString(), oriColumn.get("name").toString());
                continue;
            }
            Object source = oriColumn.get("source");
            if (Objects.nonNull(source)) {
                if (groupMap.containsKey(source.toString())) {
                    finalColumns.put(oriColumn.get("number").toString(), oriColumn.get("name").toString());
                }
            }
        }
        return finalColumns;
    }

    private <T> List<T> getEntityList(boolean isJoin) {
        // The flag picks the grid: join rows go through DatasetUtil.getJoinVo, calculated rows
        // through getCalculateVo. The cast to T is unchecked, so the caller's element type must
        // match the flag.
        String entity = CALCULATE_ENTRY_ENTITY;
        if (isJoin) {
            entity = JOIN_ENTRY_ENTITY;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl(entity);
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        // No rows returns an immutable empty list.
        if (Objects.isNull(dataEntitys) || dataEntitys.length == 0) {
            return Collections.emptyList();
        }
        List<T> returnList = Lists.newArrayListWithExpectedSize(dataEntitys.length);
        for (DynamicObject dy : dataEntitys) {
            if (isJoin) {
                returnList.add(DatasetUtil.getJoinVo(dy));
            } else {
                returnList.add(DatasetUtil.getCalculateVo(dy));
            }
        }
        return returnList;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case MEMBER_NUM:
                openSelectPage();
                break;
            case CALCULATE_EXPRESSION:
                openCalculatePage();
                break;
            case JOIN_SELECT_FIELDS:
                openJoinPage();
                break;
            default:
                break;
        }
    }

    /**
     * 列维度成员多选F7
     */
    private void openSelectPage() {
        // Needs a column dimension first. The multi-select F7 opens preselected with the members
        // stored as a JSON array, and its result comes back under SELECT_MEMBER_CLOSE to
        // closedCallBack and setMemberNum.
        String dimnum = TypeConversionUtil.getStringValue(DIM_NUM, this.getModel());
        if (StringUtils.isBlank(dimnum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择列维字段。", "DatasetSingleEditPlugin_5", "epm-far-formplugin", new Object[0]));
            return;
        }
        DatasetDto datasetDto = this.getDatasetDto();
        Long modelId = datasetDto.getDataSrcId();
        List<String> memeberNumberList = Lists.newArrayListWithExpectedSize(100);
        if (!StringUtils.isEmpty(TypeConversionUtil.getStringValue(MEMBER_NUM, this.getModel()))) {
            memeberNumberList = JSON.parseArray(TypeConversionUtil.getStringValue(MEMBER_NUM, this.getModel()), String.class);
        }
        String modelTypeEnumStr = DisModelTypeEnum.getModelType(datasetDto.getDataSrcType(), modelId).getType();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, modelTypeEnumStr);
        DimensionInfo dim = DimensionUtils.getDimByNumber(modelStrategyEx.getDim().getDimList(), dimnum);
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_MEMBER_CLOSE);
        modelStrategyEx.getDimensionF7().openMutilF7(this, dim, memeberNumberList, closeCallBack, false);
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        // The expression editor returns its text with the entry row index it was opened for; the
        // text is written back into that row of the calculated grid.
        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_CALCULATE_EXPRESSION.toString()) && Objects.nonNull(eventArgs)) {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONObject result = jsonObject.getJSONObject("result");
            this.getModel().setValue(CALCULATE_EXPRESSION, result.getString("data"), result.getIntValue("index"));
        }

        // Expression check: measure numbers and the remaining base columns (base minus measures)
        // are the operands allowed. Any exception from the checker is reported to the editor as
        // false rather than being shown.
        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_CALCULATE_EXPRESSION_CEHCK.toString())) {
            // 计算维表达式校验
            boolean checkResult = true;
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONObject result = jsonObject.getJSONObject("result");
            String expression = result.getString("data");
            Set<String> columns = Sets.newHashSet(getBaseColmuns().keySet());
            Set<String> measureSet = getMeasureList().stream().map(t -> t.get("number")).collect(Collectors.toSet());
            columns.removeAll(measureSet);
            try {
                DatasetMutilExpressionHelper.checkExpression(expression, columns, measureSet);
            } catch (Exception e) {
                checkResult = false;
            }
            sendToCustom(checkResult, AnalysisDesignConstants.PropsDataType.DATA_CALCULATE_EXPRESSION_CHECK.toString(), CUSTOM_CONTROL_AP);
        }

        // 保存数据集事件
        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_MANAGE_GETCOLUMN.toString())) {
            // The data control's reply to the save request holds its current headers; after
            // editDatset finishes, a success tip is shown.
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            editDatset(jsonObject);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "DatasetSingleNewPlugin_2", "epm-far-formplugin", new Object[0]));
        }
    }

    private void editDatset(JSONObject jsonObject) {
        // Rebuilds the dto from the form with its validation, then keeps as renames only the
        // headers whose returned name differs from the one in getFinalColumns. Example: header
        // SALES returned as "Revenue" while the final name is "Sales" becomes one rename entry. A
        // null reply saves without setting a rename list.
        DatasetDto dto = buildDatasetDto();
        if (Objects.nonNull(jsonObject)) {
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            // 最终显示在数据集管理页签
            Map<String, String> renameMap = getFinalColumns();
            List<DatasetRenameVo> renameVos = Lists.newArrayListWithExpectedSize(16);
            for (Object o : jsonArray) {
                JSONObject res = (JSONObject) o;
                String number = res.getString("number");
                String name = res.getString("name");
                if (!Objects.equals(name, renameMap.get(number))) {
                    DatasetRenameVo datasetRenameVo = new DatasetRenameVo();
                    datasetRenameVo.setNumber(number);
                    datasetRenameVo.setName(new LocaleString(name));
                    renameVos.add(datasetRenameVo);
                }
            }
            dto.getManageVo().setRenameVos(renameVos);
        }
        DatasetServiceHelper.editDataset(dto, this.getModel());
    }

    /**
     * 打开计算表达式页面
     */
    private void openCalculatePage() {
        // Needs a selected row of the calculated grid. Sends the row's current expression, the
        // measure list and the row index to the editor control; the index returns with the edited
        // text in customEvent.
        int rowKey = getAndCheckSelectRow(CALCULATE_ENTRY_ENTITY);
        if (rowKey < 0) {
            return;
        }
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put("result", this.getModel().getValue(CALCULATE_EXPRESSION, rowKey));
        data.put("column", getMeasureList());
        data.put("index", rowKey);
        sendToCustom(data, AnalysisDesignConstants.PropsDataType.DATA_CALCULATE_EXPRESSION.toString(), CUSTOM_CONTROL_AP);
    }

    /**
     * Each payload carries its dataType, the data and the current server time; the time makes
     * every payload different even when the data repeats.
     */
    private void sendToCustom(Object data, String dataType, String customControl) {
        CustomControl custom = (CustomControl) this.getView().getControl(customControl);
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", dataType);
        dataObj.put("data", data);
        dataObj.put("t", TimeServiceHelper.now());
        custom.setData(dataObj);
    }

    /**
     * 获取度量字段
     */
    private List<Map<String, String>> getMeasureList() {
        // Measures depend on the column dimension. When members are chosen, each member number is
        // looked up in the EB model (if the dataset has an EB dataset) or the BCM model, and
        // members not found are skipped. Otherwise the measures are the original columns whose
        // type is in FidmDataTypeEnum's measure list.
        DatasetDto dto = getDatasetDto();
        String dimNum = Objects.nonNull(this.getModel().getValue(DIM_NUM)) ? this.getModel().getValue(DIM_NUM).toString() : "";
        String memberNum = Objects.nonNull(this.getModel().getValue(MEMBER_NUM)) ? this.getModel().getValue(MEMBER_NUM).toString() : "";
        List<Map<String, String>> measureList = Lists.newArrayListWithExpectedSize(16);
        if (StringUtils.isNotEmpty(memberNum)) {
            List<String> memberNumList = SerializationUtils.fromJsonString(memberNum, List.class);
            if (StringUtils.isNotEmpty(dto.getEbDataset())) {
                DynamicObject model = EbServiceHelper.getModel(dto.getDataSrcId());
                for (String member : memberNumList) {
                    // For EB, each member is fetched with range VALUE_10 and the first match
                    // supplies the display name.
                    List<EbMember> memberList = EbServiceHelper.getMember(model.getString("shownumber"), dto.getEbDataset(), dimNum, member, RangeEnum.VALUE_10);
                    if (CollectionUtils.isNotEmpty(memberList)) {
                        Map<String, String> measureMap = Maps.newHashMapWithExpectedSize(2);
                        measureMap.put("number", member);
                        measureMap.put("name", memberList.get(0).getName());
                        measureList.add(measureMap);
                    }
                }
            } else {
                String modelNumber = BCMMemberReader.findModelNumberById(dto.getDataSrcId());
                for (String member : memberNumList) {
                    BCMMemberTreeNode memberByNumber = BCMMemberReader.findMemberByNumber(modelNumber, dimNum, member);
                    if (Objects.equals(BCMMemberTreeNode.NotFoundTreeNode, memberByNumber)) {
                        continue;
                    }
                    Map<String, String> measureMap = Maps.newHashMapWithExpectedSize(2);
                    measureMap.put("number", member);
                    measureMap.put("name", memberByNumber.getName());
                    measureList.add(measureMap);
                }
            }
            return measureList;
        }
        List<Map<String, Object>> oriColumns = getOriColumns(dto);
        for (Map<String, Object> oriColumn : oriColumns) {
            String number = oriColumn.get("number").toString();
            String type = oriColumn.get("type").toString();
            if (FidmDataTypeEnum.getMeasureList().contains(type)) {
                Map<String, String> measureMap = Maps.newHashMapWithExpectedSize(2);
                measureMap.put("number", number);
                measureMap.put("name", oriColumn.get("name").toString());
                measureList.add(measureMap);
            }
        }
        return measureList;
    }

    /**
     * 初始化关联条件 关联字段
     */
    private void initOnCombo() {
        // The join's on-field can be matched by id, number or name of the source entity.
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(3);
        items.add(new ComboItem(new LocaleString("ID"), "id"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("编码", "DataSetDisplayPlugin_3", "epm-far-formplugin", new Object[0])), "number"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("名称", "DataSetDisplayPlugin_4", "epm-far-formplugin", new Object[0])), "name"));
        ComboEdit fieldComboEdit = (ComboEdit) this.getControl(JOIN_FIELD);
        fieldComboEdit.setComboItems(items);

    }

    /**
     * 关联来源
     */
    private void initSourceCombo() {
        // Offers every source from DefinedImpSourceEnum, keyed by its source key, which is also
        // the entity name later used to read the source's fields.
        ComboEdit comboEdit = (ComboEdit) this.getControl(JOIN_SOURCE);
        Map<String, DefinedImpSourceEnum> allSource = DefinedImpSourceEnum.getAllSource();
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(allSource.size());
        for (Map.Entry<String, DefinedImpSourceEnum> entry : allSource.entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getValue().getName()), entry.getKey()));
        }
        comboEdit.setComboItems(items);
    }

    /**
     * Returns the first selected row, or -1 when no row is selected. A tip is shown when the
     * selection is not exactly one row.
     */
    private int getAndCheckSelectRow(String entity) {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entity);
        int[] selectedRows = entryGrid.getSelectRows();
        if (selectedRows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
        }
        // With several rows selected the tip is shown, yet the first row is still returned, so
        // callers carry on with it.
        return selectedRows.length > 0 ? selectedRows[0] : -1;
    }

    private void openJoinPage() {
        // Refuses a row without a join source. Otherwise the modal join form receives the row's
        // source and current selected field numbers, and the callback id carries the row index.
        int rowKey = getAndCheckSelectRow(JOIN_ENTRY_ENTITY);
        if (rowKey < 0) {
            return;
        }
        Object value = this.getModel().getValue(JOIN_SOURCE, rowKey);
        if (Objects.isNull(value)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fidm_dataset_join");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam(JOIN_SOURCE, this.getModel().getValue(JOIN_SOURCE, rowKey));
        fsp.setCustomParam(JOIN_SELECT_FIELDS_NUM, this.getModel().getValue(JOIN_SELECT_FIELDS_NUM, rowKey));
        fsp.setCloseCallBack(new CloseCallBack(this, JOIN_CLOSE + "_" + rowKey));
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Dialogs closed without returning data change nothing.
        if (Objects.isNull(returnData)) {
            return;
        }
        // The join dialog returns a JSON map of field number to display name. Its values fill the
        // displayed names and its keys the hidden numbers, both comma-joined for the row parsed
        // from the action id; e.g. "joinclose_2" updates row 2. Both lists come from the same map,
        // so their positions stay aligned.
        if (actionId.startsWith(JOIN_CLOSE)) {
            String[] s = actionId.split("_");
            Map<String, String> map = SerializationUtils.fromJsonString(returnData.toString(), Map.class);
            this.getModel().setValue(JOIN_SELECT_FIELDS, String.join(",", map.values()), Integer.parseInt(s[1]));
            this.getModel().setValue(JOIN_SELECT_FIELDS_NUM, String.join(",", map.keySet()), Integer.parseInt(s[1]));
        }
        // 选择列维度成员
        if (actionId.equals(SELECT_MEMBER_CLOSE)) {
            setMemberNum(evt.getReturnData());
        }
    }

    private DatasetDto getDatasetDto() {
        // On the first call the dataset is loaded by the datasetId custom parameter and cached as
        // JSON. Later calls parse a new instance each time, so callers may change what they get
        // without affecting each other.
        String dtoStr = (String) this.getPageCache().get(DTO_CACHE);
        if (StringUtils.isBlank(dtoStr)) {
            Long datasetId = (Long) this.getView().getFormShowParameter().getCustomParam("datasetId");
            DatasetDto dto = DatasetUtil.getSingleDataSetDto(datasetId);
            this.getPageCache().put(DTO_CACHE, JSON.toJSONString(dto));
            return dto;
        }

        return JSON.parseObject(dtoStr, new TypeReference<DatasetDto>() {
        });
    }

    private void setMemberNum(Object returnData) {
        // Resolves the F7 return data into members. More than five members gives a tip and leaves
        // the field unchanged; otherwise the member numbers are stored as a JSON array.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        DatasetDto datasetDto = getDatasetDto();
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(datasetDto.getDataSrcType(), datasetDto.getDataSrcId());
        MutilF7MemberResult mutilF7MemberResult = new ModelStrategyEx(datasetDto.getDataSrcId(), modelType.getType()).getDimensionF7().getMutilF7MemberList(this, returnData);
        if (mutilF7MemberResult.getMemberInfos().size() > 5) {
            this.getView().showTipNotification(ResManager.loadKDString("列维成员最多选择5个。", "DatasetSingleEditPlugin_6", "epm-far-formplugin", new Object[0]));
            return;
        }
        List<String> memberList = mutilF7MemberResult.getMemberInfos().stream().map(DimMemberInfo::getNumber).collect(Collectors.toList());
        this.getModel().setValue(MEMBER_NUM, SerializationUtils.toJsonString(memberList));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters: buildComboEdit clears the group and order values, and buildDimComboEdit
        // may clear the column dimension and members, so the stored values are set only after the
        // combos are built. The join grid is filled last because its effective columns depend on
        // the group and column dimension just set.
        DatasetDto dto = getDatasetDto();
        if (Objects.equals(DataSrcTypeEnum.CM_TEMPLATE.getType(), dto.getDataSrcType())) {
            this.getView().setVisible(false, SHOW_SETTING_AP);
        }
        buildParamPanel(dto);
        List<Map<String, Object>> columns = getOriColumns(dto);
        // The stored grouping is a comma list of short numbers, which getGroupMap turns into
        // column number to name.
        Map<String, String> groupMap = getGroupMap(dto.getGroupBy());
        buildComboEdit(GROUP, columns, groupMap.keySet());
        buildComboEdit(ORDER, columns, groupMap.keySet());
        buildDimComboEdit(dto, columns, groupMap);

        this.getModel().setValue(GROUP, dto.getGroupBy());
        this.getModel().setValue(ORDER, dto.getOrderBy());
        this.getModel().setValue(TOP, dto.getTop());
        this.getModel().setValue(ASC, dto.getAsc());
        this.getModel().setValue(DIM_NUM, dto.getDimNum());
        this.getModel().setValue(MEMBER_NUM, dto.getMemberNum());

        initSourceCombo();
        initOnCombo();
        initCalcalateEntity();
        initJoinEntity(columns);

        sendToCustomInit(dto);
    }

    private void sendToCustomInit(DatasetDto dto) {
        // Sends headers only, taken from the dto's expression columns with join information
        // attached. It runs when the form opens and when a query returns no rows.
        List<Map<String, Object>> columns = DatasetUtil.getColumnsByExpression(dto, false);
        //初始化展示列
        Map<String, Object> sendData = Maps.newHashMapWithExpectedSize(2);
        boolean hasSpecialHeader = false;
        Map<String, Pair<String, String>> numberMap = getColumnHeaderMap(dto);
        List<Map<String, Object>> columnHeader = Lists.newArrayListWithExpectedSize(columns.size());
        for (Map<String, Object> column : columns) {
            Map<String, Object> header = Maps.newHashMapWithExpectedSize(2);
            Object name = column.get("name");
            Object number = column.get("number");
            header.put("name", name);
            header.put("number", number);
            if (numberMap.containsKey(number)) {
                hasSpecialHeader = true;
                Pair<String, String> pair = numberMap.get(number);

                header.put("showName", pair.p1);
                header.put("entityName", pair.p2);
            }
            columnHeader.add(header);
        }
        sendData.put("columnHeader", columnHeader);
        sendData.put("hasSpecialHeader", hasSpecialHeader);
        sendToCustom(sendData, AnalysisDesignConstants.PropsDataType.DATA_MANAGE_PREVIEW.toString(), CUSTOM_DATA_CONTROL_AP);
    }

    /**
     * Groups join rows by the column they attach to. Each pair holds the source display names and
     * the entity names, joined with ";" when several joins use the same column. Example: two joins
     * on column ORG with sources A and B give ("nameA;nameB", "A;B"). An empty or missing manage
     * vo gives an empty map.
     */
    private static Map<String, Pair<String, String>> getColumnHeaderMap(DatasetDto dto) {
        Map<String, Pair<String, String>> numberMap = Maps.newHashMapWithExpectedSize(16);
        DatasetEntityVo manageVo = dto.getManageVo();
        if (Objects.nonNull(manageVo)) {
            List<DatasetJoinVo> joinVos = manageVo.getJoinVos();
            if (CollectionUtils.isNotEmpty(joinVos)) {
                Map<String, DefinedImpSourceEnum> allSource = DefinedImpSourceEnum.getAllSource();
                for (DatasetJoinVo joinVo : joinVos) {
                    if (numberMap.containsKey(joinVo.getJoinNumber())) {
                        Pair<String, String> pair = numberMap.get(joinVo.getJoinNumber());
                        numberMap.put(joinVo.getJoinNumber(), new Pair<>(pair.p1 + ";" + allSource.get(joinVo.getEntityName()).getName(),
                                pair.p2 + ";" + joinVo.getEntityName()));
                        continue;
                    }
                    numberMap.put(joinVo.getJoinNumber(), new Pair<>(allSource.get(joinVo.getEntityName()).getName(),
                            joinVo.getEntityName()));
                }
            }
        }
        return numberMap;
    }

    // 列维字段 value show
    private void buildDimComboEdit(DatasetDto dto, List<Map<String, Object>> columns, Map<String, String> groupMap) {
        // Source types without a dimension model, and merge models with a valid extended model id,
        // hide the column dimension and its members instead of filling the combo.
        if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dto.getDataSrcType())
                || DataSrcTypeEnum.ISC_METADATA.getType().equals(dto.getDataSrcType())
                || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dto.getDataSrcType())
                || DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dto.getDataSrcType())
                || DataSrcTypeEnum.COMPONENT.getType().equals(dto.getDataSrcType())) {
            this.getView().setVisible(false, DIM_NUM, MEMBER_NUM);
            return;
        }
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dto.getDataSrcType()) && LongUtil.isvalidLong(dto.getExtendsModelId())) {
            // 合并模型扩展模型
            this.getView().setVisible(false, DIM_NUM, MEMBER_NUM);
            return;
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl(DIM_NUM);
        // With grouping, the options are the grouped columns and the current values stay. Without
        // grouping, the options are the LCD and LBD typed columns, and the current column
        // dimension and members are cleared.
        if (!groupMap.isEmpty()) {
            List<ComboItem> items = Lists.newArrayListWithExpectedSize(groupMap.size());
            groupMap.entrySet().forEach(entry -> items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey())));
            comboEdit.setComboItems(items);
        } else {
            if (CollectionUtils.isEmpty(columns)) {
                comboEdit.setComboItems(Collections.emptyList());
                return;
            }
            List<ComboItem> items = Lists.newArrayListWithExpectedSize(columns.size());
            for (Map<String, Object> column : columns) {
                String type = column.get("type").toString();
                if (Objects.equals(FidmDataTypeEnum.LCD.type, type)
                        || Objects.equals(FidmDataTypeEnum.LBD.type, type)) {
                    String number = column.get("number").toString();
                    items.add(new ComboItem(new LocaleString(column.get("name").toString()), number));
                }
            }
            comboEdit.setComboItems(items);
            clearValue(DIM_NUM, MEMBER_NUM);
        }
    }

    private Map<String, String> getGroupMap(Object groupStr) {
        // Turns a comma list of short numbers into column number to name through getColumnMap.
        // Short numbers that are unknown are dropped, and blank input gives an immutable empty
        // map.
        if (StringUtils.isBlank(groupStr)) {
            return Collections.emptyMap();
        }
        String[] split = groupStr.toString().split(",");
        Map<String, String> returnMap = Maps.newHashMapWithExpectedSize(split.length);
        Map<String, Map<String, String>> columnMap = getColumnMap();
        for (String shortNumber : split) {
            if (columnMap.containsKey(shortNumber)) {
                returnMap.put(columnMap.get(shortNumber).get("number"), columnMap.get(shortNumber).get("name"));
            }
        }
        return returnMap;
    }

    /**
     * 获取有效字段
     */
    private Map<String, String> getEffectiveColumns(List<Map<String, Object>> columns) {
        // Finds the columns a join may attach to. With grouping these are the grouped columns and
        // the columns whose source is grouped. Without grouping they are every column except
        // measures and the chosen column dimension, matched by number or by source.
        Map<String, String> groupMap = getGroupMap(this.getModel().getValue(GROUP));
        if (!groupMap.isEmpty()) {
            return columns.stream()
                    .filter(t -> {
                        if (groupMap.containsKey(t.get("number").toString())) {
                            return true;
                        }
                        if (Objects.nonNull(t.get("source"))) {
                            return groupMap.containsKey(t.get("source").toString());
                        }
                        return false;
                    })
                    .collect(Collectors.toMap(t -> t.get("number").toString(), t -> t.get("name").toString()));
        }
        String dimNum = Objects.nonNull(this.getModel().getValue(DIM_NUM)) ? this.getModel().getValue(DIM_NUM).toString() : "";
        Map<String, String> returnMap = Maps.newHashMapWithExpectedSize(columns.size());
        for (Map<String, Object> column : columns) {
            String number = column.get("number").toString();
            String name = column.get("name").toString();
            String source = StringUtils.isNotBlank(column.get("source")) ? column.get("source").toString() : "";
            String type = column.get("type").toString();
            if (((StringUtils.isNotBlank(dimNum) && (dimNum.equals(number) || dimNum.equals(source)))
                    || FidmDataTypeEnum.getMeasureList().contains(type))) {
                continue;
            }
            returnMap.put(number, name);
        }
        return returnMap;
    }

    /**
     * 获取编码:名称
     */
    private List<Map<String, Object>> getOriColumns(DatasetDto dto) {
        // Once cached, the dto argument is not used, so the column list reflects the expression
        // read the first time.
        String s = (String) this.getPageCache().get(CACHE_COLUMNS);
        if (StringUtils.isNotEmpty(s)) {
            return JSON.parseObject(s, new TypeReference<List<Map<String, Object>>>() {
            });
        }
        List<Map<String, Object>> columns = DatasetUtil.getColumnsByExpression(dto, true);
        this.getPageCache().put(CACHE_COLUMNS, JSON.toJSONString(columns));
        return columns;
    }

    /**
     * 成员f7请求
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Limits the member F7 to the dataset's model and to the dimension mapped to this field's
        // key. Year and period fields also exclude the listed relative members. Without the F7 map
        // no filter is applied.
        String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(this.getPageCache().get(DIM_F7_MAP));
        if (f7DimMap == null || f7DimMap.isEmpty()) {
            return;
        }
        Long dimId = f7DimMap.get(dimKey);
        // 获取模型数据
        DatasetDto datasetDto = getDatasetDto();
        Long modelId = datasetDto.getDataSrcId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", dimId);
        ((IF7Operator) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);

        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);

        if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "not in", Arrays.asList("LastYear", "CurrentYear", "Year", "AllYear")));
        } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "not in", Arrays.asList("LastPeriod", "CurrentPeriod")));
        }
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Creates member F7 controls for parameter-panel fields. The key must belong to an element
        // of the page registered in buildParamPanel and map to a valid dimension id in the F7 map.
        // Other keys return with no control set.
        if (this.getPage(this.getView()) == null) {
            return;
        }
        Element element = this.getPage(this.getView()).findElementBySign(e.getKey());
        if (element == null) {
            return;
        }
        Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(this.getPageCache().get(DIM_F7_MAP));
        if (f7DimMap == null || f7DimMap.isEmpty()) {
            return;
        }
        Long dimId = f7DimMap.get(e.getKey());
        if (!LongUtil.isvalidLong(dimId)) {
            // 非成员字段
            return;
        }
        DatasetDto dto = getDatasetDto();
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
        Long modelId = dto.getDataSrcId();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, modelType.getType());
        String ebDataset = dto.getEbDataset();

        DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(), dimId);
        BasedataEdit f7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(this.getView(), this, dimensionInfo,
                e.getKey(), null, false, ebDataset);
        e.setControl(f7);
        // The control type follows the element: multi-select for MultiBaseEditElement with the
        // field's current selection passed in, single-select for BaseEditElement.
        if (element instanceof MultiBaseEditElement) {
            // 多选F7图标
            DynamicObjectCollection selected = Objects.isNull(this.getModel().getValue(e.getKey())) ? new DynamicObjectCollection() : (DynamicObjectCollection) this.getModel().getValue(e.getKey());
            MulBasedataEdit mulF7 = modelStrategyEx.getDimensionF7().openComMutilF7(this.getView(), selected, dimensionInfo, ebDataset, this, e.getKey(), null);
            e.setControl(mulF7);
        } else if (element instanceof BaseEditElement) {
            // 单选F7图标
            BasedataEdit singleMemberF7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(this.getView(), this, dimensionInfo,
                    e.getKey(), null, false, ebDataset);
            e.setControl(singleMemberF7);
        }
    }

    /**
     * 参数面板
     */
    private void buildParamPanel(DatasetDto dto) {
        // The parameter panel stays hidden unless the expression uses $Cur or $Curs.
        String expression = dto.getExpression();
        if (!DatasetSpecialVarHelper.isContainCurVar(expression)
                && !DatasetSpecialVarHelper.isContainCursVar(expression)) {
            this.getView().setVisible(false, PARAM_PANEL);
            return;
        }
        // 获取数据集表达式中的当前值和当前值（多）变量
        DatasetVarAndDim result = DatasetServiceHelper.getVarAndDimVar(dto.getDiscmodelId(), dto.getId(), dto.getChapterId(), true);

        List<String> curShortNumberList = result.getCurShortNumberList();
        List<String> cursShortNumberList = result.getCursShortNumberList();
        Area panel = new Area(PARAM_PANEL);
        buildDimPanel(panel, curShortNumberList, true);

        buildDimPanel(panel, cursShortNumberList, false);
        Page page = new Page();
        page.addArea(panel);
        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    private void buildDimPanel(Area paramPanel, List<String> shortNumberList, boolean isCur) {
        if (CollectionUtils.isEmpty(shortNumberList)) {
            return;
        }
        // Each element is built from this short-number map, and ElementHelper also records the
        // dimension numbers in DIMENSION_NUMBER_MAP_CACHE for buildParams.
        Map<String, Map<String, String>> allDimMap = getColumnMap();
        if (allDimMap == null) {
            // 无法查询到当前体系维表数据
            throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。",
                    "DataSetPreviewPlugin_3", "epm-far-formplugin", new Object[0]));
        }
        for (String shortNumber : shortNumberList) {
            ElementHelper.addBaseEditElement(paramPanel, shortNumber, isCur, allDimMap,
                    this.getPageCache(), DIMENSION_NUMBER_MAP_CACHE);
        }
    }

    private Map<String, Map<String, String>> getColumnMap() {
        // Keys are short numbers. For ISC metadata, EPM voucher and BCM ISC metadata sources the
        // dataset's own columns serve, keyed by column number. Every other source reads the
        // model's dimensions through getDimMap, which also rewrites DIM_F7_MAP, so the F7 handlers
        // depend on this having run.
        String s = (String) this.getPageCache().get(ALL_DIM_MAP_CACHE);
        if (s != null) {
            return (Map<String, Map<String, String>>) deSerializedBytes(s);
        }
        DatasetDto datasetDto = getDatasetDto();
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(datasetDto.getDataSrcType())
                || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(datasetDto.getDataSrcType())
                || DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(datasetDto.getDataSrcType())) {
            // 编码::名称
            List<Map<String, Object>> oriColumns = getOriColumns(getDatasetDto());
            Map<String, Map<String, String>> returnMap = Maps.newHashMapWithExpectedSize(oriColumns.size());
            oriColumns.forEach(t -> {
                String number = t.get("number").toString();
                Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
                map.put("number", number);
                map.put("name", t.get("name").toString());
                returnMap.put(number, map);
            });
            return returnMap;
        }
        return getDimMap(datasetDto);
    }

    private Map<String, Map<String, String>> getDimMap(DatasetDto dto) {
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dto.getDataSrcId(), modelType.getType());
        String dimEntity = modelStrategyEx.getDim().getDimEntity();

        // Dimensions are read in dseq order. Short numbers are uppercased and the F7 keys
        // lowercased with an English locale, so lookups do not depend on the server's locale.
        DynamicObjectCollection dyns = QueryServiceHelper.query(dimEntity, "id,shortnumber,number,name,membermodel,issysdimension",
                new QFilter("model", "=", dto.getDataSrcId()).toArray(), "dseq");
        Map<String, Map<String, String>> allDimMap = new HashMap<>(32);
        Map<String, Long> dimF7Map = new HashMap<>(32);
        for (DynamicObject dyn : dyns) {
            String dimensionId = dyn.getString("id");
            String shortNumber = dyn.getString("shortnumber").toUpperCase(Locale.ENGLISH);
            String dimNumber = dyn.getString("number");
            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put("id", dimensionId);
            dimMap.put("name", dyn.getString("name"));
            dimMap.put("shortnumber", shortNumber);
            dimMap.put("number", dimNumber);
            dimMap.put("membermodel", DmDimMemberEntityEnum.getNewEntityNum(dyn.getString("membermodel")));
            allDimMap.put(shortNumber, dimMap);
            dimF7Map.put(dimNumber.toLowerCase(Locale.ENGLISH), Long.parseLong(dimensionId));
        }
        // A CM model lacking the source entity dimension gets one added: a map entry built from
        // SourceEntityVo, whose F7 reuses the id of the dimension numbered entity.
        if (DisModelTypeEnum.CM == modelType && !dimF7Map.containsKey(new SourceEntityVo().getNumber().toLowerCase(Locale.ENGLISH))) {
            // 添加来源实体维，F7沿用实体维
            SourceEntityVo sourceEntityVo = new SourceEntityVo();
            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put("id", sourceEntityVo.getNumber());
            dimMap.put("name", sourceEntityVo.getName());
            dimMap.put("shortnumber", sourceEntityVo.getShortNumber());
            dimMap.put("number", sourceEntityVo.getNumber());
            dimMap.put("membermodel", "bcm_entitymembertree");
            allDimMap.put(sourceEntityVo.getShortNumber(), dimMap);
            dimF7Map.put(sourceEntityVo.getNumber().toLowerCase(Locale.ENGLISH), dimF7Map.get("entity"));
        }

        this.getPageCache().put(DIM_F7_MAP, toByteSerialized(dimF7Map));
        return allDimMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        Object value = this.getModel().getValue(propertyName);
        switch (propertyName) {
            case GROUP:
                afterGroupChanged(value);
                break;
            case DIM_NUM:
                clearValue(MEMBER_NUM);
                List<Map<String, Object>> oriColumns = getOriColumns(getDatasetDto());
                joinEntityCheck(oriColumns);
                break;
            case JOIN_SOURCE:
                clearValue(JOIN_SELECT_FIELDS, JOIN_SELECT_FIELDS_NUM);
                break;
            case JOIN_SELECT_FIELDS:
                if (StringUtils.isBlank(value)) {
                    clearValue(JOIN_SELECT_FIELDS_NUM);
                }
                break;
            default:
                break;
        }
    }

    private void clearValue(String... params) {
        for (String param : params) {
            this.getModel().setValue(param, null);
        }
    }

    private void afterGroupChanged(Object value) {
        // Order options are narrowed to the grouped columns, the column-dimension options come
        // from non-measure columns only, and joins on columns that are no longer effective are
        // deleted.
        Map<String, String> groupMap = getGroupMap(value);
        List<Map<String, Object>> oriColumns = getOriColumns(getDatasetDto());

        List<Map<String, Object>> textColumns = oriColumns.stream().filter(t -> !FidmDataTypeEnum.getMeasureList().contains(t.get("type").toString()))
                .collect(Collectors.toList());
        buildComboEdit(ORDER, oriColumns, groupMap.isEmpty() ? Collections.emptySet() : groupMap.keySet());
        buildDimComboEdit(getDatasetDto(), textColumns, groupMap);
        joinEntityCheck(oriColumns);
    }

    private void initCalcalateEntity() {
        // Calculated rows are loaded straight from the stored dataset record into rows 0 to n-1,
        // in stored order.
        Long datasetId = (Long) this.getView().getFormShowParameter().getCustomParam("datasetId");
        DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
        DynamicObjectCollection calculateEntity = singleDS.getDynamicObjectCollection("calculateentity");
        if (CollectionUtils.isEmpty(calculateEntity)) {
            return;
        }
        this.getModel().batchCreateNewEntryRow(CALCULATE_ENTRY_ENTITY, calculateEntity.size());
        for (int i = 0; i < calculateEntity.size(); i++) {
            this.getModel().setValue(CALCULATE_NUMBER, calculateEntity.get(i).getString("calnumber"), i);
            this.getModel().setValue(CALCULATE_NAME, calculateEntity.get(i).getString("calname"), i);
            this.getModel().setValue(CALCULATE_EXPRESSION, calculateEntity.get(i).getString("calexpression"), i);
        }
    }

    /**
     * 主页面数据构建
     */
    private DatasetDto buildDatasetDto() {
        // Copies the form into a fresh dto and validates it. A column dimension without members
        // throws. A non-numeric top value fails in Integer.valueOf.
        IDataModel model = this.getModel();
        DatasetDto datasetDto = getDatasetDto();
        datasetDto.setGroupBy((String) model.getValue(GROUP));
        datasetDto.setOrderBy((String) model.getValue(ORDER));
        datasetDto.setTop(Objects.isNull(model.getValue(TOP)) ? null : Integer.valueOf(model.getValue(TOP).toString()));
        datasetDto.setAsc((String) model.getValue(ASC));
        Object dimNum = model.getValue(DIM_NUM);
        if (StringUtils.isNotBlank(dimNum) && StringUtils.isBlank((Object) model.getValue(MEMBER_NUM))) {
            throw new KDBizException(ResManager.loadKDString("请选择列维成员。",
                    "DatasetSingleEditPlugin_7", "epm-far-business", new Object[0]));
        }
        Map<String, String> baseColmuns = getBaseColmuns();
        datasetDto.setDimNum((String) dimNum);
        datasetDto.setMemberNum((String) model.getValue(MEMBER_NUM));
        EntryGrid join = (EntryGrid) this.getControl(JOIN_ENTRY_ENTITY);
        // Each join row needs a number, a source, an on-field and selected fields, and its grid
        // position becomes its seq.
        List<DatasetJoinVo> joinVoList = Lists.newArrayListWithExpectedSize(join.getEntryData().getDataEntitys().length);
        for (int i = 0; i < join.getEntryData().getDataEntitys().length; i++) {
            DynamicObject dataEntity = join.getEntryData().getDataEntitys()[i];
            DatasetJoinVo datasetJoinVo = new DatasetJoinVo();
            String number = dataEntity.getString(JOIN_NUMBER);
            if (StringUtils.isBlank(number)) {
                throw new KDBizException(ResManager.loadKDString("关联字段不能为空。",
                        "DatasetManagePlugin_4", "epm-far-formplugin", new Object[0]));
            }
            String source = dataEntity.getString(JOIN_SOURCE);
            if (StringUtils.isBlank(source)) {
                throw new KDBizException(ResManager.loadKDString("关联来源不能为空。",
                        "DatasetManagePlugin_5", "epm-far-formplugin", new Object[0]));
            }
            String joinField = dataEntity.getString(JOIN_FIELD);
            if (StringUtils.isBlank(joinField)) {
                throw new KDBizException(ResManager.loadKDString("join字段不能为空。",
                        "DatasetManagePlugin_6", "epm-far-formplugin", new Object[0]));
            }
            String selectFields = dataEntity.getString(JOIN_SELECT_FIELDS_NUM);
            if (StringUtils.isBlank(selectFields)) {
                throw new KDBizException(ResManager.loadKDString("输出字段不能为空。",
                        "DatasetManagePlugin_7", "epm-far-formplugin", new Object[0]));
            }
            datasetJoinVo.setJoinNumber(number);
            datasetJoinVo.setEntityName(source);
            datasetJoinVo.setOnField(joinField);
            datasetJoinVo.setSeq(i);
            datasetJoinVo.setSelectFieldStr(selectFields);
            String[] split = selectFields.split(",");
            Set<String> selectFidlds = Sets.newHashSetWithExpectedSize(split.length);
            for (String s : split) {
                String columnNumber = dataEntity.getString(JOIN_SOURCE) + "." + s;
                // Each selected field, as source.field, is checked against the base columns and
                // then added to the same map, so it also clashes with later joins and calculated
                // numbers. Example: two rows both selecting field name of source org make the
                // second row throw.
                if (baseColmuns.containsKey(columnNumber)) {
                    Map<String, IDataEntityProperty> allFields = getAllFields(dataEntity.getString(JOIN_SOURCE));
                    String columnName = allFields.get(s).getDisplayName().getLocaleValue();
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "编码为“%1$s“,名称为“%2$s”的编码存在重复,请删除。", "DatasetManagePlugin_0", "epm-far-formplugin", new Object[0]),
                            columnNumber, columnName));
                }
                baseColmuns.put(columnNumber, columnNumber);
                selectFidlds.add(s);
            }
            datasetJoinVo.setSelectFields(selectFidlds);
            joinVoList.add(datasetJoinVo);
        }
        EntryGrid calculate = (EntryGrid) this.getControl(CALCULATE_ENTRY_ENTITY);
        List<DatasetCalculateVo> calculateVoList = Lists.newArrayListWithExpectedSize(calculate.getEntryData().getDataEntitys().length);
        for (int i = 0; i < calculate.getEntryData().getDataEntitys().length; i++) {
            DynamicObject dataEntity = calculate.getEntryData().getDataEntitys()[i];
            String number = dataEntity.getString(CALCULATE_NUMBER);
            String name = dataEntity.get(CALCULATE_NAME).toString();
            if (StringUtils.isBlank(number)) {
                throw new KDBizException(ResManager.loadKDString("编码不能为空。",
                        "DatasetManagePlugin_1", "epm-far-formplugin", new Object[0]));
            }
            // A calculated number must pass the format check, must not clash with any column
            // collected so far, and may be at most 50 characters; its name must be non-blank and
            // at most 50 characters, and its expression non-blank.
            DatasetServiceHelper.checkDatasetNumberFormat(number);
            if (baseColmuns.containsKey(number)) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "编码为“%1$s“,名称为“%2$s”的编码存在重复,请删除。", "DatasetManagePlugin_0", "epm-far-formplugin", new Object[0]),
                        number, name));
            }
            if (number.length() > 50) {
                throw new KDBizException(ResManager.loadKDString("计算列编码长度不能超过50。", "DatasetManagePlugin_8", "epm-far-formplugin", new Object[0]));
            }
            if (StringUtils.isBlank(name)) {
                throw new KDBizException(ResManager.loadKDString("名称不能为空。",
                        "DatasetManagePlugin_2", "epm-far-formplugin", new Object[0]));
            }
            if (name.length() > 50) {
                throw new KDBizException(ResManager.loadKDString("计算列名称长度不能超过50。", "DatasetManagePlugin_9",
                        "epm-far-formplugin", new Object[0]));
            }
            String expression = dataEntity.getString(CALCULATE_EXPRESSION);
            if (StringUtils.isBlank(expression)) {
                throw new KDBizException(ResManager.loadKDString("计算表达式不能为空。",
                        "DatasetManagePlugin_3", "epm-far-formplugin", new Object[0]));
            }
            DatasetCalculateVo calculateVo = new DatasetCalculateVo();
            calculateVo.setNumber(number);
            calculateVo.setSeq(i);
            calculateVo.setName(name);
            calculateVo.setExpression(expression);
            calculateVoList.add(calculateVo);
        }

        // The manage vo replaces any earlier one on the dto, so it always holds exactly the
        // current grid rows.
        DatasetEntityVo saveVo = new DatasetEntityVo();
        saveVo.setCalculateVos(calculateVoList);
        saveVo.setJoinVos(joinVoList);
        datasetDto.setManageVo(saveVo);
        return datasetDto;
    }

    /**
     * 关联字段校验
     */
    private void joinEntityCheck(List<Map<String, Object>> columns) {
        // Refreshes the join-number options from the effective columns and deletes the join rows
        // whose number is no longer effective. With no effective columns every join row is deleted
        // and the options emptied.
        Map<String, String> effectiveCloumns = getEffectiveColumns(columns);
        EntryGrid entryGrid = (EntryGrid) this.getControl(JOIN_ENTRY_ENTITY);
        ComboEdit comboEdit = (ComboEdit) this.getControl(JOIN_NUMBER);
        if (effectiveCloumns.isEmpty()) {
            this.getModel().deleteEntryData(JOIN_ENTRY_ENTITY);
            comboEdit.setComboItems(Collections.emptyList());
            return;
        }
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(effectiveCloumns.size());
        effectiveCloumns.forEach((key, value) -> items.add(new ComboItem(new LocaleString(value), key)));
        comboEdit.setComboItems(items);

        if (entryGrid.getEntryData().getDataEntitys().length <= 0) {
            return;
        }
        List<Integer> removeRowIndex = Lists.newArrayListWithExpectedSize(16);
        // Rows are collected from last to first, so the indexes passed to deleteEntryRows are in
        // descending order.
        for (int i = entryGrid.getEntryData().getDataEntitys().length - 1; i >= 0; i--) {
            DynamicObject dataEntity = entryGrid.getEntryData().getDataEntitys()[i];
            if (!effectiveCloumns.containsKey(dataEntity.getString(JOIN_NUMBER))) {
                removeRowIndex.add(i);
            }
        }
        if (CollectionUtils.isNotEmpty(removeRowIndex)) {
            int[] ints = new int[removeRowIndex.size()];
            for (int i = 0; i < removeRowIndex.size(); i++) {
                ints[i] = removeRowIndex.get(i);
            }
            this.getModel().deleteEntryRows(JOIN_ENTRY_ENTITY, ints);
        }
    }

    /**
     * 初始化 关联字段
     */
    private void initJoinEntity(List<Map<String, Object>> columns) {
        // Fills the join-number options, then loads the stored join rows whose number is still
        // effective. Each row's displayed field names are rebuilt from the source entity's field
        // captions and joined by commas. Nothing loads when no column is effective.
        Map<String, String> effectiveCloumns = getEffectiveColumns(columns);
        if (effectiveCloumns.isEmpty()) {
            return;
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl(JOIN_NUMBER);
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(effectiveCloumns.size());
        effectiveCloumns.forEach((key, value) -> items.add(new ComboItem(new LocaleString(value), key)));
        comboEdit.setComboItems(items);

        Long datasetId = (Long) this.getView().getFormShowParameter().getCustomParam("datasetId");
        DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
        DynamicObjectCollection joinentity = singleDS.getDynamicObjectCollection("joinentity");
        if (CollectionUtils.isEmpty(joinentity)) {
            return;
        }
        List<DynamicObject> collect = joinentity.stream().filter(t -> effectiveCloumns.containsKey(t.getString(JOIN_NUMBER))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            return;
        }
        this.getModel().batchCreateNewEntryRow(JOIN_ENTRY_ENTITY, collect.size());
        for (int i = 0; i < collect.size(); i++) {
            DynamicObject dy = collect.get(i);
            this.getModel().setValue(JOIN_NUMBER, dy.getString(JOIN_NUMBER), i);
            this.getModel().setValue(JOIN_SOURCE, dy.getString(JOIN_SOURCE), i);
            this.getModel().setValue(JOIN_FIELD, dy.getString(JOIN_FIELD), i);
            this.getModel().setValue(JOIN_SELECT_FIELDS_NUM, dy.getString(JOIN_SELECT_FIELDS_NUM), i);
            Map<String, IDataEntityProperty> allFields = getAllFields(dy.getString(JOIN_SOURCE));
            StringBuilder sb = new StringBuilder();
            for (String selectField : dy.getString(JOIN_SELECT_FIELDS_NUM).split(",")) {
                sb.append(allFields.get(selectField).getDisplayName().getLocaleValue()).append(",");
            }
            this.getModel().setValue(JOIN_SELECT_FIELDS, sb.substring(0, sb.length() - 1), i);
        }
    }

    private Map<String, IDataEntityProperty> getAllFields(String entityName) {
        // Field properties of the entity, keyed by field name, which is the format used for the
        // selected field numbers.
        MainEntityType entityType = DatasetUtil.getEntityType(entityName);
        return entityType.getAllFields();
    }

    // 分组、排序字段
    private void buildComboEdit(String comboKey, List<Map<String, Object>> columns, Set<String> groupList) {
        // Fills the group or order combo, then clears its value. Item values are short numbers
        // where getColumnMap knows the column, otherwise the column number; e.g. dimension column
        // "Entity" with short number "ENT" gets value "ENT", which getGroupMap reads back. Group
        // offers non-measure, non-LET columns. Order offers every measure plus, for other columns,
        // all but LET when no grouping is set, or only the grouped columns.
        ComboEdit comboEdit = (ComboEdit) this.getControl(comboKey);
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(columns.size());
        if (CollectionUtils.isEmpty(columns)) {
            comboEdit.setComboItems(items);
            return;
        }
        Map<String, Map<String, String>> columnMap = getColumnMap();
        Map<String, String> numberTrans = Maps.newHashMapWithExpectedSize(columnMap.size());
        for (Map.Entry<String, Map<String, String>> entry : columnMap.entrySet()) {
            numberTrans.put(entry.getValue().get("number"), entry.getKey());
        }
        for (Map<String, Object> column : columns) {
            String number = column.get("number").toString();
            String type = column.get("type").toString();
            if (GROUP.equals(comboKey) && !FidmDataTypeEnum.getMeasureList().contains(type) && !FidmDataTypeEnum.LET.type.equals(type)) {
                number = numberTrans.getOrDefault(number, number);
                items.add(new ComboItem(new LocaleString(column.get("name").toString()), number));
            } else if (ORDER.equals(comboKey)) {
                if (FidmDataTypeEnum.getMeasureList().contains(column.get("type").toString())) {
                    number = numberTrans.getOrDefault(number, number);
                    items.add(new ComboItem(new LocaleString(column.get("name").toString()), number));
                } else {
                    if (CollectionUtils.isEmpty(groupList)) {
                        if (FidmDataTypeEnum.LET.type.equals(type)) {
                            continue;
                        }
                        number = numberTrans.getOrDefault(number, number);
                        items.add(new ComboItem(new LocaleString(column.get("name").toString()), number));
                    } else if (groupList.contains(number)) {
                        number = numberTrans.getOrDefault(number, number);
                        items.add(new ComboItem(new LocaleString(column.get("name").toString()), number));
                    }
                }
            }
        }
        comboEdit.setComboItems(items);
        clearValue(comboKey);
    }
}
