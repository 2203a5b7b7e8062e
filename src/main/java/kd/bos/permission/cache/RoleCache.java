/*
 * Returns the ids of the enabled common roles assigned to a user in exactly one organisation, as a
 * set, so duplicate assignments collapse. No include-sub, validity-window or dimension-type
 * condition is applied.
 */
package kd.bos.permission.cache;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Enabled common roles of a user in an organisation.
 */
public class RoleCache {

    public static Set<String> getRoles(long userId, long orgId) {
        String sql = "select ur.froleid from t_perm_userrole ur inner join t_perm_role r on r.fid = ur.froleid"
                + " and r.fenable = '1' where ur.fuserid = ? and ur.forgid = ?";
        return DB.query(DBRoute.permission, sql, new Object[]{userId, orgId}, rs -> {
            Set<String> roleIds = new HashSet<>(8);
            while (rs.next()) {
                roleIds.add(rs.getString(1));
            }
            return roleIds;
        });
    }
}
