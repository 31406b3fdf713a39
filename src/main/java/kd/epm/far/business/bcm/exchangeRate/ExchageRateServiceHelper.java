/*
 * Narrows organization member queries so exchange rate scheme members are left out.
 */
package kd.epm.far.business.bcm.exchangeRate;

import kd.bos.orm.query.QFilter;

/**
 * 汇率方案：合并的汇率方案挂在组织维的 RateEntity 成员下
 */
public class ExchageRateServiceHelper {

    private static final String RATE_ENTITY = "RateEntity";

    /**
     * 组织成员的查询去掉 RateEntity 及其下的汇率方案；其他成员实体不变
     */
    public static void delExchangeRatePlanFilter(QFilter filter, String memberEntity) {
        if ("bcm_entitymembertree".equals(memberEntity)) {
            // The filter is changed in place. The number check drops RateEntity itself, and the
            // longnumber pattern drops every member whose long number contains "RateEntity!".
            filter.and(new QFilter("number", "!=", RATE_ENTITY));
            filter.and(new QFilter("longnumber", "not like", "%" + RATE_ENTITY + "!%"));
        }
    }
}
