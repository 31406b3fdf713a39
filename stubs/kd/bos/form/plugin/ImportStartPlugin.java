// Stand-in of the host platform: the start page of an import: the uploaded file's url goes into "filepath",
// btnresetfile clears it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {

    @Override
    public void upload(UploadEvent evt) {
        if (evt.getUrls() != null && evt.getUrls().length > 0) {
            getModel().setValue("filepath", String.valueOf(evt.getUrls()[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        if ("btnresetfile".equals(((Control) evt.getSource()).getKey())) {
            getModel().setValue("filepath", null);
        }
    }
}
