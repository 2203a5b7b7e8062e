/*
 * Loads every business cloud from the meta database into maps keyed by cloud id: one gives the
 * cloud number from t_meta_bizcloud, the other the cloud name from t_meta_bizcloud_l in the
 * current request's language.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Clouds: numbers and names by id.
 */
public class CloudHelper {

    public static Map<String, String> getCloudIdAndNum() {
        return DB.query(DBRoute.meta, "select fid, fnumber from t_meta_bizcloud", rs -> {
            Map<String, String> map = new HashMap<>(16);
            while (rs.next()) {
                // A repeated fid keeps the last value read, and an empty table gives an empty map.
                map.put(rs.getString(1), rs.getString(2));
            }
            return map;
        });
    }

    public static Map<String, String> getAllCloudIdNameMap() {
        return DB.query(DBRoute.meta, "select fid, fname from t_meta_bizcloud_l where flocaleid = ?",
                new Object[]{RequestContext.get().getLang().name()}, rs -> {
                    Map<String, String> map = new HashMap<>(16);
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                });
    }
}
