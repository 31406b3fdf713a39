// Stand-in of the host platform: a container (flex panel) of controls; may fold and be clicked.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;

public class Container extends Control implements ISuportClick {
    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        print("panel " + key + (collapse ? " folded" : " unfolded"));
    }

    public boolean isCollapse() {
        return collapse;
    }
}
