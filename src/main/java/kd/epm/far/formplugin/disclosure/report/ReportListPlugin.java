/*
 * Drives a list page of disclosure reports for the chosen model: it builds a permission-filtered
 * catalog tree, a row of dimension member selectors and a set of status checkboxes, and turns all
 * three into the list's query. The page cache holds the shared state between requests: the model
 * id, the focused and root tree nodes, the tree as JSON, the last query filters, the member
 * permission filter and several one-shot flags. afterCreateNewData caches the model first, then
 * builds the tree and selectors, then refreshes the list; each refresh runs setFilter, which
 * caches its filters, and afterBindData, which counts reports per status from those cached
 * filters. Toolbar clicks start delete, generate, status-change and download actions. Their
 * outcomes arrive in confirmCallBack and closedCallBack, which show results and refresh the list.
 */
package kd.epm.far.formplugin.disclosure.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureTreeHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.business.fidm.design.DisclosurePageJumpHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportFlowStatusHelper;
import kd.epm.far.business.fidm.report.dto.GenerateFormInput;
import kd.epm.far.business.fidm.report.dto.GenerateFormResult;
import kd.epm.far.business.fidm.report.dto.GenerateResult;
import kd.epm.far.business.fidm.report.dto.MyReportListInput;
import kd.epm.far.business.fidm.report.dto.ReportDownloadInput;
import kd.epm.far.business.fidm.report.dto.ReportFlowFormResult;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.GenerateTaskInput;
import kd.epm.far.business.fidm.task.dto.GenerateTaskResult;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskInput;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskResult;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.f7.MutipleMemberF7Helper;

/**
 * Registers itself as tree-node-click, hyperlink-click and list-column listener, so tree focus
 * changes, link clicks in the list and column creation all come back into this class.
 */
public class ReportListPlugin extends AbstractBaseDMListPlugin implements DynamicPage, TreeNodeClickListener, HyperLinkClickListener,
        CreateListColumnsListener {

    protected static final String MODEL = "model";
    protected static final String TREEVIEW = "treeview";
    protected static final String FLEXPANELAP = "f7flex";
    private static final String BILL_LIST_AP = "billlistap";
    private static final String TEMPLATE = "template";
    private static final String TREENODECLICKFLAG = "treenodeclick";
    /**
     * Page cache key under which saveDimMemberPerms stores the serialized dimension member
     * permission filter; an empty string there means no permission restriction.
     */
    protected static final String KEY_DIMMEBERPERMLIST = "key_dimmeberpermlist";
    /**
     * The master "all" checkbox is kept out of FlowControls; refreshFlowControl tells it apart
     * from the single status boxes because it is the only key containing "all".
     */
    protected static final String BOX_ALL = "box_all";
    protected static final String BOX_UNCOMMIT = "box_uncommit";
    protected static final String BOX_COMMITED = "box_commited";
    protected static final String BOX_AUDIT = "box_audit";
    protected static final String BOX_BACKED = "box_backed";
    /**
     * Maps each single status checkbox to the report status value it selects. Insertion order is
     * kept, so labels are updated in this order, and afterBindData derives each count label by
     * replacing "box_" with "lab_", e.g. box_audit gives lab_audit.
     */
    public static final Map<String, String> FlowControls = new LinkedHashMap<String, String>() {
        {
            put(BOX_UNCOMMIT, MyReportStatusEnum.UNCOMMIT.getValue());
            put(BOX_COMMITED, MyReportStatusEnum.COMMITED.getValue());
            put(BOX_AUDIT, MyReportStatusEnum.AUDITED.getValue());
            put(BOX_BACKED, MyReportStatusEnum.BACKED.getValue());
        }
    };
    /**
     * While this cache key exists, refreshFlowControl ignores further checkbox changes, so the
     * values it sets itself do not start another round of syncing.
     */
    protected static final String  KEY_FLOWCONTROLS_VALUE_LOCK="key_flowcontrols_value_lock";
    /**
     * Holds the serialized query filters of the last setFilter run; setFilter writes the same
     * string literal, and afterBindData reads it to count statuses.
     */
    protected static final String KEY_QUARYDATAFILTERS = "key_quarydatafilters";
    /**
     * When present, afterBindData rewrites the per-status count labels; refreshBillList sets or
     * removes it depending on whether the status boxes are being reset.
     */
    protected static final String KEY_FLOWCONTROLS_RESET = "key_flowcontrols_reset";
    private static final String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";

    @Override
    public void initialize() {
        // The app id is reset on the view at the start of this hook, ahead of the base class call,
        // as in registerListener and afterCreateNewData.
        DisclosureFormHelper.resetAppId(getView());
        super.initialize();
        BillList billList = getView().getControl(BILL_LIST_AP);
        billList.setBillFormId("fidm_report");
        // Lets createListColumns add the model-specific dimension columns before the list draws
        // its header.
        billList.addCreateListColumnsListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        DisclosureFormHelper.resetAppId(getView());
        super.registerListener(e);
        TreeView templateTree = getControl(TREEVIEW);
        // "0" means no tree node has been clicked; propertyChanged refreshes the list on a member
        // selector change only while this flag is "0".
        getPageCache().put(TREENODECLICKFLAG, "0");
        templateTree.addTreeNodeClickListener(this);

        BillList billList = getView().getControl(BILL_LIST_AP);
        billList.setBillFormId("fidm_report");
        billList.addHyperClickListener(this);
        billList.addListRowClickListener(this);
        // setFilter builds the whole report query, so it must be attached before the list loads
        // data.
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The clicked node becomes the focused catalog that setFilter expands to leaf templates.
        setFocusCataLog(evt.getNodeId().toString());
        // After a tree click the flag is "1", so later member selector changes no longer refresh
        // the list by themselves in propertyChanged.
        getPageCache().put(TREENODECLICKFLAG, "1");
        // true also re-ticks every status box, so a new catalog always starts with all statuses
        // shown.
        refreshBillList(true);
    }

    private void setButtonEnable(Boolean status) {
        // One switch for every editing and workflow button, used both for read-only catalogs and
        // for selected reports without write permission.
        getView().setEnable(status, "delete",
                "baritemap",
                "btn_submit",
                "btn_back",
                "btn_audit",
                "btn_unaudit",
                "btn_archiver",
                "btn_cancelarchiver");
    }

    /**
     * 刷新界面控件显示
     */
    protected void refreshControl() {
        // Buttons are disabled only when a focused node exists and its permission type is read;
        // with no focused node they stay enabled.
        String nodeId = getFocusCataLog();
        if (!StringUtils.isEmpty(nodeId) && isCataLogReadOnly(nodeId)) {
            setButtonEnable(false);
        } else {
            setButtonEnable(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters below: initModel caches the model id that initTree and initF7 depend on,
        // and initF7 does nothing if that id is missing.
        DisclosureFormHelper.resetAppId(getView());
        super.afterCreateNewData(e);
        initModel();
        initTree(null);
        initF7();
        // The report_cat toolbar item is hidden on this page; itemClick still handles its key.
        getView().setVisible(false,"report_cat");
        DMConfigServiceHelper.repair();
        // Passing true ticks BOX_ALL and asks afterBindData to fill the status count labels on the
        // first load.
        refreshBillList(true);
    }

    private void initModel() {
        //初始化模型
        Long dmModelId = getUserSelect();
        //启动模型重新赋值
        MyReportListInput input = getFormInputParam();
        if (input != null) {
            dmModelId = input.getDmModelId();
        }
        // With no usable model the field and the cache stay unset, so initF7 returns early and
        // setFilter produces an empty list.
        if (dmModelId == null || dmModelId == 0L) {
            return;
        }
        getModel().setValue(MODEL, dmModelId);
        // Cached as a string so later requests can read the model without touching the model
        // field.
        getPageCache().put("dmmodelid", String.valueOf(dmModelId));
    }

    protected Long getDmModelId() {
        return LongUtil.toLong(getPageCache().get("dmmodelid"));
    }
    protected String getFocusCataLog(){
        String nodeId = getPageCache().get("focusnodeid");
        return nodeId;
    }
    protected void setFocusCataLog(String nodeId){
        // An empty id removes the entry instead of caching an empty string.
        if(StringUtils.isEmpty(nodeId)) {
            getPageCache().remove("focusnodeid");
        }else {
            getPageCache().put("focusnodeid", nodeId);
        }
    }
    protected String getRootNode(){
        String nodeId = getPageCache().get("headnodeid");
        return nodeId;
    }

    protected void setRootNode(String nodeId){
        if(StringUtils.isEmpty(nodeId)) {
            getPageCache().remove("headnodeid");
        }else {
            getPageCache().put("headnodeid", nodeId);
        }
    }
    protected List<DisclosureTreeDto> getTreeList(){
        String data = getPageCache().get("treelist");
        // Returns an empty list when nothing is cached, so callers such as buildRelationMap and
        // itemClick can loop without null checks.
        if(StringUtils.isEmpty(data)) return new ArrayList<>(1);
        return JSONArray.parseArray(data,DisclosureTreeDto.class);
    }
    protected void setTreeList(List<DisclosureTreeDto> templatecatalogs){
        // A null or empty list removes the cache entry, and getTreeList then yields an empty list.
        if(templatecatalogs==null || templatecatalogs.size()==0) {
            getPageCache().remove("treelist");
        }else{
            getPageCache().put("treelist", JSON.toJSONString(templatecatalogs));
        }
    }

    /**
     * 初始化树
     *
     * @param focusNodeId
     */
    private void initTree(String focusNodeId) {
        Long dmModelId = this.getDMModelId();
        // The catalog list comes back already shaped by the user's permission classes, and each
        // entry carries a permission type that isCataLogReadOnly reads later.
        List<DisclosureTreeDto> templatecatalogs = PermClassReportHelper.getReportTreeList(dmModelId, AppCatalogTypeEnum.FIDM_CATALOG.getType());
        DisclosureTreeDto rootDto = DisclosureTreeHelper.getRoot(templatecatalogs);
        // Without a root the tree control, the cached tree and the focus are left as they were.
        if (rootDto == null) return;

        TreeNode root = new TreeNode();
        root.setId(rootDto.getId());
        root.setParentid("");

        // The root caption comes from the catalog type of the current app, not from the root
        // entry's own data.
        root.setText(DiscTemplateCatalogTypeEnum.getCatalogByAppId(this.getBizAppId()).getName());
        if (StringUtils.isNotEmpty(rootDto.getIcon())) {
            root.setIcon(rootDto.getIcon());
        }
        // Child nodes are attached under the root from the flat list, then every node is expanded.
        DisclosureTreeHelper.setEntryNode(root, templatecatalogs, rootDto.getId());
        DisclosureTreeHelper.spreadAllNode(root);

        // The flat list is cached so buildRelationMap, isCataLogReadOnly and the generate actions
        // can work without reloading it.
        setTreeList(templatecatalogs);

        TreeView tree = getControl(TREEVIEW);
        // The control is cleared first, so a rebuild after a model change or refresh does not keep
        // nodes from the earlier tree.
        tree.deleteAllNodes();
        tree.addNode(root);

        TreeNode focusNode = DisclosureTreeHelper.findFocusNodeById(root, focusNodeId);
        // A missing or unknown focus id falls back to the root, so a refresh keeps the user's node
        // only while it still exists.
        if (focusNode == null) focusNode = root;
        tree.focusNode(focusNode);
        setRootNode(rootDto.getId());
        setFocusCataLog(focusNode.getId());
    }

    /**
     * Refreshes the list; true means the status boxes are reset to all and the count labels are
     * recomputed, false keeps the current labels.
     */
    protected void refreshBillList(boolean isRefreshFlowContrl) {
        //清除界面选中
        //报告状态全选、刷新标志、刷新业务状态个数
        if(isRefreshFlowContrl) {
            // If this change runs propertyChanged, refreshFlowControl ticks every status box and
            // calls refreshBillList(false), which removes the reset flag; the flag is therefore
            // put after this call so it survives.
            this.getModel().setValue(BOX_ALL, true);
            getPageCache().put(KEY_FLOWCONTROLS_RESET, "1");
        }else{
            // Without the flag, toggling a single status box filters the list but leaves the
            // counts alone, so the labels keep showing totals for all statuses.
            getPageCache().remove(KEY_FLOWCONTROLS_RESET);
        }

        BillList billList = getView().getControl(BILL_LIST_AP);
        // Selection is cleared because the rows may change, and listRowClick relies on the current
        // selection for button states.
        billList.setClearSelection(true);
        billList.addSetFilterListener(this::setFilter);
        billList.addAfterBindDataListener(this::afterBindData);
        billList.refresh();
        // Button states follow the focused catalog after every refresh.
        this.refreshControl();
    }

    /**
     * 获取focus节点下所有叶子节点
     *
     * @param focusNodeId
     * @param relationMap
     * @return
     */
    private Set<Long> findLeafNodeList(Long focusNodeId, SetMultimap<Long, Long> relationMap) {
        // Collects the leaf templates under a node by recursion over the parent to child map.
        // Example: node 1 with children 2 and 3, where 3 has child 4, gives {2, 4}; a node with no
        // children gives itself.
        Set<Long> leafNodeId = new HashSet<>(16);
        //没有子节点时自身即为叶子节点
        if (relationMap.get(focusNodeId) == null || relationMap.get(focusNodeId).size() == 0) {
            leafNodeId.add(focusNodeId);
        } else {
            //不为空继续递归查询 添加子集中的所有叶子节点
            Set<Long> childNodeList = relationMap.get(focusNodeId);
            for (Long childNode : childNodeList) {
                leafNodeId.addAll(findLeafNodeList(childNode, relationMap));
            }
        }
        return leafNodeId;
    }

    /**
     * 构建模板的父子关系MultiMap
     *
     * @return
     */
    private SetMultimap<Long, Long> buildRelationMap() {
        // Builds a parent id to child ids map from the cached flat tree; HashMultimap keeps each
        // parent and child pair once.
        SetMultimap<Long, Long> relationMap = HashMultimap.create();
        List<DisclosureTreeDto> treeList = this.getTreeList();
        for (DisclosureTreeDto tree : treeList) {
            Long parent = LongUtil.toLong(tree.getParentId());
            relationMap.put(parent,LongUtil.toLong( tree.getId()));
        }
        return relationMap;
    }

    /**
     * A node counts as read-only only when its permission type equals the read index, compared
     * ignoring case; an unknown node is treated as writable.
     */
    protected boolean isCataLogReadOnly(String nodeId){
        List<DisclosureTreeDto> treeDtos = this.getTreeList();
        DisclosureTreeDto treeDto = DisclosureTreeHelper.findDtoById(treeDtos,nodeId);
        if(treeDto==null) return false;
        if(DataTypeEnum.READ.getIndex().equalsIgnoreCase(treeDto.getPermClassType())){
            return true;
        }
        return false;
    }
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // The base handling runs first; the button states below are then set from the selection
        // and permissions.
        super.listRowClick(evt);
        BillList billList = getView().getControl(BILL_LIST_AP);
        String nodeId = getFocusCataLog();
        boolean cateLogReadOnly =isCataLogReadOnly(nodeId);
        //当报告选中时候根据是否具有写权限来设置按钮状态可否编辑
        if (billList.getSelectedRows().size() > 0) {
            // Permissions are looked up for every selected report at once, keyed by report id.
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            Map<Long, String> reportPermMap = PermClassReportHelper.getReportPermMap(this.getDMModelId(), TypeUtils.convertValueToLongList(selectNodeIds));
            boolean isWrite = true;
            for (Map.Entry<Long, String> cateEntry : reportPermMap.entrySet()) {
                // One report without permission or with read-only permission is enough to disable
                // the buttons for the whole selection. Example: three reports selected, one
                // read-only, so all editing buttons are disabled.
                if (PermClassBaseHelper.isNoPerm(cateEntry.getValue()) || PermClassBaseHelper.isReadPerm(cateEntry.getValue())) {
                    isWrite = false;
                    break;
                }
            }
            if (isWrite) {
                setButtonEnable(true);
            } else {
                setButtonEnable(false);
            }
        } else if (billList.getSelectedRows().size() == 0) {
            if(!cateLogReadOnly) {
                setButtonEnable(true);
            }
        }
    }

    private void refreshPageF7() {
        // Clears every member selector value; used after a model change, since members of the old
        // model no longer apply.
        MutipleMemberF7Helper.resetEmpty(this, this.getModel());
    }

    private void initF7() {
        // Reads the model from the cache, so it runs only after initModel or a model change has
        // stored one.
        Long dmModelId = LongUtil.toLong(getPageCache().get("dmmodelid"));
        if (!LongUtil.isvalidLong(dmModelId)) {
            return;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList();
        List<DimensionInfo> filterDims = new ArrayList<>(allDims.size());
        String modelType=modelStrategyEx.getModel().getModelInfo().getModelType();
        // EB models offer only the dimensions listed in EPMDIM, any other model type only those in
        // BCMDIM, matched by number ignoring case.
        if(DisModelTypeEnum.EB.getType().equals(modelType)){
            filterDims = allDims.stream().filter(m -> TypeUtils.containsIgnore(DisclosureReportHelper.EPMDIM, m.getNumber())).collect(Collectors.toList());
        }else{
            filterDims = allDims.stream().filter(m -> TypeUtils.containsIgnore(DisclosureReportHelper.BCMDIM, m.getNumber())).collect(Collectors.toList());
        }
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = new ArrayList<>(filterDims.size());

        for (DimensionInfo dim : filterDims) {
            MutilF7DimsionInfo mutilF7DimsionInfo = new MutilF7DimsionInfo();
            mutilF7DimsionInfo.setDimensionInfo(dim);
            // Single-select is the default; only the Entity dimension of a non-EB model allows
            // several members.
            mutilF7DimsionInfo.setMutil(false);
            //非EB模型的组织维度支持多选
            if(!DisModelTypeEnum.EB.getType().equals(modelType) && dim.getNumber().equalsIgnoreCase("Entity") ){
                mutilF7DimsionInfo.setMutil(true);
            }
            // The selector key is the lower-cased dimension number plus "_f7", e.g. Entity gives
            // entity_f7, which click() opens as a multi-member picker.
            mutilF7DimsionInfo.setF7Sgin(dim.getNumber().toLowerCase() + "_f7");
            mutilF7DimsionInfos.add(mutilF7DimsionInfo);
        }

        MutipleMemberF7Helper.createDimensionPage(this, this
                , FLEXPANELAP, mutilF7DimsionInfos, MutipleMemberF7Helper.PageEnum.ReportList);
        // The permission filter is computed once per model here and cached, so each list refresh
        // can reuse it.
        saveDimMemberPerms();
    }

    /**
     * 维度成员控制配置
     *
     * @return
     */
    private QFilter getDimMemberPerms() {
        // Builds one filter that ANDs the member permission filters of every selector dimension;
        // dimensions without a restriction add nothing, and the result is null if none has one.
        Long dmModelId = LongUtil.toLong(getPageCache().get("dmmodelid"));
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = MutipleMemberF7Helper.getMutilF7DimsionInfos(this);
        QFilter qFilter = null;
        for (MutilF7DimsionInfo mutilF7DimsionInfo : mutilF7DimsionInfos) {
            // The report column that holds the dimension depends on both the dimension number and
            // the model type.
            String columName = DisclosureReportHelper.changeDimNumber2F7Sign(mutilF7DimsionInfo.getDimensionInfo().getNumber(),modelType);
            QFilter bcmQf = modelStrategyEx.getDimMember().getPerm(columName, mutilF7DimsionInfo.getDimensionInfo().getId());
            if (bcmQf != null) {
                // The first non-null filter becomes the base and later ones are chained onto it
                // with and().
                if (qFilter == null) qFilter = bcmQf;
                else qFilter.and(bcmQf);
            }
        }
        return qFilter;
    }

    private void saveDimMemberPerms() {
        QFilter qFilter = this.getDimMemberPerms();
        // An empty string marks "no restriction", which getDimMemberPermsFromRedis turns back into
        // null.
        getPageCache().put(KEY_DIMMEBERPERMLIST, qFilter == null ? "" : qFilter.toSerializedString());
    }

    public QFilter getDimMemberPermsFromRedis() {
        QFilter qFilter = null;
        String permStr = getPageCache().get(KEY_DIMMEBERPERMLIST);
        // A missing or empty entry means no member permission filter.
        if (StringUtils.isEmpty(permStr)) return null;
        try {
            qFilter = QFilter.fromSerializedString(permStr);
        } catch (Exception ex) {
            log.error("dm myreportlist getDimMemberPermsFromRedis error:", ex);
            // If the cached string cannot be read back, the filter is computed again from the
            // model instead of failing the refresh.
            qFilter = this.getDimMemberPerms();
        }
        return qFilter;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Counts reports per status and per archive state using the filters setFilter cached, then
        // writes the totals into the labels.
        Map<String, Integer> statusMap = new HashMap<>(10);
        Map<String, Integer> isarchivedMap = new HashMap<>(10);
        String quryStr = getPageCache().get(KEY_QUARYDATAFILTERS);
        //初始化归档默认值
        isarchivedMap.put(MyReportStatusEnum.ARCHIVED.getValue(), 0);
        isarchivedMap.put(MyReportStatusEnum.UNARCHIVE.getValue(), 0);
        // When setFilter found no model or focus node it removed the cached filters, and all
        // counts stay zero.
        if (!StringUtils.isEmpty(quryStr)) {
            List<QFilter> filters = DisclosureFormHelper.fromSerializedString(quryStr);
            if (filters.size() > 0) {
                // Only id, status and isarchived are loaded, with the same filters as the list, so
                // the counts match the rows the query returns.
                Collection<DynamicObject> reports = BusinessDataServiceHelper.loadFromCache("fidm_report",
                        "id,status,isarchived", filters.toArray(new QFilter[0])).values();
                for (DynamicObject report : reports) {
                    String status = report.getString("status");
                    Integer stautsItem = statusMap.get(status);
                    // Adds one to the count for this status, starting from zero the first time a
                    // status is seen.
                    statusMap.put(status, (stautsItem == null ? 0 : stautsItem) + 1);
                    String isarchived = report.getString("isarchived");
                    Integer isarchivedItem = isarchivedMap.get(isarchived);
                    isarchivedMap.put(isarchived, (isarchivedItem == null ? 0 : isarchivedItem) + 1);
                }
            }
        }

        // The archive totals are refreshed on every bind, whether or not the status labels are
        // reset.
        String sumTips = String.format(ResManager.loadKDString("归档合计：%1s;  未归档合计：%2s", "ReportListPlugin_30", "epm-far-formplugin", new Object[0]),
                isarchivedMap.get(MyReportStatusEnum.ARCHIVED.getValue()),isarchivedMap.get(MyReportStatusEnum.UNARCHIVE.getValue()));
        this.setLabelText("lab_sumtips",sumTips);

        // Status labels are rewritten only after a reset; when a single box is toggled the flag is
        // absent and the earlier totals stay.
        if (getPageCache().get(KEY_FLOWCONTROLS_RESET) != null) {
            int sum = 0;
            for (Map.Entry<String, String> controlFlag : FlowControls.entrySet()) {
                String labelName = controlFlag.getKey().replace("box_", "lab_");
                Integer item = statusMap.get(controlFlag.getValue());
                int labCount = (item == null ? 0 : item);
                // Example: two uncommitted reports and one audited report give lab_uncommit "（2）",
                // lab_audit "（1）", the other two labels "（0）" and lab_all "（3）"; statuses outside
                // FlowControls are not added to the sum.
                sum += labCount;
                this.setLabelText(labelName, "（" + labCount + "）");
            }
            //设置全部标签
            this.setLabelText("lab_all", "（" + sum + "）");
        }
    }

    /**
     * A missing label is skipped, and any error is logged instead of stopping the bind.
     */
    private void setLabelText(String labelName, String text) {
        try {
            Label lab = this.getControl(labelName);
            if (lab != null) {
                lab.setText(text);
            }
        } catch (Exception ex) {
            log.error(" reports setValue  controlFlag error", ex);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only keys that belong to the generated selector page and match a stored dimension get a
        // control from this method.
        this.getBcmControl(e);
        if (this.getPage(this.getView()) != null) {
            Element c = this.getPage(this.getView()).findElementBySign(e.getKey());
            if (c != null) {
                String f7sign = e.getKey();
                MutilF7DimsionInfo find = MutipleMemberF7Helper.findMultiDimInfoByF7Sign(this, f7sign);
                if (find == null) {
                    return;
                }
                // Multi-select dimensions get a plain text field whose click opens the member
                // picker, while single-select ones get a base data field built for that dimension.
                if (find.isMutil()) {
                    TextEdit edit = new TextEdit();
                    edit.setKey(e.getKey());
                    edit.setModel(this.getModel());
                    edit.setView(this.getView());
                    edit.addClickListener(this);
                    e.setControl(edit);
                } else {
                    BasedataEdit f7 = new ModelStrategyEx(this.getDMModelId()).getDimensionF7().createSingleMemberF7(this.getView(), this, find.getDimensionInfo(), f7sign, null, false, "");
                    e.setControl(f7);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The model field keeps its default behaviour; every other selector is handled as a
        // dimension member field.
        super.beforeF7Select(beforeF7SelectEvent);
        String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if (!MODEL.equalsIgnoreCase(dimKey)) {
            Long dmModelId = this.getDMModelId();
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
            MutilF7DimsionInfo f7DimsionInfo = MutipleMemberF7Helper.findMultiDimInfoByF7Sign(this, dimKey);
            List<QFilter> newFilterList = new ArrayList<>(10);
            if (f7DimsionInfo != null) {
                // Only CM models add the BCM member permission filter on id; other model types
                // pass an empty extra filter list.
                if (DisModelTypeEnum.CM.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType())) {
                    BcmPermService bcmPermService = new BcmPermService(dmModelId, f7DimsionInfo.getDimensionInfo().getId());
                    QFilter filter = bcmPermService.getPermQFilter("id");
                    newFilterList.add(filter);
                }
            }
            // The helper receives the model and the extra filters, even when the list is empty.
            MutipleMemberF7Helper.createBeforeF7Select(this, beforeF7SelectEvent, dmModelId, newFilterList);

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A model change rebuilds the tree and selectors for the new model, clears member values
        // that belonged to the old one and reloads the list with all statuses.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        String treeNodeClickFlag = getPageCache().get(TREENODECLICKFLAG);
        if (MODEL.equals(name)) {
            initTree(null);
            initF7();
            refreshPageF7();
            refreshBillList(true);
        }
        // Every status checkbox key starts with "box_", so all status changes go through
        // refreshFlowControl.
        if(name.startsWith("box_")){
            refreshFlowControl(name);
        } else {
            MutilF7DimsionInfo f7DimsionInfo = MutipleMemberF7Helper.findMultiDimInfoByF7Sign(this, name);
            if (f7DimsionInfo != null) {
                if (f7DimsionInfo.isMutil()) {
                    // Emptying a multi-select field also clears the members stored for that
                    // dimension, so setFilter stops filtering on them.
                    if(getModel().getValue(name)==null || getModel().getValue(name).toString().equals("")) {
                        MutipleMemberF7Helper.clearMultiDimInfoByF7Sign(this, name);
                    }
                }
                // A member change refreshes the list only while no tree node has been clicked.
                if ("0".equals(treeNodeClickFlag)) {
                    refreshBillList(true);
                }
            }
        }
    }
    /**
     * Keeps the master box and the single status boxes consistent, then refreshes the list without
     * resetting the counts.
     */
    private void refreshFlowControl(String controlFlag){
        //调整全选，调整单个选择检查是否需要联动全选
        //联动赋值期间加锁，避免重复触发
        if(StringUtils.isEmpty(controlFlag))return;
        // Setting values below fires propertyChanged again; the lock makes those nested calls
        // return at once. Example: unticking box_audit sets BOX_ALL to false, and the nested call
        // for box_all stops here.
        if(getPageCache().get(KEY_FLOWCONTROLS_VALUE_LOCK)!=null) return;
        getPageCache().put(KEY_FLOWCONTROLS_VALUE_LOCK,"1");
        try {
            boolean currentControl = DisclosureFormHelper.getFormControlValueBool(getModel().getValue(controlFlag));
            //单个选择时检查是否已全部勾选
            if (!controlFlag.toLowerCase().contains("all")) {
                boolean isAll = true;
                for (String itemFlag : FlowControls.keySet()) {
                    boolean itemFlagValue = DisclosureFormHelper.getFormControlValueBool(getModel().getValue(itemFlag));
                    if (itemFlagValue == false) {
                        isAll = false;
                        break;
                    }
                }
                getModel().setValue(BOX_ALL, isAll);
            } else {
                // The master box copies its own value onto every single box.
                for (String itemFlag : FlowControls.keySet()) {
                    getModel().setValue(itemFlag,currentControl);
                }
            }
        }catch (Exception ex){
            log.error("dm report update flowcontrol error",ex);
        }finally {
            // Released in finally so a failure cannot leave the page permanently locked.
            getPageCache().remove(KEY_FLOWCONTROLS_VALUE_LOCK);
        }
        //刷新billList查询条件
        refreshBillList(false);
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getItemKey();
        BillList control = getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRowCollection = control.getSelectedRows();
        Long dmModelId = this.getDMModelId();
        // Every action needs a valid model, so this check runs before any item key is looked at.
        if (!LongUtil.isvalidLong(dmModelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "epm-far-formplugin", new Object[0]));
            return;
        }
        // The focused catalog node is read once here and used by both generate actions.
        Long focusNodeId = LongUtil.toLong(this.getFocusCataLog());
        switch (opKey) {
            case "delete":
                this.actionDelete();
                break;
            case "report_cat":
                if(selectedRowCollection.size()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ReportListPlugin_31", "epm-far-formplugin", new Object[0]));
                    return;
                }
                DisclosurePageJumpHelper.openEditPage(this.getView(),LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue()), dmModelId);
                break;
            case "baritemap_refresh":
                initTree(this.getFocusCataLog());
                refreshBillList(true);
                break;
            case "generatereport":
                if (!LongUtil.isvalidLong(focusNodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一个模板。", "ReportListPlugin_12", "epm-far-formplugin", new Object[0]));
                    return;
                }
                List<DisclosureTreeDto> treeList = this.getTreeList();
                // Only a node present in the cached tree is checked; if none matches, the click
                // does nothing.
                for (DisclosureTreeDto tree : treeList) {
                    if (focusNodeId.toString().equals(tree.getId())) {
                        checkTemplate(tree, focusNodeId, "generate");
                        return;
                    }
                }
                break;
            case "btn_submit":
            case "btn_back":
            case "btn_audit":
            case "btn_unaudit":
            case "btn_archiver":
            case "btn_cancelarchiver":
                updateReportStatus(opKey);
                break;
            case "btn_downloadword":
            case "btn_downloadpdf":
                if(selectedRowCollection.size()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ReportListPlugin_31", "epm-far-formplugin", new Object[0]));
                    return;
                }
                // Row keys are cast to Long, so they must already be Long values for this cast to
                // succeed.
                List<Object> reports =  selectedRowCollection.stream().map(row->row.getPrimaryKeyValue()).collect(Collectors.toList());
                List<Long> ids = new ArrayList<>(reports.size());
                for(Object report:reports){
                    ids.add((Long) report);
                }
                ReportDownloadInput reportDownloadInput = new ReportDownloadInput();
                reportDownloadInput.setReportIds(ids);
                // Any key other than btn_downloadpdf asks for docx files, and all files are zipped
                // into a single download.
                reportDownloadInput.setFileType(opKey.equals("btn_downloadpdf")?"pdf":"docx");
                reportDownloadInput.setUrlPrefix(DisclosureFileHelper.getUrlPrefix());
                reportDownloadInput.setNeedZip(true);
                ReportDownloadTaskInput taskInput = new ReportDownloadTaskInput();
                taskInput.setInput(reportDownloadInput);
                // The download runs as a task; its result comes back through closedCallBack under
                // task_reportdownload_close_back.
                DisclosureTaskHepler.reportDownloadDispatch(this, this.getView(), taskInput);
                break;
            case "batchgeneratereport":
                if (!LongUtil.isvalidLong(focusNodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一个模板。", "ReportListPlugin_12", "epm-far-formplugin", new Object[0]));
                    return;
                }
                List<DisclosureTreeDto> treeListMap = this.getTreeList();
                for (DisclosureTreeDto tree : treeListMap) {
                    if (focusNodeId.toString().equals(tree.getId())) {
                        checkTemplate(tree, focusNodeId, "batchgenerate");
                        return;
                    }
                }
                break;
            case "report_edit":
                if(selectedRowCollection.size()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ReportListPlugin_31", "epm-far-formplugin", new Object[0]));
                    return;
                }
                String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
                // When the configured edit mode is the WPS client plugin, exactly one row must be
                // chosen; other modes open one report page per selected row.
                if(openType.equals(OpenWordEnum.WPSPLUGIN.getType())
                        && selectedRowCollection.size()!=1) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前文件编辑方式为\"金山WPS客户端\"，请选择一行数据。", "ReportListPlugin_35", "epm-far-formplugin", new Object[0]));
                    return;
                }
                for(ListSelectedRow row:selectedRowCollection) {
                    DisclosurePageJumpHelper.openReportPage(this.getView(), LongUtil.toLong(row.getPrimaryKeyValue()),dmModelId);
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void click(EventObject evt) {
        // Only the entity_f7 field opens a picker here, with multi-select enabled.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("entity_f7".equals(key)) {
            MutipleMemberF7Helper.showMultiF7(this,this.getDMModelId(),"Entity",true);
        }
    }

    /**
     * 判断选中模板是否可以生成报告
     *
     * @param tree
     * @param focusNodeId
     * @param operateMode
     */
    private void checkTemplate(DisclosureTreeDto tree, Long focusNodeId, String operateMode) {
        // Generation needs four things in turn: the node is a template, the template still exists,
        // it has at least one chapter and it is enabled.
        if (TEMPLATE.equals(tree.getType())) {
            DynamicObject tmpl = BusinessDataServiceHelper.loadSingleFromCache(focusNodeId, "fidm_template", "status");
            if (tmpl == null) {
                this.getView().showTipNotification(ResManager.loadKDString("该模板已不存在。", "ReportListPlugin_23", "epm-far-formplugin", new Object[0]));
                return;
            }
            // A template without any chapter row cannot produce a report, so the user is sent to
            // add chapters first.
            if (!QueryServiceHelper.exists("fidm_chapter", new QFilter("template", "=", focusNodeId).toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先进入模板编辑页面，新增章节后再生成报告。", "DiscTemplateListPlugin_20", "epm-far-formplugin", new Object[0]));
                return;
            }
            if (tmpl.getBoolean("status")) {
                // operateMode is either "generate" or "batchgenerate" and is passed on as the
                // generate page's operation type.
                this.openGeneratePage(focusNodeId, this.getDMModelId(), operateMode);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("该模板已禁用，请先启用。", "ReportListPlugin_22", "epm-far-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个模板。", "ReportListPlugin_12", "epm-far-formplugin", new Object[0]));
        }
    }

    private void updateReportStatus(String opKey) {
        BillList billList = getView().getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRowCollection = billList.getSelectedRows();
        List<Long> reportIds = new ArrayList<>(selectedRowCollection.size());
        // Each selected row key is turned into a Long report id.
        for (ListSelectedRow row : selectedRowCollection) {
            reportIds.add(LongUtil.toLong(row.getPrimaryKeyValue()));
        }
        if (reportIds.size() <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ReportListPlugin_1", "epm-far-formplugin", new Object[0]));
            return;
        }
        // The helper shows a confirm form for the chosen operation; no status changes here.
        ReportFlowStatusHelper.comfirmForm(getView(), this, reportIds, opKey);
    }

    private void updateReportStatusResult(ReportFlowFormResult formResult) {
        // A null result leaves the list untouched.
        if (formResult == null) {
            return;
        }
        int successCount = formResult.getSuccessResult().size();
        // With no errors only the success count is shown. Example: four of four done gives a
        // success message with 4.
        if (formResult.getErrorResult().size()== 0){
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("操作成功%s条。", "ReportListPlugin_29", "epm-far-formplugin", new Object[0]), successCount));
            refreshBillList(true);
            return;
        }
        List<String> msgs = new ArrayList<>(formResult.getErrorResult().size()+1);
        // Example: five reports chosen, three done and two failed gives a title with 3 and 2 and a
        // body of the two error messages, one per line.
        String title = String.format(ResManager.loadKDString("操作成功%1s条，存在未处理记录%2s条", "ReportListPlugin_34", "epm-far-formplugin", new Object[0]),successCount,formResult.getErrorResult().size());
        for (Map.Entry<Long, String> item : formResult.getErrorResult().entrySet()) {
            msgs.add(item.getValue());
        }
        this.getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
        // The list is refreshed in both branches so the status column and counts show the new
        // states.
        refreshBillList(true);
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case CALLBACKID_DEL_CONFIRM:
                // Deletion happens only when the confirm box is closed with Yes.
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                    this.actionDeleteResult();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case "fidm_fieldchangelog_list":
                refreshBillList(true);
                break;
            // The generate form returns its choices as a serialized string; they are turned back
            // into a GenerateFormResult and handed to a background task.
            case "fidm_report_generate":
                if (returnData != null) {
                    GenerateFormResult genetateFormResult = (GenerateFormResult) deSerializedBytes((String) returnData);
                    if (genetateFormResult == null) {
                        return;
                    }
                    GenerateTaskInput generateTaskInput = new GenerateTaskInput();
                    generateTaskInput.setGenetateFormResult(genetateFormResult);
                    DisclosureTaskHepler.generateDispatch(this, this.getView(), generateTaskInput);
                }
                break;
            case "task_general_close_back":
                GenerateTaskResult generateTaskResult = DisclosureTaskHepler.getGeneralCallBackData(returnData);
                if (generateTaskResult == null) {
                    return;
                }
                // A failed task shows its message and does not refresh the list.
                if (!generateTaskResult.getSuccess()) {
                    getView().showTipNotification(generateTaskResult.getMessage());
                    break;
                }
                List<GenerateResult> generateResults = generateTaskResult.getResult();
                // A successful task with no generated reports ends here without a notice or
                // refresh.
                if (generateResults == null || generateResults.size() == 0) {
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("生成成功。", "ReportListPlugin_28", "epm-far-formplugin", new Object[0]));
                refreshBillList(true);
                if (generateResults.size() > 0) {
                    GenerateResult firstResult = generateResults.get(0);
                    // If the user asked to go to the report, only the first generated report is
                    // opened.
                    if (generateTaskResult.getInput().getGenetateFormResult().getGoToReportDetail()) {
                        this.checkPerm("report_cat");
                        DisclosurePageJumpHelper.openEditPage(this.getView(), firstResult.getReportId(), this.getDMModelId());
                    }
                }
                break;
            case "select_member_close":
                // Writes the members returned by the picker into the selector fields of the
                // current model.
                MutipleMemberF7Helper.setMemberNum(this, this.getModel(), this.getDMModelId(), evt.getReturnData());
                break;
            case "fidm_flowcommitpage":
                if (evt.getReturnData() != null) {
                    // The status confirm form returns its result object directly, without
                    // serialization.
                    ReportFlowFormResult reportFlowFormResult = (ReportFlowFormResult) evt.getReturnData();
                    if (reportFlowFormResult != null) {
                        this.updateReportStatusResult(reportFlowFormResult);
                    }
                }
                break;
            case "task_reportdownload_close_back":
                ReportDownloadTaskResult reportDownloadTaskResult = DisclosureTaskHepler.getReportDownloadCallBackData(returnData);
                if (reportDownloadTaskResult == null) {
                    return;
                }
                if (!reportDownloadTaskResult.getSuccess()) {
                    getView().showTipNotification(reportDownloadTaskResult.getMessage());
                    break;
                }
                // Only a successful download task reaches the actual file download.
                this.downloadFile(reportDownloadTaskResult);
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Passes straight to the base list behaviour.
        super.billListHyperLinkClick(args);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Object pkId = list.getFocusRowPkId();
        // Status and archive links open the change log for that report and field; the name link
        // opens the report page after a permission check.
        if ("status".equals(hyperLinkClickEvent.getFieldName()) || "isarchived".equals(hyperLinkClickEvent.getFieldName())) {
            openFlowListPage(pkId.toString(), hyperLinkClickEvent.getFieldName());
        } else if ("name".equals(hyperLinkClickEvent.getFieldName())) {
            this.checkPerm("report_cat");
            DisclosurePageJumpHelper.openEditPage(this.getView(), LongUtil.toLong(pkId.toString()), this.getDMModelId());
        }
    }

    /**
     * The change log list is filtered to this model, this report and the clicked field, sorted by
     * deal time; closing it refreshes the report list.
     */
    private void openFlowListPage(String entitykey, String fieldkey) {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("fidm_fieldchangelog_list");
        QFilter qf = new QFilter("model", "=", this.getDMModelId());
        qf.and(new QFilter("entitykey", "=", LongUtil.toLong(entitykey)));
        qf.and(new QFilter("dealfieldkey", "=", fieldkey));

        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        filterParameter.setFilter(qf);
        filterParameter.setOrderBy("dealtime");
        formShowParameter.setCustomParam("isCustom", "1");
        formShowParameter.setCaption(ResManager.loadKDString("操作记录", "ReportListPlugin_21", "epm-far-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "fidm_fieldchangelog_list"));
        getView().showForm(formShowParameter);
    }

    private void actionDelete() {
        // Only checks for a selection and asks for confirmation; the deletion itself runs in
        // actionDeleteResult after Yes.
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds == null || selectedIds.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "ChapterRepositoryListPlugin_18", "epm-far-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(
                ResManager.loadKDString("确认是否删除？", "ChapterRepositoryListPlugin_4", "epm-far-formplugin", new Object[0]),
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));
    }

    private void actionDeleteResult() {
        String msg = "";
        Long dmModelId = getDMModelId();
        BillList billList = getView().getControl(BILL_LIST_AP);
        // Reads the selection again at confirm time, so the rows deleted are those selected when
        // Yes was pressed.
        List<Long> deleteSuccessIds = new ArrayList<>(billList.getSelectedRows().size());
        for (ListSelectedRow row : billList.getSelectedRows()) {
            Long reportId = LongUtil.toLong(row.getPrimaryKeyValue());
            try {
                ResultInfo resultInfo = DisclosureReportHelper.deleteReport(dmModelId, reportId);
                // A failed deletion shows the row name with the reason and moves on to the next
                // row, so the other rows are still processed.
                if (!resultInfo.isSuccess()) {
                    msg = row.getName() + "：" + resultInfo.getMessage();
                    getView().showTipNotification(msg);
                    continue;
                }
                deleteSuccessIds.add(reportId);
            } catch (Exception ex) {
                throw ex;
            }
        }
        // The success notice counts only reports that were really deleted.
        if (deleteSuccessIds.size() > 0) {
            msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "ChapterRepositoryListPlugin_20", "epm-far-formplugin", new Object[0]), deleteSuccessIds.size());
            getView().showSuccessNotification(msg);
        }
        // The list is refreshed even if nothing was deleted, which clears the selection.
        refreshBillList(true);
    }

    private void openGeneratePage(Long templateId, Long modelId, String type) {
        String formId = "fidm_report_generate";
        GenerateFormInput formInput = new GenerateFormInput();
        formInput.setDmModelId(modelId);
        formInput.setTemplateId(templateId);
        formInput.setOperType(type);
        // The model, template and operation type travel to the generate page inside the form
        // parameter.
        FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(formInput);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(formId);
        // The callback id equals the form id, so closedCallBack handles the return under
        // fidm_report_generate.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        getView().showForm(formShowParameter);
    }

    public void createListColumns(BeforeCreateListColumnsArgs args) {
        Long dmModelId = getDMModelId();
        // CM is assumed when no valid model is selected, so the BCM columns are added by default.
        String modelType = DisModelTypeEnum.CM.getType();
        if (LongUtil.isvalidLong(dmModelId)) {
            modelType = new ModelStrategyEx(dmModelId).getModel().getModelInfo().getModelType();
        }
        List<IListColumn> colnumlist = args.getListColumns();
        int index = 0;
        for (IListColumn column : colnumlist) {
            // The new dimension columns go after the template name column; if there is none, index
            // stays 0 and they start at position 1.
            if ("template.name".equals(column.getListFieldKey())) {
                index = colnumlist.indexOf(column);
            }
            // The param and paramnumber columns are always hidden.
            if ("param".equals(column.getListFieldKey())) {
                column.setVisible(0);
                continue;
            }
            if ("paramnumber".equals(column.getListFieldKey())) {
                column.setVisible(0);
                continue;
            }
        }
        // Example: template.name at position 2 puts the four new columns at positions 3 to 6, each
        // also used as its sequence number.
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            //formdb增加数据类型、组织、预算期间、版本列
            ListColumn datatype = createListColumn("datatype.name", ResManager.loadKDString("数据类型", "ReportListPlugin_17", "epm-far-formplugin", new Object[0]), index+1);
            colnumlist.add(index + 1, datatype);

            ListColumn entity = createListColumn("epmentity.name", ResManager.loadKDString("组织", "ReportListPlugin_14", "epm-far-formplugin", new Object[0]), index + 2);
            colnumlist.add(index + 2, entity);

            ListColumn version = createListColumn("budgetperiod.name", ResManager.loadKDString("预算期间", "ReportListPlugin_18", "epm-far-formplugin", new Object[0]), index + 3);
            colnumlist.add(index + 3, version);

            ListColumn budgetperiod = createListColumn("version.name", ResManager.loadKDString("版本", "ReportListPlugin_19", "epm-far-formplugin", new Object[0]), index + 4);
            colnumlist.add(index + 4, budgetperiod);

        } else {
            //bcm增加情景、组织、财年、期间列
            ListColumn scenario = createListColumn("scenario.name", ResManager.loadKDString("情景", "ReportListPlugin_13", "epm-far-formplugin", new Object[0]), index + 1);
            colnumlist.add(index + 1, scenario);

            ListColumn entity = createListColumn("bcmentity.name", ResManager.loadKDString("组织", "ReportListPlugin_14", "epm-far-formplugin", new Object[0]), index + 2);
            colnumlist.add(index + 2, entity);

            ListColumn year = createListColumn("year.name", ResManager.loadKDString("财年", "ReportListPlugin_15", "epm-far-formplugin", new Object[0]), index + 3);
            colnumlist.add(index + 3, year);

            ListColumn period = createListColumn("period.name", ResManager.loadKDString("期间", "ReportListPlugin_16", "epm-far-formplugin", new Object[0]), index + 4);
            colnumlist.add(index + 4, period);

        }
    }
    /**
     * Builds a sortable and filterable column whose list key, key and field name are all the given
     * field path, 8% wide, with its sequence set to its insert position.
     */
    private ListColumn createListColumn(String key,String caption,int colIndex){
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setColumnOrderAndFilter(true);
        col.setListFieldKey(key);
        col.setKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setWidth(new LocaleString("8%"));
        return col;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Long focusTemplateNodeId = LongUtil.toLong(getFocusCataLog());
        // Reports are shown only when a model is chosen and a valid catalog node is focused;
        // otherwise an always-false condition empties the list.
        if (getModel().getValue(MODEL) != null && LongUtil.isvalidLong(focusTemplateNodeId)) {
            Long dmModelId = this.getDMModelId();
            SetMultimap<Long, Long> relationMap = HashMultimap.create();
            relationMap.putAll(this.buildRelationMap());
            // Reports of every leaf template under the focused node are included, so focusing a
            // folder lists the reports of all its templates.
            Set<Long> leafNodeList = findLeafNodeList(focusTemplateNodeId, relationMap);
            QFilter qFilter = new QFilter("model", "=", dmModelId);
            qFilter.and(new QFilter(TEMPLATE, "in", leafNodeList));
            // Preview reports are never listed.
            qFilter.and(new QFilter("ispreview", "=", Boolean.FALSE));
            //F7维度成员
            QFilter f7QFilter= this.getPageF7Filter(dmModelId);
            if(f7QFilter!=null) qFilter.and(f7QFilter);
            //流程状态
            QFilter flowFilter = this.getFlowStatusFilter();
            if(flowFilter!=null) qFilter.and(flowFilter);
            //无权限
            Set<Long> noPermId = this.getNotPermClassReportIds(dmModelId);
            // Reports the user's permission classes deny are excluded by id.
            if (noPermId.size() > 0) qFilter.and(new QFilter("id", "not in", noPermId));
            e.getQFilters().add(qFilter);
            e.setOrderBy("name");
            // The whole filter list, including any filters already in the event, is cached under
            // the same key that afterBindData reads to count statuses.
            getPageCache().put("key_quarydatafilters", DisclosureFormHelper.toSerializedString(e.getQFilters()));
        } else {
            e.getQFilters().add(new QFilter("1", "!=", 1));
            // Removing the cached filters makes afterBindData show zero counts.
            getPageCache().remove("key_quarydatafilters");
        }
    }
    private QFilter getFlowStatusFilter(){
        // A ticked master box means no status restriction.
        boolean all = DisclosureFormHelper.getFormControlValueBool(getModel().getValue(BOX_ALL));
        if(all) return null;

        //不存在全选的情况
        List<String> statusList = new ArrayList<>(10);
        for (Map.Entry<String, String> controlFlag : FlowControls.entrySet()) {
            boolean c = DisclosureFormHelper.getFormControlValueBool(getModel().getValue(controlFlag.getKey()));
            if(c)   statusList.add(controlFlag.getValue());
        }
        //如果全部勾选，返回空，不过滤
        if(statusList.size()==FlowControls.size()) return null;
        //未选择时返回恒不成立的条件
        if(statusList.size()==0) {
            QFilter qFilter = new QFilter("1", "!=", 1);
            return qFilter;
        }
        // Example: only uncommitted and backed ticked gives status in those two values.
        return new QFilter("status","in",statusList);
    }

    private QFilter getPageF7Filter(Long dmModelId){
        List<MutilF7DimsionInfo> dimsionInfos = MutipleMemberF7Helper.getRealMutilF7DimsionInfos(this, this.getModel(), dmModelId);
        // When the helper returns no dimensions, null is returned and the cached member permission
        // filter is not applied either.
        if (dimsionInfos.size() == 0) {
            return null;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        String modelType=modelStrategyEx.getModel().getModelInfo().getModelType();
        QFilter qFilter = new QFilter("model", "=", dmModelId);
        for (MutilF7DimsionInfo dimsionInfo : dimsionInfos) {
            String columName = DisclosureReportHelper.changeDimNumber2F7Sign(dimsionInfo.getDimensionInfo().getNumber(),modelType);
            //按已选的非范围成员过滤，组织维度按编码换取成员id
            if (dimsionInfo.getNotRangeMemberInfos().size() > 0) {
                List<Long> memberIds = new ArrayList<>(1);
                // Entity members are looked up again by number to get the ids used in the report
                // column; other dimensions use the selected member ids directly.
                if ("Entity".equalsIgnoreCase(dimsionInfo.getDimensionInfo().getNumber())) {
                    List<String> memberNumbers = dimsionInfo.getNotRangeMemberInfos().stream().map(m -> m.getMember().getNumber()).collect(Collectors.toList());
                    List<DimMemberInfo> memberInfos = modelStrategyEx.getDimMember().getMemberIdsByNumber(dimsionInfo.getDimensionInfo(),memberNumbers);
                    memberIds = memberInfos.stream().map(m -> m.getId()).collect(Collectors.toList());
                } else {
                    memberIds = dimsionInfo.getNotRangeMemberInfos().stream().map(m -> m.getMember().getId()).collect(Collectors.toList());
                }
                qFilter.and(new QFilter(columName, "in", memberIds));
            }
        }
        // The cached member permission filter is added after all the dimension conditions.
        QFilter permList = this.getDimMemberPermsFromRedis();
        if (permList != null) qFilter.and(permList);
        return qFilter;
    }
    private void downloadFile(ReportDownloadTaskResult reportDownloadTaskResult) {
        BillList billList = getView().getControl(BILL_LIST_AP);
        // One export log entry is written per row selected when the download finishes.
        for (ListSelectedRow row : billList.getSelectedRows()) {
            writeOpLog(OperationResult.SUCCESS, OperationName.EXPORT, row);
        }

        IClientViewProxy clientViewProxy = (IClientViewProxy)((IClientViewProxy)this.getView().getService(IClientViewProxy.class));
        // The client is told to download the single zip URL from the task result.
        clientViewProxy.addAction("download", reportDownloadTaskResult.getResult().getZipUrl());

        //存在下载异常提示时弹窗展示
        List<String>  strMessage = reportDownloadTaskResult.getResult().getTips();
        // File problems are listed one per line in a message box after the download starts.
        if(strMessage!=null && strMessage.size()>0) {
            String title = ResManager.loadKDString("文件下载异常信息", "ReportListPlugin_36", "epm-far-formplugin", new Object[0]);
            this.getView().showMessage(title, Joiner.on("\n").join(strMessage), MessageTypes.Default);
        }
    }

    private Object[] getSelectedIds() {
        BillList billList = getView().getControl(BILL_LIST_AP);
        // Returns the primary keys of the selected rows; actionDelete checks for null or empty.
        return billList.getSelectedRows().getPrimaryKeyValues();
    }

    /**
     * 实体获取无权限报告
     * @return
     */
    private Set<Long> getNotPermClassReportIds(Long dmModelId) {
        // Wraps the helper's ids in a new set that setFilter uses for its "not in" condition.
        Set<Long> noPermIds = new HashSet<>(100);
        noPermIds.addAll(PermClassBaseHelper.getNoPermIds(dmModelId, "fidm", "fidm_report"));
        return noPermIds;
    }

    private MyReportListInput getFormInputParam() {
        // Reads the input object the page was opened with; initModel takes the model id from it
        // when present.
        return (MyReportListInput) DisclosureFormHelper.getFormInputParam(this.getView(),MyReportListInput.class,false);
    }

    private void writeOpLog(OperationResult result, OperationName opName, ListSelectedRow row) {
        // Logs under the report category for fidm_myreportlist, with the row name first passed
        // through TypeUtils.toPinYinString.
        super.writeOpLog(OperationCategory.REPORT, opName, result, "fidm_myreportlist", TypeUtils.toPinYinString(row.getName()));
    }
}
