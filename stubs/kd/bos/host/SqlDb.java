// Stand-in for the host platform: the embedded in-memory H2 database behind kd.bos.db.DB. Written from this project's calls.
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/** One shared in-memory database for every DB route; unquoted names are kept in lower case. */
public final class SqlDb {
    private static final String URL = "jdbc:h2:mem:hostdb;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static Connection conn;

    private SqlDb() {}

    public static synchronized Connection conn() {
        try {
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection(URL, "sa", "");
                systemViews(conn);
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops everything: the scenario creates the tables it needs. */
    public static synchronized void reset() {
        try (Statement st = conn().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            systemViews(conn);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's catalogue view of user tables (KSQL_USERTABLES.KSQL_TABNAME). */
    private static void systemViews(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("CREATE VIEW IF NOT EXISTS ksql_usertables AS SELECT LOWER(table_name) AS ksql_tabname "
                    + "FROM information_schema.tables WHERE table_schema = 'public' AND table_type = 'BASE TABLE'");
        }
    }
}
