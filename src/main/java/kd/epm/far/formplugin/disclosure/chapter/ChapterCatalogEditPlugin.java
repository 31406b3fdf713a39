/*
 * Drives the add/edit form for one node of the chapter catalog tree stored in fidm_chaptergroup. A
 * new node takes its model, catalog type and parent from the opener's custom parameters, and its
 * sequence is one past the highest sibling's. Editing a node with no parent takes a separate path:
 * the standard operation is cancelled and only the instruction, status and permission class are
 * written back. After any other successful Save, the permission class is stored, the new id goes
 * back to the parent view, the form closes and an operation log is written. The parent picker only
 * offers nodes of the same model.
 */
package kd.epm.far.formplugin.disclosure.chapter;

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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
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

/**
 * Implements BeforeF7SelectListener so that beforeF7Select can limit what the parent picker lists.
 */
public class ChapterCatalogEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    private static final String MODEL = "model";
    private static final String PARENT = "parent";
    private static final String SEQUENCE = "sequence";
    private static final String ENTITY_NAME = "fidm_chaptergroup";
    private static final String FIDMMODEL = "fidmmodel";

    /**
     * Used only to record errors raised while writing operation logs, so that logging can never
     * break a save.
     */
    private WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());


    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The model id comes from the custom parameter "model", not from the form data.
        // LongUtil.toLong converts it for the permission-class filter.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), LongUtil.toLong(getModelId()), FIDMMODEL, this.getView().getFormShowParameter().getAppId());
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(PARENT);
        datasetBasedata.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterLoadData(EventObject e) {
        // Loading the permission class writes values into the model, so the dirty flag is cleared
        // afterwards. Otherwise a freshly opened form would count as changed.
        PermClassEntityHelper.loadPermClass(this.getModel(), this.getModelId());
        this.getModel().setDataChanged(false);
        Object parentNode = this.getModel().getValue(PARENT);
        if (Objects.isNull(parentNode)) {// 根节点，只能编辑填报说明
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"name"});
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"number"});
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"permclass"});
        }
        // Parent is locked for every node, root or not, so a node cannot be moved from this form.
        // The model field stays hidden because the opener fixes it.
        this.getView().setEnable(Boolean.valueOf(false), new String[] {PARENT});
        this.getView().setVisible(false, new String[] {MODEL});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener must pass "model" and "parent". Both are later turned into strings and parsed
        // with Long.valueOf, so both must be present and numeric.
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get(MODEL);
        Object objParent = map.get(PARENT);
        Object catcalogType = map.get("catcalogType");
        // 设置模型、目录类型、父级
        this.getModel().setValue(MODEL, objModel);
        this.getModel().setValue("catalogtype", catcalogType);
        this.getModel().setValue(PARENT, objParent);

        // 取当前节点最大序号
        int seq = getCurNodeSequence(map.get(MODEL).toString(), map.get(PARENT).toString());
        this.getModel().setValue(SEQUENCE, Integer.valueOf(seq));
        this.getView().setVisible(false, new String[] {MODEL});
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object parentNode = this.getModel().getValue(PARENT);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // For the root in EDIT status, the standard operation is cancelled for any operation
        // source, not only Save. The save, return and close then all happen inside saveRootNode.
        if (Objects.isNull(parentNode) && Objects.nonNull(status) && (status == OperationStatus.EDIT)) {
            this.getModel().setDataChanged(false);
            args.setCancel(true);
            saveRootNode();
            return;
        }

        if (args.getSource() instanceof Save) {
            // Every Save stamps status "C" before persisting. saveRootNode sets the same value for
            // the root.
            this.getModel().setValue("status", "C");
           
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Success requires passing validation and at least one saved primary key. Only the first
        // key is used.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        OperationStatus status = getView().getFormShowParameter().getStatus();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        String type = (String) getView().getFormShowParameter().getCustomParam("type");
        // Custom param "type" selects the log name: "add" gives CATALOG_CREATE, "edit" gives
        // CATALOG_EDIT, and anything else stays UNSUPPORTED.
        OperationName opName = OperationName.UNSUPPORTED;
        if ("add".equals(type)) {
            opName = OperationName.CATALOG_CREATE;
        } else if ("edit".equals(type)) {
            opName = OperationName.CATALOG_EDIT;
        }
        try {
            if (e.getSource() instanceof Save) {
                if (isSuccess && ids != null && !ids.isEmpty()) {
                    PermClassEntityHelper.saveDiscPermClass(this.getModel(), ENTITY_NAME, LongUtil.toLong(ids.get(0)), LongUtil.toLong(getModelId()), status, FIDMMODEL, this.getView().getFormShowParameter().getAppId());
                    this.getView().returnDataToParent(ids);
                    this.getView().close();
                    writeOpLog(OperationResult.SUCCESS, opName);
                } else {
                    writeOpLog(OperationResult.FAILURE, opName);
                }
            }
        } catch (Exception exception) {
            writeOpLog(OperationResult.FAILURE, opName);
            throw exception;
        }
    }

    /**
     * 保存根节点
     * 
     */
    private void saveRootNode() {
        // Loads the stored node by the form's id and copies over only instruction, status and
        // permclass. Other form fields, such as name or number, are not written.
        DynamicObject catalog =
            BusinessDataServiceHelper.loadSingleFromCache(this.getModel().getValue("id"), ENTITY_NAME);
        catalog.set("instruction", this.getModel().getValue("instruction"));
        catalog.set("status", "C");
        catalog.set("permclass", this.getModel().getValue("permclass"));
        SaveServiceHelper.save(new DynamicObject[] {catalog});
        // Unlike saveDiscPermClass in afterDoOperation, this call is given a fixed EDIT status and
        // no app id.
        PermClassEntityHelper.savePermClass(this.getModel(), ENTITY_NAME, LongUtil.toLong(this.getModel().getValue("id")), LongUtil.toLong(getModelId()), OperationStatus.EDIT, FIDMMODEL);

        // Returns the same shape as afterDoOperation: a list holding the single node id.
        List<Object> ids = new ArrayList<Object>(10);
        ids.add(this.getModel().getValue("id"));
        this.getView().returnDataToParent(ids);
        this.getView().close();
    }

    private int getCurNodeSequence(String modelId, String parentId) {
        // 取当前节点最大序号
        QFilter model = new QFilter(MODEL, "=", Long.valueOf(modelId));
        QFilter parent = new QFilter(PARENT, "=", Long.valueOf(parentId));
        QFilter[] filters = {model, parent};

        // Sorting by sequence descending makes the first row the current maximum among nodes with
        // the same model and parent.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), this.getCatalogEntity(), "sequence", filters, "sequence desc");
        if ((dcs != null) && (dcs.size() > 0)) {
            DynamicObject dyMaxSeq = (DynamicObject) dcs.iterator().next();
            String strSeq = dyMaxSeq.getString("sequence");
            // A blank stored sequence counts as 0, so the result is 1, the same as when no sibling
            // exists.
            int seq = strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq);
            return seq + 1;
        } else {
            return 1;
        }
    }


    private String getCatalogEntity() {
        return ENTITY_NAME;
    }

    /**
     * Returns the raw custom parameter. Most callers convert it with LongUtil.toLong, while
     * writeOpLog casts it to String, and any error there is caught and logged.
     */
    private Object getModelId() {
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        return map.get(MODEL);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();

        // The list rows and the tree beside them both get the same model filter, so neither can
        // show nodes of another model.
        if (PARENT.equals(key)) {// 父节点
            Long modelId = LongUtil.toLong(getModelId());
            // 设置父级过滤条件
            List<QFilter> filterList = new ArrayList<QFilter>(1);

            filterList.add(new QFilter(MODEL, "=", modelId));

            evt.setCustomQFilters(filterList);

            List<QFilter> filterList2 = new ArrayList<QFilter>(1);
            filterList2.add(new QFilter(MODEL, "=", modelId));
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            fsp.getTreeFilterParameter().setQFilters(filterList2);
        }
    }

    /**
     * 写操作日志
     */
    private void writeOpLog(OperationResult result, OperationName opName) {
        try {
            // A model id that resolves to no ModelInfo skips logging silently.
            Long modelId = Long.parseLong((String) this.getModelId());
            ModelInfo model = ModelAdapter.getModelInfo(modelId, false);
            if (model == null) {
                return;
            }

            Object number = this.getModel().getValue("number");
            // A null number is logged as an empty string. The format params are the model number,
            // then the catalog number.
            String catalogNumber = number != null ? number.toString() : "";

            AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.CHAPTEREPOSITORY).buildOpName(opName)
                .buildFormNumber("fidm_chapterepositorylist").buildAppId(this.getView())
                .buildFormatParams(new Object[] {model.getNumber(), catalogNumber}).buildOpResult(result);
            AnalysisOpLogHelper.writeOperationLog(logParam);
        } catch (Exception ex) {
            log.error("fidm log error", ex);
        }
    }

}
