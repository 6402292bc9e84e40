// Stand-in for the host platform: the link table of an entity's header or entry, with a stable id derived from its names. Written from this project's calls.
package kd.bos.entity.botp.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TableDefine {
    private static final Map<Long, TableDefine> BY_ID = new ConcurrentHashMap<>();

    private final Long tableId;
    private final String entityNumber;
    private final String entityKey;

    private TableDefine(Long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    /** The table of {@code entityKey} (an entry name, or the entity number itself for the header). */
    public static TableDefine of(String entityNumber, String entityKey) {
        String key = entityKey == null || entityKey.isEmpty() || entityKey.equals("billhead") ? entityNumber : entityKey;
        long id = (entityNumber + "#" + key).hashCode() & 0x7fffffffL;
        return BY_ID.computeIfAbsent(id, k -> new TableDefine(k, entityNumber, key));
    }

    /** A table met before (through {@link #of}), else the header or an entry of an entity the store holds; or null. */
    public static TableDefine byId(Object tableId) {
        if (tableId == null) return null;
        Long id;
        try {
            id = Long.valueOf(tableId.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
        TableDefine t = BY_ID.get(id);
        if (t != null) return t;
        for (String entity : kd.bos.host.Store.entities()) {
            if (of(entity, entity).tableId.equals(id)) return BY_ID.get(id);
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperties()) {
                if (p instanceof kd.bos.entity.property.EntryProp && of(entity, p.getName()).tableId.equals(id)) return BY_ID.get(id);
            }
        }
        return null;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The entry name, or the entity number for the header table. */
    public String getEntityKey() {
        return entityKey;
    }

    public boolean isMain() {
        return entityKey.equals(entityNumber);
    }

    @Override
    public String toString() {
        return entityNumber + "." + entityKey + "#" + tableId;
    }
}
