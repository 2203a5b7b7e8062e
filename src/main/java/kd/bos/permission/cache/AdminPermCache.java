package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Administrator permissions: the apps an administrator may grant.
 */
public class AdminPermCache {

    /**
     * Super users and administrators of the old admin model govern every app; in the admin-group
     * model an administrator governs the apps of his admin groups.
     */
    public static List<String> getAdminChargeApps(long adminUserId, Object appIds) {
        if (SuperUserCache.isSuperUser(adminUserId)
                || (PermissionServiceHelper.hasEnableOldAdmin() && PermissionServiceHelper.isAdminUser(adminUserId))) {
            return DB.query(DBRoute.meta, "select fid from t_meta_bizapp", rs -> {
                List<String> apps = new ArrayList<>();
                while (rs.next()) {
                    apps.add(rs.getString(1));
                }
                return apps;
            });
        }
        String sql = "select distinct f.fappid from t_perm_admingroupfunperm f"
                + " inner join t_perm_useradmingroup g on g.fusergroupid = f.fusergroupid where g.fuserid = ?";
        return DB.query(DBRoute.permission, sql, new Object[]{adminUserId}, rs -> {
            List<String> apps = new ArrayList<>();
            while (rs.next()) {
                apps.add(rs.getString(1));
            }
            return apps;
        });
    }
}
