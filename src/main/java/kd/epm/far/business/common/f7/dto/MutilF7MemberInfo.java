/*
 * Serializable pair that links one member produced by expanding a range back to the picked member,
 * by id and name, whose range produced it; nothing here fills or checks the fields.
 */
package kd.epm.far.business.common.f7.dto;

import java.io.Serializable;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * 多选 F7 选中范围展开后的一个成员，记着它来自哪个所选成员（范围）
 */
public class MutilF7MemberInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The expanded member itself; its own id can differ from souceMemeberId.
     */
    private DimMemberInfo member;
    private Long souceMemeberId;
    private String souceMemeberName;

    public DimMemberInfo getMember() {
        return member;
    }

    public void setMember(DimMemberInfo member) {
        this.member = member;
    }

    public Long getSouceMemeberId() {
        return souceMemeberId;
    }

    public void setSouceMemeberId(Long souceMemeberId) {
        this.souceMemeberId = souceMemeberId;
    }

    public String getSouceMemeberName() {
        return souceMemeberName;
    }

    public void setSouceMemeberName(String souceMemeberName) {
        this.souceMemeberName = souceMemeberName;
    }
}
