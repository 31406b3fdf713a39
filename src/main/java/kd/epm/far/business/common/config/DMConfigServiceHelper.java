/*
 * Keeps disclosure settings in fidm_configsetting, where a row with model 0 is global and any
 * other row belongs to one model. repair seeds missing global presets. getList and getItemByNumber
 * read rows and flatten them into maps through toItem. save writes config values back, and
 * openEidtView opens an edit dialog chosen by parameter number. Lookups by number go through
 * findRow, which tries the model's own row and then the global one, so both reads and save can
 * land on the global row when a model has none.
 */
package kd.epm.far.business.common.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;

/**
 * 披露参数（fidm_configsetting）：model 为 0 的是全局参数，否则是该模型的参数。
 * 取值在 config（下拉参数）或 configtext（JSON 配置）中。
 */
public class DMConfigServiceHelper {

    private static final String ENTITY = "fidm_configsetting";
    /**
     * toItem reads exactly these keys, including the joined creator.name and modifier.name, so
     * this list and toItem must change together.
     */
    private static final String FIELDS = "id,number,name,description,model,config,configtext,creator.name,createtime,modifier.name,modifytime";

    /** 文件编辑方式 */
    public static final String OPEN_WORD = "FIDM01";
    /** 在线文档服务配置 */
    public static final String ONLINE_DOC = "FIDM02";
    /** AI 提示词配置 */
    public static final String AI_PROMPT = "FIDM04";

    /**
     * 预置的全局参数：编码、名称、说明、默认值
     */
    private static String[][] presets() {
        // Each row is {number, name, description, default config}, and repair reads them by index
        // 0 to 3, so the order inside a row matters; only OPEN_WORD has a non-empty default.
        return new String[][]{
                {OPEN_WORD, ResManager.loadKDString("文件编辑方式", "DMConfigServiceHelper_0", "epm-far-business"),
                        ResManager.loadKDString("披露模板与报告的编辑方式。", "DMConfigServiceHelper_1", "epm-far-business"), OpenWordEnum.WEB.getType()},
                {ONLINE_DOC, ResManager.loadKDString("在线文档服务配置", "DMConfigServiceHelper_2", "epm-far-business"),
                        ResManager.loadKDString("在线文档服务的地址与应用凭证。", "DMConfigServiceHelper_3", "epm-far-business"), ""},
                {AI_PROMPT, ResManager.loadKDString("AI配置", "DMConfigServiceHelper_4", "epm-far-business"),
                        ResManager.loadKDString("AI 解读使用的提示词。", "DMConfigServiceHelper_5", "epm-far-business"), ""}
        };
    }

    /**
     * 补齐缺少的预置参数
     */
    public static void repair() {
        // Collects only presets absent at global level and saves them in one batch; an existing
        // preset keeps its stored name and value, so running this again adds nothing.
        List<DynamicObject> added = new ArrayList<>(3);
        for (String[] preset : presets()) {
            // Existence is checked per number at model 0 only, so a model-level row with the same
            // number does not stop the global one being created.
            QFilter filter = new QFilter("number", "=", preset[0]).and(new QFilter("model", "=", 0L));
            if (QueryServiceHelper.exists(ENTITY, new QFilter[]{filter})) {
                continue;
            }
            DynamicObject param = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            param.set("number", preset[0]);
            param.set("name", preset[1]);
            param.set("description", preset[2]);
            param.set("model", 0L);
            param.set("config", preset[3]);
            param.set("configtext", "");
            param.set("creator", RequestContext.get().getCurrUserId());
            param.set("createtime", TimeServiceHelper.now());
            param.set("modifier", RequestContext.get().getCurrUserId());
            param.set("modifytime", TimeServiceHelper.now());
            added.add(param);
        }
        // With every preset already present, no save call is made at all.
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added);
        }
    }

    /**
     * 下拉参数的可选值
     */
    public static List<ComboItem> getConfigItem(String number) {
        // Only OPEN_WORD has options; any other number, including null, gets an empty list, and
        // toItem then keeps the raw config as the display name.
        List<ComboItem> items = new ArrayList<>(3);
        if (OPEN_WORD.equals(number)) {
            // Each option's value is the enum's type string, the same text stored in config and
            // matched against it in toItem.
            for (OpenWordEnum type : new OpenWordEnum[]{OpenWordEnum.WEB, OpenWordEnum.WPSPLUGIN, OpenWordEnum.WPS}) {
                items.add(new ComboItem(new LocaleString(type.getName()), type.getType()));
            }
        }
        return items;
    }

    /**
     * 模型的参数，按编码排序；modelId 为 0 时是全局参数
     */
    public static List<Map<String, Object>> getList(Long modelId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId == null ? 0L : modelId)}, "number")) {
            list.add(toItem(row));
        }
        return list;
    }

    /**
     * 取模型的参数，模型没有该参数时取全局参数；都没有时为 null
     */
    public static Map<String, Object> getItemByNumber(Long modelId, String number) {
        // Example: modelId 5 with no FIDM02 row of its own returns the global FIDM02 row, and the
        // map carries no model field to show which level it came from.
        DynamicObject row = findRow(modelId, number, FIELDS);
        return row == null ? null : toItem(row);
    }

    /**
     * 保存参数取值，参数不存在时返回 false
     */
    public static boolean save(Long modelId, String number, String config, String configtext) {
        // The lookup follows findRow's fallback, so saving for a model that has no row for this
        // number overwrites the global row.
        DynamicObject found = findRow(modelId, number, "id");
        if (found == null) {
            return false;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(found.get("id"), ENTITY);
        row.set("config", config);
        row.set("configtext", configtext);
        // Only the modifier and modify time are refreshed; the creator fields stay as first
        // written.
        row.set("modifier", RequestContext.get().getCurrUserId());
        row.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{row});
        return true;
    }

    /**
     * 打开参数的编辑界面，关闭时以 fidm_configsetting 回调 plugin
     */
    public static void openEidtView(IFormView view, IFormPlugin plugin, Long modelId, String number) {
        // FIDM02 and FIDM04 have their own edit forms; every other number, OPEN_WORD included,
        // uses the generic fidm_configedit form.
        FormShowParameter parameter = new FormShowParameter();
        if (ONLINE_DOC.equals(number)) {
            parameter.setFormId("fidm_configedit_fidm02");
        } else if (AI_PROMPT.equals(number)) {
            parameter.setFormId("fidm_configedit_fidm04");
        } else {
            parameter.setFormId("fidm_configedit");
        }
        parameter.setCustomParam("modelId", modelId);
        parameter.setCustomParam("paramNumber", number);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback's action id is the entity name, which is how plugin's close handler
        // can tell this dialog from others.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_configsetting"));
        view.showForm(parameter);
    }

    /**
     * 全局的文件编辑方式；未设置或取值无效时为网页编辑
     */
    public static String getAndCheckOpenWordEnum() {
        // Reads the global row only, so a model-level FIDM01 row is never consulted here.
        Map<String, Object> item = getItemByNumber(0L, OPEN_WORD);
        String type = item == null ? null : (String) item.get("config");
        // Any value that OpenWordEnum.getByType does not recognise, including null when the row is
        // missing, falls back to the web type; a recognised value is returned unchanged.
        return OpenWordEnum.getByType(type) == null ? OpenWordEnum.WEB.getType() : type;
    }

    /**
     * Finds a row by number, first for the given model and then at global level; null or 0 goes
     * straight to the global query, and the result is null when neither exists. fields lets save
     * fetch only the id.
     */
    private static DynamicObject findRow(Long modelId, String number, String fields) {
        QFilter byNumber = new QFilter("number", "=", number);
        DynamicObject row = null;
        // The null test must come first, because comparing the Long with 0L unboxes it and would
        // throw on null.
        if (modelId != null && modelId != 0L) {
            row = QueryServiceHelper.queryOne(ENTITY, fields, new QFilter[]{byNumber, new QFilter("model", "=", modelId)});
        }
        if (row == null) {
            row = QueryServiceHelper.queryOne(ENTITY, fields, new QFilter[]{byNumber, new QFilter("model", "=", 0L)});
        }
        return row;
    }

    /**
     * Flattens a row into a map whose text fields default to empty strings, and adds configname,
     * the display caption of config for dropdown parameters.
     */
    private static Map<String, Object> toItem(DynamicObject row) {
        Map<String, Object> item = new HashMap<>(16);
        String number = row.getString("number");
        String config = nvl(row.getString("config"));
        item.put("id", row.get("id"));
        item.put("number", number);
        item.put("name", nvl(row.getString("name")));
        item.put("description", nvl(row.getString("description")));
        item.put("config", config);
        item.put("configtext", nvl(row.getString("configtext")));
        String configName = config;
        // Example: FIDM01 whose config equals the WEB type gets the WEB caption; FIDM02 has no
        // options, so configname equals its raw config. The loop does not stop at a match, so with
        // duplicate values the last one wins.
        for (ComboItem comboItem : getConfigItem(number)) {
            if (comboItem.getValue().equals(config)) {
                configName = comboItem.getCaption().getLocaleValue();
            }
        }
        item.put("configname", configName);
        item.put("creator", nvl(row.getString("creator.name")));
        item.put("createtime", row.getDate("createtime"));
        item.put("modifier", nvl(row.getString("modifier.name")));
        item.put("modifytime", row.getDate("modifytime"));
        return item;
    }

    /**
     * Maps null to an empty string so map readers need not null-check text fields; id and dates
     * are put as they come.
     */
    private static String nvl(String value) {
        return value == null ? "" : value;
    }
}
