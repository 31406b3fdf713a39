/*
 * Turns a tree of ITreeNode objects, held from its root, into platform TreeNode objects and draws
 * them on a TreeView. There are two ways to draw it: buildEntryTree copies every node with its own
 * opened flag, and loadtoNode expands only the root, the target node and the target's ancestors.
 * getDict walks the whole tree from the root on every call, and seekAllChildrenIf and loadtoNode
 * both start from it, so each of those calls costs one full walk. Both drawing methods build the
 * copy first, then clear the control and add the new root.
 */
package kd.epm.far.business.common.control.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * 把节点树画到树控件上
 */
public class TreeModel<N extends ITreeNode<?>> {

    /**
     * The root is fixed when the model is built, but the tree is read from it at call time, so
     * changes made to the nodes later show up in later calls.
     */
    private final N root;

    public TreeModel(N root) {
        this.root = root;
    }

    /**
     * 清空树控件并以 root 为根重画，返回根的 TreeNode
     */
    public TreeNode buildEntryTree(TreeView tree) {
        // The root is given an empty parent id, and each child gets its parent's id, so the copy
        // keeps the same parent links as the source tree.
        TreeNode rootNode = toTreeNode(root, "");
        tree.deleteAllNodes();
        tree.addNode(rootNode);
        return rootNode;
    }

    public N getRoot() {
        return root;
    }

    /**
     * 全部节点：id -> 节点
     */
    public java.util.Map<String, ITreeNode<?>> getDict() {
        // The LinkedHashMap keeps pre-order, root first. If two nodes share an id, the later one
        // in the walk replaces the earlier one.
        java.util.Map<String, ITreeNode<?>> dict = new java.util.LinkedHashMap<>();
        collect(root, dict);
        return dict;
    }

    private static void collect(ITreeNode<?> node, java.util.Map<String, ITreeNode<?>> dict) {
        // Each node is stored before its children are visited, which is what produces pre-order.
        dict.put(node.getId(), node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> collect(child, dict));
        }
    }

    /**
     * 节点 id 下（不含自身）满足条件的全部下级，深度优先
     */
    @SuppressWarnings("unchecked")
    public java.util.List<N> seekAllChildrenIf(String id, java.util.function.Predicate<N> predicate) {
        java.util.List<N> found = new java.util.ArrayList<>();
        ITreeNode<?> start = getDict().get(id);
        // An explicit stack replaces recursion. Children are pushed last to first, so the first
        // child is popped first and the order matches a recursive pre-order walk: for children A
        // and B, where A has a child A1, the order is A, A1, B.
        java.util.Deque<ITreeNode<?>> stack = new java.util.ArrayDeque<>();
        // An unknown id or a leaf gives an empty list. The start node itself is never tested
        // against the predicate.
        if (start != null && start.getChildren() != null) {
            for (int i = start.getChildren().size() - 1; i >= 0; i--) {
                stack.push(start.getChildren().get(i));
            }
        }
        while (!stack.isEmpty()) {
            ITreeNode<?> node = stack.pop();
            // The cast is unchecked, so the predicate must accept whatever node types the tree
            // actually holds.
            if (predicate.test((N) node)) {
                found.add((N) node);
            }
            if (node.getChildren() != null) {
                for (int i = node.getChildren().size() - 1; i >= 0; i--) {
                    stack.push(node.getChildren().get(i));
                }
            }
        }
        return found;
    }

    /**
     * 按需加载到节点 nodeId：根及 nodeId 的各上级和 nodeId 本身展开（带出其子节点），其余节点不带子节点。
     * 清空树控件并重画，返回根和展开的节点 id
     */
    public org.apache.commons.lang3.tuple.Pair<TreeNode, java.util.Set<String>> loadtoNode(TreeView tree, String nodeId) {
        java.util.Set<String> opened = new java.util.LinkedHashSet<>();
        ITreeNode<?> node = getDict().get(nodeId);
        // Climbs parent links from the target to the top. An unknown nodeId leaves node null, so
        // only the root ends up opened.
        for (ITreeNode<?> n = node; n != null; n = n.getParent()) {
            opened.add(n.getId());
        }
        // The root is added on its own so it is always expanded, even when nodeId is missing or
        // its parent chain does not reach this root.
        opened.add(root.getId());
        TreeNode rootNode = toLoadedNode(root, "", opened);
        tree.deleteAllNodes();
        tree.addNode(rootNode);
        return org.apache.commons.lang3.tuple.Pair.of(rootNode, opened);
    }

    private TreeNode toLoadedNode(ITreeNode<?> node, String parentId, java.util.Set<String> opened) {
        TreeNode treeNode = new TreeNode(parentId, node.getId(), node.getName());
        // Leaves get no children list at all.
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            return treeNode;
        }
        // A parent that is not on the opened path still gets an empty children list, so it stays
        // different from a leaf while its children are not loaded.
        treeNode.setChildren(new java.util.ArrayList<>());
        if (opened.contains(node.getId())) {
            // Only nodes in the opened set are expanded and recurse into their children. Subtrees
            // off the path are cut one level below it.
            treeNode.setIsOpened(true);
            for (ITreeNode<?> child : node.getChildren()) {
                treeNode.addChild(toLoadedNode(child, node.getId(), opened));
            }
        }
        return treeNode;
    }

    private TreeNode toTreeNode(ITreeNode<?> node, String parentId) {
        TreeNode treeNode = new TreeNode(parentId, node.getId(), node.getName());
        // The full draw copies each node's own opened flag instead of computing one, and always
        // recurses into every child.
        treeNode.setIsOpened(node.isOpened());
        if (node.getChildren() != null) {
            for (ITreeNode<?> child : node.getChildren()) {
                treeNode.addChild(toTreeNode(child, node.getId()));
            }
        }
        return treeNode;
    }
}
