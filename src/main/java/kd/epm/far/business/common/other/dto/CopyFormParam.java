/*
 * Carries the copy window's inputs: filled by GeneralCopyHepler.openWindow, passed to the form
 * through DisclosureFormHelper.createFormParam, and read back by copyData for the type and source
 * id.
 */
package kd.epm.far.business.common.other.dto;

import java.io.Serializable;

/**
 * 通用复制窗口（fidm_data_copy）的入参
 */
public class CopyFormParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dmModelId;
    /**
     * Holds the DisclosureCopyEnum type string; copyData returns null when it matches no entry.
     */
    private String type;
    private Long soucreId;
    /**
     * Suggested values only: the source's number or name with copy appended.
     */
    private String initNumber;
    private String initName;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getSoucreId() {
        return soucreId;
    }

    public void setSoucreId(Long soucreId) {
        this.soucreId = soucreId;
    }

    public String getInitNumber() {
        return initNumber;
    }

    public void setInitNumber(String initNumber) {
        this.initNumber = initNumber;
    }

    public String getInitName() {
        return initName;
    }

    public void setInitName(String initName) {
        this.initName = initName;
    }
}
