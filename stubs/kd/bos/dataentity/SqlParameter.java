// Stand-in for the host platform: one bound SQL parameter (name, java.sql.Types code, value). Written from this project's calls.
package kd.bos.dataentity;

public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;
    public SqlParameter(String name, int dbType, Object value) { this.name = name; this.dbType = dbType; this.value = value; }
    public SqlParameter(int dbType, Object value) { this(null, dbType, value); }
    public String getName() { return name; }
    public int getDbType() { return dbType; }
    public Object getValue() { return value; }
}
