/*
 * Edits a catalog node of the analysis catalog tree (far_myanalysiscatalog) for one model,
 * together with its permission class. A new node takes its model and parent from custom parameters
 * and gets the next sequence under that parent. A loaded node gets its permission class filled in,
 * and a node with no parent has its name and number locked. Before a save the number is checked
 * against a pattern and status is set to "C". After a successful save the permission class link is
 * stored for the saved id, the ids go back to the parent and the form closes. Each save outcome is
 * logged as a create or an edit according to the custom parameter "type".
 */
package kd.epm.far.formplugin.faranalysis.myanalysis;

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
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;

/**
 * @description: 我的分析分类编辑界面
 *
 */

public class MyAnalysisCatalogPlugin extends AbstractBasePlugIn {
    private static final String MODEL = "model";
    private static final String PARENT = "parent";
    private static final String SEQUENCE = "sequence";
    private static final String ENTITY_NAME = "far_myanalysiscatalog";
    private static final String FIDMMODEL = "fidmmodel";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The permission class selector is narrowed by model and app id before the user can open
        // it.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), LongUtil.toLong(this.getModelId()), FIDMMODEL, this.getView().getFormShowParameter().getAppId());
    }

    public void afterLoadData(EventObject e) {
        PermClassEntityHelper.loadPermClass(this.getModel(), this.getModelId());
        // Loading the permission class writes into the model, so marking the data unchanged keeps
        // that from counting as an edit by the user.
        getModel().setDataChanged(false);

        // 如果编辑的是根节点，禁用名称和编码等各项目，只留权限分类可选
        Object parentNode = this.getModel().getValue(PARENT);
        // A node with no parent is the root; of its fields, only the permission class stays
        // editable.
        if(Objects.isNull(parentNode)){
            this.getView().setEnable(false,"name");
            this.getView().setEnable(false,"number");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();

        Object objModel = map.get(MODEL);
        Object objParent = map.get(PARENT);

        this.getModel().setValue(MODEL, objModel);
        this.getModel().setValue(PARENT, objParent);

        //计算子节点的序号
        int seq = getCurNodeSequence(map.get(MODEL).toString(), map.get(PARENT).toString());

        this.getModel().setValue(SEQUENCE, seq);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save operations are checked; any other operation passes through untouched.
        if (!(args.getSource() instanceof Save)) {
            return;
        }
        Object number = this.getModel().getValue("number");
        if(!isValidNumber((String) number)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u7f16\u7801\u53ea\u53ef\u5305\u542b\u534a\u89d2\u6570\u5b57\u3001\u534a\u89d2\u5b57\u6bcd\u3001\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u3001\u534a\u89d2\u4e0b\u5212\u7ebf\uff0c\u4e0d\u53ef\u4ee5\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u4e0b\u5212\u7ebf\u5f00\u5934\uff0c\u5c0f\u6570\u70b9\u4e0d\u53ef\u8fde\u7eed\u3002", "MyAnalysisListPlugin_16", "epm-far-formplugin"));
            // 编码不合法时取消保存
            args.setCancel(true);
            return;
        }
        // Status is set only after the number passes, so a cancelled save leaves it unchanged.
        this.getModel().setValue("status","C");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        List<Object> ids = e.getOperationResult().getSuccessPkIds();

        Object number = this.getModel().getValue("number");
        Object name = this.getModel().getValue("name");
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");

        // Any "type" other than "add" or "edit" is logged as UNSUPPORTED.
        OperationName opName = OperationName.UNSUPPORTED;
        if ("add".equals(type)) {
            opName = OperationName.CATALOG_CREATE;
        } else if ("edit".equals(type)) {
            opName = OperationName.CATALOG_EDIT;
        }

        try {
            if (e.getSource() instanceof Save) {
                // A save counts as done only if validation passed and at least one id was saved;
                // only the first id gets the permission class link.
                if (isSuccess && ids != null && !ids.isEmpty()) {
                    PermClassEntityHelper.saveDiscPermClass(getModel(), getCatalogEntity(),
                        LongUtil.toLong(ids.get(0)), LongUtil.toLong(getModelId()),
                        status, FIDMMODEL, this.getView().getFormShowParameter().getAppId());

                    this.getView().returnDataToParent(ids);

                    this.getView().close();

                    this.writeOpLog(OperationResult.SUCCESS, opName);
                } else {
                    // 校验逻辑显示提示信息了
                    this.writeOpLog(OperationResult.FAILURE, opName);
                }
            }
        } catch (Exception exception) {
            this.writeOpLog(OperationResult.FAILURE, opName);
            // The failure is logged first, and the exception is then rethrown so the platform
            // still receives it.
            throw exception;
        }
    }

    /**
     * 计算子节点下一个序号
     *
     */
    private int getCurNodeSequence(String modelId, String parentId) {
        QFilter model = new QFilter(MODEL,QCP.equals,Long.valueOf(modelId));
        QFilter parent = new QFilter(PARENT,QCP.equals,Long.valueOf(parentId));
        //按序号排序，取排序后的第一条
        QFilter[] filters = new QFilter[]{model,parent};
        DynamicObjectCollection dcs = (DynamicObjectCollection) QueryServiceHelper.query(getClass()
            .getName(),getCatalogEntity(),SEQUENCE,filters,"sequence desc");
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString(SEQUENCE);
            // An empty sequence string counts as 0, so the next sequence is 1.
            int iSeq = strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq);
            return iSeq + 1;
        }else {
            return 1;
        }
    }

    private String getCatalogEntity() {
        return ENTITY_NAME;
    }

    private Object getModelId() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        return map.get(MODEL);
    }

    private boolean isAdd() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        return map.get("type") != null && map.get("type").toString().equals("add");
    }

    private boolean isValidNumber(String number) {
        // The pattern allows one or more letters, digits, '.', '-' and '_', and the lookahead bars
        // a leading '_'. The other checks add a ban on a leading '.' or '-' and on "..". For
        // example, "a.b-1" passes, while "a..b", ".a", "-a", "_a" and "" fail.
        Pattern patternNumber = Pattern.compile("^(?!_)[-a-zA-Z0-9._]+$");
        Matcher matcherNumber = patternNumber.matcher(number);
        return matcherNumber.matches() && !number.contains("..") && !number.startsWith(".") && !number.startsWith("-");
    }

    private void writeOpLog(OperationResult result, OperationName opName) {
        // The cast needs the model custom parameter to be a String, such as "123", which becomes
        // 123L.
        Long modelId = Long.parseLong((String) this.getModelId());
        ModelInfo model = new ModelStrategyEx(modelId).getModel().getModelInfo();
        Object number = this.getModel().getValue("number");
        String catalogNumber = number != null ? number.toString() : "";

        AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.MYANALYSIS)
            .buildOpName(opName)
            .buildFormNumber("far_myanalysis")
            .buildAppId(this.getView())
            .buildFormatParams(new Object[]{model.getNumber(), catalogNumber})
            .buildOpResult(result);

        AnalysisOpLogHelper.writeOperationLog(logParam);
    }
}
