/*
 * Serializable holder for one dimension of a dataset: id, number, name, a short number and a
 * member model, each a plain field with a getter and setter and null until set.
 */
package kd.epm.far.business.eb.dto;

import java.io.Serializable;

/**
 * 预算体系数据集中的维度
 */
public class EbDim implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    /**
     * Kept as a free-form string; nothing in this class limits which values it may hold.
     */
    private String memberModel;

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

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }
}
