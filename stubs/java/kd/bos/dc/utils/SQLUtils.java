/*
 * Stand-in for the host platform: JDBC clean-up.
 */
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class SQLUtils {

    public static void cleanup(ResultSet rs, Statement statement, Connection connection) {
        for (AutoCloseable closeable : new AutoCloseable[]{rs, statement, connection}) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception ignored) {
                    // nothing more to release
                }
            }
        }
    }
}
