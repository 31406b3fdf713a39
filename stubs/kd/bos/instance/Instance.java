// Stand-in of the host platform: the running service node; its app name is the far.appName setting (default "far").
package kd.bos.instance;

public class Instance {

    public static String getAppName() {
        return System.getProperty("far.appName", "far");
    }
}
