/*
 * Reads, validates, saves and deletes variable rows in fidm_disc_variable, and opens their edit
 * and delete-confirm dialogs. Each row belongs to a model; chapterid is 0 for model-wide variables
 * or holds a chapter id for chapter variables, which is how the chapter queries pick up both
 * kinds. saveVariable runs checkSave first, which combines VariableCheckUtil field rules with a
 * per-model uniqueness query on the number. deleteVariable resolves ids through getVariables and
 * asks isVariableUsed for each one before removing anything. Dialog results return to the calling
 * plugin under the callback ids set here.
 */
package kd.epm.far.business.common.variable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.business.common.variable.dto.VariableEnum;
import kd.epm.far.business.common.variable.util.VariableCheckUtil;
import kd.epm.far.common.common.Pair;

/**
 * 全局变量（fidm_disc_variable）
 */
public class VariableService {

    /**
     * Entity key shared by every query, load, save and delete in this class.
     */
    private static final String ENTITY = "fidm_disc_variable";

    /**
     * 保存前校验：字段规则，以及编码在体系内唯一
     */
    public static ResultInfo checkSave(Long modelId, Variable variable) {
        // The model row is null when modelId matches nothing; valid() then skips the model-type
        // restriction on enum variables.
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,modeltype", new QFilter("id", "=", modelId).toArray());
        try {
            // Field-rule failures arrive as KDBizException and are turned into a failed ResultInfo
            // carrying the rule's message.
            VariableCheckUtil.valid(variable, model);
        } catch (KDBizException e) {
            return ResultInfo.fail(e.getMessage());
        }
        // Excluding the variable's own id lets an edit keep its number; numbers must be unique
        // across the whole model, because chapterid is not part of this filter.
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", variable.getNumber())
                .and("id", "!=", variable.getId());
        if (QueryServiceHelper.exists(ENTITY, filter.toArray())) {
            return ResultInfo.fail(String.format(ResManager.loadKDString("编码“%s”已存在。", "VariableService_0", "epm-far-business"), variable.getNumber()));
        }
        return ResultInfo.success();
    }

    /**
     * 被数据集引用（fidm_dataset_variable）的全局变量：p1 为是否引用，p2 为提示
     */
    public static Pair<Boolean, String> isVariableUsed(Long id, String name) {
        // Any reference row blocks deletion; only the first dataset name is quoted, even when
        // several datasets use the variable.
        DynamicObjectCollection rows = QueryServiceHelper.query("fidm_dataset_variable", "dataset.name",
                new QFilter("variable", "=", id).toArray());
        // Not referenced: p1 is false and the message is empty.
        if (rows.isEmpty()) {
            return Pair.onePair(false, "");
        }
        return Pair.onePair(true, String.format(ResManager.loadKDString("全局变量“%1$s”已被数据集“%2$s”引用，不能删除。", "VariableService_1", "epm-far-business"),
                name, rows.get(0).getString("dataset.name")));
    }

    /**
     * 打开章节变量的新增（id 为空）或编辑界面，关闭时以 dm_disc_variable_close 回调
     */
    public static void openVariableEditView(IFormView view, IFormPlugin plugin, String id, String discModelId, Long chapterId) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(ENTITY);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // A null or empty id opens a blank form; otherwise id must parse as a long, and that row
        // is loaded for editing.
        if (id == null || id.isEmpty()) {
            param.setStatus(OperationStatus.ADDNEW);
        } else {
            param.setPkId(Long.valueOf(id));
            param.setStatus(OperationStatus.EDIT);
        }
        param.setCustomParam("DISC_MODEL_ID", discModelId);
        // varscop "2" is the same scope value that saveVariable writes for variables with a
        // positive chapter id.
        param.setCustomParam("varscop", "2");
        param.setCustomParam("chapterid", chapterId);
        // The calling plugin receives the close event under this action id.
        param.setCloseCallBack(new CloseCallBack(plugin, "dm_disc_variable_close"));
        view.showForm(param);
    }

    /**
     * 删除变量前的确认，以 callbackid_delVar_confirm 回调
     */
    public static void showDelVarConfirmView(IFormView view, IFormPlugin plugin, String id) {
        // id must be numeric; if no row is found, the raw id is shown in place of the number.
        DynamicObject variable = QueryServiceHelper.queryOne(ENTITY, "number", new QFilter("id", "=", Long.valueOf(id)).toArray());
        String number = variable == null ? id : variable.getString("number");
        view.showConfirm(String.format(ResManager.loadKDString("确定删除变量“%s”吗？", "VariableService_2", "epm-far-business"), number),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("callbackid_delVar_confirm", plugin));
    }

    /**
     * 章节的变量，维度类型的变量除外
     */
    public static DynamicObject[] queryChapterVariablesWithoutDimension(long chapterId) {
        QFilter filter = new QFilter("chapterid", "=", chapterId);
        filter.and("scope", "=", "2");
        filter.and("valuetype", "!=", "4");
        // Loads full entities with all fields and entry rows, not flat query rows; scope "2" is
        // the value saveVariable assigns to chapter-bound variables.
        return BusinessDataServiceHelper.load(ENTITY, "*", filter.toArray());
    }

    /**
     * 体系中按 id 的全局变量（编码、名称、类型、缺省值、范围）
     */
    public static List<Variable> getVariables(Long modelId, List<Long> ids) {
        List<Variable> list = new ArrayList<>();
        // Both filters must hold, so ids from another model are dropped. Rows come back sorted by
        // number, not in ids order, and ids with no row are simply absent.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,number,name,valuetype,defaultvalue,scope",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", ids)}, "number")) {
            // Only the listed columns are read: describe, chapterId, permClassId and enums keep
            // their Variable defaults.
            Variable variable = new Variable();
            variable.setId(row.getLong("id"));
            variable.setNumber(row.getString("number"));
            variable.setName(row.getString("name"));
            variable.setType(row.getString("valuetype"));
            variable.setDefaultValue(row.getString("defaultvalue"));
            variable.setScope(row.getString("scope"));
            list.add(variable);
        }
        return list;
    }

    /**
     * 设计器中章节可用的变量：体系的全局变量与该章节的变量（id、number、name、parentid 为类型）
     */
    public static List<Map<String, String>> getChapterTreeList(Long modelId, Long chapterId) {
        QFilter filter = new QFilter("model", "=", modelId);
        // chapterid 0 marks model-wide rows, so OR-ing with the given chapter returns both the
        // model's and this chapter's variables.
        filter.and(new QFilter("chapterid", "=", 0L).or(new QFilter("chapterid", "=", chapterId)));
        List<Map<String, String>> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,number,name,valuetype", filter.toArray(), "number")) {
            // A LinkedHashMap keeps the key order id, number, name, parentid, and rows arrive
            // sorted by number.
            Map<String, String> item = new LinkedHashMap<>(4);
            item.put("id", row.getString("id"));
            item.put("number", row.getString("number"));
            item.put("name", row.getString("name"));
            item.put("parentid", row.getString("valuetype"));
            list.add(item);
        }
        return list;
    }

    /**
     * 体系的全局变量与该章节的变量；name 为名称包含的文本，types 为值类型（null 不限）
     */
    public static List<Variable> getVariables(long modelId, long chapterId, String name, List<DmVariableTypeEnum> types) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("chapterid", "=", 0L).or(new QFilter("chapterid", "=", chapterId)));
        // A null or empty name adds no filter; otherwise the name must contain the text.
        if (StringUtils.isNotEmpty(name)) {
            filter.and("name", "like", "%" + name + "%");
        }
        // A null list leaves the value type unrestricted; a null element becomes an empty-string
        // index instead of throwing.
        if (types != null) {
            List<String> indexes = new ArrayList<>();
            types.forEach(type -> indexes.add(type == null ? "" : type.getIndex()));
            filter.and("valuetype", "in", indexes);
        }
        List<Variable> list = new ArrayList<>();
        // A full load rather than a query, so the permclass reference and the entryentity enum
        // rows are available.
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "*", filter.toArray(), "number")) {
            Variable variable = new Variable();
            variable.setId(row.getLong("id"));
            variable.setNumber(row.getString("number"));
            variable.setName(row.getString("name"));
            variable.setDescribe(row.getString("describe"));
            variable.setType(row.getString("valuetype"));
            variable.setDefaultValue(row.getString("defaultvalue"));
            variable.setScope(row.getString("scope"));
            variable.setChapterId(row.getLong("chapterid"));
            // A missing permission class becomes 0, the same as the Variable default.
            variable.setPermClassId(row.getDynamicObject("permclass") == null ? 0L : row.getDynamicObject("permclass").getLong("id"));
            for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
                VariableEnum item = new VariableEnum();
                item.setNumber(entry.getString("enum_number"));
                item.setName(entry.getString("enum_name"));
                item.setIsDefault(entry.getBoolean("isdefault"));
                // Numbers items 1, 2, 3 in entry order: before the first item is added the list is
                // empty, so it gets 1.
                item.setDseq(variable.getEnums().size() + 1);
                variable.addEnums(item);
            }
            list.add(variable);
        }
        return list;
    }

    /**
     * 删除全局变量；被数据集引用的不删，提示第一条
     */
    public static ResultInfo deleteVariable(long modelId, List<Long> ids) {
        // All checks run before any delete, so one referenced variable aborts the whole batch and
        // nothing is removed. Because getVariables sorts by number, the one reported is the
        // referenced variable with the smallest number.
        for (Variable variable : getVariables(modelId, ids)) {
            Pair<Boolean, String> used = isVariableUsed(variable.getId(), variable.getName());
            if (used.p1) {
                return ResultInfo.fail(used.p2);
            }
        }
        // Scoped to modelId like the lookup above, so ids belonging to another model are not
        // deleted.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", ids)});
        return ResultInfo.success();
    }

    /**
     * 新增（id 为 0）或修改全局变量；结果数据为变量 id
     */
    public static ResultInfo saveVariable(long modelId, Variable variable) {
        // A failed validation or duplicate number is returned unchanged, and nothing is written.
        ResultInfo check = checkSave(modelId, variable);
        if (!check.isSuccess()) {
            return check;
        }
        DynamicObject row;
        // A positive id means update; if that row no longer exists the save fails instead of
        // recreating it.
        if (variable.getId() > 0) {
            row = BusinessDataServiceHelper.loadSingle(variable.getId(), ENTITY);
            if (row == null) {
                return ResultInfo.fail(ResManager.loadKDString("全局变量已不存在。", "VariableService_3", "epm-far-business"));
            }
        } else {
            // model, chapterid and scope are set only on creation, so an edit never moves a
            // variable between model and chapter scope. Example: chapterId 12 gives scope "2",
            // chapterId 0 gives "1".
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", modelId);
            row.set("chapterid", variable.getChapterId());
            row.set("scope", variable.getChapterId() > 0 ? "2" : "1");
        }
        row.set("number", variable.getNumber());
        row.set("name", variable.getName());
        row.set("describe", variable.getDescribe());
        row.set("valuetype", variable.getType());
        row.set("defaultvalue", variable.getDefaultValue());
        row.set("permclass", variable.getPermClassId());
        DynamicObjectCollection entries = row.getDynamicObjectCollection("entryentity");
        // Entries are cleared and rebuilt, so the stored enum items are replaced exactly by the
        // Variable's list.
        entries.clear();
        for (VariableEnum item : variable.getEnums()) {
            DynamicObject entry = entries.addNew();
            entry.set("enum_number", item.getNumber());
            entry.set("enum_name", item.getName());
            entry.set("isdefault", item.getIsDefault());
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        // Saving assigns the id to a new row; it is copied back into the passed Variable and
        // returned as the result data.
        variable.setId(row.getLong("id"));
        ResultInfo result = ResultInfo.success();
        result.setData(variable.getId());
        return result;
    }
}
