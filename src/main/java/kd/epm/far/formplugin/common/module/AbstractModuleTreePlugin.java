/*
 * Runs a list form with a catalog tree on its left: it loads the current model's catalog records
 * into the tree, drops nodes the user has no permission for, and lets five buttons add, edit,
 * delete and reorder catalogs. The page cache is the state shared between events. initTree writes
 * the node list ("treelist"), the root id ("headnodeid") and the focused node. The tree-click,
 * permission, button and close handlers read these back. Add and edit open a modal form whose
 * close callback rebuilds the tree and focuses the returned node. Delete runs after a confirm
 * dialog and first moves the components of the removed subtree to the deleted node's parent.
 */
package kd.epm.far.formplugin.common.module;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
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
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.perm.permclass.PermClassCache;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

/**
 * Base plugin for catalog-tree list pages. Subclasses supply the catalog entity, the catalog-type
 * filter and the list refresh by overriding the protected hooks.
 */
public class AbstractModuleTreePlugin extends AbstractBaseDMListPlugin {
    /**
     * Key of the tree control that every tree read and rebuild goes through.
     */
    protected static final String MODULE_CATALOG = "catalog";
    protected static final String MODEL = "model";
    /**
     * Resource project passed to ResManager for every message shown here.
     */
    protected static final String FI_BCM_FORM_PLUGIN = "epm-far-formplugin";
    /**
     * Page-cache key of the read-only flag that cacheTreeNodePerm writes and click reads.
     */
    protected static final String TREENODEPERM = "treenodeperm";
    protected static final String FIDMMODEL = "fidmmodel";
    /**
     * Page-cache key under which the read-only catalog ids are kept as JSON after their first
     * lookup.
     */
    protected static final String READONLY = "readOnlyList";
    /**
     * Button keys that a read-only catalog blocks in click. Keys are lowercased before the lookup,
     * so entries must be lowercase. The set is an instance field, so a subclass can change it.
     */
    protected Set<String> noControlButtons = new HashSet<>(Arrays.asList("btn_addnew", "btn_modify", "btn_delete", "btn_up", "btn_down"));

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the tree as soon as the page data exists. This also fills the page-cache entries
        // that every later handler reads.
        refrushTree();
    }

    @Override
    public void initialize() {
        super.initialize();
        // A subclass that overrides addListeners must still register these, or the buttons and
        // tree clicks never reach click and the node handler.
        addListeners();
    }


    @Override
    public String getModelSign() {
        return MODEL;
    }

    /**
     * Registers the five catalog buttons for click and adds a tree listener. On each node click
     * the listener records the node and its parent, recomputes the read-only flag for that node,
     * then lets the subclass refresh its list.
     */
    protected void addListeners() {
        addClickListeners("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down");
        TreeView tview = getControl(MODULE_CATALOG);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                getPageCache().put("focusnodeid", evt.getNodeId().toString());
                // newCatalog sends this cached parent as "parent" when editing, so it has to
                // follow every node click.
                getPageCache().put("parent", evt.getParentNodeId().toString());
                cacheTreeNodePerm(evt.getNodeId().toString());
                refreshBillList();
            }
        });
    }

    /**
     * 设置组件分类的权限
     */
    protected void cacheTreeNodePerm(String treeNodeId) {
        // Stores a string rather than a boolean: "noperm" for an empty id, otherwise "true" or
        // "false". click treats only "true" (ignoring case) as read-only.
        if (StringUtils.isEmpty(treeNodeId)) {
            getPageCache().put(TREENODEPERM, "noperm");
        } else {
            boolean isNodeOnlyRead = isNodeReadOnly(treeNodeId);
            getPageCache().put(TREENODEPERM, String.valueOf(isNodeOnlyRead));
        }
    }


    /**
     * 判断节点是否只读
     */
    protected boolean isNodeReadOnly(String nodeId) {
        // Reads back the node list that initTree cached, so initTree must have run on this page
        // first.
        List<Map<String, String>> treeList =
                SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
        Iterator<Map<String, String>> iterator = treeList.iterator();
        String parentNodeId = "";
        Map<String, String> node = new HashMap<>(4);
        // Linear search for the node's own entry, so its parentid is known for the ancestor walk.
        // The first match wins.
        while (iterator.hasNext()) {
            Map<String, String> next = iterator.next();
            if (next.get("id").equals(nodeId)) {
                parentNodeId = next.get("parentid");
                node.putAll(next);
                break;
            }
        }
        List<Long> readOnlyIds = new ArrayList<>(16);
        // Read-only ids are fetched once per page and then reused from the cache. Permission
        // changes made while the page is open are not picked up by later checks.
        if (getPageCache().get(READONLY) == null) {
            readOnlyIds.addAll(getReadOnlyCataLogIds("fidm_modulecatalog", (Long) getModelId(),
                    String.valueOf(getUserId())));
            getPageCache().put(READONLY, SerializationUtils.toJsonString(readOnlyIds));
        } else {
            readOnlyIds.addAll(SerializationUtils.fromJsonString(getPageCache().get(READONLY), List.class));
        }
        // 如果当前目录是只读，禁用
        if (readOnlyIds.contains(LongUtil.toLong(nodeId))) {
            return true;
        }
        // 判断它的上级节点是否有只读
        if (hasOnlyReadParentNode(treeList, node, readOnlyIds)) {
            return true;
        }
        return false;
    }

    /**
     * 判断节点是否只读
     */
    protected boolean isNodeReadOnly(Set<String> nodeIds) {
        // Set form of the check. It returns true as soon as any listed id is read-only, either
        // itself or through an ancestor. Ids not in the cached node list are ignored, and an empty
        // set gives false.
        List<Map<String, String>> treeList =
                SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
        List<Long> readOnlyIds = new ArrayList<>(16);
        // Same lazy lookup as the single-node overload, shared through the same page-cache key, so
        // whichever overload runs first fills it.
        if (getPageCache().get(READONLY) == null) {
            readOnlyIds.addAll(getReadOnlyCataLogIds("fidm_modulecatalog", (Long) getModelId(),
                    String.valueOf(getUserId())));
            getPageCache().put(READONLY, SerializationUtils.toJsonString(readOnlyIds));
        } else {
            readOnlyIds.addAll(SerializationUtils.fromJsonString(getPageCache().get(READONLY), List.class));
        }
        Iterator<Map<String, String>> iterator = treeList.iterator();
        while (iterator.hasNext()) {
            Map<String, String> next = iterator.next();
            if (nodeIds.contains(next.get("id"))) {
                // 如果当前目录是只读，禁用
                if (readOnlyIds.contains(LongUtil.toLong(next.get("id")))) {
                    return true;
                }
                // 判断它的上级节点是否有只读
                if (hasOnlyReadParentNode(treeList, next, readOnlyIds)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取只读的组件分类
     */
    private List<Long> getReadOnlyCataLogIds(String entityName, Long modelId, String userId) {
        // Takes the "2" entry of the permission map as the read-only ids. getNoPermIds takes the
        // "1" entry from the same helper as the no-permission ids.
        List<Long> readOnlyPerms = new ArrayList<>();
        readOnlyPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId, LongUtil.toLong(userId),
                getView().getFormShowParameter().getAppId()).get("2"));
        return readOnlyPerms;
    }

    /**
     * 查询上级的节点是不是只读
     */
    private boolean hasOnlyReadParentNode(List<Map<String, String>> treeList, Map<String, String> node, List<Long> readOnlyId) {
        // Walks one level up per call. It finds the entry whose id equals this node's parentid and
        // returns true if that parent is read-only, otherwise it recurses from the parent. The
        // walk ends with false when the parent id is not in the list, as for the root, whose
        // parent is 0.
        for (Map<String, String> next : treeList) {
            if (node.get("parentid").equals(next.get("id"))) {
                // 如果上级目录是只读，禁用
                if (readOnlyId.contains(LongUtil.toLong(next.get("id")))) {
                    return true;
                }
                return hasOnlyReadParentNode(treeList, next, readOnlyId);
            }
        }

        return false;
    }

    /**
     * Enables or disables the delete, enable and disable toolbar items together with one status.
     */
    protected void controlButtonEnable(Boolean status) {
        getView().setEnable(status, "bar_delete", "bar_enable", "bar_disable");
    }


    /**
     * 组件分类是树，节点变化时，触发该组件的刷新，如组件列表按分类展示，则需要重写该方法
     */
    protected void refreshBillList() {

    }

    /**
     * 子类获取分录的过滤条件,查询类型
     */
    protected QFilter getCatalogTypeQFilter() {
        // Subclasses return a filter on catalog type. initTree and the delete in confirmCallBack
        // both apply it, so the tree and the descendant lookup see the same kind of catalog.
        return null;
    }

    /**
     * 子类可继承继承后修改查询字段
     */
    protected String getSelectFields() {
        // initTree reads parent as the parent id and catalogtype for the root check, and builds
        // nodes from id, number and name. An override must keep all five fields.
        return "id,name,number,parent,catalogtype";
    }


    /**
     * Rebuilds the tree from the database. It queries the model's catalogs in sequence order,
     * skips denied nodes and the type-2 root, caches the loaded nodes, and attaches them under a
     * root node. It then refocuses the previously focused node when it is still present.
     */
    protected void initTree() {
        TreeNode catalog = new TreeNode();

        // The previous focus is read before the cache entry is cleared below, so it can be
        // restored after the rebuild.
        String nodeId = this.getPageCache().get("focusnodeid");
        String algoKey = this.getClass().getName();

        String modelID = getPageCache().get("KEY_MODEL_ID");
        String entityName = getCatalogEntryEntity();

        String selectFields = getSelectFields();
        QFilter[] filters = null;
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        QFilter ftype = getCatalogTypeQFilter();
        filters = new QFilter[]{fmodelid, ftype};
        String orderBys = "sequence";

        String headid = "";
        String headName = "";

        DynamicObjectCollection dcs =
                QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);

        // Fills the page cache's permission maps before getNoPermIds reads them in its non-FIDM
        // branch.
        PermClassCache.cachePermission(getPageCache(), entityName, modelID);
        List<Long> noPerms = getNoPermIds("fidm_modulecatalog", (Long) getModelId(),
                RequestContext.get().getUserId());

        List<Map<String, String>> treeList = new ArrayList<Map<String, String>>(16);
        // Cleared so a rebuild without a root leaves no stale focus. It is set again when a root
        // record is found.
        this.getPageCache().remove("focusnodeid");
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                // Denied nodes are kept out of treeList, so later lookups in the cached list
                // (read-only checks, refocusing after a close) never see them.
                if (noPerms.contains(task.getLong("id"))) {
                    continue;
                } else if ("root".equals(task.getString("number")) && "2".equals(task.getString("catalogtype"))) { // 类型为 2 的根节点不加载
                    continue;
                }
                Map<String, String> memberMap = new HashMap<String, String>(16);

                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", (String) task.get("number"));
                memberMap.put("name", (String) task.get("name"));
                memberMap.put("parentid", task.get("parent").toString());
                treeList.add(memberMap);

                // 父节点为 0 的是根节点
                if ("0".equals(task.get("parent").toString())) {
                    headid = task.get("id").toString();
                    headName = getRootName();
                    catalog.setId(headid);
                    this.getPageCache().put("focusnodeid", headid);
                    this.getPageCache().put("headnodeid", headid);
                }
            }
        }

        catalog.setParentid("");
        // The root shows getRootName's text, not the root record's own name.
        catalog.setText(headName);

        // isNodeReadOnly, click and closedCallBack read the node list back from here. It holds
        // only the loaded nodes.
        this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));

        BCMTreeUtils.setEntryNode(catalog, treeList, headid);

        BCMTreeUtils.spreadAllNode(catalog);

        // Without a root record the tree control is left empty, although treelist has still been
        // cached above.
        if (StringUtils.isEmpty(catalog.getId())) {
            return;
        }
        TreeView tree = getControl(MODULE_CATALOG);
        tree.addNode(catalog);
        // Falls back to the root when the earlier focus is empty or no longer in the tree. Either
        // way, focusnodeid ends up naming the node actually focused.
        TreeNode fo = findFocusNodeById(nodeId, catalog);
        if (fo == null) {
            fo = catalog;
        } else {
            this.getPageCache().put("focusnodeid", fo.getId());
        }
        tree.focusNode(fo);
    }

    /**
     * FIDM applications read the no-permission ids ("1" entry) straight from the permission
     * helper. Others take the NO index from the page-cache map that initTree filled just before.
     */
    private List<Long> getNoPermIds(String entityName, Long modelId, String userId) {
        List<Long> noPerms = new ArrayList<>();
        if (isFIDM()) {
            noPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId, LongUtil.toLong(userId),
                    this.getView().getFormShowParameter().getAppId()).get("1"));
        } else {
            noPerms.addAll(PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex()));
        }
        return noPerms;
    }


    /**
     * Root caption; subclasses can override it to rename the tree's top node.
     */
    protected String getRootName() {
        return ResManager.loadKDString("组件分类", "AbstractModuleTreePlugin_6", FI_BCM_FORM_PLUGIN, new Object[0]);
    }

    /**
     * Depth-first search of the built tree by id. Returns null for an empty id, a null tree, or
     * when no node matches.
     */
    private TreeNode findFocusNodeById(String id, TreeNode tree) {
        if (StringUtils.isEmpty(id) || tree == null) {
            return null;
        }
        if (id.equals(tree.getId())) {
            return tree;
        } else {
            if (tree.getChildren() != null) {
                for (TreeNode c : tree.getChildren()) {
                    TreeNode fc = findFocusNodeById(id, c);
                    if (fc != null) {
                        return fc;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Appends every descendant id of nodeid to allnodelist in depth-first pre-order and returns
     * that same list; nodeid itself is not added. Example: A with children B and C, and B with
     * child D, gives [B, D, C] when treeList lists B before C.
     */
    protected List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList,
                                                 List<String> allnodelist) {
        for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                allnodelist.add(m.get("id"));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;

    }

    /**
     * Runs common checks before dispatching the button. validator must pass, a node must be
     * focused, and the read-only flag is recomputed for that node so a stale value is never used.
     * Add works on any node; delete, modify and the moves refuse the root stored as headnodeid.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if (!validator()) return;
        String nodeId = this.getPageCache().get("focusnodeid");
        if (StringUtils.isEmpty(nodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选中组件分类树节点后再操作。", "AbstractModuleTreePlugin_11", FI_BCM_FORM_PLUGIN, new Object[0]));
            return;
        }
        // 判断树节点是否是只读
        cacheTreeNodePerm(nodeId);
        String isNodeOnlyRead = getPageCache().get(TREENODEPERM);
        // 如果是新增/删除/修改/上移/下移，同时树只有只读权限，则提示不能操作
        if (noControlButtons.contains(c.getKey().toLowerCase(Locale.ENGLISH))&& "true".equalsIgnoreCase(isNodeOnlyRead)) {
            getView().showTipNotification(ResManager.loadKDString("当前组件分类您仅有“只读”权限，不能进行此操作。", "AbstractModuleTreePlugin_12", FI_BCM_FORM_PLUGIN, new Object[0]));
            return;
        }
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_addnew": {
                newCatalog(nodeId, true);
                break;
            }
            case "btn_delete": {
                if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
                    getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "AbstractModuleTreePlugin_1", FI_BCM_FORM_PLUGIN, new Object[0]));
                    return;
                }

                // The delete itself waits for confirmCallBack, which matches on the id
                // deletecatalog_comfirm. The two strings must stay equal.
                this.getView().showConfirm(ResManager.loadKDString("被删组件分类下的组件将会被移动到其直接上级组件分类上，是否继续删除？",
                        "AbstractModuleTreePlugin_2", FI_BCM_FORM_PLUGIN, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletecatalog_comfirm",
                        this));
                break;
            }
            case "btn_modify": {
                if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
                    getView().showTipNotification(ResManager.loadKDString("根节点不能编辑。", "AbstractModuleTreePlugin_13", FI_BCM_FORM_PLUGIN, new Object[0]));
                    return;
                } else {
                    newCatalog(nodeId, false);
                    break;
                }
            }
            case "btn_up":
            case "btn_down": {
                //根节点不能移动
                if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
                    getView().showTipNotification(ResManager.loadKDString("根节点不能移动。", "AbstractModuleTreePlugin_14", FI_BCM_FORM_PLUGIN, new Object[0]));
                    return;
                }
                downAndUpMember(c.getKey().toLowerCase(Locale.ENGLISH));
                break;
            }
        }
    }

    /**
     * Moves the last id in the tree's current selection, not the cached focusnodeid that click
     * checked. An empty selection only shows a tip.
     */
    protected void downAndUpMember(String key) {
        TreeView treeView = (TreeView) getView().getControl(MODULE_CATALOG);
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> selectNodeIds = treeState.getSelectedNodeId();

        if (selectNodeIds != null && selectNodeIds.size() != 0) {
            String selectedNodeId = selectNodeIds.get(selectNodeIds.size() - 1);
            try {
                if ("btn_up".equals(key)) {
                    // Sibling sequence numbers are repaired first, so the neighbour query in the
                    // move has real values to compare.
                    checkCatalogSeq(selectedNodeId);
                    moveCatalogUp(selectedNodeId, getCatalogEntryEntity());
                } else if ("btn_down".equals(key)) {
                    checkCatalogSeq(selectedNodeId);
                    moveCatalogDown(selectedNodeId, getCatalogEntryEntity());
                }
            } catch (Exception e) {
                DynamicObject dyTree = BusinessDataReader.loadSingle(Long.parseLong(selectedNodeId), EntityMetadataCache.getDataEntityType(getCatalogEntryEntity()));
                OperationName operationName = "btn_up".equals(key) ? OperationName.CATALOG_MOVE_UP : OperationName.CATALOG_MOVE_DOWN;
                writeOpLog(OperationResult.FAILURE, operationName, dyTree);
                throw e;
            }

        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择一个组件分类。", "AbstractModuleTreePlugin_3", FI_BCM_FORM_PLUGIN, new Object[0]));
        }

    }

    /**
     * 检查树节点的排序号是否已经维护
     */
    protected void checkCatalogSeq(String selectNodeId) {
        // Looks up the node's parent and renumbers that parent's children when needed.
        String parentId = queryParentId(selectNodeId, getCatalogEntryEntity());
        dealChildSeq(parentId);

    }


    /**
     * Swaps sequence with the nearest sibling above, which is the one sibling under the same
     * parent with the highest sequence below the current one. Example: a node at 3 with siblings
     * at 1 and 2 ends at 2, and the sibling that was at 2 ends at 3.
     */
    protected void moveCatalogUp(String id, String formId) {
        //查询当前节点的序号
        int seq = getDSeq(Long.parseLong(id), formId);
        // Sequence 1 counts as already first. getDSeq also returns 1 when the record is not found,
        // so that case stops here as well.
        if (seq == 1) {
            getView().showTipNotification(ResManager.loadKDString("该组件分类已是当前父节点的最顶层，不能上移。", "AbstractModuleTreePlugin_4", FI_BCM_FORM_PLUGIN, new Object[0]));
            return;
        }
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(formId);
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        QFilter qf1 = new QFilter("sequence", "<",
                dyTree.getInt("sequence"));
        String parentId = queryParentId(id, formId);
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{qf1, filter};

        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId,
                "id,sequence", filters, "sequence desc", 1);
        // A sequence of 0 skips the move without a message; checkCatalogSeq normally renumbers
        // such siblings beforehand.
        if (seq != 0) {
            if (dcs == null || dcs.size() <= 0) {
                getView().showTipNotification(ResManager.loadKDString("该组件分类已是当前父节点的最顶层，不能上移。",
                        "AbstractModuleTreePlugin_4", FI_BCM_FORM_PLUGIN, new Object[0]));
                return;
            } else {
                DynamicObject dyTree2 = BusinessDataServiceHelper.newDynamicObject(formId);
                dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
                int seq2 = dyTree2.getInt("sequence");

                dyTree2.set("sequence", seq);
                dyTree.set("sequence", seq2);

                SaveServiceHelper.save(dyTree.getDataEntityType(), new DynamicObject[]{dyTree, dyTree2});
                TreeView tree = getControl(MODULE_CATALOG);
                // The tree is rebuilt from the database to show the new order, then focus moves to
                // the moved node.
                tree.deleteAllNodes();
                initTree();

                TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));

                tree.focusNode(node);
                writeOpLog(OperationResult.SUCCESS, OperationName.CATALOG_MOVE_UP, dyTree);
            }

        }
    }

    /**
     * Returns the parent id as a string, or an empty string when the id does not match exactly one
     * record.
     */
    protected String queryParentId(String id, String entityId) {
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "=", LongUtil.toLong(id))
        };
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId,
                "parent", filters, "");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("parent");
        }
        return "";
    }


    /**
     * Renumbers the children of parentId only when at least one has sequence 0. All of them then
     * get 1..n in the order of the loaded array. Example: three siblings loaded with 1, 0, 2
     * become 1, 2, 3. If none is 0, duplicate or gapped numbers are left unchanged.
     */
    protected void dealChildSeq(String parentId) {
        QFilter parent = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{parent};

        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getCatalogEntryEntity(),
                "id,sequence", filters, "longnumber");
        if (dcs != null && dcs.size() > 0) {
            Map<Long, Integer> map = new HashMap<Long, Integer>(16);
            List<Long> arrayList = new ArrayList<>(16);
            for (DynamicObject dy : dcs) {
                Long id = dy.getLong("id");
                arrayList.add(id);
                map.put(id, dy.getInt("sequence"));
            }
            if (map.values().contains(0)) {
                DynamicObject dyCatelog = BusinessDataServiceHelper.newDynamicObject(getCatalogEntryEntity());
                DynamicObject[] dyDealSeq = BusinessDataReader.load
                        (arrayList.toArray(), EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()));
                for (int i = 0; i < dyDealSeq.length; i++) {
                    dyDealSeq[i].set("sequence", i + 1);
                }
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()), dyDealSeq);
            }

        }

    }

    /**
     * Falls back to 1 when the id does not match exactly one record. moveCatalogUp then treats the
     * node as first, while moveCatalogDown still goes ahead.
     */
    protected int getDSeq(long id, String formId) {
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "=", id)
        };
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "sequence",
                filters, "sequence");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getInt("sequence");
        }
        return 1;
    }


    /**
     * Mirror of moveCatalogUp: it swaps with the sibling that has the smallest sequence above the
     * current one. There is no early check for the last position; an empty neighbour query shows
     * the bottom tip instead.
     */
    protected void moveCatalogDown(String id, String formId) {
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(formId);
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        int seq = getDSeq(Long.parseLong(id), formId);
        QFilter qf1 = new QFilter("sequence", ">",
                dyTree.getInt("sequence"));
        String parentId = queryParentId(id, formId);
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{qf1, filter};

        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId,
                "id,sequence", filters, "sequence asc", 1);
        if (seq != 0) {
            if (dcs == null || dcs.size() <= 0) {
                getView().showTipNotification(ResManager.loadKDString("该组件分类已是当前父节点的最底层，不能下移。",
                        "AbstractModuleTreePlugin_5", FI_BCM_FORM_PLUGIN, new Object[0]));
                return;
            } else {
                DynamicObject dyTree2 = BusinessDataServiceHelper.newDynamicObject(formId);
                dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
                int seq2 = dyTree2.getInt("sequence");

                dyTree2.set("sequence", seq);
                dyTree.set("sequence", seq2);

                SaveServiceHelper.save(dyTree.getDataEntityType(), new DynamicObject[]{dyTree, dyTree2});
                TreeView tree = getControl(MODULE_CATALOG);
                tree.deleteAllNodes();
                initTree();

                TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));

                tree.focusNode(node);
                writeOpLog(OperationResult.SUCCESS, OperationName.CATALOG_MOVE_DOWN, dyTree);
            }
        }
    }


    /**
     * Opens the catalog form modally with the model, catalog type, parent and an add or edit mode.
     * Add passes the focused node as parent and id 0, so showForm opens a new record. Edit opens
     * the focused node itself and passes the parent cached by the last tree click. The callback id
     * fidm_modulerepository is what closedCallBack switches on.
     */
    protected void newCatalog(String nodeId, boolean isAddNew) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", getPageCache().get("KEY_MODEL_ID"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "fidm_modulerepository");
        if (isAddNew) {
            // The focused id must be numeric; Long.parseLong throws NumberFormatException
            // otherwise.
            long id = Long.parseLong(nodeId);
            params.put("parent", id);
            params.put("catcalogType", getCatalogType());
            params.put("type", "add");
            showForm(getCatalogEntryEntity(), params, closeCallBack,
                    ShowType.Modal, 0);
        } else {
            long id = Long.parseLong(nodeId);
            params.put("catcalogType", getCatalogType());
            params.put("parent", getPageCache().get("parent"));
            params.put("type", "edit");
            showForm(getCatalogEntryEntity(), params, closeCallBack,
                    ShowType.Modal, id);
        }
    }

    /**
     * Puts the catalog entity name into params on every call, so params is never empty when it is
     * applied. A non-zero id opens that record in edit status; 0 leaves the pk and status unset,
     * so the form opens a new record.
     */
    protected void showForm(final String formId, final Map<String, Object> params, final CloseCallBack closeCallBack,
                            final ShowType showType, final long id) {
        final BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        params.put("entity", getCatalogEntryEntity());
        param.setCaption(ResManager.loadKDString("组件分类", "AbstractModuleTreePlugin_6", FI_BCM_FORM_PLUGIN, new Object[0]));
        if (id != 0L) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        getView().showForm(param);
    }


    /**
     * Returns the full records behind the selected rows of billlistap. When nothing is selected it
     * returns null, after a tip if a message was given, so callers must check for null.
     */
    protected DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        if (billList.getSelectedRows().size() == 0) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                getView().showTipNotification(noSelectedMsg);
            }
            return null;
        }
        return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
    }


    /**
     * Clears the control first because initTree only adds nodes.
     */
    public void refrushTree() {
        TreeView Tree = getControl(MODULE_CATALOG);
        Tree.deleteAllNodes();
        initTree();
    }

    /**
     * Runs the confirmed delete inside a new transaction. The focused node and all its descendants
     * are deleted, after every component filed under any of them is moved to the focused node's
     * parent. Example: deleting B in A→B→C moves the components of B and C to A. The collected
     * catalog records are logged as success or failure after the transaction.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);

        this.getPageCache().get("KEY_MODEL_ID");
        String callBackId = mbce.getCallBackId();
        if (callBackId.equals("deletecatalog_comfirm") && mbce.getResult().equals(MessageBoxResult.Yes)) {
            List<DynamicObject> dynList = Lists.newArrayListWithCapacity(5);
            try {
                PlatUtil.executeWithTXNew(tx -> {
                    TreeView tree = getControl(MODULE_CATALOG);
                    // The node to delete is read from the tree's focus state, not from
                    // focusnodeid.
                    Map<String, Object> map = tree.getTreeState().getFocusNode();
                    String nodeId = (String) map.get("id"); //删除节点
                    String parentId = (String) map.get("parentid");
                    // Descendants come from all catalogs of the model, so nodes hidden for lack of
                    // permission are included too.
                    DynamicObjectCollection allCatalogs = QueryServiceHelper.query(this.getClass().getName(),
                            getCatalogEntryEntity(), "id,parent",
                            new QFilter[]{new QFilter("model", "=", getModelId()), getCatalogTypeQFilter()}, "sequence");
                    List<Map<String, String>> treeList = new ArrayList<>(16);
                    for (DynamicObject catalog : allCatalogs) {
                        Map<String, String> memberMap = new HashMap<>(4);
                        memberMap.put("id", catalog.get("id").toString());
                        memberMap.put("parentid", catalog.get("parent").toString());
                        treeList.add(memberMap);
                    }
                    List<String> list = new ArrayList<>(16);
                    queryAllChildNodeList(nodeId, treeList, list);

                    // The node itself is added after its descendants, so components filed directly
                    // under it move as well.
                    list.add(nodeId);
                    List<Long> longList = LongUtil.toLongList(list);
                    // Loaded before the delete, so the batch log after the transaction still has
                    // these records.
                    dynList.addAll(getTemplateCatalogByIds(longList, "fidm_modulecatalog"));
                    DynamicObject[] oo = (DynamicObject[]) queryTemplateByCatalogIds(longList);
                    for (DynamicObject dd : oo) {
                        dd.set("catalog", parentId);
                    }
                    // Components are saved with their new catalog before the catalogs are deleted,
                    // in the same transaction.
                    SaveServiceHelper.save(oo);

                    List<Long> ids = list.stream().map(id->Long.parseLong(id)).collect(Collectors.toList());

                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(getCatalogEntryEntity()), list.toArray());
                    getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractModuleTreePlugin_7", FI_BCM_FORM_PLUGIN, new Object[0]));

                    this.getView().getFormShowParameter().getFormId();
                });
                batchWriteOpLog(OperationResult.SUCCESS, OperationName.CATALOG_DELETE, dynList);
            } catch (Exception e) {
                batchWriteOpLog(OperationResult.FAILURE, OperationName.CATALOG_DELETE, dynList);
                throw e;
            }
            // Only reached on success, because the failure branch rethrows.
            refrushTree();
            refreshBillList();
        }
    }


    /**
     * When the catalog form closes with a non-empty id list, the tree is rebuilt and the first
     * returned id is looked up in the fresh treelist. If found, it is focused and cached with its
     * parent. An id that was not loaded, for example for lack of permission, is simply not
     * focused. A close without data leaves the tree unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        switch (actionId) {
            case "fidm_modulerepository": {
                // Return data is treated as a list of ids; only its first entry is used.
                List<Long> ids = closedCallBackEvent.getReturnData() == null
                        ? null :
                        (ArrayList<Long>) closedCallBackEvent.getReturnData();
                if (ids != null && ids.size() > 0) {
                    refrushTree();
                    String nodeid = ids.get(0).toString();
                    List<Map<String, String>> treeList =
                            SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
                    for (Map<String, String> m : treeList) {
                        if (nodeid.equals(m.get("id"))) {
                            TreeNode node = new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
                            ((TreeView) getControl(MODULE_CATALOG)).focusNode(node);
                            getPageCache().put("focusnodeid", nodeid);
                            getPageCache().put("parent", m.get("parentid"));
                        }
                    }
                    refreshBillList();
                }
                break;
            }
        }

    }


    /**
     * 查询组件分类下的组件
     */
    private Object[] queryTemplateByCatalogIds(List<Long> pks) {

        // Finds the ids of all components in the given catalogs, then loads the full records so
        // their catalog field can be changed and saved.
        QFilter filter1 = new QFilter("catalog", "in", pks);

        DynamicObjectCollection dcs = QueryServiceHelper.query(getEntryEntity(), "id", new QFilter[]{filter1});

        List<Long> ids = new ArrayList<>(dcs.size());
        for (DynamicObject dd : dcs) {
            ids.add(dd.getLong("id"));
        }
        return BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(getEntryEntity()));
    }

    /**
     * Component entity whose catalog field confirmCallBack rewrites when catalogs are deleted.
     */
    protected String getEntryEntity() {
        return "fidm_modulerepository";
    }


    /**
     * Passed to the catalog form as catcalogType for both add and edit.
     */
    protected String getCatalogType() {
        return "1";
    }

    /**
     * Names the catalog entity that initTree, the moves, the delete and showForm all use;
     * subclasses override it.
     */
    protected String getCatalogEntryEntity() {
        return "";
    }


    @Override
    public long getModelId() {
        // The model id cached under KEY_MODEL_ID takes precedence; otherwise the parent class
        // supplies it.
        if (StringUtils.isNotEmpty(getPageCache().get("KEY_MODEL_ID"))) {
            return LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        }
        return super.getModelId();
    }

    private void writeOpLog(OperationResult result, OperationName opName, DynamicObject template) {
        // Logs under the component-gallery category against the list form with the record's
        // number, or an empty number when the record is null.
        String templateNumber = template != null ? template.getString("number") : "";
        super.writeOpLog(OperationCategory.COMPONENT_GALLERY, opName, result, "fidm_modulerepositorylist", templateNumber);
    }

    private void batchWriteOpLog(OperationResult result, OperationName opName, List<DynamicObject> dynList) {
        // Batch form of the log, used for deletes, where several catalogs are removed at once.
        super.batchWriteOpLog(OperationCategory.COMPONENT_GALLERY, opName, result, "fidm_modulerepositorylist", dynList);
    }
}
