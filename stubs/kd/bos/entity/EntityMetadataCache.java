// Stand-in for the host platform: entity types by entity name (one learned type per entity). Written from this project's calls.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity == null ? "" : entity, BillEntityType::new);
    }
    /** the link table of an entity's header (key = entity name) or entry */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entity, String entryKey) { return kd.bos.entity.botp.runtime.TableDefine.of(entity, entryKey); }
    public static kd.bos.entity.botp.runtime.TableDefine loadMainTableDefine(String entity) { return kd.bos.entity.botp.runtime.TableDefine.of(entity, entity); }
    public static void clear() { TYPES.clear(); }
}
