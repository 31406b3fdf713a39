/*
 * Builds a tree of member nodes in which shared members are resolved to the stored members they
 * share. createDimTreeWithShareRef builds a raw tree through DimensionTree, indexes it by id,
 * fetches stored members absent from the input through StoredMemberFetch, and then convert walks
 * the raw tree. Each share becomes a SHARE_E node holding the stored data plus its own position,
 * and refChildrenOfDim copies the stored member's subtree beneath it as SHARE_V nodes.
 * updateLongNumber can then rewrite long numbers down the finished tree.
 */
package kd.epm.far.business.bcm.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.common.common.enums.StorageTypeEnum;

/**
 * 成员树上的节点。存储成员为 STORE；共享成员为 SHARE_E，其 dyn 为所共享的存储成员、shareDyn 为共享成员本身；
 * 共享成员下带出的存储成员的子孙为 SHARE_V。
 */
public class DimensionNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Member data the node reads dseq, aggoprt, modifier and modify time from; for a SHARE_E node
     * it is the stored member, not the share.
     */
    private final DynamicObject dyn;
    /**
     * The share member row for SHARE_E nodes; SHARE_V copies take it from their source node.
     */
    private DynamicObject shareDyn;
    private long id;
    /**
     * Id of the member the data belongs to: memberid when the row has one, else the row id; a
     * SHARE_E node keeps the stored member's value while id becomes the share's.
     */
    private long memberId;
    private long parent;
    private String storageType;
    private String longNumber;
    private DimNodeType nodeType = DimNodeType.STORE;
    private boolean leaf = true;
    /**
     * Extra values keyed by name, such as level and entity on SHARE_V copies.
     */
    private final Map<String, Object> propExtend = new HashMap<>();

    public DimensionNode(DynamicObject dyn) {
        this.dyn = dyn;
        this.id = dyn.getLong("id");
        this.memberId = dyn.containsProperty("memberid") ? dyn.getLong("memberid") : id;
        this.parent = Long.parseLong(DimensionTree.parentId(dyn));
        this.storageType = dyn.getString("storagetype");
        this.longNumber = dyn.getString("longnumber");
    }

    /**
     * 以成员建树（见 DimensionTree.createTreeFromDyn），共享成员换成所共享的存储成员，并带出其子孙。
     * 所共享的存储成员不在 members 中时用 fetch 取。
     */
    public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] members, StoredMemberFetch fetch) {
        DimensionTree<String, DynamicObject> source = DimensionTree.createTreeFromDyn(members);
        // Null from createTreeFromDyn passes straight through.
        if (source == null) {
            return null;
        }
        Map<Long, DimensionTree<String, DynamicObject>> byId = new HashMap<>(members.length);
        index(source, byId);
        Set<Long> missing = new HashSet<>();
        // Collects share targets that are nowhere in the built tree, so they can be fetched in one
        // call.
        for (DynamicObject member : members) {
            long copyFrom = copyFrom(member);
            if (isShare(member) && copyFrom != 0L && !byId.containsKey(copyFrom)) {
                missing.add(copyFrom);
            }
        }
        Map<Long, DynamicObject> fetched = new HashMap<>();
        // Without a fetcher, those shares stay plain STORE nodes in convert.
        if (!missing.isEmpty() && fetch != null) {
            for (DynamicObject stored : fetch.fetch(missing)) {
                fetched.put(stored.getLong("id"), stored);
            }
        }
        return convert(source, byId, fetched);
    }

    /**
     * 重算子孙的长编码：父长编码!编码
     */
    public static void updateLongNumber(DimensionTree<String, DimensionNode> tree) {
        DimensionNode node = tree.getData();
        // A root without a long number starts from its own number.
        if (node.getLongNumber() == null || node.getLongNumber().isEmpty()) {
            node.setLongNumber(node.getDyn().getString("number"));
        }
        for (DimensionTree<String, DimensionNode> child : tree.getChildren()) {
            // Every descendant is overwritten, SHARE_V copies included: root A with child B and
            // grandchild C gives A!B and A!B!C.
            child.getData().setLongNumber(node.getLongNumber() + "!" + child.getData().getDyn().getString("number"));
            updateLongNumber(child);
        }
    }

    /**
     * 把 source 根下的子孙复制到 target 根下，作为共享带出的节点（SHARE_V）
     *
     * @param level          source 根所在的层级
     * @param memberEntityId 成员实体
     */
    public static void refChildrenOfDim(DimensionTree<String, DimensionNode> target, DimensionTree<String, DimensionNode> source,
                                        int level, String memberEntityId) {
        for (DimensionTree<String, DimensionNode> child : source.getChildren()) {
            // Each copy is a new node over the source child's data, so the stored subtree itself
            // is not moved.
            DimensionNode node = new DimensionNode(child.getData().getDyn());
            node.nodeType = DimNodeType.SHARE_V;
            node.shareDyn = child.getData().getShareDyn();
            // The copy's parent is the target's id, not the stored parent, so it hangs under the
            // share.
            node.parent = target.getData().getId();
            // Levels count from the given level: with level 0, direct copies get 1 and their
            // children 2.
            node.putPropExtend("level", level + 1);
            node.putPropExtend("entity", memberEntityId);
            DimensionTree<String, DimensionNode> copy = new DimensionTree<>(child.getKey(), node);
            target.addChild(copy);
            // Any copied child makes the target a non-leaf.
            target.getData().leaf = false;
            refChildrenOfDim(copy, child, level + 1, memberEntityId);
        }
    }

    private static DimensionTree<String, DimensionNode> convert(DimensionTree<String, DynamicObject> source,
                                                                Map<Long, DimensionTree<String, DynamicObject>> byId,
                                                                Map<Long, DynamicObject> fetched) {
        DynamicObject member = source.getData();
        DimensionNode node;
        List<DimensionTree<String, DynamicObject>> children = new ArrayList<>(source.getChildren());
        long copyFrom = copyFrom(member);
        // A share is resolved only when its copyfrom id is known from the input or the fetch;
        // otherwise it falls through as an ordinary node.
        if (isShare(member) && copyFrom != 0L && (byId.containsKey(copyFrom) || fetched.containsKey(copyFrom))) {
            DimensionTree<String, DynamicObject> stored = byId.get(copyFrom);
            node = new DimensionNode(stored != null ? stored.getData() : fetched.get(copyFrom));
            // Position fields come from the share row, while dyn and memberId stay those of the
            // stored member.
            node.id = member.getLong("id");
            node.parent = Long.parseLong(DimensionTree.parentId(member));
            node.storageType = member.getString("storagetype");
            node.longNumber = member.getString("longnumber");
            node.shareDyn = member;
            node.nodeType = DimNodeType.SHARE_E;
            DimensionTree<String, DimensionNode> tree = new DimensionTree<>(source.getKey(), node);
            // Only a stored member inside this tree brings its subtree along; a fetched one has no
            // children to copy.
            if (stored != null) {
                DimensionTree<String, DimensionNode> storedTree = convert(stored, byId, fetched);
                refChildrenOfDim(tree, storedTree, 0, null);
            }
            // The share's own children are added after the copied stored children.
            for (DimensionTree<String, DynamicObject> child : children) {
                tree.addChild(convert(child, byId, fetched));
            }
            node.leaf = tree.getChildren().isEmpty();
            return tree;
        }
        node = new DimensionNode(member);
        DimensionTree<String, DimensionNode> tree = new DimensionTree<>(source.getKey(), node);
        for (DimensionTree<String, DynamicObject> child : children) {
            tree.addChild(convert(child, byId, fetched));
        }
        // A plain node is a leaf only when it has no tree children and its isleaf column, if
        // present, is true.
        node.leaf = children.isEmpty() && (!member.containsProperty("isleaf") || member.getBoolean("isleaf"));
        return tree;
    }

    private static void index(DimensionTree<String, DynamicObject> tree, Map<Long, DimensionTree<String, DynamicObject>> byId) {
        byId.put(tree.getData().getLong("id"), tree);
        for (DimensionTree<String, DynamicObject> child : tree.getChildren()) {
            index(child, byId);
        }
    }

    private static boolean isShare(DynamicObject member) {
        // A member without a storagetype column is never a share.
        return member.containsProperty("storagetype") && StorageTypeEnum.SHARE.index.equals(member.getString("storagetype"));
    }

    private static long copyFrom(DynamicObject member) {
        if (!member.containsProperty("copyfrom")) {
            return 0L;
        }
        Object copyFrom = member.get("copyfrom");
        if (copyFrom instanceof DynamicObject) {
            // A reference object yields its primary key; a raw value is parsed from its text; null
            // gives 0, which means no share target.
            return Long.parseLong(String.valueOf(((DynamicObject) copyFrom).getPkValue()));
        }
        return copyFrom == null ? 0L : Long.parseLong(copyFrom.toString());
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    public DynamicObject getShareDyn() {
        return shareDyn;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMemberId() {
        return memberId;
    }

    public long getParent() {
        return parent;
    }

    public int getDseq() {
        return dyn.containsProperty("dseq") ? dyn.getInt("dseq") : 0;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getAggoprt() {
        return dyn.containsProperty("aggoprt") ? dyn.getString("aggoprt") : null;
    }

    public Object getModifier() {
        return dyn.containsProperty("modifier") ? dyn.get("modifier") : null;
    }

    public Date getModifyTime() {
        return dyn.containsProperty("modifytime") ? dyn.getDate("modifytime") : null;
    }

    public DimNodeType getNodeType() {
        return nodeType;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public Object getPropExtend(String key) {
        return propExtend.get(key);
    }

    public void putPropExtend(String key, Object value) {
        propExtend.put(key, value);
    }
}
