/*
 * Drives a catalog tree beside an analysis list: loads the current model's catalogs, skips those
 * the user has no permission for, builds the tree, and lets subclasses refresh the list when the
 * focus changes. Focus, parent, root id and the flattened tree list live in the page cache, so
 * each handler reads the state from there. Buttons act on the focused node: add and edit open the
 * catalog form, delete confirms and then moves analyses upward before deleting the subtree, and up
 * and down swap sequence with a sibling.
 */
package kd.epm.far.formplugin.faranalysis.myanalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

/**
 * 分析列表的分类树：左侧分类树（控件 catalog），按分类刷新右侧列表；分类的新增、修改、删除、上移、下移。
 * 树的状态放在页面缓存：treelist、focusnodeid、parent、headnodeid、treenodeperm。
 */
public class AbstractAnalysisTreePlugin extends AbstractBaseDMListPlugin {

    protected static final String CATALOG_TREE = "catalog";
    protected static final String FI_BCM_FORMPLUGIN = "epm-far-formplugin";
    /**
     * Page-cache key holding whether the focused node is read-only, as the text true or false.
     */
    protected static final String TREENODEPERM = "treenodeperm";
    private static final String CATALOG_CALLBACK = "analysis_catalog";
    private static final String DELETE_CONFIRM = "deletecatalog_comfirm";
    /**
     * Buttons handled by click; any other key is left to super and to subclasses.
     */
    private static final List<String> CATALOG_BUTTONS = Arrays.asList("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down");

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(CATALOG_BUTTONS.toArray(new String[0]));
        TreeView tree = this.getControl(CATALOG_TREE);
        // A click caches the node, its parent and its read-only state before refreshing, so
        // refreshBillList and the buttons see the new focus.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                String nodeId = evt.getNodeId().toString();
                getPageCache().put("focusnodeid", nodeId);
                // String.valueOf turns a missing parent id into the text null.
                getPageCache().put("parent", String.valueOf(evt.getParentNodeId()));
                getPageCache().put(TREENODEPERM, String.valueOf(isNodeReadOnly(nodeId)));
                refreshBillList();
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is first built once the new data model exists.
        refrushTree();
    }

    @Override
    public String getModelSign() {
        return "modelbd";
    }

    protected String getRootName() {
        return ResManager.loadKDString("分类", "AbstractAnalysisTreePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /** 分类的类型过滤，没有时为 null */
    protected QFilter getCatalogTypeQFilter() {
        // Returning null means every catalog of the model is shown.
        return null;
    }

    protected String getSelectFields() {
        return "id,name,number,parent";
    }

    /** 分类实体 */
    protected String getCatalogEntryEntity() {
        // Empty by default; every catalog query, form and delete uses this name, so a subclass
        // using the tree overrides it.
        return "";
    }

    /** 挂在分类（字段 catalog）下的数据实体 */
    protected String getEntryEntity() {
        // Empty by default; deletion reassigns the catalog field of this entity's rows.
        return "";
    }

    /** 分类节点变化后刷新列表 */
    protected void refreshBillList() {
    }

    /**
     * Enables or disables the delete and base-info items together.
     */
    protected void controlButtonEnable(Boolean status) {
        this.getView().setEnable(status, "tbldel", "btn_baseinfor");
    }

    public void refrushTree() {
        TreeView tree = this.getControl(CATALOG_TREE);
        // Old nodes are removed first, otherwise initTree would add a second root.
        tree.deleteAllNodes();
        initTree();
    }

    /**
     * 重建分类树：上级为 0 的是根；无权限的分类不显示；原焦点仍在时保持焦点，否则聚焦根。
     */
    protected void initTree() {
        // The old focus is read and cleared so a focus on a node that is gone does not survive;
        // below it is restored only if the node is still in the new tree.
        String oldFocus = getPageCache().get("focusnodeid");
        getPageCache().remove("focusnodeid");
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", getDMModelId()));
        if (getCatalogTypeQFilter() != null) {
            filters.add(getCatalogTypeQFilter());
        }
        // Sorting by sequence keeps siblings in their stored order, which moveCatalog changes.
        DynamicObjectCollection rows = QueryServiceHelper.query(this.getClass().getName(), getCatalogEntryEntity(),
                getSelectFields(), filters.toArray(new QFilter[0]), "sequence");
        // Catalogs with permission level 1 are skipped here, but their child rows still enter
        // treeList.
        List<Long> noPerms = getCatalogPerms("1");
        List<Map<String, String>> treeList = new ArrayList<>(16);
        String headId = "";
        for (DynamicObject row : rows) {
            if (noPerms.contains(row.getLong("id"))) {
                continue;
            }
            Map<String, String> node = new HashMap<>(4);
            node.put("id", row.getString("id"));
            node.put("number", row.getString("number"));
            node.put("name", row.getString("name"));
            node.put("parentid", row.getString("parent"));
            treeList.add(node);
            // The row whose parent is 0 is the root and the default focus; if several rows have
            // parent 0, the last one wins.
            if ("0".equals(row.getString("parent"))) {
                headId = row.getString("id");
                getPageCache().put("focusnodeid", headId);
                getPageCache().put("headnodeid", headId);
            }
        }
        // The cached list holds only the catalogs kept above, so isNodeReadOnly and parentOf work
        // on these alone.
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        // Without a root no tree is drawn and focusnodeid stays cleared, so the buttons ask for a
        // selection.
        if (StringUtils.isEmpty(headId)) {
            return;
        }
        TreeNode root = new TreeNode();
        root.setId(headId);
        root.setParentid("");
        root.setText(getRootName());
        // The root keeps its stored id but shows getRootName instead of its stored name.
        BCMTreeUtils.setEntryNode(root, treeList, headId);
        BCMTreeUtils.spreadAllNode(root);
        TreeView tree = this.getControl(CATALOG_TREE);
        tree.addNode(root);
        // E.g. after editing node 12 the focus returns to 12 if it is still in the tree; otherwise
        // it goes to the root, whose id was cached above.
        TreeNode focus = StringUtils.isEmpty(oldFocus) ? null : root.getTreeNode(oldFocus, 20);
        if (focus == null) {
            focus = root;
        } else {
            getPageCache().put("focusnodeid", focus.getId());
        }
        tree.focusNode(focus);
    }

    /** 当前用户对分类的某种权限（1 无权限，2 只读）的分类 id */
    private List<Long> getCatalogPerms(String perm) {
        // The permission map is keyed by level as text, and the ids for the requested level are
        // copied into a new list.
        return new ArrayList<>(PermClassEntityHelper.getDiscPermissionMap(getCatalogEntryEntity(), getDMModelId(),
                getUserId(), this.getView().getFormShowParameter().getAppId()).get(perm));
    }

    protected boolean isNodeReadOnly(String nodeId) {
        return isNodeReadOnly(Collections.singleton(nodeId));
    }

    /** 任一节点或其上级分类为只读时为 true */
    protected boolean isNodeReadOnly(Set<String> nodeIds) {
        // Walks from each node up through the parentid links of the cached tree until the id is
        // empty or 0; e.g. if catalog 5 is read-only and 8 sits under 5, checking 8 reaches 5 on
        // the second step and returns true.
        List<Map<String, String>> treeList = getTreeList();
        List<Long> readOnly = getCatalogPerms("2");
        for (String nodeId : nodeIds) {
            String id = nodeId;
            while (StringUtils.isNotEmpty(id) && !"0".equals(id)) {
                if (readOnly.contains(LongUtil.toLong(id))) {
                    return true;
                }
                // A node missing from the cached tree ends the walk, since parentOf then returns
                // null.
                id = parentOf(treeList, id);
            }
        }
        return false;
    }

    /**
     * Linear lookup in the flattened tree; returns null for an unknown id.
     */
    private static String parentOf(List<Map<String, String>> treeList, String id) {
        for (Map<String, String> node : treeList) {
            if (id.equals(node.get("id"))) {
                return node.get("parentid");
            }
        }
        return null;
    }

    private List<Map<String, String>> getTreeList() {
        String json = getPageCache().get("treelist");
        // Without a cached tree the list is empty, so every parent lookup returns null.
        return json == null ? new ArrayList<>() : SerializationUtils.fromJsonString(json, List.class);
    }

    /** nodeid 的全部下级（不含自身），深度优先 */
    protected List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
        // Results are appended to allnodelist depth first in list order; e.g. for node 1 with
        // children 2 and 3, where 2 has child 4, the result is 2, 4, 3.
        for (Map<String, String> m : treeList) {
            if (nodeid.equals(m.get("parentid"))) {
                allnodelist.add(m.get("id"));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Keys outside the catalog buttons, or a failed base-class validator, stop here.
        if (!CATALOG_BUTTONS.contains(key) || !validator()) {
            return;
        }
        String nodeId = getPageCache().get("focusnodeid");
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中文件夹后再操作。", "AbstractAnalysisTreePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // The root is recognised by the cached headnodeid, not by checking for parent 0.
        boolean isRoot = nodeId.equals(getPageCache().get("headnodeid"));
        switch (key) {
            case "btn_addnew":
                showCatalog(nodeId, true);
                break;
            case "btn_modify":
                showCatalog(nodeId, false);
                break;
            case "btn_delete":
                if (isRoot) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "AbstractAnalysisTreePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                // Nothing is deleted here; deletion happens in confirmCallBack once the user
                // confirms.
                this.getView().showConfirm(ResManager.loadKDString("被删分类下的分析将会被移动到其直接上级分类上，是否继续删除？", "AbstractAnalysisTreePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_CONFIRM, this));
                break;
            case "btn_up":
            case "btn_down":
                if (isRoot) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能移动。", "AbstractAnalysisTreePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                moveCatalog(nodeId, "btn_up".equals(key));
                break;
            default:
                break;
        }
    }

    /** 新增时焦点分类为上级；修改时打开焦点分类本身 */
    private void showCatalog(String nodeId, boolean isAddNew) {
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId(getCatalogEntryEntity());
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The model id is passed as the cached dmmodelid text.
        param.setCustomParam("model", getPageCache().get("dmmodelid"));
        param.setCustomParam("entity", getCatalogEntryEntity());
        if (isAddNew) {
            param.setCustomParam("parent", LongUtil.toLong(nodeId));
            param.setCustomParam("type", "add");
        } else {
            // The parent comes from the cache written on the last tree click or closedCallBack, so
            // it belongs to the focused node.
            param.setCustomParam("parent", getPageCache().get("parent"));
            param.setCustomParam("type", "edit");
            param.setPkId(LongUtil.toLong(nodeId));
            param.setStatus(OperationStatus.EDIT);
        }
        param.setCloseCallBack(new CloseCallBack(this, CATALOG_CALLBACK));
        this.getView().showForm(param);
    }

    /** 与同一上级下相邻的分类交换序号 */
    private void moveCatalog(String nodeId, boolean up) {
        DynamicObject node = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(nodeId), getCatalogEntryEntity());
        // Finds the nearest sibling under the same parent in the chosen direction, one row only;
        // e.g. with sibling sequences 1, 3 and 6, moving 3 up swaps with 1 and moving it down
        // swaps with 6.
        QFilter filter = new QFilter("model", "=", getDMModelId());
        filter.and("parent", "=", LongUtil.toLong(parentOf(getTreeList(), nodeId)));
        filter.and("sequence", up ? "<" : ">", node.getInt("sequence"));
        DynamicObjectCollection near = QueryServiceHelper.query(this.getClass().getName(), getCatalogEntryEntity(), "id",
                new QFilter[]{filter}, up ? "sequence desc" : "sequence asc", 1);
        // No such sibling means the node is already first (moving up) or last (moving down) under
        // its parent.
        if (near.isEmpty()) {
            this.getView().showTipNotification(up
                    ? ResManager.loadKDString("该分类已是当前父节点的最顶层，不能上移。", "AbstractAnalysisTreePlugin_5", FI_BCM_FORMPLUGIN, new Object[0])
                    : ResManager.loadKDString("该分类已是当前父节点的最底层，不能下移。", "AbstractAnalysisTreePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        DynamicObject other = BusinessDataServiceHelper.loadSingle(near.get(0).get("id"), getCatalogEntryEntity());
        // The two sequence values are swapped and both rows saved together, then the tree is
        // rebuilt in the new order.
        int sequence = node.getInt("sequence");
        node.set("sequence", other.getInt("sequence"));
        other.set("sequence", sequence);
        SaveServiceHelper.save(new DynamicObject[]{node, other});
        refrushTree();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // Continues only when the delete confirmation returns Yes.
        if (!DELETE_CONFIRM.equals(mbce.getCallBackId()) || mbce.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String nodeId = getPageCache().get("focusnodeid");
        List<Map<String, String>> treeList = getTreeList();
        // Analyses of the deleted subtree move to the parent of the deleted node.
        String parentId = parentOf(treeList, nodeId);
        // 下级取模型的全部分类（含无权限而未显示的），避免其成为孤儿
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", getDMModelId()));
        if (getCatalogTypeQFilter() != null) {
            filters.add(getCatalogTypeQFilter());
        }
        List<Map<String, String>> allCatalogs = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(this.getClass().getName(), getCatalogEntryEntity(), "id,parent",
                filters.toArray(new QFilter[0]), "sequence")) {
            Map<String, String> node = new HashMap<>(4);
            node.put("id", row.getString("id"));
            node.put("parentid", row.getString("parent"));
            allCatalogs.add(node);
        }
        // The whole subtree is collected, then the node itself; e.g. deleting 2 with child 4
        // removes catalogs 2 and 4 and moves their analyses to 2's parent.
        List<String> ids = queryAllChildNodeList(nodeId, allCatalogs, new ArrayList<>(16));
        ids.add(nodeId);
        List<Long> catalogIds = LongUtil.toLongList(ids);
        // Both steps run inside PlatUtil.executeWithTXNew, and analyses are reassigned before
        // their catalogs are deleted.
        PlatUtil.executeWithTXNew(tx -> {
            DynamicObject[] analyses = BusinessDataServiceHelper.load(getEntryEntity(), "id,catalog",
                    new QFilter[]{new QFilter("catalog", "in", catalogIds)});
            for (DynamicObject analysis : analyses) {
                analysis.set("catalog", LongUtil.toLong(parentId));
            }
            SaveServiceHelper.save(analyses);
            DeleteServiceHelper.delete(getCatalogEntryEntity(), new QFilter[]{new QFilter("id", "in", catalogIds)});
        });
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractAnalysisTreePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
        // The tree is rebuilt before the list refresh, and since the deleted node is gone the
        // focus falls back to the root.
        refrushTree();
        refreshBillList();
    }

    /** 分类表单保存后返回分类 id 列表，刷新树并聚焦第一个 */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (CATALOG_CALLBACK.equals(evt.getActionId()) && evt.getReturnData() instanceof List
                && !((List<?>) evt.getReturnData()).isEmpty()) {
            // The first returned id is cached as the focus before rebuilding, so initTree keeps it
            // focused if it is in the tree.
            getPageCache().put("focusnodeid", ((List<?>) evt.getReturnData()).get(0).toString());
            refrushTree();
            String focus = getPageCache().get("focusnodeid");
            // The parent is read again from the rebuilt tree list, so a later edit of this node
            // passes the right parent.
            getPageCache().put("parent", String.valueOf(parentOf(getTreeList(), focus)));
            refreshBillList();
        }
    }
}
