/*
 * Stand-in for the host platform: the ORM behind QueryServiceHelper, BusinessDataServiceHelper,
 * SaveServiceHelper and DeleteServiceHelper. Entities are mapped with the metadata files; property
 * paths become SQL: a step through a ref joins the referenced table, a step into an entry joins
 * the entry table (one row per entry row), x_id reads the column of ref x, and a field of an entry
 * may be named without its entry. QFilters become bound SQL conditions.
 */
package kd.bos.host;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Every statement of this class goes to DBRoute.basedata, so all entities share the one database
 * that the host's Database class opens.
 */
public final class EntityStore {

    private EntityStore() {
    }

    /** A property path turned into a SQL expression, with its metadata type. */
    private static final class Column {
        final String sql;
        final String type;

        Column(String sql, String type) {
            this.sql = sql;
            this.type = type;
        }
    }

    /** The joins, conditions and parameters of one entity query. */
    private static final class Query {
        final Metadata.Entity root;
        final StringBuilder from;
        final Map<String, String> aliases = new HashMap<>();
        final List<Object> params = new ArrayList<>();

        Query(String entityNumber) {
            root = Metadata.entity(entityNumber);
            from = new StringBuilder(root.table).append(" t0");
        }

        /**
         * Walks the dotted path from t0 one step at a time and joins each ref or entry only once
         * per prefix through aliases. For example, with a ref customer, customer.name adds a LEFT
         * JOIN of the customer table as t1 and returns t1 with the name column, while customer.id
         * or customer_id reads the ref column on t0 with no join.
         */
        Column resolve(String path) {
            String[] steps = path.trim().split("\\.");
            Metadata.Entity entity = root;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < steps.length; i++) {
                String step = steps[i];
                boolean last = i == steps.length - 1;
                if ("id".equalsIgnoreCase(step) || step.equalsIgnoreCase(entity.pk)) {
                    if (last) {
                        return new Column(alias + "." + entity.pk, entity.pkType);
                    }
                    throw new IllegalArgumentException("bad property path " + path);
                }
                Metadata.Field field = entity.fields.get(step);
                if (field == null && step.endsWith("_id")) {
                    Metadata.Field ref = entity.fields.get(step.substring(0, step.length() - 3));
                    if (ref != null && "ref".equals(ref.type) && last) {
                        return new Column(alias + "." + ref.column, refType(ref));
                    }
                }
                // A step that is not a field of the current entity is looked for in its entries.
                // The first entry that has the field, or whose pk is the step, is joined and the
                // walk goes on inside it, so entry fields may be named without their entry.
                if (field == null) {
                    for (Metadata.Field entry : entity.fields.values()) {
                        if (entry.entry != null && (entry.entry.fields.containsKey(step) || step.equals(entry.entry.pk))) {
                            alias = joinEntry(prefix + entry.name, alias, entity, entry.entry);
                            prefix = prefix + entry.name + ".";
                            entity = entry.entry;
                            field = entry.entry.fields.get(step);
                            if (field == null) {
                                return new Column(alias + "." + entity.pk, entity.pkType);
                            }
                            break;
                        }
                    }
                }
                if (field == null) {
                    // As a last resort, the last step may be a raw column of the current table,
                    // named by its column rather than by a field.
                    if (last && Metadata.TABLES.getOrDefault(entity.table, Map.of()).containsKey(step.toLowerCase())) {
                        return new Column(alias + "." + step, Metadata.TABLES.get(entity.table).get(step.toLowerCase()));
                    }
                    throw new IllegalArgumentException("no property " + step + " in entity " + entity.number + " (" + path + ")");
                }
                if (last) {
                    if (field.entry != null) {
                        throw new IllegalArgumentException("an entry is no column: " + path);
                    }
                    return new Column(alias + "." + field.column, "ref".equals(field.type) ? refType(field) : field.type);
                }
                if ("ref".equals(field.type)) {
                    if (i == steps.length - 2 && "id".equalsIgnoreCase(steps[i + 1])) {
                        return new Column(alias + "." + field.column, refType(field));
                    }
                    Metadata.Entity target = Metadata.entity(field.refEntity);
                    String key = prefix + step;
                    String parentAlias = alias;
                    String refColumn = field.column;
                    alias = aliases.computeIfAbsent(key, k -> {
                        String a = "t" + (aliases.size() + 1);
                        from.append(" LEFT JOIN ").append(target.table).append(' ').append(a).append(" ON ").append(a)
                                .append('.').append(target.pk).append(" = ").append(parentAlias).append('.').append(refColumn);
                        return a;
                    });
                    entity = target;
                } else if (field.entry != null) {
                    alias = joinEntry(prefix + step, alias, entity, field.entry);
                    entity = field.entry;
                } else {
                    throw new IllegalArgumentException("no ref or entry " + step + " in " + path);
                }
                prefix = prefix + step + ".";
            }
            throw new IllegalArgumentException("bad property path " + path);
        }

        private String joinEntry(String key, String parentAlias, Metadata.Entity parent, Metadata.Entity entry) {
            return aliases.computeIfAbsent(key, k -> {
                String a = "t" + (aliases.size() + 1);
                from.append(" LEFT JOIN ").append(entry.table).append(' ').append(a).append(" ON ").append(a).append('.')
                        .append(entry.parentColumn).append(" = ").append(parentAlias).append('.').append(parent.pk);
                return a;
            });
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null) {
                        parts.add(condition(filter));
                    }
                }
            }
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }

        String condition(QFilter filter) {
            String sql = simple(filter);
            for (QFilter.QFilterNest nest : filter.getNests()) {
                sql = "(" + sql + " " + nest.getOp() + " " + condition(nest.getFilter()) + ")";
            }
            return sql;
        }

        private String simple(QFilter filter) {
            String property = filter.getProperty().trim();
            String cp = filter.getCP();
            Object value = filter.getValue();
            Column column = property.matches("-?\\d+") ? new Column(property, "int") : resolve(property);
            String expr = column.sql;
            // For string columns the null checks also treat blank text (only spaces) as null.
            boolean text = "string".equals(column.type);
            switch (cp) {
                case "is null":
                    return text ? "(" + expr + " IS NULL OR TRIM(" + expr + ") = '')" : expr + " IS NULL";
                case "is not null":
                    return text ? "(" + expr + " IS NOT NULL AND TRIM(" + expr + ") <> '')" : expr + " IS NOT NULL";
                case "in":
                case "not in": {
                    List<Object> values = values(value);
                    boolean not = cp.startsWith("not");
                    // An empty in list matches no row and an empty not in list matches every row,
                    // so an empty IN () never reaches SQL.
                    if (values.isEmpty()) {
                        return not ? "1=1" : "1=0";
                    }
                    for (Object v : values) {
                        params.add(param(v));
                    }
                    String list = expr + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
                    // SQL NOT IN drops rows whose column is null, so those rows are added back
                    // here; != and not like do the same.
                    return not ? "(NOT " + list + " OR " + expr + " IS NULL)" : list;
                }
                case "like":
                case "not like":
                    params.add(param(value));
                    return "like".equals(cp) ? expr + " LIKE ?" : "(" + expr + " NOT LIKE ? OR " + expr + " IS NULL)";
                case "=":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=": {
                    boolean notEqual = "!=".equals(cp) || "<>".equals(cp);
                    // A null value binds no parameter. With a null value, = becomes IS NULL, !=
                    // becomes IS NOT NULL, and any ordering compare matches nothing.
                    if (value == null) {
                        return expr + (notEqual ? " IS NOT NULL" : "=".equals(cp) ? " IS NULL" : " IS NULL AND 1=0");
                    }
                    params.add(param(value));
                    return notEqual ? "(" + expr + " <> ? OR " + expr + " IS NULL)" : expr + " " + cp + " ?";
                }
                default:
                    throw new IllegalArgumentException("compare type not supported by the stand-in: " + cp);
            }
        }

        String orderBy(String orderBy, List<String> exprs) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            List<String> parts = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                String expr = resolve(words[0]).sql;
                if (exprs != null) {
                    exprs.add(expr);
                }
                parts.add(expr + (words.length > 1 ? " " + words[1] : ""));
            }
            return " ORDER BY " + String.join(", ", parts);
        }
    }

    private static String refType(Metadata.Field ref) {
        Metadata.Entity target = Metadata.ENTITIES.get(ref.refEntity);
        return target == null ? "long" : target.pkType;
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long v : (long[]) value) {
                list.add(v);
            }
            return list;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    /** A value as the database holds it: objects by their id (DB binds flags and dates). */
    static Object param(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    /** A value read from the database as an entity of that type holds it. */
    static Object read(Object value, String type) {
        if (value instanceof java.sql.Clob) {
            try {
                java.sql.Clob clob = (java.sql.Clob) value;
                value = clob.getSubString(1, (int) clob.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        switch (type == null ? "" : type) {
            case "bool":
                return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
            case "long":
            case "ref":
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                return value == null || value.toString().trim().isEmpty() ? (value == null ? null : 0L) : Long.valueOf(value.toString().trim());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : value;
            default:
                return value;
        }
    }

    /** Rows of the selected paths ("path", "path alias" or "path as alias", comma-separated). */
    public static ListDataSet query(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        Query query = new Query(entityNumber);
        List<String> names = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        List<String> types = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            if (item.trim().isEmpty()) {
                continue;
            }
            String[] words = item.trim().split("\\s+(?i:as)\\s+|\\s+");
            Column column = query.resolve(words[0]);
            names.add(words[words.length - 1]);
            exprs.add(column.sql);
            types.add(column.type);
        }
        String where = query.where(filters);
        String order = query.orderBy(orderBy, null);
        String sql = "SELECT " + String.join(", ", exprs) + " FROM " + query.from + where + order + (top > 0 ? " LIMIT " + top : "");
        List<Object[]> rows = DB.query(DBRoute.basedata, sql, query.params.toArray(), rs -> {
            List<Object[]> result = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[exprs.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = read(rs.getObject(i + 1), types.get(i));
                }
                result.add(row);
            }
            return result;
        });
        return new ListDataSet(names, rows);
    }

    /** The query's rows as plain dynamic objects whose properties are the selected names. */
    public static DynamicObjectCollection queryObjects(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        ListDataSet data = query(entityNumber, selectFields, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entityNumber);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : data.getRows()) {
            DynamicObject object = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                object.getValues().put(data.getColumns().get(i), row[i]);
            }
            result.add(object);
        }
        return result;
    }

    /** The ids of the entity's objects that pass the filters, each once, in order; top <= 0: all. */
    public static List<Object> primaryKeys(String entityNumber, QFilter[] filters, String orderBy, int top) {
        Query query = new Query(entityNumber);
        String where = query.where(filters);
        String order = query.orderBy(orderBy, null);
        String sql = "SELECT t0." + query.root.pk + " FROM " + query.from + where + order;
        String pkType = query.root.pkType;
        LinkedHashSet<Object> ids = DB.query(DBRoute.basedata, sql, query.params.toArray(), rs -> {
            LinkedHashSet<Object> result = new LinkedHashSet<>();
            // There is no SQL LIMIT here because entry joins in the filter can repeat an id. The
            // set drops those repeats, and the loop stops once top distinct ids are collected.
            while (rs.next() && (top <= 0 || result.size() < top)) {
                result.add(read(rs.getObject(1), pkType));
            }
            return result;
        });
        return new ArrayList<>(ids);
    }

    /** Whole objects by id, in the order of the ids; refs are read on first use. */
    public static DynamicObject[] load(String entityNumber, Collection<?> ids) {
        Metadata.Entity entity = Metadata.entity(entityNumber);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<Object, DynamicObject> byId = loadRows(entity, type, entity.pk, ids, null);
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            // Ids go through read so that a caller's id finds its key. For example, for a long pk
            // both the Integer 5 and the string "5" become the Long 5.
            DynamicObject object = byId.get(read(id, entity.pkType));
            if (object != null) {
                result.add(object);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadOne(String entityNumber, Object id) {
        DynamicObject[] objects = load(entityNumber, Collections.singletonList(id));
        return objects.length == 0 ? null : objects[0];
    }

    /** Rows whose keyColumn is one of the keys, by id; parentOf (if given) gets each row's key. */
    private static Map<Object, DynamicObject> loadRows(Metadata.Entity entity, DynamicObjectType type, String keyColumn,
                                                       Collection<?> keys, Map<Object, Object> parentOf) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>();
        for (Object key : keys) {
            params.add(param(key));
        }
        String sql = "SELECT * FROM " + entity.table + " WHERE " + keyColumn + " IN ("
                + String.join(",", Collections.nCopies(params.size(), "?")) + ") ORDER BY " + entity.pk;
        DB.query(DBRoute.basedata, sql, params.toArray(), rs -> {
            while (rs.next()) {
                DynamicObject object = new DynamicObject(type);
                Object id = read(rs.getObject(entity.pk), entity.pkType);
                object.getValues().put("id", id);
                for (Metadata.Field field : entity.fields.values()) {
                    if (field.entry == null) {
                        object.set(field.name, read(column(rs, field.column), "ref".equals(field.type) ? refType(field) : field.type));
                    }
                }
                object.getDataEntityState().setFromDatabase(true);
                if (parentOf != null) {
                    parentOf.put(id, read(rs.getObject(keyColumn), null));
                }
                result.put(id, object);
            }
            return null;
        });
        // Each entry field is loaded with one query keyed by the parent ids, which recurses into
        // the entry's own entries. Each row is then appended to the collection of the parent whose
        // id its parent column holds.
        for (Metadata.Field field : entity.fields.values()) {
            if (field.entry == null) {
                continue;
            }
            DynamicObjectType entryType = new DynamicObjectType(field.entry.number, field.entry);
            Map<Object, Object> parentOfRow = new HashMap<>();
            Map<Object, DynamicObject> rows = loadRows(field.entry, entryType, field.entry.parentColumn, result.keySet(), parentOfRow);
            for (DynamicObject parent : result.values()) {
                parent.getDynamicObjectCollection(field.name);
            }
            for (Map.Entry<Object, DynamicObject> row : rows.entrySet()) {
                DynamicObject parent = result.get(read(parentOfRow.get(row.getKey()), entity.pkType));
                if (parent != null) {
                    parent.getDynamicObjectCollection(field.name).add(row.getValue());
                }
            }
        }
        return result;
    }

    private static Object column(ResultSet rs, String column) throws java.sql.SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            if (meta.getColumnLabel(i).equalsIgnoreCase(column)) {
                return rs.getObject(i);
            }
        }
        return null;
    }

    private static boolean isEmptyId(Object id) {
        return id == null || id instanceof Number && ((Number) id).longValue() == 0L || id.toString().trim().isEmpty();
    }

    /** Inserts or updates the objects with their entries (entries are written anew). */
    public static Object[] save(DynamicObject[] objects) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject object : objects) {
                    saveRow(object.getDynamicObjectType().getEntity(), object, null);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objects;
    }

    private static void saveRow(Metadata.Entity entity, DynamicObject object, Object parentId) {
        if (entity == null) {
            throw new IllegalArgumentException("not an entity object: " + object);
        }
        Object id = object.getPkValue();
        if (isEmptyId(id)) {
            // A missing id (null, 0 or blank) gets a fresh one from DB: a string id for a string
            // pk, otherwise a long.
            id = "string".equals(entity.pkType) ? DB.genStringIds(entity.table, 1)[0] : (Object) DB.genLongId(entity.table);
            object.getValues().put("id", id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Map<String, Object> held = object.getValues();
        for (Metadata.Field field : entity.fields.values()) {
            if (field.entry != null) {
                continue;
            }
            // A ref is written from its x_id value if one is held, otherwise from the held object,
            // which param turns into its id. A ref with neither held stays as it is in the row.
            if ("ref".equals(field.type) && (held.containsKey(field.name + "_id") || held.get(field.name) != null)) {
                Object ref = held.get(field.name + "_id");
                columns.add(field.column);
                values.add(ref == null ? param(held.get(field.name)) : param(ref));
            } else if (!"ref".equals(field.type) && held.containsKey(field.name)) {
                columns.add(field.column);
                values.add(param(held.get(field.name)));
            }
        }
        if (parentId != null) {
            columns.add(entity.parentColumn);
            values.add(parentId);
        }
        Object key = id;
        boolean exists = DB.query(DBRoute.basedata, "SELECT 1 FROM " + entity.table + " WHERE " + entity.pk + " = ?",
                new Object[]{key}, ResultSet::next);
        // An existing row is updated with only the held columns. A new row is inserted with its id
        // as the first column.
        if (exists) {
            if (!columns.isEmpty()) {
                List<Object> params = new ArrayList<>(values);
                params.add(key);
                DB.update(DBRoute.basedata, "UPDATE " + entity.table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE "
                        + entity.pk + " = ?", params.toArray());
            }
        } else {
            columns.add(0, entity.pk);
            values.add(0, key);
            DB.update(DBRoute.basedata, "INSERT INTO " + entity.table + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        }
        for (Metadata.Field field : entity.fields.values()) {
            // Only entries held as a collection are rewritten. Their old rows are deleted by
            // parent id, and then each row is saved again, keeping any row id it already has.
            if (field.entry != null && held.get(field.name) instanceof DynamicObjectCollection) {
                DB.update(DBRoute.basedata, "DELETE FROM " + field.entry.table + " WHERE " + field.entry.parentColumn + " = ?",
                        new Object[]{key});
                for (DynamicObject row : (DynamicObjectCollection) held.get(field.name)) {
                    saveRow(field.entry, row, key);
                }
            }
        }
    }

    /** Deletes the objects that pass the filters, with their entries; returns how many. */
    public static int delete(String entityNumber, QFilter[] filters) {
        List<Object> ids = primaryKeys(entityNumber, filters, null, -1);
        deleteRows(Metadata.entity(entityNumber), ids);
        return ids.size();
    }

    public static void deleteRows(Metadata.Entity entity, Collection<?> ids) {
        if (ids.isEmpty()) {
            return;
        }
        String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
        // Entry rows are deleted before the head rows. If no id is given, nothing is deleted, and
        // delete returns 0.
        for (Metadata.Field field : entity.fields.values()) {
            if (field.entry != null) {
                DB.update(DBRoute.basedata, "DELETE FROM " + field.entry.table + " WHERE " + field.entry.parentColumn + " IN ("
                        + marks + ")", ids.toArray());
            }
        }
        DB.update(DBRoute.basedata, "DELETE FROM " + entity.table + " WHERE " + entity.pk + " IN (" + marks + ")", ids.toArray());
    }
}
