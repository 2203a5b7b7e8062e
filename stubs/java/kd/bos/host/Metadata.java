/*
 * Stand-in for the host platform: reads the metadata files (the product's perm-metadata.txt and
 * the host's host-metadata.txt) that declare the tables and the entities mapped on them.
 *
 * Format, one declaration a line, '#' starts a comment:
 *   table NAME                         then indented lines: COLUMN TYPE [DEFAULT-LITERAL]
 *   entity NUMBER TABLE PK [PKTYPE]    then indented lines: FIELD COLUMN TYPE [REF-ENTITY]
 *       a field of type entry opens an entry:  FIELD entry TABLE PK PARENT-COLUMN [PKTYPE]
 *       and its own fields follow, indented deeper.
 *   view NAME SELECT ...               a SQL view (the table of a query entity), on one line
 *   form NUMBER                        a form of the host that maps no table
 *   index NAME TABLE COLUMN[,COLUMN]   an index of a table
 * Types: string, long, int, decimal, date, bool ('1'/'0'), text, ref (column holds the id of
 * REF-ENTITY, typed as its PKTYPE, long by default), entry.
 */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Metadata {

    public static final String[] FILES = {"host-metadata.txt", "perm-metadata.txt"};

    /** Table name (lower case) to its columns and their types. */
    public static final Map<String, Map<String, String>> TABLES = new LinkedHashMap<>();
    /** "table.column" (lower case) to the SQL literal of the column's default. */
    public static final Map<String, String> DEFAULTS = new LinkedHashMap<>();
    /** View name (lower case) to its SELECT. */
    public static final Map<String, String> VIEWS = new LinkedHashMap<>();
    /** Index name to {table, columns}. */
    public static final Map<String, String[]> INDEXES = new LinkedHashMap<>();
    /** Entity number to its mapping. */
    public static final Map<String, Entity> ENTITIES = new LinkedHashMap<>();

    public static final class Field {
        public final String name;
        public final String column;
        public final String type;
        public final String refEntity;
        public Entity entry;

        public Field(String name, String column, String type, String refEntity) {
            this.name = name;
            this.column = column;
            this.type = type;
            this.refEntity = refEntity;
        }
    }

    public static final class Entity {
        public final String number;
        public final String table;
        public final String pk;
        public final String pkType;
        public String parentColumn;
        public final Map<String, Field> fields = new LinkedHashMap<>();

        Entity(String number, String table, String pk, String pkType) {
            this.number = number;
            this.table = table;
            this.pk = pk;
            this.pkType = pkType;
        }
    }

    static {
        for (String file : FILES) {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(file)) {
                if (in != null) {
                    parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }

    private Metadata() {
    }

    /**
     * The entity of a form the metadata files do not map: it has no fields and no table, only its
     * number (its permission control and app are read from the host's entity tables).
     */
    public static Entity formEntity(String number) {
        Entity entity = ENTITIES.get(number);
        return entity != null ? entity : new Entity(number, null, "fid", "long");
    }

    public static Entity entity(String number) {
        Entity entity = ENTITIES.get(number);
        if (entity == null) {
            throw new IllegalArgumentException("entity not declared in the metadata files: " + number);
        }
        return entity;
    }

    private static void parse(BufferedReader reader) throws IOException {
        Map<String, String> table = null;
        String tableName = null;
        List<Object[]> stack = new ArrayList<>(); // {indent, Entity}
        String line;
        while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            String text = (hash >= 0 ? line.substring(0, hash) : line).stripTrailing();
            if (text.isBlank()) {
                continue;
            }
            int indent = text.length() - text.stripLeading().length();
            String[] t = text.trim().split("\\s+");
            if (indent == 0) {
                table = null;
                stack.clear();
                if ("table".equals(t[0])) {
                    tableName = t[1].toLowerCase(Locale.ROOT);
                    table = table(tableName);
                } else if ("entity".equals(t[0])) {
                    // an entity declared again (by another block) keeps its fields and gets the new ones
                    Entity entity = ENTITIES.computeIfAbsent(t[1],
                            k -> new Entity(t[1], t[2].toLowerCase(Locale.ROOT), t[3], t.length > 4 ? t[4] : "long"));
                    table(entity.table).putIfAbsent(entity.pk.toLowerCase(Locale.ROOT), entity.pkType);
                    stack.add(new Object[]{0, entity});
                } else if ("form".equals(t[0])) {
                    ENTITIES.putIfAbsent(t[1], new Entity(t[1], null, "fid", "long"));
                } else if ("index".equals(t[0])) {
                    INDEXES.put(t[1], new String[]{t[2], t[3]});
                } else if ("view".equals(t[0])) {
                    VIEWS.put(t[1].toLowerCase(Locale.ROOT), text.trim().substring(5 + t[1].length()).trim());
                }
                continue;
            }
            if (table != null) {
                table.put(t[0].toLowerCase(Locale.ROOT), t[1]);
                if (t.length > 2) {
                    DEFAULTS.put(tableName + "." + t[0].toLowerCase(Locale.ROOT), t[2]);
                }
                continue;
            }
            while (stack.size() > 1 && (int) stack.get(stack.size() - 1)[0] >= indent) {
                stack.remove(stack.size() - 1);
            }
            Entity owner = (Entity) stack.get(stack.size() - 1)[1];
            Field field = new Field(t[0], t[1], t.length > 2 ? t[2] : "string", t.length > 3 ? t[3] : null);
            owner.fields.put(field.name, field);
            if ("entry".equals(t[1])) {
                Entity entry = new Entity(field.name, t[2].toLowerCase(Locale.ROOT), t[3], t.length > 5 ? t[5] : "long");
                entry.parentColumn = t[4];
                Field entryField = new Field(t[0], null, "entry", null);
                entryField.entry = entry;
                owner.fields.put(field.name, entryField);
                Map<String, String> columns = table(entry.table);
                columns.putIfAbsent(entry.pk.toLowerCase(Locale.ROOT), entry.pkType);
                columns.putIfAbsent(entry.parentColumn.toLowerCase(Locale.ROOT), owner.pkType);
                stack.add(new Object[]{indent, entry});
            } else {
                table(owner.table).putIfAbsent(field.column.toLowerCase(Locale.ROOT),
                        "ref".equals(field.type) ? "ref:" + field.refEntity : field.type);
            }
        }
    }

    private static Map<String, String> table(String name) {
        return TABLES.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }

    /** The SQL type of a metadata type. */
    public static String sqlType(String type) {
        if (type.startsWith("ref:")) {
            Entity target = ENTITIES.get(type.substring(4));
            return sqlType(target == null ? "long" : target.pkType);
        }
        switch (type) {
            case "long":
            case "ref":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "date":
                return "TIMESTAMP";
            case "bool":
                return "CHAR(1) DEFAULT '0'";
            case "text":
                return "CLOB";
            default:
                return "VARCHAR";
        }
    }
}
