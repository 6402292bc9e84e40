// Stand-in for the host platform: assigns primary keys (header and entry rows) from the id counter. Written from this project's calls.
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.host.Store;

public class SequenceReader {
    public SequenceReader(DBRoute route) {}
    public void autoSetPrimaryKey(Object[] dataEntities, IDataEntityType type) {
        for (Object o : dataEntities) if (o instanceof DynamicObject d) Store.assignIds(d);
    }
    public void autoSetPrimaryKey(java.util.List<?> dataEntities, IDataEntityType type) { autoSetPrimaryKey(dataEntities.toArray(), type); }
}
