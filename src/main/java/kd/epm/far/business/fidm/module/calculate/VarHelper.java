/*
 * Evaluates a cell formula against one cell value using a small recursive-descent parser.
 * calculate strips an optional leading "=", converts the value to BigDecimal, parses one
 * expression and rejects any leftover text. Parser holds the uppercased, space-free text and a
 * cursor shared by expression, term and factor, which give + and - lower precedence than * and /.
 * Any runtime error becomes either null or a business exception, depending on throwError.
 */
package kd.epm.far.business.fidm.module.calculate;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 单元格公式的计算：四则运算、括号、ROUND(x,n)、ABS(x)，VALUE 为单元格的值；公式可以 = 开头
 */
public class VarHelper {

    /**
     * @param throwError 公式不正确时抛出 KDBizException，否则返回 null
     */
    public static BigDecimal calculate(String formula, Object value, boolean throwError) {
        try {
            String text = formula == null ? "" : formula.trim();
            Parser parser = new Parser(text.startsWith("=") ? text.substring(1) : text, toDecimal(value));
            BigDecimal result = parser.expression();
            if (parser.pos < parser.text.length()) {
                throw new IllegalArgumentException();
            }
            // 2.50 becomes 2.5, but 100 becomes 1E+2 in scientific form.
            return result.stripTrailingZeros();
        } catch (RuntimeException e) {
            if (!throwError) {
                return null;
            }
            throw new KDBizException(String.format(ResManager.loadKDString("公式“%s”不正确。", "VarHelper_0", "epm-far-business"), formula));
        }
    }

    private static BigDecimal toDecimal(Object value) {
        // A null or blank value counts as 0, and commas are dropped, so "1,234.5" becomes 1234.5;
        // other non-numeric text throws.
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim().replace(",", ""));
    }

    private static final class Parser {
        private final String text;
        private final BigDecimal value;
        private int pos;

        Parser(String text, BigDecimal value) {
            this.text = text.replace(" ", "").toUpperCase();
            this.value = value;
        }

        BigDecimal expression() {
            BigDecimal result = term();
            while (pos < text.length() && (peek() == '+' || peek() == '-')) {
                char op = text.charAt(pos++);
                BigDecimal right = term();
                result = op == '+' ? result.add(right) : result.subtract(right);
            }
            return result;
        }

        private BigDecimal term() {
            BigDecimal result = factor();
            while (pos < text.length() && (peek() == '*' || peek() == '/')) {
                char op = text.charAt(pos++);
                BigDecimal right = factor();
                // Division rounds to 16 significant digits, so 1/3 gives 0.3333333333333333.
                result = op == '*' ? result.multiply(right) : result.divide(right, MathContext.DECIMAL64);
            }
            return result;
        }

        private BigDecimal factor() {
            // Unary minus binds to a single factor: -2*3 is (-2)*3, and --1 is 1.
            if (peek() == '-') {
                pos++;
                return factor().negate();
            }
            if (peek() == '(') {
                pos++;
                BigDecimal result = expression();
                expect(')');
                return result;
            }
            if (text.startsWith("VALUE", pos)) {
                pos += 5;
                return value;
            }
            if (text.startsWith("ROUND(", pos)) {
                pos += 6;
                BigDecimal number = expression();
                expect(',');
                // The scale must be a whole number: ROUND(2.345,2) gives 2.35 with HALF_UP, while
                // ROUND(1,2.5) fails.
                int scale = expression().intValueExact();
                expect(')');
                return number.setScale(scale, RoundingMode.HALF_UP);
            }
            if (text.startsWith("ABS(", pos)) {
                pos += 4;
                BigDecimal number = expression();
                expect(')');
                return number.abs();
            }
            int start = pos;
            // A run of digits and dots forms the literal; an empty run (for example a stray
            // letter) or "1.2.3" makes new BigDecimal throw.
            while (pos < text.length() && (Character.isDigit(peek()) || peek() == '.')) {
                pos++;
            }
            return new BigDecimal(text.substring(start, pos));
        }

        private char peek() {
            // Reading past the end throws, which is how an unfinished formula such as "1+" is
            // rejected.
            if (pos >= text.length()) {
                throw new IllegalArgumentException();
            }
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException();
            }
            pos++;
        }
    }
}
