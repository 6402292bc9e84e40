// Stand-in for the host platform: the entities' database tables that the registry declares (kind `table`): bills of entities on one table are read as one set, and rows that raw SQL writes to an entity's table are that entity's rows in the store. Written from this project's calls.
package kd.bos.host;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

/**
 * Registry lines {@code table <entity> <table>} (the entity's bills are the table's rows: {@code fid} is the id) and
 * {@code table <entity>.<entry> <table>} (the entry's rows: {@code fentryid} is the row id, {@code fid} the bill's id,
 * {@code fseq} the seq); any other column {@code f<field>} holds the field {@code <field>} (an id, or a reference where
 * {@code basedata <entity>[.<entry>].<field> <baseEntity>} declares the field). Entities declared on one table
 * are one set of bills for reads by id and filter. Raw SQL INSERT, UPDATE and DELETE on a declared table change the
 * stored bills (or entry rows) the same way; the store's own saves are not written back to the table.
 */
public final class Tables {
    private static volatile Map<String, List<String>> byTable; // table (lower case) -> keys "entity" / "entity.entry"
    private static volatile Map<String, String> byKey; // key -> table
    private static final Pattern WRITE = Pattern.compile("(?is)^\\s*(?:insert\\s+into|update|delete\\s+from)\\s+([\\w.]+)");

    private Tables() {}

    public interface Sql<T> { T run() throws SQLException; }

    private static void init() {
        if (byTable == null) load();
    }

    private static synchronized void load() {
        if (byTable != null) return;
        Map<String, List<String>> tables = new HashMap<>();
        Map<String, String> keys = new HashMap<>();
        Registry.all("table").forEach((key, names) -> {
            for (String t : names) {
                tables.computeIfAbsent(t.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(key);
                keys.put(key, t.toLowerCase(Locale.ROOT));
            }
        });
        byKey = keys;
        byTable = tables;
    }

    /** the table declared for "entity" or "entity.entry", or null */
    public static String tableOf(String key) {
        init();
        return byKey.get(key);
    }

    /** the entity followed by the other entities whose bills are declared on its table */
    public static List<String> sameTable(String entity) {
        init();
        String t = byKey.get(entity);
        if (t == null) return List.of(entity);
        List<String> out = new ArrayList<>(List.of(entity));
        for (String k : byTable.get(t)) if (!k.contains(".") && !k.equals(entity)) out.add(k);
        return out;
    }

    /** runs a write statement; when it writes a declared table, the rows it added, changed or removed are carried to the store */
    public static <T> T write(String sql, Sql<T> run) throws SQLException {
        init();
        Matcher m = WRITE.matcher(sql);
        List<String> keys = m.find() ? byTable.get(m.group(1).toLowerCase(Locale.ROOT)) : null;
        if (keys == null) return run.run();
        boolean entry = keys.get(0).contains(".");
        String idCol = entry ? "fentryid" : "fid";
        Map<Object, Map<String, Object>> before = rows(m.group(1), idCol);
        T result = run.run();
        Map<Object, Map<String, Object>> after = rows(m.group(1), idCol);
        if (before == null || after == null) return result;
        for (String key : entry ? keys : keys.subList(0, 1)) { // the bills of a table's entities are found through any of them
            for (Object id : before.keySet()) if (!after.containsKey(id)) remove(key, id);
            for (Map.Entry<Object, Map<String, Object>> e : after.entrySet()) {
                Map<String, Object> old = before.get(e.getKey());
                if (!e.getValue().equals(old)) apply(key, keys, e.getKey(), e.getValue(), old);
            }
        }
        return result;
    }

    /** the table's rows by id column (column names in lower case), or null when the table has no such column */
    private static Map<Object, Map<String, Object>> rows(String table, String idCol) throws SQLException {
        Map<Object, Map<String, Object>> out = new LinkedHashMap<>();
        try (Statement st = SqlDb.conn().createStatement(); ResultSet rs = st.executeQuery("select * from " + table)) {
            ResultSetMetaData md = rs.getMetaData();
            List<String> cols = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) cols.add(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
            if (!cols.contains(idCol)) return null;
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < cols.size(); i++) row.put(cols.get(i), rs.getObject(i + 1));
                if (row.get(idCol) != null) out.put(Store.key(row.get(idCol)), row);
            }
        }
        return out;
    }

    private static void remove(String key, Object id) {
        int dot = key.indexOf('.');
        if (dot < 0) { if (Store.find(key, id) != null) Store.delete(key, id); return; }
        String entity = key.substring(0, dot), entry = key.substring(dot + 1);
        for (DynamicObject bill : Store.all(entity)) {
            if (bill.get(entry) instanceof DynamicObjectCollection c && c.removeIf(r -> id.equals(Store.key(r.getPkValue())))) { Store.put(bill); return; }
        }
    }

    /** sets the row's new or changed columns on the stored bill or entry row (a new bill row makes a bill) */
    private static void apply(String key, List<String> keys, Object id, Map<String, Object> row, Map<String, Object> old) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            DynamicObject bill = Store.get(key, id);
            if (bill == null) {
                if (old != null) return; // a row the store never held
                Object entity = row.get("fbillentity"); // a new bill row: of the entity it names, else of the first declared
                bill = new DynamicObject(EntityMetadataCache.getDataEntityType(keys.contains(String.valueOf(entity)) ? String.valueOf(entity) : key));
                bill.set("id", id);
            }
            fill(bill, row, old, "fid", key);
            Store.put(bill);
            return;
        }
        String entity = key.substring(0, dot), entry = key.substring(dot + 1);
        DynamicObject bill = row.get("fid") == null ? null : Store.get(entity, row.get("fid"));
        if (bill == null) {
            for (DynamicObject b : Store.all(entity)) if (find(b, entry, id) != null) { bill = b; break; }
        }
        if (bill == null) return;
        DynamicObject r = find(bill, entry, id);
        if (r == null) { r = bill.getDynamicObjectCollection(entry).addNew(); r.set("id", id); }
        fill(r, row, old, "fentryid", key);
        Store.put(bill);
    }

    private static DynamicObject find(DynamicObject bill, String entry, Object id) {
        if (bill.get(entry) instanceof DynamicObjectCollection c) for (DynamicObject r : c) if (id.equals(Store.key(r.getPkValue()))) return r;
        return null;
    }

    /** a column's value set on its field; a field declared {@code basedata <key>.<field> <entity>} gets a reference to that entity
     *  (a declared name without '_' is the row's field that holds the entity, as an owner type does) */
    private static void fill(DynamicObject d, Map<String, Object> row, Map<String, Object> old, String idCol, String key) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String col = e.getKey();
            if (col.equals(idCol) || col.equals("fid") || old != null && Objects.equals(old.get(col), e.getValue())) continue;
            String name = col.equals("fseq") ? "seq" : col.startsWith("f") ? col.substring(1) : col;
            Object v = e.getValue();
            if (v instanceof java.time.LocalDateTime l) v = java.sql.Timestamp.valueOf(l);
            if (v instanceof java.util.Date t) v = new java.util.Date(t.getTime());
            if (name.equals("seq") && v instanceof Number n) v = n.intValue();
            String base = Registry.classes("basedata", key + "." + name).stream().findFirst().orElse(null);
            if (base != null && !base.contains("_")) {
                Object t = row.get("f" + base);
                base = t == null || t.toString().isBlank() ? null : t.toString().trim();
                if (base == null && v instanceof Number n && n.longValue() == 0) v = null; // no type, no reference
            }
            if (base != null) d.getDynamicObjectType().addProperty(new BasedataProp(name, base, null));
            if (d.getDynamicObjectType().getProperty(name) instanceof BasedataProp) d.set(name + "_id", v);
            else d.set(name, v);
        }
    }
}
