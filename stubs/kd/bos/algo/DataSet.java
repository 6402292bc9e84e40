// Stand-in for the host platform: an in-memory table of rows with relational operations. Written from this project's calls.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

/**
 * Iterating (for-each, hasNext/next) consumes rows; the other operations read the rows not yet consumed
 * and give a new DataSet.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean isEmpty();

    @Override
    void close();

    DataSet copy();

    DataSet filter(String expr);

    DataSet filter(String expr, Map<String, Object> params);

    DataSet where(String expr);

    /** Fields or expressions, each optionally with an alias ("a", "a b", "a as b", "qty * 2 as q", "0 as x"). */
    DataSet select(String... fields);

    DataSet addField(String expr, String alias);

    DataSet orderBy(String[] fields);

    DataSet union(DataSet... others);

    DataSet distinct();

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);
}
