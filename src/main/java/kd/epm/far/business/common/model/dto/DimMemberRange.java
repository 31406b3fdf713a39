/*
 * Pairs one selected member with the members its range expands to; the source is fixed at
 * construction, and the expanded list starts empty and is handed out directly, so callers fill it
 * through getMemberInfos.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 所选成员（带范围）与按范围展开后的成员
 */
public class DimMemberRange implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DimMemberInfo source;
    private final List<DimMemberInfo> memberInfos = new ArrayList<>();

    public DimMemberRange(DimMemberInfo source) {
        this.source = source;
    }

    public DimMemberInfo getSource() {
        return source;
    }

    public List<DimMemberInfo> getMemberInfos() {
        return memberInfos;
    }
}
