// Stand-in of the host platform: a progress bar; while started, each tick asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        print("progress " + key + " started");
    }

    public void stop() {
        started = false;
        print("progress " + key + " stopped");
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
        print("progress " + key + ": " + percent + "%");
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        print("progress " + key + ": " + percent + "% " + text);
    }

    public int getPercent() {
        return percent;
    }

    /** One tick of the client timer. */
    public int tick() {
        ProgressEvent evt = new ProgressEvent(this);
        new ArrayList<>(listeners).forEach(l -> l.onProgress(evt));
        percent = evt.getProgress();
        return percent;
    }
}
