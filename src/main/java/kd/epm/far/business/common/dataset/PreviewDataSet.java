/*
 * Computes a saved dataset's preview result from member selections keyed by upper-cased dimension
 * short number. Single and row datasets go through singleResult, which rewrites "$" items to the
 * selected members and optionally replaces variables before DatasetUtil.getResult. Multi-value
 * datasets go through multiValues, which evaluates value rows in stored order. A reference row
 * takes the result of a single-value dataset. A formula row is parsed by the nested Formula class
 * against the values of earlier rows, which multiValues accumulates in byNumber.
 */
package kd.epm.far.business.common.dataset;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;

/**
 * 已保存数据集的预览取数。单值（1）和多行（2）数据集：表达式中 "简称.$Cur/$Curs" 换为预览面板选的成员
 * （按维度简称），变量换为缺省值后取数；多值数据集（3）：各值行按顺序计算，引用行取所引用取数行（fidm_dataset_single）的单值数据集的结果，
 * 公式行按四则运算引用本数据集单值行的数据集编码，返回 名称 -> 值。
 */
public class PreviewDataSet {

    private final Long datasetId;
    private final Map<String, Set<String>> memberParams;
    private final boolean replaceVariables;

    public PreviewDataSet(Long datasetId, Map<String, Set<String>> memberParams, boolean replaceVariables) {
        this.datasetId = datasetId;
        // A null map becomes empty, so no "$" item is replaced.
        this.memberParams = memberParams == null ? new HashMap<>() : memberParams;
        this.replaceVariables = replaceVariables;
    }

    /**
     * 各维度（简称）取一个成员，变量换为缺省值
     */
    public PreviewDataSet(Long datasetId, Map<String, String> dimMembers) {
        // Keys are upper-cased and each member is wrapped in a one-element set, with variables
        // always replaced. Collectors.toMap throws IllegalStateException when two keys differ only
        // in case.
        this(datasetId, dimMembers == null ? null : dimMembers.entrySet().stream().collect(java.util.stream.Collectors.toMap(
                e -> e.getKey().toUpperCase(Locale.ENGLISH), e -> java.util.Collections.singleton(e.getValue()))), true);
    }

    public Object getResult() {
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "id,type,discmodel",
                new QFilter("id", "=", datasetId).toArray());
        if (dataset == null) {
            throw new KDBizException(ResManager.loadKDString("数据集不存在或未设置取数。", "FarDataSet_0", "epm-far-business"));
        }
        // Type "3" is the multi-value path. Every other type is computed as a single dataset.
        if ("3".equals(dataset.getString("type"))) {
            return multiValues();
        }
        return singleResult(datasetId);
    }

    private Object singleResult(Long id) {
        DatasetDto dto = DatasetUtil.getSingleDataSetDto(id);
        StringBuilder expression = new StringBuilder();
        // A null expression leaves an empty expression for the query.
        for (String item : dto.getExpression() == null ? new String[0] : dto.getExpression().split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item);
            // Only the dimension part is upper-cased for the lookup, matching how the keys were
            // stored. The rewritten item keeps the dimension's original case.
            Set<String> members = parts.length == 2 && parts[1].startsWith("$")
                    ? memberParams.get(parts[0].toUpperCase(Locale.ENGLISH)) : null;
            // An empty selection counts as no selection. For example, "ent.$Cur" with {E1, E2}
            // becomes "ent.{E1;E2}".
            String text = members == null || members.isEmpty() ? item.trim()
                    : parts[0] + ".{" + String.join(";", members) + "}";
            // Items are joined with commas and no leading comma.
            expression.append(expression.length() > 0 ? "," : "").append(text);
        }
        String resolved = expression.toString();
        // When replaceVariables is false, variables are left in the expression as they are.
        if (replaceVariables) {
            resolved = DatasetExpressionHelper.getReplacedVar(resolved, dto.getDiscmodelId(), null, true, false, dto.getChapterId());
        }
        dto.setExpression(resolved);
        dto.setTempExpression(resolved);
        return DatasetUtil.getResult(dto);
    }

    private Map<String, Object> multiValues() {
        Map<String, BigDecimal> byNumber = new HashMap<>();
        Map<String, Object> result = new LinkedHashMap<>();
        // Rows are read in "desq" order, and each value is stored as soon as it is computed, so a
        // formula can only use rows that come before it.
        for (DynamicObject row : QueryServiceHelper.query("fidm_dataset_multivalue", "number,name,formulatype,formulatext,single",
                new QFilter("dataset", "=", datasetId).toArray(), "desq")) {
            BigDecimal value;
            // formulatype "1" is a reference row. It resolves the referenced fidm_dataset_single
            // row to its dataset id and computes it with the same member selections.
            if ("1".equals(row.getString("formulatype"))) {
                DynamicObject singleRow = QueryServiceHelper.queryOne("fidm_dataset_single", "dataset",
                        new QFilter("id", "=", row.getLong("single")).toArray());
                long single = singleRow == null ? 0L : singleRow.getLong("dataset");
                // A missing single row or a dataset id of 0 skips the query. A result that is not
                // a BigDecimal becomes zero.
                Object one = single == 0L ? null : singleResult(single);
                value = one instanceof BigDecimal ? (BigDecimal) one : BigDecimal.ZERO;
            } else {
                // Any other formulatype is parsed as arithmetic over the values stored so far.
                value = new Formula(row.getString("formulatext"), byNumber).evaluate();
            }
            // 公式引用的是单值行所选数据集的编码（与保存时的校验一致）
            byNumber.put("1".equals(row.getString("formulatype")) ? row.getString("formulatext") : row.getString("number"), value);
            // The result is keyed by name in row order. A repeated name overwrites the value but
            // keeps its first position.
            result.put(row.getString("name"), value);
        }
        return result;
    }

    /**
     * 四则运算与括号；操作数为数字或值行编码
     */
    private static final class Formula {
        private final String text;
        private final Map<String, BigDecimal> values;
        /**
         * Read cursor shared by the recursive methods. An instance is meant for one evaluate call.
         */
        private int pos;

        Formula(String text, Map<String, BigDecimal> values) {
            // Spaces are removed before parsing. Null becomes an empty string, which fails as an
            // empty operand.
            this.text = text == null ? "" : text.replace(" ", "");
            this.values = values;
        }

        /**
         * Recursive descent: sum handles + and -, product handles * and /, and operand handles the
         * rest. This gives * and / higher precedence, with left-to-right grouping. Leftover text,
         * such as a stray ")", makes the formula invalid.
         */
        BigDecimal evaluate() {
            BigDecimal value = sum();
            if (pos != text.length()) {
                throw invalid();
            }
            return value;
        }

        private BigDecimal sum() {
            BigDecimal value = product();
            // For "2+3*4", product returns 2, then sees "+", and the next product parses 3*4 to
            // 12, for a total of 14.
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                char op = text.charAt(pos++);
                BigDecimal right = product();
                value = op == '+' ? value.add(right) : value.subtract(right);
            }
            return value;
        }

        private BigDecimal product() {
            BigDecimal value = operand();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                char op = text.charAt(pos++);
                BigDecimal right = operand();
                if (op == '*') {
                    value = value.multiply(right);
                } else {
                    // Dividing by zero yields zero instead of throwing. Otherwise the quotient
                    // keeps 10 decimals, rounds half up and strips trailing zeros: 1/3 gives
                    // 0.3333333333, and 4/2 gives 2.
                    value = right.signum() == 0 ? BigDecimal.ZERO : value.divide(right, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                }
            }
            return value;
        }

        private BigDecimal operand() {
            // A parenthesised sub-expression restarts at sum. A missing ")" is invalid.
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                BigDecimal value = sum();
                if (pos >= text.length() || text.charAt(pos) != ')') {
                    throw invalid();
                }
                pos++;
                return value;
            }
            // Unary minus recurses, so "--2" evaluates to 2.
            if (pos < text.length() && text.charAt(pos) == '-') {
                pos++;
                return operand().negate();
            }
            int start = pos;
            // A token is made of letters, digits, "." and "_".
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "._".indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            String token = text.substring(start, pos);
            if (token.isEmpty()) {
                throw invalid();
            }
            // Only unsigned plain decimals are literals. Anything else, including "1.2.3", is
            // looked up as a row reference.
            if (token.matches("\\d+(\\.\\d+)?")) {
                return new BigDecimal(token);
            }
            // A reference to an unknown or later row raises a business exception that names the
            // token.
            BigDecimal value = values.get(token);
            if (value == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("公式中的“%s”不是本数据集取数行中的单值数据集。",
                        "DatasetMutilExpressionHelper_0", "epm-far-business"), token));
            }
            return value;
        }

        private KDBizException invalid() {
            return new KDBizException(String.format(ResManager.loadKDString("公式“%s”不合法。",
                    "DatasetMutilExpressionHelper_3", "epm-far-business"), text));
        }
    }
}
