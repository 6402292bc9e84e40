// Stand-in for the host platform: the filters a list is opened with. Written from this project's calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public ListFilterParameter() {}
    public ListFilterParameter(QFilter filter, String orderBy) { this.filter = filter; this.orderBy = orderBy; }
    public ListFilterParameter(List<QFilter> qFilters, String orderBy) { setQFilters(qFilters); this.orderBy = orderBy; }

    public QFilter getFilter() { return filter; }
    public void setFilter(QFilter filter) { this.filter = filter; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters); }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }

    /** every filter set, the single one first */
    public List<QFilter> all() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) all.add(filter);
        all.addAll(qFilters);
        return all;
    }
}
