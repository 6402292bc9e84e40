// Stand-in for the host platform: the rows selected in a list. Written from this project's calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public ListSelectedRowCollection() {}
    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) { super(rows); }

    public Object[] getPrimaryKeyValues() {
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow r : this) ids.add(r.getPrimaryKeyValue());
        return ids.toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow r : this) if (r.getEntryPrimaryKeyValue() != null) ids.add(r.getEntryPrimaryKeyValue());
        return ids.toArray();
    }
}
