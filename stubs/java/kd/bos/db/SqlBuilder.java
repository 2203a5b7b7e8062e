/*
 * Stand-in for the host platform: SQL text with its bound parameters.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    public SqlBuilder appendIn(String fieldExpr, Object[] values) {
        return appendIn(fieldExpr, values == null ? Collections.emptyList() : Arrays.asList(values));
    }

    public SqlBuilder appendIn(String fieldExpr, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            sql.append(fieldExpr).append(" in (null)");
            return this;
        }
        sql.append(fieldExpr).append(" in (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(')');
        params.addAll(values);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
