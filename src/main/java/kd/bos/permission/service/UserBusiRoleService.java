package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Users' business-role assignments.
 */
public class UserBusiRoleService {

    /** Users assigned one of the business roles. */
    public static Set<Long> getUserIds(Set<Long> busiRoleIds) {
        StringBuilder sql = new StringBuilder("select distinct fuserid from t_perm_userbizrole where fbizroleid in (");
        List<Object> params = new ArrayList<>();
        for (Long id : busiRoleIds) {
            sql.append(params.isEmpty() ? "?" : ",?");
            params.add(id);
        }
        sql.append(')');
        return DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            Set<Long> ids = new HashSet<>(8);
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }
}
