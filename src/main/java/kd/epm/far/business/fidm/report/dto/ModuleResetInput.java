/*
 * Bundles the inputs for recalculating the components of one report chapter: model, report and
 * chapter ids, the dimensions with their members, the component definitions as fastjson objects,
 * an HTML node, and file name and URL strings. Only getters and setters are defined; no field has
 * a default, so each stays null or false until set.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.html.dto.HtmlNode;

/**
 * 报告章节组件重新计算的入参
 */
public class ModuleResetInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dmModelId;
    private Long reportId;
    private Long chapterId;
    private List<DimensionInfo> dimensionInfos;
    /**
     * Each entry is a raw JSONObject, so components are passed without a typed model and keep
     * whatever keys they carry.
     */
    private List<JSONObject> moduleList;
    private String modifyName;
    private boolean resetWord;
    private HtmlNode htmlNode;
    private String fileName;
    private String sourceUrl;
    private String urlPrefix;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public List<DimensionInfo> getDimensionInfos() {
        return dimensionInfos;
    }

    public void setDimensionInfos(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }

    public List<JSONObject> getModuleList() {
        return moduleList;
    }

    public void setModuleList(List<JSONObject> moduleList) {
        this.moduleList = moduleList;
    }

    public String getModifyName() {
        return modifyName;
    }

    public void setModifyName(String modifyName) {
        this.modifyName = modifyName;
    }

    public boolean isResetWord() {
        return resetWord;
    }

    public void setResetWord(boolean resetWord) {
        this.resetWord = resetWord;
    }

    public HtmlNode getHtmlNode() {
        return htmlNode;
    }

    public void setHtmlNode(HtmlNode htmlNode) {
        this.htmlNode = htmlNode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }
}
