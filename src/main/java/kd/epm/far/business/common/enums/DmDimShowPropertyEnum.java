/*
 * Chooses which member-tree columns to show from the member entity of a dimension. Each constant
 * carries the entity names (signs) it applies to and its ordered column keys. getEnumBySign scans
 * the constants in declaration order and returns the first one whose signs include the given name.
 */
package kd.epm.far.business.common.enums;

/**
 * 维度成员树表格按成员实体显示的列；All 为全部可显示的列
 */
public enum DmDimShowPropertyEnum {
    /**
     * Its only sign is "all", so a caller passing "all" gets every column key listed here.
     */
    All(new String[]{"all"}, "number", "name", "aggoprt", "storagetype", "description", "currency", "isinnerorg",
            "bizchangetype", "bizeffdate", "accounttype", "drcrdirect", "drcrdirect1", "datatype", "effdate", "expdate",
            "enablehisrec", "dchangetype", "vtype"),
    Entity(new String[]{"bcm_entitymembertree", "epm_entitymembertree"}, "number", "name", "currency", "isinnerorg",
            "bizchangetype", "bizeffdate", "storagetype", "description"),
    Account(new String[]{"bcm_accountmembertree"}, "number", "name", "accounttype", "drcrdirect", "datatype",
            "aggoprt", "storagetype", "description"),
    EpmAccount(new String[]{"epm_accountmembertree"}, "number", "name", "accounttype", "drcrdirect1", "datatype",
            "aggoprt", "storagetype", "description"),
    Period(new String[]{"bcm_periodmembertree", "epm_periodmembertree", "epm_bperiodmembertree"}, "number", "name",
            "effdate", "expdate", "aggoprt", "storagetype", "description"),
    Scenario(new String[]{"bcm_scenemembertree", "epm_scenemembertree"}, "number", "name", "enablehisrec",
            "dchangetype", "aggoprt", "storagetype", "description"),
    Version(new String[]{"epm_versionmembertree"}, "number", "name", "vtype", "aggoprt", "storagetype", "description"),
    DataType(new String[]{"epm_datatypemembertree"}, "number", "name", "aggoprt", "storagetype", "description"),
    /**
     * Has no signs, so it is reached only as the fallback of getEnumBySign.
     */
    Default(new String[0], "number", "name", "aggoprt", "storagetype", "description");

    private final String[] signs;
    private final String[] showlist;

    DmDimShowPropertyEnum(String[] signs, String... showlist) {
        this.signs = signs;
        this.showlist = showlist;
    }

    public String[] getShowlist() {
        // Returns a copy, so callers may reorder or overwrite the array without changing the
        // constant.
        return showlist.clone();
    }

    /**
     * 按成员实体（或 "all"）取；没有专门列的实体用 Default。各应用的列相同，appId 不区分。
     */
    public static DmDimShowPropertyEnum getEnumBySign(String sign, String appId) {
        for (DmDimShowPropertyEnum value : values()) {
            for (String s : value.signs) {
                // s.equals(sign) is false for a null sign, so null and unlisted entities such as
                // "bcm_icmembertree" all end at Default, with number, name, aggoprt, storagetype
                // and description.
                if (s.equals(sign)) {
                    return value;
                }
            }
        }
        return Default;
    }
}
