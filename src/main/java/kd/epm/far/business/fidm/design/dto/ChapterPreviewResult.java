/*
 * A serializable result of a chapter preview: where the preview file is, whether it is temporary,
 * a title and tip messages. Defaults of FALSE and an empty list mean readers need no null checks
 * unless a setter stores null.
 */
package kd.epm.far.business.fidm.design.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 预览结果：预览文件地址、是否临时文件、提示
 */
public class ChapterPreviewResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String previewUrl;
    /**
     * It is a boxed Boolean, so a setter can still store null despite the FALSE default.
     */
    private Boolean tempFile = Boolean.FALSE;
    private String title;
    private List<String> tips = new ArrayList<>();

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public Boolean getTempFile() {
        return tempFile;
    }

    public void setTempFile(Boolean tempFile) {
        this.tempFile = tempFile;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getTips() {
        return tips;
    }

    public void setTips(List<String> tips) {
        this.tips = tips;
    }
}
