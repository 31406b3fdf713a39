/*
 * Relates merge-model dimension numbers to their member tree entities, and converts older member
 * entity names or dimension-number member types into those tree entities. Both lookups scan the
 * constants in declaration order and fall back when nothing matches.
 */
package kd.epm.far.business.common.enums;

/**
 * 体系维度编码与其成员实体
 */
public enum DmDimMemberEntityEnum {
    BCM_ENTITY("Entity", "bcm_entitymembertree"),
    BCM_SCENARIO("Scenario", "bcm_scenemembertree"),
    BCM_YEAR("Year", "bcm_fymembertree"),
    BCM_PERIOD("Period", "bcm_periodmembertree"),
    BCM_CURRENCY("Currency", "bcm_currencymembertree"),
    BCM_ACCOUNT("Account", "bcm_accountmembertree"),
    BCM_PROCESS("Process", "bcm_processmembertree"),
    BCM_AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree"),
    BCM_INTERCOMPANY("InternalCompany", "bcm_icmembertree"),
    BCM_CHANGETYPE("ChangeType", "bcm_changetypemembertree"),
    BCM_MYCOMPANY("MyCompany", "bcm_mycompanymembertree"),
    BCM_DATASORT("DataSort", "bcm_datasortmembertree"),
    BCM_USERDEFINED("UserDefined", "bcm_userdefinedmembertree");

    private final String number;
    private final String entityNum;

    DmDimMemberEntityEnum(String number, String entityNum) {
        this.number = number;
        this.entityNum = entityNum;
    }

    public String getNumber() {
        return number;
    }

    public String getEntityNum() {
        return entityNum;
    }

    /**
     * 维度的成员实体（membermodel）所用的成员树实体：旧的成员实体（没有 tree 后缀）换成其成员树实体，其余原样
     */
    public static String getNewEntityNum(String memberModel) {
        for (DmDimMemberEntityEnum value : values()) {
            // Appends "tree" before comparing: "bcm_entitymember" becomes "bcm_entitymembertree"
            // and matches. An input that already ends in tree, such as "bcm_entitymembertree",
            // never matches and is returned unchanged, and so is null.
            if (value.entityNum.equals(memberModel + "tree")) {
                return value.entityNum;
            }
        }
        return memberModel;
    }

    /**
     * 以维度编码记的成员类型（旧的记法，如 Entity）的成员树实体；不是维度编码时为 null
     */
    public static String getOldEntityNum(String number) {
        for (DmDimMemberEntityEnum value : values()) {
            // Exact, case-sensitive match on the number, so "entity" gives null while "Entity"
            // gives bcm_entitymembertree.
            if (value.number.equals(number)) {
                return value.entityNum;
            }
        }
        return null;
    }
}
