// Stand-in for the host platform: change tracking of a data entity (properties set since it was loaded). Written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements java.io.Serializable {
    private final DynamicObject owner;
    private final Set<String> dirty = new LinkedHashSet<>();
    private boolean fromDatabase;

    DataEntityState(DynamicObject owner) { this.owner = owner; }

    void dirty(String name) { dirty.add(name); }
    public List<IDataEntityProperty> GetDirtyProperties() {
        List<IDataEntityProperty> out = new ArrayList<>();
        for (String n : dirty) { IDataEntityProperty p = owner.getDataEntityType().getProperty(n); if (p != null) out.add(p); }
        return out;
    }
    public void setDirty(boolean d) { if (!d) dirty.clear(); }
    public boolean getFromDatabase() { return fromDatabase; }
    public void setFromDatabase(boolean b) { fromDatabase = b; }
}
