// Stand-in of the host platform: a custom (client script) control; data set on it goes to the client.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        print("custom " + key + ": " + data);
    }

    public Object getData() {
        return data;
    }
}
