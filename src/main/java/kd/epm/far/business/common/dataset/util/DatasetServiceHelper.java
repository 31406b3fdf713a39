/*
 * Stores and reads datasets: a header row, one fetch row with join, calculated-column and rename
 * entries, and links to the global variables that the expression names as $code$. It also opens
 * the modal forms used to add, edit, preview and delete them. addDataset and deleteDataSet each
 * run inside one required transaction, which is marked for rollback on any runtime exception and
 * then rethrown. The header is saved first so its generated id can key the fetch row and variable
 * links; deletion removes those child rows before the header. The fetch-row expression is a
 * comma-separated list of dimension/member items, and the $Cur/$Curs short numbers and dimension
 * columns are derived from it.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.dataset.dto.DataSet;
import kd.epm.far.business.common.dataset.dto.DataSetMultiValue;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetEntityVo;
import kd.epm.far.business.common.dataset.dto.DatasetJoinVo;
import kd.epm.far.business.common.dataset.dto.DatasetRenameVo;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;

/**
 * 数据集的保存、删除与查询：表头 fidm_dataset，取数行 fidm_dataset_single，
 * 引用的全局变量 fidm_dataset_variable（表达式中写作 $变量编码$）
 */
public class DatasetServiceHelper {

    /**
     * Captures the code between two dollar signs when it holds no dollar, comma, dot or
     * whitespace. For "A.$Cur,B.$rate$" the attempt at "$Cur" fails at the comma, so only "rate"
     * is captured.
     */
    private static final Pattern VAR_PATTERN = Pattern.compile("\\$([^$,.\\s]+)\\$");

    public static DynamicObject getDataSetById(Long datasetId) {
        // Returns null when no dataset has this id; callers such as getDatasetStyle rely on that.
        return QueryServiceHelper.queryOne("fidm_dataset", "id,number,name,status,type,scope,currentstyle",
                new QFilter[]{new QFilter("id", "=", datasetId)});
    }

    /**
     * 数据集的创建方式；数据集不存在或未记录时为 null
     */
    public static DatasetStyleEnum getDatasetStyle(Long datasetId) {
        DynamicObject dataset = getDataSetById(datasetId);
        // The stored style text is mapped by DatasetStyleEnum.getByType, so an unknown or empty
        // code yields whatever that lookup returns.
        return dataset == null ? null : DatasetStyleEnum.getByType(dataset.getString("currentstyle"));
    }

    /**
     * 体系内数据集编码唯一（不与 datasetId 以外的数据集重复）
     */
    public static void checkDatasetNumber(String number, Long modelId, long datasetId) {
        // The id condition excludes the dataset being edited, so re-saving it under its own number
        // passes; the check covers only datasets of the same modelId.
        QFilter filter = new QFilter("number", "=", number).and(new QFilter("discmodel", "=", modelId))
                .and(new QFilter("id", "!=", datasetId));
        if (QueryServiceHelper.exists("fidm_dataset", new QFilter[]{filter})) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据集编码“%s”已存在。",
                    "DatasetServiceHelper_0", "epm-far-business"), number));
        }
    }

    /**
     * 新增数据集：表头、取数行（含数据集管理的联接和计算列）、权限类与引用的全局变量，返回新数据集 id
     */
    public static long addDataset(DatasetDto dto, IDataModel model) {
        // Header, fetch row, permission class and variable links commit or roll back together.
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject dataset = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
                dataset.set("number", dto.getNumber());
                dataset.set("name", dto.getName() == null ? dto.getNameStr() : dto.getName());
                dataset.set("type", dto.getType());
                dataset.set("scope", dto.getScope());
                // Status "1" is the enabled state, as used by setDataSetStatus and checkDelete.
                dataset.set("status", "1");
                dataset.set("currentstyle", dto.getStyle());
                dataset.set("datasrctype", dto.getDataSrcType());
                dataset.set("discmodel", dto.getDiscmodelId());
                dataset.set("category", dto.getCategoryId());
                dataset.set("chapterid", dto.getChapterId());
                long userId = RequestContext.get().getCurrUserId();
                dataset.set("creator", userId);
                dataset.set("createtime", TimeServiceHelper.now());
                dataset.set("modifier", userId);
                dataset.set("modifytime", TimeServiceHelper.now());
                // The header must be saved before its id is read; the fetch row and variable links
                // use that id as their dataset reference.
                SaveServiceHelper.save(new DynamicObject[]{dataset});
                long id = dataset.getLong("id");

                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
                row.set("dataset", id);
                fillSingle(row, dto);
                SaveServiceHelper.save(new DynamicObject[]{row});

                // The permission class is saved only when the caller's form model has a permclass
                // property; with a null model this step is skipped.
                if (model != null && model.getDataEntityType().getProperties().containsKey("permclass")) {
                    PermClassEntityHelper.saveDiscPermClass(model, "fidm_dataset", id, dto.getDiscmodelId(),
                            OperationStatus.ADDNEW, "fidmmodel", "");
                }
                // Passing null for variables makes addDatasetVar query the model's variables and
                // save the links itself, inside this transaction.
                addDatasetVar(dto, id, null);
                return id;
            } catch (RuntimeException e) {
                // Marking rollback before rethrowing undoes the header and fetch-row saves already
                // made.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Copies the source and fetch settings from the dto onto a fetch row; the caller still has to
     * save the row.
     */
    private static void fillSingle(DynamicObject row, DatasetDto dto) {
        row.set("datasrctype", dto.getDataSrcType());
        row.set("datasrcid", dto.getDataSrcId());
        row.set("extendsmodelid", dto.getExtendsModelId());
        row.set("extendsmodelnumber", dto.getExtendsModelNumber());
        row.set("component", dto.getComponentId());
        row.set("ebdataset", dto.getEbDataset());
        row.set("expression", dto.getExpression());
        row.set("value", dto.getValue());
        row.set("defvalue", dto.getDefValue());
        row.set("data", dto.getData());
        // Reused by editDataset, which rewrites only these management settings on an existing row.
        setManage(row, dto);
    }

    /**
     * 数据集管理的设置：分组、排序、前几行、列维与成员，以及联接、计算列和重命名
     */
    private static void setManage(DynamicObject row, DatasetDto dto) {
        row.set("groupby", dto.getGroupBy());
        row.set("orderby", dto.getOrderBy());
        row.set("asc", dto.getAsc());
        row.set("top", dto.getTop());
        row.set("dimnum", dto.getDimNum());
        row.set("membernum", dto.getMemberNum());
        setManageEntries(row, dto.getManageVo());
    }

    /**
     * 把数据集管理的联接与计算列写入取数行的分录 joinentity、calculateentity
     */
    private static void setManageEntries(DynamicObject row, DatasetEntityVo manageVo) {
        // A null manageVo leaves the existing join, calculate and rename entries untouched,
        // because the method returns before any clear.
        if (manageVo == null) {
            return;
        }
        DynamicObjectCollection joins = row.getDynamicObjectCollection("joinentity");
        // With a non-null manageVo each entry list is cleared first, so a null list inside it
        // empties that entry instead of keeping old rows.
        joins.clear();
        if (manageVo.getJoinVos() != null) {
            for (DatasetJoinVo vo : manageVo.getJoinVos()) {
                DynamicObject join = joins.addNew();
                join.set("joinnumber", vo.getJoinNumber());
                join.set("joinsource", vo.getEntityName());
                join.set("joinfield", vo.getOnField());
                // A list of selected fields is stored comma-joined (["a","b"] becomes "a,b"); when
                // the list is null the prepared string form is stored as is.
                join.set("selectfields", vo.getSelectFields() == null ? vo.getSelectFieldStr()
                        : String.join(",", vo.getSelectFields()));
                join.set("seq", vo.getSeq());
            }
        }
        DynamicObjectCollection calcs = row.getDynamicObjectCollection("calculateentity");
        calcs.clear();
        if (manageVo.getCalculateVos() != null) {
            for (DatasetCalculateVo vo : manageVo.getCalculateVos()) {
                DynamicObject calc = calcs.addNew();
                calc.set("calnumber", vo.getNumber());
                calc.set("calname", vo.getName());
                calc.set("calexpression", vo.getExpression());
                calc.set("seq", vo.getSeq());
            }
        }
        DynamicObjectCollection renames = row.getDynamicObjectCollection("renameentity");
        renames.clear();
        if (manageVo.getRenameVos() != null) {
            for (DatasetRenameVo vo : manageVo.getRenameVos()) {
                DynamicObject rename = renames.addNew();
                rename.set("renumber", vo.getNumber());
                // Only the getLocaleValue text of the multilingual name is kept; a null name
                // stores null.
                rename.set("rename", vo.getName() == null ? null : vo.getName().getLocaleValue());
            }
        }
    }

    /**
     * 记录数据集引用的全局变量。给出 variables 时从中按编码取变量，只返回新行（由调用方保存）；
     * 否则按体系查变量并保存。变量编码取 dto 的 varNums，没有时从表达式中提取。
     */
    public static List<DynamicObject> addDatasetVar(DatasetDto dto, Long datasetId, DynamicObjectCollection variables) {
        // Explicit varNums on the dto take priority; only when they are null are the codes pulled
        // from the expression.
        Set<String> varNums = dto.getVarNums() != null ? dto.getVarNums() : extractVariables(dto);
        List<DynamicObject> rows = new ArrayList<>();
        // With no referenced codes, nothing is queried or saved and an empty list is returned.
        if (varNums.isEmpty()) {
            return rows;
        }
        Collection<DynamicObject> source = variables;
        if (source == null) {
            // Looks up only the model's variables whose number is among the referenced codes, so a
            // code with no matching variable gets no link row.
            source = QueryServiceHelper.query("fidm_disc_variable", "id,number", new QFilter[]{
                    new QFilter("model", "=", dto.getDiscmodelId()), new QFilter("number", "in", varNums)});
        }
        for (DynamicObject variable : source) {
            // Needed when the caller supplies variables, since that collection may contain
            // variables the expression never references.
            if (varNums.contains(variable.getString("number"))) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_variable");
                row.set("dataset", datasetId);
                row.set("variable", variable.getLong("id"));
                rows.add(row);
            }
        }
        // Rows are saved here only when this method queried the variables itself; with a supplied
        // collection the caller owns saving them.
        if (variables == null && !rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        return rows;
    }

    /**
     * 表达式中引用的全局变量编码（$编码$）
     */
    public static Set<String> extractVariables(DatasetDto dto) {
        // A LinkedHashSet keeps each code once, in order of first appearance: "$a$+$b$+$a$" gives
        // [a, b].
        Set<String> nums = new LinkedHashSet<>();
        // Falls back to the temporary expression only when the saved expression is null.
        String expression = dto.getExpression() == null ? dto.getTempExpression() : dto.getExpression();
        if (expression != null) {
            Matcher matcher = VAR_PATTERN.matcher(expression);
            while (matcher.find()) {
                nums.add(matcher.group(1));
            }
        }
        return nums;
    }

    /**
     * 删除数据集及其取数行、多值行、变量引用和权限类关联
     */
    public static boolean deleteDataSet(Set<Long> ids) {
        // Null or empty input returns false without opening a transaction or touching the
        // database.
        if (ids == null || ids.isEmpty()) {
            return false;
        }
        try (TXHandle tx = TX.required()) {
            try {
                // Children are deleted before the header, all by the same id set, so no fetch row,
                // multi-value row, variable link or permission-class row is left pointing at a
                // removed dataset.
                DeleteServiceHelper.delete("fidm_dataset_single", new QFilter[]{new QFilter("dataset", "in", ids)});
                DeleteServiceHelper.delete("fidm_dataset_multivalue", new QFilter[]{new QFilter("dataset", "in", ids)});
                DeleteServiceHelper.delete("fidm_dataset_variable", new QFilter[]{new QFilter("dataset", "in", ids)});
                // Permission-class rows are shared by several entity types, so they are matched by
                // entity name as well as entity id.
                DeleteServiceHelper.delete(PermClassEntityHelper.PERM_CLASS_ENTITY, new QFilter[]{
                        new QFilter("entityname", "=", "fidm_dataset"), new QFilter("entityid", "in", ids)});
                DeleteServiceHelper.delete("fidm_dataset", new QFilter[]{new QFilter("id", "in", ids)});
                return true;
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 打开数据集预览（计算后的结果行）
     */
    public static void openPreviewPage(IFormView view, IFormPlugin plugin, Long modelId, Long datasetId) {
        FormShowParameter fsp = modal("fidm_dataset_preview");
        fsp.setCustomParam("dataset_id", datasetId);
        fsp.setCustomParam("dmmodelid", Objects.toString(modelId));
        // The calling plugin receives the close event under the id "dataset_preview".
        fsp.setCloseCallBack(new CloseCallBack(plugin, "dataset_preview"));
        view.showForm(fsp);
    }

    /**
     * Shared builder for every form this class opens; each is shown as a modal dialog.
     */
    private static FormShowParameter modal(String formId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        return fsp;
    }

    /**
     * 体系的全局数据集（不属于章节）：id、number、name、parentid（数据集类型）
     */
    public static List<Map<String, String>> getTreeList(Long modelId, String appNum) {
        // Chapter id 0 marks a model-level dataset; rows of any chapter are left out.
        return treeList(new QFilter("discmodel", "=", modelId).and(new QFilter("chapterid", "=", 0L)));
    }

    /**
     * 章节（看板）的数据集
     */
    public static List<Map<String, String>> getChapterTreeList(Long modelId, Long chapterId, String appNum) {
        return treeList(new QFilter("discmodel", "=", modelId).and(new QFilter("chapterid", "=", chapterId)));
    }

    private static List<Map<String, String>> treeList(QFilter filter) {
        List<Map<String, String>> list = new ArrayList<>();
        // Rows are sorted by number.
        for (DynamicObject row : QueryServiceHelper.query("fidm_dataset", "id,number,name,type", filter.toArray(), "number")) {
            Map<String, String> item = new LinkedHashMap<>(4);
            item.put("id", row.getString("id"));
            item.put("number", row.getString("number"));
            item.put("name", row.getString("name"));
            // The dataset type is returned under parentid, so a tree built from these maps groups
            // datasets under type nodes.
            item.put("parentid", row.getString("type"));
            list.add(item);
        }
        return list;
    }

    /**
     * 全局数据集与该章节的数据集
     */
    public static QFilter getAllDataSetAndChapterDataSetQFilter(Long modelId, Long chapterId, String appNum) {
        QFilter filter = new QFilter("discmodel", "=", modelId);
        // Matches model-level datasets (chapter 0) plus those of the given chapter; with chapterId
        // 0 both branches select the same rows.
        filter.and(new QFilter("chapterid", "=", 0L).or(new QFilter("chapterid", "=", chapterId)));
        return filter;
    }

    public static boolean isMultiRowDataset(Long datasetId) {
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "type", new QFilter("id", "=", datasetId).toArray());
        // Type "2" is the multi-row type; a missing dataset returns false.
        return dataset != null && "2".equals(dataset.getString("type"));
    }

    public static long getDataSrcIdByDatasetOfSingleDS(Long datasetId) {
        DynamicObject single = QueryServiceHelper.queryOne("fidm_dataset_single", "datasrcid", new QFilter("dataset", "=", datasetId).toArray());
        // A dataset with no fetch row yields 0.
        return single == null ? 0L : single.getLong("datasrcid");
    }

    /**
     * 数据集来源类型的表单标识（如 bcm_model），来源为当前体系时为 fidm_model
     */
    public static String getDataSourceTypeOfSingleDS(long datasetId, DynamicObject discModel) {
        DynamicObject single = QueryServiceHelper.queryOne("fidm_dataset_single", "datasrctype", new QFilter("dataset", "=", datasetId).toArray());
        // A missing fetch row or an unmapped source code both end up as an empty string rather
        // than null.
        DataSrcTypeEnum type = single == null ? null : DataSrcTypeEnum.getByType(single.getString("datasrctype"));
        return type == null ? "" : type.getFormId();
    }

    public static String getDataSourceTypeOfSingleDS(long datasetId, long discModelId) {
        // Delegates with a null model object.
        return getDataSourceTypeOfSingleDS(datasetId, (DynamicObject) null);
    }

    /**
     * 数据集绑定的变量（fidm_disc_variable）
     */
    public static DynamicObject[] queryDatasetVariable(Long datasetId, String scope, long chapterId) {
        List<Object> ids = new ArrayList<>();
        // First collects the linked variable ids, then loads the full variable records for those
        // ids.
        for (DynamicObject row : QueryServiceHelper.query("fidm_dataset_variable", "variable", new QFilter("dataset", "=", datasetId).toArray())) {
            ids.add(row.getLong("variable"));
        }
        QFilter filter = new QFilter("id", "in", ids);
        // A null scope returns every linked variable; otherwise only those whose scope equals it.
        if (scope != null) {
            filter.and("scope", "=", scope);
        }
        return BusinessDataServiceHelper.load("fidm_disc_variable", "*", filter.toArray());
    }

    public static DatasetVarAndDim getVarAndDimVar(Long modelId, Long datasetId, long chapterId, boolean withEnums) {
        // Delegates with isISC set to false.
        return getVarAndDimVar(modelId, datasetId, chapterId, withEnums, Boolean.FALSE);
    }

    /**
     * 数据集用到的变量（绑定的变量及表达式中的 $编码$），以及表达式中取 $Cur / $Curs 的维度简称
     */
    public static DatasetVarAndDim getVarAndDimVar(Long modelId, Long datasetId, long chapterId, boolean withEnums, Boolean isISC) {
        DatasetVarAndDim result = new DatasetVarAndDim();
        List<Map<String, Object>> variables = new ArrayList<>();
        // The list holds only the variables linked in fidm_dataset_variable, read with no scope
        // filter; the $Cur/$Curs short numbers come from the saved fetch-row expression.
        for (DynamicObject variable : queryDatasetVariable(datasetId, null, chapterId)) {
            variables.add(variableItem(variable, withEnums));
        }
        return fillVarAndDim(result, variables, singleExpression(datasetId));
    }

    private static Map<String, Object> variableItem(DynamicObject variable, boolean withEnums) {
        // Builds the map shape that getDatasetVariableList and variableResolveOf read, using the
        // keys "number" and "defaultvalue".
        Map<String, Object> item = new HashMap<>(8);
        item.put("id", variable.getString("id"));
        item.put("number", variable.getString("number"));
        item.put("name", variable.getString("name"));
        item.put("valuetype", variable.getString("valuetype"));
        item.put("defaultvalue", variable.getString("defaultvalue"));
        item.put("scope", variable.getString("scope"));
        item.put("disc_dim", variable.getString("disc_dim"));
        if (withEnums) {
            // The enum entries are included only on request; without them the map carries the
            // seven scalar fields.
            item.put("entryentity", variable.getDynamicObjectCollection("entryentity"));
        }
        return item;
    }

    /**
     * 变量列表，以及表达式中取 $Cur / $Curs 的维度简称
     */
    private static DatasetVarAndDim fillVarAndDim(DatasetVarAndDim result, List<Map<String, Object>> variables, String expression) {
        List<String> cur = new ArrayList<>();
        List<String> curs = new ArrayList<>();
        // A null expression yields empty $Cur/$Curs lists while the variables are still set.
        for (String item : expression == null ? new String[0] : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item);
            // Only items that split into exactly a short number and a member count. The member is
            // compared case-insensitively and each short number is kept once per list, so
            // "ent.$cur,Ent.$Cur" gives [ent, Ent] because the short-number check is
            // case-sensitive.
            if (parts.length == 2 && "$Cur".equalsIgnoreCase(parts[1]) && !cur.contains(parts[0])) {
                cur.add(parts[0]);
            } else if (parts.length == 2 && "$Curs".equalsIgnoreCase(parts[1]) && !curs.contains(parts[0])) {
                curs.add(parts[0]);
            }
        }
        result.setVariableList(variables);
        result.setCurShortNumberList(cur);
        result.setCursShortNumberList(curs);
        return result;
    }

    /**
     * Returns null when the dataset has no fetch row.
     */
    private static String singleExpression(Long datasetId) {
        DynamicObject single = QueryServiceHelper.queryOne("fidm_dataset_single", "expression", new QFilter("dataset", "=", datasetId).toArray());
        return single == null ? null : single.getString("expression");
    }

    /**
     * 表达式中各维度的编码与名称
     */
    public List<Map<String, Object>> getDimListWithMemberName(Long datasetId, boolean withMoney, Long srcModelId) {
        List<Map<String, Object>> columns = new ArrayList<>();
        String expression = singleExpression(datasetId);
        // One dimension lookup per expression item; items that do not split into two parts, or
        // whose short number has no dimension in srcModelId, are skipped.
        for (String item : expression == null ? new String[0] : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item);
            DynamicObject dim = parts.length != 2 ? null : QueryServiceHelper.queryOne("bcm_dimension", "number,name",
                    new QFilter[]{new QFilter("model", "=", srcModelId), new QFilter("shortnumber", "=", parts[0])});
            if (dim != null) {
                Map<String, Object> column = new LinkedHashMap<>(3);
                column.put("number", dim.getString("number"));
                column.put("name", dim.getString("name"));
                // The member text is kept as written in the expression, so variable tokens such as
                // $Cur are not resolved here.
                column.put("member", parts[1]);
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * 把数据集复制为章节的数据集（连同取数设置与绑定的变量），返回新数据集的 id
     */
    public static long[] copyChapterDataset(long datasetId, Long chapterId) {
        // Returns null instead of an array when the source dataset does not exist.
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset");
        if (dataset == null) {
            return null;
        }
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject copy = (DynamicObject) cloneUtils.clone(dataset);
        // The clone carries the source ids, so the header and every child row get fresh global ids
        // before saving; otherwise the save would hit the source rows.
        long newId = DBServiceHelper.genGlobalLongId();
        copy.set("id", newId);
        copy.set("chapterid", chapterId);
        // The copy is bound to the chapter and given scope "2"; the source dataset is left
        // unchanged.
        copy.set("scope", "2");
        SaveServiceHelper.save(new DynamicObject[]{copy});
        List<DynamicObject> children = new ArrayList<>();
        // Only the fetch row and the variable links are copied; multi-value rows and the
        // permission-class link are not.
        for (String entity : new String[]{"fidm_dataset_single", "fidm_dataset_variable"}) {
            for (DynamicObject row : BusinessDataServiceHelper.load(entity, "*", new QFilter("dataset", "=", datasetId).toArray())) {
                DynamicObject rowCopy = (DynamicObject) cloneUtils.clone(row);
                rowCopy.set("id", DBServiceHelper.genGlobalLongId());
                rowCopy.set("dataset", newId);
                children.add(rowCopy);
            }
        }
        SaveServiceHelper.save(children.toArray(new DynamicObject[0]));
        // A one-element array holding the new header id.
        return new long[]{newId};
    }

    /**
     * 编码与体系的全局数据集或该章节的数据集重复时报错
     */
    public static void checkDatasetNumberWithGB(String number, long modelId, long chapterId) {
        // Unlike checkDatasetNumber, no id is excluded, so this suits a new chapter dataset: a
        // clash with any model-level dataset or any dataset of this chapter is rejected.
        QFilter filter = getAllDataSetAndChapterDataSetQFilter(modelId, chapterId, null).and(new QFilter("number", "=", number));
        if (QueryServiceHelper.exists("fidm_dataset", filter.toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据集编码“%s”已存在。", "DatasetServiceHelper_9", "epm-far-business"), number));
        }
    }

    /**
     * 新增章节数据集：先选择数据集类型，关闭时以 closedcallback_add_dataset 回调
     */
    public static void openAddNewDataSetView(IFormView view, IFormPlugin plugin, String discModelId, Long chapterId, Boolean isChapter) {
        FormShowParameter fsp = modal("fidm_selectaddchaptertype");
        fsp.setCustomParam("dmmodelid", discModelId);
        fsp.setCustomParam("chapterid", chapterId);
        fsp.setCustomParam("ischapter", isChapter);
        // The same callback id "closedcallback_add_dataset" is used by openEditDataSetView, so the
        // plugin handles add and edit closes in one branch.
        fsp.setCloseCallBack(new CloseCallBack(plugin, "closedcallback_add_dataset"));
        view.showForm(fsp);
    }

    /**
     * 编辑数据集：按数据集类型打开单值/多行或多值数据集的编辑界面
     */
    public static void openEditDataSetView(IFormView view, IFormPlugin plugin, Long datasetId, String entity, Boolean isChapter) {
        // The entity name comes from the caller, so the same lookup serves any entity with id,
        // type and discmodel fields.
        DynamicObject dataset = QueryServiceHelper.queryOne(entity, "id,type,discmodel", new QFilter("id", "=", datasetId).toArray());
        if (dataset == null) {
            throw new KDBizException(ResManager.loadKDString("数据集不存在。", "DatasetServiceHelper_10", "epm-far-business"));
        }
        // Type "3" opens the multi-value editor; every other type, including multi-row "2", opens
        // the single-dataset editor.
        FormShowParameter fsp = modal("3".equals(dataset.getString("type")) ? "fidm_dataset_multivalue_n" : "fidm_dataset_single_edit");
        fsp.setCustomParam("dataset_id", datasetId);
        fsp.setCustomParam("dmmodelid", dataset.getString("discmodel"));
        fsp.setCustomParam("ischapter", isChapter);
        fsp.setCloseCallBack(new CloseCallBack(plugin, "closedcallback_add_dataset"));
        view.showForm(fsp);
    }

    /**
     * 删除数据集前的确认，以 callbackid_delDataSet_confirm 回调
     */
    public static void showDelDataSetConfirmView(IFormView view, IFormPlugin plugin, String id) {
        // Long.valueOf throws NumberFormatException for a non-numeric id; a missing dataset falls
        // back to showing the id text.
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "number", new QFilter("id", "=", Long.valueOf(id)).toArray());
        String number = dataset == null ? id : dataset.getString("number");
        view.showConfirm(String.format(ResManager.loadKDString("确定删除数据集“%s”吗？", "DatasetServiceHelper_11", "epm-far-business"), number),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("callbackid_delDataSet_confirm", plugin));
    }

    /**
     * 在当前页面打开数据集预览（不弹出参数选择），参数取自组件的事件参数
     */
    public static void openPreviewPageWithoutPopup(IFormView view, IFormPlugin plugin, long modelId, long datasetId, JSONObject eventArgs) {
        // Unlike the other preview methods, no close callback is registered, so the calling plugin
        // gets no close event.
        FormShowParameter fsp = modal("fidm_preview_multi_line");
        fsp.setCustomParam("dataset_id", datasetId);
        fsp.setCustomParam("dmmodelid", String.valueOf(modelId));
        // The event arguments travel as a JSON string custom parameter; null stays null.
        fsp.setCustomParam("eventargs", eventArgs == null ? null : eventArgs.toJSONString());
        view.showForm(fsp);
    }

    /**
     * 数据集编码：只可含半角字母、数字、小数点、横线、下划线，不以小数点、横线、下划线开头，小数点不连续，不超过 50 个字符
     */
    public static void checkDatasetNumberFormat(String number) {
        // Examples: "a..b", "_ab", ".x" and "a b" are rejected, "a.b-c_1" passes, and 51
        // characters fail even when every character is allowed.
        if (number == null || number.length() > 50 || !number.matches("[-a-zA-Z0-9._]+") || number.contains("..")
                || number.startsWith(".") || number.startsWith("-") || number.startsWith("_")) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据集编码“%s”不合法：只可包含半角数字、字母、小数点、横线、下划线，"
                    + "不以小数点、横线、下划线开头，小数点不可连续，长度不超过50。", "DatasetServiceHelper_1", "epm-far-business"), number));
        }
    }

    /**
     * 数据集管理保存：分组、排序、前几行、列维与成员，以及联接、计算列和重命名
     */
    public static void editDataset(DatasetDto dto, IDataModel model) {
        // The fetch row is read by DatasetDataReader.getSingleDS; a missing one stops the edit
        // before anything is changed.
        DynamicObject row = DatasetDataReader.getSingleDS(dto.getId());
        if (row == null) {
            throw new KDBizException(ResManager.loadKDString("数据集不存在或已删除。", "DatasetServiceHelper_2", "epm-far-business"));
        }
        // Only grouping, ordering, top, column dimension/member and the manage entries are
        // rewritten; source and expression fields keep their stored values.
        setManage(row, dto);
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(dto.getId(), "fidm_dataset");
        dataset.set("modifier", RequestContext.get().getCurrUserId());
        dataset.set("modifytime", TimeServiceHelper.now());
        // Saving the fetch row and header together stamps the modifier and time along with the
        // settings.
        SaveServiceHelper.save(new DynamicObject[]{row, dataset});
    }

    /**
     * 新增章节的数据集
     */
    public static void openAddNewDataSetView(IFormView view, IFormPlugin plugin, String discModelId, Long chapterId) {
        // Treats the call as a chapter context.
        openAddNewDataSetView(view, plugin, discModelId, chapterId, true);
    }

    public static void openEditDataSetView(IFormView view, IFormPlugin plugin, Long datasetId, String entity) {
        openEditDataSetView(view, plugin, datasetId, entity, true);
    }

    /**
     * 数据集来源模型的维度（number、name、shortnumber）；inExpression 时只取维度组合中用到的
     */
    public List<Map<String, Object>> getDimList(Long datasetId, boolean inExpression) {
        // Depends on DatasetUtil building the dto from the saved fetch row; its expression and
        // model give the short numbers in use.
        DatasetDto dto = DatasetUtil.getSingleDataSetDto(datasetId);
        List<String> used = DatasetExpressionHelper.getExpressionDimList(dto.getExpression(), dto.getDiscmodelId(), dto.getChapterId());
        List<Map<String, Object>> dims = new ArrayList<>();
        for (Map.Entry<String, DimensionInfo> entry : DatasetResultCalculator.dims(dto).entrySet()) {
            // The map key is the dimension short number; with inExpression false every dimension
            // of the source model is returned.
            if (!inExpression || used.contains(entry.getKey())) {
                Map<String, Object> dim = new LinkedHashMap<>();
                dim.put("number", entry.getValue().getNumber());
                dim.put("name", entry.getValue().getName());
                dim.put("shortnumber", entry.getKey());
                dims.add(dim);
            }
        }
        return dims;
    }

    /**
     * getVarAndDimVar 的结果按键：variableList 为变量，shortNumberList 为取 $Cur / $Curs 的维度简称
     */
    public static Map<String, Object> getVarAndDimVars(Long modelId, Long datasetId, long chapterId, boolean withEnums) {
        DatasetVarAndDim varAndDim = getVarAndDimVar(modelId, datasetId, chapterId, withEnums);
        List<String> shortNumbers = new ArrayList<>(varAndDim.getCurShortNumberList());
        // $Cur short numbers come first, then $Curs; a short number used with both appears twice.
        shortNumbers.addAll(varAndDim.getCursShortNumberList());
        Map<String, Object> result = new HashMap<>(2);
        result.put("variableList", varAndDim.getVariableList());
        result.put("shortNumberList", shortNumbers);
        return result;
    }

    /**
     * 数据集选择（F7）的过滤：去掉当前用户在体系下无权限（权限类为无权限）的数据集
     */
    public static void addDataSetF7Filter(QFilter filter, Long modelId, long userId, String appNum) {
        // The permission map groups dataset ids by permission value, and the ids under "1" are the
        // ones excluded.
        List<Long> noPermIds = PermClassEntityHelper.getDiscPermissionMap("fidm_dataset", modelId, userId, appNum).get("1");
        // With no excluded ids the filter is left unchanged, avoiding an empty "not in" list.
        if (!noPermIds.isEmpty()) {
            filter.and(new QFilter("id", "not in", noPermIds));
        }
    }

    // ---- 数据集编辑、展示与预览用到的成员 ----

    private static final Pattern DETAIL_SLOT = Pattern.compile("\"([^\"]*)\"");

    /**
     * 取数公式明细 DS("..","..",...) 中各项的值；不是该格式时为空
     */
    public static List<String> findExpressionRegex(String details) {
        List<String> slots = new ArrayList<>();
        // Both checks use the trimmed text, so surrounding whitespace is allowed, but a different
        // or lower-case function name returns an empty list.
        if (details == null || !details.trim().startsWith("DS(") || !details.trim().endsWith(")")) {
            return slots;
        }
        String body = details.trim();
        // Drops "DS(" and the final ")" and takes each double-quoted value: DS("A","B.C") gives
        // [A, B.C]. Unquoted arguments and escaped quotes are not recognised.
        Matcher matcher = DETAIL_SLOT.matcher(body.substring(3, body.length() - 1));
        while (matcher.find()) {
            slots.add(matcher.group(1));
        }
        return slots;
    }

    /**
     * 多语言名称的各语言值加上后缀
     */
    public static kd.bos.dataentity.entity.LocaleString addPostfix(kd.bos.dataentity.entity.LocaleString name, String postfix) {
        kd.bos.dataentity.entity.LocaleString result = new kd.bos.dataentity.entity.LocaleString();
        if (name != null) {
            // Each language value gets the postfix: {en: "Sales"} with " copy" gives "Sales copy";
            // a null value becomes the postfix alone and a null name gives an empty LocaleString.
            name.forEach((lang, value) -> result.put(lang, value == null ? postfix : value + postfix));
        }
        return result;
    }

    /**
     * 数据集绑定的变量（id、number、name、valuetype、defaultvalue、scope、disc_dim、entryentity）
     */
    public static List<Map<String, Object>> getDatasetVariableList(long datasetId) {
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "chapterid", new QFilter("id", "=", datasetId).toArray());
        // A missing dataset is treated as chapter 0.
        return getDatasetVariableList(datasetId, dataset == null ? 0L : dataset.getLong("chapterid"));
    }

    public static List<Map<String, Object>> getDatasetVariableList(long datasetId, long chapterId) {
        // Enum entries are always requested, so each map includes entryentity.
        return getVarAndDimVar(null, datasetId, chapterId, true).getVariableList();
    }

    /**
     * 表达式中的变量 $编码$ 换为数据集绑定变量的缺省值
     */
    public static String variableResolveOf(String expression, long datasetId) {
        return variableResolveOf(expression, getDatasetVariableList(datasetId));
    }

    public static String variableResolveOf(String expression, List<Map<String, Object>> variables) {
        // A null expression or variable list returns the input unchanged.
        if (expression == null || variables == null) {
            return expression;
        }
        Matcher matcher = VAR_PATTERN.matcher(expression);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            Object value = null;
            for (Map<String, Object> variable : variables) {
                // All variables are scanned without a break, so when two share a number the last
                // one's default value is used.
                if (matcher.group(1).equals(variable.get("number"))) {
                    value = variable.get("defaultvalue");
                }
            }
            // An unmatched code keeps its $code$ text. quoteReplacement makes a default value
            // containing $ or \ literal; for example "$rate$+1" with rate defaulting to 0.5
            // becomes "0.5+1".
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value.toString()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 未保存数据集的变量（表达式中引用的体系变量）与取 $Cur / $Curs 的维度简称
     */
    public static DatasetVarAndDim getDimVars(DatasetDto dto) {
        // Serves an unsaved dto, so variables are looked up by code in its model instead of
        // through stored links.
        DatasetVarAndDim result = new DatasetVarAndDim();
        List<Map<String, Object>> variables = new ArrayList<>();
        Set<String> varNums = dto.getVarNums() != null ? dto.getVarNums() : extractVariables(dto);
        if (!varNums.isEmpty()) {
            // Loads full records ("*") so variableItem can include the enum entries.
            for (DynamicObject variable : BusinessDataServiceHelper.load("fidm_disc_variable", "*", new QFilter[]{
                    new QFilter("model", "=", dto.getDiscmodelId()), new QFilter("number", "in", varNums)})) {
                variables.add(variableItem(variable, true));
            }
        }
        // Reads $Cur/$Curs from the dto's saved expression field only, not the temporary one that
        // extractVariables may fall back to.
        return fillVarAndDim(result, variables, dto.getExpression());
    }

    /**
     * 查询中未选成员的维度取默认成员：维度（dimensionId）的根成员，即与维度同编码的成员
     */
    public static String getDefaultMemberNumber(Long modelId, String defValue, String shortNumber, String memberEntity, Long dimensionId) {
        // The dimension id is tried first; only when it matches nothing is the dimension looked up
        // by model and short number.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter[]{
                new QFilter("id", "=", dimensionId)});
        if (dim == null) {
            dim = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("shortnumber", "=", shortNumber)});
        }
        // Returns the dimension's own number, which the doc comment above treats as the root
        // member's number; null when neither lookup finds a dimension.
        return dim == null ? null : dim.getString("number");
    }

    /**
     * 预览尚未保存的数据集
     */
    public static void openPreviewPage(IFormView view, IFormPlugin plugin, DatasetDto dto) {
        FormShowParameter fsp = modal("fidm_dataset_preview");
        // The whole dto is serialized as JSON so the preview can compute a dataset that has no
        // stored rows yet.
        fsp.setCustomParam("datasetDto", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(dto));
        fsp.setCustomParam("dmmodelid", Objects.toString(dto.getDiscmodelId()));
        fsp.setCloseCallBack(new CloseCallBack(plugin, "dataset_preview"));
        view.showForm(fsp);
    }

    /**
     * 体系的数据集（体系级与该章节的）；名称包含 name，类型、状态、来源类型为 null 时不限
     */
    public static List<DataSet> getDataSets(long modelId, long chapterId, String name, List<DataSetTypeEnum> types,
                                            List<String> statuses, List<String> dataSrcTypes) {
        QFilter filter = getAllDataSetAndChapterDataSetQFilter(modelId, chapterId, null);
        if (name != null && !name.isEmpty()) {
            // The name is wrapped as %name% for a contains match; null or empty adds no condition.
            filter.and("name", "like", "%" + name + "%");
        }
        if (types != null) {
            List<String> typeValues = new ArrayList<>();
            // A null enum in the list becomes an empty type code, so it matches only datasets with
            // an empty type.
            types.forEach(type -> typeValues.add(type == null ? "" : type.getType()));
            // A non-null but empty list still adds an "in" condition with no values.
            filter.and("type", "in", typeValues);
        }
        if (statuses != null) {
            filter.and("status", "in", statuses);
        }
        if (dataSrcTypes != null) {
            filter.and("datasrctype", "in", dataSrcTypes);
        }
        List<DataSet> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fidm_dataset", "id,number,name,type,status,scope,datasrctype,chapterid",
                filter.toArray(), "number")) {
            list.add(toDataSet(row));
        }
        return list;
    }

    public static DataSet getDataSet(long modelId, long dataSetId) {
        DynamicObject row = QueryServiceHelper.queryOne("fidm_dataset", "id,number,name,type,status,scope,datasrctype,chapterid",
                new QFilter("discmodel", "=", modelId).and("id", "=", dataSetId).toArray());
        return row == null ? null : toDataSet(row);
    }

    private static DataSet toDataSet(DynamicObject row) {
        DataSet dataSet = new DataSet();
        dataSet.setId(row.getLong("id"));
        dataSet.setNumber(row.getString("number"));
        dataSet.setName(row.getString("name"));
        dataSet.setType(row.getString("type"));
        dataSet.setStatus(row.getString("status"));
        dataSet.setScope(row.getString("scope"));
        dataSet.setDataSrcType(row.getString("datasrctype"));
        dataSet.setChapterId(row.getLong("chapterid"));
        return dataSet;
    }

    /**
     * 多值数据集的值，按序号
     */
    public static List<DataSetMultiValue> getDataSetMultiValue(long modelId, long dataSetId) {
        List<DataSetMultiValue> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fidm_dataset_multivalue", "id,number,name,seq,formula,formulatype,formulatext",
                new QFilter("dataset", "=", dataSetId).and("dataset.discmodel", "=", modelId).toArray(), "seq")) {
            DataSetMultiValue value = new DataSetMultiValue();
            value.setId(row.getLong("id"));
            value.setNumber(row.getString("number"));
            value.setName(row.getString("name"));
            value.setSeq(row.getInt("seq"));
            value.setFormula(row.getString("formula"));
            value.setFormulaType(row.getString("formulatype"));
            value.setFormulaText(row.getString("formulatext"));
            list.add(value);
        }
        return list;
    }

    /**
     * 启用（状态 1）或禁用（0）体系中的数据集
     */
    public static ResultInfo setDataSetStatus(long modelId, List<Long> ids, boolean enable) {
        // Only datasets that belong to modelId are loaded, so ids from another model are ignored.
        DynamicObject[] rows = BusinessDataServiceHelper.load("fidm_dataset", "id,status,modifier,modifytime",
                new QFilter[]{new QFilter("discmodel", "=", modelId), new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            row.set("status", enable ? "1" : "0");
            row.set("modifier", RequestContext.get().getCurrUserId());
            row.set("modifytime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(rows);
        // Returns success on every path that returns, including when no row matched.
        return ResultInfo.success();
    }

    /**
     * 不能删除时的提示：已不存在、已启用、被多值数据集引用；可删除时为空
     */
    public static String checkDelete(long modelId, DynamicObject dataSet) {
        // Checks run in order: missing, then enabled, then referenced; the first failing one
        // supplies the message.
        if (dataSet == null) {
            return ResManager.loadKDString("数据集已不存在。", "DatasetServiceHelper_30", "epm-far-business");
        }
        if ("1".equals(dataSet.getString("status"))) {
            return String.format(ResManager.loadKDString("数据集“%s”已启用，不可删除。", "DatasetServiceHelper_31", "epm-far-business"),
                    dataSet.getString("name"));
        }
        // Finds a multi-value row whose single reference points to this dataset and reports the
        // name of the multi-value dataset that owns it.
        DynamicObject multi = QueryServiceHelper.queryOne("fidm_dataset_multivalue", "id,dataset.name",
                new QFilter("single.dataset", "=", dataSet.getLong("id")).toArray());
        if (multi != null) {
            return String.format(ResManager.loadKDString("数据集“%1$s”被多值数据集“%2$s”引用，无法删除。", "DatasetServiceHelper_32", "epm-far-business"),
                    dataSet.getString("name"), multi.getString("dataset.name"));
        }
        // An empty string means the dataset may be deleted.
        return "";
    }
}
