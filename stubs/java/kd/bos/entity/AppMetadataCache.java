/*
 * Stand-in for the host platform: app metadata by id or number, read from t_meta_bizapp with the
 * name in the current language from t_meta_bizapp_l; null for an unknown app.
 */
package kd.bos.entity;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appIdOrNumber) {
        return DB.query(DBRoute.meta, "SELECT a.fid, a.fnumber, a.fbizcloudid, l.fname FROM t_meta_bizapp a"
                + " LEFT JOIN t_meta_bizapp_l l ON l.fid = a.fid AND l.flocaleid = ? WHERE a.fid = ? OR a.fnumber = ?",
                new Object[]{RequestContext.get().getLang().name(), appIdOrNumber, appIdOrNumber},
                rs -> rs.next() ? new AppInfo(rs.getString(1), rs.getString(2), rs.getString(3), new LocaleString(rs.getString(4))) : null);
    }
}
