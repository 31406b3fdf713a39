package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 生成报告页返回：要生成的报告，生成后是否打开第一份
 */
public class GenerateFormResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<GenerateInput> inputList = new ArrayList<>();
    private Boolean goToReportDetail = Boolean.FALSE;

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
}
