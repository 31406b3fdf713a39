// Stand-in of the host platform: a label; its text goes to the page.
package kd.bos.form.control;

import kd.bos.form.control.events.ISuportClick;

public class Label extends Control implements ISuportClick {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        print("text " + key + ": " + text);
    }

    public void addTips(Object tips) {
        print("tips " + key + ": " + tips);
    }
}
