// Stand-in of the host platform: context and permission settings read from system properties.
package kd.bos.standin;

public final class Settings {

    private Settings() {
    }

    public static long userId() {
        return Long.parseLong(System.getProperty("far.userId", "1"));
    }

    public static String userName() {
        return System.getProperty("far.userName", "admin");
    }

    public static long orgId() {
        return Long.parseLong(System.getProperty("far.orgId", "100000"));
    }

    public static String lang() {
        return System.getProperty("far.lang", "zh_CN");
    }

    public static String appId() {
        return System.getProperty("far.appId", "fidm");
    }

    /** True unless far.allPerm is set to false: the current user then has all rights. */
    public static boolean allPerm() {
        return !"false".equalsIgnoreCase(System.getProperty("far.allPerm", "true"));
    }
}
