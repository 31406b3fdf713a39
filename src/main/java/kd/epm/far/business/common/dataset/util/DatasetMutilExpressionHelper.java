/*
 * Validates arithmetic formulas through one shared operand extraction. operands first requires
 * that the formula holds only word characters, dots, + - * /, parentheses and whitespace, and that
 * its parentheses balance. It then collects every run of word characters and dots that is not a
 * plain number. Each checkExpression overload tests those operands against an allowed set and
 * throws KDBizException on the first operand not in it.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 四则运算公式（+ - * / 与括号）的校验：多值数据集的计算行引用单值行的数据集编码，
 * 数据集管理的计算列引用度量列
 */
public class DatasetMutilExpressionHelper {

    /**
     * Without UNICODE_CHARACTER_CLASS, \w covers only ASCII letters, digits and underscore, so a
     * formula with non-ASCII names fails as invalid.
     */
    private static final Pattern ALLOWED = Pattern.compile("[\\w.+\\-*/()\\s]+");
    private static final Pattern OPERAND = Pattern.compile("[\\w.]+");
    /**
     * A token like "1.5" matches and is dropped as a constant, while "A1" or "1.5.2" is kept as a
     * reference.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    /**
     * 多值数据集计算公式：引用的编码须为本数据集单值行的数据集编码
     */
    public static void checkExpression(Long modelId, String formula, Set<String> singleNumbers) {
        for (String operand : operands(formula)) {
            if (!singleNumbers.contains(operand)) {
                throw new KDBizException(String.format(ResManager.loadKDString("公式中的“%s”不是本数据集取数行中的单值数据集。",
                        "DatasetMutilExpressionHelper_0", "epm-far-business"), operand));
            }
        }
    }

    /**
     * 计算列表达式：只能引用度量列
     */
    public static void checkExpression(String expression, Set<String> columns, Set<String> measures) {
        for (String operand : operands(expression)) {
            if (!measures.contains(operand)) {
                // The message depends on the operand: a known column that is not a measure, or a
                // name that is not a column at all.
                String key = columns.contains(operand) ? "计算列只能引用度量列，“%s”不是度量列。" : "“%s”不是数据集的列。";
                throw new KDBizException(String.format(ResManager.loadKDString(key,
                        columns.contains(operand) ? "DatasetMutilExpressionHelper_1" : "DatasetMutilExpressionHelper_2",
                        "epm-far-business"), operand));
            }
        }
    }

    /**
     * 公式中引用的编码（数字常量除外）；字符或括号不合法时抛出异常
     */
    private static List<String> operands(String formula) {
        // ALLOWED needs at least one character, so null and "" are invalid too; only characters
        // and parenthesis nesting are checked here, not where operators stand.
        if (formula == null || !ALLOWED.matcher(formula).matches() || !balanced(formula)) {
            throw new KDBizException(String.format(ResManager.loadKDString("公式“%s”不合法。",
                    "DatasetMutilExpressionHelper_3", "epm-far-business"), formula));
        }
        List<String> operands = new ArrayList<>();
        Matcher matcher = OPERAND.matcher(formula);
        while (matcher.find()) {
            if (!NUMBER.matcher(matcher.group()).matches()) {
                operands.add(matcher.group());
            }
        }
        return operands;
    }

    private static boolean balanced(String formula) {
        // depth below zero stops at the first unmatched ")": "(A+B))" fails on its last character,
        // and "((A)" fails because it ends at 1.
        int depth = 0;
        for (char c : formula.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                return false;
            }
        }
        return depth == 0;
    }
}
