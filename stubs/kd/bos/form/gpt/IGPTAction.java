// Stand-in of the host platform: an application's callback that the AI service invokes around a prompt ("Before", "After").
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String action, Map<String, String> params);
}
