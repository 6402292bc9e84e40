// Stand-in for the host platform: hears an entry grid binding its rows. Written from this project's calls.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent e);
}
