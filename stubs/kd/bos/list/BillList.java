// Stand-in for the host platform: the grid of a list form (its selected rows). Written from this project's calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private IListView list() { return (IListView) view; }

    public ListSelectedRowCollection getSelectedRows() { return list().getSelectedRows(); }
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = list().getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }
    public String getEntityId() { return list().getBillFormId(); }
}
