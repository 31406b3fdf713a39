package kd.epm.far.common.common.enums;

/**
 * English month names for period member dates.
 */
public enum PeriodLangENEnum {
    JAN("Jan"), FEB("Feb"), MAR("Mar"), APR("Apr"), MAY("May"), JUN("Jun"),
    JUL("Jul"), AUG("Aug"), SEP("Sep"), OCT("Oct"), NOV("Nov"), DEC("Dec");

    private final String text;

    PeriodLangENEnum(String text) {
        this.text = text;
    }

    /** Month 1-12 and day as English text, e.g. (3, 15) gives "Mar 15". */
    public static String getMouthDayByIndex(int month, int day) {
        return values()[month - 1].text + " " + day;
    }
}
