// Stand-in for the host platform: one bound SQL parameter (its value; the name and java.sql.Types code are not needed to bind it). Written from this project's calls.
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;
    public SqlParameter(String name, int dbType, Object value) { this.value = value; }
    public Object getValue() { return value; }
}
