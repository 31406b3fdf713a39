/*
 * Mutable bean for one consolidation dimension member. It carries the member's identity (id,
 * number, name), its place in the tree (parentId, longNumber, level, dseq, leaf) and the dimension
 * it belongs to, plus storageType and aggOprt as text.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;

/**
 * 合并维度成员
 */
public class DimMember implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * parentId and dimensionId are primitive longs, so unset links read as 0, never null.
     */
    private long parentId;
    private long dimensionId;
    private String longNumber;
    private int level;
    private int dseq;
    /**
     * leaf reads false until setLeaf is called.
     */
    private boolean leaf;
    /**
     * storageType and aggOprt are free text here; nothing in this bean checks their values.
     */
    private String storageType;
    private String aggOprt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getAggOprt() {
        return aggOprt;
    }

    public void setAggOprt(String aggOprt) {
        this.aggOprt = aggOprt;
    }
}
