/*
 * Serializable input for a preview task that pairs the preview form parameters with the chosen
 * member for each dimension.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.fidm.design.dto.PreviewFormParam;

/**
 * 预览任务的入参：预览参数与所选成员（维度编码小写 -> 成员）
 */
public class PreviewTaskInput implements Serializable {
    private static final long serialVersionUID = 1L;

    private PreviewFormParam formParam;
    /**
     * Starts as an empty map, so members can be put straight into getMemberMap(). It is a HashMap,
     * so it keeps no order, and a repeated key replaces the earlier member.
     */
    private Map<String, DimMemberInfo> memberMap = new HashMap<>();

    public PreviewFormParam getFormParam() {
        return formParam;
    }

    public void setFormParam(PreviewFormParam formParam) {
        this.formParam = formParam;
    }

    public Map<String, DimMemberInfo> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, DimMemberInfo> memberMap) {
        this.memberMap = memberMap;
    }
}
