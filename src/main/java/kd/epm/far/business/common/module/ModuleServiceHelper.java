/*
 * Reads and maintains a model's component repository: catalog roots, component rows in
 * fidm_modulerepository, and the rules for validating, enabling and deleting them. Queries go
 * through QueryServiceHelper and become either ordered maps via toMap or Module objects via
 * toModules, both sorted by component number. Scope filtering treats applytype as bit flags, while
 * getModuleList without a scope keeps only types ModuleEnum knows or FIDMCOMBOITEM lists. The
 * class holds no mutable state; every method is static and works straight against the database.
 */
package kd.epm.far.business.common.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.module.dto.Module;
import kd.epm.far.business.common.module.dto.ModuleCatalog;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.far.enums.ModuleEnum;

/**
 * 组件库
 */
public class ModuleServiceHelper {

    private static final String CATALOG_ENTITY = "fidm_modulecatalog";

    /**
     * 组件库列出的目录类型：披露管理（1）与财务分析（2）的目录
     */
    public static final String[] CATALOG_TYPE_VALUE = {"1", "2"};

    /**
     * 披露组件类型与分析看板组件类型的对照：同一位置的类型对应（柱状图、饼图、条形图、折线柱状图、表格）
     */
    public static final List<String> FIDMCOMBOITEM = Arrays.asList("2", "3", "4", "5", "6", "7", "8", "12", "13", "14");
    /**
     * Parallel to FIDMCOMBOITEM by index, ten entries each: the disclosure type at position i maps
     * to the analysis type at position i, so a change to one list has to be made at the same
     * position in the other.
     */
    public static final List<String> FARCOMBOITEM = Arrays.asList(
            ModuleEnum.Analysis_BAR_CHART.getType(), ModuleEnum.Analysis_PIE_CHART.getType(),
            ModuleEnum.Analysis_STACK_BAR_CHART.getType(), ModuleEnum.Analysis_STACK_BAR_CHART.getType(),
            ModuleEnum.Analysis_BAR_CHART.getType(), ModuleEnum.Analysis_BAR_CHART.getType(),
            ModuleEnum.Analysis_PIE_CHART.getType(), ModuleEnum.Analysis_LINE_BAR_CHART.getType(),
            ModuleEnum.Analysis_LINE_BAR_CHART.getType(), ModuleEnum.Analysis_TABLE.getType());

    private static final String MODULE_ENTITY = "fidm_modulerepository";
    /**
     * Columns read for the map-based lookups; applytype is included because the scoped
     * getModuleList tests it row by row.
     */
    private static final String MODULE_FIELDS = "id,number,name,type,catalog,datasetid,applytype,properties";

    /**
     * 组件应用范围（applytype）按位组合：1 披露报告，16 分析看板
     */
    private static final int APPLY_REPORT = 1;
    /**
     * Distinct bits, so they can be combined: 1 | 16 = 17 marks a component usable in both scopes.
     */
    private static final int APPLY_ANALYSIS = 16;

    /**
     * 体系的组件库根目录（parent 为 0），没有时新建
     *
     * @param catalogType 目录类型
     */
    public static DynamicObject addCatalogRoot(Long modelId, String catalogType) {
        // A root is identified by model, catalog type and parent 0, so each catalog type of a
        // model gets its own root, and returning a loaded one keeps repeated calls from inserting
        // a second.
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("parent", "=", 0L),
                new QFilter("catalogtype", "=", catalogType)};
        DynamicObject root = BusinessDataServiceHelper.loadSingle(CATALOG_ENTITY,
                "id,model,number,name,parent,sequence,catalogtype,status", filters);
        if (root != null) {
            return root;
        }
        // The new root gets a fresh global id, the fixed number root, sequence 1 and status C, and
        // is saved at once so the returned object already exists in the database.
        root = BusinessDataServiceHelper.newDynamicObject(CATALOG_ENTITY);
        root.set("id", DBServiceHelper.genGlobalLongId());
        root.set("model", modelId);
        root.set("number", "root");
        root.set("name", ResManager.loadKDString("组件库", "ModuleServiceHelper_0", "epm-far-business"));
        root.set("parent", 0L);
        root.set("sequence", 1);
        root.set("catalogtype", catalogType);
        root.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{root});
        return root;
    }

    /**
     * 应用范围的显示文本，如 17 显示为“披露报告,分析看板”；不含已知范围时原样返回
     */
    public static String getDisplayApplyType(String applyType) {
        // Null or non-digit input gives code 0, which matches no bit, so the input comes back
        // unchanged; for example "16" gives 16 & 1 = 0 and 16 & 16 = 16, so only the analysis
        // board text is produced.
        int code = StringUtils.isNumeric(applyType) ? Integer.parseInt(applyType) : 0;
        List<String> names = new ArrayList<>(2);
        if ((code & APPLY_REPORT) != 0) {
            names.add(ResManager.loadKDString("披露报告", "ModuleServiceHelper_1", "epm-far-business"));
        }
        if ((code & APPLY_ANALYSIS) != 0) {
            names.add(ResManager.loadKDString("分析看板", "ModuleServiceHelper_2", "epm-far-business"));
        }
        return names.isEmpty() ? applyType : String.join(",", names);
    }

    /**
     * 组件库中保存的类型：分析看板的组件按类型标识转为编码，披露组件的类型即编码
     */
    public static String getModuleTypeByNumber(String number, String appId) {
        // A number that ModuleEnum does not recognize is returned unchanged as the type.
        ModuleEnum module = ModuleEnum.getModuleByNumber(number);
        return module == null ? number : module.getType();
    }

    /**
     * 分析看板的组件只用于分析看板，其他组件用于披露报告
     */
    public static String getModuleApplyType(String type) {
        // Yields "16" when ModuleEnum knows the type and "1" otherwise, so one call never sets
        // both bits.
        return String.valueOf(ModuleEnum.getModuleByType(type) == null ? APPLY_REPORT : APPLY_ANALYSIS);
    }

    public static boolean isExsistMoudleNumber(Long modelId, String number, String appId) {
        // Matches on model and number only, so numbers must be unique per model across every
        // catalog and status.
        return QueryServiceHelper.exists(MODULE_ENTITY,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    /**
     * 体系中可用于分析看板的启用组件：分析看板的组件和可转换的披露组件
     */
    public static List<Map<String, Object>> getModuleList(Long dmModelId) {
        List<Map<String, Object>> modules = new ArrayList<>();
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("status", "=", "1");
        // Rows come back ordered by number; a type passes if ModuleEnum resolves it or
        // FIDMCOMBOITEM lists it, so any other disclosure type is dropped.
        for (DynamicObject row : QueryServiceHelper.query(MODULE_ENTITY, MODULE_FIELDS, filter.toArray(), "number")) {
            String type = row.getString("type");
            if (ModuleEnum.getModuleByType(type) != null || FIDMCOMBOITEM.contains(type)) {
                modules.add(toMap(row));
            }
        }
        return modules;
    }

    /**
     * 体系中的一个组件，不存在时为 null
     */
    public static Map<String, Object> getModule(Long dmModelId, Long moduleId) {
        // Both model and id must match, so an id from another model also yields null.
        DynamicObject row = QueryServiceHelper.queryOne(MODULE_ENTITY, MODULE_FIELDS,
                new QFilter[]{new QFilter("model", "=", dmModelId), new QFilter("id", "=", moduleId)});
        return row == null ? null : toMap(row);
    }

    /**
     * The LinkedHashMap keeps keys in insertion order; ids come back as strings and the catalog
     * column is exposed under the key parent.
     */
    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> module = new LinkedHashMap<>(8);
        module.put("id", row.getString("id"));
        module.put("number", row.getString("number"));
        module.put("name", row.getString("name"));
        module.put("type", row.getString("type"));
        module.put("parent", row.getString("catalog"));
        module.put("datasetid", row.getString("datasetid"));
        module.put("properties", row.getString("properties"));
        return module;
    }

    /**
     * 体系中该应用范围（按位，如 1 披露报告）的启用组件
     */
    public static List<Map<String, Object>> getModuleList(Long dmModelId, String applyType) {
        // applyType must be a decimal integer, or parseInt throws NumberFormatException before any
        // query runs.
        int apply = Integer.parseInt(applyType);
        List<Map<String, Object>> modules = new ArrayList<>();
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("status", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query(MODULE_ENTITY, MODULE_FIELDS, filter.toArray(), "number")) {
            String rowApply = row.getString("applytype");
            // Rows with no applytype match every scope; otherwise one shared bit is enough, so
            // with apply 1 a row of 17 gives 17 & 1 = 1 and is kept, while a row of 16 gives 0 and
            // is dropped.
            if (rowApply == null || rowApply.isEmpty() || (Integer.parseInt(rowApply) & apply) != 0) {
                modules.add(toMap(row));
            }
        }
        return modules;
    }

    /**
     * 存入组件库前的校验：编码、名称、目录必填，编码合规且在体系内唯一
     */
    public static ResultInfo checkModule(Long dmModelId, String number, String name, Long catalogId, String description,
                                         String properties) {
        // Checks run in a fixed order and the first failure is returned: required fields, the
        // FarNumberRule check, the catalog, then uniqueness; description and properties are not
        // examined.
        if (number == null || number.isEmpty() || name == null || name.isEmpty()) {
            return ResultInfo.fail(ResManager.loadKDString("请填写编码和名称。", "ModuleServiceHelper_4", "epm-far-business"));
        }
        ResultInfo numberCheck = FarNumberRule.checkChapterNumber(number);
        if (!numberCheck.isSuccess()) {
            return numberCheck;
        }
        // A catalog id of 0 counts as missing, the same as null.
        if (catalogId == null || catalogId == 0L) {
            return ResultInfo.fail(ResManager.loadKDString("请选择组件目录。", "ModuleServiceHelper_5", "epm-far-business"));
        }
        // Uniqueness is checked last, so the database is queried only for input that already
        // passed the local checks.
        if (isExsistMoudleNumber(dmModelId, number, null)) {
            return ResultInfo.fail(String.format(ResManager.loadKDString("编码“%s”已存在。", "ModuleServiceHelper_3", "epm-far-business"), number));
        }
        return ResultInfo.success();
    }

    /**
     * 体系的组件目录，按序号
     */
    public static List<ModuleCatalog> getCatalogs(long modelId) {
        // Every catalog of the model is returned whatever its catalog type, ordered by sequence; a
        // parentId of 0 marks a root.
        List<ModuleCatalog> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fidm_modulecatalog", "id,number,name,parent",
                new QFilter("model", "=", modelId).toArray(), "sequence")) {
            ModuleCatalog catalog = new ModuleCatalog();
            catalog.setId(row.getLong("id"));
            catalog.setNumber(row.getString("number"));
            catalog.setName(row.getString("name"));
            catalog.setParentId(row.getLong("parent"));
            list.add(catalog);
        }
        return list;
    }

    /**
     * 组件库中体系的全部组件
     */
    public static List<Module> getModulesForRepository(long modelId) {
        return toModules(new QFilter("model", "=", modelId));
    }

    /**
     * 章节引用的组件（章节分录的 module）
     */
    public static List<Module> getModulesForChapter(long modelId, long chapterId) {
        // Each chapter entry yields one row; entries without a module come back as id 0 and are
        // skipped so they stay out of the id filter.
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fidm_chapter", "entryentity.module.id as moduleid",
                new QFilter("id", "=", chapterId).toArray())) {
            if (row.getLong("moduleid") != 0L) {
                ids.add(row.getLong("moduleid"));
            }
        }
        // Restricting to the model as well keeps components of other models out even if a chapter
        // points at them.
        return toModules(new QFilter("model", "=", modelId).and("id", "in", ids));
    }

    /**
     * 体系中的一个组件，不存在时为 null；dimMembers 为取数的维度成员（组件定义不随之变化）
     */
    public static Module getModule(long modelId, long moduleId, Map<String, Long> dimMembers) {
        List<Module> modules = toModules(new QFilter("model", "=", modelId).and("id", "=", moduleId));
        return modules.isEmpty() ? null : modules.get(0);
    }

    /**
     * Shared mapper for the Module-based reads: queries in number order and copies each column
     * into a new Module, with catalog.id flattened into catalogId.
     */
    private static List<Module> toModules(QFilter filter) {
        List<Module> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(MODULE_ENTITY,
                "id,number,name,type,status,catalog.id,description,applytype,properties", filter.toArray(), "number")) {
            Module module = new Module();
            module.setId(row.getLong("id"));
            module.setNumber(row.getString("number"));
            module.setName(row.getString("name"));
            module.setType(row.getString("type"));
            module.setStatus(row.getString("status"));
            module.setCatalogId(row.getLong("catalog.id"));
            module.setDescription(row.getString("description"));
            module.setApplyType(row.getString("applytype"));
            module.setProperties(row.getString("properties"));
            list.add(module);
        }
        return list;
    }

    /**
     * 启用（状态 1）或禁用（0）组件
     */
    public static ResultInfo setModuleStatus(long modelId, long moduleId, boolean enable) {
        // Filtering by model as well as id means a component of another model reports as missing
        // rather than being changed.
        DynamicObject[] rows = BusinessDataServiceHelper.load(MODULE_ENTITY, "id,status",
                new QFilter("model", "=", modelId).and("id", "=", moduleId).toArray());
        if (rows.length == 0) {
            return ResultInfo.fail(ResManager.loadKDString("组件已不存在。", "ModuleServiceHelper_10", "epm-far-business"));
        }
        // Status is written as the string 1 or 0, the value getModuleList filters on.
        rows[0].set("status", enable ? "1" : "0");
        SaveServiceHelper.save(rows);
        return ResultInfo.success();
    }

    /**
     * 删除组件；被章节引用的不删
     */
    public static ResultInfo deleteModule(long modelId, long moduleId) {
        // The reference check filters on the component id alone, across chapters of every model,
        // and runs before the delete so a referenced component is left untouched.
        if (QueryServiceHelper.exists("fidm_chapter", new QFilter("entryentity.module", "=", moduleId).toArray())) {
            return ResultInfo.fail(ResManager.loadKDString("组件已被章节引用，不能删除。", "ModuleServiceHelper_11", "epm-far-business"));
        }
        DeleteServiceHelper.delete(MODULE_ENTITY, new QFilter("model", "=", modelId).and("id", "=", moduleId).toArray());
        return ResultInfo.success();
    }
}
