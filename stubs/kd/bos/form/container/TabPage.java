// Stand-in of the host platform: a page of a tab control.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    private LocaleString text;

    public void setText(LocaleString text) {
        this.text = text;
        print("text " + key + ": " + text);
    }

    public LocaleString getText() {
        return text;
    }
}
