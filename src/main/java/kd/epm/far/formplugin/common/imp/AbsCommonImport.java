/*
 * Base for batch import plug-ins. invokeOperation opens the import start form with the target
 * entity and plug-in name; the platform then calls setContext and save. save runs the beforeSave
 * hook, then per row: subclass validation, lookup of an existing record, and checks against the
 * chosen import type. Rows split into failures logged by start index, updates carrying the found
 * record, and inserts given a new global id; subclasses build the data objects for each batch.
 */
package kd.epm.far.formplugin.common.imp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.formplugin.common.helper.ImportHelper;

/**
 * 引入插件的基类：逐行校验，按编码找已有数据，按引入方式（新增、覆盖、覆盖并新增）分为新增和更新两批保存。
 * 更新行的 data 中放入已有数据 existingRecordDy，新增行放入新 id。
 */
public abstract class AbsCommonImport extends BatchImportPlugin {

    public static final String START_FORM_ID = "fidm_batchimportstart";

    protected ImportContext ctx;
    protected String entityName;

    /**
     * 打开引入界面，引入 entityName 的数据，由插件 pluginName 处理
     */
    public static void invokeOperation(String entityName, String pluginName, CloseCallBack closeCallBack, Long modelId,
            ApplicationTypeEnum typeEnum, IFormView view, String listName) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(START_FORM_ID);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // A null type leaves both the service app and the right-check app unset.
        param.setServiceAppId(typeEnum == null ? null : typeEnum.getAppnum());
        param.setCustomParam("BillFormId", entityName);
        param.setCustomParam("ImportPlugin", pluginName);
        param.setCustomParam("ListName", listName);
        param.setCustomParam("modelid", modelId);
        param.setCustomParam("CheckRightAppId", typeEnum == null ? null : typeEnum.getAppnum());
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        // Kept so save can read the import type from the same context; save must not run before
        // setContext.
        this.ctx = ctx;
        this.entityName = ctx.getBillFormId();
        return this;
    }

    /**
     * Hook called first in save, with every row, before any validation.
     */
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    /**
     * 保存一批引入的数据；失败的行记入日志，成功时 ApiResult 的 data 为成功行数
     */
    protected ApiResult save(List<ImportBillData> billDatas, ImportLogger logger) {
        beforeSave(billDatas, logger);
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        List<ImportBillData> inserts = new ArrayList<>();
        List<ImportBillData> updates = new ArrayList<>();
        int failed = 0;
        for (ImportBillData bill : billDatas) {
            Optional<String> error = validateBillData(bill);
            // The database lookup is skipped for rows that already failed validation.
            Optional<DynamicObject> old = error.isPresent() ? Optional.empty() : getDbOld(bill);
            // NEW rejects rows that already exist and OVERRIDE rejects rows that do not; any other
            // type, including OVERRIDENEW or null, accepts both and sends each row to the batch
            // matching its lookup.
            if (!error.isPresent() && old.isPresent() && Objects.equals(importType, ImportOperateType.NEW)) {
                error = Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。", "AbsCommonImport_0",
                        "epm-far-formplugin"));
            }
            if (!error.isPresent() && !old.isPresent() && Objects.equals(importType, ImportOperateType.OVERRIDE)) {
                error = Optional.of(ResManager.loadKDString("本条数据不存在，无法覆盖。", "AbsCommonImport_1",
                        "epm-far-formplugin"));
            }
            if (error.isPresent()) {
                logger.log(bill.getStartIndex(), error.get());
                failed++;
            } else if (old.isPresent()) {
                // Update builders find the matched record under existingRecordDy.
                bill.getData().put("existingRecordDy", old.get());
                updates.add(bill);
            } else {
                // The id is assigned here, before the insert batch is built.
                bill.getData().put("id", DBServiceHelper.genGlobalLongId());
                inserts.add(bill);
            }
        }
        // Inserts are saved before updates; empty batches are not sent.
        if (!inserts.isEmpty()) {
            batchInsertDBOpt(inserts);
        }
        if (!updates.isEmpty()) {
            batchUpdateDBOpt(updates);
        }
        ApiResult result = new ApiResult();
        // Example: 10 rows, 2 failing validation and, under OVERRIDE, 3 not found give failed 5,
        // success false and data 5.
        result.setSuccess(failed == 0);
        result.setData(billDatas.size() - failed);
        return result;
    }

    protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
        SaveServiceHelper.save(buildInsertDynamicObject(billDataList));
    }

    protected void batchUpdateDBOpt(List<ImportBillData> billDataList) {
        SaveServiceHelper.save(buildUpdateDynamicObject(billDataList));
    }

    /**
     * 校验一行，返回错误信息；通过时为空
     */
    protected abstract Optional<String> validateBillData(ImportBillData bill);

    /**
     * 系统中与该行对应的已有数据
     */
    protected abstract Optional<DynamicObject> getDbOld(ImportBillData rowData);

    /**
     * Called with the rows whose data already hold their new id.
     */
    protected abstract DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList);

    /**
     * Called with the rows whose data hold existingRecordDy.
     */
    protected abstract DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList);
}
