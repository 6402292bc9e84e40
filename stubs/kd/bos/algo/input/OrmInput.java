// Stand-in for the host platform: an input made of an entity query on the store (select fields + filters). Written from this project's calls.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.host.DataSets;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    /** Queries the store; constant or computed select items ("0 as x", "'A' as y") are evaluated here. */
    @Override
    public DataSet read() {
        DataSet ds = DataSets.query(entityName, selectFields, filters, null, -1);
        if (rowMeta == null) return ds;
        List<Object[]> rows = new ArrayList<>();
        String[] names = rowMeta.getFieldNames();
        for (kd.bos.algo.Row r : ds) {
            Object[] vals = new Object[names.length];
            for (int i = 0; i < names.length; i++) vals[i] = r.get(names[i]);
            rows.add(vals);
        }
        return DataSets.of(rowMeta, rows);
    }
}
