/*
 * Two constants that pick how a component's data fetch is narrowed: by linkage or by drilling.
 */
package kd.epm.far.business.far.enums;

/**
 * 组件取数时的联动方式：联动或下钻
 */
public enum MoudleLinkageEnum {
    LINKAGE,
    DRILLING
}
