/* Stand-in for the host platform: app metadata by app id or number, read from the host table t_meta_bizapp. */
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appIdOrNumber) {
        return DB.query(DBRoute.meta, "select fid, fnumber, fbizcloudid from t_meta_bizapp where fid = ? or fnumber = ?",
                new Object[]{appIdOrNumber, appIdOrNumber},
                rs -> rs.next() ? new AppInfo(rs.getString(1), rs.getString(2), rs.getString(3)) : null);
    }
}
