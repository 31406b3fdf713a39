/*
 * A serializable parameter for the preview page, filled by DisclosurePreviewSelectHelper. It names
 * the model and template, the chapters in render order, the word type and the randFileName flag.
 * It also lists the dimensions offered for member choice and the numbers of dimensions that may
 * not be changed.
 */
package kd.epm.far.business.fidm.design.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * 预览参数页的入参：预览哪些章节，要选成员的维度（带默认成员），不可改的维度
 */
public class PreviewFormParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dmModelId;
    private Long templateId;
    /**
     * Order matters here: the template and module entry points fill it by chapter sequence.
     */
    private List<Long> chapterIds = new ArrayList<>();
    private String wordType;
    private boolean randFileName;
    /**
     * Default-member dimensions arrive here with their member already added to the dimension's own
     * member list.
     */
    private List<DimensionInfo> dimensionInfos = new ArrayList<>();
    /**
     * It holds dimension numbers, not ids, matching the numbers of the default-member dimensions
     * in dimensionInfos.
     */
    private List<String> readonlyDimension = new ArrayList<>();

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public List<Long> getChapterIds() {
        return chapterIds;
    }

    public void setChapterIds(List<Long> chapterIds) {
        this.chapterIds = chapterIds;
    }

    public String getWordType() {
        return wordType;
    }

    public void setWordType(String wordType) {
        this.wordType = wordType;
    }

    public boolean isRandFileName() {
        return randFileName;
    }

    public void setRandFileName(boolean randFileName) {
        this.randFileName = randFileName;
    }

    public List<DimensionInfo> getDimensionInfos() {
        return dimensionInfos;
    }

    public void setDimensionInfos(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }

    public List<String> getReadonlyDimension() {
        return readonlyDimension;
    }

    public void setReadonlyDimension(List<String> readonlyDimension) {
        this.readonlyDimension = readonlyDimension;
    }
}
