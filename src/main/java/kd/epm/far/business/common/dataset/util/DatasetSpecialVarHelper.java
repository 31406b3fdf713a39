/*
 * Recognises the special member variables $Cur, $Curs and $All in dataset expressions, either as a
 * whole member number compared ignoring case or as a match anywhere in an expression by
 * case-insensitive regex; a null expression always yields false.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 数据集表达式中的特殊成员变量：$Cur 当前成员，$Curs 当前范围成员，$All 全部成员（大小写不敏感）
 */
public class DatasetSpecialVarHelper {

    public static final String CUR_VAR = "$Cur";
    public static final String CURS_VAR = "$Curs";
    public static final String ALL_VAR = "$All";

    public static final List<String> params = Arrays.asList(CUR_VAR, CURS_VAR, ALL_VAR);

    /**
     * The negative lookahead stops "$cur" from matching the start of "$curs", so "A.$Curs" is
     * found only by CURS_PATTERN, and "$Cursor" fails here but matches CURS_PATTERN.
     */
    private static final Pattern CUR_PATTERN = Pattern.compile("\\$cur(?!s)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CURS_PATTERN = Pattern.compile("\\$curs", Pattern.CASE_INSENSITIVE);
    private static final Pattern ALL_PATTERN = Pattern.compile("\\$all", Pattern.CASE_INSENSITIVE);

    /**
     * Whole-string comparison: "$cur" and "$CUR" match, while "A.$Cur" or " $Cur" with a space do
     * not; null gives false.
     */
    public static boolean isEqualsCurVar(String number) {
        return CUR_VAR.equalsIgnoreCase(number);
    }

    public static boolean isEqualsAllVar(String number) {
        return ALL_VAR.equalsIgnoreCase(number);
    }

    public static boolean isContainCurVar(String expression) {
        return expression != null && CUR_PATTERN.matcher(expression).find();
    }

    public static boolean isContainCursVar(String expression) {
        return expression != null && CURS_PATTERN.matcher(expression).find();
    }

    /**
     * 表达式是否含任一特殊变量
     */
    public static boolean isContain(String expression) {
        // Because CUR_PATTERN excludes a following s, an expression holding only "$Curs" is
        // reported through the second check.
        return isContainCurVar(expression) || isContainCursVar(expression)
                || (expression != null && ALL_PATTERN.matcher(expression).find());
    }
}
