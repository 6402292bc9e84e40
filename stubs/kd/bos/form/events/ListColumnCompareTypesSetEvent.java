// Stand-in for the host platform: a list column's filter being set up (field key and its combo items). Written from this project's calls.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ListColumnCompareTypesSetEvent extends EventObject {
    private final String listFieldKey;
    private List<ValueMapItem> comboItems;

    public ListColumnCompareTypesSetEvent(Object source, String listFieldKey, List<ValueMapItem> comboItems) {
        super(source);
        this.listFieldKey = listFieldKey;
        this.comboItems = comboItems;
    }

    public String getListFieldKey() { return listFieldKey; }
    public List<ValueMapItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ValueMapItem> items) { comboItems = items == null ? new ArrayList<>() : items; }
}
