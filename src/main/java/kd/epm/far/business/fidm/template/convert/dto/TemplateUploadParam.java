/*
 * Carries the options for building template chapters from an uploaded Word file as a mutable bean.
 * It holds the model and template ids, the split, convertmodule and openAfterCreate flags, the
 * splititem text, and the zip entries to process. The ids start null and the flags start false
 * until they are set.
 */
package kd.epm.far.business.fidm.template.convert.dto;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.fidm.base.dto.ZipFileItem;

/**
 * 由上传的 Word 文件生成模板章节的参数
 */
public class TemplateUploadParam {
    private Long dmModelId;
    private Long templateId;
    private boolean split;
    private boolean convertmodule;
    private boolean openAfterCreate;
    private String splititem;
    /**
     * Starts as an empty list so callers can add entries without a null check; setZipFileItems
     * replaces the list itself, and passing null brings the null back.
     */
    private List<ZipFileItem> zipFileItems = new ArrayList<>();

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

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public boolean isConvertmodule() {
        return convertmodule;
    }

    public void setConvertmodule(boolean convertmodule) {
        this.convertmodule = convertmodule;
    }

    public boolean isOpenAfterCreate() {
        return openAfterCreate;
    }

    public void setOpenAfterCreate(boolean openAfterCreate) {
        this.openAfterCreate = openAfterCreate;
    }

    public String getSplititem() {
        return splititem;
    }

    public void setSplititem(String splititem) {
        this.splititem = splititem;
    }

    public List<ZipFileItem> getZipFileItems() {
        return zipFileItems;
    }

    public void setZipFileItems(List<ZipFileItem> zipFileItems) {
        this.zipFileItems = zipFileItems;
    }
}
