/*
 * Stand-in for the host platform: the one H2 database behind every DBRoute. The runner points it
 * at a file database (--db DIR); tests use the default in-memory one. On first open the tables of
 * the metadata files are created, and columns the files added since are added, then their indexes
 * and views.
 */
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public final class Database {

    private static String url = "jdbc:h2:mem:perm;MODE=Regular;DB_CLOSE_DELAY=-1";
    private static volatile boolean ready;

    private Database() {
    }

    /** Points the stand-in at the H2 file database in the folder. */
    public static synchronized void useDirectory(String dir) {
        url = "jdbc:h2:file:" + new java.io.File(dir, "perm").getAbsolutePath() + ";DB_CLOSE_DELAY=-1";
        ready = false;
    }

    /** The JDBC url of the database, its tables created. */
    public static String url() {
        try {
            open().close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return url;
    }

    public static Connection open() throws SQLException {
        if (!ready) {
            createSchema();
        }
        return DriverManager.getConnection(url, "sa", "");
    }

    private static synchronized void createSchema() throws SQLException {
        if (ready) {
            return;
        }
        try (Connection connection = DriverManager.getConnection(url, "sa", "");
             Statement st = connection.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS t_host_id_seq START WITH 1000000000");
            for (Map.Entry<String, Map<String, String>> table : Metadata.TABLES.entrySet()) {
                if (Metadata.VIEWS.containsKey(table.getKey())) {
                    continue;
                }
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.getKey()).append(" (");
                String sep = "";
                for (Map.Entry<String, String> column : table.getValue().entrySet()) {
                    sql.append(sep).append(column.getKey()).append(' ').append(columnType(table.getKey(), column));
                    sep = ", ";
                }
                st.execute(sql.append(')').toString());
                for (Map.Entry<String, String> column : table.getValue().entrySet()) {
                    st.execute("ALTER TABLE " + table.getKey() + " ADD COLUMN IF NOT EXISTS " + column.getKey() + ' '
                            + columnType(table.getKey(), column));
                }
            }
            for (Map.Entry<String, String[]> index : Metadata.INDEXES.entrySet()) {
                st.execute("CREATE INDEX IF NOT EXISTS " + index.getKey() + " ON " + index.getValue()[0] + " ("
                        + index.getValue()[1] + ")");
            }
            for (Map.Entry<String, String> view : Metadata.VIEWS.entrySet()) {
                st.execute("CREATE OR REPLACE VIEW " + view.getKey() + " AS " + view.getValue());
            }
        }
        ready = true;
    }

    private static String columnType(String table, Map.Entry<String, String> column) {
        String literal = Metadata.DEFAULTS.get(table + "." + column.getKey());
        return Metadata.sqlType(column.getValue()) + (literal == null ? "" : " DEFAULT " + literal);
    }
}
