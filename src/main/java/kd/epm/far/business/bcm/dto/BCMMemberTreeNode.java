/*
 * Immutable description of one member node with its leaf flag.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;

/**
 * 合并体系的一个维度成员；NotFoundTreeNode 表示没有找到
 */
public class BCMMemberTreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One shared instance with id 0, an empty number and name, and leaf true; callers can tell it
     * apart by reference.
     */
    public static final BCMMemberTreeNode NotFoundTreeNode = new BCMMemberTreeNode(0L, "", "", true);

    private final Long id;
    private final String number;
    private final String name;
    private final boolean leaf;

    public BCMMemberTreeNode(Long id, String number, String name, boolean leaf) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.leaf = leaf;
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

    public boolean isLeaf() {
        return leaf;
    }
}
