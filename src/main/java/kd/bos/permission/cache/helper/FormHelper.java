/*
 * Wraps entity metadata lookups and queries of entity design records in the meta database.
 * Metadata questions (primary key type, field type, permission control type) go through
 * EntityMetadataCache. Name and number lookups share one SQL text: callers append in-conditions,
 * then query runs it and returns entities keyed by number.
 */
package kd.bos.permission.cache.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.perm.Entity;

/**
 * 表单、实体元数据帮助类
 */
public class FormHelper {

    private static final Log log = LogFactory.getLog(FormHelper.class);

    /**
     * 实体的元数据，实体不存在时为 null
     */
    public static MainEntityType getMainEntityType(String entityNumber) {
        // Any lookup failure is logged at warn level with the entity number and turned into null,
        // so callers must check for null.
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            log.warn("FormHelper.getMainEntityType, entityNumber:{}, exception", entityNumber, e);
            return null;
        }
    }

    /**
     * 把文本形式的主键值转换成实体主键的类型（长整型主键转为 Long），用于 in 过滤
     */
    public static Object getEntPriKeyV(String entityNumber, Set<Object> values) {
        // Unlike getMainEntityType, a failing lookup here propagates.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (!(entityType.getPrimaryKey() instanceof LongProp)) {
            // Keys that are not Long get back the same set instance, unconverted.
            return values;
        }
        Set<Object> result = new HashSet<>(values.size());
        for (Object value : values) {
            // Text values are trimmed and parsed, e.g. " 42" becomes 42L; a non-numeric value
            // throws NumberFormatException.
            result.add(value instanceof Long ? value : Long.valueOf(String.valueOf(value).trim()));
        }
        return result;
    }

    /**
     * 实体（含分录）上的字段是否为基础资料字段
     */
    public static boolean isBaseData(String entityNumber, String fieldKey) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNumber).findProperty(fieldKey);
        // A field that is not found gives null, and so false.
        return property instanceof BasedataProp;
    }

    /**
     * The left join keeps entities that have no name row in the chosen language, leaving the name
     * null. The "1 = 1" lets every appended condition begin with and.
     */
    private static final String SQL = "select d.fid, d.fnumber, l.fname from t_meta_entitydesign d"
            + " left join t_meta_entitydesign_l l on l.fid = d.fid and l.flocaleid = ? where 1 = 1";

    private static Map<String, Entity> query(SqlBuilder sql) {
        return DB.query(DBRoute.meta, sql, rs -> {
            Map<String, Entity> map = new HashMap<>(16);
            while (rs.next()) {
                // Keyed by number, so two design rows sharing a number keep only the last one
                // read.
                map.put(rs.getString(2), new Entity(rs.getString(1), rs.getString(2), rs.getString(3)));
            }
            return map;
        });
    }

    /**
     * Entity number to entity; params may hold "paramEntNumSet", "modelTypeSet", "templateSet"
     * and "typeSet".
     */
    public static Map<String, Entity> getEntNumEntMap(Map<String, Object> params) {
        SqlBuilder sql = new SqlBuilder().append(SQL, RequestContext.get().getLang().name());
        AppHelper.appendIn(sql, "d.fnumber", (Collection<?>) params.get("paramEntNumSet"));
        AppHelper.appendIn(sql, "d.fmodeltype", (Collection<?>) params.get("modelTypeSet"));
        AppHelper.appendIn(sql, "d.fistemplate", (Collection<?>) params.get("templateSet"));
        AppHelper.appendIn(sql, "d.ftype", (Collection<?>) params.get("typeSet"));
        return query(sql);
    }

    public static Map<String, String> getAllEntityNameMap(String langName) {
        Map<String, String> names = new HashMap<>(16);
        // Takes the language from the argument rather than from the request context.
        query(new SqlBuilder().append(SQL, langName)).forEach((number, entity) -> names.put(number, entity.getEntityName()));
        return names;
    }

    /**
     * Entities whose field ("number" or "id") is one of the keys, by key.
     */
    public static Map<String, Set<Entity>> getEntMap(Set<String> keys, String byField) {
        SqlBuilder sql = new SqlBuilder().append(SQL, RequestContext.get().getLang().name());
        // Any byField other than "id" filters and groups by number.
        AppHelper.appendIn(sql, "id".equals(byField) ? "d.fid" : "d.fnumber", keys);
        Map<String, Set<Entity>> map = new HashMap<>(16);
        // query has already kept one entity per number, so with byField "number" each set holds
        // one entity.
        for (Entity entity : query(sql).values()) {
            String key = "id".equals(byField) ? entity.getEntityId() : entity.getEntityNumber();
            map.computeIfAbsent(key, k -> new HashSet<>()).add(entity);
        }
        return map;
    }

    public static PermissionControlType getPermissionControlType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getPermissionControlType();
    }
}
