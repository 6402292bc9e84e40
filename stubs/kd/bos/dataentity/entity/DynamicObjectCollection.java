// Stand-in for the host platform: an entry (row collection) of a data entity; rows know their parent. Written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.*;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An ArrayList whose add and set calls give each added row the collection's parent. A collection
 * made without a type takes its first row's type, or an empty-named type while it is empty.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {}
    public DynamicObjectCollection(DynamicObjectType type, Object parent) { this.type = type; this.parent = parent; }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null) type = isEmpty() ? new DynamicObjectType("") : get(0).getDynamicObjectType();
        return type;
    }
    public void setDynamicObjectType(DynamicObjectType type) { this.type = type; }
    public Object getParent() { return parent; }
    public void setParent(Object parent) { this.parent = parent; for (DynamicObject d : this) d.setParent(parent); }

    /** a new row of this entry's type, appended */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }

    private DynamicObject adopt(DynamicObject d) {
        if (d != null && parent != null) d.setParent(parent);
        return d;
    }
    @Override public boolean add(DynamicObject d) { return super.add(adopt(d)); }
    @Override public void add(int i, DynamicObject d) { super.add(i, adopt(d)); }
    @Override public DynamicObject set(int i, DynamicObject d) { return super.set(i, adopt(d)); }
    @Override public boolean addAll(Collection<? extends DynamicObject> c) { for (DynamicObject d : c) add(d); return !c.isEmpty(); }
    @Override public boolean addAll(int i, Collection<? extends DynamicObject> c) { for (DynamicObject d : c) add(i++, d); return !c.isEmpty(); }
    public int getRowCount() { return size(); }
}
