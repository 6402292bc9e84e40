// Stand-in for the host platform: runs SQL as written on the embedded H2 database. Written from this project's calls.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.host.DataSets;
import kd.bos.host.SqlDb;

public class DB {
    private DB() {}

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[names.length];
                for (int i = 0; i < names.length; i++) r[i] = value(rs.getObject(i + 1));
                rows.add(r);
            }
            return DataSets.of(names, rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    /**
     * The route argument is ignored in this stub, and every statement runs on the single embedded
     * H2 connection, unlike the platform's DB, which sends it to the database that the route
     * names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return kd.bos.host.Tables.write(sql, ps::execute);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        try (PreparedStatement ps = prepare(sql.getSQL(), sql.getParams())) {
            return kd.bos.host.Tables.write(sql.getSQL(), ps::executeUpdate);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = SqlDb.conn().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return kd.bos.host.Tables.write(sql, ps::executeBatch);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    /** New ids from the host's id counter. */
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = kd.bos.id.ID.genLongId();
        return ids;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = SqlDb.conn().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) return;
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof kd.bos.dataentity.entity.DynamicObject d) p = d.getPkValue();
            if (p instanceof Date d && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Timestamp)) p = new java.sql.Timestamp(d.getTime());
            if (p instanceof Enum<?> e) p = e.toString();
            ps.setObject(i + 1, p);
        }
    }

    private static Object value(Object v) throws SQLException {
        if (v instanceof java.sql.Clob c) return c.getSubString(1, (int) c.length());
        if (v instanceof java.time.LocalDateTime l) return java.sql.Timestamp.valueOf(l);
        if (v instanceof java.time.LocalDate l) return java.sql.Date.valueOf(l);
        if (v instanceof java.time.OffsetDateTime o) return java.sql.Timestamp.from(o.toInstant());
        return v;
    }
}
