// Stand-in of the host platform: the licence service. This environment holds no licence, so every
// check is refused.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    private static final String NO_LICENCE = "No licence is installed in this environment.";

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(Boolean.FALSE, NO_LICENCE + " User " + userId + " is not in licence group " + groupId + ".");
    }

    public static LicenseCheckResult checkLicenseModules(String appId) {
        return new LicenseCheckResult(Boolean.FALSE, NO_LICENCE + " App " + appId + " is not licensed.");
    }
}
