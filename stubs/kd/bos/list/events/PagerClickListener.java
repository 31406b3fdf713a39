// Stand-in of the host platform: listener of list page changes.
package kd.bos.list.events;

import java.util.EventObject;

public interface PagerClickListener {
    void pagerClick(EventObject e);
}
