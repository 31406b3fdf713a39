// Stand-in of the host platform: a tip (its content and type) shown on a control.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private LocaleString content;
    private String type;

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The tip as the view shows it: its content. */
    @Override
    public String toString() {
        return content == null ? "" : content.getLocaleValue();
    }
}
