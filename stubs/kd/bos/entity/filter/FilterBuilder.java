// Stand-in for the host platform: builds the filter of a field's lookup list (its core filter). Written from this project's calls.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final String entityId;
    private final QFilter qFilter;

    public FilterBuilder(String entityId, QFilter qFilter) {
        this.entityId = entityId;
        this.qFilter = qFilter;
    }

    public String getEntityId() { return entityId; }
    /** the built filter; null when the field has no core filter */
    public QFilter getQFilter() { return qFilter; }
}
