// Stand-in for the host platform: the filters a list is opened with. Written from this project's calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setFilter(QFilter filter) { this.filter = filter; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters); }

    /** every filter set, the single one first */
    public List<QFilter> all() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) all.add(filter);
        all.addAll(qFilters);
        return all;
    }
}
