/*
 * Result of a report download. tips starts as an empty list so per-file messages can be appended
 * directly, while zipUrl stays null until set.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载报告的结果：压缩包地址与各文件的异常提示
 */
public class ReportDownloadResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String zipUrl;
    private List<String> tips = new ArrayList<>();

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public List<String> getTips() {
        return tips;
    }

    public void setTips(List<String> tips) {
        this.tips = tips;
    }
}
