// Stand-in for the host platform: builds the filter of a field's lookup list (its core filter). Written from this project's calls.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final QFilter qFilter;

    public FilterBuilder(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** the built filter; null when the field has no core filter */
    public QFilter getQFilter() { return qFilter; }
}
