// Stand-in for the host platform: hears the ticks of a running progress bar. Written from this project's calls.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
