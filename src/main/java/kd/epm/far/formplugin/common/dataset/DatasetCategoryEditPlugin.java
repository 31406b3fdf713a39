/*
 * Backs the edit form for a dataset category: it filters the permission-class field by the model
 * passed in the "dmmodel" custom parameter, pre-fills parent, model and the next sibling sequence
 * for new records, and checks the number before a save. Before a save in "add" mode it rejects a
 * number already used in the same model, then it checks the number's characters. After a save it
 * builds an operation log whose name follows the "operate" custom parameter. On success it stores
 * the permission class, returns the saved ids to the parent and closes; on failure it logs and
 * leaves the form open.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.epm.far.formplugin.common.base.plugin.AbstractCategoryPlugin;

public class DatasetCategoryEditPlugin extends AbstractCategoryPlugin {

    protected static WatchLogger logger=BcmLogFactory.getWatchLogInstance(DatasetCategoryEditPlugin.class);
    private static final String DMMODEL="dmmodel";
    private static final String FIDMMODEL="fidmmodel";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        Long modelId=(Long) getView().getFormShowParameter().getCustomParam(DMMODEL);
        // The filter's model field key depends on the app type: "model" for the CM app and
        // "fidmmodel" for all others, including FAR, which getAppType returns when the app id is
        // empty.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), LongUtil.toLong(modelId)
                , ApplicationTypeEnum.CM == getAppType() ? "model" : FIDMMODEL, getView().getFormShowParameter().getAppId());
    }

    @Override
    public void afterLoadData(EventObject e){
        // An existing category keeps its number and parent; the changed flag is reset afterwards
        // so the load itself is not counted as an edit.
        getView().setEnable(Boolean.FALSE,"number","parent");
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        Map<String,Object> listParam = this.getView().getFormShowParameter().getCustomParams();
        // Defaults apply only to a new record opened with a non-empty custom parameter map;
        // otherwise the form keeps whatever the superclass created.
        if(OperationStatus.ADDNEW.equals(operationStatus) && Objects.nonNull(listParam) && listParam.size() > 0){

            Object parentId = listParam.get("parentid");

            // The parent comes from the node chosen in the list and is then locked.
            this.getModel().setValue("parent",parentId);
            this.getView().setEnable(Boolean.FALSE,"parent");
            //赋值模型
            Object dmModel = listParam.get(DMMODEL);
            if(Objects.nonNull(dmModel)){
                this.getModel().setValue("model",dmModel);
            }
            //设置同级别分类的序号
            int seq = getCurNodeSequence((Long) dmModel,(Long) parentId);
            this.getModel().setValue("sequence",seq);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            Object number = this.getModel().getValue("number");

            String operate=(String)this.getView().getFormShowParameter().getCustomParam("operate");
            // The duplicate check runs only for "add" because number is disabled on loaded records
            // and cannot change in "modify".
            if ("add".equals(operate)) {
                Long modelId = (Long) getView().getFormShowParameter().getCustomParam(DMMODEL);
                boolean existNumber =
                        QueryServiceHelper.exists("far_datasetcategory", new QFilter[] { new QFilter("number", "=",(String) number).and("model", "=", modelId) });
                if (existNumber) {
                    this.getView().showTipNotification(ResManager.loadKDString("编码已存在。","MyAnalysisListPlugin_18","epm-far-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            // The format check runs after the duplicate check and also in "modify"; each failure
            // shows its tip and cancels the save.
            if(!isValidNumber((String)number)){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "编码只可包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不可以小数点、半角横线和下划线开头，小数点不可连续。","MyAnalysisListPlugin_16","epm-far-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Valid examples are "a.b-1" and "A_2"; "a..b", ".a", "-a" and "_a" are rejected, as is any
     * space or non-ASCII letter.
     */
    private boolean isValidNumber(String number){
        Pattern patternNumber=Pattern.compile("^(?!_)[-a-zA-Z0-9._]+$");
        Matcher matcherNumber=patternNumber.matcher(number);
        return  matcherNumber.matches() && !number.contains("..") && !number.startsWith(".") && !number.startsWith("-");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // Success needs both a passed validation and at least one saved primary key, checked
        // below.
        boolean isSuccess=e.getOperationResult().getValidateResult().isSuccess();
        OperationStatus status=this.getView().getFormShowParameter().getStatus();
        List<Object> ids=e.getOperationResult().getSuccessPkIds();

        if(e.getSource() instanceof Save) {
            // Built before the branch so success and failure both write a log; an "operate" value
            // other than "add" or "modify" leaves the operation name unset.
            AnalysisOpLogParam logParam = getSingleLogParam();

            String operate=(String)this.getView().getFormShowParameter().getCustomParam("operate");
            if ("add".equals(operate))
            {
                logParam.buildOpName(OperationName.ADD_DATASET_CATALOG);
            }
            else if ("modify".equals(operate))
            {
                logParam.buildOpName(OperationName.MODIFY_DATASET_CATALOG);
            }
            if (isSuccess && ids != null && !ids.isEmpty()){
                String appId=getView().getFormShowParameter().getAppId();
                final Long modelId =(Long) getView().getFormShowParameter().getCustomParam(DMMODEL);
                // Only the first saved id is used, and this runs after the save because the
                // permission class is stored against the new primary key.
                PermClassEntityHelper.saveDiscPermClass(this.getModel(),"far_datasetcategory", LongUtil.toLong(ids.get(0)),modelId,status,"fidmmodel",appId);
                logParam.buildOpResult(OperationResult.SUCCESS);
                AnalysisOpLogHelper.writeOperationLog(logParam);
                // The saved ids go back to the list before the form closes.
                this.getView().returnDataToParent(ids);
                this.getView().close();
            }
            else {
                logParam.buildOpResult(OperationResult.FAILURE);
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
        }
    }

    /**
     * Sorting by sequence descending makes the first row the largest sibling sequence; an empty
     * value counts as 0 and no siblings gives 1.
     */
    private int getCurNodeSequence(Long modelId, Long parentId){
        QFilter model = new QFilter("model", "=", modelId);
        QFilter parent = new QFilter("parent", "=", parentId);
        QFilter[] filters = new QFilter[] { model, parent };
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                "far_datasetcategory", "sequence", filters, "sequence desc");
        if(dcs != null && dcs.size() > 0){
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString("sequence");
            return (strSeq.isEmpty()?0:Integer.parseInt(strSeq)) + 1;
        }else{
            return 1;
        }
    }

    /**
     * Reads the "model" field as a DynamicObject, so it must already be set; the log's format
     * parameters are the model number followed by the category number.
     */
    private AnalysisOpLogParam getSingleLogParam()
    {
        DynamicObject model = (DynamicObject)getModel().getValue("model");
        String numberField = "number";
        String categoryNumber = (String)getModel().getValue("number");
        String modelNumber = model.getString(numberField);
        return new AnalysisOpLogParam()
                .buildOpCategory(OperationCategory.DATASETCATEGORY)
                .buildFormNumber("far_datasetcategory")
                .buildAppId(getView())
                .buildFormatParams(new Object[] { modelNumber, categoryNumber });
    }

    public ApplicationTypeEnum getAppType(){
        String bizAppId = getView().getFormShowParameter().getAppId();
        // An empty app id falls back to FAR; otherwise the enum is looked up by the app id as its
        // number.
        return StringUtils.isEmpty(bizAppId) ? ApplicationTypeEnum.FAR : ApplicationTypeEnum
                .getEnumByNumber(bizAppId);
    }

}
