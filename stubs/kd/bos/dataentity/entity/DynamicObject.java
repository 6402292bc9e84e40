// Stand-in for the host platform: a schemaless data entity (property name -> value) with its entity type. Written from this project's calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.*;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Keeps values by name in an insertion-ordered map and learns its type's properties from the
 * values set. Reading an unknown name gives null and setting one adds a property, where the
 * platform's object throws for a name its type lacks. A dotted name or a name ending in _id is
 * resolved through held references and the host store.
 */
public class DynamicObject implements java.io.Serializable {
    private DynamicObjectType type;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState(this);

    public DynamicObject() { this(new DynamicObjectType("")); }
    public DynamicObject(DynamicObjectType type) { this.type = type == null ? new DynamicObjectType("") : type; }

    public DynamicObjectType getDataEntityType() { return type; }
    public DynamicObjectType getDynamicObjectType() { return type; }
    public Object getParent() { return parent; }
    public void setParent(Object parent) { this.parent = parent; }
    public DataEntityState getDataEntityState() { return state; }
    /** the values this object holds itself (host glue) */
    public Map<String, Object> valueMap() { return values; }

    public boolean containsProperty(String name) { return values.containsKey(name) || type.getProperty(name) != null; }

    public Object getPkValue() { return get("id"); }

    public Object get(String name) {
        if (values.containsKey(name)) return values.get(name);
        DynamicProperty p = type.getProperty(name);
        if (p instanceof EntryProp || p instanceof MulBasedataProp) return getDynamicObjectCollection(name);
        if (p != null) return p.isDeclared() ? p.defaultValue() : null;
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObjectCollection c) return c.isEmpty() ? null : c.get(0).get(rest);
            DynamicObject ref = head instanceof DynamicObject d ? d : getDynamicObject(name.substring(0, dot));
            return ref == null ? null : resolveRef(ref, rest).get(rest);
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject d) return d.getPkValue();
            if (ref != null) return ref;
        }
        return null;
    }

    /** a reference that does not hold the key is read from the store when the store holds that object */
    private static DynamicObject resolveRef(DynamicObject ref, String path) {
        String first = path.split("\\.")[0];
        if (ref.values.containsKey(first) || ref.getPkValue() == null) return ref;
        DynamicObject stored = kd.bos.host.Store.find(ref.getDataEntityType().getName(), ref.getPkValue());
        return stored == null ? ref : stored;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && !values.containsKey(name)) {
            String base = name.substring(0, name.length() - 3);
            String entity = type.getProperty(base) instanceof BasedataProp b ? b.getBaseEntityId()
                    : values.get(base) instanceof DynamicObject d ? d.getDataEntityType().getName() : null;
            if (entity != null) {
                boolean empty = value == null || value instanceof Number n && n.longValue() == 0 || "".equals(value);
                values.put(base, empty ? null : ref(entity, value));
                state.dirty(base);
                return;
            }
        }
        if (value == null && type.getProperty(name) instanceof MulBasedataProp m) value = new MulBasedataDynamicObjectCollection(m.getItemType(), this); // a cleared multi-select field holds no rows
        DynamicProperty p = type.learn(name, value);
        Object v = value == null ? null : p.convert(value);
        if (v instanceof DynamicObjectCollection c && c.getParent() == null) c.setParent(this);
        values.put(name, v);
        state.dirty(name);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) return "";
        if (v instanceof DynamicObject d) return String.valueOf(d.getPkValue());
        if (v instanceof ILocaleString l) return l.getLocaleValue();
        return v.toString();
    }

    public long getLong(String name) { return toLong(get(name)); }
    public int getInt(String name) { return (int) toLong(get(name)); }
    public BigDecimal getBigDecimal(String name) { return toDecimal(get(name)); }
    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Date d) return d;
        if (v instanceof Number n) return new Date(n.longValue());
        if (v instanceof String s && !s.isEmpty()) return com.alibaba.fastjson.util.TypeUtils.castToDate(s);
        return null;
    }
    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean b) return b;
        if (v instanceof Number n) return n.doubleValue() != 0;
        if (v instanceof String s) return s.equals("1") || s.equalsIgnoreCase("true");
        return false;
    }
    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString l) return l;
        return v == null ? new LocaleString() : new LocaleString(v.toString());
    }

    /** a held reference; an id held in a basedata property is resolved from the store */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) return (DynamicObject) v;
        if (v instanceof DynamicObjectCollection) return null;
        if (v instanceof Number n && n.longValue() == 0 || "".equals(v)) return null;
        DynamicProperty p = type.getProperty(name);
        String entity = p instanceof BasedataProp b ? b.getBaseEntityId() : name;
        return ref(entity, v);
    }

    /** the stored object of an entity with that id, or a bare reference holding the id */
    private static DynamicObject ref(String entity, Object id) {
        DynamicObject stored = kd.bos.host.Store.find(entity, id);
        if (stored != null) return stored;
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.set("id", id);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection c) return c;
        if (v == null && name.indexOf('.') > 0) {
            Object o = get(name);
            if (o instanceof DynamicObjectCollection c) return c;
        }
        DynamicProperty p = type.getProperty(name);
        DynamicObjectCollection c;
        if (p instanceof MulBasedataProp m) c = new MulBasedataDynamicObjectCollection(m.getItemType(), this);
        else c = new DynamicObjectCollection(p instanceof EntryProp e ? e.getItemType() : type.entryType(name), this);
        values.put(name, c);
        return c;
    }

    static long toLong(Object v) {
        if (v == null) return 0L;
        if (v instanceof Number n) return n.longValue();
        if (v instanceof DynamicObject d) return toLong(d.getPkValue());
        if (v instanceof Boolean b) return b ? 1 : 0;
        if (v instanceof Date d) return d.getTime();
        String s = v.toString().trim();
        if (s.isEmpty()) return 0L;
        return new BigDecimal(s).longValue();
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null) return BigDecimal.ZERO;
        if (v instanceof BigDecimal b) return b;
        if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
        if (v instanceof Number n) return BigDecimal.valueOf(n.longValue());
        if (v instanceof DynamicObject d) return toDecimal(d.getPkValue());
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    @Override public String toString() { return type.getName() + values; }
}
