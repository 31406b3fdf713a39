// Stand-in of the host platform: a custom (client script) control; data set on it goes to the client.
package kd.bos.ext.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        print("custom " + key + ": " + data);
        if (view instanceof FormView) {
            Map<String, Object> action = new LinkedHashMap<>();
            action.put("key", key);
            action.put("methodName", "setData");
            action.put("args", data);
            ((FormView) view).queueAction(action);
        }
    }

    public Object getData() {
        return data;
    }
}
