/*
 * Edits one catalog node. On creation it copies model, parent and catalog type from the show
 * parameters and gives the node the next sequence under its parent. On load it restores permission
 * classes and locks the root node's name. Saving forces status C. After a successful save, the
 * permission class is stored for the first saved id, the ids go back to the parent and the form
 * closes. Each save outcome is written to the operation log; the custom param type picks the
 * create or edit operation name, and the catalog type picks the log category and form.
 */
package kd.epm.far.formplugin.disclosure.template;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;

public class DiscTemplateCatalogEditPlugin extends AbstractBasePlugIn {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DiscTemplateCatalogEditPlugin.class);

    private final static String MODEL = "model";
    private static final String PARENT = "parent";
    private static final String SEQUENCE = "sequence";
    private static final String FIDMMODEL = "fidmmodel";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Restricts the permclass F7 for the model passed in the show parameters, under the entity
        // key fidmmodel and the current app id.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), this.getModelId(),
                FIDMMODEL, this.getView().getFormShowParameter().getAppId());
    }

    public void afterLoadData(EventObject e){
        // Loading permission classes writes to the model, so the changed flag is reset afterwards
        // so that a freshly loaded form does not count as edited.
        PermClassEntityHelper.loadPermClass(this.getModel(), this.getModelId());
        this.getModel().setDataChanged(false);
        // 禁止根节点名称编辑
        Object parentNode = this.getModel().getValue(PARENT);
        // A node without a parent is the root, and its name field is disabled.
        if (Objects.isNull(parentNode)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"name"});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();

        Object objModel = map.get(MODEL);
        Object objParent = map.get(PARENT);
        Object catcalogType = map.get("catcalogType");
        this.getModel().setValue(MODEL, objModel);
        this.getModel().setValue("catalogtype", catcalogType);
        this.getModel().setValue(PARENT, objParent);

        // 查询当前节点下最大顺序
        int seq = getCurNodeSequence(map.get(MODEL).toString(), map.get(PARENT).toString());
        this.getModel().setValue(SEQUENCE, seq);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save){
            // The status is set before the save runs, so the stored record carries C.
            this.getModel().setValue("status", "C");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");

        // Any type other than add or edit is logged as UNSUPPORTED.
        OperationName opName = OperationName.UNSUPPORTED;
        if ("add".equals(type)) {
            opName = OperationName.CATALOG_CREATE;
        } else if ("edit".equals(type)) {
            opName = OperationName.CATALOG_EDIT;
        }

        try {
            if (e.getSource() instanceof Save) {
                // Only a validated save that returned at least one id stores the permission class,
                // using the first id. Any other save outcome is logged as a failure and the form
                // stays open.
                if (issuccess && ids != null && !ids.isEmpty()) {
                    PermClassEntityHelper.saveDiscPermClass(this.getModel(), "fidm_tmplcatalog",
                            LongUtil.toLong(ids.get(0)), LongUtil.toLong(getModelId()),
                            status, FIDMMODEL, this.getView().getFormShowParameter().getAppId());
                    this.getView().returnDataToParent(ids);
                    this.getView().close();

                    writeOpLog(OperationResult.SUCCESS, opName);
                } else {
                    writeOpLog(OperationResult.FAILURE, opName);
                }
            }
        } catch (Exception exception){
            writeOpLog(OperationResult.FAILURE, opName);
            throw exception;
        }
    }

    /**
     * 查询当前节点下最大顺序，返回其加一后的值
     */
    private int getCurNodeSequence(String modelId, String parentId){
        QFilter model = new QFilter(MODEL,"=", Long.valueOf(modelId));
        QFilter parent = new QFilter(PARENT,"=", Long.valueOf(parentId));
        QFilter[] filters = new QFilter[]{model, parent};
        // Sorting by sequence in descending order makes the first row hold the largest sequence
        // among nodes with the same model and parent.
        DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(),
                getCATALOGEntity(), SEQUENCE, filters, SEQUENCE + " desc");
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString(SEQUENCE);
            // An empty stored sequence counts as 0. For example, a largest sequence of 5 gives 6,
            // an empty one gives 1, and no siblings at all also gives 1.
            int intSeq = strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq);
            return intSeq + 1;
        }
        return 1;
    }

    private String getCATALOGEntity(){
        return "fidm_tmplcatalog";
    }
    private Object getModelId(){
        // Returns the raw model custom param. writeOpLog casts it to String, so there it must
        // arrive as a string.
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        return map.get("model");
    }

    private void writeOpLog(OperationResult result, OperationName opName) {
        // Any failure while building or writing the log entry is only logged, so logging never
        // changes the outcome of the save.
        try {
            String catcalogType = DisclosureFormHelper.getFormControlValueStr(this.getModel().getValue("catalogtype"));
            OperationCategory operationCategory = OperationCategory.ANALYSIS_DESIGN;
            String formId = "far_analysisdesign";
            // Template catalogs log under TEMPLATE with the template list form; every other
            // catalog type logs under analysis design.
            if(catcalogType.equalsIgnoreCase(DiscTemplateCatalogTypeEnum.TMPL_CATALOG.getType())){
                operationCategory = OperationCategory.TEMPLATE;
                formId = "fidm_templatelist";
            }

            Long modelId = Long.parseLong((String)getModelId());
            ModelInfo modelInfo = new ModelStrategyEx(modelId).getModel().getModelInfo();
            Object number = this.getModel().getValue("number");
            // A catalog without a number logs an empty string in its place.
            String catalogNumber = number != null ? number.toString():"";

            // The format parameters are the model number followed by the catalog number.
            AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(operationCategory)
                    .buildOpName(opName).buildFormNumber(formId).buildAppId(this.getView())
                    .buildFormatParams(new Object[]{modelInfo.getNumber(), catalogNumber}).buildOpResult(result);

            AnalysisOpLogHelper.writeOperationLog(logParam);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }
}
