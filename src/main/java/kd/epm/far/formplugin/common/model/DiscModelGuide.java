/*
 * Runs a wizard whose steps are the pages of the guidecontent tab and that registers a chosen
 * source system as a fidm_model record. On the first page the user picks where the model comes
 * from and which kind of existing system to use. The second page shows one of two bill lists,
 * filtered by the user's model permissions. Pressing Next there saves the selected row as a model,
 * together with an admin permission record, inside one transaction. On the last page Next only
 * offers to close the form. Next always runs processNext on the page being left before next()
 * moves on.
 */
package kd.epm.far.formplugin.common.model;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DiscModelService;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.Permission.UserTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;
import kd.epm.far.formplugin.common.util.ModelUtil;

public class DiscModelGuide extends AbstractBaseDMListPlugin implements ClickListener, IConfirmCallBack {
    /**
     * Keys of the wizard pages. processNext switches on all three, and next() compares the current
     * page with STEP1 to block the conversion path.
     */
    private static final String STEP1 = "tabpageap";
    private static final String STEP2 = "tabpageap1";
    private static final String STEP3 = "tabpageap2";

    private static final String NEXT = "btnnext";
    private static final String PRE = "btnprev";
    private static final String MODELFROM = "modelfrom";
    private static final String EXISTMODEL = "existmodel";

    /**
     * Two alternative source lists. Only one is visible at a time, and getActiveBillstap decides
     * which one supplies the selection on step two.
     */
    private static final String BCMBILLSTAP = "billlistap1";
    private static final String RPTBILLSTAP = "billlistap2";
    /**
     * Panels on the following page: step two shows INFOPAGE when modelfrom is "1" and EASYPAGE for
     * any other value.
     */
    private static final String EASYPAGE = "flexpanelap22";
    private static final String INFOPAGE = "flexpanelap3";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册事件监听
        this.addClickListeners(MODELFROM,EXISTMODEL,NEXT,PRE);
        // Both lists share setFilter, so the permission filter applied depends on the existmodel
        // value, not on which list asks for it.
        BillList bcmbillList = this.getControl(BCMBILLSTAP);
        bcmbillList.addSetFilterListener(this::setFilter);
        BillList epmbillList = this.getControl(RPTBILLSTAP);
        epmbillList.addSetFilterListener(this::setFilter);
        // 分页监听
        bcmbillList.addPagerClickListener(pagerClickEvent -> refreshBillList(BCMBILLSTAP,RPTBILLSTAP));
        epmbillList.addPagerClickListener(pagerClickEvent -> refreshBillList(RPTBILLSTAP,BCMBILLSTAP));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The wizardap control is disabled as soon as the form's data is created, and nothing in
        // this class enables it again.
        this.getView().setEnable(false,"wizardap");
    }

    /**
     * Returns the key of the page now shown in guidecontent, which processNext matches against
     * STEP1, STEP2 and STEP3.
     */
    private String getCurrentTab(){
        Tab tab = getView().getControl("guidecontent");
        return tab.getCurrentTab();
    }

    @Override
    public void click(EventObject evt) {
        // processNext works on the tab the user is leaving, before next() moves on. If it
        // throws, the guide stays on that tab.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case NEXT:
                this.processNext();
                this.next();
                break;
            case PRE:
                this.previous();
                break;
            default:
                break;
        }
    }

    private void processNext(){
        switch (this.getCurrentTab()){
            case STEP1:
                // modelfrom "1" means an existing system is used. For any other value step one
                // does nothing here, and next() then rejects the value "2".
                if ("1".equals(this.getModel().getValue("modelfrom"))){
                    // 已有模型
                    String modelType = (String)this.getModel().getValue(EXISTMODEL);
                    // existmodel "2" shows the second list and any other value the first.
                    // refreshBillList repeats the visibility switch and drops any earlier
                    // selection.
                    if ("2".equals(modelType)){
                        this.getView().setVisible(true,RPTBILLSTAP);
                        this.getView().setVisible(false,BCMBILLSTAP);
                        this.refreshBillList(RPTBILLSTAP,BCMBILLSTAP);
                    }else {
                        this.getView().setVisible(false,RPTBILLSTAP);
                        this.getView().setVisible(true,BCMBILLSTAP);
                        this.refreshBillList(BCMBILLSTAP,RPTBILLSTAP);
                    }
                }
                break;
            case STEP2:
                // 体系生成
                BillList billList = this.getActiveBillstap();
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Step two cannot be left without a selected row. The exception keeps the wizard
                // on this page.
                if (selectedRows.size() == 0){
                    throw new KDBizException(ResManager.loadKDString("请选择体系。","DiscModelGuide_1", "epm-far-formplugin", new Object[0]));
                }
                // Only the first selected row is used, even when several are selected. Just id,
                // shownumber and name are loaded, the fields saveDMModel reads.
                DynamicObject sourceobj = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0],billList.getEntityType().getName(),"id,shownumber,name");
                // The save comes before the panel toggle below, so a failed save leaves both
                // panels as they were.
                this.saveDMModel(sourceobj);
                if ("1".equals(this.getModel().getValue(MODELFROM))){
                    this.getView().setVisible(Boolean.FALSE, EASYPAGE);
                    this.getView().setVisible(Boolean.TRUE, INFOPAGE);
                }else {
                    this.getView().setVisible(Boolean.TRUE, EASYPAGE);
                    this.getView().setVisible(Boolean.FALSE, INFOPAGE);
                }
                break;
            case STEP3:
                break;
            default:
                break;
        }
    }

    /**
     * 保存模型
     *
     * @param model FIDM模型
     */
    public void saveModel(DynamicObject model, boolean needInitModule) {
        // Saving the model and its admin permission share one transaction. On any failure the
        // transaction is marked for rollback and a FAILURE log is written. The original exception
        // then goes only to the error log, replaced by a business exception with a fixed message.
        try (TXHandle tx = TX.required()) {
            AnalysisOpLogParam logParam = getLogParam(model);
            try {
                SaveServiceHelper.save(new DynamicObject[]{model});
                // For a new record this id is the source system's id, set in saveDMModel.
                this.saveModelAdmin(model.getLong("id"));
                AnalysisOpLogHelper.writeOperationLog(logParam.buildOpResult(OperationResult.SUCCESS));
            } catch (Exception e) {
                tx.markRollback();
                log.error("create model failed : " + e.getMessage(), e);
                AnalysisOpLogHelper.writeOperationLog(logParam.buildOpResult(OperationResult.FAILURE));
                throw new KDBizException(ResManager.loadKDString("创建体系失败。", "DiscModelGuide_6", "epm-far-formplugin", new Object[0]));
            }
        }
        // 准备基础数据
        DiscModelService.createPrepareData(model.getLong("id"),this.getView().getFormShowParameter().getAppId());
    }

    /**
     * 体系管理员权限
     *
     * @param id
     */
    private void saveModelAdmin(Long id) {
        // Grants the current user rights on the new model: one bcm_modelperm header for this app,
        // holding exactly one entry of user type that points at the current user id.
        RequestContext context = RequestContext.get();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number,name",
                new QFilter("id", "=", context.getCurrUserId()).toArray());
        DynamicObject modelPerm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        modelPerm.set("id", DBServiceHelper.genGlobalLongId());
        modelPerm.set("fidmmodel", id);
        modelPerm.set("createtime", TimeServiceHelper.now());
        modelPerm.set("modifytime", TimeServiceHelper.now());
        modelPerm.set("creator", context.getCurrUserId());
        modelPerm.set("modifier", context.getCurrUserId());
        // Uses the name from the cached bos_user record, and falls back to the request context's
        // user name when no record is found.
        modelPerm.set("username", null != user ? user.get("name") : context.getUserName());
        String appid = this.getView().getFormShowParameter().getAppId();
        modelPerm.set("app", appid);
        DynamicObjectCollection permEntrys = modelPerm.getDynamicObjectCollection("modelpermentry");
        DynamicObject permEntryItem = new DynamicObject(permEntrys.getDynamicObjectType());
        permEntryItem.set("id", DBServiceHelper.genGlobalLongId());
        permEntryItem.set("seq", 1);
        permEntryItem.set("etype", UserTypeEnum.USER.getName());
        permEntryItem.set("eusers", context.getCurrUserId());
        permEntrys.add(permEntryItem);
        SaveServiceHelper.save(new DynamicObject[]{modelPerm});
    }

    /**
     * 刷新列表
     */
    private  void  refreshBillList(String activebill,String noshowbill){
        // Adds setFilter to the list again on every call, then reloads it with the filter for the
        // current existmodel. clearSelection drops any row picked earlier, so the user must pick
        // again after each switch or page change.
        BillList billList = this.getControl(activebill);
        billList.addSetFilterListener(this::setFilter);
        billList.getRealCount();
        billList.refresh();
        billList.clearSelection();
        this.getView().setVisible(Boolean.TRUE, activebill);
        this.getView().setVisible(Boolean.FALSE, noshowbill);
    }

    /**
     * 获取被选中页签
     */
    private BillList  getActiveBillstap(){
        // Step two reads the selection from the list chosen here: the second list for the EB type,
        // the first for any other value.
        String modelType = (String)this.getModel().getValue(EXISTMODEL);
        if (DisModelTypeEnum.EB.getType().equals(modelType)){
            return this.getControl(RPTBILLSTAP);
        }else {
            return this.getControl(BCMBILLSTAP);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change-set entry is read, so the new value is that of the first changed
        // row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key){
            case MODELFROM:
                // The STEP2 page title follows modelfrom. "1" labels it as an existing model; any
                // other value labels it as a simple model and switches to the second list.
                TabPage tab = this.getControl("tabpageap1");
                if ("1".equals(newValue)) {
                    tab.setText(new LocaleString(ResManager.loadKDString("已有模型", "DiscModelGuide_3", "epm-far-formplugin", new Object[0])));
                }else {
                    // 简易模型
                    tab.setText(new LocaleString(ResManager.loadKDString("简易模型", "DiscModelGuide_4", "epm-far-formplugin", new Object[0])));
                    this.getView().setVisible(false,BCMBILLSTAP);
                    this.getView().setVisible(true,RPTBILLSTAP);
                }
                break;
            case EXISTMODEL:
                // refreshBillList runs after the two setVisible calls and sets the final state.
                // With EB the second list ends up shown; with any other value the first list does.
                if (DisModelTypeEnum.EB.getType().equals(newValue)){
                    // 预算体系
                    this.getView().setVisible(false,RPTBILLSTAP);
                    this.getView().setVisible(true,BCMBILLSTAP);
                    this.refreshBillList(RPTBILLSTAP,BCMBILLSTAP);
                }else {
                    // 合并系统
                    this.getView().setVisible(false,RPTBILLSTAP);
                    this.getView().setVisible(true,BCMBILLSTAP);
                    this.refreshBillList(BCMBILLSTAP,RPTBILLSTAP);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The same filter logic serves both lists. EB gets the budget permission filter and RPT
        // the report filter. Any other value, including null, gets the consolidation filter.
        if (DisModelTypeEnum.EB.getType().equals(this.getModel().getValue(EXISTMODEL))){
            // 预算体系
            this.changeEBFilter(e);
        }else if (DisModelTypeEnum.RPT.getType().equals(this.getModel().getValue(EXISTMODEL))){
            // 报表体系
            this.changeRPTFilter(e);
        }else {
            // 合并体系
            this.changeCMFilter(e);
        }
    }

    /**
     * Looks up a fidm_model by the source's shownumber. If none exists, a new one reuses the
     * source id and records this app as apptype: "2" for FAR, "1" otherwise. If one exists from
     * the other app, it is changed to "3". Example: a record saved under FAR has "2"; picking the
     * same system from the other app gives "1", so the record becomes "3". Any later attempt from
     * either app throws.
     */
    private void saveDMModel(DynamicObject source) {
        String number = source.getString("shownumber");
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        String apptype = app == ApplicationTypeEnum.FAR ? "2" : "1";
        // 模型
        QFilter qf = new QFilter("number", "=", number);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("fidm_model",
                String.join(",", EntityMetadataCache.getDataEntityType("fidm_model").getAllFields().keySet()), qf.toArray());
        if (Objects.isNull(obj)) {
            DynamicObject dmmodel = BusinessDataServiceHelper.newDynamicObject("fidm_model");
            dmmodel.set("id", source.getLong("id"));
            dmmodel.set("number", number);
            dmmodel.set("name", source.getString("name"));
            dmmodel.set("creator", this.getUserId());
            dmmodel.set("createtime", TimeServiceHelper.now());
            // Status starts as "0" and becomes "1" only when the app is FAR.
            dmmodel.set("status", "0");
            if (Objects.equals(app, ApplicationTypeEnum.FAR)) {
                dmmodel.set("status", "1");
            }
            dmmodel.set("modeltype",this.getModel().getValue(EXISTMODEL));
            // Both branches store the source id in model; only modelsourcetype differs, epm_model
            // for EB and bcm_model for every other type.
            if (DisModelTypeEnum.EB.getType().equals(dmmodel.getString("modeltype"))){
                // 预算体系
                dmmodel.set("modelsourcetype","epm_model");
                dmmodel.set("model",source.getLong("id"));
            }else {
                // 合并体系
                dmmodel.set("modelsourcetype","bcm_model");
                dmmodel.set("model",source.getLong("id"));
            }
            dmmodel.set("apptype", apptype);
            this.saveModel(dmmodel,true);
        } else {
            // Refuses the save when apptype "3" is already set or when it equals this app's value,
            // writing a FAILURE log entry first.
            if (Objects.equals(obj.getString("apptype"), "3") || Objects.equals(apptype, obj.getString("apptype"))) {
                //提示用户只能集成一次
                AnalysisOpLogParam logParam = getLogParam(obj).buildOpResult(OperationResult.FAILURE);
                AnalysisOpLogHelper.writeOperationLog(logParam);
                throw new KDBizException(ResManager.loadKDString("您选择的体系已经存在，同一个体系只能关联生成一次。", "DiscModelGuide_9", "epm-far-formplugin", new Object[0]));
            }
            obj.set("apptype", "3");
            this.saveModel(obj,true);
        }
    }

    /**
     * 搜索合并体系
     *
     */
    private void changeCMFilter(SetFilterEvent e) {
        e.getQFilters().add(MemberPermHelper.getModelPermFilter("id", "bcm_modelperm_manager", ApplicationTypeEnum.CM));
    }

    /**
     * 搜索报表体系
     *
     */
    private void changeRPTFilter(SetFilterEvent e) {
        // Besides the permission filter, report systems whose reporttype equals the CM index are
        // left out.
        e.getQFilters().add(MemberPermHelper.getModelPermFilter("id", "bcm_modelperm_manager", ApplicationTypeEnum.RPT));
        e.getQFilters().add(new QFilter("reporttype", "!=", ApplicationTypeEnum.CM.index));
    }

    /**
     * 搜索预算体系
     *
     */
    private void changeEBFilter(SetFilterEvent e) {
        e.getQFilters().add(MemberPermHelper.getModelPermFilter("id", "epm_modelperm", ApplicationTypeEnum.BGMD));
    }

    /**
     * Moves guidecontent to the page after the current one. On the last page it asks whether to
     * leave, using the callback id exitGuideCallBack. On STEP1 with modelfrom "2" it throws
     * instead of moving. The last-page check comes first, so i + 1 is a valid index whenever a
     * match is found.
     */
    private void next(){
        Tab tab = this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            if (currentTab.equals(tab.getItems().get(tab.getItems().size() - 1).getKey())){
                this.getView().showConfirm(ResManager.loadKDString("向导已完成，是否退出本页?","DiscModelGuide_8", "epm-far-formplugin",new Object[0]), MessageBoxOptions.YesNo,new ConfirmCallBackListener("exitGuideCallBack"));
                break;
            }
            if (STEP1.equals(currentTab) && "2".equals(this.getModel().getValue(MODELFROM))){
                // 基础数据 选择转换时，暂时不可用
                throw new KDBizException(ResManager.loadKDString("该功能目前不支持，敬请期待。","DiscModelGuide_5", "epm-far-formplugin",new Object[0]));
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(tab.getItems().get(i + 1).getKey());
                break;
            }
        }
    }

    /**
     * Nothing happens on the first page. On any other page the match is never at index 0, so i - 1
     * stays in range.
     */
    private void previous(){
        Tab tab = this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            if (currentTab.equals(tab.getItems().get(0).getKey())){
                break;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(tab.getItems().get(i - 1).getKey());
                break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Closes the form only for the exit confirmation and only on Yes; No leaves the wizard on
        // its last page.
        if ("exitGuideCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())){
            this.getView().close();
        }
    }

    /**
     * Builds the create-model log entry used on both success and failure paths, with the model
     * number as format parameter. Callers add the result.
     */
    private  AnalysisOpLogParam getLogParam(DynamicObject model){
        return new AnalysisOpLogParam()
                .buildOpCategory(OperationCategory.MODEL)
                .buildOpName(OperationName.CREATE_MODEL)
                .buildFormNumber(this.getView())
                .buildAppId(this.getView())
                .buildFormatParams(model.getString("number"));
    }
}
