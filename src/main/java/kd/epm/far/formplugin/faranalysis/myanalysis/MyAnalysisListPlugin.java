/*
 * Drives a list page of "my analysis" records that sits beside a catalog tree. Changing the model
 * field builds the catalog root and the tree again. The tree node and check box narrow the list
 * query in setFilter, where a permission map also hides ids. Row clicks switch the toolbar on or
 * off from read-only permissions. A delete first passes two existence checks in beforeDoOperation.
 * cancelDeleteOperation then stores each row's number and name under the page cache key
 * "deletedRows", which afterDoOperation reads back to write the operation log. Shared state lives
 * in page cache keys such as focusnodeid, treelist, treenodeperm, analysisperm and dmmodelid.
 */
package kd.epm.far.formplugin.faranalysis.myanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.far.utils.MyAnalysisService;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

public class MyAnalysisListPlugin extends AbstractAnalysisTreePlugin implements ListRowClickListener{

    /**
     * Key of the list control; every selection, refresh and hyperlink method looks it up by this
     * key.
     */
    private static final String BILL_LIST_AP = "billlistap";
    private static final String FOCUS_NODE_ID = "focusnodeid";
    private static final String TREE_CHECK_BOX = "treecheckbox";
    /**
     * Entity used for loading rows, for the permission map lookups and as the log target.
     */
    private static final String ENTITY_NAME = "far_myanalysis";
    private static final String CATALOG_ENTITY_NAME = "far_myanalysiscatalog";
    private static final String CTL_MODEL = "modelbd";
    private static final String ANALYSISPERM = "analysisperm";
    /**
     * Action id tying the base info dialog opened in openBaseInfo to the branch in closedCallBack.
     */
    private static final String ANALYSIS_BASEINFO_CLOSED = "analysis_baseinfo_closed";




    /**
     * Registers three list hooks: setCatalogText renames the root catalog before rows are
     * packaged, hyperLinkClick opens the analysis view, and this plugin gets row clicks through
     * listRowClick.
     */
    @Override
    public void initialize(){
        super.initialize();

        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.addBeforePackageDataListener(this::setCatalogText);//字段转换，在呈现在界面前取钩子处理
        billList.addHyperClickListener(this::hyperLinkClick);
        billList.addListRowClickListener(this);

    }



    /**
     * Same localized label that setCatalogText puts in place of "root", so the tree root and the
     * list's catalog column read alike.
     */
    @Override
    protected String getRootName(){
        return ResManager.loadKDString("我的分析", "MyAnalysisListPlugin_11", "epm-far-formplugin", new Object[0]);
    }

    @Override
    protected QFilter getCatalogTypeQFilter(){
        // 不按分类类型过滤
        return null;
    }

    @Override
    protected String getSelectFields(){
        return "id,name,number,parent";
    }


    /**
     * With no model the tip is shown and super is skipped, so no defaults are filled. A null or 0
     * user selection stops after the defaults. Otherwise the model field is set and the id is
     * cached as a string. The catalog root for that model is made sure to exist, and the list is
     * queried again.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        ModelInfo model = getDiscModel();
        if(model == null){
            this.getView().showTipNotification(
                ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin",
                    new Object[] {}));
            return;
        }
        super.afterCreateNewData(e);// 新增默认填写默认值的逻辑
        Long modelId = getUserSelect();
        if(modelId == null || modelId == 0){
            return;
        }else {
            this.getModel().setValue(this.getModelSign(), modelId);
            getPageCache().put("dmmodelid", modelId.toString());
            addCatalogRoot(modelId);
            refreshBillList();
        }
    }


    /**
     * Work after the super call runs only when validator() passes. The check box matters because
     * setFilter reads it to decide whether child catalogs are included.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        //判断权限是否有值，如果没有值则进行一次权限刷新
        if(!validator()){
            return;
        }
        String key = e.getProperty().getName();

        if(key.equals(TREE_CHECK_BOX)){
            refreshBillList();
        }else if(key.equals(CTL_MODEL)){
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();

            // A cleared model or a reselect of the same primary key leaves the tree and list as
            // they are. For example, switching from model 7 back to 7 does nothing, while 7 to 8
            // rebuilds everything.
            if(newValue == null){
                return;
            }else if((newValue != null) && (oldValue != null) && (newValue.getPkValue().equals(oldValue.getPkValue()))){
                return;
            }
            addCatalogRoot(newValue.getLong("id"));
            TreeView tree = this.getControl("catalog");
            // All nodes are removed before initTree so nodes of the previous model do not stay
            // mixed into the new tree.
            tree.deleteAllNodes();
            initTree();
            refreshBillList();
        }
    }


    /**
     * Sets the toolbar state from the selection. With rows selected, catalog read-only status is
     * checked first, then per-analysis read-only ids. With nothing selected, the state follows the
     * cached treenodeperm flag.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt){
        super.listRowClick(evt);
        //点击列表明细判断无权限
        BillList billList = (BillList)this.getView().getControl(BILL_LIST_AP);
        if (billList.getSelectedRows().size() > 0){
            // Loads only id and catalog of each selected analysis to gather the distinct catalog
            // ids for the read-only check.
            Object[] selectNodeIds =  (Object[])billList.getSelectedRows().getPrimaryKeyValues();
            String myAnalysisSelectField = "id,catalog";
            QFBuilder moduleFilter = new QFBuilder();
            moduleFilter.add("id", "in", selectNodeIds);
            DynamicObject[] modules = BusinessDataServiceHelper.load(ENTITY_NAME ,myAnalysisSelectField, moduleFilter.toArray());
            Set<String> cataLogIds = new HashSet<>(modules.length);
            for(DynamicObject module: modules){
                String cataLogId = module.getString("catalog.id");
                cataLogIds.add(cataLogId);
            }
            boolean isCatalogOnlyRead = isNodeReadOnly(cataLogIds);
            if(false == isCatalogOnlyRead){
                //权限info信息
                List<Long> readOnlyPerms = new ArrayList<>();
                // Entry "2" of the permission map lists analysis ids whose presence disables the
                // buttons; entry "1" is used elsewhere to hide rows.
                readOnlyPerms.addAll((List<Long>) PermClassEntityHelper.getDiscPermissionMap(ENTITY_NAME, this.getModelId(),
                    this.getUserId(), this.getView().getFormShowParameter().getAppId()).get("2"));

                //菜单按钮重置为可用
                controlButtonEnable(Boolean.TRUE);
                for(DynamicObject module: modules){
                    Long moduleId = module.getLong("id");
                    if(readOnlyPerms.contains(moduleId)){
                        //如果是只读则禁用
                        controlButtonEnable(Boolean.FALSE);
                        return;
                    }
                }
            }else{
                controlButtonEnable(Boolean.FALSE);
            }
        }else if(billList.getSelectedRows().size() == 0 && StringUtils.equals("true", getPageCache().get("treenodeperm"))){
            controlButtonEnable(Boolean.FALSE);
        }else if(billList.getSelectedRows().size() == 0){
            controlButtonEnable(Boolean.TRUE);
        }
    }

    /**
     * 体系下新增我的分析组织树
     *
     * @param dmModelId 体系id
     */
    private void addCatalogRoot(Long dmModelId){
        // The tree is reloaded only when the service call returns false.
        boolean exists = MyAnalysisService.createMyAnalysisCatalogRoot(dmModelId);
        if(!exists){
            refrushTree();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        if(args.getSource() instanceof Delete){
            // 检查删除的数据是否存在
            if (this.checkExistData()) {
                args.setCancel(true);
                return;
            }
            // 判断被删除的分析在后端是否已经别删除了，如果删除了就不允许删除
            if(this.cancelDeleteOperation()){
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if(args.getSource() instanceof Delete) {
            // 删除日志
            final String jsonString = getView().getPageCache().get("deletedRows");
            // The anonymous subclass keeps the generic type, so fastjson parses the cached string
            // as a list of Object arrays.
            final TypeReference<List<Object[]>> typeReference = new TypeReference<List<Object[]>>() {};
            final List<Object[]> deletedRows = JSON.parseObject(jsonString, typeReference);
            if(args.getOperationResult().isSuccess()) {
                batchWriteOpLog(OperationResult.SUCCESS, deletedRows);
            } else {
                batchWriteOpLog(OperationResult.FAILURE, deletedRows);
            }
        }
    }

    /**
     * 判断列表中所选数据在后端数据库里是否已被删除
     * @return 需要取消删除操作则返回true
     */
    private boolean cancelDeleteOperation() {
        BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
        final Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
        // 如果选择的个数和数据库里取到的分析个数不一致，则需要取消删除操作
        final DynamicObject[] collection = BusinessDataServiceHelper.load(selectedIds, billList.getEntityType());
        if(selectedIds.length != collection.length) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据行中有数据已删除，请刷新列表数据后再操作。", "MyAnalysisListPlugin_17", "epm-far-formplugin", new Object[0]));
            return true;
        }else {
            final List<Object[]> formatParams= Lists.newArrayListWithCapacity(collection.length);
            for (DynamicObject dynamicObject : collection) {
                formatParams.add(new Object[]{dynamicObject.getString("number"),
                        dynamicObject.getString("name")});
            }
            getView().getPageCache().put("deletedRows", JSON.toJSONString(formatParams));
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);

        String key = evt.getItemKey();
        switch(key) {
            case "bar_refresh":
                refreshBillList();
                refrushTree();
                break;
            case "tblrefresh":
                //刷新权限信息
                refreshPermCache();
                refrushTree();
                refreshBillList();
                break;
            case "btn_addmyanalysis":
                break;
            case "btn_baseinfor":
                if (checkExistData()) {
                    return;
                }
                this.openBaseInfo();
                break;
            case "bar_preview":
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt){
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // 编辑我的分析基本信息后执行数据刷新操作
        if (ANALYSIS_BASEINFO_CLOSED.equals(actionId) && Objects.nonNull(returnData)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "MyAnalysisListPlugin_12", "epm-far-formplugin", new Object[0]));
            // 刷新列表数据
            refreshBillList();
        }
    }

    /**
     * Needs exactly one selected row. It opens a modal form with the model id, the cached
     * analysisperm value and the analysis id, and its close callback returns to closedCallBack.
     */
    public void openBaseInfo() {
        // 获取选中的分析
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        if(billList.getSelectedRows().size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "MyAnalysisListPlugin_5", "epm-far-formplugin", new Object[] {}));
            return;
        }

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        //判断如果多选就提示请勿多选
        if(selectedRows.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("请勿多选。", "MyAnalysisListPlugin_13", "epm-far-formplugin", new Object[] {}));
            return;
        }
        // 基本信息页面打开
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, ANALYSIS_BASEINFO_CLOSED));
        fsp.setCaption(ResManager.loadKDString("基本信息", "MyAnalysisListPlugin_14", "epm-far-formplugin", new Object[0]));
        fsp.setFormId("far_myanalysis_baseinfo");
        fsp.setCustomParam("modelId", this.getModelId());
        fsp.setCustomParam(ANALYSISPERM, getPageCache().get(ANALYSISPERM));

        // The cast assumes list primary keys are Long values.
        Long rportId = (Long)billList.getSelectedRows().get(0).getPrimaryKeyValue();
        fsp.setCustomParam("analysis_id", rportId);
        this.getView().showForm(fsp);
    }


    /**
     * 检查列表选中的数据是否存在
     * @return 未选中或已被删除则返回true
     */
    private boolean checkExistData() {
        BillList billList = this.getControl(BILL_LIST_AP);
        if (billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "MyAnalysisListPlugin_5", "epm-far-formplugin", new Object[] {}));
            return true;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(), ENTITY_NAME);
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "ThemeAnalysisListPlugin_3", "epm-far-formplugin", new Object[] {}));
            return true;
        }
        return false;
    }


    /**
     * Handles only the number column. The page id joins the analysis id, the view form id and the
     * main page id, so each analysis opens at most one view tab per main page. For example, id
     * 1001 under main page p1 gives "1001far_myanalysisviewp1". An open tab is activated;
     * otherwise the record is loaded from cache and a new main tab is opened.
     */
    private void hyperLinkClick(HyperLinkClickEvent arg){
        if (this.checkExistData()) {
            return;
        }
        if(arg.getFieldName().equals("number")){//hyperlink clicked in which column
            ListSelectedRow currentRow = ((BillListHyperLinkClickEvent)arg).getCurrentRow();
            Long myAnalysisId = (Long)currentRow.getPrimaryKeyValue();
            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            // 预览分析页只唯一打开一个
            String pageId;
            if (mainPageView != null) {
                pageId = myAnalysisId + "far_myanalysisview" + mainPageView.getPageId();
            } else {
                // 调试用
                pageId = myAnalysisId + "far_myanalysisview" + "JustForTest";
            }
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                // 跳转到已打开的唯一的 myanalysisview 页
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                Map<String, Object> customParams = new HashMap<>(8);
                DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(myAnalysisId, ENTITY_NAME,
                        "id, name, number");
                customParams.put("myAnalysisId", templateDy.get("id"));
                customParams.put("number", templateDy.getString("number"));
                customParams.put("fileName", templateDy.getString("name"));
                customParams.put("appId", this.getBizAppId());
                customParams.put("dmmodelid", getDMModelId());
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("far_myanalysisview");
                formShowParameter.setCustomParams(customParams);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCaption(templateDy.getString("name"));
                formShowParameter.setPageId(pageId);
                // When there is no parent view, no form is opened.
                if (parentView != null) {
                    parentView.showForm(formShowParameter);
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }

    /**
     * Rows whose catalog is named "root", in any letter case, show the localized root label
     * instead; row types without a catalog property are skipped.
     */
    private void setCatalogText(final BeforePackageDataEvent e){
        String catalogText = ResManager.loadKDString("我的分析", "MyAnalysisListPlugin_11", "epm-far-formplugin", new Object[0]);
        for(final DynamicObject object : e.getPageData()){
            if(object.getDataEntityType().getProperties().contains("catalog")
               && "root".equalsIgnoreCase(object.getString("catalog.name"))){
                object.set("catalog.name", catalogText);
            }
        }
    }

    @Override
    public String getBizEntityNumber(){
        return this.ENTITY_NAME;
    }

    @Override
    protected String getEntryEntity(){
        return this.ENTITY_NAME;
    }

    /**
     * Selection is cleared before the refresh so stale ids do not drive button state or operations
     * on the reloaded rows.
     */
    @Override
    protected void refreshBillList(){
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        // 列表过滤
        QFilter filter = new QFilter("model", "=", this.getDiscModelId());
        // 分类过滤
        getCatalogQFilter(filter);
        addPermClassFilter(filter);
        e.setCustomQFilters(Collections.singletonList(filter));
        e.setOrderBy("sequence asc,number asc");

    }

    /**
     * Ids listed under entry "1" of the permission map are excluded from the list.
     */
    private void addPermClassFilter(QFilter filter){
        // 添加可见过滤条件
        Set<Long> noPermId = new HashSet<>(16);
        // 权限过滤
        noPermId.addAll((List<Long>)PermClassEntityHelper.getDiscPermissionMap(getEntryEntity(), this.getModelId(),
                this.getUserId(), this.getView().getFormShowParameter().getAppId()).get("1"));
        filter.and(new QFilter("id", "not in", noPermId));
    }

    /**
     * 分类过滤，分类和树形选择一致
     *
     * @param filter
     */
    private void getCatalogQFilter(final QFilter filter){
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        if(nodeId != null){
            QFilter qFilter1 =
                new QFilter("catalog", "=", LongUtil.toLong(nodeId));
            boolean isallchild = Boolean.parseBoolean(getModel().getValue(TREE_CHECK_BOX).toString());
            if(isallchild){//包含子级
               List<Map<String, String>> treeList =
                   (List)SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
                List<String> list = new ArrayList<>(16);
                queryAllChildNodeList(nodeId, treeList, list);
                if(list.size() > 0){
                    qFilter1.or("catalog", "in", LongUtil.toLongList(list));
                }
            }
            filter.and(qFilter1);
        }
    }


    /**
     * 校验操作权限   只读权限时，不能修改、新增、删除、上移、下移
     * @param opkey 操作权限标识符
     */
    @Override
    public void checkPerm(String opkey){
        if((opkey.equals("btn_addnew") || opkey.equals("btn_modify")
            || opkey.equals("btn_delete") || opkey.equals("btn_up")
            || opkey.equals("btn_down"))
           && StringUtils.equals(getPageCache().get("treenodeperm"), "true")){
            throw new KDBizException(ResManager.loadKDString("当前分析分类您仅有“只读”权限，不能进行此操作。", "MyAnalysisListPlugin_15", "epm-far-formplugin",new Object[0]));
        }else{
            super.checkPerm(opkey);
        }
    }

    @Override
    protected String getCatalogEntryEntity() {
        return CATALOG_ENTITY_NAME;
    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(true);
    }

    /**
     * Re-enables the delete button and removes both cached permission values, so later reads find
     * no cached value.
     */
    private void refreshPermCache() {
        this.getView().setEnable(Boolean.TRUE, new String[]{"tbldel"});
        getPageCache().remove(ANALYSISPERM);
        getPageCache().remove("treenodeperm");
    }

    /**
     * Passes the cached number and name pairs to the shared logger under the my-analysis category
     * and the delete operation.
     */
    private void batchWriteOpLog(final OperationResult result, final List<Object[]> formatParamsList) {
        super.batchWriteOpLogOrigin(OperationCategory.MYANALYSIS, OperationName.DELETE, result, ENTITY_NAME, formatParamsList);
    }


}
