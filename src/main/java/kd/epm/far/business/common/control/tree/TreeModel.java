package kd.epm.far.business.common.control.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * 把节点树画到树控件上
 */
public class TreeModel<N extends ITreeNode<?>> {

    private final N root;

    public TreeModel(N root) {
        this.root = root;
    }

    /**
     * 清空树控件并以 root 为根重画，返回根的 TreeNode
     */
    public TreeNode buildEntryTree(TreeView tree) {
        TreeNode rootNode = toTreeNode(root, "");
        tree.deleteAllNodes();
        tree.addNode(rootNode);
        return rootNode;
    }

    private TreeNode toTreeNode(ITreeNode<?> node, String parentId) {
        TreeNode treeNode = new TreeNode(parentId, node.getId(), node.getName());
        treeNode.setIsOpened(node.isOpened());
        if (node.getChildren() != null) {
            for (ITreeNode<?> child : node.getChildren()) {
                treeNode.addChild(toTreeNode(child, node.getId()));
            }
        }
        return treeNode;
    }
}
