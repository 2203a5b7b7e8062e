/*
 * Stand-in for the host platform: the DataSet of the stand-in, rows held in a list.
 */
package kd.bos.host;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;

public class ListDataSet implements DataSet {

    private final List<String> columns;
    private final Map<String, Integer> index = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<Object[]> rows;
    private int cursor;

    public ListDataSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
        for (int i = columns.size() - 1; i >= 0; i--) {
            index.put(columns.get(i), i);
        }
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    private static ListDataSet of(DataSet dataSet) {
        return (ListDataSet) dataSet;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ListRow(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, of(other), type);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows.subList(cursor, rows.size()));
        ListDataSet second = of(other);
        for (Object[] row : second.rows.subList(second.cursor, second.rows.size())) {
            Object[] copy = new Object[columns.size()];
            for (int i = 0; i < copy.length; i++) {
                Integer at = second.index.get(columns.get(i));
                copy[i] = at == null ? row[i < row.length ? i : 0] : row[at];
            }
            all.add(copy);
        }
        return new ListDataSet(columns, all);
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(columns, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows.subList(cursor, rows.size())) {
            if (seen.add(Arrays.asList(row))) {
                result.add(row);
            }
        }
        return new ListDataSet(columns, result);
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    /**
     * Only moves the cursor past the last row, so the set then reads as empty and later copy,
     * union or distinct calls see no rows; nothing is released, unlike the platform's close, which
     * frees the data set.
     */
    @Override
    public void close() {
        cursor = rows.size();
    }

    /** The rows of left joined with those of right on equal keys; "x as alias" renames a column. */
    public static DataSet join(ListDataSet left, ListDataSet right, JoinType type, List<String[]> keys,
                               String[] leftFields, String[] rightFields) {
        List<String> names = new ArrayList<>();
        List<Integer> picks = new ArrayList<>();
        for (String field : leftFields) {
            // a field the left side lacks is taken from the right side (select with one list)
            String column = field.trim().split("\\s+")[0];
            if (!left.index.containsKey(column) && right.index.containsKey(column)) {
                pick(right, field, left.columns.size(), names, picks);
            } else {
                pick(left, field, 0, names, picks);
            }
        }
        for (String field : rightFields) {
            pick(right, field, left.columns.size(), names, picks);
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] l : left.rows.subList(left.cursor, left.rows.size())) {
            boolean matched = false;
            for (Object[] r : right.rows.subList(right.cursor, right.rows.size())) {
                boolean equal = true;
                for (String[] key : keys) {
                    equal &= Objects.equals(normalise(l[left.at(key[0])]), normalise(r[right.at(key[1])]));
                }
                if (equal) {
                    matched = true;
                    result.add(combine(l, r, left.columns.size(), picks));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                result.add(combine(l, new Object[right.columns.size()], left.columns.size(), picks));
            }
        }
        return new ListDataSet(names, result);
    }

    private static Object normalise(Object value) {
        return value instanceof Number ? (Object) ((Number) value).longValue() : value == null ? null : value.toString();
    }

    private static void pick(ListDataSet side, String field, int offset, List<String> names, List<Integer> picks) {
        String[] parts = field.trim().split("\\s+(?i:as)\\s+|\\s+");
        names.add(parts[parts.length - 1]);
        picks.add(offset + side.at(parts[0]));
    }

    private static Object[] combine(Object[] l, Object[] r, int leftSize, List<Integer> picks) {
        Object[] row = new Object[picks.size()];
        for (int i = 0; i < row.length; i++) {
            int at = picks.get(i);
            row[i] = at < leftSize ? l[at] : r[at - leftSize];
        }
        return row;
    }

    private int at(String field) {
        Integer at = index.get(field);
        if (at == null) {
            throw new IllegalArgumentException("no field " + field + " in " + columns);
        }
        return at;
    }

    private final class ListRow implements Row {
        private final Object[] values;

        ListRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[at(field)];
        }

        @Override
        public String getString(String field) {
            Object value = get(field);
            return value == null ? null : value.toString();
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            if (value == null || value.toString().trim().isEmpty()) {
                return value == null ? null : 0L;
            }
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }

        @Override
        public Boolean getBoolean(String field) {
            Object value = get(field);
            if (value == null || value instanceof Boolean) {
                return (Boolean) value;
            }
            String text = value.toString().trim().toLowerCase(Locale.ROOT);
            return "1".equals(text) || "true".equals(text);
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }

        @Override
        public Timestamp getTimestamp(String field) {
            Object value = get(field);
            return value == null || value instanceof Timestamp ? (Timestamp) value : new Timestamp(((Date) value).getTime());
        }
    }
}
