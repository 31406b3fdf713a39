/*
 * Static helpers for dataset settings: they check column filters in the JSON data settings,
 * rebuild join, calculated and rename settings from a saved dataset record, build and rewrite
 * dimension expressions, open the modal edit form and derive result columns.
 * getColumnsByExpression takes the expression's dimensions and the measures, prunes them by
 * group-by, turns column-dimension members into columns through addTransformRow, then adds join,
 * calculated and rename settings from the manage vo that buildManageVo or getSingleDataSetDto
 * fills. Metadata-type datasets read their columns from the data JSON instead. Preview checks
 * filters and replaces variables before DatasetResultCalculator computes the result.
 */
package kd.epm.far.business.common.dataset.util;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONArray;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetEntityVo;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetJoinVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetRenameVo;
import kd.epm.far.business.common.dataset.operatestrategy.QueryDataSetOperate;
import kd.epm.far.business.common.enums.FidmDataTypeEnum;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;

/**
 * 数据集的通用方法
 */
public class DatasetUtil {

    /**
     * 来源是否为元数据类（集成元数据、合并集成元数据、凭证、集成数据源），这类来源没有维度表达式
     */
    public static Boolean isMetadtaSrcType(DatasetDto dataSetDto) {
        // Any type other than these four metadata-like source types yields false.
        DataSrcTypeEnum type = DataSrcTypeEnum.getByType(dataSetDto.getDataSrcType());
        return type == DataSrcTypeEnum.ISC_METADATA || type == DataSrcTypeEnum.BCM_ISC_METADATA
                || type == DataSrcTypeEnum.EPM_VOUCHER || type == DataSrcTypeEnum.INTEGRATED_DATA_SOURCE;
    }

    /**
     * 实体的元数据（实体不存在时由平台抛出异常）
     */
    public static MainEntityType getEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * Operators accepted by checkCondition, matched exactly and case-sensitively, so "IN" or "<>"
     * is rejected; those starting with > or < are the comparisons that later need numeric values
     * on measure columns.
     */
    private static final List<String> CONDITIONS = Arrays.asList("=", "in", "like", ">", "<", ">=", "<=");

    /**
     * 取数设置是否有内容：列、元数据、凭证、模板或来源组织
     */
    public static Boolean checkDataSetVoExist(DatasetDataVo vo) {
        // A null vo gives false; an empty column list alone does not count, but any non-null
        // metadata, voucher, template or source entity does.
        return vo != null && ((vo.getColumns() != null && !vo.getColumns().isEmpty()) || vo.getMetadata() != null
                || vo.getDatasetVoucherVo() != null || vo.getTemplate() != null || vo.getSourceEntityVo() != null);
    }

    /**
     * 取数设置中列过滤条件的校验：运算符须为支持的运算符且值不为空，度量列的大小比较值须为数字
     */
    public static void checkCondition(DatasetDto dto) {
        // Missing or blank data means there is nothing to check, so the method returns without
        // error.
        if (dto.getData() == null || dto.getData().trim().isEmpty()) {
            return;
        }
        DatasetDataVo vo = JSON.parseObject(dto.getData(), DatasetDataVo.class);
        if (vo.getColumns() == null) {
            return;
        }
        for (DatasetPropertyVo column : vo.getColumns()) {
            // Each column is expected to carry a filters list; an empty list skips the column.
            for (DatasetFilterVo filter : column.getFilters()) {
                // Error messages show the column name, falling back to its number when no name was
                // stored.
                String name = column.getName() == null ? column.getNumber() : column.getName();
                // A filter fails when its operator is not in CONDITIONS (null included) or its
                // value is null or only whitespace; for example, "in" with value " " is rejected.
                if (!CONDITIONS.contains(filter.getCondition()) || filter.getValue() == null
                        || filter.getValue().trim().isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("“%s”的过滤条件不完整。",
                            "DatasetUtil_0", "epm-far-business"), name));
                }
                // True for >, <, >= and <=; =, in and like skip the numeric test.
                boolean compare = filter.getCondition().startsWith(">") || filter.getCondition().startsWith("<");
                // Only measure columns need numeric comparison values, so ">" with "abc" passes on
                // a dimension column; the MEASURE code is converted to an Integer before equals,
                // so the column type must be stored as a matching Integer.
                if (compare && Integer.valueOf(ColumnTypeEnum.MEASURE.getCode()).equals(column.getType())) {
                    try {
                        // After trimming, parsing accepts forms such as "-1.5" or "1E3"; the
                        // parsed value is only a format test and is discarded.
                        new BigDecimal(filter.getValue().trim());
                    } catch (NumberFormatException e) {
                        throw new KDBizException(String.format(ResManager.loadKDString("“%s”的比较值须为数字。",
                                "DatasetUtil_1", "epm-far-business"), name));
                    }
                }
            }
        }
    }

    /**
     * 复制数据集时带上来源数据集的管理设置（联接、计算列）
     */
    public static void buildManageVo(DatasetDto dto, Long sourceDatasetId) {
        // If the source dataset record is missing, the dto's manage vo is left as it was.
        DynamicObject single = DatasetDataReader.getSingleDS(sourceDatasetId);
        if (single == null) {
            return;
        }
        DatasetEntityVo vo = new DatasetEntityVo();
        List<DatasetJoinVo> joins = new ArrayList<>();
        // Join rows are converted in stored order, and that order later fixes the order of join
        // output columns.
        single.getDynamicObjectCollection("joinentity").forEach(row -> joins.add(DatasetUtil.<DatasetJoinVo>getJoinVo(row)));
        List<DatasetCalculateVo> calcs = new ArrayList<>();
        single.getDynamicObjectCollection("calculateentity").forEach(row -> calcs.add(DatasetUtil.<DatasetCalculateVo>getCalculateVo(row)));
        List<DatasetRenameVo> renames = new ArrayList<>();
        for (DynamicObject row : single.getDynamicObjectCollection("renameentity")) {
            DatasetRenameVo rename = new DatasetRenameVo();
            rename.setNumber(row.getString("renumber"));
            // The stored rename text is wrapped in a LocaleString built from the single string
            // value.
            rename.setName(new LocaleString(row.getString("rename")));
            renames.add(rename);
        }
        // All three lists are set even when empty, so readers get empty lists rather than null for
        // a found dataset.
        vo.setRenameVos(renames);
        vo.setJoinVos(joins);
        vo.setCalculateVos(calcs);
        dto.setManageVo(vo);
    }

    /**
     * 联接行（joinnumber、joinsource、joinfield、selectfields 以逗号分隔）
     */
    @SuppressWarnings("unchecked")
    public static <T> T getJoinVo(DynamicObject row) {
        DatasetJoinVo vo = new DatasetJoinVo();
        vo.setJoinNumber(row.getString("joinnumber"));
        vo.setEntityName(row.getString("joinsource"));
        vo.setOnField(row.getString("joinfield"));
        String fields = row.getString("selectfields");
        vo.setSelectFieldStr(fields);
        // Null or empty selectfields gives an empty set; otherwise it is split on commas, keeping
        // first-seen order and dropping duplicates, so "a,b,a" becomes [a, b]; spaces around names
        // are kept.
        vo.setSelectFields(fields == null || fields.isEmpty() ? new LinkedHashSet<>()
                : new LinkedHashSet<>(Arrays.asList(fields.split(","))));
        // The object is always a DatasetJoinVo; the generic return only spares the caller a cast,
        // so T must be DatasetJoinVo or a supertype.
        return (T) vo;
    }

    /**
     * 计算列行（calnumber、calname、calexpression）
     */
    @SuppressWarnings("unchecked")
    public static <T> T getCalculateVo(DynamicObject row) {
        DatasetCalculateVo vo = new DatasetCalculateVo();
        vo.setNumber(row.getString("calnumber"));
        vo.setName(row.getString("calname"));
        vo.setExpression(row.getString("calexpression"));
        return (T) vo;
    }

    /**
     * 弹窗式数据集编辑界面（来源为合并/报表体系、集成元数据、预算体系的编辑插件在同一界面）
     */
    public static FormShowParameter getPopFormShow(DatasetDto dto, Boolean needPermClass) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fidm_dataset_pop");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // A dto without an id opens the form in add-new mode, otherwise in edit mode.
        fsp.setStatus(dto.getId() == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        // The whole dto is passed to the form as serialized JSON, with the model id passed
        // separately as a string.
        fsp.setCustomParam("datasetDto", SerializationUtils.toJsonString(dto));
        fsp.setCustomParam("needPermClass", needPermClass);
        fsp.setCustomParam("dmmodelid", String.valueOf(dto.getDiscmodelId()));
        return fsp;
    }

    /**
     * 公式明细；临时表达式（界面正在编辑的）优先于已保存的表达式
     */
    public static void buildDetails(DatasetDto dto) {
        // The saved expression is kept aside and restored after the details are built, so the dto
        // ends with its original expression even when a non-blank temp expression was used for the
        // details.
        String expression = dto.getExpression();
        if (dto.getTempExpression() != null && !dto.getTempExpression().trim().isEmpty()) {
            dto.setExpression(dto.getTempExpression());
        }
        dto.setDetails(dto.buildDetails());
        dto.setExpression(expression);
    }

    /**
     * 按维度简称分组的成员（number，可带 range）拼成表达式：单成员为 简称.成员，多成员或带范围为
     * 简称.{成员1;成员2.范围}。replaceCur 时，勾选当前（cur）或当前范围（curs）的维度写作 简称.$Cur / 简称.$Curs。
     */
    public static String buildExpression(Map<String, List<Map<String, String>>> members,
                                         Map<String, Set<String>> curKeys, boolean replaceCur) {
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, String>>> entry : members.entrySet()) {
            String key = entry.getKey();
            // cur takes precedence over curs for the same dimension; getOrDefault tolerates a
            // missing cur or curs key, but curKeys must be non-null when replaceCur is true.
            if (replaceCur && curKeys.getOrDefault("cur", Set.of()).contains(key)) {
                items.add(key + "." + DatasetSpecialVarHelper.CUR_VAR);
                continue;
            }
            if (replaceCur && curKeys.getOrDefault("curs", Set.of()).contains(key)) {
                items.add(key + "." + DatasetSpecialVarHelper.CURS_VAR);
                continue;
            }
            List<Map<String, String>> value = entry.getValue();
            // Only the first member's range decides the single-member shortcut; every dimension
            // needs at least one member, since get(0) on an empty list throws.
            String range = value.get(0).get(DatasetExpressionHelper.RANGE);
            // For example, key "A" with the single member {number: "X"} and no range gives "A.X".
            if (value.size() == 1 && (range == null || range.isEmpty())) {
                items.add(key + "." + value.get(0).get("number"));
                continue;
            }
            List<String> parts = new ArrayList<>();
            for (Map<String, String> member : value) {
                String number = member.get("number");
                String r = member.get(DatasetExpressionHelper.RANGE);
                // A range is appended after a dot, except for numbers containing $, which get it
                // directly: "X" with range "R" gives "X.R", while "$Cur" with "R" gives "$CurR".
                parts.add(r == null || r.isEmpty() ? number : number + (number.contains("$") ? "" : ".") + r);
            }
            // For example, members X and Y (range R) under A give "A.{X;Y.R}"; dimension items are
            // joined with commas in the map's iteration order.
            items.add(key + ".{" + String.join(";", parts) + "}");
        }
        return String.join(",", items);
    }

    /**
     * 来源为元数据类的数据集
     */
    public static Boolean isMetadataDataSet(Long datasetId) {
        // Unlike isMetadtaSrcType, this reads the source type from the stored single record; if
        // there is no record the type is null and the result is false.
        DynamicObject single = QueryServiceHelper.queryOne("fidm_dataset_single", "datasrctype", new QFilter("dataset", "=", datasetId).toArray());
        DataSrcTypeEnum type = single == null ? null : DataSrcTypeEnum.getByType(single.getString("datasrctype"));
        return type == DataSrcTypeEnum.ISC_METADATA || type == DataSrcTypeEnum.BCM_ISC_METADATA
                || type == DataSrcTypeEnum.EPM_VOUCHER || type == DataSrcTypeEnum.INTEGRATED_DATA_SOURCE;
    }

    /**
     * 元数据类数据集自定义的列（取数设置 data 中的 columns：number、name、type）
     */
    public static List<Map<String, Object>> getColumnsByCustom(Long datasetId) {
        List<Map<String, Object>> columns = new ArrayList<>();
        DynamicObject single = QueryServiceHelper.queryOne("fidm_dataset_single", "data", new QFilter("dataset", "=", datasetId).toArray());
        String data = single == null ? null : single.getString("data");
        // A missing record, null or empty data, or the lack of a columns array all yield an empty
        // list.
        JSONObject json = data == null || data.isEmpty() ? null : JSONObject.parseObject(data);
        JSONArray array = json == null ? null : json.getJSONArray("columns");
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject column = array.getJSONObject(i);
            Map<String, Object> item = new LinkedHashMap<>(4);
            // id repeats the column number.
            item.put("id", column.getString("number"));
            item.put("number", column.getString("number"));
            item.put("name", column.getString("name"));
            item.put("type", column.getString("type"));
            columns.add(item);
        }
        return columns;
    }

    /**
     * 元数据类数据集的金额列（类型为 DM 的自定义列）
     */
    public static Set<String> getMetadataMoneyKey(Long datasetId) {
        Set<String> keys = new HashSet<>();
        for (Map<String, Object> column : getColumnsByCustom(datasetId)) {
            // The type is compared exactly with "DM", so other spellings are not treated as money
            // columns.
            if ("DM".equals(column.get("type"))) {
                keys.add((String) column.get("number"));
            }
        }
        return keys;
    }

    /**
     * 数据集的取数结果：单值数据集为金额（BigDecimal），多行数据集为行（列编码 -> 值）的列表
     */
    public static Object getResult(DatasetDto dto) {
        return DatasetResultCalculator.getResult(dto);
    }

    /**
     * 已保存的数据集（含数据集管理的设置）
     */
    public static DatasetDto getSingleDataSetDto(Long datasetId) {
        // Builds the dto in edit mode for the saved dataset, then adds its joins, calculated
        // columns and renames.
        DatasetDto dto = new QueryDataSetOperate().buildDataSetDto(new DatasetDto(), OperationStatus.EDIT, datasetId, false);
        buildManageVo(dto, datasetId);
        return dto;
    }

    public static List<Map<String, Object>> getColumnsByExpression(DatasetDto dto) {
        return getColumnsByExpression(dto, false);
    }

    /**
     * 结果列（number、name、type 为 FidmDataTypeEnum、source）：维度组合中的维度、度量；
     * original 为 false 时为展示列：按分组保留、列维成员转列，再加联接输出列和计算列，并用重命名
     */
    public static List<Map<String, Object>> getColumnsByExpression(DatasetDto dto, boolean original) {
        List<Map<String, Object>> columns = new ArrayList<>();
        // Dimension info is keyed by short number, and expression dimensions without an entry
        // produce no column.
        Map<String, DimensionInfo> dims = DatasetResultCalculator.dims(dto);
        for (String shortNumber : DatasetExpressionHelper.getExpressionDimList(dto.getExpression(), dto.getDiscmodelId(), dto.getChapterId())) {
            DimensionInfo dim = dims.get(shortNumber);
            if (dim != null) {
                columns.add(column(dim.getNumber(), dim.getName(), FidmDataTypeEnum.LCD.type, null));
            }
        }
        // The measure named FMONEY (in any case) gets the localized name; other measures show
        // their own code as the name.
        for (String measure : DatasetResultCalculator.split(dto.getValue())) {
            String name = DatasetResultCalculator.FMONEY.equalsIgnoreCase(measure)
                    ? ResManager.loadKDString("金额", "DatasetUtil_2", "epm-far-business") : measure;
            columns.add(column(measure, name, FidmDataTypeEnum.DM.type, null));
        }
        // With original set, only the raw dimension and measure columns are returned, before
        // grouping, transforming and management settings.
        if (original) {
            return columns;
        }
        List<String> groups = new ArrayList<>();
        // Group-by entries are converted from short numbers to dimension numbers where known, so
        // they compare with column numbers.
        DatasetResultCalculator.split(dto.getGroupBy()).forEach(g -> groups.add(dims.containsKey(g) ? dims.get(g).getNumber() : g));
        // With an empty group-by every dimension column stays; otherwise only dimension columns
        // named in groups remain, and measure columns are not removed here.
        columns.removeIf(c -> !groups.isEmpty() && FidmDataTypeEnum.LCD.type.equals(c.get("type")) && !groups.contains(c.get("number")));
        // The column-dimension transform needs both a dimension and a member list.
        if (dto.getDimNum() != null && !dto.getDimNum().isEmpty() && dto.getMemberNum() != null && !dto.getMemberNum().isEmpty()) {
            String dimNumber = dims.containsKey(dto.getDimNum()) ? dims.get(dto.getDimNum()).getNumber() : dto.getDimNum();
            // The column dimension itself and all measure columns are replaced by one REM column
            // per selected member; the empty names map makes every name come from the source
            // model.
            columns.removeIf(c -> dimNumber.equals(c.get("number")) || FidmDataTypeEnum.DM.type.equals(c.get("type")));
            addTransformRow(dimNumber, dto.getMemberNum(), dto.getDataSrcId(), columns, new LinkedHashMap<>(), dto.getEbDataset());
        }
        DatasetEntityVo manage = dto.getManageVo();
        if (manage == null) {
            return columns;
        }
        if (manage.getJoinVos() != null) {
            for (DatasetJoinVo join : manage.getJoinVos()) {
                // Selected fields missing from the joined entity are skipped; each output column
                // number is entity.field, e.g. "E.f", and its source is the join number.
                Map<String, IDataEntityProperty> fields = getEntityType(join.getEntityName()).getAllFields();
                for (String field : join.getSelectFields()) {
                    if (fields.containsKey(field)) {
                        columns.add(column(join.getEntityName() + "." + field, fields.get(field).getDisplayName().getLocaleValue(),
                                FidmDataTypeEnum.LET.type, join.getJoinNumber()));
                    }
                }
            }
        }
        if (manage.getCalculateVos() != null) {
            // Calculated columns are added as measure columns after the join columns.
            manage.getCalculateVos().forEach(c -> columns.add(column(c.getNumber(), String.valueOf(c.getName()), FidmDataTypeEnum.DM.type, null)));
        }
        if (manage.getRenameVos() != null) {
            for (DatasetRenameVo rename : manage.getRenameVos()) {
                // A rename applies to every column with that number, including join and calculated
                // columns; a number that matches nothing has no effect, and a later rename of the
                // same number overwrites an earlier one.
                columns.stream().filter(c -> rename.getNumber().equals(c.get("number")))
                        .forEach(c -> c.put("name", rename.getName().getLocaleValue()));
            }
        }
        return columns;
    }

    /**
     * 列维转列：列维（dimNum，维度编码）所选成员（memNum，成员编码的 JSON 数组）各为一个度量列，名称取 names 中的，
     * 没有时取来源模型中的成员名称
     */
    public static void addTransformRow(String dimNum, String memNum, Long dataSrcId, List<Map<String, Object>> columns,
                                       Map<Object, Object> names, String ebDataset) {
        if (dimNum == null || dimNum.isEmpty() || memNum == null || memNum.isEmpty()) {
            return;
        }
        // The model number is looked up once and reused for every member lookup.
        String modelNumber = BCMMemberReader.findModelNumberById(dataSrcId);
        // memNum must be a JSON string array; for example, ["M1","M2"] adds the columns M1 and M2
        // in that order.
        for (String member : JSON.parseArray(memNum, String.class)) {
            Object name = names.get(member);
            if (name == null) {
                // A name missing from names is read from the source model's member of this
                // dimension.
                name = BCMMemberReader.findMemberByNumber(modelNumber, dimNum, member).getName();
            }
            // A name that is still null shows the member code; source records the dimension
            // number.
            columns.add(column(member, name == null ? member : name.toString(), FidmDataTypeEnum.REM.type, dimNum));
        }
    }

    private static Map<String, Object> column(String number, String name, String type, String source) {
        // LinkedHashMap keeps number, name, type and source in insertion order.
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("number", number);
        column.put("name", name);
        column.put("type", type);
        column.put("source", source);
        return column;
    }

    /**
     * 预览取数：校验过滤条件、变量换为缺省值后取数。returnException 为 true 时取数失败返回该异常（由调用方展示），否则抛出
     */
    public static Object getResultByPreview(DatasetDto dto, Boolean returnException) {
        try {
            // Filters are checked first so that invalid filters surface as KDBizException, which
            // returnException can turn into a return value.
            checkCondition(dto);
            // Variables are replaced only when a model id is set, and the replaced expression is
            // written to both expression and temp expression of the caller's dto.
            if (dto.getDiscmodelId() != null) {
                String expression = DatasetExpressionHelper.getReplacedVar(dto.getExpression(), dto.getDiscmodelId(), null,
                        true, false, dto.getChapterId());
                dto.setExpression(expression);
                dto.setTempExpression(expression);
            }
            return getResult(dto);
        } catch (KDBizException e) {
            // Boolean.TRUE.equals treats a null flag like false.
            if (Boolean.TRUE.equals(returnException)) {
                return e;
            }
            throw e;
        }
    }

    /**
     * 未保存（弹出式）数据集的取数设置没有来源体系编码，按来源体系补上
     */
    public static void addDtoProperty(DatasetDto dto) {
        // Runs only when no number is set and the source id is neither null nor 0.
        if ((dto.getDataSrcNumber() == null || dto.getDataSrcNumber().isEmpty()) && dto.getDataSrcId() != null
                && dto.getDataSrcId() != 0L) {
            dto.setDataSrcNumber(kd.epm.far.business.bcm.dimension.BCMMemberReader.findModelNumberById(dto.getDataSrcId()));
        }
    }

    /**
     * 表达式中取 $Cur / $Curs 的维度（简称，大小写不敏感）换为 params 中该维度所选的成员（编码，可带 .范围）：
     * 一个成员为 简称.成员，多个为 简称.{成员1;成员2}；params 中没有成员的维度保持原样
     */
    public static String replaceExpressionDimVar(String modelShowNumber, String expression, Map<String, Set<String>> params) {
        // A null expression, null params or empty params returns the input unchanged.
        if (expression == null || params == null || params.isEmpty()) {
            return expression;
        }
        Map<String, Set<String>> byDim = new java.util.HashMap<>();
        // Keys are trimmed and upper-cased with the English locale so lookups ignore case and
        // surrounding spaces; " ab " and "AB" hit the same entry, and of colliding keys the last
        // one wins.
        params.forEach((k, v) -> byDim.put(k.trim().toUpperCase(java.util.Locale.ENGLISH), v));
        List<String> items = new ArrayList<>();
        for (String item : DatasetResultCalculator.items(expression)) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item);
            // Only items that split into exactly two parts whose member is $Cur or $Curs (any
            // case) are candidates; all other items, $All included, pass through.
            Set<String> members = parts.length == 2 && (DatasetSpecialVarHelper.isEqualsCurVar(parts[1])
                    || DatasetSpecialVarHelper.CURS_VAR.equalsIgnoreCase(parts[1]))
                    ? byDim.get(parts[0].trim().toUpperCase(java.util.Locale.ENGLISH)) : null;
            if (members == null || members.isEmpty()) {
                items.add(item);
            } else {
                // For example, "A.$Cur" with members {X} gives "A.X", and with {X, Y} gives
                // "A.{X;Y}" in the set's iteration order; the short number keeps its original
                // spelling.
                items.add(parts[0] + "." + (members.size() == 1 ? members.iterator().next() : "{" + String.join(";", members) + "}"));
            }
        }
        return String.join(",", items);
    }
}
