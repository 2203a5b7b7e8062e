/*
 * Stand-in for the host platform: entity types by number, read from the metadata files; an
 * entity with a number field is base data, a form they do not map but whose design is in
 * t_meta_entitydesign gets a type without fields, and any other number is refused.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Metadata;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, number -> {
            if (!Metadata.ENTITIES.containsKey(number) && !DB.query(DBRoute.meta, "select 1 from t_meta_entitydesign where fnumber = ?",
                    new Object[]{number}, rs -> rs.next())) {
                throw new IllegalArgumentException("no entity " + number);
            }
            Metadata.Entity entity = Metadata.formEntity(number);
            return entity.fields.containsKey("number") ? new BasedataEntityType(entity) : new MainEntityType(entity);
        });
    }

    /** The operations of an entity (key, and name as locale to text), from the host table t_meta_operation. */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        return DB.query(DBRoute.meta, "select fkey, fname from t_meta_operation where fentitynumber = ? order by fkey",
                new Object[]{entityNumber}, rs -> {
                    List<Map<String, Object>> result = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> operation = new HashMap<>();
                        operation.put("key", rs.getString(1));
                        operation.put("name", Collections.singletonMap("zh_CN", rs.getString(2)));
                        result.add(operation);
                    }
                    return result;
                });
    }
}
