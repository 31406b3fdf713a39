// Stand-in of the host platform: listener of grid selection changes.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
