/*
 * Runs one query on the permission database and returns, as a set, the distinct users assigned any
 * of the given business roles in t_perm_userbizrole.
 */
package kd.bos.permission.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * Users' business-role assignments.
 */
public class UserBusiRoleService {

    /** Users assigned one of the business roles. */
    public static Set<Long> getUserIds(Set<Long> busiRoleIds) {
        // appendIn turns the role ids into an IN condition. The distinct select and the Set both
        // keep each user once.
        SqlBuilder sql = new SqlBuilder().appendIn("select distinct fuserid from t_perm_userbizrole where fbizroleid", busiRoleIds);
        return DB.query(DBRoute.permission, sql, rs -> {
            Set<Long> ids = new HashSet<>(8);
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }
}
