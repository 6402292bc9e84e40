// Stand-in for the host platform: the in-memory data store (entity name -> id -> data entity) and its query engine. Written from this project's calls.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(100000L);
    private Store() {}

    // ---- ids ----
    public static long nextId() { return SEQ.getAndIncrement(); }

    /** the store key of an id: numbers (and numeric texts) as Long, other texts as they are */
    public static Object key(Object id) {
        if (id instanceof DynamicObject d) id = d.getPkValue();
        if (id instanceof Number n) return n.longValue();
        if (id instanceof String s && s.trim().matches("-?\\d+")) return Long.parseLong(s.trim());
        return id;
    }

    private static boolean emptyId(Object id) { return id == null || id instanceof Number n && n.longValue() == 0 || "".equals(id) || "0".equals(id); }

    /** gives the object and its entry rows ids where they have none */
    public static void assignIds(DynamicObject d) {
        Object id = d.getPkValue();
        if (emptyId(id)) d.set("id", nextId());
        else if (id instanceof Number n) SEQ.accumulateAndGet(n.longValue() + 1, Math::max);
        for (Object v : new ArrayList<>(d.valueMap().values())) {
            if (v instanceof DynamicObjectCollection c && !(c instanceof MulBasedataDynamicObjectCollection)) for (DynamicObject row : c) assignIds(row);
        }
    }

    // ---- storage ----
    public static void put(DynamicObject d) {
        assignIds(d);
        DynamicObject c = copy(d);
        c.getDataEntityState().setFromDatabase(true);
        d.getDataEntityState().setFromDatabase(true);
        d.getDataEntityState().setDirty(false);
        DATA.computeIfAbsent(d.getDataEntityType().getName(), k -> Collections.synchronizedMap(new LinkedHashMap<>())).put(key(d.getPkValue()), c);
    }

    /** a copy of the stored object, or null */
    public static DynamicObject get(String entity, Object id) {
        DynamicObject d = find(entity, id);
        return d == null ? null : copy(d);
    }

    /** the stored object itself (read only), or null; bills of the entities declared on the entity's table count (Tables) */
    public static DynamicObject find(String entity, Object id) {
        if (id == null) return null;
        for (String e : Tables.sameTable(entity)) {
            Map<Object, DynamicObject> m = DATA.get(e);
            DynamicObject d = m == null ? null : m.get(key(id));
            if (d != null) return d;
        }
        return null;
    }

    /** copies of all stored objects of an entity, in the order stored */
    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : stored(entity)) out.add(copy(d));
        return out;
    }

    private static List<DynamicObject> stored(String entity) {
        Map<Object, DynamicObject> m = DATA.get(entity);
        if (m == null) return new ArrayList<>();
        synchronized (m) { return new ArrayList<>(m.values()); }
    }

    public static Set<String> entities() { return new TreeSet<>(DATA.keySet()); }
    public static void delete(String entity, Object id) { for (String e : Tables.sameTable(entity)) { Map<Object, DynamicObject> m = DATA.get(e); if (m != null) m.remove(key(id)); } }
    public static void clear() { DATA.clear(); }

    /** A new scenario: nothing stored, and new ids numbered from the start again. */
    public static void reset() {
        clear();
        SEQ.set(100000L);
    }

    /** deep copy: entry rows are copied, references are shared */
    public static DynamicObject copy(DynamicObject d) {
        DynamicObject c = new DynamicObject(d.getDynamicObjectType());
        c.setParent(d.getParent());
        for (Map.Entry<String, Object> e : d.valueMap().entrySet()) c.valueMap().put(e.getKey(), copyValue(e.getValue(), c));
        c.getDataEntityState().setFromDatabase(d.getDataEntityState().getFromDatabase());
        return c;
    }

    private static Object copyValue(Object v, DynamicObject owner) {
        if (v instanceof DynamicObjectCollection src) {
            DynamicObjectCollection dst = src instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), owner)
                    : new DynamicObjectCollection(src.getDynamicObjectType(), owner);
            for (DynamicObject row : src) dst.add(copy(row));
            return dst;
        }
        if (v instanceof OrmLocaleValue l) { OrmLocaleValue o = new OrmLocaleValue(); o.putAll(l); return o; }
        if (v instanceof LocaleString l) return LocaleString.fromMap(l);
        if (v instanceof Date d) return new Date(d.getTime());
        return v;
    }

    // ---- JSON ----
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}(:\\d{2})?)?");
    private static final Pattern LANG = Pattern.compile("[a-z]{2}_[A-Z]{2}|GLang");

    /** loads `{entity: [bill, ...], ...}` into the store, in the order given */
    public static void load(JSONObject data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray a) { for (Object o : a) put(fromJson(e.getKey(), (JSONObject) o)); }
            else if (v instanceof JSONObject o) put(fromJson(e.getKey(), o));
        }
    }

    /** an entity object from JSON: nested objects are references ({"_mul": [refs]} a multi-select basedata field, {"_ref": entity} an empty one) (or the stored object when "_entity" names a stored one),
     *  arrays are entries, {"zh_CN": ..} texts are multi-language values, "yyyy-MM-dd[ HH:mm[:ss]]" texts are dates;
     *  whole numbers are Long under keys ending in "id", Integer for "seq" (and {"_int": n}), else BigDecimal */
    public static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(json.getString("_entity") != null ? json.getString("_entity") : entity));
        fill(d, json);
        return d;
    }

    private static void fill(DynamicObject d, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("_")) continue;
            Object v = e.getValue();
            if (v instanceof JSONObject j && j.size() == 1 && j.get("_mul") instanceof JSONArray refs) {
                d.set(k, mul(k, refs));
                continue;
            }
            if (v instanceof JSONObject j && j.size() == 1 && j.get("_ref") instanceof String base) {
                // {"_ref": entity}: an empty basedata field of that entity
                d.getDynamicObjectType().addProperty(new kd.bos.entity.property.BasedataProp(k, base, null));
                d.set(k, null);
                continue;
            }
            if (v instanceof JSONArray a) {
                if (!a.isEmpty() && !(a.get(0) instanceof JSONObject)) { d.set(k, new ArrayList<>(a)); continue; }
                DynamicObjectCollection c = d.getDynamicObjectCollection(k);
                for (Object o : a) fill(c.addNew(), (JSONObject) o);
            } else d.set(k, value(k, v));
        }
        for (String k : json.keySet()) if (d.getDynamicObjectType().getProperty(k) != null) d.getDynamicObjectType().getProperty(k).setDeclared(true); // the data's fields are the entity's
        d.getDataEntityState().setDirty(false);
    }

    /** {"_mul": [refs]}: a multi-select basedata field's value, one row with "fbasedataid" per reference */
    public static MulBasedataDynamicObjectCollection mul(String field, JSONArray refs) {
        MulBasedataDynamicObjectCollection c = new MulBasedataDynamicObjectCollection(new DynamicObjectType(field), null);
        for (Object ref : refs) {
            DynamicObject row = c.addNew();
            Object r = value("fbasedataid", ref);
            row.set("fbasedataid", r);
            if (r instanceof DynamicObject rd) row.set("fbasedataid_id", rd.getPkValue());
        }
        return c;
    }

    private static Object value(String k, Object v) {
        if (v instanceof JSONObject j) {
            if (!j.isEmpty() && j.keySet().stream().allMatch(x -> LANG.matcher(x).matches())) {
                OrmLocaleValue l = new OrmLocaleValue();
                j.forEach((a, b) -> l.put(a, String.valueOf(b)));
                return l;
            }
            if (j.size() == 1 && j.containsKey("_int")) return j.getInteger("_int"); // an integer field's value
            String ent = j.getString("_entity");
            if (ent != null && j.get("id") != null) { DynamicObject s = find(ent, j.get("id")); if (s != null) return s; }
            return fromJson(ent != null ? ent : k, j);
        }
        if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) {
            String lk = k.toLowerCase(Locale.ROOT);
            if (lk.endsWith("id")) return ((Number) v).longValue();
            if (lk.equals("seq")) return ((Number) v).intValue();
            return new BigDecimal(v.toString());
        }
        if (v instanceof String s && DATE.matcher(s).matches()) return com.alibaba.fastjson.util.TypeUtils.castToDate(s);
        return v;
    }

    // ---- query ----
    record Field(String path, String alias) {}

    public static List<Field> parseSelect(String select) {
        List<Field> out = new ArrayList<>();
        if (select == null) return out;
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) continue;
            Matcher m = Pattern.compile("(?i)^(\\S+)\\s+(?:as\\s+)?(\\S+)$").matcher(s);
            out.add(m.matches() ? new Field(m.group(1), m.group(2)) : new Field(s, s));
        }
        return out;
    }

    /** collection (entry) prefixes a path goes through, outermost first, read from the entity type */
    static List<String> collections(DynamicObjectType t, String path) {
        List<String> out = new ArrayList<>();
        String[] segs = path.split("\\.");
        String prefix = "";
        for (int i = 0; i < segs.length && t != null; i++) {
            prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
            DynamicProperty p = t.getProperty(segs[i]);
            if (i == segs.length - 1 && !(p instanceof EntryProp)) break;
            if (p instanceof EntryProp e) { out.add(prefix); t = e.getItemType(); }
            else if (p instanceof MulBasedataProp m) { out.add(prefix); t = m.getItemType(); }
            else break;
        }
        return out;
    }

    /** one context per combination of the rows of the given entries: collection prefix -> row ("" -> the object) */
    static List<Map<String, DynamicObject>> contexts(DynamicObject bill, List<String> colls) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        Map<String, DynamicObject> root = new HashMap<>();
        root.put("", bill);
        ctxs.add(root);
        for (String c : colls) {
            String parent = "";
            for (String o : colls) if (c.startsWith(o + ".") && o.length() > parent.length()) parent = o;
            String rel = parent.isEmpty() ? c : c.substring(parent.length() + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                DynamicObject row = ctx.get(parent);
                Object v = row == null ? null : row.get(rel);
                List<DynamicObject> rows = v instanceof DynamicObjectCollection dc ? dc : List.of();
                if (rows.isEmpty()) { Map<String, DynamicObject> n = new HashMap<>(ctx); n.put(c, null); next.add(n); }
                for (DynamicObject r : rows) { Map<String, DynamicObject> n = new HashMap<>(ctx); n.put(c, r); next.add(n); }
            }
            ctxs = next;
        }
        return ctxs;
    }

    /** the value at a path in a context */
    static Object resolve(Map<String, DynamicObject> ctx, String path) {
        if (ctx.containsKey(path)) { DynamicObject r = ctx.get(path); return r == null ? null : r.getPkValue(); }
        String best = "";
        for (String c : ctx.keySet()) if (path.startsWith(c + ".") && c.length() > best.length()) best = c;
        DynamicObject row = ctx.get(best);
        if (row == null) return null;
        return row.get(best.isEmpty() ? path : path.substring(best.length() + 1));
    }

    private static List<String> sortedColls(DynamicObjectType t, Collection<String> paths) {
        Set<String> set = new LinkedHashSet<>();
        for (String p : paths) set.addAll(collections(t, p));
        List<String> out = new ArrayList<>(set);
        out.sort(Comparator.comparingInt(s -> s.split("\\.").length));
        return out;
    }

    private static boolean pass(QFilter[] filters, Function<String, Object> vars) {
        if (filters != null) for (QFilter f : filters) if (f != null && !f.test(vars)) return false;
        return true;
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> out = new ArrayList<>();
        if (filters != null) for (QFilter f : filters) if (f != null) f.paths(out);
        return out;
    }

    /** the stored objects (not copies) of an entity (and of those declared on its table) for which some combination of entry rows passes all filters */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (String e : Tables.sameTable(entity)) {
            List<String> colls = sortedColls(EntityMetadataCache.getDataEntityType(e), filterPaths(filters));
            for (DynamicObject bill : stored(e)) {
                for (Map<String, DynamicObject> ctx : contexts(bill, colls)) if (pass(filters, p -> resolve(ctx, p))) { out.add(bill); break; }
            }
        }
        List<Object[]> order = parseOrder(orderBy);
        if (!order.isEmpty()) out.sort((a, b) -> compareBy(order, p -> a.get(p), p -> b.get(p)));
        return top > 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    private static List<Object[]> parseOrder(String orderBy) {
        List<Object[]> out = new ArrayList<>();
        if (orderBy == null) return out;
        for (String s : orderBy.split(",")) {
            String[] w = s.trim().split("\\s+");
            if (!w[0].isEmpty()) out.add(new Object[] {w[0], w.length > 1 && w[1].equalsIgnoreCase("desc")});
        }
        return out;
    }

    private static int compareBy(List<Object[]> order, Function<String, Object> a, Function<String, Object> b) {
        for (Object[] o : order) {
            int c = QFilter.compare(a.apply((String) o[0]), b.apply((String) o[0]));
            if (c != 0) return (Boolean) o[1] ? -c : c;
        }
        return 0;
    }

    /** a flat query: one row per combination of the entry rows the selected paths go through */
    public static Table query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType t = EntityMetadataCache.getDataEntityType(entity);
        List<Field> fields = parseSelect(selectFields);
        if (fields.size() == 1 && fields.get(0).path().equals("*")) {
            fields = new ArrayList<>();
            for (IDataEntityProperty p : t.getProperties()) if (!(p instanceof EntryProp)) fields.add(new Field(p.getName(), p.getName()));
        }
        List<String> selPaths = new ArrayList<>();
        for (Field f : fields) selPaths.add(f.path());
        List<Object[]> order = parseOrder(orderBy);
        List<String> all = new ArrayList<>(selPaths);
        all.addAll(filterPaths(filters));
        for (Object[] o : order) all.add((String) o[0]);
        Set<String> selColls = new HashSet<>(sortedColls(t, selPaths));

        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) names[i] = fields.get(i).alias();
        Table table = new Table(names, new ArrayList<>());
        for (int i = 0; i < names.length; i++) {
            IDataEntityProperty p = t.findProperty(fields.get(i).path());
            if (p instanceof BasedataProp b) table.refs[i] = b.getBaseEntityId();
        }
        List<Map<String, DynamicObject>> hits = new ArrayList<>();
        Set<List<Object>> seen = new HashSet<>();
        for (String e : Tables.sameTable(entity)) { // bills of the entities declared on its table too, each read with its own type
            List<String> colls = sortedColls(EntityMetadataCache.getDataEntityType(e), all);
            Set<String> sel = e.equals(entity) ? selColls : new HashSet<>(sortedColls(EntityMetadataCache.getDataEntityType(e), selPaths));
            for (DynamicObject bill : stored(e)) {
                for (Map<String, DynamicObject> ctx : contexts(bill, colls)) {
                    if (!pass(filters, p -> resolve(ctx, p))) continue;
                    List<Object> k = new ArrayList<>();
                    k.add(System.identityHashCode(bill));
                    for (String c : colls) if (sel.contains(c)) k.add(System.identityHashCode(ctx.get(c)));
                    if (seen.add(k)) hits.add(ctx);
                }
            }
        }
        if (!order.isEmpty()) {
            List<Field> fs = fields;
            hits.sort((a, b) -> compareBy(order, p -> orderValue(fs, a, p), p -> orderValue(fs, b, p)));
        }
        for (Map<String, DynamicObject> ctx : hits) {
            if (top > 0 && table.rows.size() >= top) break;
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < row.length; i++) {
                Object v = resolve(ctx, fields.get(i).path());
                if (v instanceof DynamicObject d) { v = d.getPkValue(); if (table.refs[i] == null) table.refs[i] = d.getDataEntityType().getName(); }
                else if (v instanceof DynamicObjectCollection) v = null;
                else if (v instanceof ILocaleString l) v = l.getLocaleValue();
                if (v == null && table.refs[i] != null) v = 0L;
                row[i] = v;
            }
            table.rows.add(row);
        }
        return table;
    }

    private static Object orderValue(List<Field> fields, Map<String, DynamicObject> ctx, String name) {
        for (Field f : fields) if (f.alias().equalsIgnoreCase(name)) return resolve(ctx, f.path());
        return resolve(ctx, name);
    }

    /** a query's rows as flat data entities keyed by alias (dots kept); reference columns resolve to their entity */
    public static DynamicObjectCollection rows(String entity, Table table) {
        DynamicObjectType t = new DynamicObjectType(entity);
        for (int i = 0; i < table.names.length; i++) {
            if (table.refs[i] != null) t.addProperty(new BasedataProp(table.names[i], table.refs[i], null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        for (Object[] r : table.rows) {
            DynamicObject d = new DynamicObject(t);
            for (int i = 0; i < r.length; i++) d.set(table.names[i], r[i]);
            d.getDataEntityState().setDirty(false);
            out.add(d);
        }
        return out;
    }

}
