/*
 * Stand-in for the host platform: metadata lookups: the number of an app (t_meta_bizapp).
 */
package kd.bos.metadata.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetadataDao {

    public static String getAppNumberByAppId(String appId) {
        return DB.query(DBRoute.meta, "SELECT fnumber FROM t_meta_bizapp WHERE fid = ?", new Object[]{appId},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
