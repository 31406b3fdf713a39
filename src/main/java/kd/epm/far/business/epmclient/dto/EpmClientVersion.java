/*
 * Serializable holder of one installer row's version, file url and description, filled by
 * VersionHelper.
 */
package kd.epm.far.business.epmclient.dto;

import java.io.Serializable;

/**
 * 客户端安装包：版本、文件地址与说明
 */
public class EpmClientVersion implements Serializable {
    private static final long serialVersionUID = 1L;

    private String version;
    /**
     * The stored url that VersionHelper.getFileBytes takes to fetch the package bytes.
     */
    private String fileUrl;
    private String description;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
