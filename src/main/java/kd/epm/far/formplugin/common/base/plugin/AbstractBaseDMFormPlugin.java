/*
 * Extends the base form plugin with handling for the model taken from the fidm_model record chosen
 * on a form. loadModelId resolves the id from form fields, the dmmodelid page-cache entry, a form
 * parameter, or the user's saved selection. The page cache is kept in step when the model field
 * changes or a new record is created. From the id, the plugin loads model info and the source
 * bcm_model or epm_model record, and checks permissions under the FIDM or FAR app type. It also
 * filters the model F7 by app and writes operation logs that carry the model number as the first
 * format value.
 */
package kd.epm.far.formplugin.common.base.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.adapter.ModelAdapter;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.usermemory.UserMemoryUtil;
import kd.epm.far.formplugin.common.util.ModelUtil;
import kd.epm.far.formplugin.common.util.SingleMemberF7Util;

public class AbstractBaseDMFormPlugin extends AbstractBaseFormPlugin {
    protected final static String REPORTPERM = "reportperm";

    /**
     * 建模模型 信息
     */
    public ModelInfo getDMModel() {
        //获取模型 id
        Long id = getDiscModelId();
        // An id that LongUtil rejects returns null without building a ModelStrategyEx.
        if (!LongUtil.isvalidLong(id)) {
            return null;
        }
        return new ModelStrategyEx(id).getModel().getModelInfo();
    }

    public DynamicObject getOriginSourceModel() {
        //获取模型 id
        Long id = getDiscModelId();
        //获取建模模型的 DynamicObject
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_model");
        // No fidm_model row for the id means there is no source model.
        if (Objects.isNull(dmmodel)) {
            return null;
        }
        // modeltype is compared as text. Types 1 and 3 point at a bcm_model record and type 2 at
        // an epm_model record; any other value yields null. The fidm_model row is read from cache,
        // while the source record is loaded with loadSingle.
        if (Objects.equals("1", dmmodel.getString("modeltype"))||
                Objects.equals("3", dmmodel.getString("modeltype"))) {
            // 1、3: 来源为 bcm_model
            if (Objects.isNull(dmmodel.get("model"))) {
                return null;
            }
            DynamicObject bcmmodel = BusinessDataServiceHelper.loadSingle(Long.valueOf(dmmodel.getLong("model" + ".id")), "bcm_model");
            return bcmmodel;
        }
        if (Objects.equals("2", dmmodel.getString("modeltype"))) {
            //2：  DM_EPM
            if (Objects.isNull(dmmodel.get("model"))) {
                return null;
            }
            DynamicObject epmmodel = BusinessDataServiceHelper.loadSingle(Long.valueOf(dmmodel.getLong("model" + ".id")), "epm_model");
            return epmmodel;

        }
        return null;
    }

    public Long getSourceModelId() {
        DynamicObject discmodel = getOriginSourceModel();
        if (Objects.isNull(discmodel)) {
            // 0L stands for no source model, which is why propertyChangedModelUse tests the result
            // with LongUtil.isvalidLong.
            return 0L;
        }
        return discmodel.getLong("id");
    }

    @Override
    public Long loadModelId() {
        //判断是表单模型
        if (this.getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
            Object model = this.getPlugin().getView().getModel().getValue("model");
            // A field that exists but is empty gives a value that is not a DynamicObject, so the
            // lookup falls through to the next source.
            if (model instanceof DynamicObject) {
                return ((DynamicObject) model).getLong("id");
            }
        }
        //判断是基础资料的模型
        if (this.getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("modelbd")) {
            Object model = this.getPlugin().getView().getModel().getValue("modelbd");
            if (model instanceof DynamicObject) {
                return ((DynamicObject) model).getLong("id");
            }
        }
        //从页面缓存或表单参数获取
        String modelId = (String) this.getPlugin().getPageCache().get("dmmodelid");
        if (StringUtils.isEmpty(modelId)) {
            modelId = this.getFormCustomParam("dmmodelid") == null ? "" : this.getFormCustomParam("dmmodelid").toString();
        }

        // The text 0 is treated the same as no id, so a cached 0 still falls back to
        // getUserSelect.
        if (StringUtils.isEmpty(modelId) || "0".equals(modelId)) {
            return getUserSelect();
        }

        // Any other text must parse as a long. For example, "1234" gives 1234L, while non-numeric
        // text throws NumberFormatException.
        return Long.parseLong(modelId);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long dmModelId= getDiscModelId();
        // A valid id is written into the new record's field only when the entity has a property
        // under the model key. It is cached under dmmodelid whenever it is valid, so later
        // loadModelId calls find it.
        if(LongUtil.isvalidLong(dmModelId)){
            String modelSign = getModelSign();
            if (StringUtils.isNotEmpty(modelSign) && this.getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey(modelSign)) {
                this.getModel().setValue(modelSign, dmModelId);
            }
            this.getPageCache().put("dmmodelid", String.valueOf(dmModelId));
        }
    }


    @Override
    public boolean isFIDM() {
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Because getModelSign returns an empty string here, this matches only in subclasses that
        // override it with a real field key.
        if (Objects.equals(getModelSign(), key)) {
            propertyChangedModelUse(Collections.emptyList());
        }
    }

    @Override
    public String getCurModelNumber(){
        long modelId = getModelId();
        // 0 means no model and gives an empty number without loading model info.
        if (modelId == 0) {
            return "";
        }
        ModelInfo info = new ModelStrategyEx(modelId).getModel().getModelInfo();
        return info.getNumber();
    }

    /**
     * @param opkey 操作
     */
    @Override
    public void checkPerm(String opkey) {
        String[] perm = getPerm(opkey, getPermEntityId());
        // A null result from getPerm means the operation needs no check.
        if (perm == null) {
            return;
        }
        // Permission is checked under the FIDM app number unless isFAR is true. perm[0] and
        // perm[1] become the first two arguments of doCheckPermission.
        String appType = ApplicationTypeEnum.FIDM.appnum;
        if(isFAR()){
            appType= ApplicationTypeEnum.FAR.appnum;
        }

        doCheckPermission(perm[0], perm[1], getDiscModelId(),appType);
    }


    @Override
    public boolean isCurModelAdmin(Long modelId){
        return MemberPermHelper.isFidmModelAdmin(modelId, getBizAppId());
    }

    protected String checkModulePerm() {
        String msg = "";
        // The parameter is read as a String, and only the exact text true marks the form
        // read-only. An absent parameter or any other value returns an empty string.
        String isModuleOnlyRead = (String) this.getView().getFormShowParameter().getCustomParam("isModelOnlyRead");
        if ("true".equals(isModuleOnlyRead)) {
            msg = "readonly";
        }
        return msg;
    }

    protected String checkAnalysisTemplatePerm() {
        String perm = (String) this.getView().getFormShowParameter().getCustomParam("template");
        String msg = "";
        // Same rule on the template parameter. A non-empty result is the localized message saying
        // the analysis board is read-only and cannot be saved.
        if ("true".equals(perm)) {
            msg = ResManager.loadKDString("当前分析看板为只读权限，无法保存。", "AbstractBaseDMFormPlugin_1", "epm-far-formplugin", new Object[0]);
        }
        return msg;
    }

    @Override
    protected void propertyChangedModelUse(List<String> dimKeys) {

        String dmmodelId = SingleMemberF7Util.getF7SelectId(this.getView(), getModelSign());
        // There are three cases. With no F7 selection, the cached dmmodelid is put back into the
        // field. The same id as the cached one does nothing, so re-picking the current model
        // reloads nothing. A new id updates the thread cache, page cache, source model id, model
        // permission cache and the user's saved choice.
        if (dmmodelId == null) {
            this.getModel().setValue(getModelSign(), this.getPageCache().get("dmmodelid"));
        } else if (dmmodelId.equals(this.getPageCache().get("dmmodelid"))) {
            return;
        } else {
            ThreadCache.put(CacheKey.PrefixString+ CacheKey.USERMEMORY_KEY, LongUtil.toLong(dmmodelId));
            this.getPageCache().put("dmmodelid", dmmodelId);
            //兼容处理
            Long sourceModelId = getSourceModelId();
            // KEY_MODEL_ID is written only when the model has a source model. Otherwise any
            // earlier value stays in the page cache.
            if(LongUtil.isvalidLong(sourceModelId)){
                this.getPageCache().put("KEY_MODEL_ID",sourceModelId.toString());
            }
            this.getPageCache().put("dmmodelid", dmmodelId);
            SingleMemberF7Util.cacheModelPrem(this.getPageCache(), Long.valueOf(dmmodelId), this.getApplicationType());
            // 更新缓存
            ApplicationTypeEnum applicationTypeEnum = getApplicationType();
            String appSign = applicationTypeEnum.getOIndex();
            // Stores the selected id for the current user under the application type's index.
            UserMemoryUtil.saveUserMemory(getUserId(),LongUtil.toLong(dmmodelId),appSign);
        }
    }

    @Override
    public String getModelSign() {
        // Empty by default, so afterCreateNewData, propertyChanged and beforeF7Select do no
        // model-field work unless a subclass returns a field key.
        return "";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //获取控件标识
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign()) && StringUtils.isNotEmpty(getModelSign()) && this.getControl(getModelSign()) != null) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            // Copied so that the added filters do not change the list the control holds.
            qFilterList = new ArrayList<>(qFilterList);

            String bizAppId = this.getBizAppId();
            // CM app pages filter the list with getModelFilter. Every other app, including an
            // empty biz app id, uses getDmModelFilter.
            if(StringUtils.isNotEmpty(bizAppId) && ApplicationTypeEnum.CM == ApplicationTypeEnum.getEnumByNumber(bizAppId)){
                qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            }else{
                qFilterList.addAll(ModelUtil.getDmModelFilter(this.getView()));
            }

            ListFilterParameter listFilterParameter = new ListFilterParameter(qFilterList, null);
            showParameter.setListFilterParameter(listFilterParameter);
        }
    }

    protected void writeOpLog(OperationCategory opCategory, OperationName opName, OperationResult result, String formNum, Object... appendFormatParams) {
        // Failures are caught and logged, never rethrown, so a logging error cannot abort the
        // operation being recorded. A model that cannot be resolved skips the log entry entirely.
        try {
            ModelInfo modelInfo = ModelAdapter.getModelInfo(getDMModelId(), false);
            if (Objects.isNull(modelInfo)){
                return;
            }
            // The model number is the first format value, followed by appendFormatParams in their
            // given order.
            AnalysisOpLogParam opLogParam = new AnalysisOpLogParam()
                    .buildOpCategory(opCategory)
                    .buildOpName(opName)
                    .buildFormNumber(formNum)
                    .buildAppId(this.getView())
                    .buildFormatParams(new Object[]{modelInfo.getNumber()})
                    .appendFormatParams(appendFormatParams)
                    .buildOpResult(result);
            AnalysisOpLogHelper.writeOperationLog(opLogParam);
        } catch (Exception ex) {
            log.error("fidm log error", ex);
        }
    }

    /**
     * Same as the overload above, but it logs against the given model id instead of getDMModelId.
     */
    protected void writeOpLog(OperationCategory opCategory, OperationName opName, OperationResult result, String formNum, Long modelId, Object... appendFormatParams) {
        try {
            ModelInfo modelInfo = ModelAdapter.getModelInfo(modelId, false);
            if (Objects.isNull(modelInfo)){
                return;
            }
            AnalysisOpLogParam opLogParam = new AnalysisOpLogParam()
                    .buildOpCategory(opCategory)
                    .buildOpName(opName)
                    .buildFormNumber(formNum)
                    .buildAppId(this.getView())
                    .buildFormatParams(new Object[]{modelInfo.getNumber()})
                    .appendFormatParams(appendFormatParams)
                    .buildOpResult(result);
            AnalysisOpLogHelper.writeOperationLog(opLogParam);
        } catch (Exception ex) {
            log.error("fidm log error", ex);
        }
    }

    protected void batchWriteOpLogOrigin(OperationCategory opCategory, OperationName opName, OperationResult result, String formNum,
                                         List<Object[]> appendParamsList) {
        try {
            ModelInfo modelInfo = ModelAdapter.getModelInfo(getDMModelId(), false);
            if (modelInfo == null) {
                return;
            }

            // The parameter is sized by the number of entries, and one format array is added per
            // entry.
            AnalysisOpLogParam opLogParam = new AnalysisOpLogParam(appendParamsList.size())
                    .buildOpCategory(opCategory)
                    .buildOpName(opName)
                    .buildFormNumber(formNum)
                    .buildAppId(this.getView())
                    .buildOpResult(result);

            for (Object[] appendParams : appendParamsList) {
                // For an entry {a, b}, the array has length 4: the model number at index 0, a at
                // 1, b at 2, and index 3 left null.
                Object[] array = new Object[2 + appendParams.length];
                array[0] = modelInfo.getNumber();
                System.arraycopy(appendParams, 0, array, 1, appendParams.length);
                opLogParam.buildBatchFormatParams(array);
            }

            // An empty list still reaches batchWriteOperationLog, but with no format arrays.
            AnalysisOpLogHelper.batchWriteOperationLog(opLogParam);
        } catch (Exception ex) {
            log.error("fidm log error", ex);
        }
    }

}
