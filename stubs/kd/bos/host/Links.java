// Stand-in for the host platform: reads and writes the source links bills hold ("<entry>_lk" rows, "billhead_lk"). Written from this project's calls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A link row sits in collection {@code <entry>_lk} of a target entry row (or {@code billhead_lk} of the bill) and holds
 * {@code <lk>_stableid} (the source table, see TableDefine), {@code <lk>_sbillid} (source bill id) and {@code <lk>_sid}
 * (source row id: entry id, or bill id for the header).
 */
public final class Links {
    public static final String HEAD = "billhead";

    private Links() {}

    /** One link: the target row (entry key and row; the bill for the header) and the source it points to. */
    public record Link(String entryKey, DynamicObject row, Long stableId, Long sbillId, Long sid) {}

    public static List<Link> of(DynamicObject bill) {
        List<Link> out = new ArrayList<>();
        read(HEAD, bill, out);
        for (Map.Entry<String, Object> v : new ArrayList<>(bill.valueMap().entrySet())) {
            if (!(v.getValue() instanceof DynamicObjectCollection rows) || v.getKey().endsWith("_lk")) continue;
            for (DynamicObject r : rows) read(v.getKey(), r, out);
        }
        return out;
    }

    private static void read(String entryKey, DynamicObject row, List<Link> out) {
        String lk = entryKey + "_lk";
        if (!(row.valueMap().get(lk) instanceof DynamicObjectCollection links)) return;
        for (DynamicObject l : links) {
            Long table = id(l.get(lk + "_stableid")), bill = id(l.get(lk + "_sbillid")), sid = id(l.get(lk + "_sid"));
            if (table != null && bill != null) out.add(new Link(entryKey, row, table, bill, sid == null ? bill : sid));
        }
    }

    public static void add(DynamicObject row, String entryKey, Long stableId, Object sbillId, Object sid) {
        String lk = entryKey + "_lk";
        DynamicObject l = row.getDynamicObjectCollection(lk).addNew();
        l.set("id", kd.bos.id.ID.genLongId());
        l.set(lk + "_stableid", stableId);
        l.set(lk + "_sbillid", id(sbillId));
        l.set(lk + "_sid", id(sid));
    }

    public static Long id(Object v) {
        if (v == null) return null;
        if (v instanceof DynamicObject d) return id(d.getPkValue());
        if (v instanceof Number n) return n.longValue();
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        try {
            return new java.math.BigDecimal(s).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
