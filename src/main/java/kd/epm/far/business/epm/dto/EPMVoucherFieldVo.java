/*
 * Immutable, serializable value for one voucher model field, fixed at construction from number,
 * name and type strings with no validation, so any of them may be null.
 */
package kd.epm.far.business.epm.dto;

import java.io.Serializable;

/**
 * 凭证模板的字段：编码、名称、类型（int、long、decimal 等为度量）
 */
public class EPMVoucherFieldVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final String type;

    public EPMVoucherFieldVo(String number, String name, String type) {
        this.number = number;
        this.name = name;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
