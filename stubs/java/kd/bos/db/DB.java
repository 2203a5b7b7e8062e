/*
 * Stand-in for the host platform: raw SQL on a database route, on the stand-in's H2 database.
 * Inside a TX scope the statements run on its connection, otherwise each call commits by itself.
 * A trailing ';' of the given SQL is stripped. Ids come from one database sequence.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;

import kd.bos.db.tx.TX;
import kd.bos.host.Database;
import kd.bos.host.ListDataSet;

public class DB {

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private static <T> T withConnection(Work<T> work) {
        Connection current = TX.current();
        try {
            if (current != null) {
                return work.run(current);
            }
            try (Connection connection = Database.open()) {
                return work.run(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    static String clean(String sql) {
        String text = sql.trim();
        return text.endsWith(";") ? text.substring(0, text.length() - 1) : text;
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        int count = ps.getParameterMetaData().getParameterCount();
        for (int i = 0; i < params.length && i < count; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof Timestamp)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            } else if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            }
            ps.setObject(i + 1, value);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(clean(sql))) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    Object value = rs.getObject(i + 1);
                    row[i] = value instanceof java.sql.Clob ? rs.getString(i + 1) : value;
                }
                rows.add(row);
            }
            return new ListDataSet(columns, rows);
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, (Object[]) null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(clean(sql))) {
                bind(ps, params);
                return ps.execute();
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(clean(sql))) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(clean(sql))) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static long genLongId(String tableName) {
        return genLongIds(tableName, 1)[0];
    }

    public static long[] genLongIds(String tableName, int count) {
        return withConnection(connection -> {
            long[] ids = new long[count];
            try (PreparedStatement ps = connection.prepareStatement("SELECT NEXT VALUE FOR t_host_id_seq")) {
                for (int i = 0; i < count; i++) {
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        ids[i] = rs.getLong(1);
                    }
                }
            }
            return ids;
        });
    }

    public static String[] genStringIds(String tableName, int count) {
        long[] ids = genLongIds(tableName, count);
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = Long.toString(ids[i]);
        }
        return result;
    }
}
