/*
 * Holds what the dataset screens need to know about one dimension: identifiers, number, name,
 * short number, the member entity and its role in a template. It is a serialisable bean with no
 * logic, so every field is optional and only as consistent as whoever fills it.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

import kd.epm.far.business.bcm.dimension.RPTDimType;

/**
 * 数据集界面使用的维度信息；memberModel 为成员实体，rptDimType 为模板中的维度角色
 */
public class DimInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the dimension identifier as a Long, while dimId below holds one as a String; nothing
     * here ties the two together, so callers must fill whichever one their reader expects.
     */
    private Long id;
    private String dimId;
    private String number;
    private String name;
    /**
     * The short code used for the dimension, alongside its full number.
     */
    private String shortNumber;
    private String memberModel;
    private String entityName;
    /**
     * Stays null until set; code that switches on it must handle null.
     */
    private RPTDimType rptDimType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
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

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public RPTDimType getRptDimType() {
        return rptDimType;
    }

    public void setRptDimType(RPTDimType rptDimType) {
        this.rptDimType = rptDimType;
    }
}
