/*
 * Serializable result of a preview task: a chapter preview result plus a status flag and a
 * message.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;

/**
 * 预览任务的结果
 */
public class PreviewTaskResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These two are public fields with no accessors, unlike result. success defaults to false.
     */
    public boolean success;
    public String message;
    private ChapterPreviewResult result;

    public ChapterPreviewResult getResult() {
        return result;
    }

    public void setResult(ChapterPreviewResult result) {
        this.result = result;
    }
}
