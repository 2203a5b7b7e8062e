package kd.bos.permission.sod;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * 职责分离（SOD）工具
 */
public class SODUtils {


    // step 9: permission items of a saved entity

    /**
     * 刷新一个实体的权限项（t_perm_permitem）：实体（设计 id 为 entityId）的每个功能权限点
     * （t_perm_functionperm）在其每个应用（t_perm_bizobjapp）下各一行
     */
    public static void permItemUpgrade(boolean single, String entityId, String originAppNumber) {
        String entNum = DB.query(DBRoute.meta, "select fnumber from t_meta_entitydesign where fid = ?",
                new Object[]{entityId}, rs -> rs.next() ? rs.getString("fnumber") : null);
        if (StringUtils.isEmpty(entNum)) {
            return;
        }
        DB.execute(DBRoute.basedata, "delete from t_perm_permitem where fentitytypeid = ?", new Object[]{entNum});
        DB.execute(DBRoute.basedata, "insert into t_perm_permitem (fbizappid, fentitytypeid, fpermitemid) "
                + "select distinct a.fbizappid, f.fentitytypeid, f.fpermitemid from t_perm_functionperm f "
                + "inner join t_perm_bizobjapp a on a.fbizobjid = f.fentitytypeid where f.fentitytypeid = ?",
                new Object[]{entNum});
    }
}
