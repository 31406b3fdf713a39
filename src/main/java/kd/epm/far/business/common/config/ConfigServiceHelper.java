/*
 * Reads one global parameter from bcm_globalparam by its number and turns its stored text into a
 * boolean flag.
 */
package kd.epm.far.business.common.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 全局参数（bcm_globalparam：number 参数编码，value 参数值）
 */
public class ConfigServiceHelper {

    private static final String ENTITY = "bcm_globalparam";

    /**
     * 未设置的参数为 false
     */
    public static boolean getGlobalBoolParam(String number) {
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY, "number,value",
                new QFilter[]{new QFilter("number", "=", number)});
        if (param == null) {
            return false;
        }
        String value = param.getString("value");
        // Only "true" in any letter case or exactly "1" counts as set; a null value, "yes" or " 1"
        // all give false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
