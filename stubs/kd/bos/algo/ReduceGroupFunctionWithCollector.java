// Stand-in for the host platform: a user function run over each group's rows, giving rows to a collector. Written from this project's calls.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterator<Row> iterator, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
