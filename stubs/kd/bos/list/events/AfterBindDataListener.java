// Stand-in of the host platform: listener of a list having shown its rows.
package kd.bos.list.events;

import java.util.EventObject;

public interface AfterBindDataListener {
    void afterBindData(EventObject e);
}
