// Stand-in for the host platform: the object-relational access over the in-memory store. Written from this project's calls.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataSets;
import kd.bos.host.Store;
import kd.bos.host.Table;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Unlike the platform's ORM, which works on the database, every query here runs over the in-memory
 * Store, and the algoKey and genLongIds entity arguments are ignored.
 */
public class ORM {
    private static final ORM INSTANCE = new ORM();
    public static ORM create() { return INSTANCE; }

    public DynamicObject newDynamicObject(String entity) { return BusinessDataServiceHelper.newDynamicObject(entity); }
    public long[] genLongIds(String entity, int count) { return ID.genLongIds(count); }
    public boolean exists(String entity, QFilter[] filters) { return !Store.select(entity, filters, null, 1).isEmpty(); }
    public DynamicObjectCollection query(String entity, String select, QFilter[] filters) { return query(entity, select, filters, null); }
    public DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Store.rows(entity, Store.query(entity, select, filters, orderBy, -1));
    }
    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters) { return queryDataSet(algoKey, entity, select, filters, null, -1); }
    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        Table t = Store.query(entity, select, filters, orderBy, top);
        return DataSets.of(t.names, t.rows);
    }
}
