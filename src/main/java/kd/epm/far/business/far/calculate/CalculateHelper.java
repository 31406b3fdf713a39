/*
 * Chooses which ModuleCalculate method computes a component's data from its module type code. The
 * choice is returned as an ICalculate method reference, so nothing is computed until calculate()
 * is called. Also holds a digit-only integer check.
 */
package kd.epm.far.business.far.calculate;

import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.far.enums.ModuleEnum;

/**
 * 按组件类型选择计算方式
 */
public class CalculateHelper {

    public static ICalculate calInstance(String moduleType, String datasetType, Object sourceData, JSONObject itemObject,
            List<DatasetFilterItem> filterItems, Set<String> moneyKeySet, boolean isPreview) {
        ModuleCalculate calculate = new ModuleCalculate(datasetType, sourceData, itemObject, filterItems, moneyKeySet);
        ModuleEnum module = ModuleEnum.getModuleByType(moduleType);
        if (module == null) {
            // Unknown type codes fall back to the filtered rows.
            return calculate::rows;
        }
        // Dashboard, amount and dupont node reduce to one total; types not listed, such as the
        // china map, query or page, get the filtered rows.
        switch (module) {
            case Analysis_BAR_CHART:
            case Analysis_STACK_BAR_CHART:
            case Analysis_LINE_BAR_CHART:
                return calculate::chart;
            case Analysis_PIE_CHART:
                return calculate::pie;
            case Analysis_TABLE:
            case Analysis_CROSSTABLE:
                return calculate::table;
            case Analysis_DASHBOARD:
            case Analysis_AMOUNT:
            case Analysis_DUPONT_NODE:
                return calculate::amount;
            default:
                return calculate::rows;
        }
    }

    /**
     * 文本是否为正整数；allowZero 时 0 也可以
     */
    public static boolean isPositiveInteger(String text, boolean allowZero) {
        // Only digits are accepted after trimming: signs, decimal points and inner spaces fail,
        // while leading zeros such as "007" pass.
        if (text == null || !text.trim().matches("\\d+")) {
            return false;
        }
        // BigInteger avoids overflow on long digit strings; "000" is rejected unless allowZero is
        // set.
        return allowZero || new java.math.BigInteger(text.trim()).signum() > 0;
    }
}
