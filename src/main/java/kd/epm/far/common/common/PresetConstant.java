package kd.epm.far.common.common;

/**
 * Numbers of preset dimensions and members.
 */
public class PresetConstant {
    /** The account dimension, whose root member has the same number. */
    public static final String ACCOUNT_DIM = "Account";

    private PresetConstant() {
    }
}
