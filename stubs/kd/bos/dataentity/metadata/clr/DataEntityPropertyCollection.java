// Stand-in for the host platform: the ordered property list of an entity type. Written from this project's calls.
package kd.bos.dataentity.metadata.clr;

import java.util.concurrent.CopyOnWriteArrayList;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends CopyOnWriteArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public boolean containsKey(String name) { return get(name) != null; }
}
