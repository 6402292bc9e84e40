// Stand-in for the host platform: bills and their entry rows indexed by entity key (main entity or entry name). Written from this project's calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    /** Indexes the bills under {@code mainKey} and each entry row under its collection's name. */
    public static ExtendedDataEntitySet of(String mainKey, DynamicObject[] bills) {
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (int i = 0; i < bills.length; i++) {
            set.add(mainKey, new ExtendedDataEntity(bills[i], i, 0));
            for (Map.Entry<String, Object> v : bills[i].valueMap().entrySet()) {
                if (!(v.getValue() instanceof DynamicObjectCollection rows) || rows instanceof MulBasedataDynamicObjectCollection) continue;
                for (int r = 0; r < rows.size(); r++) set.add(v.getKey(), new ExtendedDataEntity(rows.get(r), i, r, bills[i]));
            }
        }
        return set;
    }

    public void add(String entityKey, ExtendedDataEntity entity) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey, List.of()).toArray(new ExtendedDataEntity[0]);
    }
}
