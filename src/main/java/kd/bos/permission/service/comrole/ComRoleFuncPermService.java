/*
 * Collects common roles from their permission details joined to t_perm_role. The query is narrowed
 * by app and by role enable flag, each only when that set is given, and returns the distinct role
 * ids as strings.
 */
package kd.bos.permission.service.comrole;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.model.perm.req.comrole.get.GetComRoleFuncPermReq;

/**
 * Function permissions of common roles.
 */
public class ComRoleFuncPermService {

    /**
     * Common roles granting an item of one of the apps, with one of the enable flags.
     */
    public static Set<String> getRoleIdByPermItem(GetComRoleFuncPermReq req) {
        // "where 1 = 1" lets each optional condition below begin with "and", whichever of them are
        // added.
        SqlBuilder sql = new SqlBuilder().append("select distinct d.froleid from t_perm_rolepermdetial d"
                + " inner join t_perm_role r on r.fid = d.froleid where 1 = 1");
        // A null or empty app set adds no condition, so roles of every app qualify.
        if (req.getAppIdSet() != null && !req.getAppIdSet().isEmpty()) {
            sql.appendIn(" and d.fbizappid", req.getAppIdSet());
        }
        // Likewise, without enable flags both enabled and disabled roles qualify.
        if (req.getComRoleEnableSet() != null && !req.getComRoleEnableSet().isEmpty()) {
            sql.appendIn(" and r.fenable", req.getComRoleEnableSet());
        }
        return DB.query(DBRoute.permission, sql, rs -> {
            Set<String> roleIds = new HashSet<>(8);
            while (rs.next()) {
                roleIds.add(rs.getString(1));
            }
            return roleIds;
        });
    }
}
