/*
 * Drives a list form whose left-hand tree shows the template catalogs of the current model,
 * filtered by catalog type, with catalogs the user may not see removed. initTree builds the tree
 * and leaves shared state in the page cache: the focused node, its parent, the root id, the
 * visible catalog list as JSON and, once computed, the read-only catalog ids. The tree click
 * handler and the button handler read that state, so initTree must run before either. Add and edit
 * open a modal catalog form whose close callback rebuilds the tree and refocuses the returned id.
 * Up and down swap sequence numbers with the nearest sibling. Delete asks for confirmation and
 * then, in a new transaction, moves the subtree's templates to the parent catalog and deletes the
 * subtree.
 */
package kd.epm.far.formplugin.faranalysis;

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
import java.util.Objects;
import java.util.Set;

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
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.perm.permclass.PermClassCache;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.AppUtils;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

/**
 * Base plugin for catalog-tree list pages; subclasses can override the entity names, the catalog
 * type filter, the root caption and the list refresh hook.
 */
public class AbstractDesignTreePlugin extends AbstractBaseDMListPlugin {


    /**
     * Key of the tree control on the form.
     */
    public static final String TEMPLATECATALOG = "templatecatalog";
    protected static final String MODEL = "model";
    protected static final String FI_BCM_FORMPLUGIN = "epm-far-formplugin";
    /**
     * Page-cache key for the JSON list of read-only catalog ids; isNodeReadOnly computes it on
     * first use and reuses it after that.
     */
    protected static final String READONLYLIST = "readonlylist";
    /**
     * Page-cache key; the node click handler writes "2" here for read-only nodes and "3" for all
     * others.
     */
    protected static final String NODEPERM = "nodeperm";
    /**
     * Page-cache key; the click handler writes "true" or "false" here to match the node's
     * read-only state.
     */
    protected static final String ISTEMPLATEONLYREAD = "template";


    /**
     * Buttons that are refused when the focused node is read-only; click compares them with the
     * control key in lower case, so entries must be lower case.
     */
    protected Set<String> permControlButton = new HashSet<>(Arrays.asList("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down"));

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the tree as soon as the form's data is created, which fills the page-cache
        // entries the click handlers depend on.
        refrushTree();

    }

    @Override
    public void initialize() {
        super.initialize();
        addListeners();

    }

    protected void addListeners() {
        // Button clicks arrive in click(); the tree listener below handles node selection.
        this.addClickListeners("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down");
        TreeView tview = (TreeView) this.getControl(TEMPLATECATALOG);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Cached so later button clicks act on this node without asking the tree; the
                // parent id is what an edit passes to the catalog form.
                getPageCache().put("focusnodeid", evt.getNodeId().toString());
                getPageCache().put("parent", evt.getParentNodeId().toString());
                /*树是否权限集控制*/
                if (isNodeReadOnly(evt.getNodeId().toString())) {
                    getPageCache().put(NODEPERM, "2");
                    getPageCache().put(ISTEMPLATEONLYREAD, "true");
                    setButtonEnable(false, true);

                } else {
                    getPageCache().put(NODEPERM, "3");
                    getPageCache().put(ISTEMPLATEONLYREAD, "false");
                    setButtonEnable(true, true);

                }
                // Lets a subclass reload its list for the newly selected catalog.
                refrushBillList();

            }
        });

    }

    /**
     * Empty hook; subclasses reload their bill list here after the tree or the focus changes.
     */
    protected void refrushBillList() {

    }

    /**
     * With isTreeNode true the add button is switched as well; with false only copy, delete,
     * enable and disable change and add keeps its state.
     */
    protected void setButtonEnable(Boolean status, Boolean isTreeNode) {
        if (isTreeNode) {
            this.getView().setEnable(status, "bar_add", "bar_copy", "bar_delete", "bar_enable", "bar_disable");
        } else {
            this.getView().setEnable(status, "bar_copy", "bar_delete", "bar_enable", "bar_disable");
        }
    }

    /**
     * Queries all catalogs of the model in sequence order, drops those without permission, and
     * rebuilds the tree with every node expanded. It then refocuses the node that had focus
     * before, or else the root.
     */
    protected void initTree() {
        TreeNode templatecatalog = new TreeNode();
        List<Map<String, String>> treeList;
        // Read before the cache entry is removed below, so focus can be restored after the
        // rebuild.
        String nodeid = getPageCache().get("focusnodeid");
        String algoKey = this.getClass().getName();
        String modelID = getPageCache().get("dmmodelid");
        // 查目录
        String entityName = getTemplateCataLogEntryEntity();
        String selectFields = getSelectFields();
        QFilter fmodelid = new QFilter(MODEL, "=", getDMModelId());
        QFilter ftype = getCatalogtypeQFilter();
        QFilter[] filters = new QFilter[]{fmodelid, ftype};
        String orderBys = "sequence";
        String headid = "";
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);

        // Fills the page cache with this entity's permission data; the non-FIDM branch of
        // getNoPermIds reads that cache, so this call must come first.
        PermClassCache.cachePermission(getPageCache(), entityName, modelID);
        // 获取无权限的模板id
        List<Long> noPerms = getNoPermIds(entityName, getDMModelId(), RequestContext.get().getUserId());
        treeList = new ArrayList<>(16);
        // Cleared so that, when no root row is found, no stale focus survives and click() asks the
        // user to pick a node.
        getPageCache().remove("focusnodeid");
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                if (noPerms.contains(task.getLong("id"))) {
                    continue;
                }
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", (String) task.get("number"));
                memberMap.put("name", (String) task.get("name"));
                memberMap.put("parentid", task.get("parent").toString());
                treeList.add(memberMap);
                // The root is the row whose parent is "0"; if several rows qualify, the last one
                // in sequence order wins. Its id becomes the default focus and the head id that
                // click() protects from delete, edit and move.
                if ("0".equals(task.get("parent").toString())) {
                    headid = task.get("id").toString();
                    templatecatalog.setId(headid);
                    getPageCache().put("focusnodeid", headid);
                    getPageCache().put("headnodeid", headid);
                }

            }
        }
        // The root node carries the caption from getRootName instead of a record's name, and it
        // has no parent.
        templatecatalog.setParentid("");
        templatecatalog.setText(getRootName());
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNode(templatecatalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(templatecatalog);
        // When no visible root exists (no catalogs, or the root has no permission), nothing is
        // added to the tree and focus stays unset.
        if (StringUtils.isEmpty(templatecatalog.getId())) {
            return;
        }
        TreeView tree = (TreeView) this.getControl(TEMPLATECATALOG);
        tree.addNode(templatecatalog);
        // Example: if node 42 had focus and still exists after the rebuild, it is refocused and
        // cached; if it was deleted, the root gets focus and the cached focus stays the head id.
        TreeNode fo = findFocusNodeById(nodeid, templatecatalog);
        if (fo == null) {
            fo = templatecatalog;
        } else {
            getPageCache().put("focusnodeid", fo.getId());
        }
        tree.focusNode(fo);
    }

    protected String getRootName() {
        // Root caption comes from the catalog type bound to the business app id.
        return DiscTemplateCatalogTypeEnum.getCatalogByAppId(this.getBizAppId()).getName();
    }

    protected QFilter getCatalogtypeQFilter() {
        // Limits catalogs to the type bound to the business app id; initTree and the delete
        // callback both use it.
        return DiscTemplateCatalogTypeEnum.getCatalogTypeQfByAppId(this.getBizAppId());
    }

    /**
     * 目录列表查询字段
     */
    protected String getSelectFields() {
        // initTree reads id, name, number and parent from each row, so an override must keep those
        // fields.
        return "id,name,number,parent,catalogtype";
    }

    /*获取无权限的模板目录id*/
    private List<Long> getNoPermIds(String entityName, Long modelId, String userId) {

        List<Long> noPerms = new ArrayList<>();
        if (isFIDM()) {
            noPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId,
                    LongUtil.toLong(userId), this.getView().getFormShowParameter().getAppId()).
                    get("1"));
        } else {
            // 获取无权限的真实id
            noPerms.addAll(PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex()));
        }


        return noPerms;
    }


    /*模板目录 权限分类集控制只读*/
    private List<Long> getReadOnlyCataLogIds(String entityName, Long modelId, String userId) {

        List<Long> readOnlyPerms = new ArrayList<>();
        readOnlyPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId,
                LongUtil.toLong(userId), this.getView().getFormShowParameter().getAppId()).
                get("2"));

        return readOnlyPerms;
    }

    /**
     * Depth-first search that checks a node before its children and returns the first match; an
     * empty id or a null tree gives null.
     */
    private TreeNode findFocusNodeById(String id, TreeNode tree) {
        if (StringUtils.isEmpty(id) || tree == null) {
            return null;
        }
        if (id.equals(tree.getId())) {
            return tree;
        }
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

    /**
     * Appends every descendant of nodeid, but not nodeid itself, depth-first and in treeList
     * order. Example: entries {2 parent 1}, {3 parent 2}, {4 parent 1} with nodeid "1" give [2, 3,
     * 4]. Every entry must have a parentid.
     */
    protected List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
        //返回所有子节点
        for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                allnodelist.add(m.get("id"));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();

        // 校验
        if (!validator()) return;

        String nodeId = getPageCache().get("focusnodeid");
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中模板分类树节点后再操作。", "AbstractTemplateTreePlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }

        /*权限集控制只读*/
        if (permControlButton.contains(c.getKey().toLowerCase(Locale.ENGLISH)) && isNodeReadOnly(nodeId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前模板分类您仅有“只读”权限，不能进行此操作。", "DiscTemplateListPlugin_18", FI_BCM_FORMPLUGIN));
            return;
        }

        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {

            case "btn_addnew":
                newTemplateCatalog(nodeId, true);
                break;

            case "btn_delete":
                // The root is the cached head id from initTree; deleting it would take the whole
                // tree with it.
                if (nodeId.equals(getPageCache().get("headnodeid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "AbstractTemplateTreePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                // The wording depends on the app, but both branches use the same callback id,
                // which confirmCallBack handles.
                if (AppUtils.isFidmReport(this.getBizAppId())) {
                    this.getView().showConfirm(ResManager.loadKDString("被删模板分类下的模板将会被移动到其直接上级模板分类上，是否继续删除？",
                            "AbstractTemplateTreePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("deletecatalog_comfirm", this));
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("被删绩效分析分类下的分析设计将会被移动到其直接上级绩效分析分类上，是否继续删除？",
                            "AbstractTemplateTreePlugin_17", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("deletecatalog_comfirm", this));
                }
                break;

            case "btn_modify":
                if (nodeId.equals(getPageCache().get("headnodeid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能编辑。", "AbstractTemplateTreePlugin_20", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }

                newTemplateCatalog(nodeId, false);
                break;

            case "btn_up":
            case "btn_down":
                if (nodeId.equals(getPageCache().get("headnodeid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能移动。", "AbstractTemplateTreePlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                // Passes the lower-cased key; downAndUpMember compares it with "btn_up" and
                // "btn_down" exactly.
                downAndUpMember(c.getKey().toLowerCase(Locale.ENGLISH));
                break;

            default:
                break;
        }

    }

    /*判断树节点是否只读*/
    protected boolean isNodeReadOnly(String nodeId) {

        List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(getPageCache().get("treelist"), List.class);
        Iterator<Map<String, String>> iterator = treeList.iterator();
        String parentNodeId = "";
        Map<String, String> node = new HashMap<>(4);
        while (iterator.hasNext()) {
            Map<String, String> next = iterator.next();
            if (next.get("id").equals(nodeId)) {
                parentNodeId = next.get("parentid");
                node.putAll(next);
                break;
            }
        }

        List<Long> readOnlyIds = new ArrayList<>(16);
        // The read-only ids are fetched once and kept as JSON in the page cache; later calls
        // deserialize the cached list.
        if (getPageCache().get(READONLYLIST) == null) {
            readOnlyIds.addAll(getReadOnlyCataLogIds(getTemplateCataLogEntryEntity(), getDMModelId(), String.valueOf(getUserId())));
            getPageCache().put(READONLYLIST, SerializationUtils.toJsonString(readOnlyIds));
        } else {
            readOnlyIds.addAll(SerializationUtils.fromJsonString(getPageCache().get(READONLYLIST), List.class));
        }
        // Example: read-only ids [10], node 30 with parent 20, and 20 with parent 10. 30 is not
        // listed, so the ancestor walk checks 20 (not listed) and then 10 (listed), and the result
        // is true.
        if (readOnlyIds.contains(LongUtil.toLong(nodeId))) {
            return true;
        } else if (hasOnlyReadParentNode(treeList, node, readOnlyIds)) {
            return true;
        }

        return false;
    }

    /*递归查询节点只读 : 子节点递归上级节点查询*/
    private boolean hasOnlyReadParentNode(List<Map<String, String>> treeList, Map<String, String> node, List<Long> readOnlyIds) {

        for (Map<String, String> next : treeList) {
            String parentNodeId = node.get("parentid");
            String nextId = next.get("id");
            if (Objects.nonNull(parentNodeId) && Objects.nonNull(nextId) && parentNodeId.equals(nextId)) {
                if (readOnlyIds.contains(LongUtil.toLong(nextId))) {
                    return true;
                } else {
                    return hasOnlyReadParentNode(treeList, next, readOnlyIds);
                }
            }
        }

        return false;
    }

    /**
     * Acts on the tree control's last selected node, not on the cached focus id.
     */
    protected void downAndUpMember(String key) {
        TreeView treeView = (TreeView) this.getView().getControl(TEMPLATECATALOG);
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> selectNodeIds = treeState.getSelectedNodeId();
        if (selectNodeIds == null || selectNodeIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个模板分类。", "AbstractTemplateTreePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // With several selected nodes, only the last one is moved.
        String selectedNodeId = selectNodeIds.get(selectNodeIds.size() - 1);

        try {
            if ("btn_up".equals(key)) {
                // Siblings are renumbered first when any has sequence 0, so the swap below
                // compares real positions.
                checkCatalogSeq(selectedNodeId);
                moveCatelogUp(selectedNodeId, getTemplateCataLogEntryEntity());
            } else if ("btn_down".equals(key)) {
                checkCatalogSeq(selectedNodeId);
                moveCatalogDown(selectedNodeId, getTemplateCataLogEntryEntity());
            }
        } catch (Exception e) {
            // On any failure a failure log entry is written for the catalog being moved, and the
            // exception is rethrown.
            DynamicObject dyTree = BusinessDataReader.loadSingle(Long.parseLong(selectedNodeId),
                    EntityMetadataCache.getDataEntityType(getTemplateCataLogEntryEntity()));
            OperationName operationName = "btn_up".equals(key) ? OperationName.CATALOG_MOVE_UP : OperationName.CATALOG_MOVE_DOWN;
            this.writeOpLog(OperationResult.FAILURE, operationName, dyTree);
            throw e;
        }

    }

    protected void checkCatalogSeq(String selectNodeId) {
        // Runs dealChildSeq on the siblings of the selected node, meaning the children of its
        // parent.
        String parentId = queryParentId(selectNodeId, getTemplateCataLogEntryEntity());
        dealChildSeq(parentId);

    }

    /**
     * Swaps sequence values with the nearest earlier sibling and saves both records in one call,
     * then rebuilds the tree and focuses the moved node. Example: siblings at 1, 2, 3; moving the
     * one at 3 picks the one at 2, so they end up at 2 and 3 in swapped order.
     */
    protected void moveCatelogUp(String id, String formId) {
        DynamicObject dyTree = BusinessDataReader.loadSingle(id,
                EntityMetadataCache.getDataEntityType(formId));
        // Read fresh from the database; getDSeq returns 1 when the record is not found, so a
        // missing record is reported as already at the top.
        int seq = getDSeq(Long.parseLong(id), formId);
        // 判断是否是同级最顶层
        if (seq == 1) {
            if (AppUtils.isFidmReport(this.getBizAppId())) {
                this.getView().showTipNotification(ResManager.loadKDString("该模板目录已是当前父节点的最顶层，不能上移。", "AbstractTemplateTreePlugin_4",
                        FI_BCM_FORMPLUGIN, new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("该绩效分析分类已是当前父节点的最顶层，不能上移。", "AbstractTemplateTreePlugin_15",
                        FI_BCM_FORMPLUGIN, new Object[0]));
            }

            return;
        }
        // 获取同级上一条的数据
        QFilter qf1 = new QFilter("sequence", "<", dyTree.getInt("sequence"));
        String parentId = queryParentId(id, formId);
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{qf1, filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(
                this.getClass().getName(), formId, "id,sequence", filters, "sequence desc",
                1);
        // 处理排序
        if (seq == 0) {
            return;
        }

        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
                    EntityMetadataCache.getDataEntityType(formId));
            int seq2 = dyTree2.getInt("sequence");
            dyTree2.set("sequence", seq);
            dyTree.set("sequence", seq2);
            SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
            // 树刷新
            ((TreeView) this.getControl(TEMPLATECATALOG)).deleteAllNodes();
            this.initTree();

            TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));
            ((TreeView) this.getControl(TEMPLATECATALOG)).focusNode(node);

            this.writeOpLog(OperationResult.SUCCESS, OperationName.CATALOG_MOVE_UP, dyTree);
        } else {
            if (AppUtils.isFidmReport(this.getBizAppId())) {
                this.getView().showTipNotification(ResManager.loadKDString("该模板目录已是当前父节点的最顶层，不能上移。", "AbstractTemplateTreePlugin_4",
                        FI_BCM_FORMPLUGIN, new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("该绩效分析分类已是当前父节点的最顶层，不能上移。", "AbstractTemplateTreePlugin_15",
                        FI_BCM_FORMPLUGIN, new Object[0]));
            }
        }
    }

    /**
     * Returns the parent id as a string, or "" unless exactly one row matches the id.
     */
    protected String queryParentId(String id, String entityId) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", LongUtil.toLong(id))};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, "parent", filters, "");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("parent");
        }
        return "";
    }

    /**
     * Siblings are read ordered by longnumber. Only when at least one has sequence 0 are all of
     * them loaded and numbered 1..n in the order of the loaded array, then saved. Example:
     * sequences [0, 0, 2] become [1, 2, 3]. If no sequence is 0, nothing is written.
     */
    protected void dealChildSeq(String parentId) {
        // 判断父节点下是否有排序号为0的数据
        QFilter parent = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{parent};
        DynamicObjectCollection dcs = QueryServiceHelper.query(
                this.getClass().getName(), getTemplateCataLogEntryEntity(),
                "id,sequence", filters, "longnumber");
        if (dcs != null && dcs.size() > 0) {
            // 用map保存子节点ID及其排序号
            Map<Long, Integer> map = new HashMap<>(16);
            List<Long> arrayList = new ArrayList<>(16);
            for (DynamicObject dy: dcs) {
                Long id = dy.getLong("id");
                arrayList.add(id);
                map.put(id, dy.getInt("sequence"));
            }

            if (map.values().contains(0)) {
                // 重置排序号
                DynamicObject dyCatelog = BusinessDataServiceHelper.newDynamicObject(getTemplateCataLogEntryEntity());
                DynamicObject[] dyDealSeq = (DynamicObject[]) BusinessDataReader
                        .load(arrayList.toArray(), EntityMetadataCache
                                .getDataEntityType(dyCatelog.getDynamicObjectType().getName()));
                for (int i = 0; i < dyDealSeq.length; i++) {
                    dyDealSeq[i].set("sequence", i + 1);
                }
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()), dyDealSeq);
            }
        }

    }

    /**
     * Returns the stored sequence, or 1 when there is not exactly one row for the id.
     */
    protected int getDSeq(long id, String formId) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", id)};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "sequence", filters,
                "sequence");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getInt("sequence");
        }
        return 1;
    }

    /**
     * Mirrors moveCatelogUp: it takes the sibling with the smallest larger sequence (ascending,
     * limit 1) and swaps with it. There is no check on the sequence value first; the bottom is
     * detected only when no such sibling exists.
     */
    protected void moveCatalogDown(String id, String formId) {
        DynamicObject dyTree = BusinessDataReader.loadSingle(id,
                EntityMetadataCache.getDataEntityType(formId));
        int seq = getDSeq(Long.parseLong(id), formId);
        // 获取同级下一条的数据
        QFilter qf1 = new QFilter("sequence", ">", dyTree.getInt("sequence"));
        String parentId = queryParentId(id, formId);
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{qf1, filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(
                this.getClass().getName(), formId, "id,sequence", filters, "sequence asc",
                1);
        // 处理排序
        if (seq == 0) {
            return;
        }

        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
                    EntityMetadataCache.getDataEntityType(formId));
            int seq2 = dyTree2.getInt("sequence");
            dyTree2.set("sequence", seq);
            dyTree.set("sequence", seq2);
            SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
            // 树刷新
            ((TreeView) this.getControl(TEMPLATECATALOG)).deleteAllNodes();
            this.initTree();
            TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));
            ((TreeView) this.getControl(TEMPLATECATALOG)).focusNode(node);

            this.writeOpLog(OperationResult.SUCCESS, OperationName.CATALOG_MOVE_DOWN, dyTree);
        } else {
            if (AppUtils.isFidmReport(this.getBizAppId())) {
                this.getView().showTipNotification(ResManager.loadKDString("该模板目录已是当前父节点的最底层，不能下移。", "AbstractTemplateTreePlugin_5",
                        FI_BCM_FORMPLUGIN, new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("该绩效分析分类已是当前父节点的最底层，不能下移。", "AbstractTemplateTreePlugin_16",
                        FI_BCM_FORMPLUGIN, new Object[0]));
            }
        }
    }

    /**
     * Both modes open the catalog form modally with the same callback id, which closedCallBack
     * handles. Add passes the focused node as parent and pk 0, so the form opens as new; edit
     * passes the parent cached at the last tree click and opens the focused node's record. A
     * non-numeric node id throws when parsed.
     */
    protected void newTemplateCatalog(String nodeId, boolean isAddNew) {
        Map<String, Object> params = new HashMap<>(16);
        // The model id is taken as the raw page-cache string "dmmodelid", not from getDMModelId().
        params.put(MODEL, getPageCache().get("dmmodelid"));

        CloseCallBack closeCallBack = new CloseCallBack(this, "fidm_tmplcatalog");
        long id = Long.parseLong(nodeId);
        if (isAddNew) {
            params.put("parent", id);
            params.put("catcalogType", getCatalogType());
            params.put("type", "add");
            this.showForm(getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, 0L);
        } else {// 编辑
            params.put("catcalogType", getCatalogType());
            params.put("parent", getPageCache().get("parent"));
            params.put("type", "edit");
            this.showForm(getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, id);
        }

    }

    /**
     * Always adds the catalog entity name to the custom params. It sets a caption only for the FAR
     * catalog type, and edit status with a pk only when id is not 0.
     */
    protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
                            long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        params.put("entity", getTemplateCataLogEntryEntity());

        if (DiscTemplateCatalogTypeEnum.FAR_CATALOG.getType().equals(params.get("catcalogType"))) {

            param.setCaption(ResManager.loadKDString("分析看板分类", "DiscTemplateListPlugin_26", FI_BCM_FORMPLUGIN));
        }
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
        this.getView().showForm(param);
    }

    /**
     * Returns null when no list row is selected, showing the message only if one is given;
     * otherwise it loads the full records for the selected primary keys.
     */
    protected DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {

        BillList billList = (BillList) this.getView().getControl("billlistap");
        if (billList.getSelectedRows().size() == 0) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                this.getView().showTipNotification(noSelectedMsg);
            }
            return null;
        }
        return BusinessDataServiceHelper.load(
                billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Only the delete confirmation answered with Yes does anything; other callbacks and
        // answers only reach the parent handler.
        if (callBackId.equals("deletecatalog_comfirm") && mbce.getResult().equals(MessageBoxResult.Yes)) {
            List<DynamicObject> dynList = Lists.newArrayListWithCapacity(5);

            try {
                PlatUtil.executeWithTXNew(tx -> {
                    TreeView tree = (TreeView) this.getControl(TEMPLATECATALOG);
                    // The node to delete is read from the tree's current focus state, not from the
                    // cached focusnodeid.
                    Map<String, Object> map = tree.getTreeState().getFocusNode();
                    String nodeId = (String) map.get("id");
                    String parentId = (String) map.get("parentid");
                    // The id/parent list is built from every catalog of the model and type, not
                    // from the cached visible list.
                    DynamicObjectCollection allCatalogs = QueryServiceHelper.query(this.getClass().getName(),
                            getTemplateCataLogEntryEntity(), "id,parent",
                            new QFilter[]{new QFilter(MODEL, "=", getDMModelId()), getCatalogtypeQFilter()}, "sequence");
                    List<Map<String, String>> treeList = new ArrayList<>(16);
                    for (DynamicObject catalog : allCatalogs) {
                        Map<String, String> memberMap = new HashMap<>(4);
                        memberMap.put("id", catalog.get("id").toString());
                        memberMap.put("parentid", catalog.get("parent").toString());
                        treeList.add(memberMap);
                    }
                    List<String> list = new ArrayList<>(16);
                    // Walks all catalogs of the model, so descendants hidden for lack of
                    // permission are collected here too.
                    this.queryAllChildNodeList(nodeId, treeList, list);
                    list.add(nodeId);
                    List<Long> longList = LongUtil.toLongList(list);
                    // Filled inside the transaction, so the failure log below holds whatever
                    // records were collected before the error.
                    dynList.addAll(getTemplateCatalogByIds(longList, "fidm_tmplcatalog"));
                    DynamicObject[] oo = (DynamicObject[]) this.queryTemplateByCatalogIds(longList);

                    for (DynamicObject dd : oo) {
                        // Templates from every level of the subtree go straight to the deleted
                        // node's parent, not to their nearest surviving ancestor.
                        dd.set("templatecatalog", parentId);
                    }
                    // Templates are saved with their new catalog before the catalogs are deleted,
                    // both in the same new transaction.
                    SaveServiceHelper.save(oo);
                    DeleteServiceHelper.delete(
                            EntityMetadataCache.getDataEntityType(getTemplateCataLogEntryEntity()),
                            list.toArray());
                    getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractTemplateTreePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
                });
                this.batchWriteOpLog(OperationResult.SUCCESS, OperationName.CATALOG_DELETE, dynList);
            } catch (Exception e) {
                // The failure is logged and the exception rethrown, so the tree refresh below does
                // not run.
                this.batchWriteOpLog(OperationResult.FAILURE, OperationName.CATALOG_DELETE, dynList);
                throw e;
            }

            // After a successful delete the tree is rebuilt and the list reloaded; the cached
            // focus falls back to the root because the old node no longer exists.
            this.refrushTree();
            this.refrushBillList();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if ("fidm_tmplcatalog".equals(actionId)) {
            // The catalog form is expected to return a list of saved ids; a null or empty return
            // means nothing changed, and the tree is left alone.
            List<Long> ids = (closedCallBackEvent.getReturnData() == null) ? null
                    : (ArrayList<Long>) closedCallBackEvent.getReturnData();
            if (ids != null && ids.size() > 0) {
                // The tree is rebuilt first so the cached catalog list holds the new or renamed
                // node before it is searched.
                this.refrushTree();
                String nodeid = ids.get(0).toString();
                List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
                        .fromJsonString(getPageCache().get("treelist"), List.class);
                for (Map<String, String> m : treeList) {
                    // If the returned id is not in the visible list, for example because it has no
                    // permission, focus and the cached parent stay as initTree left them.
                    if (nodeid.equals(m.get("id"))) {
                        TreeNode node = new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
                        ((TreeView) this.getControl(TEMPLATECATALOG)).focusNode(node);
                        getPageCache().put("focusnodeid", nodeid);
                        getPageCache().put("parent", m.get("parentid"));
                    }
                }
                this.refrushBillList();
            }
        }

    }

    /**
     * Two steps: it queries the ids of template records whose templatecatalog is one of the given
     * catalogs, then loads the full records so the caller can change and save them.
     */
    private Object[] queryTemplateByCatalogIds(List<Long> pks) {

        QFilter filter1 = new QFilter("templatecatalog", "in", pks);

        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getEntryEntity(), "id",
                new QFilter[]{filter1});

        List<Long> ids = new ArrayList<>(dcs.size());

        for (DynamicObject dd : dcs) {
            ids.add(dd.getLong("id"));
        }

        return BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(getEntryEntity()));

    }

    @Override
    public String getBizEntityNumber() {

        // Same entity as getEntryEntity; subclasses may override the two separately.
        return "fidm_template";
    }

    protected String getEntryEntity() {
        // The template entity whose records the delete callback moves to another catalog.
        return "fidm_template";
    }

    protected String getCatalogType() {
        // Sent to the catalog form as "catcalogType"; showForm compares it with the FAR catalog
        // type to pick the caption.
        return DiscTemplateCatalogTypeEnum.getCatalogByAppId(this.getBizAppId()).getType();
    }

    /**
     * 获取模板分类数据实体
     */
    protected String getTemplateCataLogEntryEntity() {
        return "fidm_tmplcatalog";
    }


    public void refrushTree() {
        // Clearing all nodes before initTree keeps the tree from holding the old root next to the
        // rebuilt one.
        TreeView Tree = (TreeView) this.getControl(TEMPLATECATALOG);
        Tree.deleteAllNodes();
        this.initTree();
    }

    /**
     * The log category and form depend on whether the business app id equals "fidm", ignoring
     * case; other apps log under analysis design. A null record is logged with an empty number.
     */
    private void writeOpLog(OperationResult result, OperationName opName, DynamicObject template) {
        String templateNumber = (template != null) ? template.getString("number") : "";
        OperationCategory operationCategory = OperationCategory.ANALYSIS_DESIGN;
        String formId = "far_analysisdesign";
        if (this.getBizAppId().equalsIgnoreCase("fidm")) {
            operationCategory = OperationCategory.TEMPLATE;
            formId = "fidm_templatelist";
        }
        super.writeOpLog(operationCategory, opName, result, formId, templateNumber);
    }

    /**
     * Same app-based choice of category and form as writeOpLog, but it logs a whole list of
     * records at once.
     */
    private void batchWriteOpLog(OperationResult result,
                                 OperationName opName, List<DynamicObject> dynList) {
        OperationCategory operationCategory = OperationCategory.ANALYSIS_DESIGN;
        String formId = "far_analysisdesign";
        if (this.getBizAppId().equalsIgnoreCase("fidm")) {
            operationCategory = OperationCategory.TEMPLATE;
            formId = "fidm_templatelist";
        }
        super.batchWriteOpLog(operationCategory, opName, result, formId, dynList);
    }


}
