package kd.bos.permission.cache;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Business roles of a user, as far as the function permission needs them.
 */
public class BizRoleService {

    /**
     * Ids of the enabled common roles contained in the user's enabled business roles.
     */
    public static Set<String> getCommRoleIdsByUserID(Long userId) {
        String sql = "select c.froleid from t_perm_userbizrole u"
                + " inner join t_perm_bizrole b on b.fid = u.fbizroleid and b.fenable = '1'"
                + " inner join t_perm_bizrolecomrole c on c.fid = u.fbizroleid"
                + " inner join t_perm_role r on r.fid = c.froleid and r.fenable = '1' where u.fuserid = ?";
        return DB.query(DBRoute.permission, sql, new Object[]{userId}, rs -> {
            Set<String> roleIds = new HashSet<>(8);
            while (rs.next()) {
                roleIds.add(rs.getString(1));
            }
            return roleIds;
        });
    }
}
