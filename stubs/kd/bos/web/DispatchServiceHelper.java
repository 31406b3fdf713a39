// Stand-in of the host platform: calls a platform service of an app, answered like kd.bos.servicehelper.DispatchServiceHelper.
package kd.bos.web;

public class DispatchServiceHelper {

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSServiceByAppId(appId, serviceName, methodName, params);
    }
}
