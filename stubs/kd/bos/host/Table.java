// Stand-in for the host platform: a flat query result (column names and rows) passed between the store and its readers. Written from this project's calls.
package kd.bos.host;

import java.util.List;

public class Table {
    public String[] names;
    public List<Object[]> rows;
    /** per column: the entity a reference column's id points to, else null */
    public String[] refs;

    public Table(String[] names, List<Object[]> rows) { this.names = names; this.rows = rows; this.refs = new String[names.length]; }
}
