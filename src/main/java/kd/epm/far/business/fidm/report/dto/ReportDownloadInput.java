/*
 * Request for downloading reports, naming which report ids to export, in what file type, under
 * what URL prefix and whether to bundle them in a zip. reportIds defaults to an empty list, so ids
 * can be added without a prior set.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载报告的入参：报告、文件类型（docx/pdf）、地址前缀、是否打包
 */
public class ReportDownloadInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<Long> reportIds = new ArrayList<>();
    private String fileType;
    private String urlPrefix;
    private boolean needZip;

    public List<Long> getReportIds() {
        return reportIds;
    }

    public void setReportIds(List<Long> reportIds) {
        this.reportIds = reportIds;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public boolean isNeedZip() {
        return needZip;
    }

    public void setNeedZip(boolean needZip) {
        this.needZip = needZip;
    }
}
