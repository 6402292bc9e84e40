// Stand-in for the host platform: an input made of rows held in a collection. Written from this project's calls.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.host.DataSets;

public class CollectionInput implements Input {
    private final RowMeta rowMeta;
    private final Collection<Object[]> rows;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    public DataSet read() {
        return DataSets.of(rowMeta, new ArrayList<>(rows));
    }
}
