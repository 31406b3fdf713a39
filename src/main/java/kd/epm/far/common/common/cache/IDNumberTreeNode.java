/*
 * Holds one dimension member and the members directly below it, forming a tree. The value fields
 * are fixed at construction. The children list starts empty and is handed out live, so
 * MemberReader can build every node first and link them into the tree afterwards.
 */
package kd.epm.far.common.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.common.common.enums.StorageTypeEnum;

/**
 * A dimension member with its children, as read by MemberReader.
 */
public class IDNumberTreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final StorageTypeEnum storageType;
    private final int dSeq;
    /**
     * Filled after construction by whoever builds the tree; in MemberReader its order is the dseq
     * order of the member query.
     */
    private final List<IDNumberTreeNode> children = new ArrayList<>();

    public IDNumberTreeNode(Long id, String number, String name, StorageTypeEnum storageType, int dSeq) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.storageType = storageType;
        this.dSeq = dSeq;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public int getdSeq() {
        return dSeq;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this node's subtree.
     */
    public List<IDNumberTreeNode> getChildren() {
        return children;
    }
}
