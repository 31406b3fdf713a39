/*
 * Drives the form for creating, editing and saving-as a pivot table scheme. A save goes through
 * beforeDoOperation, which checks that the catalog still exists and, outside edit mode, runs
 * checkFormValida and copies the model and dataset ids from the form's custom parameters into the
 * record. afterDoOperation then stores permission classes, returns the saved id to the parent,
 * copies style conditions on save-as, closes the view and writes an operation log. The custom
 * parameters modelId, datasetId, schemeId, OPERATE_TYPE and popdataset are the shared state that
 * picks each branch. savePivotScheme is a static helper that rewrites the pivot layout fields of
 * an existing scheme.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.faranalysis.pivot.dto.DataFormula;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotServiceHelper;

/**
 * 透视表方案
 */
public class PivotTableSchemePlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener, IPivot {
    /**
     * Static logger shared by all instances; savePivotScheme uses it to record failed saves
     * because, being static, it has no view to report to.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(PivotTableSchemePlugin.class);
    //确定按钮
    private static final String BTN_OK = "btn_ok";
    //体系ID
    private static final String MODELID = "modelId";
    //父级分类ID
    protected static final String PARENTID = "parentid";
    //数据集ID
    private static final String DATASETID = "datasetId";
    //体系界面模型字段标识
    private static final String MODEL = "model";
    //数据集字段标识
    private static final String DATASET = "dataset";
    private static final String SAVE = "save";
    /**
     * Custom parameter key holding a Boolean that beforeDoOperation and checkFormValida unbox;
     * when it is false the save copies the source scheme's data formula, and for FAR it requires a
     * dataset.
     */
    private static final String OPERATE_TYPE = "OPERATE_TYPE";
    private static final String ADD_NEW = "ADD_NEW";

    /**
     * 快速多维中数据集
     */
    public static final String POP_DATASET = "popdataset";

    /**
     * Model field sign passed to the permission class helpers: for non-CM apps when setting the
     * filter, and on every successful save when storing permission classes.
     */
    private static final String FIDMMODEL = "fidmmodel";
    /**
     * Entity key of the scheme record, used for the duplicate number lookup, for saving permission
     * classes and for loading in savePivotScheme.
     */
    private static final String ENTITY_PIVOT_SCHEME="far_pivot_scheme";
    //方案ID
    public static final String SCHEMEID="schemeId";

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        //添加清单分类
        BasedataEdit catalog = this.getControl("catalog");
        catalog.addBeforeF7SelectListener(this);

        //设置权限分类的过滤范围
        Object modelId = this.getView().getFormShowParameter().getCustomParam(MODELID);
        // The model id comes from the modelId custom parameter when present, otherwise from
        // getModelId(); the model field sign is "model" for the CM app type and "fidmmodel" for
        // any other.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), Objects.nonNull(modelId)?modelId: LongUtil.toLong(getModelId()), ApplicationTypeEnum.CM == getAppType()?MODEL:FIDMMODEL, this.getView().getFormShowParameter().getAppId());

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object modelId = this.getView().getFormShowParameter().getCustomParam(MODELID);
        // Loading the permission class writes into the model, so the changed flag is reset
        // afterwards to keep the freshly bound form from counting as modified.
        PermClassEntityHelper.loadPermClass(
                this.getModel(),
                Objects.nonNull(modelId)?modelId: LongUtil.toLong(getModelId()));
        this.getModel().setDataChanged(false);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //编辑状态，设置编码不可修改
        if (status != null && OperationStatus.EDIT.equals(status)) {
            this.getView().setEnable(false, "number");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initModelHandler();
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //编辑状态，不赋值清单分类
        if (status != null && OperationStatus.EDIT.equals(status)) {
            return;
        }
        // Outside edit mode the catalog defaults to the id passed in as the parentid custom
        // parameter.
        Object parentId = this.getView().getFormShowParameter().getCustomParam(PARENTID);
        this.getModel().setValue("catalog", parentId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operateKey = formOperate.getOperateKey();
            if (SAVE.equals(operateKey)) {
                //处理外部打开，选择分类 点击另存为 可能提前删除分类
                Object catalog = this.getModel().getValue("catalog");
                // The catalog is re-checked against far_pivotcatalog by id; a null catalog or one
                // whose id no longer exists shows an error and cancels the save.
                if (catalog == null || !QueryServiceHelper.exists("far_pivotcatalog", ((DynamicObject) catalog).getLong("id"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该方案分类不存在，可能已被删除。", "PivotTableSchemePlugin_13", "epm-far-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // Edits return here, so model, dataset and dataparams are not rewritten and
                // checkFormValida does not run for them.
                if (status != null && OperationStatus.EDIT.equals(status)) {
                    return;
                }
                //从参数获取体系和数据集id
                Object modelId = this.getView().getFormShowParameter().getCustomParam(MODELID);
                Object dataSetId = this.getView().getFormShowParameter().getCustomParam(DATASETID);
                if (!checkFormValida()) {
                    args.setCancel(true);
                    return;
                }
                //将存储在内存中的模型id设置到保存字段里,
                this.getModel().setValue(MODEL, modelId);
                this.getModel().setValue(DATASET, dataSetId);
                //另存
                Boolean isNew = (Boolean) this.getView().getFormShowParameter().getCustomParam(OPERATE_TYPE);
                // When OPERATE_TYPE is false and a schemeId was passed, the source scheme's data
                // formula is fetched and stored as JSON in dataparams; if no formula is found,
                // dataparams is set to null.
                if (!isNew) {
                    //另存方案是才保存
                    Object schemeId = this.getView().getFormShowParameter().getCustomParam(SCHEMEID);
                    if(Objects.nonNull(schemeId)){
                        DataFormula dataFormula = PivotServiceHelper.getDataFormula(Long.parseLong(schemeId.toString()));
                        getModel().setValue("dataparams",dataFormula==null?null : JSONObject.toJSONString(dataFormula));
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Log parameters are built before the result is checked, reading the model and the current
        // number from the form.
        AnalysisOpLogParam logParam = this.getSingleLogParam();
        // The operation name follows a priority order: a schemeId means save-as, else a datasetId
        // means base info edit, else a new scheme. For example, a form opened with both schemeId
        // and datasetId logs SCHEME_SAVE_AS.
        boolean isSaveAs = Objects.nonNull(this.getView().getFormShowParameter().getCustomParam("schemeId"));
        boolean isBaseInfoEdit = Objects.nonNull(this.getView().getFormShowParameter().getCustomParam("datasetId"));
        OperationName opName;
        if(isSaveAs){
            opName = OperationName.SCHEME_SAVE_AS;
        } else if(isBaseInfoEdit){
            opName = OperationName.SCHEME_EDIT;
        } else {
            opName = OperationName.CREATE_SCHEME;
        }
        logParam.buildOpName(opName);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (isSuccess) {
            // Only the first successful primary key is used; permission classes, the value
            // returned to the parent and the copied style conditions all refer to it.
            List<Object> ids = e.getOperationResult().getSuccessPkIds();
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (!ids.isEmpty()) {
                //保存业务实体的用户组权限控制
                Object modelId = this.getView().getFormShowParameter().getCustomParam(MODELID);
                PermClassEntityHelper.saveDiscPermClass(
                        this.getModel(),
                        ENTITY_PIVOT_SCHEME,
                        LongUtil.toLong(ids.get(0)),
                        LongUtil.toLong(modelId),
                        status,
                        FIDMMODEL,
                        this.getView().getFormShowParameter().getAppId()
                );
                this.getView().returnDataToParent(ids.get(0));
                //另存为样式条件也需要复制
                if(isSaveAs){
                    Object schemeId = this.getView().getFormShowParameter().getCustomParam(SCHEMEID);
                    if(schemeId != null){
                        // Style conditions are looked up by the source scheme's id, so on save-as
                        // the new scheme starts with the same conditional styles.
                        QFilter[] qFilters = {new QFilter("pivotschemeid", "=", Long.valueOf(schemeId.toString()))};
                        DynamicObject[] resDo = BusinessDataServiceHelper.load(
                                "far_pivotstylecondi",
                                "name,scopes,styles,headers,celltype,headertype,pivotschemeid,index,isenabled",
                                qFilters
                        );
                        // Each source row is copied field by field into a new row owned by the
                        // current user and pointing at the new scheme id; rows are saved one at a
                        // time.
                        for(DynamicObject oldDo : resDo) {
                            DynamicObject newDo = BusinessDataServiceHelper.newDynamicObject("far_pivotstylecondi");
                            newDo.set("creatorid_id", RequestContext.get().getCurrUserId());
                            newDo.set("name", oldDo.getString("name"));
                            newDo.set("scopes", oldDo.getString("scopes"));
                            newDo.set("styles", oldDo.getString("styles"));
                            newDo.set("headers", oldDo.getString("headers"));
                            newDo.set("celltype", oldDo.getString("celltype"));
                            newDo.set("headertype", oldDo.getString("headertype"));
                            newDo.set("pivotschemeid", ids.get(0));
                            newDo.set("index", oldDo.getString("index"));
                            newDo.set("isenabled", oldDo.getString("isenabled"));
                            SaveServiceHelper.save(new DynamicObject[]{newDo});
                        }
                    }
                }
            }
            // On success the view closes whether or not any id came back.
            this.getView().close();
            logParam.buildOpResult(OperationResult.SUCCESS);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("方案保存失败。", "PivotViewPlugin_6", "epm-far-formplugin", new Object[0]));
            logParam.buildOpResult(OperationResult.FAILURE);
        }
        // Save-as results never reach the operation log; the other two operation names are logged
        // for both success and failure.
        if(logParam.getOpName() == OperationName.SCHEME_SAVE_AS){
            return;
        }
        AnalysisOpLogHelper.writeOperationLog(logParam);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        // Only the catalog field gets a custom filter; other F7 fields open with their default
        // filters.
        String key = evt.getProperty().getName();
        switch (key) {
            case "catalog":
                this.setCatalogQfilter(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public AbstractFormPlugin getPivotPlugin() {
        return this;
    }

    @Override
    public String getModelTypeSign() {
        return "model_type";
    }

    @Override
    public ApplicationTypeEnum getAppType() {
        String bizAppId = this.getBizAppId();
        // An empty business app id falls back to FAR; otherwise the enum is looked up using that
        // id as its number.
        return StringUtils.isEmpty(bizAppId) ? ApplicationTypeEnum.FAR : ApplicationTypeEnum.getEnumByNumber(bizAppId);
    }
    private void setCatalogQfilter(BeforeF7SelectEvent evt){
        ListShowParameter listShowParameter = (ListShowParameter )evt.getFormShowParameter();
        // The same filter limits both the list and its tree: catalogs of the modelId model whose
        // model_type equals getModelEntity(), minus the ids excluded by addCataLogPermFilter.
        QFilter qFilter = new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("modelId"));
        qFilter.and("model_type", "=", this.getModelEntity());
        addCataLogPermFilter(qFilter);
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(1);
        qFilters.add(qFilter);
        listShowParameter.getTreeFilterParameter().setQFilters(qFilters);
    }

    /**
     * 只能有半角数字、半角字母（A到Z）、半角小数点、半角横线、半角下划线组成，不可以小数点、半角横线或下划线开头，不可连续小数点。
     */
    public boolean checkFormValida() {
        // The checks run in order and stop at the first failure, each showing its own
        // notification: number format, model present, dataset present for a FAR save-as without
        // popdataset, then no other scheme in the same model with this number.
        Object number = this.getModel().getValue("number");
        if (!isValidNumber(number.toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不可以小数点、半角横线和下划线开头，小数点不可连续。", "MyAnalysisListPlugin_16", "epm-far-formplugin", new Object[0]));
            return false;
        } else {
            //从参数获取体系id
            boolean isNew = (Boolean) this.getView().getFormShowParameter().getCustomParam(OPERATE_TYPE);
            Object modelId = this.getView().getFormShowParameter().getCustomParam(MODELID);
            Object dataSetId = this.getView().getFormShowParameter().getCustomParam(DATASETID);
            if (Objects.isNull(modelId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系。", "AbstractBaseListPlugin_8", "epm-far-formplugin", new Object[0]));
                return false;
            }
            if (!isNew) {
                // A dataset is required only when OPERATE_TYPE is false, the app is FAR, no
                // datasetId was passed and popdataset is false.
                boolean hasPop =(Boolean) getView().getFormShowParameter().getCustomParam(POP_DATASET);
                if(isFAR() && Objects.isNull(dataSetId) && !hasPop) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择数据集。", "PivotSchemeListPlugin_12", "epm-far-formplugin", new Object[0]));
                    return false;
                }
            }
            // The duplicate query matches on model and number only, so the same number may be
            // reused in a different model.
            if (QueryServiceHelper.exists(ENTITY_PIVOT_SCHEME, new QFilter[]{(new QFilter("model", "=", modelId)).and("number", "=", number.toString())})) {
                this.getView().showErrorNotification(ResManager.loadKDString("编码重复，请修改后保存。", "PivotTableSchemePlugin_8", "epm-far-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }


    /**
     * Overwrites pivotfields, congfigfields, dataset, dims and dataparams on an existing scheme
     * loaded by primary key. Returns false when no scheme has that key or when the save throws
     * KDException, which is logged; other exceptions reach the caller.
     */
    public static boolean savePivotScheme(Object pkId, Object pivotParams, Object pivotConfig, Long datasetId, String dims, String dataSetDtoStr){
        try {
            DynamicObject dy =  BusinessDataServiceHelper.loadSingle(pkId, ENTITY_PIVOT_SCHEME);
            if(Objects.isNull(dy)){
                return false;
            }
            dy.set("pivotfields",pivotParams);
            dy.set("congfigfields",pivotConfig);
            dy.set("dataset",datasetId);
            dy.set("dims",dims);
            dy.set("dataparams",dataSetDtoStr);
            SaveServiceHelper.save(new DynamicObject[]{dy});
        }catch (KDException e){
            logger.error(e);
            return false;
        }
        return true;
    }

    private boolean isValidNumber(String number){
        // Example: "A-1.b" passes; "_a" fails the lookahead, ".a" and "-a" fail the startsWith
        // checks, "a..b" fails the double dot check, and an empty string fails because the class
        // needs at least one character.
        Pattern patternNumber = Pattern.compile("^(?!_)[-a-zA-Z0-9._]+$");
        Matcher matcherNumber = patternNumber.matcher(number);
        return matcherNumber.matches() && !number.contains("..") && !number.startsWith(".") && !number.startsWith("-");
    }

    private void addCataLogPermFilter(QFilter catalogBuilder) {
        Set<Long> noPermsCataLog = new HashSet<Long>(12);
        // The ids under key "1" of the discretionary permission map for far_pivotcatalog, built
        // for this model, user and app, are collected; a non-empty set is added to the filter as
        // "id not in". The model id parameter is cast to Long here.
        noPermsCataLog.addAll( PermClassEntityHelper.getDiscPermissionMap("far_pivotcatalog",(Long) this.getView().getFormShowParameter().getCustomParam(MODELID),getUserId(),getBizAppId()).get("1"));
        if(noPermsCataLog.size()!=0){
            catalogBuilder.and(new QFilter("id", "not in", noPermsCataLog));
        }
    }

    private AnalysisOpLogParam getSingleLogParam() {
        String entity;
        String numberField;
        String selectedField;
        // The FAR app id reads the model from fidm_model with its number field; any other app
        // reads bcm_model with its shownumber field. The model is found by getDMModelId(), and the
        // log format parameters are the model number followed by the scheme number.
        if (ApplicationTypeEnum.FAR.getAppnum().equals(this.getView().getFormShowParameter().getAppId())) {
            entity = "fidm_model";
            numberField = "number";
            selectedField = "id,number,name";
        } else {
            entity = "bcm_model";
            numberField = "shownumber";
            selectedField = "id,shownumber,name";
        }
        DynamicObject model = QueryServiceHelper.queryOne(entity, selectedField, new QFilter[]{new QFilter("id", "=", getDMModelId())});
        String schemeNumber = (String)this.getModel().getValue("number");
        return new AnalysisOpLogParam()
                .buildOpCategory(OperationCategory.PIVOT_TABLE)
                .buildFormNumber("far_pivot_scheme")
                .buildAppId(this.getView())
                .buildFormatParams(new Object[]{model.getString(numberField), schemeNumber});
    }
}
