/*
 * Serializable holder for one dimension: its identifiers, the entity that stores its members, an
 * integer dseq and the member list itself, exposed through getters and setters that do no checks.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度信息，entityName 为维度成员所在实体
 */
public class DimensionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    private String entityName;
    /**
     * Primitive int, so it reads 0 when never set.
     */
    private int dseq;
    /**
     * Starts as an empty list so callers can add to getMembers before any setter call; setMembers
     * swaps in the given list object, and passing null makes later getMembers calls return null.
     */
    private List<DimMemberInfo> members = new ArrayList<>();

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

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public List<DimMemberInfo> getMembers() {
        return members;
    }

    public void setMembers(List<DimMemberInfo> members) {
        this.members = members;
    }
}
