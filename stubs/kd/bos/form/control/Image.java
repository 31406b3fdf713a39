// Stand-in of the host platform: an image; may take uploads.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.UploadListener;

public class Image extends Control implements ISuportClick {
    protected final List<UploadListener> uploadListeners = new ArrayList<>();
    private String url;

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        print("image " + key + ": " + url);
    }
}
