// Stand-in of the host platform: calls to services of other clouds / apps. Only the services the
// stand-in knows answer: the AI prompt service echoes the input, the AI side bar is accepted, the
// debug service reports jar manifests from the class path. Others raise an error.
package kd.bos.servicehelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        String key = serviceName + "." + methodName;
        switch (key) {
            case "GaiPromptService.syncCall": {
                Map<String, Object> data = new HashMap<>();
                data.put("llmValue", params.length > 1 && params[1] != null ? params[1].toString() : "");
                Map<String, Object> result = new HashMap<>();
                result.put("status", true);
                result.put("data", data);
                return result;
            }
            case "GaiService.sideBarInit":
                System.out.println("ai side bar " + (params.length > 0 ? params[0] : ""));
                return null;
            default:
                throw new KDBizException("Service " + cloudId + "/" + appId + "/" + key + " is not available.");
        }
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        if ("DebugMetadataService.getJarInfo".equals(serviceName + "." + methodName)) {
            return jarInfo(String.valueOf(params[0]));
        }
        throw new KDBizException("Service " + appId + "/" + serviceName + "." + methodName + " is not available.");
    }

    /** The manifest of the first class-path jar whose name contains jarName, as "Key: value" pairs. */
    private static String jarInfo(String jarName) {
        for (String path : System.getProperty("java.class.path").split(System.getProperty("path.separator"))) {
            if (path.endsWith(".jar") && path.contains(jarName)) {
                try (JarFile jar = new JarFile(path)) {
                    Manifest mf = jar.getManifest();
                    StringBuilder sb = new StringBuilder();
                    if (mf != null) {
                        mf.getMainAttributes().forEach((k, v) -> sb.append(k).append(": ").append(v));
                    }
                    return sb.toString();
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
