package kd.bos.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The tests' view of the in-memory database: tables emptied before a test, and the first column
 * of a query's rows.
 */
public final class TestDb {

    private TestDb() {
    }

    public static void clear(String... tables) {
        for (String table : tables) {
            DB.execute(DBRoute.basedata, "delete from " + table);
        }
    }

    public static List<String> rows(String sql) {
        return DB.query(DBRoute.basedata, sql, rs -> {
            List<String> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        });
    }
}
