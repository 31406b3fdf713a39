/*
 * Validates a Variable before saving and reports the first broken rule by throwing KDBizException,
 * which VariableService.checkSave turns into a failed result. Rules run in a fixed order: number,
 * name, value type, the model-type restriction on enums, then a type-specific check of the default
 * value. For enum variables, that last step also checks the item list. check() throws for the
 * plain rules, while the number and date parse failures are rethrown as KDBizException.
 */
package kd.epm.far.business.common.variable.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.business.common.variable.dto.VariableEnum;
import kd.epm.far.common.common.util.DateTimeUtils;

/**
 * 全局变量的字段规则
 */
public class VariableCheckUtil {

    /**
     * Shared limit for number and name length, counted in Java chars.
     */
    private static final int MAX_LENGTH = 50;

    /**
     * 不满足规则时抛出 KDBizException，消息为第一条不满足的规则
     *
     * @param model 所属体系（fidm_model），可为 null
     */
    public static void valid(Variable variable, DynamicObject model) {
        String number = variable.getNumber();
        String name = variable.getName();
        // Order matters: length() is called only after the emptiness check has already thrown for
        // null or empty input.
        check(StringUtils.isNotEmpty(number), ResManager.loadKDString("编码不能为空。", "VariableCheckUtil_0", "epm-far-business"));
        check(number.length() <= MAX_LENGTH, ResManager.loadKDString("编码长度不能超过50个字符。", "VariableCheckUtil_1", "epm-far-business"));
        check(StringUtils.isNotEmpty(name), ResManager.loadKDString("名称不能为空。", "VariableCheckUtil_2", "epm-far-business"));
        check(name.length() <= MAX_LENGTH, ResManager.loadKDString("名称长度不能超过50个字符。", "VariableCheckUtil_3", "epm-far-business"));
        // If getByIndex yields null, the next check fails with the invalid-type message.
        DmVariableTypeEnum type = DmVariableTypeEnum.getByIndex(variable.getType());
        check(type != null, ResManager.loadKDString("值类型不正确。", "VariableCheckUtil_4", "epm-far-business"));
        // Runs on every save, so dimension-type variables are rejected for both new and existing
        // rows.
        check(type != DmVariableTypeEnum.DIM, ResManager.loadKDString("维度类型的全局变量不再支持新增和更新，请新建文本类型全局变量代替。", "VariableCheckUtil_5", "epm-far-business"));
        // 预算体系只有文本、数值、日期三种值类型
        check(type != DmVariableTypeEnum.ENUM || model == null || !DisModelTypeEnum.EB.getType().equals(model.getString("modeltype")),
                ResManager.loadKDString("预算体系的全局变量不支持枚举类型。", "VariableCheckUtil_6", "epm-far-business"));
        String value = variable.getDefaultValue();
        // Empty defaults are allowed for the numeric and date types; text defaults are never
        // checked.
        if (type == DmVariableTypeEnum.NUM && StringUtils.isNotEmpty(value)) {
            try {
                // Thousands separators are removed first, so "1,234.5" passes; the parsed value is
                // discarded because only parseability matters.
                new BigDecimal(value.replaceAll(",", ""));
            } catch (NumberFormatException e) {
                throw new KDBizException(ResManager.loadKDString("默认值不是有效的数值。", "VariableCheckUtil_7", "epm-far-business"));
            }
        } else if (type == DmVariableTypeEnum.DATE && StringUtils.isNotEmpty(value)) {
            try {
                // Only a ParseException matters here; the parsed result is discarded.
                DateTimeUtils.parseDate(value, "yyyy-MM-dd");
            } catch (ParseException e) {
                throw new KDBizException(ResManager.loadKDString("默认值不是有效的日期（yyyy-MM-dd）。", "VariableCheckUtil_8", "epm-far-business"));
            }
        } else if (type == DmVariableTypeEnum.ENUM) {
            validEnums(variable);
        }
    }

    /**
     * Requires at least one item, a number and a name on every item, and unique numbers, where the
     * HashSet add returns false on a repeat. Example: items A, B, A fail at the third item with a
     * message quoting A.
     */
    private static void validEnums(Variable variable) {
        check(!variable.getEnums().isEmpty(), ResManager.loadKDString("枚举类型的全局变量至少需要一个枚举项。", "VariableCheckUtil_9", "epm-far-business"));
        Set<String> numbers = new HashSet<>(variable.getEnums().size());
        for (VariableEnum item : variable.getEnums()) {
            check(StringUtils.isNotEmpty(item.getNumber()) && StringUtils.isNotEmpty(item.getName()),
                    ResManager.loadKDString("枚举项的编码和名称不能为空。", "VariableCheckUtil_10", "epm-far-business"));
            check(numbers.add(item.getNumber()), String.format(ResManager.loadKDString("枚举项编码“%s”重复。", "VariableCheckUtil_11", "epm-far-business"), item.getNumber()));
        }
        String value = variable.getDefaultValue();
        // The default must match an item number, not a name: with items A/Alpha and B/Beta, "B"
        // passes and "Beta" fails.
        check(StringUtils.isEmpty(value) || numbers.contains(value),
                ResManager.loadKDString("默认值必须是枚举项的编码之一。", "VariableCheckUtil_12", "epm-far-business"));
    }

    /**
     * Throwing stops at the first failure, so callers see one message at a time.
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new KDBizException(message);
        }
    }
}
