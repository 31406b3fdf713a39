// Stand-in of the host platform: the page that follows an import: its progress bar asks the plug-in for the
// progress on each tick; btnclose closes it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgresssListener;

public class ImportingPlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void initialize() {
        ProgressBar bar = getControl("progressbarap");
        if (bar != null) {
            bar.addProgressListener(this);
        }
        addClickListeners("btnclose");
    }

    @Override
    public void click(EventObject evt) {
        if ("btnclose".equals(((Control) evt.getSource()).getKey())) {
            getView().close();
        }
    }
}
