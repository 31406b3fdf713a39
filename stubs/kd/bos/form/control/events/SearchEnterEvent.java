// Stand-in of the host platform: enter pressed in a search box.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {
    private final String text;
    private final java.util.List<java.util.Map<String, Object>> searchFields = new java.util.ArrayList<>();

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
        if (text != null && !text.isEmpty()) {
            // the search box searches number and name for the text typed
            java.util.Map<String, Object> field = new java.util.HashMap<>();
            field.put("fieldName", new java.util.ArrayList<>(java.util.List.of("number", "name")));
            field.put("value", new java.util.ArrayList<>(java.util.List.of(text)));
            searchFields.add(field);
        }
    }

    public String getText() {
        return text;
    }

    public java.util.List<java.util.Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
