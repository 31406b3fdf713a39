/*
 * Mutable bean for one model dimension: id, number, name, a short number, the memberEntity text
 * and dseq.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;

/**
 * 合并模型的维度（bcm_dimension）
 */
public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * shortNumber and memberEntity are plain strings and stay null until set.
     */
    private String shortNumber;
    private String memberEntity;
    /**
     * dseq is an int and reads 0 when unset.
     */
    private int dseq;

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

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getMemberEntity() {
        return memberEntity;
    }

    public void setMemberEntity(String memberEntity) {
        this.memberEntity = memberEntity;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
