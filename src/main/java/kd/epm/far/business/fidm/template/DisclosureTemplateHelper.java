/*
 * Helpers for report templates stored in fidm_template, used by the template editing code and by
 * client calls. They convert name-rule value types between codes and labels, build combo items and
 * the edit page's initial cache from a model's dimensions, and validate saves in two forms.
 * checkSave throws KDBizException on form data, while saveTemplate returns a failed ResultInfo
 * instead. Deleting a template also removes its chapters and permission-class links. Changing the
 * edit mode saves the template first and then its chapters. Each change is written through the
 * kd.bos save and delete service helpers as separate calls.
 */
package kd.epm.far.business.fidm.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 报告模板（fidm_template）：维度面板、报告名称规则、保存校验、删除、编辑方式
 */
public class DisclosureTemplateHelper {

    /**
     * Entity key used by every template query, load and save in this class.
     */
    private static final String TEMPLATE = "fidm_template";

    /**
     * 报告名称规则的值类型：编码 -> 显示文本
     */
    private static Map<String, String> valueTypes() {
        // A LinkedHashMap keeps this order, so changeValueTypeItem returns the first code whose
        // label matches. Labels are loaded on each call, so they follow the current language.
        Map<String, String> types = new LinkedHashMap<>();
        types.put("number", ResManager.loadKDString("编码", "ValueTypeEditPlugin_0", "epm-far-formplugin"));
        types.put("name", ResManager.loadKDString("名称", "ValueTypeEditPlugin_1", "epm-far-formplugin"));
        types.put("day", ResManager.loadKDString("日", "ValueTypeEditPlugin_2", "epm-far-formplugin"));
        types.put("md", ResManager.loadKDString("月+日", "ValueTypeEditPlugin_3", "epm-far-formplugin"));
        types.put("ymd", ResManager.loadKDString("年+月+日", "ValueTypeEditPlugin_4", "epm-far-formplugin"));
        return types;
    }

    /**
     * Maps a stored code to its label. Null or empty input is returned as is, and unknown codes
     * come back unchanged: "md" gives the localized 月+日 label, while "abc" stays "abc".
     */
    public static String changeValuetoText(String valueType) {
        return StringUtils.isEmpty(valueType) ? valueType : valueTypes().getOrDefault(valueType, valueType);
    }

    /**
     * Reverse of changeValuetoText: returns the code whose current-language label equals text.
     * Otherwise the literal "null" becomes an empty string and any other text, including null, is
     * returned unchanged.
     */
    public static String changeValueTypeItem(String text) {
        for (Map.Entry<String, String> entry : valueTypes().entrySet()) {
            if (entry.getValue().equals(text)) {
                return entry.getKey();
            }
        }
        return "null".equals(text) ? "" : text;
    }

    /**
     * 报告名称规则可选的字段：模板编码、模板名称、固定值、日期、参数维度；已有序号时不再提供序号
     *
     * @param paramDimMap 参数维度：成员实体/维度字段 -> 维度名称
     */
    public static List<ComboItem> getDimCombols(Map<String, String> paramDimMap, boolean hasdsq) {
        List<ComboItem> items = new ArrayList<>();
        items.add(item(ResManager.loadKDString("模板编码", "DisclosureTemplateHelper_0", "epm-far-business"), "tnm"));
        items.add(item(ResManager.loadKDString("模板名称", "DisclosureTemplateHelper_1", "epm-far-business"), "tna"));
        items.add(item(ResManager.loadKDString("固定值", "DisclosureTemplateHelper_2", "epm-far-business"), "val"));
        items.add(item(ResManager.loadKDString("日期", "DisclosureTemplateHelper_3", "epm-far-business"), "dat"));
        // The sequence item ("dsq") is offered only when the rule has none yet, so the list never
        // offers a second one.
        if (!hasdsq) {
            items.add(item(ResManager.loadKDString("序号", "DisclosureTemplateHelper_4", "epm-far-business"), "dsq"));
        }
        // Each parameter dimension is appended after the fixed items, in the map's iteration
        // order, with value "dim/" + key: key "entity_f7" gives value "dim/entity_f7".
        paramDimMap.forEach((key, name) -> items.add(item(name, "dim/" + key)));
        return items;
    }

    private static ComboItem item(String caption, String value) {
        return new ComboItem(new LocaleString(caption), value);
    }

    /**
     * 体系类型对应的默认参数维度（维度字段）
     */
    public static List<String> getDefaultDimList(String modelType) {
        // Returns a new mutable list on each call, so callers may add or remove fields without
        // affecting later calls.
        return new ArrayList<>(Arrays.asList("entity_f7", "fy_f7", "period_f7"));
    }

    /**
     * 模板编辑页的初始缓存：来源体系、维度字段 -> 维度 id、维度字段 -> (名称, 成员实体)、可拖动的维度字段、体系类型
     */
    public static Map<String, Object> getInitCache(Long modelId, List<String> paramDim) {
        // Dimensions come from the model strategy for modelId. realModelId in the cache is taken
        // from the loaded model info, not from the argument.
        ModelStrategyEx strategy = new ModelStrategyEx(modelId);
        ModelInfo modelInfo = strategy.getModel().getModelInfo();
        // LinkedHashMap keeps the order of getDimList for both maps, even though the variables are
        // declared as HashMap.
        HashMap<String, Long> dimF7Map = new LinkedHashMap<>();
        HashMap<String, Pair<String, String>> dim2NameAndModel = new LinkedHashMap<>();
        ArrayList<String> allowableDrag = new ArrayList<>();
        for (DimensionInfo dim : strategy.getDim().getDimList()) {
            // Key is the dimension number lowercased with Locale.ENGLISH plus "_f7", so "Entity"
            // gives "entity_f7" whatever the server locale. Numbers that differ only in case give
            // one key: the later dimension overwrites it in both maps, while allowableDrag lists
            // the key twice.
            String key = dim.getNumber().toLowerCase(Locale.ENGLISH) + "_f7";
            dimF7Map.put(key, dim.getId());
            dim2NameAndModel.put(key, Pair.onePair(dim.getName(), dim.getEntityName()));
            allowableDrag.add(key);
        }
        // These key names are what readers of the cache must use; the values are the live maps and
        // list built above.
        Map<String, Object> cache = new HashMap<>();
        cache.put("realModelId", modelInfo.getModelId());
        cache.put("dimf7map", dimF7Map);
        cache.put("dim2NameAndModel", dim2NameAndModel);
        cache.put("allowableDrag", allowableDrag);
        cache.put("modelType", modelInfo.getModelType());
        return cache;
    }

    /**
     * 保存前校验：编码、名称、分类必填，编码在体系内唯一
     */
    public static void checkSave(Long dmModelId, IDataModel model, String appId) {
        String number = (String) model.getValue("number");
        Object name = model.getValue("name");
        // isEmpty covers both null and "". name is read as an Object and tested through toString,
        // so any non-null value with text passes.
        if (StringUtils.isEmpty(number) || name == null || StringUtils.isEmpty(name.toString())) {
            throw new KDBizException(ResManager.loadKDString("请填写“编码”和“名称”。", "DisclosureTemplateHelper_5", "epm-far-business"));
        }
        if (model.getValue("templatecatalog") == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“分类”。", "DisclosureTemplateHelper_6", "epm-far-business"));
        }
        // Excluding the record's own primary key lets an existing template be saved again with an
        // unchanged number; any other template in the model with this number fails the save.
        QFilter same = new QFilter("model", "=", dmModelId).and("number", "=", number)
                .and("id", "!=", model.getDataEntity().getPkValue());
        if (QueryServiceHelper.exists(TEMPLATE, same.toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码“%s”已存在。", "DisclosureTemplateHelper_7", "epm-far-business"), number));
        }
    }

    /**
     * 删除模板（连同章节、权限类关联）；已生成报告的模板不能删除
     */
    public static ResultInfo deleteTemplate(Long dmModelId, Long templateId) {
        // Checked before anything is deleted, so a template that any fidm_report row refers to is
        // left fully intact. This check is not limited to dmModelId.
        if (QueryServiceHelper.exists("fidm_report", new QFilter("template", "=", templateId).toArray())) {
            return ResultInfo.fail(ResManager.loadKDString("模板已生成报告，不能删除。", "DisclosureTemplateHelper_8", "epm-far-business"));
        }
        // The template id and every chapter id are collected because permission-class links are
        // keyed by entityid for both. Template 10 with chapters 11 and 12 removes links whose
        // entityid is 10, 11 or 12.
        List<Object> ids = new ArrayList<>();
        ids.add(templateId);
        QueryServiceHelper.query("fidm_chapter", "id", new QFilter("template", "=", templateId).toArray())
                .forEach(c -> ids.add(c.getLong("id")));
        // Links go first, then chapters, then the template. Only the last delete also requires
        // model = dmModelId; the link and chapter deletes are filtered by id and template alone.
        DeleteServiceHelper.delete(PermClassEntityHelper.PERM_CLASS_ENTITY, new QFilter("entityid", "in", ids).toArray());
        DeleteServiceHelper.delete("fidm_chapter", new QFilter("template", "=", templateId).toArray());
        DeleteServiceHelper.delete(TEMPLATE, new QFilter("id", "=", templateId).and("model", "=", dmModelId).toArray());
        return ResultInfo.success();
    }

    /**
     * 模板的编辑方式名称（模板 id -> 名称）
     */
    public static Map<Long, String> getTemplateOpenWordType(List<Long> templateIds) {
        Map<Long, String> names = new HashMap<>();
        // Ids with no matching row are absent from the map. An empty or unrecognized savewordtype
        // maps to an empty string.
        for (DynamicObject row : QueryServiceHelper.query(TEMPLATE, "id,savewordtype", new QFilter("id", "in", templateIds).toArray())) {
            OpenWordEnum type = OpenWordEnum.getByType(row.getString("savewordtype"));
            names.put(row.getLong("id"), type == null ? "" : type.getName());
        }
        return names;
    }

    /**
     * 模板及其章节改为此编辑方式
     */
    public static void updateTempateSaveWordType(Long templateId, OpenWordEnum wordType) {
        // getTemplate throws before anything is saved if the template is missing. The template is
        // saved first, then its chapters are loaded by template id with only id and savewordtype,
        // and saved in one batch.
        DynamicObject template = getTemplate(templateId);
        template.set("savewordtype", wordType.getType());
        SaveServiceHelper.save(new DynamicObject[]{template});
        DynamicObject[] chapters = BusinessDataServiceHelper.load("fidm_chapter", "id,savewordtype",
                new QFilter("template", "=", templateId).toArray());
        for (DynamicObject chapter : chapters) {
            chapter.set("savewordtype", wordType.getType());
        }
        SaveServiceHelper.save(chapters);
    }

    public static DynamicObject getTemplate(Long templateId) {
        // Loads the full template by id. It throws KDBizException instead of returning null, so
        // callers can use the result directly.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE);
        if (template == null) {
            throw new KDBizException(ResManager.loadKDString("报告模板不存在或已删除。", "DisclosureTemplateHelper_9", "epm-far-business"));
        }
        return template;
    }

    /**
     * 启用（状态 1）或禁用（0）模板
     */
    public static ResultInfo setTemplateStatus(long modelId, long templateId, boolean enable) {
        // Only id and status are loaded, and the filter includes the model, so a template of
        // another model is reported as missing. Status is stored as the string "1" or "0".
        DynamicObject template = BusinessDataServiceHelper.loadSingle(TEMPLATE, "id,status",
                new QFilter("model", "=", modelId).and("id", "=", templateId).toArray());
        if (template == null) {
            return ResultInfo.fail(ResManager.loadKDString("报告模板不存在或已删除。", "DisclosureTemplateHelper_9", "epm-far-business"));
        }
        template.set("status", enable ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{template});
        return ResultInfo.success();
    }

    /**
     * 客户端新增（templateId 不大于 0）或修改模板：基本信息与默认维度成员（defdimension、defdimtype、defmemberid）、
     * 参数维度（paramdimension、paramdimtype）；isAutoNumberName 时编码可空（自动生成）。结果数据为模板 id
     */
    public static ResultInfo saveTemplate(long modelId, long templateId, String number, String name, long catalogId,
                                          long permClassId, String description, List<Map<String, Object>> defmembentry,
                                          List<Map<String, Object>> parammembentry, boolean isAutoNumberName) {
        // A number is generated only when auto numbering is on and none was given, as "TPL"
        // followed by a global id. An empty number without auto numbering fails the next check.
        if (isAutoNumberName && StringUtils.isEmpty(number)) {
            number = "TPL" + GlobalIdUtil.genGlobalLongId();
        }
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            return ResultInfo.fail(ResManager.loadKDString("请填写“编码”和“名称”。", "DisclosureTemplateHelper_5", "epm-far-business"));
        }
        // 0 means no catalog was chosen.
        if (catalogId == 0L) {
            return ResultInfo.fail(ResManager.loadKDString("请选择“分类”。", "DisclosureTemplateHelper_6", "epm-far-business"));
        }
        // The filter excludes only a row whose id equals templateId. For a new template
        // (templateId 0 or less), any existing row in the model with this number blocks the save.
        QFilter same = new QFilter("model", "=", modelId).and("number", "=", number).and("id", "!=", templateId);
        if (QueryServiceHelper.exists(TEMPLATE, same.toArray())) {
            return ResultInfo.fail(String.format(ResManager.loadKDString("编码“%s”已存在。", "DisclosureTemplateHelper_7", "epm-far-business"), number));
        }
        DynamicObject template;
        // An existing template is loaded with all fields and must belong to modelId. Only a new
        // one gets the model, status "1" and the client edit mode; an existing template keeps its
        // status and savewordtype.
        if (templateId > 0) {
            template = BusinessDataServiceHelper.loadSingle(TEMPLATE, "*", new QFilter("model", "=", modelId).and("id", "=", templateId).toArray());
            if (template == null) {
                return ResultInfo.fail(ResManager.loadKDString("报告模板不存在或已删除。", "DisclosureTemplateHelper_9", "epm-far-business"));
            }
        } else {
            template = BusinessDataServiceHelper.newDynamicObject(TEMPLATE);
            template.set("model", modelId);
            template.set("status", "1");
            template.set("savewordtype", OpenWordEnum.EPMCLIENT.getType());
        }
        template.set("number", number);
        template.set("name", name);
        template.set("templatecatalog", catalogId);
        template.set("permclass", permClassId);
        template.set("description", description);
        // fillEntry clears each entry collection first, so the lists passed in are the complete
        // new set: an empty list removes every row, and a null list throws when iterated.
        fillEntry(template, "defmembentry", defmembentry, "defdimension", "defdimtype", "defmemberid");
        fillEntry(template, "parammembentry", parammembentry, "paramdimension", "paramdimtype");
        // The template is saved before its permission-class link is written under "fidmmodel". The
        // returned data is the template id read after the save.
        SaveServiceHelper.save(new DynamicObject[]{template});
        PermClassEntityHelper.savePermClass(template, "fidmmodel");
        ResultInfo result = ResultInfo.success();
        result.setData(template.getLong("id"));
        return result;
    }

    /**
     * Fields whose key ends in "type" are stored as strings (null stays null), and all others go
     * through LongUtil.toLong. For example, {defdimension:"123", defdimtype:1, defmemberid:456}
     * gives 123L, "1" and 456L.
     */
    private static void fillEntry(DynamicObject template, String entryKey, List<Map<String, Object>> rows, String... fields) {
        kd.bos.dataentity.entity.DynamicObjectCollection entries = template.getDynamicObjectCollection(entryKey);
        entries.clear();
        for (Map<String, Object> row : rows) {
            DynamicObject entry = entries.addNew();
            for (String field : fields) {
                Object value = row.get(field);
                entry.set(field, field.endsWith("type") ? (value == null ? null : value.toString()) : LongUtil.toLong(value));
            }
        }
    }

    public static boolean hasWritePermission(long modelId, long templateId) {
        // Write permission is checked against the fidm_template entity for this template id.
        return PermissionHelper.hasWritePerm(modelId, TEMPLATE, templateId);
    }

    /**
     * 模板的参数维度 id（文本）：生成报告时要选成员的维度
     */
    public static List<String> getTemplateDimKey(Long dmModelId, Long templateId) {
        List<String> dimIds = new ArrayList<>();
        // getTemplate throws if the template is missing. Ids are returned as strings in entry
        // order, so paramdimension 42 gives "42".
        for (DynamicObject row : getTemplate(templateId).getDynamicObjectCollection("parammembentry")) {
            dimIds.add(String.valueOf(row.getLong("paramdimension")));
        }
        return dimIds;
    }
}
