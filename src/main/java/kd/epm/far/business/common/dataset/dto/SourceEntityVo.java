/*
 * Describes the source-organisation dimension that a dataset can filter by, along with the members
 * chosen for it. The constructor sets the fixed number and short number and a localised name, so a
 * new object describes the dimension before any setter runs.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * 来源组织（SE）维度：编码、简称和选择的成员
 */
public class SourceEntityVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String shortNumber;
    /**
     * Remains null until members are chosen; callers must check before iterating.
     */
    private List<DimMemberInfo> members;

    /**
     * 来源组织维度的编码 SourceEntity、简称 SE
     */
    public SourceEntityVo() {
        // Gives the fixed codes SourceEntity and SE, and loads the name text through the resource
        // manager under key SourceEntityVo_0.
        this.number = "SourceEntity";
        this.shortNumber = "SE";
        this.name = kd.bos.dataentity.resource.ResManager.loadKDString("来源组织", "SourceEntityVo_0", "epm-far-business");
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

    public List<DimMemberInfo> getMembers() {
        return members;
    }

    public void setMembers(List<DimMemberInfo> members) {
        this.members = members;
    }
}
