/*
 * Maps between the index string shown in the UI and the type code for the two voucher model kinds,
 * with a lookup from index to constant.
 */
package kd.epm.far.business.epm.enums;

/**
 * 凭证模板类型：界面上的序号与类型编码
 */
public enum VoucherModelTypeEnum {
    VOUCHER("1", "voucher"),
    BALANCE("2", "balance");

    private final String index;
    private final String number;

    VoucherModelTypeEnum(String index, String number) {
        this.index = index;
        this.number = number;
    }

    public String getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    /** The type with this index; the first type when none matches. */
    public static VoucherModelTypeEnum getByIndex(String index) {
        for (VoucherModelTypeEnum value : values()) {
            // Calling equals on the constant's own index means a null argument matches nothing and
            // falls through to the VOUCHER default instead of throwing.
            if (value.index.equals(index)) {
                return value;
            }
        }
        return VOUCHER;
    }
}
