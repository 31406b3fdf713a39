// Stand-in of the host platform: sent after the user picked in an F7 list.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private final Object selected;

    public AfterF7SelectEvent(Object source, Object selected) {
        super(source);
        this.selected = selected;
    }

    public Object getSelected() {
        return selected;
    }
}
