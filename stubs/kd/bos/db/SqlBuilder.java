// Stand-in for the host platform: builds a SQL text with its bound parameters. Written from this project's calls.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        if (args != null) params.addAll(Arrays.asList(args));
        return this;
    }

    /** Appends {@code field IN (?, ?, ...)} with the values bound (no values matches nothing). */
    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values == null ? new Object[0] : values.toArray());
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" IN (");
        if (values == null || values.length == 0) {
            sql.append("NULL");
        } else {
            for (int i = 0; i < values.length; i++) sql.append(i == 0 ? "?" : ",?");
            params.addAll(Arrays.asList(values));
        }
        sql.append(") ");
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
