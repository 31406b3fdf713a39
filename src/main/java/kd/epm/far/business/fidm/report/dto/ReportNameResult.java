/*
 * Plain holder for one report name produced by the naming rule, with its order number desq and the
 * entity member it was built for; until set, name and entityMember are null and desq is 0.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * 按名称规则生成的一个报告名称与其组织成员、序号
 */
public class ReportNameResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private int desq;
    private DimMemberInfo entityMember;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public DimMemberInfo getEntityMember() {
        return entityMember;
    }

    public void setEntityMember(DimMemberInfo entityMember) {
        this.entityMember = entityMember;
    }
}
