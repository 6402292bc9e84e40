// Stand-in for the host platform: one row of a DataSet, read by field index or name. Written from this project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.DataSets;

public interface Row {
    Object get(int index);

    Object get(String field);

    default String getString(String field) { return DataSets.toStr(get(field)); }

    default Integer getInteger(String field) { return DataSets.toInteger(get(field)); }

    default Long getLong(String field) { return DataSets.toLong(get(field)); }

    default BigDecimal getBigDecimal(String field) { return DataSets.toBigDecimal(get(field)); }

    default Boolean getBoolean(String field) { return DataSets.toBoolean(get(field)); }

    default Date getDate(String field) { return DataSets.toDate(get(field)); }
}
