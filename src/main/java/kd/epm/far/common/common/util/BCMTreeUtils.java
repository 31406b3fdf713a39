package kd.epm.far.common.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * Builds tree view nodes from flat rows {"id", "parentid", "name", ...}.
 */
public class BCMTreeUtils {
    /** Icon of catalog nodes whose row names none. */
    public static final String CATALOG_ICON = "kdfont kdfont-wenjianjia";

    private BCMTreeUtils() {
    }

    public static TreeNode createTreeNode(String id, String text, Object data, String parentId) {
        TreeNode node = new TreeNode(parentId, id, text);
        node.setData(data);
        return node;
    }

    /** Hangs the rows under root: the rows whose parent is headId, then their children, and so on. */
    public static void setEntryNode(TreeNode root, List<Map<String, String>> rows, String headId) {
        addChildren(root, groupByParent(rows), headId, false);
    }

    /** As setEntryNode; each node also gets the row's "icon", catalog rows the catalog icon. */
    public static void setEntryNodeDm(TreeNode root, List<Map<String, String>> rows, String headId) {
        addChildren(root, groupByParent(rows), headId, true);
    }

    /** Opens the node and all nodes below it. */
    public static void spreadAllNode(TreeNode node) {
        if (node == null) {
            return;
        }
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                spreadAllNode(child);
            }
        }
    }

    /**
     * Most children shown under one tree node; 0 or less shows all. Set by the system property
     * "far.tree.maxcount", else defaultCount.
     */
    public static int getMaxCount(long defaultCount) {
        return Long.getLong("far.tree.maxcount", defaultCount).intValue();
    }

    private static Map<String, List<Map<String, String>>> groupByParent(List<Map<String, String>> rows) {
        Map<String, List<Map<String, String>>> byParent = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            byParent.computeIfAbsent(row.get("parentid"), k -> new ArrayList<>()).add(row);
        }
        return byParent;
    }

    private static void addChildren(TreeNode parent, Map<String, List<Map<String, String>>> byParent,
                                    String parentId, boolean withIcon) {
        List<Map<String, String>> rows = byParent.get(parentId);
        if (rows == null) {
            return;
        }
        if (parent.getChildren() == null) {
            parent.setChildren(new ArrayList<>(rows.size()));
        }
        for (Map<String, String> row : rows) {
            String id = row.get("id");
            if (id == null || id.equals(parentId)) {
                continue;
            }
            TreeNode node = new TreeNode(parentId, id, row.get("name"));
            if (withIcon) {
                String icon = row.get("icon");
                node.setIcon(icon != null ? icon : CATALOG_ICON);
            }
            parent.addChild(node);
            addChildren(node, byParent, id, withIcon);
        }
    }
}
