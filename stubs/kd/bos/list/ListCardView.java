// Stand-in of the host platform: the card view of a list.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;

public class ListCardView extends Control implements ISuportClick {
    private String defaultView;

    public void setDefaultView(String defaultView) {
        this.defaultView = defaultView;
    }

    public String getDefaultView() {
        return defaultView;
    }
}
