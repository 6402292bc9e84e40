// Stand-in for the host platform: a dynamic entity type; its properties are learned from the values its objects hold. Written from this project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.*;
import kd.bos.dataentity.entity.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.*;

/**
 * Each type starts with only a declared id property and adds or replaces properties as objects set
 * values, picking the property class from the value's Java type. The platform's types instead come
 * from entity metadata and do not grow from data.
 */
public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    protected String name;
    protected DynamicObjectType parent;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) { this.name = name; PKFieldProp id = new PKFieldProp("id"); id.setDeclared(true); addProperty(id); }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public DynamicObjectType getParent() { return parent; }
    public void setParent(DynamicObjectType parent) { this.parent = parent; }
    public LocaleString getDisplayName() { return new LocaleString(name); }
    /** the table the registry declares for this entity or entry (kind `table`), else "t_" + name */
    public String getAlias() { String t = kd.bos.host.Tables.tableOf(parent == null ? name : parent.getName() + "." + name); return t != null ? t : "t_" + name; }
    /** the app part of the (main) entity name, e.g. "im" for "im_x" */
    public String getDBRouteKey() { DynamicObjectType t = this; while (t.getParent() != null) t = t.getParent(); int i = t.getName().indexOf('_'); return i > 0 ? t.getName().substring(0, i) : t.getName(); }
    public DataEntityPropertyCollection getProperties() { return properties; }

    public DynamicProperty getProperty(String name) {
        for (IDataEntityProperty p : properties) if (p.getName().equals(name)) return (DynamicProperty) p;
        return null;
    }

    /** a property of this type or, for an undotted name, of its entries; a dotted name walks entries and references */
    public IDataEntityProperty findProperty(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = getProperty(name.substring(0, dot));
            DynamicObjectType next = head instanceof EntryProp e ? e.getItemType()
                    : head instanceof BasedataProp b ? (DynamicObjectType) b.getComplexType(null) : null;
            return next == null ? null : next.findProperty(name.substring(dot + 1));
        }
        DynamicProperty p = getProperty(name);
        if (p != null) return p;
        for (IDataEntityProperty q : properties) {
            if (q instanceof EntryProp e) { IDataEntityProperty f = e.getItemType().findProperty(name); if (f != null) return f; }
        }
        return null;
    }

    public synchronized void addProperty(DynamicProperty p) {
        p.setParent(this);
        for (int i = 0; i < properties.size(); i++) if (properties.get(i).getName().equals(p.getName())) { properties.set(i, p); return; }
        properties.add(p);
    }

    /** the entry type named after a collection property of this type (made, with its EntryProp, on first use) */
    public synchronized DynamicObjectType entryType(String prop) {
        DynamicProperty p = getProperty(prop);
        if (p instanceof EntryProp e) return e.getItemType();
        EntryType t = new EntryType(prop);
        t.setParent(this);
        addProperty(new EntryProp(prop, t));
        return t;
    }

    /** the property that holds `name`, made or made more specific from the value being set */
    public synchronized DynamicProperty learn(String name, Object v) {
        DynamicProperty p = getProperty(name);
        if (p != null && !better(p, v)) return p;
        if (v == null && p != null) return p;
        DynamicProperty q = make(name, v);
        if (q != null) { q.setDeclared(p != null && p.isDeclared()); addProperty(q); }
        return q == null ? p : q;
    }

    private static boolean better(DynamicProperty p, Object v) {
        if (v == null) return false;
        if (p.getClass() == FieldProp.class) return true;
        if (p instanceof IntegerProp) return v instanceof Long || v instanceof BigDecimal || v instanceof Double || v instanceof Float;
        if (p instanceof EntryProp || p instanceof MulBasedataProp) return !(v instanceof DynamicObjectCollection);
        return false;
    }

    private DynamicProperty make(String name, Object v) {
        if (name.indexOf('.') > 0 && v == null) return null;
        if (name.equals("id")) return new PKFieldProp(name);
        if (v instanceof MulBasedataDynamicObjectCollection c) return new MulBasedataProp(name, c.getDynamicObjectType());
        if (v instanceof DynamicObjectCollection c) {
            DynamicObjectType t = c.getDynamicObjectType();
            if (t.getName().isEmpty()) { t.setName(name); }
            if (!(t instanceof EntryType) && c.isEmpty()) { EntryType e = new EntryType(name); e.setParent(this); t = e; c.setDynamicObjectType(e); }
            return new EntryProp(name, t);
        }
        if (v instanceof DynamicObject d) return new BasedataProp(name, d.getDynamicObjectType().getName(), d.getPkValue());
        if (v instanceof Long) return new LongProp(name);
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return new IntegerProp(name);
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float || v instanceof java.math.BigInteger) return new DecimalProp(name);
        if (v instanceof Boolean) return new BooleanProp(name);
        if (v instanceof Date) return new DateTimeProp(name);
        if (v instanceof String) return new TextProp(name);
        return new FieldProp(name);
    }

    @Override public String toString() { return name; }
}
