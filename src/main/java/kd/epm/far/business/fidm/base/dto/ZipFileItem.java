/*
 * Pairs a file's name with the URL where its content is stored; both fields start null.
 */
package kd.epm.far.business.fidm.base.dto;

/**
 * 上传文件中的一个 Word 文件
 */
public class ZipFileItem {
    private String fileName;
    private String url;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
