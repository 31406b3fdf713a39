/*
 * Plain public-field holder for what the user fills in on the report generation page; unit,
 * decimal, decimalEnable and moduleRange mirror GenerateInputFormular.
 */
package kd.epm.far.business.fidm.report.dto;

import java.util.List;

/**
 * 生成报告页上填写的内容
 */
public class GenerateFormDataDto {
    public Long dmModelId;
    public Long tempalteId;
    public Long permClassId;
    public String reportName;
    public boolean useNameRule;
    public boolean isEdit;
    public boolean isToReport;
    public String unit;
    public boolean decimalEnable;
    public int decimal;
    public List<String> moduleRange;
}
