// Stand-in for the host platform: the filter panel of a list being set up (its scheme columns). Written from this project's calls.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> schemeFilterColumns) { this.schemeFilterColumns = schemeFilterColumns; }

    public List<FilterColumn> getSchemeFilterColumns() { return schemeFilterColumns; }
}
