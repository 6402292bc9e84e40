// Stand-in for the host platform: a tab container; keeps its tab-select listeners. Written from this project's calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener l) { if (!listeners.contains(l)) listeners.add(l); }

    /** a user selecting a tab page */
    public void select(String tabKey) {
        for (TabSelectListener l : new ArrayList<>(listeners)) l.tabSelected(new TabSelectEvent(this, tabKey));
    }
}
