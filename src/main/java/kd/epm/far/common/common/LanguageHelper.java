package kd.epm.far.common.common;

/**
 * Chinese date markers as stored in period member texts (e.g. "3月15日").
 */
public class LanguageHelper {

    public enum CNEnum {
        Month("月"),
        Day("日");

        private final String text;

        CNEnum(String text) {
            this.text = text;
        }
    }

    private LanguageHelper() {
    }

    public static String getChina(CNEnum value) {
        return value.text;
    }
}
