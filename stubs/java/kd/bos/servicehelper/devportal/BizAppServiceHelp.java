/*
 * Stand-in for the host platform: the developer portal's app service; the app owning a form is read
 * from the form designs in t_meta_entitydesign.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNumber) {
        return DB.query(DBRoute.meta, "SELECT fbizappid FROM t_meta_entitydesign WHERE fnumber = ?", new Object[]{formNumber},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
