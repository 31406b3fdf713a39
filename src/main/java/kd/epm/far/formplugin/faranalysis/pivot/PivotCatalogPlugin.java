/*
 * Drives the form for creating or editing a pivot catalog node within a model. For a new node it
 * fills the model-type field, copies model and parent from the caller's custom parameters and
 * picks the next sibling sequence. On load it restores the permission class and locks the number
 * of a root node. Before a save it validates the number. After any operation it writes an
 * operation log, and only after a successful save does it store the permission class and return
 * the saved id to the parent view. The model id and application type are read from the form show
 * parameters each time.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;

public class PivotCatalogPlugin extends AbstractBasePlugIn implements IPivot {

    private static final String MODEL = "model";
    private static final String PARENT = "parent";
    private static final String SEQUENCE = "sequence";
    private static final String ENTITY_NAME = "far_pivotcatalog";
	private static final String FIDMMODEL="fidmmodel";

    @Override
    public void initialize() {
        super.initialize();

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 根据模型,设置权限表过滤
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"), LongUtil.toLong(getModelId()),
				ApplicationTypeEnum.CM == getAppType() ? "model":FIDMMODEL, getView().getFormShowParameter().getAppId());
    }

    public void afterLoadData(EventObject e) {
        // 加载权限集
        PermClassEntityHelper.loadPermClass(getModel(), getModelId());
        // Clears the dirty flag after the permission classes are loaded, so loading alone does not
        // count as a user change.
        this.getModel().setDataChanged(false);
        Object parentNode = getModel().getValue(PARENT);
        // A null parent marks a root node, whose number field is locked.
        if (Objects.isNull(parentNode)) {
            getView().setEnable(false, new String[]{"number"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the model-type field before the base class runs its own new-data handling.
        initModelHandler();
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get("model");
        Object objParent = map.get("parent");

        this.getModel().setValue("model", objModel);
        this.getModel().setValue("parent", objParent);
        // Both the model and parent custom parameters must be present and numeric: toString fails
        // on a missing one, and Long.valueOf in getCurNodeSequence fails on a non-numeric one.
        int seq = this.getCurNodeSequence(map.get("model").toString(), map.get("parent").toString());
        this.getModel().setValue(SEQUENCE, seq);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            Object number = this.getModel().getValue("number");
            // A number that fails isValidNumber cancels the save with a tip, and the field updates
            // below are skipped.
            if(!isValidNumber((String)number)){
                getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不可以小数点、半角横线和下划线开头，小数点不可连续。", "MyAnalysisListPlugin_16", "epm-far-formplugin"));
                args.setCancel(true);
                return;
            }
            // 保存为根节点
            this.getModel().setValue("parent", "0");
            this.getModel().setValue("status", "C");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // 记录日志
        AnalysisOpLogParam logParam = getSingleLogParam();
        // The result starts as failure and switches to success only at the end of a successful
        // save, so every other operation, and any exception, is logged as a failure.
        logParam.buildOpResult(OperationResult.FAILURE);
        if (isAdd()){
            logParam.buildOpName(OperationName.CREATE_SCHEME_CATALOG);
        }else {
            logParam.buildOpName(OperationName.EDIT_SCHEME_CATALOG);
        }

        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        try {
            // Only a save that passed validation and returned at least one id is handled; the
            // first id is taken as the saved catalog node.
            if (e.getSource() instanceof Save && isSuccess && ids != null && !ids.isEmpty()) {
                // The permission class is stored before the view returns data and closes, so if
                // storing throws, the form stays open and the log keeps the failure result.
                PermClassEntityHelper.saveDiscPermClass(this.getModel(), this.getCatalogEntity(),
                        LongUtil.toLong(ids.get(0)), LongUtil.toLong(getModelId()), status,FIDMMODEL, this.getView().getFormShowParameter().getAppId());
                getView().returnDataToParent(ids);
                this.getView().close();
                logParam.buildOpResult(OperationResult.SUCCESS);
            }
        }catch (Exception exception){
            throw exception;
        }finally {
           // Runs on every path, including a rethrown exception, so the log is written even when
           // the save handling fails.
           AnalysisOpLogHelper.writeOperationLog(logParam);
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
        String bizAppId = this.getView().getFormShowParameter().getAppId();
        // An empty app id falls back to FAR; otherwise the app id is looked up as an application
        // type number.
        return StringUtils.isEmpty(bizAppId) ? ApplicationTypeEnum.FAR : ApplicationTypeEnum.getEnumByNumber(bizAppId);
    }

    /**
     * Returns one more than the largest sequence among nodes with the same model and parent, or 1
     * when there are none.
     */
    private int getCurNodeSequence(String modelId, String parentId) {
        int seq;
        QFilter model = new QFilter(MODEL, "=", Long.valueOf(modelId));
        QFilter parent = new QFilter(PARENT, "=", Long.valueOf(parentId));
        QFilter[] filters = new QFilter[]{model, parent};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getCatalogEntity(),
                "sequence", filters, "sequence desc");
        if (dcs != null && dcs.size() > 0) {
            // Rows are sorted by sequence descending, so the first holds the maximum; siblings 1,
            // 2 and 5 give 6. An empty sequence string counts as 0 and gives 1.
            DynamicObject dyMaxSeq = (DynamicObject) dcs.iterator().next();
            String strSeq = dyMaxSeq.getString(SEQUENCE);
            seq = strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq);
            seq = seq + 1;
        } else {
            seq = 1;
        }
        return seq;
    }


    private String getCatalogEntity(){
        return ENTITY_NAME;
    }

    private Object getModelId(){
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        return map.get("model");
    }

    private boolean isAdd(){
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // Edit mode is any call whose type parameter is absent or not exactly "add".
        return map.get("type")!=null&&map.get("type").toString().equals("add");
    }


    private boolean isValidNumber(String number){
        // The lookahead rejects a leading underscore, and the class allows only ASCII letters,
        // digits, dot, hyphen and underscore, at least one character. The extra checks reject
        // "..", a leading dot and a leading hyphen: "a.b-1" passes, while "a..b" and "-a" fail.
        // The number must be non-null to be matched.
        Pattern compile = Pattern.compile("^(?!_)[-a-zA-Z0-9._]+$");
        Matcher matcherNumber = compile.matcher(number);
        return matcherNumber.matches() && !number.contains("..") && !number.startsWith(".") && !number.startsWith("-");
    }

    private AnalysisOpLogParam getSingleLogParam(){
        // The model field must hold a loaded model object; its number goes into the log parameters
        // alongside the catalog number.
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        String numberField;
        // FAR models are identified in the log by "number", models of other apps by "shownumber".
        if(ApplicationTypeEnum.FAR.getAppnum().equals(this.getView().getFormShowParameter().getAppId())){
            numberField = "number";
        }else {
            numberField = "shownumber";
        }
        String schemeNumber = (String)this.getModel().getValue("number");
        return new AnalysisOpLogParam().buildOpCategory(OperationCategory.PIVOT_TABLE).buildFormNumber(ENTITY_NAME)
                .buildAppId(this.getView()).buildFormatParams(model.getString(numberField),schemeNumber);
    }


}
