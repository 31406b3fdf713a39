/*
 * Imports rows of variable definitions into the fidm_disc_variable entity for the model named by
 * the "BcmModelId" option. setContext loads that model and sets the entity, and beforeSave
 * preloads the existing records for the batch's numbers into recordMap. getDbOld reads only from
 * that map, so validation and update lookups need beforeSave to have run for the same batch.
 * validateBillData builds a Variable DTO, rejects rows that already exist under a new-only import,
 * checks the DTO against the model and rejects numbers repeated in the file. Inserts create
 * objects with generated ids, updates rewrite the preloaded records, and both fill their fields
 * through buildVariableDym before saving.
 */
package kd.epm.far.formplugin.common.variable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.business.common.variable.dto.VariableEnum;
import kd.epm.far.business.common.variable.util.VariableCheckUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.helper.ImportHelper;
import kd.epm.far.formplugin.common.imp.AbsCommonImport;
import kd.epm.far.formplugin.common.imp.ImportOperateType;

/**
 * @Description 导入
 */
public class VariableImportPlugin extends AbsCommonImport {
    /**
     * Loaded once per import from the option id; it is used to check each row and as the owning
     * model of inserted records.
     */
    private DynamicObject model;
    /**
     * Existing records of the current batch, keyed by number; each initData call replaces the
     * whole map.
     */
    private Map<String, DynamicObject> recordMap;
    /**
     * Numbers already accepted by validateBillData; the set lives as long as the plugin instance,
     * so a number seen in any earlier batch is also reported as a repeat.
     */
    private Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);
    /**
     * Taken from the request context when the plugin is constructed; it is written as creator and
     * modifier.
     */
    private Long userId = RequestContext.get().getCurrUserId();

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        model = DatasetDataReader.getModel(LongUtil.toLong(ctx.getOption().get("BcmModelId")));
        this.entityName = "fidm_disc_variable";
        return this;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // Runs after the parent step, so recordMap holds only this batch's numbers when rows are
        // checked or updated.
        initData(billdatas);
    }

    private void initData(List<ImportBillData> billData) {
        Set<String> numbers = Sets.newHashSetWithExpectedSize(billData.size());
        for (ImportBillData billDatum : billData) {
            String number = ImportHelper.getImportBillProp(billDatum, "number").toString();
            numbers.add(number);
        }
        QFilter modelFilter = new QFilter("model.id", "=", ctx.getOption().get("BcmModelId"));
        QFilter numberFilter = new QFilter("number", "in", numbers);
        // All fields of the entity are loaded so that updated records keep every field when saved
        // back.
        DynamicObject[] load = BusinessDataServiceHelper.load(entityName, String.join(",", EntityMetadataCache.getDataEntityType(this.entityName).getAllFields().keySet()),
                new QFilter[]{modelFilter, numberFilter});
        // The merge function keeps the first record when two stored records share a number,
        // instead of letting toMap throw.
        recordMap = Arrays.stream(load).collect(Collectors.toMap(dy -> dy.getString("number"), Function.identity(), (k1, k2) -> k1));
    }

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        Variable variable = new Variable();
        // A KDBizException from building or checking becomes this row's error message; other
        // exceptions are not caught.
        try {
            buildVariable(bill, variable);
            ImportOperateType importType = ImportHelper.getImportType(ctx);
            Optional<DynamicObject> dbOld = getDbOld(bill);
            //新增
            if (dbOld.isPresent() && Objects.equals(importType, ImportOperateType.NEW)) {
                // Only the new-only import type rejects existing rows; other types go on to the
                // model check.
                return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。", "VariableImportPlugin_1", "epm-far-formplugin"));
            }
            VariableCheckUtil.valid(variable, model);
        } catch (KDBizException e) {
            return Optional.of(e.getMessage());
        }
        // The repeat check comes after the other checks, so a failed row does not reserve its
        // number; if rows 3 and 7 both carry V01, row 7 gets the repeat message.
        if (!repeatKeys.add(variable.getNumber())) {
            return Optional.of(ResManager.loadKDString("当前记录在文件中重复。", "DataAuthMainImport_17", "epm-far-formplugin"));
        }
        return Optional.empty();
    }

    /**
     * Enum entries are copied for every value type here, while buildVariableDym writes them only
     * for the enum type.
     */
    private void buildVariable(ImportBillData bill, Variable dto) {

        String valueType = ImportHelper.getImportBillProp(bill, "valuetype").toString();

        dto.setNumber(ImportHelper.getImportBillProp(bill, "number").toString());
        dto.setName(getMultiLanguageString(bill, "name"));
        dto.setDefaultValue(ImportHelper.getImportBillProp(bill, "defaultvalue").toString());
        dto.setDescribe(getMultiLanguageString(bill, "describe"));
        dto.setType(valueType);
        // Assumes the entryentity property is a JSONArray; a different type fails the cast.
        JSONArray array = (JSONArray) ImportHelper.getImportBillProp(bill, "entryentity");
        for (Object o : array) {
            JSONObject enumObject = (JSONObject) o;
            VariableEnum variableEnum = new VariableEnum();
            String enumNum = enumObject.getString("enum_number");
            variableEnum.setNumber(enumNum);

            Map nameMap = enumObject.getObject("enum_name", Map.class);
            if (Objects.nonNull(nameMap) && !nameMap.isEmpty()) {

                Collection name = nameMap.values();
                // The first value of the name map is used. A missing or empty map gives an empty name.
                variableEnum.setName(name.iterator().next().toString());
            } else {
                variableEnum.setName("");
            }
            dto.addEnums(variableEnum);
        }
    }

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        String number = ImportHelper.getImportBillProp(rowData, "number").toString();
        DynamicObject dynamicObject = recordMap.get(number);
        return Optional.ofNullable(dynamicObject);
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        // Returns nothing because new records are built and saved in batchInsertDBOpt.
        return new DynamicObject[0];
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        List<DynamicObject> dys = Lists.newArrayListWithExpectedSize(billDataList.size());
        for (ImportBillData bill : billDataList) {
            Optional<DynamicObject> dbOld = getDbOld(bill);
            // Rows without a preloaded record are skipped, so this path neither updates nor
            // inserts them.
            if (!dbOld.isPresent()) {
                continue;
            }
            DynamicObject variable = dbOld.get();
            buildVariableDym(bill, variable, false);
            dys.add(variable);
        }
        return dys.toArray(new DynamicObject[0]);
    }

    @Override
    protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
        // One id per row is generated in a single call and matched to rows by index.
        long[] longs = DBServiceHelper.genLongIds(this.entityName, billDataList.size());
        List<DynamicObject> variables = Lists.newArrayListWithExpectedSize(billDataList.size());
        for (int i = 0; i < billDataList.size(); i++) {
            ImportBillData bill = billDataList.get(i);
            DynamicObject variable = BusinessDataServiceHelper.newDynamicObject(this.entityName);
            variable.set("id", longs[i]);
            buildVariableDym(bill, variable, true);
            variables.add(variable);
        }
        SaveServiceHelper.save(variables.toArray(new DynamicObject[0]));
    }

    @Override
    protected void batchUpdateDBOpt(List<ImportBillData> billDataList) {
        DynamicObject[] dys = buildUpdateDynamicObject(billDataList);
        // The update path saves the records rebuilt from recordMap.
        SaveServiceHelper.save(dys);
    }

    private void buildVariableDym(ImportBillData bill, DynamicObject variable, boolean newVariable) {
        // Only new records receive number, model, creator, creation date and scope 1; updates keep
        // the stored values.
        if (newVariable) {
            variable.set("number", ImportHelper.getImportBillProp(bill, "number").toString());
            variable.set("model", model.getLong("id"));
            variable.set("creator", userId);
            variable.set("createdate", TimeServiceHelper.now());
            variable.set("scope", 1);
        }
        variable.set("modifier", userId);
        variable.set("modifydate", TimeServiceHelper.now());
        variable.set("name", getMultiLanguageString(bill, "name"));
        variable.set("describe", getMultiLanguageString(bill, "describe"));
        String valueType = ImportHelper.getImportBillProp(bill, "valuetype").toString();
        String defaultValue = ImportHelper.getImportBillProp(bill, "defaultvalue").toString();
        // For the numeric type, commas are removed and the value is scaled to ten decimals with
        // half-up rounding, so "1,234.5" becomes "1234.5000000000"; text that is not a number
        // throws NumberFormatException.
        if (DmVariableTypeEnum.NUM.getIndex().equals(valueType)) {
            BigDecimal decimal = new BigDecimal(defaultValue.replaceAll(",", ""));
            defaultValue = decimal.setScale(10, RoundingMode.HALF_UP).toString();
        }
        variable.set("valuetype", valueType);
        variable.set("defaultvalue", defaultValue);
        // On update the stored enum entries are cleared, so the imported list replaces them rather
        // than adding to them.
        if (!newVariable) {
            variable.getDynamicObjectCollection("entryentity").clear();
        }
        if (DmVariableTypeEnum.ENUM.getIndex().equals(valueType)) {
            JSONArray array = (JSONArray) ImportHelper.getImportBillProp(bill, "entryentity");
            for (Object o : array) {
                JSONObject enumObject = (JSONObject) o;
                DynamicObject enumEntity = variable.getDynamicObjectCollection("entryentity").addNew();
                String enumNum = enumObject.getString("enum_number");
                enumEntity.set("enum_number", enumNum);
                // The entry whose number equals the default value is flagged as default; numeric
                // reformatting never applies here because this branch is only for the enum type.
                if (enumNum.equals(defaultValue)) {
                    enumEntity.set("isdefault", true);
                }
                Map nameMap = enumObject.getObject("enum_name", Map.class);
                // The enum name is read for the current language key, whereas buildVariable takes
                // the first value of the map.
                enumEntity.set("enum_name", nameMap.get(Lang.get().name()).toString());
            }
        }
    }

    private String getMultiLanguageString(ImportBillData bill, String fieldName) {
        Object field = ImportHelper.getImportBillProp(bill, fieldName);
        // An empty value gives an empty string; otherwise the property is read again as a map
        // keyed by the current language name, and that entry is returned.
        if (field.toString().length() != 0) {
            return ((Map) ImportHelper.getImportBillProp(bill, fieldName)).get(Lang.get().name()).toString();
        }
        return "";
    }
}
