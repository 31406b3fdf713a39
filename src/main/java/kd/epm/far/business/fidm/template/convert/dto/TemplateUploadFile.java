/*
 * Holds one uploaded template file as a mutable bean: its storage url, whether it is a temporary
 * file, and its file name and type. The fields stay null or false until the setters fill them.
 */
package kd.epm.far.business.fidm.template.convert.dto;

/**
 * 上传的模板文件
 */
public class TemplateUploadFile {
    private String url;
    private boolean tempFile;
    private String fileName;
    private String fileType;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isTempFile() {
        return tempFile;
    }

    public void setTempFile(boolean tempFile) {
        this.tempFile = tempFile;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
