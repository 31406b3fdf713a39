/*
 * Holds dimension members as an ordered tree of key/data nodes with parent links, and builds such
 * a tree from a flat member array. createTreeFromDyn first creates one node per id, then attaches
 * each node under the node its parent field names. count, dfsWithIdx and dfsWithoutRoot recurse
 * over children in insertion order, and the two dfs methods call each other to number nodes in
 * preorder.
 */
package kd.epm.far.business.bcm.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度成员树：每个节点有键与数据，子节点按加入顺序
 */
public class DimensionTree<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final K key;
    private final V data;
    /**
     * getChildren returns this list as is, so callers see it and can change it.
     */
    private final List<DimensionTree<K, V>> children = new ArrayList<>();
    private DimensionTree<K, V> parent;

    public DimensionTree(K key, V data) {
        this.key = key;
        this.data = data;
    }

    public K getKey() {
        return key;
    }

    public V getData() {
        return data;
    }

    public List<DimensionTree<K, V>> getChildren() {
        return children;
    }

    /**
     * 父节点；根为 null
     */
    public DimensionTree<K, V> getParent() {
        return parent;
    }

    public void addChild(DimensionTree<K, V> child) {
        // Sets the back link that getParent reads, then appends the child, so children keep the
        // order of the addChild calls.
        child.parent = this;
        children.add(child);
    }

    /**
     * 节点数（含根）
     */
    public int count() {
        int count = 1;
        for (DimensionTree<K, V> child : children) {
            count += child.count();
        }
        return count;
    }

    /**
     * 先序遍历（含根），节点序号从 idx 起依次加一
     *
     * @return 下一个序号
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int dfsWithIdx(BiConsumer<DimensionTree, Integer> consumer, int idx) {
        consumer.accept(this, idx);
        // Example: a root with children a (which has child a1) and b, started at 0, numbers root
        // 0, a 1, a1 2 and b 3, and returns 4, which is the start plus count().
        return dfsWithoutRoot(consumer, idx + 1);
    }

    /**
     * 先序遍历子孙（不含根），节点序号从 idx 起
     *
     * @return 下一个序号
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int dfsWithoutRoot(BiConsumer consumer, int idx) {
        int next = idx;
        for (DimensionTree<K, V> child : children) {
            next = child.dfsWithIdx(consumer, next);
        }
        return next;
    }

    /**
     * 按 id / parent 把成员连成树；父成员不在其中的第一个成员为根，其余这样的成员挂到根下。
     * 成员按传入顺序加为子节点。
     */
    public static DimensionTree<String, DynamicObject> createTreeFromDyn(DynamicObject[] members) {
        if (members == null || members.length == 0) {
            return null;
        }
        Map<String, DimensionTree<String, DynamicObject>> nodes = new HashMap<>(members.length);
        for (DynamicObject member : members) {
            // Nodes are keyed by id text so parentId results can be looked up, while the node key
            // is the member number; all nodes exist before linking, so a member may come before
            // its parent. When two members share an id, the map keeps only the later one's node.
            nodes.put(member.getString("id"), new DimensionTree<>(member.getString("number"), member));
        }
        DimensionTree<String, DynamicObject> root = null;
        List<DimensionTree<String, DynamicObject>> orphans = new ArrayList<>();
        for (DynamicObject member : members) {
            DimensionTree<String, DynamicObject> node = nodes.get(member.getString("id"));
            DimensionTree<String, DynamicObject> parent = nodes.get(parentId(member));
            // A member whose parent id is not in the array, or names itself, has no parent here;
            // the first such member becomes the root and later ones wait as orphans.
            if (parent != null && parent != node) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            } else {
                orphans.add(node);
            }
        }
        // Example: A (parent 0), B (parent A) and C (parent 9, not in the array) give root A with
        // child B, and then C appended after all linked children.
        orphans.forEach(root::addChild);
        return root;
    }

    static String parentId(DynamicObject member) {
        Object parent = member.get("parent");
        // A parent held as an object gives its primary key as text; a missing parent gives "0".
        if (parent instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) parent).getPkValue());
        }
        return parent == null ? "0" : parent.toString();
    }
}
