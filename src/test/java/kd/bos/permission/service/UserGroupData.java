/*
 * Prepares the database for the user group tests: empties every table those tests touch, runs the
 * user group script, then makes user 7 the current user. count gives tests a one-number query over
 * the same route.
 */
package kd.bos.permission.service;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 用户组相关测试的数据：清空所用的表后装入 usergroup/usergroups.sql
 */
public final class UserGroupData {

    /**
     * Includes the system parameter and log tables, so switches such as enablepermlog are off and
     * log counts start at zero unless a test inserts rows.
     */
    private static final String[] TABLES = {"t_sec_user", "t_perm_usrgrpstd", "t_sec_usergroup", "t_perm_usrgrp_inh",
        "t_sec_usergroupstaff", "t_perm_usrgrprel_ruleent", "t_perm_usrgrprel_ruleentd", "t_perm_usrgrprole",
        "t_perm_usrgrpbizrole", "t_perm_rolepermdetial", "t_meta_entityobject", "t_meta_operation", "t_meta_entitydesign",
        "t_meta_bizapp", "t_evt_event", "t_evt_subscription", "t_bd_log", "t_bas_mutex", "t_bas_sysparameter"};

    private UserGroupData() {
    }

    public static void load() {
        for (String table : TABLES) {
            DB.execute(DBRoute.basedata, "delete from " + table);
        }
        // Runs only after the deletes, so the script's inserts land in empty tables and cannot
        // collide with rows from an earlier test.
        DB.execute(DBRoute.basedata, "RUNSCRIPT FROM 'classpath:/usergroup/usergroups.sql'");
        // User 7 is the caller every service call sees, for example as the creator stamped on new
        // inheritance links.
        RequestContext.get().setUserId("7");
    }

    /**
     * Reads the first column of the first row, or -1 when the query returns no row.
     */
    public static long count(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getLong(1) : -1L);
    }
}
