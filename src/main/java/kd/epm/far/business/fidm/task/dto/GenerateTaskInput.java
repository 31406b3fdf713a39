/*
 * Wraps the generation page's result as the input of the generation task; generateDispatch reads
 * inputList and formularInput from it and puts this object back on the task result.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.GenerateFormResult;

/**
 * 生成报告任务的入参
 */
public class GenerateTaskInput implements Serializable {
    private static final long serialVersionUID = 1L;

    private GenerateFormResult genetateFormResult;

    public GenerateFormResult getGenetateFormResult() {
        return genetateFormResult;
    }

    public void setGenetateFormResult(GenerateFormResult genetateFormResult) {
        this.genetateFormResult = genetateFormResult;
    }
}
