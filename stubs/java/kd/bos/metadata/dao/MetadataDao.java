/*
 * Stand-in for the host platform: reads entity designs. The stand-in keeps each design as JSON
 * (the fields of the stand-in EntityMetadata) in t_meta_entitydesign.fdata.
 */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

    /** The design of the entity with that number, or null when it has none. */
    public static EntityMetadata readEntityMeta(String entityNumber) {
        String data = DB.query(DBRoute.meta, "select fdata from t_meta_entitydesign where fnumber = ?",
                new Object[]{entityNumber}, rs -> rs.next() ? rs.getString(1) : null);
        return data == null || data.isBlank() ? null : JSON.parseObject(data, EntityMetadata.class);
    }

    public static String getAppNumberByAppId(String appId) {
        return DB.query(DBRoute.meta, "SELECT fnumber FROM t_meta_bizapp WHERE fid = ?", new Object[]{appId},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
