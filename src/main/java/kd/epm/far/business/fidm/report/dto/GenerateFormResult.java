/*
 * Holds what the generation page hands to the background generation task: one GenerateInput per
 * report to create, the shared formula settings, the dimensions and the operation type.
 * DisclosureTaskHepler.generateDispatch generates the inputs in list order and passes the same
 * formularInput to each one.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * 生成报告页返回：要生成的报告，生成后是否打开第一份
 */
public class GenerateFormResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<GenerateInput> inputList = new ArrayList<>();
    private Boolean goToReportDetail = Boolean.FALSE;
    private List<DimensionInfo> dimList = new ArrayList<>();
    private String operType;
    /**
     * No default: content in DisclosureTaskHepler reads it for every JSON chapter, so a null here
     * throws NullPointerException there.
     */
    private GenerateInputFormular formularInput;

    public List<GenerateInput> getInputList() {
        return inputList;
    }

    public void setInputList(List<GenerateInput> inputList) {
        this.inputList = inputList;
    }

    public Boolean getGoToReportDetail() {
        return goToReportDetail;
    }

    public void setGoToReportDetail(Boolean goToReportDetail) {
        this.goToReportDetail = goToReportDetail;
    }

    public List<DimensionInfo> getDimList() {
        return dimList;
    }

    public void setDimList(List<DimensionInfo> dimList) {
        this.dimList = dimList;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }

    public GenerateInputFormular getFormularInput() {
        return formularInput;
    }

    public void setFormularInput(GenerateInputFormular formularInput) {
        this.formularInput = formularInput;
    }
}
