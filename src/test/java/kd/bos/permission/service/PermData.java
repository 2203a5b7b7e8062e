package kd.bos.permission.service;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.CacheMrg;

/**
 * Loads the permission example data (src/test/resources/perm/perm.sql): users 1 (super user), 7, 8
 * and 9, orgs 100 > 101 > 102 and 200 in view 15, app APP1 with entity bd_material, direct grants
 * and a forbid of user 7, a common role and a business role of user 8, field, data and operation
 * rules.
 */
public final class PermData {

    private PermData() {
    }

    public static void load() {
        DB.execute(DBRoute.basedata, "RUNSCRIPT FROM 'classpath:/perm/perm.sql'");
        DB.execute(DBRoute.basedata, "delete from t_bas_sysparameter");
        CacheMrg.clearAllCache();
        RequestContext.get().setUserId("1");
    }

    public static long count(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getLong(1) : -1L);
    }
}
