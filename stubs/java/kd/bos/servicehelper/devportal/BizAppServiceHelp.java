/* Stand-in for the host platform: app lookups of the developer portal (the app owning a form, from t_meta_entitydesign). */
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNumber) {
        return DB.query(DBRoute.meta, "select fbizappid from t_meta_entitydesign where fnumber = ?", new Object[]{formNumber},
                rs -> rs.next() ? rs.getString(1) : "");
    }
}
