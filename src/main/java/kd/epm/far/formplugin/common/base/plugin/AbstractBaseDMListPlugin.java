/*
 * Base list plugin that ties a list page to one analysis model and uses that model for
 * permissions, lookups, export and operation logs. The model id is resolved by loadModelId from
 * the "model" or "modelbd" field, then the page cache key "dmmodelid", then a form parameter, and
 * last the user's remembered choice. afterCreateNewData fills the model field and seeds
 * "dmmodelid". propertyChanged and propertyChangedModelUse keep that cache entry, the thread cache
 * and the user memory in step when the user picks another model. beforeF7Select narrows the model
 * picker, and the writeOpLog family prefixes every log message with the model's number.
 */
package kd.epm.far.formplugin.common.base.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.export.ExportUtil;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.adapter.ModelAdapter;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.common.common.MessageConstant;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ThrowableHelper;
import kd.epm.far.formplugin.common.usermemory.UserMemoryUtil;
import kd.epm.far.formplugin.common.util.ModelUtil;
import kd.epm.far.formplugin.common.util.SingleMemberF7Util;

/**
 * 列表基类
 *
 */
public abstract class AbstractBaseDMListPlugin extends AbstractBaseListPlugin {

    /**
     * 当前分析模型
     */
    public ModelInfo getDiscModel() {
        // The false flag is passed through to ModelAdapter unchanged; a null result is possible,
        // as the logging methods below guard against it.
        Long id = getDiscModelId();
        ModelInfo modelInfo = ModelAdapter.getModelInfo(id, false);
        return modelInfo;
    }

    /**
     * 获取管控模型类型
     */
    public DisModelTypeEnum getDisModelType() {
        // Unlike getDiscModel, this reads the model through ModelStrategyEx keyed by getDMModelId
        // and maps its stored type code to the enum.
        ModelInfo modelInfo = new ModelStrategyEx(getDMModelId()).getModel().getModelInfo();
        return DisModelTypeEnum.getEnumByType(modelInfo.getModelType());
    }

    @Override
    public Long loadModelId() {
        // Fields are tried in order: "model", then "modelbd", then the page cache, then the form
        // parameter, and last the user's remembered selection; a field that exists but is empty
        // falls through to the next source.
        if (this.getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
            Object model = this.getPlugin().getView().getModel().getValue("model");
            if (model instanceof DynamicObject) {
                return ((DynamicObject)model).getLong("id");
            }
        }

        if (this.getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("modelbd")) {
            Object model = this.getPlugin().getView().getModel().getValue("modelbd");
            if (model instanceof DynamicObject) {
                return ((DynamicObject)model).getLong("id");
            }
        }

        // The page cache wins over the form parameter so that a model chosen on this page outlives
        // the value the page was opened with.
        String modelId = this.getPlugin().getPageCache().get("dmmodelid");
        if (StringUtils.isEmpty(modelId)) {
            modelId = this.getFormCustomParam("dmmodelid") == null ? "" : this.getFormCustomParam("dmmodelid").toString();
        }
        // The string "0" counts as no model, the same as an empty string, so both fall back to
        // getUserSelect.
        if (!StringUtils.isEmpty(modelId) && !"0".equals(modelId)) {
            return Long.parseLong(modelId);
        } else {
            return this.getUserSelect();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //带入默认的模型
        Object id=getDiscModelId();
        // Only a valid id is pushed into the new record; otherwise the page cache is left
        // untouched as well.
        if(LongUtil.isvalidLong(id)){
            String modelSign=getModelSign();
            //存在模型字段才设置
            if(StringUtils.isNotEmpty(modelSign)
                    && this.getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey(modelSign)){
                this.getModel().setValue(modelSign,id);
                // 校验模型是否可用
                ResultInfo resultInfo = new ModelStrategyEx(LongUtil.toLong(id)).getModel().checkModel();
                if (!resultInfo.isSuccess()) {
                    this.getView().showErrorNotification(resultInfo.getMessage());
                }
            }
            // Seeding "dmmodelid" here lets propertyChangedModelUse tell a real change from the
            // value already in place.
            getPageCache().put("dmmodelid",String.valueOf(getDMModelId()));
        }

    }

    @Override
    public String getCurModelNumber() {
        long modelId = getModelId();
        // A zero id means no model is resolved, and an empty number is returned instead of looking
        // up a model.
        if (modelId == 0) {
            return "";
        } else {
            return new ModelStrategyEx(getDiscModelId()).getModel().getModelInfo().getNumber();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //是否分析模型值
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only a change to the model field, named by getModelSign, triggers validation and the
        // cache update.
        if(Objects.equals(getModelSign(),key)){
            DynamicObject modelDy=(DynamicObject)this.getModel().getValue(key);
            if(modelDy!=null){
                // 校验模型是否可用
                ResultInfo resultInfo = new ModelStrategyEx(modelDy.getLong("id")).getModel().checkModel();
                if (!resultInfo.isSuccess()) {
                    this.getView().showErrorNotification(resultInfo.getMessage());
                }
            }
            // The empty list is passed because a model change here carries no dimension keys.
            propertyChangedModelUse(Collections.emptyList());
        }

    }

    @Override
    public boolean isFIDM() {
        // Marks every subclass as running in the FIDM context for inherited logic that checks this
        // flag.
        return true;
    }

    /**
     * 管控平台页面的权限校验
     *
     * @param opkey 操作key
     */
    @Override
    public void checkPerm(String opkey) {
        String[] perm = getPerm(opkey);
        // A null result from getPerm means the operation needs no permission check.
        if (perm == null) {
            return;
        }
        String appType = ApplicationTypeEnum.FIDM.appnum;
        // The app number defaults to FIDM and switches to FAR only when isFAR reports true, so the
        // same check serves both applications.
        if (isFAR()) {
            appType = ApplicationTypeEnum.FAR.appnum;
        }
        doCheckPermission(perm[0], perm[1],
                getDiscModelId(), appType);
    }

    /**
     * 当前用户是否是当前模型的管理员
     */
    @Override
    public boolean isCurModelAdmin(Long modelId) {
        return MemberPermHelper.isFidmModelAdmin(modelId, this.getBizAppId());
    }

    /**
     * 数据导出
     *
     * @param entityName 实体编码
     * @param qFilters   过滤
     * @param filename   文件名
     */
    @Override
    public void exportData(String entityName, QFilter[] qFilters, String filename) {
        // An empty filter array exports nothing rather than exporting every row of the entity.
        if (qFilters.length == 0) {
            return;
        }
        if (StringUtils.isEmpty(filename)) {
            filename = ResManager.loadKDString("导出数据", "AbstractBaseListPlugin_9", "epm-far-formplugin", new Object[0]);
        }
        // The import template is found by naming convention, for example entity "abc" gives
        // template number "abc_FIDM_IMPT", with the template type either "IMPT" or unset.
        String entityNameImp = entityName + "_FIDM" + "_IMPT";
        QFilter[] filters =
                {new QFilter("number", "=", entityNameImp),
                        new QFilter("templatetype", "=", "IMPT")
                                .or(new QFilter("templatetype", "is null",null))};
        // At most two primary keys are fetched, and only the first is used below.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters, "", 2);
        try{
            FormView formView = (FormView) getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityName, qFilters).values().toArray(new DynamicObject[0]);
            // If no template matched, pkIds.get(0) throws inside the try, and the catch turns that
            // into the "check the export template" business error.
            String url = ExportUtil.export(dys, pkIds.get(0), routeAppId, entityName, filename+".xlsx");
            if(StringUtils.isNotEmpty(url)){
                // The client is asked to download only when the export returned a non-empty URL.
                getClientViewProxy().addAction("download",url);
            }
        }catch (Exception e){
            log.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
            // The cause is logged in short form at info level and then rethrown wrapped, so the
            // user sees one message whatever failed.
            throw new KDBizException(e,new ErrorCode("",ResManager.loadKDString("请检查导出模板是否存在。", "AbstractBaseListPlugin_10", "epm-far-formplugin", new Object[0])),new Object[0]);
        }



    }

    /**
     * 值改变触发的事件
     */
    protected void propertyChangedModelUse(List<String> dimKeys) {
        // Three cases follow. A cleared picker restores the cached model into the field, the same
        // id as cached does nothing, and a new id updates all the shared state.
        String dmmodelId = SingleMemberF7Util.getF7SelectId(getView(), getModelSign());
        if (dmmodelId == null) {
            // Writing back the cached id keeps the page on its previous model instead of leaving
            // the field empty.
            getModel().setValue(getModelSign(), getPageCache().get("dmmodelid"));
        } else if (dmmodelId.equals(getPageCache().get("dmmodelid"))) {
            return;
        } else {
            // 把管控平台模型设置到context上
            ThreadCache.put(CacheKey.PrefixString + CacheKey.USERMEMORY_KEY,LongUtil.toLong(dmmodelId));
            getPageCache().put("dmmodelid", dmmodelId);
            // This lookup runs after "dmmodelid" has been replaced, so KEY_MODEL_ID is taken for
            // the newly chosen model.
            ModelInfo modelInfo = ModelAdapter.getModelInfo(getDiscModelId(), false);
            if (modelInfo != null) {
                getPageCache().put("KEY_MODEL_ID", modelInfo.getModelId().toString());
            }
            // 缓存模型权限
            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(dmmodelId), getApplicationType());
            // 保存用户选择的模型
            ApplicationTypeEnum applicationTypeEnum = getApplicationType();
            String appSign = applicationTypeEnum.getOIndex();
            // The choice is saved under the application's index so that getUserSelect can offer it
            // when the page next opens without a model.
            UserMemoryUtil.saveUserMemory(getUserId(), LongUtil.toLong(dmmodelId), appSign);
        }
    }

    @Override
    public String getModelSign() {
        // This key names the model field for field lookups, change detection and F7 filtering in
        // this class; subclasses with a different field name override it.
        return "model";
    }

    /**
     * 管控模型F7控件过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the picker on the model field is filtered, and only when that control exists on the
        // form.
        if (((BasedataEdit)beforeF7SelectEvent.getSource()).getKey().equals(getModelSign()) && StringUtils.isNotEmpty(this.getModelSign()) && this.getControl(this.getModelSign()) != null) {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit)this.getControl(this.getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList();
            }
            // The control's own filters are copied into a new list so that adding the model
            // filters does not change the list the control returned.
            qFilterList = new ArrayList<>(qFilterList);
            qFilterList.addAll(ModelUtil.getDmModelFilter(getView()));
            // The null second argument leaves the list's filter string unset, so only the QFilter
            // list limits the picker.
            showParameter.setListFilterParameter(new ListFilterParameter((List)qFilterList, (String)null));
        }
    }

    @Override
    protected boolean validator() {
        // Any id of zero or below counts as no model; a tip is shown and false is returned to stop
        // the caller's action.
        if (getDMModelId() <= 0) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return false;
        }
        return true;
    }

    /**
     * 通过ids获取表单
     */
    protected DynamicObjectCollection getTemplateCatalogByIds(List<Long> ids, String formId) {
        QFilter filter = new QFilter("id", "in", ids);
        // Only id, number and name are fetched; an id that does not exist adds no row.
        DynamicObjectCollection collection = QueryServiceHelper.query(formId, "id,number,name", new QFilter[]{filter});
        return collection;
    }

    /**
     * 单条
     * 分析管理写操作日志方法（当前模型）。params用于格式化占位符
     */
    protected void writeOpLog(OperationCategory category,OperationName opName, OperationResult result, String formId, Object... params){
        try {
            ModelInfo model = ModelAdapter.getModelInfo(getDMModelId(), false);
            // Without a resolvable current model nothing is logged, since the first format
            // parameter would be missing.
            if (Objects.isNull(model)) {
                return;
            }
            AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                    .buildOpCategory(category)
                    .buildOpName(opName)
                    .buildFormNumber(formId)
                    .buildAppId(this.getView())
                    .buildFormatParams(new Object[]{model.getNumber()})
                    .appendFormatParams(params)
                    .buildOpResult(result);
                AnalysisOpLogHelper.writeOperationLog(logParam);
        }catch (Exception ex){
            // Logging failures are swallowed so a log error never breaks the operation that was
            // being logged.
            log.error("fidm log error",ex);
        }
    }

    /**
     * 单条
     * 分析管理写操作日志方法（指定模型）。params用于格式化占位符
     */
    protected void writeOpLog(OperationCategory category, OperationName opName, OperationResult result, String formId,Long modelId, Object... params){
        try {
            // If the given model cannot be found, the failure is caught below like any other, and
            // no log is written.
            ModelInfo model = ModelAdapter.getModelInfo(modelId, false);
            AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                    .buildOpCategory(category)
                    .buildOpName(opName)
                    .buildFormNumber(formId)
                    .buildAppId(this.getView())
                    .buildFormatParams(new Object[]{model.getNumber()})
                    .appendFormatParams(params)
                    .buildOpResult(result);
                AnalysisOpLogHelper.writeOperationLog(logParam);
        }catch (Exception ex){
            log.error("fidm log error",ex);
        }
    }

    /**
     * 批量操作
     * @param dynList 处理逻辑同下面那个批量
     * selectedField为空时占位符取模型编码和number字段，否则依次为模型编码、模型名称和selectedField对应的字段值
     */
    protected void batchWriteOpLog(OperationCategory category, OperationName opName, OperationResult result, String formId,
                                   List<DynamicObject> dynList, String... selectedField){
        // Unlike the single-log methods, the batch methods have no try/catch, so an error while
        // building or writing the log reaches the caller.
        ModelInfo model = ModelAdapter.getModelInfo(getDMModelId(), false);
        if(model == null)
            return;
        AnalysisOpLogParam logParam = new AnalysisOpLogParam(dynList.size())
                .buildOpCategory(category)
                .buildOpName(opName)
                .buildFormNumber(formId)
                .buildAppId(this.getView())
                .buildOpResult(result);
        for (DynamicObject dyn : dynList) {
            // With no field names given, each entry gets two parameters: the model number and the
            // row's "number", or "" when that is null.
            if(Objects.isNull(selectedField) || selectedField.length == 0){
                String dynNumber = dyn.getString("number") != null ?dyn.getString("number") : "";
                logParam.buildBatchFormatParams(new Object[]{model.getNumber(),dynNumber});
                continue;
            }
            // With field names, each entry gets the model number, the model name and then one
            // value per field, for example two fields give four parameters.
            Object[] array = new Object[2+ selectedField.length];
            array[0] = model.getNumber();
            array[1] = model.getName();
            for (int i = 0; i < selectedField.length; i++) {
                String fieldStr = dyn.getString(selectedField[i]);
                array[2+i] = fieldStr;
            }
            logParam.buildBatchFormatParams(array);
        }
        AnalysisOpLogHelper.batchWriteOperationLog(logParam);
    }

    /**
     * Writes one log entry per element of appendParamsList; an empty list still builds and writes
     * a batch of size zero.
     */
    protected void batchWriteOpLogOrigin(OperationCategory category, OperationName opName, OperationResult result, String formId,
                                         List<Object[]> appendParamsList){
        ModelInfo model = ModelAdapter.getModelInfo(getDMModelId(), false);
        if(model == null)
            return;
        AnalysisOpLogParam logParam = new AnalysisOpLogParam(appendParamsList.size())
                .buildOpCategory(category)
                .buildOpName(opName)
                .buildFormNumber(formId)
                .buildAppId(this.getView())
                .buildOpResult(result);
        for (Object[] appendParams : appendParamsList) {
            // Each entry starts with the model number and name, then the caller's values are
            // copied after them, so {"A","B"} becomes {number, name, "A", "B"}.
            Object[] array = new Object[2+ appendParams.length];
            array[0] = model.getNumber();
            array[1] = model.getName();
            System.arraycopy(appendParams, 0, array, 2, appendParams.length);
            logParam.buildBatchFormatParams(array);
        }
        AnalysisOpLogHelper.batchWriteOperationLog(logParam);
    }

    /**
     * Writes one log entry per selected row, using the row's number as the second parameter.
     */
    protected void batchWriteOpLogRows(OperationCategory category, OperationName opName, OperationResult result, String formId, ListSelectedRowCollection selectedRows) {
        ModelInfo model = ModelAdapter.getModelInfo(getDMModelId(), false);
        if(model == null)
            return;
        AnalysisOpLogParam logParam = new AnalysisOpLogParam(selectedRows.size())
                .buildOpCategory(category)
                .buildOpName(opName)
                .buildFormNumber(formId)
                .buildAppId(this.getView())
                .buildOpResult(result);
        for (ListSelectedRow selectedRow : selectedRows) {
            // Only the model number and row number are passed here, unlike the other batch
            // methods, which also pass the model name.
            logParam.buildBatchFormatParams(new Object[]{model.getNumber(),selectedRow.getNumber()});
        }
        AnalysisOpLogHelper.batchWriteOperationLog(logParam);
    }

}
