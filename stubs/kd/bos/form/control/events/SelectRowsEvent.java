// Stand-in of the host platform: a change of the selected rows of a grid.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SelectRowsEvent extends EventObject {
    private final java.util.List<Integer> newRows;
    private final java.util.List<Integer> oldRows;

    public SelectRowsEvent(Object source, java.util.List<Integer> newRows, java.util.List<Integer> oldRows) {
        super(source);
        this.newRows = newRows;
        this.oldRows = oldRows;
    }

    public java.util.List<Integer> getNewRows() {
        return newRows;
    }

    public java.util.List<Integer> getOldRows() {
        return oldRows;
    }
}
