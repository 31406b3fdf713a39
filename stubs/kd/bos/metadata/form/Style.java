// Stand-in of the host platform: layout style of a control built at run time (its margin).
package kd.bos.metadata.form;

import java.io.Serializable;

public class Style implements Serializable {
    private static final long serialVersionUID = 1L;

    private Margin margin;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
