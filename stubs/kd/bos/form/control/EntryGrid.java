// Stand-in for the host platform: the grid of an entry: selected rows, and the bind-data, row-click and hyperlink listeners. Written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private int pageRows = 50;
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public int[] getSelectRows() { return selectRows.clone(); }
    public void selectRows(int row) { selectRows(new int[] {row}, row); }
    public void selectRows(int[] rows) { selectRows(rows, rows.length == 0 ? -1 : rows[0]); }
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        if (view != null && focusRow >= 0) view.getModel().setEntryCurrentRowIndex(key, focusRow);
    }
    public void clearEntryState() { selectRows = new int[0]; }

    public int getPageRow() { return pageRows; }
    public void setPageRows(int pageRows) { this.pageRows = pageRows; }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void addDataBindListener(EntryGridBindDataListener l) { if (!dataBindListeners.contains(l)) dataBindListeners.add(l); }
    public void addRowClickListener(RowClickEventListener l) { if (!rowClickListeners.contains(l)) rowClickListeners.add(l); }
    public void addHyperClickListener(HyperLinkClickListener l) { if (!hyperLinkListeners.contains(l)) hyperLinkListeners.add(l); }
    public List<EntryGridBindDataListener> getDataBindListeners() { return dataBindListeners; }
    public List<RowClickEventListener> getRowClickListeners() { return rowClickListeners; }
    public List<HyperLinkClickListener> getHyperLinkListeners() { return hyperLinkListeners; }
}
