// Stand-in for the host platform: loads whole data entities (copies) from the in-memory store. Written from this project's calls.
package kd.bos.servicehelper;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) { return new DynamicObject(EntityMetadataCache.getDataEntityType(entity)); }

    // ---- by primary keys ----
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) { DynamicObject d = Store.get(type.getName(), pk); if (d != null) out.add(d); }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) { return Store.get(entity, pk); }
    /**
     * The select list is ignored, so the whole stored object comes back, whereas the platform
     * loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String select) { return Store.get(entity, pk); }
    public static DynamicObject loadSingleFromCache(Object pk, String entity) { return Store.get(entity, pk); }
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) { return Store.get(entity, pk); }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object pk : pks) { DynamicObject d = Store.get(entity, pk); if (d != null) out.put(d.getPkValue(), d); }
        return out;
    }

    // ---- by filters ----
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) { return load(entity, select, filters, null, -1); }
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) { return load(entity, select, filters, orderBy, -1); }
    /**
     * Here too the select list is ignored and every stored field is copied in, whereas the
     * platform fills only the selected ones.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : Store.select(entity, filters, orderBy, top)) out.add(Store.copy(d));
        return out.toArray(new DynamicObject[0]);
    }
    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] r = load(entity, select, filters, null, 1);
        return r.length == 0 ? null : r[0];
    }
    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) { return loadSingle(entity, select, filters); }
    public static DynamicObject loadSingle(String entity, QFilter[] filters) { return loadSingle(entity, null, filters); }
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) { return loadSingle(entity, null, filters); }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) { return loadFromCache(entity, null, filters, null); }
    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) { return loadFromCache(entity, select, filters, null); }
    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject d : load(entity, select, filters, orderBy, -1)) out.put(d.getPkValue(), d);
        return out;
    }

    /** fills the references the objects hold (ids or bare references) with the stored objects */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object o : dataEntities) if (o instanceof DynamicObject d) fillRefs(d);
    }

    private static void fillRefs(DynamicObject d) {
        for (Map.Entry<String, Object> e : new ArrayList<>(d.valueMap().entrySet())) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection c) { for (DynamicObject row : c) fillRefs(row); continue; }
            IDataEntityProperty p = d.getDynamicObjectType().getProperty(e.getKey());
            if (!(p instanceof BasedataProp b) || v == null) continue;
            DynamicObject stored = v instanceof DynamicObject r ? Store.find(r.getDataEntityType().getName(), r.getPkValue()) : Store.find(b.getBaseEntityId(), v);
            if (stored != null && stored != v) d.valueMap().put(e.getKey(), stored);
        }
    }
}
