// Stand-in for the host platform: an entity type (header or entry) with its field map and entries. Written from this project's calls.
package kd.bos.entity;

import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) { super(name); }

    /** this type and every entry type below it, by name */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> out = new LinkedHashMap<>();
        collect(this, out);
        return out;
    }
    private static void collect(DynamicObjectType t, Map<String, EntityType> out) {
        if (t instanceof EntityType e) out.put(t.getName(), e);
        for (IDataEntityProperty p : t.getProperties()) if (p instanceof EntryProp ep) collect(ep.getItemType(), out);
    }

    /** the fields (non-entry properties) of this type, by name */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> out = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) if (!(p instanceof EntryProp)) out.put(p.getName(), p);
        return out;
    }

    /** the fields of this type and of all its entries, by name */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> out = new LinkedHashMap<>();
        for (EntityType e : getAllEntities().values()) e.getFields().forEach(out::putIfAbsent);
        return out;
    }

}
