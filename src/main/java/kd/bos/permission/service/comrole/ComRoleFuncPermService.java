package kd.bos.permission.service.comrole;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.req.comrole.get.GetComRoleFuncPermReq;

/**
 * Function permissions of common roles.
 */
public class ComRoleFuncPermService {

    /**
     * Common roles granting an item of one of the apps, with one of the enable flags.
     */
    public static Set<String> getRoleIdByPermItem(GetComRoleFuncPermReq req) {
        StringBuilder sql = new StringBuilder("select distinct d.froleid from t_perm_rolepermdetial d"
                + " inner join t_perm_role r on r.fid = d.froleid where 1 = 1");
        List<Object> params = new ArrayList<>();
        appendIn(sql, params, "d.fbizappid", req.getAppIdSet());
        appendIn(sql, params, "r.fenable", req.getComRoleEnableSet());
        return DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            Set<String> roleIds = new HashSet<>(8);
            while (rs.next()) {
                roleIds.add(rs.getString(1));
            }
            return roleIds;
        });
    }

    private static void appendIn(StringBuilder sql, List<Object> params, String column, Set<String> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        sql.append(" and ").append(column).append(" in (");
        int i = 0;
        for (String value : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(value);
        }
        sql.append(')');
    }
}
