/*
 * Serializable holder for one dimension member: id, number, name and a leaf flag, each exposed
 * through a plain getter and setter.
 */
package kd.epm.far.business.eb.dto;

import java.io.Serializable;

/**
 * 预算体系的维度成员；leaf 表示没有下级成员
 */
public class EbMember implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Being a primitive boolean, a member whose flag was never set reads as false, so it is
     * treated as having lower-level members.
     */
    private boolean leaf;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }
}
