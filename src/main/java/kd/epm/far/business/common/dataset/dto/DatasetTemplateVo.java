/*
 * Points a dataset at a consolidation report template and an area within it, for fetching data.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * 数据集取数的合并报表模板及区域
 */
public class DatasetTemplateVo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so the absence of a template shows as null.
     */
    private Long templateId;
    private String area;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
