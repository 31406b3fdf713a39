/*
 * Serializable wrapper that carries one ModuleResetInput into a module recalculation task.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.ModuleResetInput;

/**
 * 组件重新计算任务的入参
 */
public class ModuleResetTaskInput implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Null until setInput is called.
     */
    private ModuleResetInput input;

    public ModuleResetInput getInput() {
        return input;
    }

    public void setInput(ModuleResetInput input) {
        this.input = input;
    }
}
