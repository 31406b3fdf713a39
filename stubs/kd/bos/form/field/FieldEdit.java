// Stand-in of the host platform: the edit control of a field of the data model.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private LocaleString caption;
    private boolean mustInput;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
        print("caption " + key + ": " + caption);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** Shows or hides the field's edit; fieldKey names a part of it, "" the whole edit. */
    public void setVisible(String fieldKey, boolean visible) {
        setVisible(visible);
    }
}
