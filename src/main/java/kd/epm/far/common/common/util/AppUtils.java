package kd.epm.far.common.common.util;

import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public class AppUtils {

    private AppUtils() {
    }

    /** True for the disclosure (fidm) application, whose catalogs hold report templates. */
    public static boolean isFidmReport(String appId) {
        return ApplicationTypeEnum.FIDM.appnum.equalsIgnoreCase(appId);
    }
}
