// Stand-in for the host platform: hears a tab page being selected. Written from this project's calls.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent event);
}
