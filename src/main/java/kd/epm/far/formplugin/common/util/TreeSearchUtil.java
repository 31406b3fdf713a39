/*
 * Flattens a tree into a list in pre-order (each node before its children, root first) by
 * recursing depth first.
 */
package kd.epm.far.formplugin.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 树节点查找
 */
public class TreeSearchUtil {

    /**
     * 先序列出树的全部节点（含根）
     */
    public static List<TreeNode> getNodeList(TreeNode root) {
        List<TreeNode> list = new ArrayList<>();
        addNodes(root, list);
        return list;
    }

    private static void addNodes(TreeNode node, List<TreeNode> list) {
        // A null root gives an empty list, and a node whose children list is null counts as a
        // leaf.
        if (node == null) {
            return;
        }
        list.add(node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                addNodes(child, list);
            }
        }
    }
}
