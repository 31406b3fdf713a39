// Stand-in of the host platform: calls to services of other clouds / apps. Only the services the
// stand-in knows answer: the AI prompt service answers from the request (prompt row of gai_prompt,
// input and variables), the AI side bar is shown on its root page, the debug service reports jar
// manifests from the class path. Others raise an error.
package kd.bos.servicehelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        String key = serviceName + "." + methodName;
        switch (key) {
            case "GaiPromptService.syncCall":
                return promptCall(params[0], params[1], (Map<?, ?>) params[2]);
            case "GaiService.sideBarInit":
                FormRuntime.print(FormRuntime.page(String.valueOf(params[0])), "ai side bar: " + params[1]);
                return null;
            default:
                throw new KDBizException("Service " + cloudId + "/" + appId + "/" + key + " is not available.");
        }
    }

    /** The reply of a prompt: "number: input k=v ..." for a known gai_prompt id, else status false. */
    private static Map<String, Object> promptCall(Object promptId, Object input, Map<?, ?> variables) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject prompt = Store.find("gai_prompt", promptId);
        if (prompt == null) {
            result.put("status", false);
            result.put("errMsg", "Prompt " + promptId + " does not exist.");
            return result;
        }
        StringBuilder reply = new StringBuilder(prompt.getString("number")).append(":");
        if (input != null) {
            reply.append(' ').append(input);
        }
        new TreeMap<>(variables).forEach((k, v) -> reply.append(' ').append(k).append('=').append(v));
        Map<String, Object> data = new HashMap<>();
        data.put("llmValue", reply.toString());
        result.put("status", true);
        result.put("data", data);
        return result;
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
