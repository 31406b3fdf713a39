/*
 * Drives a dataset list page: a category tree on the left selects which datasets the bill list on
 * the right shows, filtered by model, scope "1" and the user's permission classes. The category
 * toolbar buttons (add, modify, delete, move up, move down) edit far_datasetcategory records after
 * a model and read-only check, while list toolbar items create, edit, copy, delete, enable,
 * preview, move, import and export datasets, mostly by opening child forms whose close or confirm
 * callbacks then rebuild the tree or refresh the list. State shared across requests lives in the
 * page cache: the focused node id, the root node id, the model id, the cached read-only dataset
 * ids, the read-only flag of the selection and the category id awaiting a delete confirm. initTree
 * has to run first, since it creates the root category if needed and caches the root and focus ids
 * that refreshBillList, isRootNode and the category actions rely on.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;
import kd.epm.far.formplugin.common.imp.AbsCommonImport;

/**
 * 数据集列表界面插件
 */
public class DatasetListPlugin extends AbstractBaseDMListPlugin {

    /**
     * 列表控件标识
     */
    private static final String BILLLISTAP = "billlistap";

    /**
     * 焦点节点
     */
    private static final String FOCUSNODEID = "focusnodeid";

    /**
     * 根节点
     */
    private static final String ROOTNODEID = "rootNodeId";

    /**
     * Key of the category tree control; updateTreeView, refreshTreeView and initTree use the same
     * literal directly rather than this constant.
     */
    private static final String TREE_KEY = "treeview_group";

    /**
     * Page cache key under which the flat category list is stored as JSON each time the tree is
     * built; nothing in this class reads it back.
     */
    private static final String TREELIST = "treelist";

    /**
     * Key of the model field on this page; its value is a DynamicObject (see the casts in
     * propertyChanged and openDataSetDisplay), while its id is read through "dmmodel_id".
     */
    private static final String ctl_discmodel = "dmmodel";

    /**
     * 新增数据集关闭页面回调
     */
    private static final String DATASET_NEW_CLOSE = "dataset_new_close";

    /**
     * 删除确认框事件
     */
    private static final String DATASET_DELETE_CONFIRM = "delete_dataset_confirm";

    /**
     * 选中数据集是否只读
     */
    private static final String ISDATASETREADONLY = "dataset";

    /**
     * 只读数据集集合缓存
     */
    private static final String READONLYDATASET = "readonlydataset";

    /**
     * 导出确认框事件
     */
    private static final String DATASET_EXPORT_CONFIRM = "dataset_export_confirm";

    /**
     * 展示属性
     */
    private static final String DISPLAYPROPERTY = "displayproperty";


    /**
     * 待删除分类id缓存
     */
    private static final String DELETEIDPAGECACHE = "deleteidpagecache";

    /**
     * Wires three kinds of events: clicks on the five category buttons go to click, a tree node
     * click moves the focus and reloads the list, and hyperlink or row clicks on the bill list go
     * to billListHyperLinkClick and listRowClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("category_addnew", "category_delete", "category_modify", "category_up", "category_down");
        TreeView treeView = this.getControl(TREE_KEY);
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // getNodeId returns an Object, so it is turned into the string form that the page
                // cache and the category actions expect.
                String nodeId = (evt.getNodeId()).toString();
                // The category actions, the new dataset callbacks and openDataSetDisplay all read
                // the focused category from this cache entry, not from the tree, so it has to be
                // stored before they can run.
                getPageCache().put(FOCUSNODEID, nodeId);
                setButtonVisible(nodeId);
                // refreshBillList reads the selected node from the tree state, so the list follows
                // the clicked node even though the cache entry is written separately.
                refreshBillList();
            }
        });

        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        // The hyperlink handler is given as a method reference, so link clicks in the list open
        // the dataset through billListHyperLinkClick.
        billList.addHyperClickListener(this::billListHyperLinkClick);
        // The plugin registers itself as the row listener, so listRowClick below runs on each row
        // selection and updates the read-only button state.
        billList.addListRowClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The tree is built before the model id is cached and before the list refresh, because
        // refreshBillList needs a selected tree node and initTree caches the root and focus ids.
        super.afterCreateNewData(e);
        Long modelId = this.getDMModelId();
        this.getModel().setValue(ctl_discmodel, modelId);
        initTree(modelId);
        // Caching the model id here lets getModelId return it instead of falling back to
        // getDMModelId on every later request.
        getPageCache().put("dmmodelid", String.valueOf(modelId));
        refreshBillList();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // btn_edit is hidden after binding; editing is still reached through the list hyperlink,
        // the display property item or a btn_edit item click, which itemClick keeps handling.
        this.getView().setVisible(false, new String[]{"btn_edit"});
    }

    /**
     * 点击事件检查校验
     *
     * @return
     */
    private Boolean clickBeforeOperateCheck(String fourceNodeId) {
        // Returns FALSE, with a tip, when no model is chosen (id 0) or when the focused category
        // is among the user's read-only category ids for this model and app. For example, with
        // read-only ids [101, 205] and focus "205", LongUtil.toLong gives 205, the contains check
        // succeeds and the action is blocked. A null focus id skips the permission check.
        long modelId = this.getModelId();
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2",
                    "epm-far-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        String appNum = ApplicationTypeEnum.getEnumByNumber(this.getBizAppId()).getAppnum();
        List<Long> onlyReadCatalogIds = PermissionHelper.getOnlyReadIds("far_datasetcategory", modelId, RequestContext.get().getUserId(), appNum);
        // The permission check runs only when a focus id exists; the model check above runs in
        // every case.
        if (Objects.nonNull(fourceNodeId) && onlyReadCatalogIds.contains(LongUtil.toLong(fourceNodeId))) {
            this.getView().showTipNotification(ResManager.loadKDString("当前节点您仅有“只读”权限，不能进行此操作。", "AbsPivotPlugin_5", "epm-far-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @SuppressWarnings("unused")
    @Override
    public void click(EventObject evt) {
        // The check runs before the dispatch, so every category button needs a chosen model and a
        // focused category that is not read-only.
        super.click(evt);
        String fourceNodeId = getPageCache().get(FOCUSNODEID);
        Boolean checkStatus = clickBeforeOperateCheck(fourceNodeId);
        if (!checkStatus) {
            return;
        }
        Control c = (Control) evt.getSource();
        // Keys are lowercased with Locale.ENGLISH so the comparison does not depend on the
        // server's default locale, where letters such as "I" could lowercase to a different
        // character.
        switch(((String) c.getKey()).toLowerCase(Locale.ENGLISH)) {
        case "category_addnew":
            addCategory(fourceNodeId);
            break;
        case "category_delete":
            deleteCategory(fourceNodeId);
            break;
        case "category_modify":
            modifyCategory(fourceNodeId);
            break;
        case "category_up":
            moveUpCategory(fourceNodeId);
            break;
        case "category_down":
            moveDownCategory(fourceNodeId);
            break;
        default:
        }

    }

    /**
     * Moves a category one place down among its siblings by swapping sequence numbers with the
     * closest later sibling. Example: the current sequence is 3 and the siblings under the same
     * parent have 5 and 8; the ascending query limited to one row returns the sibling with 5, so
     * after the swap the current category holds 5 and that sibling holds 3. The category numbered
     * "root" is refused.
     */
    private void moveDownCategory(String fourceNodeId) {
        DynamicObject currentDynamicObject = BusinessDataServiceHelper.loadSingle(fourceNodeId, "far_datasetcategory");
        String nodeNum = currentDynamicObject.getString("number");
        if ("root".equals(nodeNum)) {
            getView().showTipNotification(ResManager.loadKDString("根节点不允许移动。", "AbsPivotPlugin_12", "epm-far-formplugin", new Object[0]));
        } else {
            int currentSeq = currentDynamicObject.getInt("sequence");
            QFilter afterNodeSeqFilter = new QFilter("sequence", ">", currentSeq);
            Long parentId = currentDynamicObject.getLong("parent.id");
            QFilter parentNodeIdFilter = new QFilter("parent", "=", parentId);
            QFilter[] sqlFilters = new QFilter[]{afterNodeSeqFilter, parentNodeIdFilter};
            // Sorting ascending with a limit of one row picks the immediately following sibling,
            // not just any later one.
            DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "far_datasetcategory", "id,sequence", sqlFilters, "sequence asc", 1);
            // An empty result means no sibling has a larger sequence, which leads to the "already
            // last" tip in the else branch.
            if (!Objects.isNull(dcs) && dcs.size() != 0) {
                Long afterNodeId = dcs.get(0).getLong("id");
                DynamicObject afterDynamicObject = BusinessDataServiceHelper.loadSingle(afterNodeId, "far_datasetcategory" );
                int afterSeq = afterDynamicObject.getInt("sequence");
                currentDynamicObject.set("sequence", afterSeq);
                afterDynamicObject.set("sequence", currentSeq);
                // Both records go into one save call, so the two sequence values are stored
                // together.
                SaveServiceHelper.save(currentDynamicObject.getDataEntityType(), new Object[]{currentDynamicObject, afterDynamicObject});
                String categoryName = currentDynamicObject.getString("name");
                String categoryNumber = currentDynamicObject.getString("number");
                AnalysisOpLogParam logParam = getCategorySingleLogParam(categoryName, categoryNumber);
                logParam.buildOpName(OperationName.NEXT_DATASET_CATALOG);

                logParam.buildOpResult(OperationResult.SUCCESS);
                AnalysisOpLogHelper.writeOperationLog(logParam);

                // refreshTreeView rebuilds through initTree, which resets the cached focus to the
                // root id; the put on the next lines restores the moved category as the focus for
                // the following actions.
                refreshTreeView();
                String nodeText = afterDynamicObject.getString("name");
                getPageCache().put(FOCUSNODEID, fourceNodeId);
                TreeNode node = new TreeNode(String.valueOf(afterNodeId), fourceNodeId, nodeText);
                TreeView treeView = this.getControl(TREE_KEY);
                treeView.focusNode(node);
            } else {
                // Shown when no later sibling exists under the same parent.
                this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最底层，不能下移。", "AbsPivotPlugin_8", "epm-far-formplugin", new Object[0]));
            }

        }
    }

    /**
     * Mirror of moveDownCategory: swaps sequence numbers with the closest earlier sibling.
     * Example: the current sequence is 5 and the siblings have 1 and 3; the descending query
     * limited to one row returns 3, so the current category gets 3 and that sibling gets 5. Both
     * are saved, logged and the tree is rebuilt.
     */
    private void moveUpCategory(String fourceNodeId) {
        DynamicObject currentDynamicObject = BusinessDataServiceHelper.loadSingle(fourceNodeId, "far_datasetcategory");
        String nodeNum = currentDynamicObject.getString("number");
        if ("root".equals(nodeNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许移动。", "AbsPivotPlugin_12", "epm-far-formplugin", new Object[0]));
        } else {
            int currentSeq = currentDynamicObject.getInt("sequence");
            Long parentId = currentDynamicObject.getLong("parent.id");
            QFilter beforeNodeSeqFilter = new QFilter("sequence", "<", currentSeq);
            QFilter parentNodeIdFilter = new QFilter("parent", "=", parentId);
            QFilter[] sqlFilters = new QFilter[]{beforeNodeSeqFilter, parentNodeIdFilter};
            // Sorting descending with a limit of one row picks the nearest earlier sibling instead
            // of the first one.
            DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "far_datasetcategory", "id,sequence", sqlFilters, "sequence desc", 1);
            if (!Objects.isNull(dcs) && dcs.size() != 0) {
                Long beforeNodeId = dcs.get(0).getLong("id");
                DynamicObject beforeDynamicObject = BusinessDataServiceHelper.loadSingle(beforeNodeId, "far_datasetcategory");
                int beforeSeq = beforeDynamicObject.getInt("sequence");
                currentDynamicObject.set("sequence", beforeSeq);
                beforeDynamicObject.set("sequence", currentSeq);
                SaveServiceHelper.save(currentDynamicObject.getDataEntityType(), new Object[]{currentDynamicObject, beforeDynamicObject});
                String categoryName = currentDynamicObject.getString("name");
                String categoryNumber = currentDynamicObject.getString("number");
                AnalysisOpLogParam logParam = getCategorySingleLogParam(categoryName, categoryNumber);
                logParam.buildOpName(OperationName.UP_DATASET_CATALOG);
                logParam.buildOpResult(OperationResult.SUCCESS);
                AnalysisOpLogHelper.writeOperationLog(logParam);
                refreshTreeView();
                // Put back after the rebuild, because initTree has just reset the cached focus to
                // the root.
                getPageCache().put(FOCUSNODEID, fourceNodeId);

                String nodeText = beforeDynamicObject.getString("name");
                TreeNode node = new TreeNode(String.valueOf(beforeNodeId), fourceNodeId, nodeText);
                TreeView treeView = this.getControl(TREE_KEY);
                treeView.focusNode(node);
            } else {
                // Shown when no sibling with a smaller sequence exists under the same parent.
                this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最顶层，不能上移。", "AbsPivotPlugin_7", "epm-far-formplugin", new Object[0]));
            }

        }
    }

    /**
     * Opens the category form modally in EDIT status on the focused category, passing its parent
     * id, number, name and the model, with operate "modify". The root category is refused. When
     * the form closes, modifycategoryclosecallback leads to updateTreeView, which keeps the edited
     * node focused.
     */
    private void modifyCategory(String fourceNodeId) {
        DynamicObject currentDynamicObject = BusinessDataServiceHelper.loadSingle(fourceNodeId, "far_datasetcategory");
        String nodeNum = currentDynamicObject.getString("number");
        if ("root".equals(nodeNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许编辑。", "AbsPivotPlugin_3", "epm-far-formplugin", new Object[0]));
        } else {
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setFormId("far_datasetcategory");
            // The cached focus id is parsed as a long, both to query the category here and to set
            // the form's primary key below.
            QFilter q = new QFilter("id", "=", Long.valueOf(fourceNodeId));
            QFilter[] filters = new QFilter[]{q};
            String selectFields = "name,number,parent.id,permclass.id";
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_datasetcategory", selectFields, filters);
            Long parnetId = dynamicObject.getLong("parent.id");
            baseShowParameter.setCustomParam("parentid", parnetId);
            baseShowParameter.setCustomParam("selectnodeid", fourceNodeId);
            String selectNodeNumber = dynamicObject.getString("number");
            baseShowParameter.setCustomParam("selectnodenumber", selectNodeNumber);
            String selectNodeName = dynamicObject.getString("name");
            baseShowParameter.setCustomParam("selectnodename", selectNodeName);
            // "dmmodel_id" gives the id of the model base data field, not the whole object.
            Object dmModel = this.getModel().getValue("dmmodel_id");
            baseShowParameter.setPkId(Long.valueOf(fourceNodeId));
            baseShowParameter.setStatus(OperationStatus.EDIT);
            baseShowParameter.setCustomParam("dmmodel", dmModel);
            baseShowParameter.setCustomParam("operate", "modify");
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, "modifycategoryclosecallback"));
            this.getView().showForm(baseShowParameter);
        }

    }
    /**
     * Asks for confirmation before deleting the focused category; the root category is refused.
     */
    private void deleteCategory(String fourceNodeId) {
        DynamicObject currentDynamicObject = BusinessDataServiceHelper.loadSingle(fourceNodeId, "far_datasetcategory");
        String nodeNum = currentDynamicObject.getString("number");
        if ("root".equals(nodeNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "AbsPivotPlugin_11", "epm-far-formplugin", new Object[0]));
        } else {
            // The confirm answer arrives later in confirmCallBack with no argument, so the
            // category id is kept in the page cache for deleteCategoryConfirmCallBack to read.
            getPageCache().put(DELETEIDPAGECACHE,fourceNodeId);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deletecategoryconfirmcallback");
            this.getView().showConfirm(ResManager.loadKDString("确定要删除该数据集分类吗？", "DatasetListPlugin_20",
                    "epm-far-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        }

    }

    /**
     * Opens the category form in ADDNEW status with the focused category as parent, its number and
     * the model, with operate "add". The close callback addcategoryclosecallback rebuilds the
     * tree, which moves the focus back to the root.
     */
    private void addCategory(String fourceNodeId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setFormId("far_datasetcategory");
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        // parentid is passed as a Long while selectnodeid keeps the string form of the same id.
        baseShowParameter.setCustomParam("parentid", LongUtil.toLong(fourceNodeId));
        baseShowParameter.setCustomParam("selectnodeid", fourceNodeId);
        String selectNodeNumber = getSelectNodeNumber(fourceNodeId);
        baseShowParameter.setCustomParam("selectnodenumber", selectNodeNumber);
        Object dmModel = this.getModel().getValue("dmmodel_id");
        baseShowParameter.setCustomParam("dmmodel", dmModel);
        baseShowParameter.setCustomParam("operate", "add");
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "addcategoryclosecallback"));
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Looks up the number of one category by its id, parsed from the string form.
     */
    private String getSelectNodeNumber(String fourceNodeId) {
        QFilter q1 = new QFilter("id", "=", Long.valueOf(fourceNodeId));
        QFilter[] filters = new QFilter[]{q1};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_datasetcategory", "number", filters);
        String selectNodeNumber = dynamicObject.getString("number");
        return selectNodeNumber;
    }

    /***
     * 设置新增按钮的可见性
     *
     * @param nodeId
     */
    private void setButtonVisible(String nodeId) {
        // Toggles which "new" buttons show for a clicked node id: "1", "2" and "root" show
        // btn_newquery and btn_newguide and hide btn_new; "3" does the reverse; any other id
        // leaves the buttons as they are.
        switch(nodeId) {
        case "1":
        case "2":
        case "root":
            this.getView().setVisible(true, new String[]{"btn_newquery", "btn_newguide"});
            this.getView().setVisible(false, new String[]{"btn_new"});
            break;
        case "3":
            this.getView().setVisible(false, new String[]{"btn_newquery", "btn_newguide"});
            this.getView().setVisible(true, new String[]{"btn_new"});
            break;
        default:
        }

    }

    /**
     * Adds a not_in condition to the given filter, excluding the dataset ids filed under key "1"
     * of the permission map for this model, user and app; getReadOnlyIds reads key "2" of a
     * similar map.
     */
    private void addPermClassFilter(QFilter qFilter) {
        // 获取数据集的用户权限分类
        Set<Long> noPermId = new HashSet<>(16);
        // Copying into a fresh HashSet gives the not_in condition a plain set of ids.
        noPermId.addAll(
            PermClassEntityHelper.getDiscPermissionMap("fidm_dataset", getDMModelId(), getUserId(), getView().getFormShowParameter().getAppId()).get("1"));
        // 排除无权限的数据集
        qFilter.and(new QFilter("id", QCP.not_in, noPermId));
    }

    /**
     * Rebuilds the list filter from the first selected tree node. A node with a non-empty parentid
     * filters on its own category id; the root, whose parentid createRootNode sets to "", also
     * matches category 0 or null, so uncategorised datasets show under it. Example: root id 900
     * gives category = 900 or 0 or null. Model, scope "1" and permission filters follow. If any
     * step throws, such as get(0) on an empty selection, the method returns without changing the
     * list.
     */
    private void refreshBillList() {
        try{
            TreeView tree = (TreeView) this.getView().getControl(TREE_KEY);
            List<Map<String, Object>> selectNodes = tree.getTreeState().getSelectedNodes();
            Map<String, Object> selectNode = selectNodes.get(0);
            String parentId = (String) selectNode.get("parentid");

            // The filter 1 = 1 matches every row and gives the following and calls a base to chain
            // onto.
            QFilter qFilter = new QFilter("1", "=", 1);
            String currentNodeId = (String) selectNode.get("id");
            if (StringUtils.isNotEmpty(parentId)) {
                qFilter.and("category", QCP.equals, Long.valueOf(currentNodeId));
            } else {
                QFilter categoryFilter = new QFilter("category", QCP.equals, Long.valueOf(currentNodeId));
                categoryFilter.or("category", QCP.equals, 0L);
                categoryFilter.or("category", QCP.is_null, null);
                qFilter.and(categoryFilter);
            }

            // 设置model
            long modelId = this.getModelId();
            qFilter.and("discmodel", QCP.equals, modelId);
            qFilter.and("scope", QCP.equals, "1");
            // 根据权限控制过滤数据集
            addPermClassFilter(qFilter);

            BillList billList = (BillList) this.getControl("billlistap");
            // The selection is cleared before the new filter is applied, so no row of the earlier
            // result stays selected.
            billList.clearSelection();
            FilterParameter fp = new FilterParameter();
            fp.getQFilters().add(qFilter);
            billList.setFilterParameter(fp);
            billList.refresh();
        }catch (Exception e){
            return;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change of the model field matters here; a change to the same primary key, or to
        // an empty value, returns without rebuilding anything.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (ctl_discmodel.equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
                return;
            }

            if (newValue != null) {
                // The cache is updated before the rebuild so that getModelId, used inside
                // refreshBillList, already returns the new model.
                getPageCache().put("dmmodelid", newValue.getString("id"));
            } else {
                return;
            }
            Long modelId = newValue.getLong("id");
            TreeView tree = (TreeView) this.getView().getControl(TREE_KEY);
            // Nodes of the previous model are cleared before initTree adds the new root, otherwise
            // both trees would sit in the control.
            tree.deleteAllNodes();
            initTree(modelId);
            refreshBillList();
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches toolbar items; most cases delegate to one method, while refresh and display
        // property are handled inline.
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key) {
        case "btn_new":
            actionNew();
            break;
        case "btn_newquery":
            actionNewQuery();
            break;
        case "btn_newguide":
            actionNewGuide();
            break;
        case "btn_refresh":
            // 刷新
            getPageCache().remove("readonlydataset");
            setButtonEnable(Boolean.TRUE);
            refreshBillList();
            break;
        case "btn_edit":
            // 编辑
            actionEdit();
            break;
        case "btn_manage":
            //数据集管理
            openManage();
            break;
        case "btn_del":
            // 删除
            actionDelete();
            break;
        case "btn_copy":
            // 复制
            actionCopy();
            break;
        case "btn_enable":
            // 启用
            actionEnable(true);
            break;
        case "btn_disable":
            // 禁用
            actionEnable(false);
            break;
        case "btn_preview":
            // 进入预览页面
            openPreviewPage();
            break;
        case "btn_import":
            // 导入
            openImportType();
            break;
        case "btn_export":
            // 导出
            beforeExport();
            break;
        case DISPLAYPROPERTY:
            BillList billList = (BillList) getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            // Exactly one selected row is required; none or several rows show the same tip.
            if (selectedRows == null || selectedRows.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
                return;
            }

            Long dataSetId = LongUtil.toLong(billList.getSelectedRows().get(0).getPrimaryKeyValue());

            DatasetStyleEnum style = DatasetServiceHelper.getDatasetStyle(dataSetId);
            // The form is chosen by dataset style: query-style datasets go to
            // openEditPageWithGuide here, every other style to openDataSetDisplay, both opened
            // without copying.
            if (Objects.equals(DatasetStyleEnum.QUERY, style)) {
                openEditPageWithGuide(dataSetId, "fidm_dataset", false);
            } else {
                openDataSetDisplay(dataSetId, false);
            }

            break;
        // btn_move has no break and falls into the empty default, so nothing runs after
        // moveCategory.
        case "btn_move":
            moveCategory();
        default:
        }

    }

    /**
     * Opens the dataset management page in a new main tab for one selected dataset. Only
     * multiple-row datasets whose current style is not GUIDE pass; any other type or style shows a
     * tip. The dataset id comes from the focused list row.
     */
    private void openManage() {
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
            return;
        }
        Long datasetId = (Long) billList.getFocusRowPkId();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasetId, billList.getEntityType().getName(), "discmodel.id,type,currentstyle");
        String type = obj.getString("type");
        String currentStyle = obj.getString("currentstyle");
        if (!DataSetTypeEnum.MULTIPLE_ROW.getType().equals(type) || DatasetStyleEnum.GUIDE.getType().equals(currentStyle)) {
            getView().showTipNotification(ResManager.loadKDString("数据集管理页面需要查询式多行数据集打开。", "DatasetListPlugin_57", "epm-far-formplugin", new Object[0]));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fidm_dataset_manage");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCustomParam("datasetId", datasetId);
        getView().showForm(fsp);
    }

    /**
     * Opens the category picker modally after checking that a model is chosen and at least one
     * dataset is selected; the picked category is applied to the selected datasets in
     * moveDatasetCategoryCallBack.
     */
    private void moveCategory() {
        long modelId = this.getModelId();
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }

        BillList list = (BillList)this.getControl(BILLLISTAP);
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的数据。", "DatasetListPlugin_58",
                    "epm-far-formplugin", new Object[0]));
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("far_move_datasetcategory");
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "movedatasetcategory"));
        fsp.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(fsp);
    }

    /**
     * 新增向导式数据集
     */
    private void actionNewGuide() {

        // Opens the type chooser with datasetshowtype "guide"; the chosen type comes back through
        // createguidedataset, which opens the matching edit form in createGuideDatasetCallBack.
        long modelId = this.getModelId();
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "epm-far-business", new Object[0]));
        fsp.setFormId("fidm_selectaddchaptertype");
        fsp.setCustomParam("DISC_MODEL_ID", String.valueOf(modelId));
        fsp.setCustomParam("sourcefrom", "datasetlist");    //标识从数据集清单新增
        fsp.setCustomParam("datasetshowtype", "guide");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "createguidedataset"));
        this.getView().showForm(fsp);

    }

    /**
     * 新增查询式数据集
     */
    private void actionNewQuery() {
        // Same chooser as actionNewGuide but with datasetshowtype "query"; the chosen type comes
        // back through createquerydataset and createQueryDatasetCallBack.
        long modelId = this.getModelId();
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "epm-far-business", new Object[0]));
        fsp.setFormId("fidm_selectaddchaptertype");
        fsp.setCustomParam("DISC_MODEL_ID", String.valueOf(modelId));
        fsp.setCustomParam("sourcefrom", "datasetlist");    //标识从数据集清单新增
        fsp.setCustomParam("datasetshowtype", "query");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "createquerydataset"));
        this.getView().showForm(fsp);
    }

    /**
     * 打开查询式数据集页面
     *
     * @param dataSetId 数据集id
     */
    private void openDataSetDisplay(Long dataSetId, boolean isCopy) {
        // 校验编辑权限
        checkPerm("btn_edit");
        // The model checks run before the model field is read, so a failure there stops the open
        // before any tab is created.
        ModelStrategy.checkUseModels(dataSetId, "");
        Object dmModel = this.getModel().getValue(ctl_discmodel);
        if (Objects.nonNull(dmModel)) {
            IFormView mainPageView = this.getView().getMainView();
            // The page id joins the list page id, the dataset id and the entity name, so each
            // dataset gets at most one tab per list page. Example: list page "abc" and dataset 123
            // give "abc123fidm_dataset"; opening it again finds that view and activates it instead
            // of creating another one.
            String pageId = this.getView().getPageId() + dataSetId + "fidm_dataset";
            String selectFields = "type,name";
            DynamicObject dataSetObject = QueryServiceHelper.queryOne("fidm_dataset", selectFields, new QFilter("id", QCP.equals, dataSetId).toArray());
            String type = dataSetObject.getString("type");
            // Multiple-valued datasets are rejected here; only single-valued and multiple-row
            // datasets open in this form.
            if (DataSetTypeEnum.MULTIPLE_VALUED.getType().equals(type)) {
                getView().showTipNotification(ResManager.loadKDString("请选择单值或多行数据集。", "DatasetListPlugin_43", "epm-far-formplugin", new Object[0]));
                return;
            }
            // Can throw when the source report was deleted, is disabled or is outside the user's
            // reach, which stops the open before any tab is shown.
            checkTemplatePerm(dataSetId);
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                String dataSetName = dataSetObject.getString("name");
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(dataSetName)) {
                    formShowParameter.setCaption(dataSetName);
                }
                formShowParameter.setFormId(getQueryDatasetFromId());
                String focusNodeId = getPageCache().get(FOCUSNODEID);
                // categoryid comes from the cached focus and is parsed as a long, so the page
                // expects the focus id to be set before this call.
                formShowParameter.setCustomParam("categoryid",Long.valueOf(focusNodeId));
                formShowParameter.setCustomParam("dataset_type", type);
                formShowParameter.setCustomParam("dataset_id", dataSetId);
                Long dmModelId = ((DynamicObject) dmModel).getLong("id");
                formShowParameter.setCustomParam("dmmodel_id", dmModelId);
                formShowParameter.setCustomParam("isCopy", isCopy);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setPageId(pageId);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 检查报表模板权限
     * @param dataSetId
     */
    private void checkTemplatePerm(Long dataSetId) {
        // Only datasets with the CM_TEMPLATE source and non-blank "data" JSON are checked; others
        // return at once. The template must exist in bcm_templateentity, have status "1" and be
        // among the templates returned for the dataset's source id; each failure throws a
        // KDBizException naming the template.
        DynamicObject singleDS = DatasetDataReader.getSingleDS(dataSetId);
        if (!Objects.equals(DataSrcTypeEnum.CM_TEMPLATE.getType(), singleDS.getString("datasrctype"))) {
            return;
        }
        String data = singleDS.getString("data");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(data)) {
            return;
        }
        // The stored JSON is parsed into DatasetDataVo to read the template id that the checks
        // below compare against.
        DatasetDataVo vo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {});
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_templateentity", "name,status",
                new QFilter[]{new QFilter("id", QCP.equals, vo.getTemplate().getTemplateId())});
        if (Objects.isNull(dynamicObject)) {
            throw new KDBizException(ResManager.loadKDString("数据集来源报表已被删除。", "DatasetListPlugin_54", "epm-far-formplugin", new
                    Object[0]));
        }
        String name = dynamicObject.getString("name");
        if (!Objects.equals(dynamicObject.getString("status"), "1")) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”报表已被禁用。", "DatasetListPlugin_55", "epm-far-formplugin", new Object[0]), name));
        }

        // The keys of the returned map are the template ids available for this source; a missing
        // key means the user may not use that report.
        Map<Long, String> datasrcid = BCMMsServiceHelper.getTemplate(singleDS.getLong("datasrcid"));
        if (!datasrcid.containsKey(vo.getTemplate().getTemplateId())) {
            throw new KDBizException(String.format(ResManager.loadKDString("您没有“%s”报表权限。", "DatasetListPlugin_56", "epm-far-formplugin",
                    new Object[0]), name));
        }
    }

    /**
     * 导出数据前，判断数据集是否包含报表切片和按表取数
     */
    private void beforeExport() {

        // Checks, before exporting, whether the selection contains datasets with the COMPONENT or
        // CM_TEMPLATE source, which fidm_dataset_single records. If any do, a Yes/No confirm is
        // shown and a Yes reaches exportData through DATASET_EXPORT_CONFIRM. With nothing selected
        // the same notice is shown as a tip and the export runs at once, without asking.
        long modelId = this.getModelId();
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }

        BillList list = (BillList)this.getControl(BILLLISTAP);

        if (list.getSelectedRows().size() != 0) {

            Object[] ids = list.getSelectedRows().getPrimaryKeyValues();
            QFilter filter = new QFilter("dataset.id", "in", ids).and("datasrctype", "in",
                    Lists.newArrayList(DataSrcTypeEnum.COMPONENT.getType(), DataSrcTypeEnum.CM_TEMPLATE.getType()));
            // One exists query covers all selected ids, so a single matching row is enough to
            // bring up the confirm.
            boolean exists = QueryServiceHelper.exists("fidm_dataset_single", filter.toArray());
            if (exists) {
                this.getView().showConfirm(ResManager.loadKDString("报表切片和按表取数数据集暂无法导出。", "DatasetListPlugin_49",
                                "epm-far-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(DATASET_EXPORT_CONFIRM, this));
                return;
            }
            exportData();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("报表切片和按表取数数据集暂无法导出。", "DatasetListPlugin_49",
                    "epm-far-formplugin", new Object[0]));
            exportData();
        }

    }

    @Override
    public DynamicObject[] handleDys(DynamicObject[] dys) {
        // Reshapes the rows handed to the export. The model type decides whether budget (EB) rules
        // apply to single rows. Rows of fidm_dataset_single are adjusted one by one in place; any
        // other rows are grouped by their "dataset" reference into one fidm_dataset_multi object
        // per dataset. An empty array gives an empty entity type, so it takes the grouping branch,
        // builds nothing and is returned unchanged.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(getModelId());
        ModelInfo model = modelStrategyEx.getModel().getModelInfo();
        boolean isEb = false;
        if (Objects.equals(DisModelTypeEnum.EB.getType(), model.getModelType())) {
            isEb = true;
        }
        String entityName = "bcm_model";
        // Shared across all rows so each source model's number is queried at most once per export.
        Map<Long, String> modelMap = Maps.newHashMap();
        String entityType = "";
        if (!ObjectUtils.isEmpty(dys)) {
            DynamicObject dy = dys[0];
            entityType = dy.getDataEntityType().toString();
        }
        if (entityType.equals("fidm_dataset_single")) {
            for (DynamicObject dy : dys) {
                handleSingleDys(modelMap, dy, isEb, entityName);
            }
        } else {
            // groupingBy collects into a HashMap, so the order of the resulting datasets need not
            // follow the input order.
            Map<Object, List<DynamicObject>> dataset = Arrays.stream(dys).collect(Collectors.groupingBy(c -> c.get("dataset")));
            List<DynamicObject> adjSettingImportData = Lists.newArrayListWithExpectedSize(13);
            dataset.entrySet().stream().forEach(entry -> {
                DynamicObject key = (DynamicObject) entry.getKey();
                // Each dataset's rows are sorted by "desq" before becoming entries. Example: rows
                // of dataset A with desq 2 and 1, plus one row of dataset B, give two objects,
                // with A's entries in desq order 1 then 2.
                List<DynamicObject> value = entry.getValue().stream().sorted(Comparator.comparing(e -> (Integer) e.get("desq"))).collect(Collectors.toList());
                DynamicObject descDy = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_multi");
                descDy.set("number", key.get("number"));
                descDy.set("name", key.get("name"));
                // 获取分录
                DynamicObjectCollection desEntryEntity = descDy.getDynamicObjectCollection("entryentity");
                value.forEach(c -> {
                    // 添加分录数据
                    DynamicObject desEntry = desEntryEntity.addNew();
                    desEntry.set("formulanumber", c.get("number"));
                    desEntry.set("formulatext", c.get("formulatext"));
                    desEntry.set("formulaname", c.get("name"));
                    desEntry.set("formulatype", c.get("formulatype"));
                });
                adjSettingImportData.add(descDy);
            });
            // The array is replaced only when at least one object was built; otherwise the input
            // rows are returned as they are.
            if (adjSettingImportData.size() > 0) {
                dys = adjSettingImportData.toArray(new DynamicObject[adjSettingImportData.size()]);
            }
        }
        return dys;
    }

    private void handleSingleDys(Map<Long, String> modelMap, DynamicObject dy, boolean isEb, String entityName) {
        // For an EB model, a row whose source is the current model throws, which ends the whole
        // export with that message.
        if (isEb && Objects.equals(dy.getString("datasrctype"), DataSrcTypeEnum.CURRENT_MODEL.getType())) {
            throw new KDBizException(ResManager.loadKDString("预算数据集暂不支持导出。", "DatasetListPlugin_37", "epm-far-formplugin", new Object[]{}));
        }
        String type = dy.getString("dataset.type");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(type)) {
            // The stored type code is replaced by the display text of its enum entry, so the
            // export shows text instead of the code.
            dy.set("dataset.type", DataSetTypeEnum.getEnumByType(type).getBridge().loadKDString());
        }
        long dataSrcId = dy.getLong("datasrcid");
        String number = dy.getString("datasrcnumber");
        // A blank source number is filled from the source model's shownumber. Example: two rows
        // both with datasrcid 77 cause one query; the second row reads the number from modelMap.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(number)) {
            if (modelMap.containsKey(dataSrcId)) {
                dy.set("datasrcnumber", modelMap.get(dataSrcId));
            } else {
                DynamicObject srcModel = QueryServiceHelper.queryOne(entityName, "shownumber", new QFilter[]{new QFilter("id", QCP.equals, dataSrcId)});
                number = srcModel.getString("shownumber");
                dy.set("datasrcnumber", number);
                modelMap.put(dataSrcId, number);
            }
        }
    }

    private void exportData() {
        // The log result starts as SUCCESS and is set to FAILURE in the catch; the finally block
        // writes whichever result was reached, so each export attempt leaves exactly one log
        // entry.
        AnalysisOpLogParam logParam = getSingleLogParam().buildOpName(OperationName.EXPORT);
        try{
            logParam.buildOpResult(OperationResult.SUCCESS);
            // The single-value export is limited to rows from the merge, report or current model
            // sources; the multi-value filter has no source limit.
            List<String> types = Lists.newArrayList(DataSrcTypeEnum.MERGE_MODEL.getType(),
                    DataSrcTypeEnum.RPT_MODEL.getType(), DataSrcTypeEnum.CURRENT_MODEL.getType());
            // getExportFilters makes a new builder for each call, so the conditions export adds to
            // these builders do not leak into later exports.
            QFBuilder singleFilters = getExportFilters().and("datasrctype", "in", types);
            QFBuilder mutilFilters = getExportFilters();
            //单值和多行数据模板（fidm_dataset_single）
            BillList list = (BillList)this.getControl(BILLLISTAP);
            Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
            // A selection takes priority: only the selected datasets are exported, split by type
            // in export.
            if (Objects.nonNull(primaryKeyValues) && primaryKeyValues.length > 0) {
                QFBuilder qFilter = new QFBuilder("id", QCP.in, primaryKeyValues);
                export(singleFilters, mutilFilters, qFilter);
                return;
            }
            // With the root focused, every dataset of the model is exported to both templates
            // without a per-dataset filter.
            if (this.checkAll()) {
                this.exportData("fidm_dataset_single", singleFilters.toArray(),
                        ResManager.loadKDString("单值和多行数据集列表导出", "DatasetListPlugin_50", "epm-far-formplugin", new Object[0]),
                        "fidm_dataset_single_IMPT_S", "fidm_dataset_single");
                //多值数据模板
                this.exportData("fidm_dataset_multivalue", mutilFilters.toArray(),
                        ResManager.loadKDString("多值数据集列表导出", "DatasetListPlugin_51", "epm-far-formplugin", new Object[0]),
                        "fidm_dataset_multi_IMPT_S", "fidm_dataset_multi");
            } else {
                //获取目录节点id
                TreeView tree = getControl(TREE_KEY);
                Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
                Long id = LongUtil.toLong(focusNode.get("id"));
                // Otherwise only datasets of the focused category, in this model and scope "1",
                // are exported.
                QFBuilder filter = new QFBuilder("discmodel", QCP.equals, this.getModelId());
                filter.and("scope", QCP.equals, "1");
                filter.and(new QFilter("category", QCP.equals, id));
                export(singleFilters, mutilFilters, filter);
            }
        }catch (Exception e){
            logParam.buildOpResult(OperationResult.FAILURE);
            // Any failure inside the export becomes a tip carrying the exception message.
            getView().showTipNotification(String.format(ResManager.loadKDString("导出失败：\"%s\"", "DatasetListPlugin_35", "epm-far-formplugin", new Object[0]), e.getMessage()));
        }finally {
            AnalysisOpLogHelper.writeOperationLog(logParam);
        }

    }


    private void export(QFBuilder singleFilters, QFBuilder mutilFilters, QFBuilder qFilter) {
        // Looks up the type of each matching dataset, groups ids by type and exports them.
        // Example: selected ids 10 (single-valued), 11 (multiple-row) and 12 (multiple-valued)
        // give one multi-value export for dataset in {12} inside the loop and one single export
        // for dataset in {10, 11} after it. An empty result exports nothing and shows no message;
        // types other than these three are ignored.
        DynamicObjectCollection ids = QueryServiceHelper.query("fidm_dataset", "id,type", qFilter.toArray());
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        Map<String, Set<Long>> typeIds = ids.stream()
                .collect(Collectors.groupingBy((dy) -> dy.getString("type"), Collectors.mapping((dy) -> dy.getLong("id"), Collectors.toSet())));
        Set<Long> singleIds = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, Set<Long>> entry : typeIds.entrySet()) {
            if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(entry.getKey())) {
                singleIds.addAll(entry.getValue());
            } else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(entry.getKey())) {
                singleIds.addAll(entry.getValue());
            } else if (DataSetTypeEnum.MULTIPLE_VALUED.getType().equals(entry.getKey())) {
                // The multi-value export runs inside the loop as soon as that type's entry is
                // reached, using the passed-in builder with the id condition added.
                mutilFilters.add(new QFilter("dataset", "in", entry.getValue()));
                //多值数据模板
                this.exportData("fidm_dataset_multivalue", mutilFilters.toArray(),
                        ResManager.loadKDString("多值数据集列表导出", "DatasetListPlugin_51", "epm-far-formplugin", new Object[0]),
                        "fidm_dataset_multi_IMPT_S", "fidm_dataset_multi");
            }
        }
        if (!CollectionUtils.isEmpty(singleIds)) {
            // Adding the id condition changes the builder passed in by the caller, which is why
            // exportData gives each export fresh builders.
            singleFilters.and(new QFilter("dataset", "in", singleIds));
            this.exportData("fidm_dataset_single", singleFilters.toArray(),
                    ResManager.loadKDString("单值/多行数据集列表导出", "DatasetListPlugin_52", "epm-far-formplugin", new Object[0]),
                    "fidm_dataset_single_IMPT_S", "fidm_dataset_single");
        }
    }

    private boolean checkAll() {
        // True only when the tree's focus node id equals the cached root id; no focus node gives
        // false.
        TreeView tree = (TreeView) this.getControl(TREE_KEY);
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        if (Objects.nonNull(focusNode)) {
            String number = focusNode.get("id").toString();
            if (this.isRootNode(number)) {
                return true;
            }
        }
        return false;
    }

    private QFBuilder getExportFilters() {
        // The export entities reach the model and scope through their "dataset" reference, hence
        // the dataset. paths instead of the plain field names used by the list filter.
        QFBuilder filter = new QFBuilder("dataset.discmodel", QCP.equals, this.getModelId());
        filter.and("dataset.scope", QCP.equals, "1");
        return filter;
    }

    /**
     * 点击导入按钮
     */
    public void openImportType() {
        // Opens the import type chooser modally; its answer comes back through callback_importtype
        // to handleImportFunction.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("far_dataset_import");
        fsp.setCloseCallBack(new CloseCallBack(this, "callback_importtype"));
        this.getView().showForm(fsp);
    }

    /**
     * 导入弹窗返回后，根据选择类型进行分发操作
     *
     * @param evt
     */
    public void handleImportFunction(ClosedCallBackEvent evt) {
        // A null or empty answer means the chooser was closed without picking; "1" starts the
        // single import, "2" the multi import, and any other value is ignored.
        if ((Objects.isNull(evt.getReturnData()))
                || kd.bos.dataentity.utils.StringUtils.isEmpty(evt.getReturnData().toString())) {
            return;
        }
        String type = evt.getReturnData().toString();
        if (kd.bos.dataentity.utils.StringUtils.equals("1", type)) {
            importSingleData();
        } else if (kd.bos.dataentity.utils.StringUtils.equals("2", type)) {
            importMultiData();
        }
    }

    private void importSingleData() {
        // Starts the common import for fidm_dataset_single with the named import plugin; when it
        // closes, importdataback refreshes the list.
        long modelId = this.getModelId();
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
        String listName = ResManager.loadKDString("数据集列表", "DatasetListPlugin_34", "epm-far-formplugin", new Object[0]);
        ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(this.getBizAppId());
        AbsCommonImport.invokeOperation("fidm_dataset_single", "kd.epm.far.formplugin.common.dataset.DataSetImportPlugin",
                closeCallBack, this.getModelId(), typeEnum, this.getView(), listName);
    }

    private void importMultiData() {
        // Same as importSingleData but for fidm_dataset_multi with its own import plugin class.
        long modelId = this.getModelId();
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
        String listName = ResManager.loadKDString("数据集列表", "DatasetListPlugin_34", "epm-far-formplugin", new Object[0]);
        ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(this.getBizAppId());
        AbsCommonImport.invokeOperation("fidm_dataset_multi", "kd.epm.far.formplugin.common.dataset.DataSetImportMultiPlugin",
                closeCallBack, this.getModelId(), typeEnum, this.getView(), listName);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Routes closed child forms by action id. DATASET_NEW_CLOSE refreshes the list only when
        // the child returned data, while importdataback refreshes it in every case.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch(actionId) {
        case DATASET_NEW_CLOSE:
            if (evt.getReturnData() != null) {
                this.refreshBillList();
            }
            break;
        case "importdataback":
            this.refreshBillList();
            break;
        case "callback_importtype":
            handleImportFunction(evt);
            break;
        case "createquerydataset":
            createQueryDatasetCallBack(evt);
            break;
        case "createguidedataset":
            createGuideDatasetCallBack(evt);
            break;
        case "movedatasetcategory":
            moveDatasetCategoryCallBack(evt);
            break;
        case "addcategoryclosecallback":
            addCategoryCloseCallBack(evt);
            break;
        case "modifycategoryclosecallback":
            modifyCategoryCloseCallBack(evt);
            break;
        default:
        }

    }

    private void modifyCategoryCloseCallBack(ClosedCallBackEvent evt) {
        // A null return means the form closed without saving, so the tree is left as it is.
        Object returnData = evt.getReturnData();
        if (Objects.nonNull(returnData)) {
            updateTreeView();
        }
    }

    private void updateTreeView() {
        // Rebuilds the tree while keeping the current focus: it skips createRootCategoryData and
        // calls createRootNode with needCache FALSE, so the cached root and focus ids survive.
        // After expanding all nodes, it finds the cached focus node in the new tree, updates it in
        // the control and focuses it, which shows the edited category's new name.
        TreeView tree = (TreeView) this.getView().getControl("treeview_group");
        tree.deleteAllNodes();
        // The model id is read from the field's id, not from the page cache that getModelId uses.
        Long modelId = (Long) this.getModel().getValue("dmmodel_id");
        List<Map<String, String>> treeList = buildTreeList(modelId);
        getPageCache().put(TREELIST, SerializationUtils.toJsonString(treeList));
        TreeNode root = createRootNode(modelId, Boolean.FALSE);
        String rootNodeId = getPageCache().get(ROOTNODEID);
        BCMTreeUtils.setEntryNodeDm(root, treeList, rootNodeId);
        BCMTreeUtils.spreadAllNode(root);
        String fourceNodeId = getPageCache().get(FOCUSNODEID);
        TreeNode editNode = root.getTreeNode(fourceNodeId);
        tree.addNode(root);
        tree.updateNode(editNode);
        tree.focusNode(editNode);
    }

    private void refreshTreeView() {
        // Unlike updateTreeView, this goes through initTree, so the focus returns to the root
        // unless the caller sets it again.
        TreeView tree = (TreeView) this.getView().getControl("treeview_group");
        tree.deleteAllNodes();
        Long modelId = (Long) this.getModel().getValue("dmmodel_id");
        initTree(modelId);
    }

    private void initTree(Long modelId) {
        // Order matters: the root category must exist before createRootNode queries its id, and
        // createRootNode must cache the root id before setEntryNodeDm reads it to attach the
        // children.
        createRootCategoryData(modelId);
        List<Map<String, String>> treeList = buildTreeList(modelId);
        getPageCache().put(TREELIST, SerializationUtils.toJsonString(treeList));
        TreeNode root = createRootNode(modelId, Boolean.TRUE);
        String rootNodeId = getPageCache().get(ROOTNODEID);
        BCMTreeUtils.setEntryNodeDm(root, treeList, rootNodeId);
        BCMTreeUtils.spreadAllNode(root);
        TreeView tree = (TreeView) this.getControl("treeview_group");
        tree.addNode(root);
        tree.focusNode(root);
        // The root is focused after each build, so btn_new, which applies to the "3" node, is
        // hidden again.
        this.getView().setVisible(false, new String[]{"btn_new"});
    }

    private void addCategoryCloseCallBack(ClosedCallBackEvent evt) {
        // Rebuilds the tree only when the category form returned data, meaning a category was
        // saved.
        Object returnData = evt.getReturnData();
        if (Objects.nonNull(returnData)) {
            refreshTreeView();
        }
    }

    private void moveDatasetCategoryCallBack(ClosedCallBackEvent evt) {
        // The picker returns the target category id as text; a null or empty answer means nothing
        // was picked.
        if ((Objects.isNull(evt.getReturnData())) || kd.bos.dataentity.utils.StringUtils.isEmpty(evt.getReturnData().toString())) {
            return;
        }
        BillList billList = (BillList) this.getControl("billlistap");
        // The log parameter is sized by the number of selected rows and gets one format entry per
        // dataset moved in the loop.
        AnalysisOpLogParam logParamSuccess = getMoveMultiLogParam(billList.getSelectedRows().size()).buildOpResult(OperationResult.SUCCESS);
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", QCP.equals, getDMModelId())});
        String categoryId = evt.getReturnData().toString();
        for (ListSelectedRow row : billList.getSelectedRows()) {
            Object datasetId = row.getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset");
            dynamicObject.set("category", categoryId);
            // Each dataset is loaded, changed and updated on its own, so one dataset per selected
            // row is written.
            SaveServiceHelper.update(dynamicObject);
            logParamSuccess.buildBatchFormatParams(new Object[]{model.getString("number"), dynamicObject.getString("number")});
        }
        AnalysisOpLogHelper.batchWriteOperationLog(logParamSuccess);
        refreshBillList();
    }

    private void createGuideDatasetCallBack(ClosedCallBackEvent evt) {
        // Opens the dataset edit form for the type chosen in the guide chooser: "1" and "2" use
        // the single edit form, "3" the multi-value form, and any other value leaves the form id
        // unset. The model id, type and focused category travel as custom params, and
        // DATASET_NEW_CLOSE refreshes the list when the form returns data.
        if ((Objects.isNull(evt.getReturnData())) || kd.bos.dataentity.utils.StringUtils.isEmpty(evt.getReturnData().toString())) {
            return;
        }
        String type = evt.getReturnData().toString();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE));
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "epm-far-formplugin", new Object[0]));
        if (!"1".equals(type) && !"2".equals(type)) {
            if ("3".equals(type)) {
                fsp.setFormId("fidm_dataset_multivalue_n");
            }
        } else {
            fsp.setFormId("fidm_dataset_single_edit");
        }

        long modelId = this.getModelId();
        fsp.setCustomParam("dmmodelid", "" + modelId);
        fsp.setCustomParam("type", type);
        fsp.setCustomParam("categoryid", Long.valueOf(getPageCache().get(FOCUSNODEID)));
        this.getView().showForm(fsp);
    }

    private void createQueryDatasetCallBack(ClosedCallBackEvent evt) {
        // Type "3" opens the multi-value form modally with the list refresh callback. Any other
        // type opens the query dataset page in a new main tab, with the focused category and
        // isCopy false; no close callback is set for that tab, so closing it does not refresh the
        // list here.
        if ((Objects.isNull(evt.getReturnData())) || kd.bos.dataentity.utils.StringUtils.isEmpty(evt.getReturnData().toString())) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.ADDNEW);

        long modelId = this.getModelId();
        String type = evt.getReturnData().toString();
        if ("3".equals(type)) {
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE));
            formShowParameter.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "epm-far-formplugin", new Object[0]));
            formShowParameter.setFormId("fidm_dataset_multivalue_n");
            formShowParameter.setCustomParam("dmmodelid", "" + modelId);
            formShowParameter.setCustomParam("type", type);
            this.getView().showForm(formShowParameter);
        } else {
            formShowParameter.setCaption(ResManager.loadKDString("新增查询式数据集", "DatasetListPlugin_46", "epm-far-formplugin", new Object[0]));
            formShowParameter.setFormId(getQueryDatasetFromId());

            formShowParameter.setCustomParam("dataset_type", type);
            formShowParameter.setCustomParam("dmmodel_id", modelId);
            String focusNodeId = getPageCache().get(FOCUSNODEID);
            formShowParameter.setCustomParam("categoryid",Long.valueOf(focusNodeId));
            formShowParameter.setCustomParam("isCopy", false);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(formShowParameter);
        }

    }

    private String getQueryDatasetFromId() {
        // Chooses the query dataset page: if the epdm_dm entity type can be loaded without an
        // exception, the newer display form is used; otherwise the error is logged and the older
        // form id is kept.
        String fromId = "far_dataset_display";
        try {
            DatasetUtil.getEntityType("epdm_dm");
            fromId = "far_dataset_display_new";
        } catch (Exception e) {
            log.error("get epdm_dm error : " + e.getMessage());
        }
        return fromId;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Each confirm acts only on a Yes; No or closing the box does nothing.
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch(callBackId) {
        case DATASET_DELETE_CONFIRM:
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                actionDeleteResult();
            }
            break;
        case DATASET_EXPORT_CONFIRM:
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                exportData();
            }
            break;
        case "deletecategoryconfirmcallback":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    deleteCategoryConfirmCallBack();
                }
            break;
        default:
        }

    }

    private void deleteCategoryConfirmCallBack() {
        // The id was stored by deleteCategory before the confirm box opened.
        String fourceNodeId = getPageCache().get(DELETEIDPAGECACHE);
        QFilter currentFilter = new QFilter("id", "=", Long.parseLong(fourceNodeId));
        String selectFields = "id, name,number,parent.id,permclass.id,longnumber";
        QFilter[] currentfilters = new QFilter[]{currentFilter};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_datasetcategory", selectFields, currentfilters);
        String longNumber = dynamicObject.getString("longnumber");
        // The prefix match on longnumber collects candidates, which are then narrowed by parent
        // links to the chosen category and its subtree, removed in one delete call. The
        // query is scoped to the current model, so categories of other models that share a
        // longnumber prefix are left alone.
        QFilter longNumberFilter = new QFilter("longnumber", QCP.like, longNumber + "%");
        long modelId = this.getModelId();
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter[] deletefilters = new QFilter[]{modelFilter, longNumberFilter};
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("far_datasetcategory",
                selectFields, deletefilters);
        // getSubTreeIds keeps only the chosen category and its descendants. Example: chosen id 10
        // with candidates 10, 11 (parent 10) and 12 (parent 1) gives {10, 11}, so 12 is removed
        // from the collection.
        Set<Long> subTreeIds = getSubTreeIds(dynamicObjectCollection, dynamicObject.getLong("id"));
        dynamicObjectCollection.removeIf(row -> !subTreeIds.contains(row.getLong("id")));
        Set<Long> categoryIds = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());
        // The log parameter is sized by the number of categories left after narrowing, with one
        // format entry each in the loop below.
        AnalysisOpLogParam logParamSuccess = getDelCategoryMultiLogParam(dynamicObjectCollection.size()).buildOpResult(OperationResult.SUCCESS);
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", QCP.equals, getDMModelId())});
        for (DynamicObject delDynamicObject : dynamicObjectCollection) {
            Long categoryId = delDynamicObject.getLong("id");
            categoryIds.add(categoryId);
            logParamSuccess.buildBatchFormatParams(new Object[]{model.getString("number"), delDynamicObject.getString("number")});
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("far_datasetcategory"), categoryIds.toArray());
        AnalysisOpLogHelper.batchWriteOperationLog(logParamSuccess);
        // The tree is rebuilt and refocused on the root before the list refresh, so the list shows
        // the root's datasets rather than those of a deleted category.
        refreshTreeView();
        refreshBillList();

    }

    private Set<Long> getSubTreeIds(DynamicObjectCollection rows, Long rootId) {
        // Grows the set from the root by repeated passes over the rows, adding each row whose
        // parent is already in the set, until a pass adds nothing. This works in any row order:
        // with rows grandchild 30 (parent 20) then child 20 (parent 10) and root 10, the first
        // pass adds only 20, the second adds 30 and the third adds nothing and stops. Set.add
        // returns false for ids already present, so the loop ends.
        Set<Long> subTreeIds = Sets.newHashSet(rootId);
        boolean added = true;
        while (added) {
            added = false;
            for (DynamicObject row : rows) {
                if (subTreeIds.contains(row.getLong("parent.id")) && subTreeIds.add(row.getLong("id"))) {
                    added = true;
                }
            }
        }
        return subTreeIds;
    }

    /**
     * 新增事件
     */
    private void actionNew() {
        // 根节点下不允许新增数据集
        String focusNodeId = getPageCache().get(FOCUSNODEID);
        // With no cached focus the id is treated as "0", which is refused just like the root.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(focusNodeId)) {
            focusNodeId = "0";
        }
        if (!this.isRootNode(focusNodeId) && !"0".equals(focusNodeId)) {
            long modelId = this.getModelId();
            if (modelId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
                return;
            }

            FormShowParameter fsp = new FormShowParameter();
            fsp.setParentPageId(this.getView().getPageId());
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE));
            fsp.setStatus(OperationStatus.ADDNEW);
            fsp.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "epm-far-formplugin", new Object[0]));
            // The form depends on the focused node id: "1" and "2" open the single edit form, "3"
            // the multi-value form, and other ids leave the form id unset; the node id is also
            // passed as the dataset type.
            if (!"1".equals(focusNodeId) && !"2".equals(focusNodeId)) {
                if ("3".equals(focusNodeId)) {
                    fsp.setFormId("fidm_dataset_multivalue_n");
                }
            } else {
                fsp.setFormId("fidm_dataset_single_edit");
            }

            fsp.setCustomParam("dmmodelid", "" + modelId);
            fsp.setCustomParam("type", focusNodeId);
            this.getView().showForm(fsp);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("根节点下不能新增。", "DatasetListPlugin_1", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 编辑事件
     */
    private void actionEdit() {
        // Exactly one selected row is required; the dataset id is parsed from the row's string
        // form and the dataset opens in the guided edit form, not as a copy.
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows != null && selectedRows.size() == 1) {
            openEditPageWithGuide(Long.valueOf(selectedRows.get(0).toString()), "fidm_dataset", false);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 删除事件
     */
    private void actionDelete() {
        // Only asks for confirmation here; the deletion happens in actionDeleteResult when the
        // answer is Yes.
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        if (billList.getSelectedRows() != null && billList.getSelectedRows().size() != 0) {
            this.getView().showConfirm(
                ResManager.loadKDString("确认是否删除？", "DatasetListPlugin_5", "epm-far-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(DATASET_DELETE_CONFIRM, this));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "DatasetListPlugin_27", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 删除结果
     */
    private void actionDeleteResult() {
        // Walks the selected rows: a dataset already gone shows a tip and is skipped without a log
        // entry; one that checkActionDelete refuses shows the reason and is logged as a failure;
        // the rest are logged as successes and deleted together in one call. Example: three rows
        // with one enabled dataset delete two and report a count of 2. Both logs are written and
        // the list is refreshed in every case.
        String msg = "";
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        Set<Long> ids = new HashSet<Long>(2);
        AnalysisOpLogParam logParamSuccess = getMultiLogParam(billList.getSelectedRows().size()).buildOpResult(OperationResult.SUCCESS);
        AnalysisOpLogParam logParamFailure = getMultiLogParam(billList.getSelectedRows().size()).buildOpResult(OperationResult.FAILURE);
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", QCP.equals, getDMModelId())});
        for (ListSelectedRow row : billList.getSelectedRows()) {
            DynamicObject dynamicObject = DatasetServiceHelper.getDataSetById(LongUtil.toLong(row.getPrimaryKeyValue()));
            if (dynamicObject == null) {
                msg = String.format(
                        ResManager.loadKDString("“%s”已删除，请刷新列表数据后再操作。", "DatasetListPlugin_28", "epm-far-formplugin", new Object[0]),
                        row.getName());
                this.getView().showTipNotification(msg);
                continue;
            }

            msg = checkActionDelete(dynamicObject.getLong("id"));
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(msg)) {
                this.getView().showTipNotification(msg);
                logParamFailure.buildBatchFormatParams(new Object[]{model.getString("number"), dynamicObject.getString("number")});
                continue;
            }
            logParamSuccess.buildBatchFormatParams(new Object[]{model.getString("number"), dynamicObject.getString("number")});
            ids.add(dynamicObject.getLong("id"));
        }

        if (ids.size() > 0) {
            DatasetServiceHelper.deleteDataSet(ids);
            msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "DatasetListPlugin_29", "epm-far-formplugin", new Object[0]), ids.size());
            this.getView().showSuccessNotification(msg);
        }
        AnalysisOpLogHelper.batchWriteOperationLog(logParamSuccess);
        AnalysisOpLogHelper.batchWriteOperationLog(logParamFailure);
        refreshBillList();
    }

    /**
     * 检查是否允许删除
     *
     * @param datasetId 选中的数据集
     * @return 不能删除的原因，允许删除时为空串
     */
    private String checkActionDelete(Long datasetId) {
        // Returns an empty string when deletion is allowed, otherwise the first reason found, in
        // this order: enabled status, a multi-value dataset that uses it, an analysis scheme in
        // this model, then a module repository entry. A module reference always blocks deletion,
        // with a generic message unless its catalog exists; when a chapter uses the module, its
        // template, chapter group or report decides the final message.
        String msg = "";
        DynamicObject dataset = DatasetServiceHelper.getDataSetById(datasetId);
        if (dataset == null) {
            return msg;
        }
        String datasetName = dataset.getString("name");

        // An enabled dataset cannot be deleted; the check is made before any reference lookups.
        if (dataset.getBoolean("status")) {
            return String.format(
                ResManager.loadKDString("数据集\"%s\"已启用,不可删除。", "DatasetListPlugin_33", "epm-far-formplugin", new Object[0]),
                datasetName);
        }

        DynamicObject multiDS = (DynamicObject) QueryServiceHelper.queryOne("fidm_dataset_multivalue",
            "id,dataset.name", new QFilter("single.dataset", QCP.equals, datasetId).toArray());
        if (multiDS != null) {
            msg =
                String.format(
                    ResManager.loadKDString("数据集”%1$s”被多值数据集”%2$s”引用，无法删除。", "DatasetListPlugin_38", "epm-far-formplugin", new Object[0]),
                    datasetName, multiDS.getString("dataset.name"));
            return msg;
        }

        DynamicObject pivot = QueryServiceHelper.queryOne("far_pivot_scheme", "number, name",
            new QFilter[]{new QFilter("model", QCP.equals, getModelId()).and("dataset", QCP.equals, datasetId)});
        if (pivot != null) {
            msg = String.format(
                    ResManager.loadKDString("数据集“%1$s”被数据分析方案“%2$s”引用，无法删除。", "DatasetListPlugin_47", "epm-far-formplugin", new Object[0]), datasetName, pivot
                            .getString("name"));
            return msg;
        }

        //判断组件库中是否引用该数据集
        DynamicObject module = QueryServiceHelper.queryOne("fidm_modulerepository", "id,number,name,catalog.id",
                new QFilter[]{new QFilter("datasetid", QFilter.equals, datasetId)});
        // No module repository entry means no chapter or report can use this dataset, so deletion
        // is allowed.
        if (module == null) {
            return msg;
        }
        msg = String.format(ResManager.loadKDString("数据集\"%s\"已被引用，无法删除。", "DatasetListPlugin_25", "epm-far-formplugin", new Object[0]),
                datasetName);
        Long moduleId = module.getLong("id");

        if (module.getLong("catalog.id") > 0L) {
            DynamicObject cate = QueryServiceHelper.queryOne("fidm_modulecatalog", "id,name,catalogtype",
                    new QFilter[]{new QFilter("id", QFilter.equals, module.getLong("catalog.id"))});
            if (cate != null) {
                msg = String.format(ResManager.loadKDString("数据集”%1$s”被组件库引用，无法删除。", "DatasetListPlugin_39", "epm-far-formplugin", new Object[0]),
                        datasetName);
                return msg;
            }
        }
        DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter",
                "id,name,number,entryentity,template.id,template.name,template.templatecatalog.catalogtype,group.id",
                new QFilter[]{new QFilter("entryentity.module", QFilter.equals, moduleId)});

        if (chapter == null) {
            return msg;
        }
        Long chapterId = chapter.getLong("id");
        if (chapterId != null && chapterId > 0L) {
            if (chapter.getLong("template.id") > 0L) {
                String catalogtype = chapter.getString("template.templatecatalog.catalogtype");
                // Catalog type "2" is reported as an analysis design; any other catalog type as a
                // report template.
                if ("2".equals(catalogtype)) {
                    msg = String.format(
                        ResManager.loadKDString("数据集“%1$s”被分析设计“%2$s”引用，无法删除。", "DatasetListPlugin_31", "epm-far-formplugin", new Object[0]),
                        datasetName, chapter.getString("template.name"));
                } else {
                    msg = String.format(
                        ResManager.loadKDString("数据集“%1$s”被报告模板“%2$s”引用，无法删除。", "DatasetListPlugin_26", "epm-far-formplugin", new Object[0]),
                        datasetName, chapter.getString("template.name"));
                }
                return msg;
            }

            // The chapter library message is set but not returned, so a report that uses the
            // chapter can still replace it below.
            if (chapter.getLong("group.id") > 0L) {
                msg = String.format(
                    ResManager.loadKDString("数据集“%1$s”被章节库“%2$s”引用，无法删除。", "DatasetListPlugin_30", "epm-far-formplugin", new Object[0]),
                    datasetName, chapter.getString("name"));
            }

            DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,name,entryentity,entryentity.chapter",
                new QFilter[]{new QFilter("entryentity.chapter", QFilter.equals, chapterId)});
            if (report != null) {
                msg = String.format(
                    ResManager.loadKDString("数据集“%1$s”被我的报告“%2$s”引用，无法删除。", "DatasetListPlugin_40", "epm-far-formplugin", new Object[0]),
                    datasetName, report.getString("name"));
                return msg;
            }
        }
        return msg;
    }

    /**
     * 复制
     */
    private void actionCopy() {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows != null && selectedRows.size() == 1) {
            // The COPY log parameter is stored in the page cache as a string, keyed by the
            // operation name.
            AnalysisOpLogParam logParam = getSingleLogParam().buildOpName(OperationName.COPY);
            getPageCache().put(OperationName.COPY.toString(), logParam.toString());
            Long selectedId = Long.valueOf(selectedRows.get(0).toString());
            // The dataset style picks the page: query-style datasets open the display page in copy
            // mode, all other styles the guided edit form with the copy caption.
            if (Objects.equals(DatasetStyleEnum.QUERY, DatasetServiceHelper.getDatasetStyle(selectedId))) {
                openDataSetDisplay(selectedId, true);
            } else {
                openEditPageWithGuide(Long.valueOf(selectedRows.get(0).toString()), "fidm_dataset", true);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
        }

    }

    /**
     * 打开预览页面
     */
    private void openPreviewPage() {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows != null && selectedRows.size() == 1) {
            // The dataset id comes from the focused row; types "1" and "2" have their source
            // models checked before the preview opens, and other types open it directly.
            Long datasetId = (Long) billList.getFocusRowPkId();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasetId, billList.getEntityType().getName(), "discmodel.id,type");
            String type = obj.getString("type");
            //校验数据来源体系
            if ("1".equals(type) || "2".equals(type)) {
                ModelStrategy.checkUseModels(datasetId, type);
            }
            DatasetServiceHelper.openPreviewPage(getView(), this, getModelId(), Long.parseLong(selectedRows.get(0).toString()));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 启用、禁用
     */
    private void actionEnable(boolean enable) {
        // Sets the status of every selected dataset to "1" or "0", stamps the modifier with the
        // current user and the time, and saves them all together. The operation name is chosen
        // after the save, then one success log covers all rows and the list is refreshed. No
        // selection or no loaded rows returns early, after the tip or error shown in the helpers.
        DynamicObject[] dyns = loadSelectedRows();
        if (dyns == null || dyns.length <= 0) {
            return;
        }
        for (DynamicObject dyn : dyns) {
            dyn.set("status", (enable ? "1" : "0"));
            dyn.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            dyn.set("modifytime", TimeServiceHelper.now());
        }
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", QCP.equals, getDMModelId())});
        List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(dyns.length);
        // One format entry per dataset, holding the model number and the dataset number.
        Arrays.stream(dyns).forEach(dyn -> formatParamsList.add(new Object[]{model.getString("number"), dyn.getString("number")}));
        AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.DATASET)
                .buildFormNumber("fidm_dataset")
                .buildAppId(this.getView())
                .buildOpResult(OperationResult.SUCCESS)
                .buildFormatParamsList(formatParamsList);

        SaveServiceHelper.save(dyns);

        if (enable) {
            logParam.buildOpName(OperationName.ENABLE);
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DatasetListPlugin_16", "epm-far-formplugin", new Object[0]));
        } else {
            logParam.buildOpName(OperationName.DISABLE);
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DatasetListPlugin_17", "epm-far-formplugin", new Object[0]));
        }
        AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        refreshBillList();
    }

    private DynamicObject[] loadSelectedRows() {
        // Returns null either when nothing is selected (getSelectedRowIds has shown a tip) or when
        // none of the ids load (an error is shown); callers only need to check for null or empty.
        Set<Long> selectedRowIds = getSelectedRowIds();
        if (selectedRowIds == null || selectedRowIds.size() <= 0) {
            return null;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", QCP.in, selectedRowIds);
        // Only the fields that actionEnable reads or changes are loaded.
        DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_dataset", "id,number,status,type,modifier,modifytime",
            qfBuilder.toArray());
        if (dyns != null && dyns.length > 0) {
            return dyns;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("数据错误。", "DatasetListPlugin_6", "epm-far-formplugin", new Object[0]));
        return null;
    }

    private Set<Long> getSelectedRowIds() {
        // Collects the ids of the selected rows by parsing each row's string form; with no
        // selection it shows a tip and returns null instead of an empty set.
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows != null && selectedRows.size() > 0) {
            Set<Long> idList = new HashSet<Long>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                idList.add(Long.valueOf(selectedRow.toString()));
            }
            return idList;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DatasetListPlugin_4", "epm-far-formplugin", new Object[0]));
        return null;
    }

    protected void setButtonEnable(Boolean status) {
        // Toggles the copy, delete, enable and disable buttons together; listRowClick disables
        // them when the selection includes a read-only dataset.
        this.getView().setEnable(status, new String[]{"btn_copy"});
        this.getView().setEnable(status, new String[]{"btn_del"});
        this.getView().setEnable(status, new String[]{"btn_enable"});
        this.getView().setEnable(status, new String[]{"btn_disable"});
    }

    private void createRootCategoryData(Long modelId) {
        // Ensures each model has one category with number "root"; the first call creates it as a
        // leaf with longnumber "root", later calls find it and do nothing. The category actions
        // refuse to move, edit or delete any category numbered "root".
        QFilter mqFilter = new QFilter("model", QCP.equals, modelId);
        QFilter nqFilter = new QFilter("number", QCP.equals, "root");
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle("far_datasetcategory", new QFilter[] {mqFilter, nqFilter});
        if (catalog == null) {
            catalog = BusinessDataServiceHelper.newDynamicObject("far_datasetcategory");
            catalog.set("model", modelId);
            catalog.set("number", "root");
            catalog.set("longnumber", "root");
            catalog.set("name",
                    ResManager.loadKDString("数据集分类", "DatasetListPlugin_7", "epm-far-formplugin", new Object[0]));
            catalog.set("isleaf", Boolean.TRUE);
            catalog.set("status", "C");
            catalog.set("enable", "1");
            SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[] {catalog});
        }
    }

    private TreeNode createRootNode(Long modelId, Boolean needCache) {
        // Expects the root category to exist, which initTree guarantees through
        // createRootCategoryData. With needCache TRUE the root id is written as both focus and
        // root id, under literal keys equal to FOCUSNODEID and ROOTNODEID.
        TreeNode root = new TreeNode();
        QFilter numberFilter = new QFilter("number", "=", "root");
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter[] filters = new QFilter[]{numberFilter, modelFilter};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_datasetcategory", "id", filters);
        String rootNodeId = dynamicObject.getString("id");
        root.setId(rootNodeId);
        if (needCache) {
            getPageCache().put("focusnodeid", rootNodeId);
            getPageCache().put("rootNodeId", rootNodeId);
        }

        // The empty parentid is what refreshBillList uses to tell the root apart and include
        // uncategorised datasets.
        root.setParentid("");
        root.setIcon("kdfont kdfont-wenjianjia");
        root.setText(
                ResManager.loadKDString("数据集分类", "DatasetListPlugin_7", "epm-far-formplugin", new Object[0]));
        return root;
    }

    private List<Map<String, String>> buildTreeList(Long modelId) {
        // Returns the categories of the model that the user may read or write, ordered by
        // sequence, so siblings show in the order that the move up and move down actions swap.
        // Each entry holds the id, name, number and parent id as strings, with type "catalog".
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("model", "=", modelId));
        String appNum = ApplicationTypeEnum.getEnumByNumber(this.getBizAppId()).getAppnum();
        //按读写权限过滤分类
        QFilter permqFilter = PermissionHelper.getReadAndWritePermFilterWithAppNum(modelId, "far_datasetcategory", appNum);
        qFilters.add(permqFilter);
        DynamicObjectCollection dynamicObjectCollection =
            QueryServiceHelper.query("far_datasetcategory", "id,name,number,parent,parent.id", qFilters.toArray(new QFilter[0]), "sequence");
        List<Map<String, String>> treeList = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Long nodeId = dynamicObject.getLong("id");
            String nodeName = dynamicObject.getString("name");
            String nodeNumber = dynamicObject.getString("number");
            Long parentNodeId = dynamicObject.getLong("parent.id");
            Map<String, String> nodeMap = new HashMap<>(5);
            nodeMap.put("id", String.valueOf(nodeId));
            nodeMap.put("name", nodeName);
            nodeMap.put("number", nodeNumber);
            nodeMap.put("parentid", String.valueOf(parentNodeId));
            nodeMap.put("type", "catalog");
            treeList.add(nodeMap);
        }
        return treeList;
    }

    private boolean isRootNode(String nodeId) {
        // Compares with the cached root id, so it gives true only after createRootNode has cached
        // that id.
        return nodeId.equals(getPageCache().get(ROOTNODEID));
    }



    /**
     * 编辑
     */
    private void billListHyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The edit permission is checked first. Query-style datasets open the display page; every
        // other style opens the guided edit form for the list's entity.
        checkPerm("btn_edit");
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Long selectId = (Long) list.getFocusRowPkId();

        DatasetStyleEnum style = DatasetServiceHelper.getDatasetStyle(selectId);
        if (Objects.equals(DatasetStyleEnum.QUERY, style)) {
            openDataSetDisplay(selectId, false);
        } else {
            openEditPageWithGuide(selectId, list.getEntityType().getName(), false);
        }

    }

    private Boolean hasFdata(Long datasetId) {
        // True only when the dataset's "data" JSON is non-blank and
        // DatasetUtil.checkDataSetVoExist accepts the parsed value; such datasets cannot be opened
        // in the guided edit form.
        DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
        String data = singleDS.getString("data");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(data)) {
            return false;
        }
        DatasetDataVo vo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {});
        return DatasetUtil.checkDataSetVoExist(vo);
    }

    private void openEditPageWithGuide() {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows != null && selectedRows.size() == 1) {
            Long selectedId = Long.valueOf(selectedRows.get(0).toString());
            openEditPageWithGuide(Long.valueOf(selectedRows.get(0).toString()), "fidm_dataset", true);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
        }
    }

    private void openEditPageWithGuide(Long datasetId, String entityName, boolean isCopy) {
        // Types "1" and "2" open the single edit form unless hasFdata is true, in which case a tip
        // is shown and nothing opens; their source models are then checked. All other types open
        // the multi-value form.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasetId, entityName, "discmodel.id,type");
        FormShowParameter fsp = new FormShowParameter();
        String type = obj.getString("type");
        if ("1".equals(type) || "2".equals(type)) {
            Boolean exist = hasFdata(datasetId);
            if (exist){
                getView().showTipNotification(ResManager.loadKDString("当前数据集不支持以向导式打开。", "DatasetListPlugin_48", "epm-far-formplugin", new Object[0]));
                return;
            }

            fsp.setFormId("fidm_dataset_single_edit");
            ModelStrategy.checkUseModels(datasetId, type);
        } else {
            fsp.setFormId("fidm_dataset_multivalue_n");
        }
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        if (isCopy) {
            fsp.setCaption(ResManager.loadKDString("复制数据集", "DatasetListPlugin_15", "epm-far-formplugin", new Object[0]));
        } else {
            fsp.setCaption(ResManager.loadKDString("编辑数据集", "DatasetListPlugin_8", "epm-far-formplugin", new Object[0]));
        }

        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE));
        fsp.setStatus(OperationStatus.EDIT);
        // The dataset and model ids are passed as strings.
        fsp.setCustomParam("dataset_id", (Object) ("" + datasetId));
        fsp.setCustomParam("dmmodelid", (Object) ("" + obj.getString("discmodel.id")));
        fsp.setCustomParam("scope", "1");
        fsp.setCustomParam("type", type);
        fsp.setCustomParam("isCopy", isCopy);
        // Forwards the "true" or "false" read-only flag that listRowClick cached; it is null if no
        // row has been clicked on this page yet.
        fsp.setCustomParam("dataset", getPageCache().get("dataset"));
        this.getView().showForm(fsp);
    }

    /**
     * 根据数据源判断当前用户的权限
     *
     * @param datasetId 数据集ID
     */
    private void checkAdmin(Long datasetId) {
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset_single", "id,datasrctype,datasrcid",
                new QFilter("dataset", QFilter.equals, datasetId).toArray());
        if (Objects.isNull(dataset)) {
            return;
        }
        Long modelId = dataset.getLong("datasrcid");
        IModel farModel = ModelStrategy.getStrategy(DisModelTypeEnum.getModelType(dataset.getString("datasrctype"), modelId));

        boolean isAdmin = farModel.isAdmin(modelId);
        if (!isAdmin) {
            throw new KDBizException(ResManager.loadKDString("没有该数据来源体系权限,无法操作该数据集。", "DatasetListPlugin_9", "epm-far-formplugin", new Object[0]));
        }
    }

    @Override
    public long getModelId() {
        // Prefers the model id cached by afterCreateNewData or propertyChanged and falls back to
        // getDMModelId when the cache entry is empty.
        String modelId = getPageCache().get("dmmodelid");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)) {
            return this.getDMModelId();
        }
        return Long.parseLong(modelId);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // If any selected dataset is in the read-only list, the copy, delete, enable and disable
        // buttons are turned off and the cached flag becomes "true"; otherwise they are turned on
        // and the flag becomes "false". With no selection the buttons are enabled and the flag is
        // left as it was.
        super.listRowClick(evt);
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        if (billList.getSelectedRows().size() > 0) {
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            boolean hasOnlyReadNode = false;
            List<Long> readOnlyIds = getReadOnlyIds();
            for (Object selectNode : selectNodeIds) {
                if (readOnlyIds.contains(LongUtil.toLong(selectNode))) {
                    hasOnlyReadNode = true;
                    break;
                }
            }
            if (hasOnlyReadNode) {
                setButtonEnable(Boolean.FALSE);
                getPageCache().put(ISDATASETREADONLY,"true");
            } else {
                setButtonEnable(Boolean.TRUE);
                getPageCache().put(ISDATASETREADONLY,"false");
            }
        } else {
            setButtonEnable(Boolean.TRUE);
        }
    }

    /**
     * 获取当前数据集为只读的数据集合
     *
     * @return
     */
    private List<Long> getReadOnlyIds() {
        // Queries the permission map once per page and caches the ids under key "2" as JSON; later
        // calls deserialise the cached list. btn_refresh clears this entry so the next call
        // queries again.
        if (getPageCache().get(READONLYDATASET) == null) {
            ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getDiscPermissionMap("fidm_dataset", getDMModelId(), getUserId(), getBizAppId());
            List<Long> onlyReadIds = permMap.get("2");
            getPageCache().put(READONLYDATASET, SerializationUtils.toJsonString(onlyReadIds));
            return onlyReadIds;
        } else {
            String readOnlyListSeriallize = getPageCache().get(READONLYDATASET);
            List<Long> onlyReadIds = SerializationUtils.fromJsonString(readOnlyListSeriallize, List.class);
            return onlyReadIds;
        }
    }

    @Override
    public String getModelSign() {
        // Names the same model field that ctl_discmodel refers to.
        return "dmmodel";
    }

    private AnalysisOpLogParam getSingleLogParam() {
        // Each call queries the model once to put its number as the only format parameter.
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", QCP.equals, getDMModelId())});
        return new AnalysisOpLogParam().buildOpCategory(OperationCategory.DATASET)
                .buildFormNumber("fidm_dataset")
                .buildAppId(this.getView())
                .buildFormatParams(new Object[]{model.getString("number")});
    }

    private AnalysisOpLogParam getMultiLogParam(int size) {
        // Sized for a batch of delete logs; actionDeleteResult adds one format entry per dataset.
        return new AnalysisOpLogParam(size).buildOpCategory(OperationCategory.DATASET)
                .buildFormNumber("fidm_dataset")
                .buildAppId(this.getView())
                .buildOpName(OperationName.DELETE);
    }

    private AnalysisOpLogParam getMoveMultiLogParam(int size) {
        // Sized for a batch of category move logs; moveDatasetCategoryCallBack adds one format
        // entry per moved dataset.
        return new AnalysisOpLogParam(size).buildOpCategory(OperationCategory.DATASETCATEGORY)
                .buildFormNumber("far_datasetcategory")
                .buildAppId(this.getView())
                .buildOpName(OperationName.MOVE_DATASET_CATALOG);
    }

    private AnalysisOpLogParam getDelCategoryMultiLogParam(int size) {
        // Sized for a batch of category delete logs; deleteCategoryConfirmCallBack adds one format
        // entry per removed category.
        return new AnalysisOpLogParam(size).buildOpCategory(OperationCategory.DATASETCATEGORY)
                .buildFormNumber("far_datasetcategory")
                .buildAppId(this.getView())
                .buildOpName(OperationName.DELETE_DATASET_CATALOG);
    }

    private AnalysisOpLogParam getCategorySingleLogParam(String categoryName,String categoryNumber) {
        // Format parameters are the model number followed by the category number; the callers then
        // set the operation name and result.
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", QCP.equals, getDMModelId())});
        return new AnalysisOpLogParam().buildOpCategory(OperationCategory.DATASETCATEGORY)
                .buildFormNumber("far_datasetcategory")
                .buildAppId(this.getView())
                .buildFormatParams(new Object[]{model.getString("number"),categoryNumber});
    }

}
