/*
 * Works with a model's formula schemes: builds a TreeView from them, strips schemes the current
 * user is denied, and picks a default base scheme. The tree builder links nodes by their parent id
 * strings in two passes, first indexing every node and then attaching each to its parent.
 */
package kd.epm.far.business.bcm.cslscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 公式方案（fidm_cslscheme：model, number, name, parent, isenable, nodetype）。
 * 方案成树：parent 为 0 的方案是根，nodetype 为 1 的是基础方案。
 */
public class CslSchemeServiceHelper {

    private static final String ENTITY = "fidm_cslscheme";

    /**
     * 把模型的公式方案画到树控件上（清空后重画），返回根节点
     *
     * @param withDisabled false 时不含未启用的方案
     */
    public static TreeNode addTreeNode2TreeView(long modelId, boolean withDisabled, TreeView treeView) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", modelId));
        if (!withDisabled) {
            filters.add(new QFilter("isenable", "=", "1"));
        }
        // Sorted by number, so siblings are attached in number order.
        DynamicObjectCollection schemes = QueryServiceHelper.query(ENTITY, "id,name,number,parent",
                filters.toArray(new QFilter[0]), "number");
        Map<String, TreeNode> nodes = new HashMap<>(schemes.size());
        for (DynamicObject scheme : schemes) {
            // TreeNode takes parent id, own id and display name; ids stay strings so the map
            // lookups below use the same form.
            TreeNode node = new TreeNode(scheme.getString("parent"), scheme.getString("id"), scheme.getString("name"));
            nodes.put(node.getId(), node);
        }
        TreeNode root = null;
        for (DynamicObject scheme : schemes) {
            TreeNode node = nodes.get(scheme.getString("id"));
            TreeNode parent = nodes.get(scheme.getString("parent"));
            // A scheme whose parent was filtered out, for example a disabled parent when
            // withDisabled is false, is neither attached nor a root, so its whole subtree is left
            // off.
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null && "0".equals(scheme.getString("parent"))) {
                root = node;
            }
        }
        if (root == null) {
            throw new KDBizException(ResManager.loadKDString("当前体系没有公式方案。", "CslSchemeServiceHelper_0", "epm-far-business"));
        }
        // The view is cleared only after a root is found, so the exception leaves the existing
        // tree untouched.
        treeView.deleteAllNodes();
        treeView.addNode(root);
        return root;
    }

    /**
     * 去掉当前用户无权查看的方案：成员权限（bcm_memberperm）中该用户对方案为无权（perm 为 "0"）
     */
    public static void filterByPerm(DynamicObjectCollection schemes, long modelId) {
        if (schemes.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<>(schemes.size());
        schemes.forEach(scheme -> ids.add(scheme.getLong("id")));
        // Only explicit deny rows (perm "0") for this user count; a scheme with no permission row
        // stays visible.
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("member", "in", ids),
                new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("perm", "=", "0")};
        Set<Long> noPerm = new HashSet<>();
        QueryServiceHelper.query("bcm_memberperm", "member", filters).forEach(row -> noPerm.add(row.getLong("member")));
        // Removes from the caller's collection in place.
        schemes.removeIf(scheme -> noPerm.contains(scheme.getLong("id")));
    }

    /**
     * 报表体系的默认方案：编码最小的已启用基础方案；没有时为 0
     */
    public static long getRptDefaultSchemeId(long modelId) {
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("isenable", "=", "1"),
                new QFilter("nodetype", "=", 1)};
        // Limit 1 with the number sort returns the lowest-numbered match.
        DynamicObjectCollection schemes = QueryServiceHelper.query(ENTITY, "id", filters, "number", 1);
        return schemes.isEmpty() ? 0L : schemes.get(0).getLong("id");
    }
}
