/*
 * Edits one module catalog node of the fidm_modulecatalog entity. For new data, afterCreateNewData
 * copies the model, parent and catalog type from the form's custom params and gives the node the
 * next sequence among its siblings. When a node with no parent is opened in edit status,
 * beforeDoOperation cancels the standard operation and saveRootNode writes the root directly. For
 * ordinary saves, afterDoOperation stores the permission class, returns the saved ids to the
 * calling form, closes the view and writes an operation log through writeOpLog. Every step reads
 * the model id from the "model" custom param, so that param must be set by whoever opens the form.
 */
package kd.epm.far.formplugin.common.module;

import java.util.ArrayList;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.model.adapter.ModelAdapter;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;

public class ModuleCatalogEditPlugin extends AbstractBasePlugIn {
    private static final String MODEL = "model";
    private static final String PARENT = "parent";
    private static final String SEQUENCE = "sequence";
    private static final String ENTITY_NAME = "fidm_modulecatalog";
    private static final String FIDMMODEL = "fidmmodel";
    /**
     * Used only by writeOpLog, to record errors raised while writing the operation log.
     */
    private WatchLogger log = BcmLogFactory.getWatchLogInstance(true, getClass());
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    //如果是根节点的话，不可以更改名称
    public void afterLoadData(EventObject e) {
        // Loads the permission class for this model, then clears the changed flag so these loaded
        // values do not make the form count as modified.
        PermClassEntityHelper.loadPermClass(this.getModel(), getModelId());
        this.getModel().setDataChanged(false);
        Object parentNode = this.getModel().getValue(this.PARENT);
        // A node with no parent is the root, and its name stays read-only.
        if (Objects.isNull(parentNode)) {
            getView().setEnable(Boolean.valueOf(false), new String[]{"name"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get(MODEL);
        Object objParent = map.get("parent");
        Object catcalogType = map.get("catcalogType");
        this.getModel().setValue(MODEL, objModel);
        this.getModel().setValue("catalogtype", catcalogType);
        this.getModel().setValue(PARENT, objParent);
        // toString is called on both custom params, so "model" and "parent" must be present; each
        // must also parse as a long inside getCurNodeSequence.
        int seq = this.getCurNodeSequence(map.get(MODEL).toString(), map.get(this.PARENT).toString());
        this.getModel().setValue(SEQUENCE, seq);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
         super.beforeDoOperation(args);
         Object parentNode = this.getModel().getValue(this.PARENT);
         OperationStatus status = this.getView().getFormShowParameter().getStatus();
         // Only a root node in edit status takes this path: the platform save is cancelled and
         // saveRootNode saves the node and closes the form itself.
         if (Objects.isNull(parentNode) && Objects.nonNull(status) && status == OperationStatus.EDIT) {
              this.getModel().setDataChanged(false);  //设置了这个为false，就不用点击确定按钮了
              args.setCancel(true);   //不直接调用系统提供的保存方法了。直接取消掉，保存后关闭。
              this.saveRootNode();
              return;
         }
        // Status is set to "C" before the standard save runs, so the value is saved with the
        // record.
        if (args.getSource() instanceof Save) {
            this.getModel().setValue("status", "C");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        Object number = this.getModel().getValue("number");
        Object name = this.getModel().getValue("name");
        // The "type" custom param picks the log operation name; any value other than "add" or
        // "edit" leaves it as UNSUPPORTED.
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        OperationName opName = OperationName.UNSUPPORTED;
        if("add".equals(type)){
            opName = OperationName.CATALOG_CREATE;
        }else if("edit".equals(type)){
            opName = OperationName.CATALOG_EDIT;
        }

        try {
            if (e.getSource() instanceof Save) {
                if (isSuccess && ids != null && !ids.isEmpty()) {
                    // Only the first successful primary key is used for the permission class
                    // record.
                    PermClassEntityHelper.saveDiscPermClass(this.getModel(), ENTITY_NAME, LongUtil.toLong(ids.get(0)), LongUtil.toLong(this.getModelId()), status, FIDMMODEL, this.getView().getFormShowParameter().getAppId());
                    this.getView().returnDataToParent(ids);
                    this.getView().close();
                    writeOpLog(OperationResult.SUCCESS, opName);
                }else{
                    writeOpLog(OperationResult.FAILURE, opName);
                }
            }
        }catch (Exception exception){
            // The failure is logged first and the exception is then rethrown, so the log does not
            // hide the error.
            writeOpLog(OperationResult.FAILURE, opName);
            throw exception;
        }
    }

    /**
     * 保存根目录节点
     */
    private void saveRootNode() {
        // Loads the stored node by the form's id, then copies only instruction, status and
        // permission class onto it, so other stored fields keep their saved values.
        DynamicObject catalog = BusinessDataServiceHelper.loadSingleFromCache(this.getModel().getValue("id"), ENTITY_NAME);
        catalog.set("instruction", this.getModel().getValue("instruction"));
        catalog.set("status", "C");
        catalog.set("permclass", this.getModel().getValue("permclass"));
        SaveServiceHelper.save(new DynamicObject[]{catalog});
        PermClassEntityHelper.savePermClass(this.getModel(), ENTITY_NAME, LongUtil.toLong(this.getModel().getValue("id")), LongUtil.toLong(this.getModelId()), OperationStatus.EDIT, FIDMMODEL);
        // The id is wrapped in a list so the parent form receives the same shape as after an
        // ordinary save.
        List<Object> ids = new ArrayList(10);
        ids.add(this.getModel().getValue("id"));
        this.getView().returnDataToParent(ids);
        this.getView().close();
    }

    private int getCurNodeSequence(String modelId, String parentId) {
        QFilter model = new QFilter(MODEL, "=", Long.valueOf(modelId));
        QFilter parent = new QFilter(PARENT, "=", Long.valueOf(parentId));
        QFilter[] filters = new QFilter[]{model, parent};
        // Sorting by sequence descending puts the largest sibling sequence in the first row. With
        // siblings at 1, 2 and 5 the result is 6; with no siblings it is 1; an empty stored
        // sequence counts as 0, which also gives 1.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getCatalogEntity(), SEQUENCE, filters, "sequence desc");
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString(SEQUENCE);
            return (strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
        }
        return 1;
    }

    /**
     * 多维模型目录实体
     */
    private String getCatalogEntity() {
        return ENTITY_NAME;
    }

    /**
     * 多维模型Id
     */
    private Object getModelId() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        return map.get(MODEL);
    }

    /**
     * 判断是新增还是编辑
     */
    private boolean isAdd() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        return map.get("type") != null && map.get("type").toString().equals("add");
    }

    /**
     * 组件库操作日志
     * @param result 操作结果
     */
    private void writeOpLog(OperationResult result, OperationName opName) {
        try {
            // A model id that is not a String, or that does not parse, throws here, and the catch
            // below only records that error, so no operation log is written.
            Long modelId = Long.parseLong((String) getModelId());
            ModelInfo model = ModelAdapter.getModelInfo(modelId, false);
            // Without model info there is no model number to put in the log, so nothing is
            // written.
            if(model == null){
                return;
            }
            Object number = this.getModel().getValue("number");
            // A missing catalog number is logged as an empty string.
            String catalogNumber = number != null ? number.toString() : "";
            AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                    .buildOpCategory(OperationCategory.COMPONENT_GALLERY)
                    .buildOpName(opName)
                    .buildFormNumber("fidm_modulerepositorylist")
                    .buildAppId(getView()).buildFormatParams(new Object[]{model.getNumber(), catalogNumber})
                    .buildOpResult(result);
            AnalysisOpLogHelper.writeOperationLog(logParam);
        }catch (Exception ex){
            // Errors are swallowed so that a logging problem never changes the outcome of the
            // save.
            log.error("fidm log error", ex);
        }
    }
}
