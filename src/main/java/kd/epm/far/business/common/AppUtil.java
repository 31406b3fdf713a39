/*
 * Tells whether an app id belongs to the fixed EPM app set, ignoring case; a null id gives false.
 */
package kd.epm.far.business.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 应用判断
 */
public class AppUtil {

    /**
     * 企业绩效管理云的合并、报表、预算类应用（披露与分析应用 fidm、far 不在其中）
     */
    private static final Set<String> EPM_APPS = new HashSet<>(Arrays.asList(
            "bcm", "rpt", "cm", "eb", "bgm", "bgmd", "bgc", "bgbd", "iep", "di", "tp"));

    public static boolean isEpmAppId(String appId) {
        if (appId == null) {
            return false;
        }
        // Lower-cases with Locale.ENGLISH so the result does not depend on the default locale; for
        // example "BCM" matches.
        return EPM_APPS.contains(appId.toLowerCase(Locale.ENGLISH));
    }
}
