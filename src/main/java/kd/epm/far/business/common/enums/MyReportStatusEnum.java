/*
 * Holds two separate code sets in one enum, the report flow status and the archive status, and
 * their codes overlap.
 */
package kd.epm.far.business.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报告的流程状态（fidm_report.status）与归档状态（fidm_report.isarchived）
 */
public enum MyReportStatusEnum {
    UNCOMMIT("0", "未提交"),
    COMMITED("1", "已提交"),
    AUDITED("2", "已审核"),
    BACKED("3", "已打回"),
    UNARCHIVE("0", "未归档"),
    ARCHIVED("1", "已归档");

    private final String value;
    private final String name;

    MyReportStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "MyReportStatusEnum_" + name(), "epm-far-business");
    }

    /**
     * 流程状态的名称；未知的状态原样返回
     */
    public static String getStatusEnumByValue(String value) {
        // Only the four flow constants are searched, so "0" gives UNCOMMIT's text and never
        // UNARCHIVE's, and an unknown code such as "9" comes back as "9".
        for (MyReportStatusEnum status : new MyReportStatusEnum[]{UNCOMMIT, COMMITED, AUDITED, BACKED}) {
            if (status.value.equals(value)) {
                return status.getName();
            }
        }
        return value;
    }
}
