// Stand-in of the host platform: listener of a list's filter request.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
