// Stand-in for the host platform: hears clicks on entry grid rows. Written from this project's calls.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {}
}
