/*
 * Input to the designer form: model and template ids, the user's template permission, and a
 * permission map keyed by chapter id.
 */
package kd.epm.far.business.fidm.design.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 设计器的入参与权限：体系、模板、模板权限、章节权限
 */
public class DesignFormInput {
    private Long dmModelId;
    private Long templateId;
    private String templatePerm;
    /**
     * It starts empty and keeps insertion order. Chapters missing from it look up null, which
     * getChapterInfoByTemplateAndPerm hands to PermClassBaseHelper.isNoPerm.
     */
    private Map<Long, String> chapterPermMap = new LinkedHashMap<>();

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

    public String getTemplatePerm() {
        return templatePerm;
    }

    public void setTemplatePerm(String templatePerm) {
        this.templatePerm = templatePerm;
    }

    public Map<Long, String> getChapterPermMap() {
        return chapterPermMap;
    }

    public void setChapterPermMap(Map<Long, String> chapterPermMap) {
        this.chapterPermMap = chapterPermMap;
    }
}
