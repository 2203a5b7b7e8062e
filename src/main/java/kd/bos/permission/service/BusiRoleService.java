package kd.bos.permission.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;

/**
 * Business roles, found by what they contain.
 */
public class BusiRoleService {

    /** Enabled business roles that contain one of the common roles. */
    public static Set<Long> getBusiRoleIdByComRole(Set<String> comRoleIds) {
        return ids("select distinct c.fid from t_perm_bizrolecomrole c inner join t_perm_bizrole b on b.fid = c.fid"
                + " and b.fenable = '1' where c.froleid", comRoleIds);
    }

    /** Enabled business roles granting an item of the request's apps directly. */
    public static Set<Long> getBusiRoleIdByBc(GetUserFuncDimReq req) {
        return ids("select distinct p.fid from t_perm_bizroleperm p inner join t_perm_bizrole b on b.fid = p.fid"
                + " and b.fenable = '1' where p.fbizappid", req.getAppIdSet());
    }

    private static Set<Long> ids(String sqlBeforeIn, Set<String> values) {
        if (values == null || values.isEmpty()) {
            return new HashSet<>(0);
        }
        SqlBuilder sql = new SqlBuilder().appendIn(sqlBeforeIn, values);
        return DB.query(DBRoute.permission, sql, rs -> {
            Set<Long> ids = new HashSet<>(8);
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }
}
