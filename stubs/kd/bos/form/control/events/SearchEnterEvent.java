// Stand-in of the host platform: enter pressed in a search box.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {
    private final String text;
    private final java.util.List<java.util.Map<String, Object>> searchFields = new java.util.ArrayList<>();

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public java.util.List<java.util.Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
