// Stand-in for the host platform: reads a JDBC result set into a value. Written from this project's calls.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
