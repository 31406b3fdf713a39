/*
 * Serializable holder for one dimension's default member. The default is either a single value
 * (defaultValue with memberId) or a list of members in defaultCurs, and the holder also records
 * who changed it last and when. Every field is a plain get/set pair except defaultCurs, which is
 * never left null.
 */
package kd.epm.far.business.far.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * 维度默认值：单值默认成员（defaultValue / memberId）与范围默认成员（defaultCurs）
 */
public class DimDefaultValueVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dimId;
    private String number;
    private String name;
    private String entityName;
    private String defaultValue;
    private Long memberId;
    /**
     * Starts as an empty list, and setDefaultCurs replaces null with a new empty list. So
     * getDefaultCurs never returns null and callers can iterate over it without a null check.
     */
    private List<DimMemberInfo> defaultCurs = new ArrayList<>();
    private String modifiorName;
    private Date modifyTime;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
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

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public List<DimMemberInfo> getDefaultCurs() {
        return defaultCurs;
    }

    /**
     * Stores the given list itself, not a copy, so later changes the caller makes to that list are
     * visible here.
     */
    public void setDefaultCurs(List<DimMemberInfo> defaultCurs) {
        this.defaultCurs = defaultCurs == null ? new ArrayList<>() : defaultCurs;
    }

    public String getModifiorName() {
        return modifiorName;
    }

    public void setModifiorName(String modifiorName) {
        this.modifiorName = modifiorName;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
