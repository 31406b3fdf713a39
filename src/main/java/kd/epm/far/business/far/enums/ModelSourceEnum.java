/*
 * Lists the three source systems of a model, each reusing the type code of the matching
 * DisModelTypeEnum constant, so the two enums compare through getType.
 */
package kd.epm.far.business.far.enums;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

/**
 * 体系的来源：合并系统、预算系统、报表系统，取值与体系类型一致
 */
public enum ModelSourceEnum {
    CM(DisModelTypeEnum.CM.getType()),
    EB(DisModelTypeEnum.EB.getType()),
    RPT(DisModelTypeEnum.RPT.getType());

    private final String type;

    ModelSourceEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
