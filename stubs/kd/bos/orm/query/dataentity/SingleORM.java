// Stand-in for the host platform: a raw SQL query (on the embedded database) giving rows as data entities keyed by column label. Written from this project's calls.
package kd.bos.orm.query.dataentity;

import java.sql.*;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.SqlDb;

public class SingleORM {
    public static DynamicObjectCollection query(Object route, String sql, SqlParameter[] params) {
        DynamicObjectType t = new DynamicObjectType("sql");
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        try (PreparedStatement ps = SqlDb.conn().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) ps.setObject(i + 1, params[i].getValue());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    DynamicObject d = new DynamicObject(t);
                    for (int i = 1; i <= md.getColumnCount(); i++) d.set(name(sql, md.getColumnLabel(i)), rs.getObject(i));
                    out.add(d);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " -- " + sql, e);
        }
        return out;
    }

    /** The column name as the SQL text writes it (the database gives it in lower case). */
    private static String name(String sql, String label) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(label) + "\\b",
                java.util.regex.Pattern.CASE_INSENSITIVE).matcher(sql);
        return m.find() ? m.group() : label;
    }
}
