/*
 * Serializable holder for one dimension's member picker on a page: the dimension, the field key,
 * the single or multi flag, the members the user picked with their ranges, and the members those
 * picks expand to. Both lists start empty, so a fresh instance can be filled with add calls; a
 * setter that passes null removes that guarantee.
 */
package kd.epm.far.business.common.f7.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * 页面上一个维度的成员 F7：字段标识、是否多选、所选成员（范围）及其展开后的成员
 */
public class MutilF7DimsionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private DimensionInfo dimensionInfo;
    private String f7Sgin;
    private boolean mutil;
    private List<DimMemberInfo> memberInfos = new ArrayList<>();
    /**
     * Each entry carries the id and name of the picked member it came from, so an expanded member
     * can be traced back to its pick.
     */
    private List<MutilF7MemberInfo> notRangeMemberInfos = new ArrayList<>();

    public DimensionInfo getDimensionInfo() {
        return dimensionInfo;
    }

    public void setDimensionInfo(DimensionInfo dimensionInfo) {
        this.dimensionInfo = dimensionInfo;
    }

    public String getF7Sgin() {
        return f7Sgin;
    }

    public void setF7Sgin(String f7Sgin) {
        this.f7Sgin = f7Sgin;
    }

    public boolean isMutil() {
        return mutil;
    }

    public void setMutil(boolean mutil) {
        this.mutil = mutil;
    }

    public List<DimMemberInfo> getMemberInfos() {
        return memberInfos;
    }

    public void setMemberInfos(List<DimMemberInfo> memberInfos) {
        this.memberInfos = memberInfos;
    }

    public List<MutilF7MemberInfo> getNotRangeMemberInfos() {
        return notRangeMemberInfos;
    }

    public void setNotRangeMemberInfos(List<MutilF7MemberInfo> notRangeMemberInfos) {
        this.notRangeMemberInfos = notRangeMemberInfos;
    }
}
