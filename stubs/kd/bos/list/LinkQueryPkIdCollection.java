// Stand-in for the host platform: the bill (and entry) pks a linked-query list shows. Written from this project's calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class LinkQueryPkIdCollection extends ArrayList<LinkQueryPkIdCollection.LinkQueryPkId> {
    public static class LinkQueryPkId {
        private final Object id;
        private final Object entryId;
        public LinkQueryPkId(Object id, Object entryId) { this.id = id; this.entryId = entryId; }
        public Object getId() { return id; }
        @Override public String toString() { return entryId == null ? String.valueOf(id) : id + "/" + entryId; }
    }

    public void addLinkQueryPkId(Object id) { add(new LinkQueryPkId(id, null)); }

    public Set<Object> getIds() {
        Set<Object> ids = new LinkedHashSet<>();
        for (LinkQueryPkId p : this) ids.add(p.getId());
        return ids;
    }

    public QFilter toQFilter() { return toQFilter("id"); }
    /** an "in" filter on the pks; null when there are none */
    public QFilter toQFilter(String pkName) { return isEmpty() ? null : new QFilter(pkName, "in", new java.util.ArrayList<>(getIds())); }
}
