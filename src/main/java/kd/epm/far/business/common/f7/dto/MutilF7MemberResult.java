/*
 * Serializable wrapper for the members returned by the multi-select picker, each DimMemberInfo
 * keeping its range; the list starts empty, so a picker closed with no rows still yields a usable
 * result.
 */
package kd.epm.far.business.common.f7.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * 多选 F7 返回的所选成员（各带范围）
 */
public class MutilF7MemberResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<DimMemberInfo> memberInfos = new ArrayList<>();

    public List<DimMemberInfo> getMemberInfos() {
        return memberInfos;
    }

    public void setMemberInfos(List<DimMemberInfo> memberInfos) {
        this.memberInfos = memberInfos;
    }
}
