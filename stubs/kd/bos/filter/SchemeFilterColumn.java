// Stand-in for the host platform: a filter-scheme column of a list with its combo items. Written from this project's calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class SchemeFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public SchemeFilterColumn(String fieldName, List<ComboItem> comboItems) {
        super(fieldName);
        setComboItems(comboItems);
    }

    public List<ComboItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ComboItem> items) { comboItems = items == null ? new ArrayList<>() : items; }
}
