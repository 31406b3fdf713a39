// Stand-in of the host platform: a tree control: its nodes, focus, checks and click / check / expand listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners2 = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();
    private boolean multi;
    private boolean rootVisible = true;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners2.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** A node of the tree by id, or null. */
    public TreeNode findNode(String id) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : findNode(node.getParentid());
        if (parent != null && parent != node) {
            parent.addChild(node);
        } else {
            nodes.add(node);
        }
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
        treeState.focusNode = null;
        treeState.checked.clear();
    }

    public void updateNode(TreeNode node) {
        TreeNode old = findNode(node.getId());
        if (old == null) {
            addNode(node);
            return;
        }
        TreeNode parent = old.getParentid() == null ? null : findNode(old.getParentid());
        List<TreeNode> siblings = parent != null && parent.getChildren() != null ? parent.getChildren() : nodes;
        int index = siblings.indexOf(old);
        siblings.set(index, node);
    }

    public void updateNodes(List<TreeNode> list) {
        list.forEach(this::updateNode);
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public Set<String> getExpanded() {
        return expanded;
    }

    public void focusNode(TreeNode node) {
        treeState.focusNode = node;
    }

    public void checkNode(TreeNode node) {
        treeState.checked.add(node.getId());
    }

    public void checkNodes(List<TreeNode> list) {
        list.forEach(n -> treeState.checked.add(n.getId()));
    }

    public void checkNodesWithoutChild(List<TreeNode> list) {
        checkNodes(list);
    }

    public void uncheckNodes(List<String> nodeIds) {
        nodeIds.forEach(treeState.checked::remove);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** A click on a node: it gets the focus, then the click listeners run. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = findNode(nodeId);
        if (node != null) {
            treeState.focusNode = node;
        }
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(clickListeners2).forEach(l -> l.treeNodeClick(evt));
    }

    /** A check or uncheck of a node by the user. */
    public void treeNodeCheck(String nodeId, boolean checked) {
        if (checked) {
            treeState.checked.add(nodeId);
        } else {
            treeState.checked.remove(nodeId);
        }
        TreeNode node = findNode(nodeId);
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), nodeId, checked);
        new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(evt));
    }

    /** The user expands a node whose children are loaded on demand. */
    public void queryTreeNodeChildren(String nodeId) {
        expanded.add(nodeId);
        TreeNode node = findNode(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        new ArrayList<>(queryListeners).forEach(l -> l.queryTreeNodeChildren(evt));
    }

    /** What the client reports of the tree: the focused node and the checked nodes. */
    public class TreeState {
        private TreeNode focusNode;
        private final Set<String> checked = new LinkedHashSet<>();

        public Map<String, Object> getFocusNode() {
            return focusNode == null ? null : toMap(focusNode);
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : focusNode.getId();
        }

        public List<String> getSelectedNodeId() {
            List<String> ids = new ArrayList<>();
            getSelectedNodes().forEach(n -> ids.add((String) n.get("id")));
            return ids;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            if (multi || !checked.isEmpty()) {
                checked.forEach(id -> {
                    TreeNode n = findNode(id);
                    if (n != null) {
                        list.add(toMap(n));
                    }
                });
            } else if (focusNode != null) {
                list.add(toMap(focusNode));
            }
            return list;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        private Map<String, Object> toMap(TreeNode node) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", node.getId());
            map.put("parentid", node.getParentid());
            map.put("text", node.getText());
            // the client reports whether the node has children
            map.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
            return map;
        }
    }
}
