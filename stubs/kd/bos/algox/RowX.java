// Stand-in for the host platform: a writable row over an Object[] (read/set by field index). Written from this project's calls.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.DataSets;

public class RowX {
    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public void set(int i, Object value) { values[i] = value; }

    public String getString(int i) { return DataSets.toStr(values[i]); }

    public Integer getInteger(int i) { return DataSets.toInteger(values[i]); }

    public Long getLong(int i) { return DataSets.toLong(values[i]); }

    public BigDecimal getBigDecimal(int i) { return DataSets.toBigDecimal(values[i]); }

    public Boolean getBoolean(int i) { return DataSets.toBoolean(values[i]); }

    public Date getDate(int i) { return DataSets.toDate(values[i]); }
}
