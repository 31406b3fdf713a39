/*
 * A tree node that adds a member number, a storage type and an open key-to-value map of detail
 * data to the id and name kept by AbstractTreeNode.
 */
package kd.epm.far.business.common.control.tree.virtualload;

import java.util.HashMap;
import java.util.Map;

import kd.epm.far.business.common.control.tree.AbstractTreeNode;

/**
 * 按需加载的树中的成员节点：编码、存储类型与其他明细数据（如 dseq）
 */
public class SimpleTreeNode extends AbstractTreeNode<Object> {
    private static final long serialVersionUID = 1L;

    private String number;
    private String storagetype;
    /**
     * The map is final, and getDetailData returns this same instance, so callers add details by
     * putting entries into the returned map.
     */
    private final HashMap<String, Object> detailData = new HashMap<>();

    public SimpleTreeNode(String id, String name) {
        super(id, name);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public Map<String, Object> getDetailData() {
        return detailData;
    }
}
