/*
 * Identifies the voucher source a dataset draws its data from, by id, number and type. All three
 * fields are plain values with no checks.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * 数据集取数的凭证来源
 */
public class DatasetVoucherVo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so a dataset with no voucher source reads null.
     */
    private Long id;
    private String voucherNumber;
    private String voucherType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVoucherNumber() {
        return voucherNumber;
    }

    public void setVoucherNumber(String voucherNumber) {
        this.voucherNumber = voucherNumber;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }
}
