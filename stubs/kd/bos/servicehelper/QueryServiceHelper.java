// Stand-in for the host platform: flat queries over the in-memory store. Written from this project's calls.
package kd.bos.servicehelper;

import java.util.*;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataSets;
import kd.bos.host.Store;
import kd.bos.host.Table;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from the in-memory Store rather than a database: query and queryDataSet share
 * the table built by Store.query, while exists and queryPrimaryKeys go through Store.select
 * instead.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) { return query(entity, select, filters, null, -1); }
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) { return query(entity, select, filters, orderBy, -1); }
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return Store.rows(entity, Store.query(entity, select, filters, orderBy, top));
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection c = query(entity, select, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) { return !Store.select(entity, filters, null, 1).isEmpty(); }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject d : Store.select(entity, filters, orderBy, top)) out.add(d.getPkValue());
        return out;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) { return queryDataSet(algoKey, entity, select, filters, orderBy, -1); }
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        Table t = Store.query(entity, select, filters, orderBy, top);
        return DataSets.of(t.names, t.rows);
    }
}
