/*
 * Drives a picker form for choosing dimension members for a model's data set. It shows a tree of
 * the model's dimensions, a member tree for the chosen dimension, a small variable tree and an
 * entry grid of picked members. initTreeViewAp runs first and caches the dimension map and the
 * current dimension. treeOnClick later replaces the current dimension and rebuilds the member tree
 * and the grid from the cached list of all selected members. The account dimension uses a lazily
 * loaded tree model held in a global cache and a SearchCursor for search; other dimensions build a
 * full TreeNode tree and step through a cached array of matches. All state between requests lives
 * in the page cache as JSON or serialized bytes, so each handler reads it again and writes back
 * what it changes.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.bcm.exchangeRate.ExchageRateServiceHelper;
import kd.epm.far.business.common.AppUtil;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.control.tree.ITreeNode;
import kd.epm.far.business.common.control.tree.TreeModel;
import kd.epm.far.business.common.control.tree.virtualload.SearchCursor;
import kd.epm.far.business.common.control.tree.virtualload.SimpleTreeNode;
import kd.epm.far.business.common.dataset.util.DatasetCheckUtil;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.MessageConstant;
import kd.epm.far.common.common.PresetConstant;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;
import kd.epm.far.common.common.cache.IDNumberTreeNode;
import kd.epm.far.common.common.cache.MemberReader;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.dimension.OrgStoreStatusEnum;
import kd.epm.far.common.common.enums.dimension.SystemVarsEnum;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.common.util.DimensionUtil;
import kd.epm.far.formplugin.common.util.ModelUtil;

import org.apache.commons.lang3.tuple.Pair;

public class DataSetDimGuidePlugin extends CommonDataSetDimGuidePlugin {

    /**
     * Control key of the left tree that lists the model's dimensions.
     */
    private static final String treeviewap         = "treeviewap";
    private static final String MEMBERLIST         = "memberlist";
    private static final String VARIABLELIST       = "variablelist";
    private static final String MEMBER_TREEAP      = "membertreeap";
    private static final String VARIABLE_TREEAP    = "variabletreeap";
    /**
     * Page-cache key for the JSON of the member tree root as last built or expanded. Search and
     * navigation read it back to find nodes and write it again after marking nodes opened.
     */
    private static final String TREEROOT           = "treeroot";
    /**
     * Serves as both a page-cache key and the column name read from a dimension row, so the cached
     * value is that row's member entity name.
     */
    private static final String DIM_ENTITY_NAME    = "membermodel";
    /**
     * Like DIM_ENTITY_NAME, this is both the page-cache key and the dimension row column read in
     * initTreeViewAp. isAccount compares its cached value with the account dimension number.
     */
    private static final String DIM_NUMBER         = "number";
    private static final String TREE_NODE_ID       = "tree_node_id";
    /**
     * Holds a JSON map from dimension short number to dimension number, built in initTreeViewAp
     * and read by setSelectedMember.
     */
    private static final String DIM_NUMBER_MAP     = "number_short_number_map";
    private static final String CURRENTDIMNUMBER   = "currentDimNumber";
    /**
     * Holds a JSON map from dimension tree node id to a two-item list: the dimension number, then
     * its member entity name.
     */
    private static final String DIM_TREE_NODE      = "dimTreeNode";
    private static final String entryentity        = "entryentity";
    private static final String DIM_SHORT_NUMBER   = "dimshortnumber";
    private static final String TAB                = "tabap";
    private static final String CUR_TAB            = "curtab";
    private static final String DIM_EXPRESSSION    = "dimexpresssion";
    private static final String SEARCHAP           = "searchap";
    /**
     * Page-cache key for the byte-serialized SearchCursor used by the account search. It is read
     * back on every up or down click.
     */
    private static final String SEARCH_CURSOR      = "Search_Cursor";
    private static final String COLOR              = "#fc8055";
    /**
     * Byte-serialized Integer index into the ROW_LIST array that marks the currently highlighted
     * search match.
     */
    private static final String FOCUS              = "focus";
    /**
     * JSON array of the TreeNodes that matched the last non-account search, in depth-first order.
     */
    private static final String ROW_LIST           = "rowlist";
    /**
     * JSON set of account tree node ids that the virtual loader has opened. These are expanded
     * again after each search highlight.
     */
    private static final String OPENED_NODE_IDS    = "Opened_Node_Ids";
    private static final String EMPTY_STRING  = "";
    /**
     * JSON list of member maps for every dimension parsed from the incoming expression. Each map
     * carries a "shortNumber" entry so that initEntryentity can pick the rows that belong to one
     * dimension.
     */
    private static final String ALL_SELECTED_MEMBER  = "all_selected_member";


    /**
     * Builds the subtree under root recursively from nodeMap, which groups member maps by parent
     * id. Each child shows "number name" as its text. When BCMTreeUtils.getMaxCount returns a
     * positive cap, only that many children are added per parent. For example, with a cap of 3 and
     * 5 children, i reaches 4 on the fourth child and the method returns, so the last two are
     * dropped.
     */
    private static void createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            // Reuses a children list that already exists, so calling this again on the same root
            // appends to it rather than replacing it.
            if (children == null) {
                children = new ArrayList<>(list.size());
                root.setChildren(children);
            }
            int i = 0;
            int maxCount = BCMTreeUtils.getMaxCount(0l);
            for (Map<String, String> map : list) {
                if (maxCount > 0) {
                    if (++i > maxCount) {
                        return;
                    }
                }
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("number") + " " + map.get("name"));
                String entryHeadId = map.get("id");
                // The child's own subtree is built before the child is attached, so the whole
                // branch is finished when it joins the parent.
                createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(TAB);
        tab.addTabSelectListener(this);
        TreeView tree = getView().getControl(treeviewap);
        // Dimension tree clicks go to treeOnClick, which switches the current dimension and
        // rebuilds the member tree.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                DataSetDimGuidePlugin.this.treeOnClick(evt);
            }
        });
        TreeView memberTree = this.getControl(MEMBER_TREEAP);
        // Children are loaded on demand only for the account dimension. Other dimensions already
        // hold their full tree, so a node query does nothing for them.
        memberTree.addTreeNodeQueryListener(queryEvent -> {
            String dimNumber = (String) getPageCache().get(DIM_NUMBER);
            if (DimTypesEnum.ACCOUNT.getNumber().equals(dimNumber)) {
                loadTreeNode4Virtrual(memberTree, (String) queryEvent.getNodeId());
                memberTree.expand((String) queryEvent.getNodeId());
            }
        });
        Search search = this.getControl(SEARCHAP);
        search.addEnterListener(searchEvent -> {
            // Empty or all-space input only shows a tip. Otherwise the text is lower-cased and
            // trimmed before either search path runs.
            if (searchEvent.getText() == null || "".equals(searchEvent.getText().trim())) {
                getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            } else {
                // The account dimension is searched in the cached tree model, including nodes not
                // loaded yet. Other dimensions are searched in the TreeNode tree already built.
                if (isAccount()) {
                    searchMember4Virtrual(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim());
                } else {
                    searchMember(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim());
                }
            }
        });
        // The up and down images step through search matches; click handles both.
        this.addClickListeners("imageup", "imagedown");
    }


    /**
     * Removes the highlight left by the previous non-account search and returns the member tree
     * root from TREEROOT. When no FOCUS index is cached, it returns the root without touching the
     * view. The checked node ids are read before updateNodes and applied again afterwards with
     * checkNodesWithoutChild, so the checked state of the tree is restored.
     */
    private TreeNode clearColor() {
        String serial = (String) this.getPageCache().get(FOCUS);
        TreeNode root = SerializationUtils.fromJsonString((String) this.getPageCache().get(TREEROOT), TreeNode.class);
        if (StringUtils.isEmpty(serial)) {
            return root;
        }
        int oldfocus = (Integer) ObjectSerialUtil.deSerializedBytes(serial);
        TreeNode[] list = SerializationUtils.fromJsonString((String) this.getPageCache().get(ROW_LIST), TreeNode[].class);
        TreeNode oldnode = list[oldfocus];
        TreeView mTree = this.getControl(MEMBER_TREEAP);
        oldnode.setColor("");
        List<String> ids = mTree.getTreeState().getCheckedNodeIds();
        mTree.updateNodes(Lists.newArrayList(oldnode));
        List<TreeNode> nodes = new ArrayList<>(10);
        for (String l : ids) {
            TreeNode node = root.getTreeNode(l, 10);
            nodes.add(node);
        }
        mTree.checkNodesWithoutChild(nodes);
        return root;
    }

    /**
     * Non-account search. It clears the old highlight, collects every node whose text contains the
     * text, expands the path to the first match and highlights it. The match array goes to
     * ROW_LIST and focus index 0 goes to FOCUS. For example, a search for "cash" that matches
     * "1001 Cash" and "1002 Petty cash" caches both, with focus 0 on the first. The root, with its
     * new opened flags, is saved back to TREEROOT.
     */
    private void searchMember(String text) {
        TreeNode root = clearColor();
        TreeView mTree = this.getControl(MEMBER_TREEAP);
        List<TreeNode> treeNodes = new ArrayList<>();
        // The walk starts at the root itself, so the root's own text can also count as a match.
        treeNodes = getTreeNodeListByText(root, treeNodes, text);
        if (!treeNodes.isEmpty()) {
            expandTreeViewFocusNode(mTree, root, treeNodes.get(0));
            this.getPageCache().put(ROW_LIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode asd = treeNodes.get(0);
            this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(Integer.valueOf(0)));
            asd.setColor(COLOR);
            mTree.updateNodes(Lists.newArrayList(asd));
            mTree.focusNode(asd);
            this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "MultipleMemberF7BasePlugin_1", "epm-far-formplugin", new Object[0]));
        }
        // Checked nodes are applied again after the update in both branches, so an empty search
        // does not lose the user's checks.
        List<String> ids = mTree.getTreeState().getCheckedNodeIds();
        if (ids != null && !ids.isEmpty()) {
            List<TreeNode> nodes = new ArrayList<>(ids.size());
            for (String l : ids) {
                TreeNode node = root.getTreeNode(l, 10);
                nodes.add(node);
            }
            mTree.checkNodesWithoutChild(nodes);
        }
    }

    /**
     * Pops ancestors from the stack nearest-to-root first, so each parent is expanded before its
     * child. setIsOpened changes the nodes inside root, and callers then cache root again.
     */
    private void expandTreeViewFocusNode(TreeView treeView, TreeNode root, TreeNode focusNode) {
        Stack<TreeNode> focusNodePathStack = getFocusNodePathStack(root, focusNode);
        while (!focusNodePathStack.isEmpty()) {
            TreeNode popTreeNode = focusNodePathStack.pop();
            popTreeNode.setIsOpened(true);
            treeView.expand(popTreeNode.getId());
        }

    }

    /**
     * Finds the focus node's level, collects all nodes down to that level into a map by id, then
     * follows parent ids upward, pushing each ancestor. For example, with A at level 1 containing
     * B containing the focus node, B is pushed and then A. Popping then yields A and then B. The
     * loop stops at the first parent id not in the map.
     */
    private Stack<TreeNode> getFocusNodePathStack(TreeNode root, TreeNode focusNode) {
        int level = root.getNodeLevel(focusNode.getId(), 0);
        Map<String, TreeNode> map = new HashMap<>(16);
        getTreeNodeByLevel(root, level, map);
        Stack<TreeNode> stack = new Stack<>();
        String id = focusNode.getParentid();
        while (map.containsKey(id)) {
            stack.push(map.get(id));
            id = map.get(id).getParentid();
        }
        return stack;
    }

    /**
     * Adds each visited node to levelAllMap keyed by id. It descends into children only while the
     * level reported for the current node is below maxLevel.
     */
    public void getTreeNodeByLevel(TreeNode root, int maxLevel, Map<String, TreeNode> levelAllMap) {
        int level = root.getNodeLevel(root.getId(), 1);
        levelAllMap.put(root.getId(), root);
        if (level < maxLevel) {
            List<TreeNode> children = root.getChildren();
            if (children != null && !children.isEmpty()) {
                for (TreeNode child : children) {
                    getTreeNodeByLevel(child, maxLevel, levelAllMap);
                }
            }
        }
    }

    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        // Both sides are lower-cased with an English locale, so the match ignores case.
        if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
            treeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }
        return treeNodes;
    }

    @Override
    protected boolean isAccount() {
        String dimNumber = (String) getPageCache().get(DIM_NUMBER);
        return DimTypesEnum.ACCOUNT.getNumber().equals(dimNumber);
    }

    private void searchMember4Virtrual(String text) {
        // Searches the whole cached account model under the virtual root "0", so members not
        // loaded in the view can match. The caller has already lower-cased and trimmed text, and
        // each node name is lower-cased before the contains test.
        List<SimpleTreeNode> searchList = getAccountTreeModel().seekAllChildrenIf("0", p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text));
        SearchCursor cursor = new SearchCursor();
        searchList.forEach(s -> cursor.addSearchItem(s.getId()));
        if (searchList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "MultipleMemberF7BasePlugin_1", "epm-far-formplugin", new Object[0]));
        } else {
            next4Virtrual(cursor);
        }
        // The cursor is cached even when it is empty, so later up or down clicks find a cursor
        // instead of the "no input" tip.
        this.getPageCache().put("Search_Cursor", ObjectSerialUtil.toByteSerialized(cursor));
    }

    /**
     * 滚动定位下一个选中的节点,按成员路径定位
     *
     * @param scursor 新搜索生成的游标；为null时从页面缓存读取
     */
    private void next4Virtrual(SearchCursor scursor) {
        // A cursor passed in from a new search takes the place of the cached one. Without either,
        // there is nothing to step through.
        if (scursor == null && this.getPageCache().get(SEARCH_CURSOR) == null) {
            this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            return;
        }
        SearchCursor cursor = scursor != null ? scursor : (SearchCursor) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SEARCH_CURSOR));
        String next = cursor.next();
        colorTreeNode4Search(next, cursor.getPrevNodeId());
        // The cursor is cached again after moving, so its new position survives to the next
        // request.
        this.getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
    }

    /**
     * Highlights nodeId in the account tree and clears the highlight on prevNodeId. If the node or
     * its parent is already opened, the cached root is reused. Otherwise loadTreeNode4Virtrual
     * loads the path to it and rewrites the caches, which is why the opened id set is read again.
     */
    private void colorTreeNode4Search(String nodeId, String prevNodeId) {
        TreeView mTree = this.getControl(MEMBER_TREEAP);
        ITreeNode<?> node = (ITreeNode<?>) getAccountTreeModel().getDict().get(nodeId);
        if (node == null) {
            return;
        }
        Set<String> opendNodeIds = SerializationUtils.fromJsonString((String) this.getPageCache().get(OPENED_NODE_IDS), Set.class);
        TreeNode root = null;
        if (node.getParent() != null && opendNodeIds.contains(node.getParent().getId())
                || opendNodeIds.contains(node.getId())) {
            root = SerializationUtils.fromJsonString((String) this.getPageCache().get(TREEROOT), TreeNode.class);
        } else {//全新定位
            root = loadTreeNode4Virtrual(mTree, nodeId);
            opendNodeIds = SerializationUtils.fromJsonString((String) this.getPageCache().get(OPENED_NODE_IDS), Set.class);
        }
        List<TreeNode> colorList = new ArrayList<>(2);
        // The previous node is rebuilt from the model with an empty color. For a non-leaf node,
        // its children are copied from the cached tree so the replacement node carries its loaded
        // children.
        if (StringUtils.isNotEmpty(prevNodeId)) {
            ITreeNode<?> preNode = (ITreeNode<?>) getAccountTreeModel().getDict().get(prevNodeId);
            TreeNode preN = new TreeNode(preNode.getParent().getId(), preNode.getId(), preNode.getName());
            preN.setColor("");
            if (!preNode.isLeaf()) {
                TreeNode preTreeNode = root.getTreeNode(prevNodeId, 10);
                if (preTreeNode != null) {
                    preN.setChildren(preTreeNode.getChildren());
                }
            }
            colorList.add(preN);
        }

        // The current node gets the same treatment with the highlight color. Updating both nodes
        // in one call swaps the highlight.
        TreeNode asd = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
        asd.setColor(COLOR);
        colorList.add(asd);
        TreeNode currNode = root.getTreeNode(nodeId, 10);
        if (!node.isLeaf() && currNode != null) {
            asd.setChildren(currNode.getChildren());
        }

        mTree.updateNodes(colorList);
        mTree.focusNode(asd);
        // Every opened node is expanded again after the update, so the loaded branches stay open
        // in the view.
        opendNodeIds.forEach(mTree::expand);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        DynamicObjectCollection doc = (DynamicObjectCollection) model.getEntryEntity(entryentity).clone();
        switch (key) {
            case "imageup":
            case "imagedown": {
                // For the account dimension, the cached SearchCursor drives navigation and the
                // ROW_LIST path below is skipped.
                if (isAccount()) {
                    if (key.equals("imageup")) {
                        prev4Virtrual();
                    } else {
                        next4Virtrual(null);
                    }
                    return;
                }
                String serial = (String) this.getPageCache().get(ROW_LIST);
                if (StringUtils.isEmpty(serial)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultipleMemberF7BasePlugin_9", "epm-far-formplugin", new Object[0]));
                    return;
                }
                TreeNode[] list = SerializationUtils.fromJsonString(serial, TreeNode[].class);
                if (list == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultipleMemberF7BasePlugin_9", "epm-far-formplugin", new Object[0]));
                    return;
                }
                // FOCUS was set by searchMember whenever ROW_LIST was written, so the index
                // belongs to the cached array.
                serial = (String) this.getPageCache().get(FOCUS);
                int oldfocus = (Integer) ObjectSerialUtil.deSerializedBytes(serial);
                TreeNode oldnode = list[oldfocus];
                int newfocus;
                // The index is kept within the array. With 3 matches and focus 2, "down" shows the
                // last-item tip. "Up" moves to 1, and at index 0 "up" shows the first-item tip.
                if (key.equals("imageup")) {
                    if (0 == oldfocus) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "MultipleMemberF7BasePlugin_10", "epm-far-formplugin", new Object[0]));
                        return;
                    }

                    newfocus = oldfocus - 1;
                } else {
                    if (list.length - 1 == oldfocus) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "MultipleMemberF7BasePlugin_11", "epm-far-formplugin", new Object[0]));
                        return;
                    }

                    newfocus = oldfocus + 1;
                }
                TreeNode newnode = list[newfocus];
                this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(Integer.valueOf(newfocus)));
                TreeView mTree = this.getControl(MEMBER_TREEAP);
                newnode.setColor(COLOR);
                oldnode.setColor("");
                List<String> checkIds = mTree.getTreeState().getCheckedNodeIds();
                // The old and new nodes are updated together to move the highlight. The checked
                // ids were read before this call and are applied again below.
                mTree.updateNodes(Lists.newArrayList(oldnode, newnode));
                List<TreeNode> nodes = new ArrayList<>(10);
                TreeNode root = SerializationUtils.fromJsonString((String) this.getPageCache().get(TREEROOT), TreeNode.class);
                expandTreeViewFocusNode(mTree, root, newnode);
                for (String l : checkIds) {
                    TreeNode node = root.getTreeNode(l, 10);
                    nodes.add(node);
                }
                mTree.focusNode(newnode);
                mTree.checkNodesWithoutChild(nodes);
                // The root is stored again because expandTreeViewFocusNode marked the new path as
                // opened.
                this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
                break;
            }
            default:
                break;
        }
    }

    /**
     * 滚动定位上一个选中的节点,按成员路径定位
     */
    private void prev4Virtrual() {
        // Only the cached cursor is used here; without one, a tip asks for input.
        if (this.getPageCache().get(SEARCH_CURSOR) == null) {
            this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            return;
        }
        SearchCursor cursor = (SearchCursor) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SEARCH_CURSOR));
        String prev = cursor.prev();
        colorTreeNode4Search(prev, cursor.getPrevNodeId());
        this.getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
    }

    /**
     * Adds one grid row per member map and writes the short number into both the row and the map,
     * so the caller's maps change too. When rangeMap is null or empty, each member keeps its own
     * range. Otherwise rangeMap's range and range name overwrite both the row and the map.
     */
    private void buildModelEntryRow(IDataModel model, Map<String, String> rangeMap, String shortNumber, List<Map<String, String>> newMemberList) {
        int[] rows = model.batchCreateNewEntryRow(entryentity, newMemberList.size());
        int index = 0;
        boolean account = isAccount();
        for (Map<String, String> member : newMemberList) {
            member.put("shortNumber", shortNumber);
            model.setValue(DIM_SHORT_NUMBER, shortNumber, rows[index]);
            model.setValue(DIM_NUMBER, member.get("number"), rows[index]);
            if (account) {
                // Account member names are stored as "number name", so only the last
                // space-separated token is kept. For example, "1001 Cash" becomes "Cash" in the
                // row and in the map.
                String[] split = member.get("name").split(" ");
                model.setValue("name", split[split.length - 1], rows[index]);
                member.put("name", split[split.length - 1]);
            } else {
                model.setValue("name", member.get("name"), rows[index]);
            }
            if (CollectionUtils.isEmpty(rangeMap)) {
                model.setValue("range", member.get("range"), rows[index]);
                model.setValue("rangename", member.get("rangename"), rows[index]);
            } else {
                model.setValue("range", rangeMap.get("range"), rows[index]);
                model.setValue("rangename", rangeMap.get("rangename"), rows[index]);
                member.put("range", rangeMap.get("range"));
                member.put("rangename", rangeMap.get("rangename"));
            }
            index++;
        }
    }

    private void treeOnClick(TreeNodeEvent tree) {
        TreeView mTree = this.getControl(MEMBER_TREEAP);
        Map<String, List<String>> dimMap = SerializationUtils.fromJsonString((String) this.getPageCache().get(DIM_TREE_NODE), Map.class);
        String nodeId = (String) tree.getNodeId();
        // Nodes missing from the map, such as the "root" node, are ignored, so clicking the tree
        // header changes nothing.
        if (dimMap.get(nodeId) == null) {
            return;
        }
        mTree.deleteAllNodes();
        this.getPageCache().put(TREE_NODE_ID, nodeId);
        // DIM_NUMBER and DIM_ENTITY_NAME must be cached before initMemberTreeViewAp. That method,
        // getPresetMemberDoc, isAccount and setVisible4variable all read them from the page cache.
        this.getPageCache().put(DIM_NUMBER, dimMap.get(nodeId).get(0));
        this.getPageCache().put(DIM_ENTITY_NAME, dimMap.get(nodeId).get(1));
        this.getPageCache().put(DIM_SHORT_NUMBER, getShortNumber(dimMap.get(nodeId).get(0)));
        // The grid is cleared and refilled with only the current dimension's members taken from
        // ALL_SELECTED_MEMBER.
        initEntryentity(getShortNumber(dimMap.get(nodeId).get(0)));
        initMemberTreeViewAp(LongUtil.toLong(nodeId));
        initVariableViewAp();
        setVisible4variable();
        Search search = this.getControl(SEARCHAP);
        // The search box is cleared because earlier matches refer to the previous dimension's
        // tree.
        search.setSearchKey(EMPTY_STRING);
    }

    /**
     * Empties the grid, then adds back the members in ALL_SELECTED_MEMBER whose "shortNumber"
     * equals shortNumber. It returns early when the cache is empty or nothing matches. A null
     * rangeMap is passed, so each member's own range is kept.
     */
    private void initEntryentity(String shortNumber) {
        IDataModel model = getModel();
        model.deleteEntryData(entryentity);
        String s = this.getPageCache().get(ALL_SELECTED_MEMBER);
        if (StringUtils.isEmpty(s)){
            return;
        }
        List<Map<String, String>> members = JSON.parseObject(s, new TypeReference<List<Map<String, String>>>() {});
        List<Map<String, String>> newMemberList = members.stream()
                .filter(t -> shortNumber.equals( t.get("shortNumber") ))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(newMemberList)){
            return;
        }
        buildModelEntryRow(model, null, shortNumber, newMemberList);
    }

    /**
     * Reverse lookup in the model's map from short number to dimension number. It returns the
     * first short number whose value equals number, or null when none does.
     */
    private String getShortNumber(String number) {
        Long modelId = (Long) getFormCustomParam("modelId");
        Map<String, String> shortNumberMap =
                BCMMemberReader.getDimensionShortNumber2NumberMap(BCMMemberReader.findModelNumberById(modelId));
        for (Map.Entry<String, String> entry: shortNumberMap.entrySet()){
            if (Objects.equals(number, entry.getValue())){
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initTreeViewAp must run first, because it caches DIM_NUMBER and DIM_ENTITY_NAME for the
        // first dimension, and the member tree is built from those values.
        TreeNode treeNode = initTreeViewAp();
        initMemberTreeViewAp(LongUtil.toLong(treeNode.getId()));
        initVariableViewAp();
        setVisible4variable();
        String currentNode = (String) this.getView().getFormShowParameter().getCustomParam("currentnode");
        // A "currentnode" parameter fixes the short number to that dimension. Otherwise the entity
        // dimension's short number is used.
        if (Objects.nonNull(currentNode)) {
            String shortNumber = DimTypesEnum.getShortNumberByNumber(currentNode);
            this.getPageCache().put(DIM_SHORT_NUMBER, shortNumber);
        } else {
            this.getPageCache().put(DIM_SHORT_NUMBER, DimTypesEnum.ENTITY.getShortNumber());
        }
        this.getPageCache().put(CUR_TAB, "membertab");
        this.getPageCache().put(TREE_NODE_ID, treeNode.getId());
    }

    @Override
    protected void setSelectedMember() {

        // Parses the "expression" parameter into member maps for all dimensions, caches them in
        // ALL_SELECTED_MEMBER and puts only the entity dimension's members into the grid. Items
        // are separated by commas and take one of two forms. "X.{a;b}" gives short number "X" and
        // members "a" and "b". "X.a" gives one member.
        getPageCache().put(DIM_SHORT_NUMBER, DimTypesEnum.ENTITY.getShortNumber());
        String expression = (String) this.getFormCustomParam("expression");
        if (StringUtils.isEmpty( expression)){
            return;
        }
        // checkExpression runs before parsing, and the expression is shown in the expression
        // field.
        checkExpression(expression);
        getModel().setValue(DIM_EXPRESSSION, expression);
        List<Map<String, String>> memberList = Lists.newArrayList();
        String modelNum = BCMMemberReader.findModelNumberById(this.getFormCustomParam("modelId"));
        Map<String, String> shortNumberMap =
                SerializationUtils.fromJsonString((String) this.getPageCache().get(DIM_NUMBER_MAP), Map.class);
        String[] split = expression.split(",");
        for (String s : split) {
            if (s.contains("{")) {
                // In the brace form, the text after "{" loses its final character, the closing
                // brace. The text before "{" loses its final character, the dot, to leave the
                // short number.
                String[] split1 = s.split("\\{");
                String members = split1[1];
                members = members.substring(0, members.length() - 1);
                String shortNumber = split1[0].substring(0, split1[0].length()-1);
                String[] split2 = members.split(";");
                for (String member : split2) {
                    Map<String, String> map = Maps.newHashMap();
                    DatasetExpressionHelper.buildMemberMap(shortNumber, member, map, modelNum, shortNumberMap.get(shortNumber),
                            DatasetExpressionHelper.ExpressoinPurpose.DATASETFORMULA.toString());
                    memberList.add(map);
                }
            } else {
                // An item without braces needs at least one dot, and splitDimAndMemb must return a
                // dimension and a member. Otherwise a KDBizException reports an unparsable member.
                String[] splitCheck = s.split("\\.");
                if (splitCheck.length < 2) {
                    throw new KDBizException(ResManager.loadKDString("包含无法解析的维度成员", "DataSetDimGuidePlugin_6",
                            "epm-far-formplugin", new Object[]{}));
                }
                String [] split1 = DatasetExpressionHelper.splitDimAndMemb(s);
                if (split1.length < 2) {
                    throw new KDBizException(ResManager.loadKDString("包含无法解析的维度成员", "DataSetDimGuidePlugin_6",
                            "epm-far-formplugin", new Object[]{}));
                }
                Map<String, String> map = Maps.newHashMap();
                DatasetExpressionHelper.buildMemberMap(split1[0], split1[1], map, modelNum, shortNumberMap.get(split1[0]),
                        DatasetExpressionHelper.ExpressoinPurpose.DATASETFORMULA.toString());
                memberList.add(map);
            }
        }

        getPageCache().put(ALL_SELECTED_MEMBER, JSON.toJSONString(memberList));

        List<Map<String, String>> entityList = memberList.stream()
                .filter(t -> DimTypesEnum.ENTITY.getShortNumber().equals( t.get("shortNumber") ))
                .collect(Collectors.toList());

        // Only maps whose shortNumber equals the entity dimension's go to the grid, matching the
        // DIM_SHORT_NUMBER set at the top. Empty collections are passed for the other move2right
        // arguments.
        move2right(entityList, Collections.emptyList(), getModel(), Collections.emptyMap());
    }

    @Override
    protected void initVariableViewAp() {
        // Returns without building the tree when isCurrentApp is false.
        if (!isCurrentApp()) {
            return;
        }
        TreeView mTree = (TreeView) this.getControl(VARIABLE_TREEAP);
        mTree.deleteAllNodes();
        TreeNode membertree = new TreeNode();
        membertree.setId("0");
        membertree.setText(ResManager.loadKDString("全部成员", "DataSetDimGuidePlugin_4", "epm-far-formplugin", new Object[0]));
        List<Map<String, String>> memberList = new ArrayList<>(8);
        Map<String, String> cur = new HashMap<>(8);
        // Two fixed variables, current member and all members, hang under the virtual root "0".
        // They are cached in VARIABLELIST as ordinary member maps.
        cur.put("id", SystemVarsEnum.CURRENT.getId());
        cur.put("number", "$Cur");
        cur.put("name", ResManager.loadKDString("当前成员", "DataSetDimGuidePlugin_3", "epm-far-formplugin", new Object[0]));
        cur.put("parentid", "0");
        memberList.add(cur);
        Map<String, String> all = new HashMap<>(8);
        all.put("id", "20");
        all.put("number", "$All");
        all.put("name", ResManager.loadKDString("全部成员", "DataSetDimGuidePlugin_4", "epm-far-formplugin", new Object[0]));
        all.put("parentid", "0");
        memberList.add(all);
        this.getPageCache().put(VARIABLELIST, SerializationUtils.toJsonString(memberList));
        this.setEntryNode(membertree, memberList, "0");
        mTree.addNode(membertree);
        BCMTreeUtils.spreadAllNode(membertree);
    }

    @Override
    protected void setVisible4variable() {
        String dimNumber = (String) getPageCache().get(DIM_NUMBER);
        // The add, delete and value controls are shown only for the year and period dimensions.
        if (DimTypesEnum.YEAR.getNumber().equals(dimNumber) || DimTypesEnum.PERIOD.getNumber().equals(dimNumber)) {
            this.getView().setVisible(true, "addradio", "deleteradio", "valuecombo");
        } else {
            this.getView().setVisible(false, "addradio", "deleteradio", "valuecombo");
        }
    }

    /**
     * Rebuilds the member tree for the dimension in DIM_NUMBER. The account dimension is loaded
     * lazily from its root member through loadTreeNode4Virtrual, which caches MEMBERLIST itself.
     * Other dimensions are queried in full, filtered by permission and built under a virtual root
     * "0". In both cases TREEROOT is cached at the end.
     */
    private void initMemberTreeViewAp(Long nodeId) {
        TreeView mTree = this.getControl(MEMBER_TREEAP);
        mTree.deleteAllNodes();
        Long modelId = (Long) this.getFormCustomParam("modelId");
        DynamicObjectCollection dcs = null;
        TreeNode membertree = new TreeNode();
        String dimNumber = (String) this.getPageCache().get(DIM_NUMBER);
        if (DimTypesEnum.ACCOUNT.getNumber().equals(dimNumber)) {
            String modelNumber = BCMMemberReader.findModelNumberById(modelId);
            IDNumberTreeNode accountMember = MemberReader.findMemberByNumberEx(modelNumber, PresetConstant.ACCOUNT_DIM, PresetConstant.ACCOUNT_DIM);
            membertree = loadTreeNode4Virtrual(mTree, accountMember.getId() + "");
        } else {
            dcs = getPresetMemberDoc(nodeId);
            List<Map<String, String>> memberList = getMemberList(dcs, null);
            Map<Long, List<Long>> relationMap = buildRelation(dcs);
            delNoPermMember(memberList, relationMap);
            membertree.setId("0");
            membertree.setText(ResManager.loadKDString("全部成员", "DataSetDimGuidePlugin_4", "epm-far-formplugin", new Object[0]));
            // Rows arrive ordered by level ascending, so the first row is a top-level member and
            // its parent id becomes the head that createNode starts from. When the list is empty,
            // "0" is used.
            String headId = memberList.isEmpty() ? "0" : memberList.get(0).get("parentid");
            setEntryNode(membertree, memberList, String.valueOf(headId));
            mTree.addNode(membertree);
            String entityName = (String) this.getPageCache().get(DIM_ENTITY_NAME);

            // Some member entities expand only the root and its direct children; all others are
            // expanded in full.
            if (DimensionUtil.isExpand2SecondLevel4MultiMemberF7(entityName)) {
                mTree.expand(membertree.getId());
                if (membertree.getChildren() != null) {
                    membertree.getChildren().forEach(c -> mTree.expand(c.getId()));
                }
            } else {
                BCMTreeUtils.spreadAllNode(membertree);
            }
            this.getPageCache().put(MEMBERLIST, SerializationUtils.toJsonString(memberList));
        }
        this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(membertree));
    }

    /**
     * Maps each parent id to the ids of its children. A row's "parent" can be a DynamicObject, in
     * which case "parent_id" supplies the id, or the raw id itself.
     */
    private Map<Long, List<Long>> buildRelation(DynamicObjectCollection doc) {
        Map<Long, List<Long>> relationMap = new HashMap<>();
        doc.forEach(p -> {
            long id = p.getLong("id");
            long parentId = p.get("parent") instanceof DynamicObject ? p.getLong("parent_id") : p.getLong("parent");
            if (relationMap.get(parentId) != null) {
                relationMap.get(parentId).add(id);
            } else {
                List<Long> children = new ArrayList<>();
                children.add(id);
                relationMap.put(parentId, children);
            }
        });
        return relationMap;
    }

    private void delNoPermMember(List<Map<String, String>> memberList, Map<Long, List<Long>> relationMap) {
        Long modelId = (Long) this.getFormCustomParam("modelId");
        // Model administrators see every member, so no filtering happens.
        if (MemberPermHelper.isModelAdmin(LongUtil.toLong(modelId))) {
            return;
        }
        String dimNumber = (String) this.getPageCache().get(DIM_NUMBER);
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, DisModelTypeEnum.CM.getType());
        List<DimensionInfo> dimensionInfos = modelStrategyEx.getDim().getDimList();
        DimensionInfo dimension = DimensionUtils.getDimByNumber(dimensionInfos, dimNumber);
        // dimId stays 0 when the dimension number is not in the model's dimension list.
        Long dimId = 0L;
        if (dimension != null) {
            dimId = dimension.getId();
        }
        BcmPermService bcmPermService = new BcmPermService(modelId, dimId);
        Iterator<Map<String, String>> permIt = memberList.iterator();
        while (permIt.hasNext()) {
            Map<String, String> map = permIt.next();
            if (!memberCanShow(LongUtil.toLong(map.get("id")), bcmPermService, relationMap, dimId)) {
                permIt.remove();
            }
        }
    }

    /**
     * A member is shown if it has permission or if any descendant has, checked depth-first through
     * relationMap. For example, parent P without permission and child C with permission gives true
     * for P, so P is kept and C stays reachable.
     */
    private boolean memberCanShow(Long memberId, BcmPermService bcmPermService, Map<Long, List<Long>> relationMap, Long dimId) {
        if (bcmPermService.hasPerm(memberId)) {
            return true;
        }
        if (relationMap.get(memberId) != null) {
            for (Long l : relationMap.get(memberId)) {
                long id = l;
                if (memberCanShow(id, bcmPermService, relationMap, dimId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Groups members by parent id, keeping their query order, then builds the tree from headId
     * downward.
     */
    private void setEntryNode(TreeNode membertree, List<Map<String, String>> menberList, String headId) {
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>();
        for (Map<String, String> node : menberList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.computeIfAbsent(parentId, k -> new ArrayList<>());
            nodeList.add(node);
        }
        createNode(membertree, nodeMap, headId);
    }

    /**
     * Turns query rows into string maps. Null or empty input returns an empty list. "propertyid"
     * is null when property is null, and "dimnumber" comes from the CURRENTDIMNUMBER cache entry.
     */
    protected List<Map<String, String>> getMemberList(DynamicObjectCollection dcs, String property) {
        if (dcs == null || dcs.isEmpty()) {
            return new ArrayList<>();
        }
        List<Map<String, String>> menberList = new ArrayList<>(8);
        for (DynamicObject task : dcs) {
            Map<String, String> memberMap = new HashMap<>(8);
            memberMap.put("id", task.get("id").toString());
            memberMap.put("number", task.getString("number"));
            memberMap.put("name", task.getString("name"));
            memberMap.put("parentid", task.getString("parent"));
            memberMap.put("level", task.getString("level"));
            memberMap.put("dseq", task.getString("dseq"));
            memberMap.put("dimnumber", (String) this.getPageCache().get(CURRENTDIMNUMBER));
            memberMap.put("propertyid", property == null ? null : task.getString(property));
            menberList.add(memberMap);
        }
        return menberList;
    }

    protected DynamicObjectCollection getPresetMemberDoc(Long nodeId) {
        String entityName = (String) this.getPageCache().get(DIM_ENTITY_NAME);
        String selectFields = "id,name,number,parent,storagetype,longnumber,isleaf,level,dseq";
        // Only enabled members of the given dimension id are selected.
        QFilter filter1 = new QFilter("dimension", "=", nodeId);
        filter1.and("status", "!=", OrgStoreStatusEnum.DISABLE.getValue());
        if (isBcm()) {
            // 取parentFormId=“bcm_isschemeassign”以保留其汇率方案过滤
            String parentFormId = getView().getParentView().getFormShowParameter().getFormId();
            if (!"bcm_isschemeassign".equals(parentFormId)) {
                ExchageRateServiceHelper.delExchangeRatePlanFilter(filter1, entityName);
            }
        }
        filterFyAndPeriod(filter1, entityName);
        // In an EPM app, the audit trial dimension leaves out four fixed member numbers.
        if ("bcm_audittrialmembertree".equals(entityName) && AppUtil.isEpmAppId(ModelUtil.queryApp(getView()).getAppnum())) {
            filter1.and(new QFilter("number", "not in", Arrays.asList("ADJE", "CWP", "ManualJournal", "AutoJournal")));
        }
        QFilter[] filters = {filter1};
        String orderBys = this.getPresetMemberOrder();
        // In an EPM app, the entity query also reads the offset-entry flag and removes offset
        // entries in memory after the query.
        if ("bcm_entitymembertree".equals(entityName)) {
            if (AppUtil.isEpmAppId(getView().getFormShowParameter().getAppId())) {
                selectFields = selectFields + ",entitypart.isoffsetentry";
                DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
                query.removeIf(dy -> dy.getBoolean("entitypart.isoffsetentry"));
                return query;
            }
            return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
        } else {
            return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
        }
    }

    /**
     * The level-then-dseq order is what initMemberTreeViewAp relies on to take its head id from
     * the first row. Subclasses can override it.
     */
    protected String getPresetMemberOrder() {
        String orderBys = "level asc,dseq asc";
        return orderBys;
    }

    /**
     * Leaves out the relative year members from the year member tree and the relative period
     * members from the period member tree.
     */
    protected void filterFyAndPeriod(QFilter filter, String membermodel) {
        if ("bcm_fymembertree".equals(membermodel)) {
            filter.and(new QFilter("number", "not in", new String[] {"LastYear", "CurrentYear"}));
        }
        if ("bcm_periodmembertree".equals(membermodel)) {
            filter.and(new QFilter("number", "not in", new String[] {"CurrentPeriod", "LastPeriod", "LastPeriodX"}));
        }
    }

    public boolean isBcm() {
        // True only when the parent form id starts with "bcm_".
        String entityNumber = getView().getFormShowParameter().getParentFormId();
        if (StringUtils.isNotEmpty(entityNumber) && entityNumber.startsWith("bcm_")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the account tree in the view down to pNodeId through the model. The loaded nodes,
     * except the virtual root "0", are turned into member maps with parent id "0" when they have
     * no parent. MEMBERLIST, OPENED_NODE_IDS and TREEROOT are all rewritten. Search and click
     * handlers later read these three entries.
     */
    private TreeNode loadTreeNode4Virtrual(TreeView mTree, String pNodeId) {
        TreeModel<SimpleTreeNode> treeModel = getAccountTreeModel();
        Pair<TreeNode, Set<String>> nodePair = treeModel.loadtoNode(mTree, pNodeId);
        List<Map<String, String>> memberList = Lists.newArrayList();
        nodePair.getLeft().iterate(9999, n -> {
            if (!"0".equals(n.getId())) {
                Map<String, String> map = new HashMap<>(8);
                SimpleTreeNode node = (SimpleTreeNode) getAccountTreeModel().getDict().get(n.getId());
                map.put("id", node.getId());
                map.put("number", node.getNumber());
                map.put("name", node.getName());
                map.put("parentid", node.getParent() != null ? node.getParent().getId() : "0");
                map.put("storagetype", node.getStoragetype() == null ? null : node.getStoragetype());
                memberList.add(map);
            }
        });

        this.getPageCache().put(MEMBERLIST, SerializationUtils.toJsonString(memberList));
        this.getPageCache().put(OPENED_NODE_IDS, SerializationUtils.toJsonString(nodePair.getRight()));
        this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(nodePair.getLeft()));
        return nodePair.getLeft();
    }

    private TreeModel<SimpleTreeNode> getAccountTreeModel() {
        // The global cache key combines the model number with fixed entity and purpose texts, so
        // each model gets its own account tree model. getOrLoad builds it only when the key is
        // missing.
        String modelNumber = BCMMemberReader.findModelNumberById(this.getFormCustomParam("modelId"));
        String cacheKey = modelNumber + "|" +
                "bcm_accountmembertree" + "|" + "multiSelAccount";

        TreeModel<SimpleTreeNode> treeModel = (TreeModel<SimpleTreeNode>) GlobalCacheServiceHelper.getDimMemberCache().getOrLoad(cacheKey, () -> {
            IDNumberTreeNode root = MemberReader.findMemberByNumberEx(modelNumber, PresetConstant.ACCOUNT_DIM, PresetConstant.ACCOUNT_DIM);
            // The virtual root "0" holds the account dimension's root member, and the whole member
            // tree is copied beneath it.
            SimpleTreeNode virturlNode = new SimpleTreeNode("0", ResManager.loadKDString("全部成员", "DataSetDimGuidePlugin_4", "epm-far-formplugin",new Object[]{}));
            TreeModel<SimpleTreeNode> rootModel = new TreeModel((ITreeNode) virturlNode);
            buildTreeModel(root, virturlNode);
            return rootModel;
        });
        // Children are sorted by dseq each time the model is fetched, which changes the cached
        // model in place.
        sortNode((SimpleTreeNode) treeModel.getRoot());
        return treeModel;
    }

    /**
     * Sorts each non-leaf node's children by the integer "dseq" stored in detail data, then
     * recurses into each child.
     */
    private void sortNode(SimpleTreeNode node) {
        if (!node.isLeaf()) {
            Collections.sort(node.getChildren(),
                    Comparator.comparingInt(c -> (Integer) ((SimpleTreeNode) c).getDetailData().get("dseq")));
            for (ITreeNode<Object> child : node.getChildren()) {
                sortNode((SimpleTreeNode) (Object) child);
            }
        }
    }

    /**
     * Copies the member tree depth-first: each member becomes a SimpleTreeNode attached to its
     * parent copy before its own children are copied.
     */
    private void buildTreeModel(IDNumberTreeNode currNode, SimpleTreeNode rootNode) {
        SimpleTreeNode simpleChildNode = constructSimpleTreeNode(currNode);
        rootNode.addChild((ITreeNode) simpleChildNode);
        currNode.getChildren().forEach(c -> buildTreeModel(c, simpleChildNode));
    }

    private SimpleTreeNode constructSimpleTreeNode(IDNumberTreeNode node) {
        // The node name is "number name", which is why buildModelEntryRow keeps only the last
        // token for accounts. dseq is stored for sortNode.
        SimpleTreeNode snode = new SimpleTreeNode(node.getId() + "", node.getNumber() + " " + node.getName());
        snode.setNumber(node.getNumber());
        snode.setStoragetype(node.getStorageType().index);
        snode.getDetailData().put("dseq", node.getdSeq());
        return snode;
    }

    @Override
    protected TreeNode initTreeViewAp() {
        TreeView tree = (TreeView) this.getView().getControl(treeviewap);
        TreeNode root = new TreeNode();
        root.setId("root");
        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
        QFilter fmodelid = new QFilter("model", "=", this.getFormCustomParam("modelId"));
        QFilter[] filters = {fmodelid};
        String orderBys = "dseq";
        DynamicObjectCollection dcs =
                QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, orderBys);
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(dcs.size());
        Map<String, String> numberShortNumberMap = Maps.newHashMapWithExpectedSize(dcs.size());
        String currentNode = (String) this.getView().getFormShowParameter().getCustomParam("currentnode");
        boolean isRPT = isRPT(getFormCustomParam("modelId"));
        String extendModelId = (String)this.getFormCustomParam("extendId");
        Set<String> extendsDims = null;
        if(StringUtils.isNotBlank(extendModelId) && LongUtil.isvalidLong(extendModelId)){
            extendsDims = DatasetCheckUtil.getExtendsDims(Long.valueOf(extendModelId));
        }
        for (DynamicObject task : dcs) {
            String dimNumber = task.getString("number");
            if (isRPT && DmDimMemberEntityEnum.BCM_PROCESS.getNumber().equals(dimNumber)) {
                continue;
            }
            String shortnumber = task.getString("shortnumber");
            if(extendsDims != null && !extendsDims.contains(shortnumber)){
                continue;
            }
            if (Objects.isNull(currentNode) || currentNode.equalsIgnoreCase(dimNumber)) {
                TreeNode dimensionNode = new TreeNode();
                String id = task.getString("id");
                dimensionNode.setId(id);
                dimensionNode.setText(String.format("%s(%s)", task.getString("name"), task.getString("shortnumber")));
                dimensionNode.setData(task);
                root.addChild(dimensionNode);
                // DIM_TREE_NODE maps the node id to [number, membermodel], which treeOnClick
                // reads. DIM_NUMBER_MAP maps short number to number.
                map.put(id, Lists.newArrayList(dimNumber, task.getString("membermodel")));
                numberShortNumberMap.put(shortnumber, dimNumber);
            }
        }
        if (CollectionUtils.isEmpty(root.getChildren())){
            throw new KDBizException(ResManager.loadKDString("获取维度信息失败,请检查源体系是否存在。",
                    "DataSetDimGuidePlugin_8", "epm-far-formplugin", new Object[]{}));
        }
        TreeNode curNode = root.getChildren().get(0);
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.focusNode(curNode);
        tree.expand("root");
        this.getPageCache().put(DIM_TREE_NODE, SerializationUtils.toJsonString(map));
        this.getPageCache().put(DIM_ENTITY_NAME, ((DynamicObject) curNode.getData()).getString(DIM_ENTITY_NAME));
        this.getPageCache().put(DIM_NUMBER, ((DynamicObject) curNode.getData()).getString(DIM_NUMBER));
        this.getPageCache().put(DIM_NUMBER_MAP, SerializationUtils.toJsonString(numberShortNumberMap));
        return curNode;
    }

    private boolean isRPT(Object modelId) {
        // The model counts as RPT when its report type equals the RPT or PUB index.
        DynamicObject bcmmodel = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        String type = bcmmodel.getString("reporttype");
        return ApplicationTypeEnum.RPT.getOIndex().equals(type)
                || ApplicationTypeEnum.PUB.getOIndex().equals(type);
    }
}
