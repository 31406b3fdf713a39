package kd.epm.far.business.far.enums;

/**
 * What a home-page card shows; the type is stored in far_moduleandcard.cardtype and keys the data a
 * publish dialog returns.
 */
public enum CardType {
    MODULE("1"),
    MYANALYSIS("2"),
    THEMATICANALYSIS("3");

    private final String type;

    CardType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
