// Stand-in for the host platform: removes data entities from the in-memory store. Written from this project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject d : Store.select(entity, filters, null, -1)) { Store.delete(entity, d.getPkValue()); n++; }
        return n;
    }
}
