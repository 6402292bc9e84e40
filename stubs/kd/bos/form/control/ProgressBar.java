// Stand-in for the host platform: a progress bar; keeps its progress listeners, which the host ticks while it runs. Written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.host.Journal;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private boolean running;

    public void addProgressListener(ProgresssListener l) { if (!listeners.contains(l)) listeners.add(l); }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        // Here the percent and text only go to the journal, whereas the platform's progress bar
        // shows them on the user's page.
        Journal.add("progress", key + ": " + percent + "%" + (text == null ? "" : " " + text));
    }
    public void start() { running = true; }
    public void run(boolean run) { running = run; }

    /** one tick of the running bar: asks the listeners for progress and shows it */
    public ProgressEvent tick() {
        ProgressEvent e = new ProgressEvent(this);
        e.setProgress(percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) l.onProgress(e);
        setPercent(e.getProgress(), e.getText());
        if (e.getProgress() >= 100) running = false;
        return e;
    }
}
