/*
 * Gathers the permission items a user holds from up to four queries: direct grants, common roles,
 * business-role grants, and the common roles inside business roles. All results are merged into
 * one map keyed by app and entity. Direct and common-role grants drop items the user is disabled
 * on in t_perm_disfunperm. The business-role sources instead drop items disabled on the business
 * role, so a user-level disable does not remove them. Role and business-role assignments count
 * only within their optional start and end times.
 */
package kd.bos.permission.service.user;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 用户菜单：用户在各应用、实体上拥有的权限项
 */
public class UserMenuService {

    /** 角色分配的有效期：未设置的一端不限 */
    private static final String VALID_TIME = " and (%1$s.fstarttime is null or %1$s.fstarttime <= now()) "
            + " and (%1$s.fendtime is null or %1$s.fendtime >= now()) ";

    /** 用户直接授权，去掉用户直接禁用的 */
    private static final String SQL_DIRECT = "select d.fbizappid, d.fentitytypeid, d.fpermitemid from t_perm_userpermdetail d "
            + " where d.fuserid = ? and not exists (select 1 from t_perm_disfunperm dfp where dfp.fuserid = d.fuserid "
            + " and dfp.fbizappid = d.fbizappid and dfp.fentitytypeid = d.fentitytypeid and dfp.fpermitemid = d.fpermitemid)";

    /** 用户的通用角色（启用的），去掉用户直接禁用的 */
    private static final String SQL_ROLE = "select rpd.fbizappid, rpd.fentitytypeid, rpd.fpermitemid from t_perm_rolepermdetial rpd "
            + " inner join t_perm_userrole ur on ur.froleid = rpd.froleid "
            + " inner join t_perm_role r on r.fid = ur.froleid "
            + " where ur.fuserid = ? and r.fenable = '1' " + String.format(VALID_TIME, "ur")
            + " and not exists (select 1 from t_perm_disfunperm dfp where dfp.fuserid = ur.fuserid "
            + " and dfp.fbizappid = rpd.fbizappid and dfp.fentitytypeid = rpd.fentitytypeid and dfp.fpermitemid = rpd.fpermitemid)";

    /** 用户业务角色（启用的）包含的通用角色，去掉业务角色禁用的 */
    private static final String SQL_BIZROLE_COMROLE = "select rpd.fbizappid, rpd.fentitytypeid, rpd.fpermitemid from t_perm_rolepermdetial rpd "
            + " inner join t_perm_bizrolecomrole brcr on brcr.froleid = rpd.froleid "
            + " inner join t_perm_role r on r.fid = brcr.froleid "
            + " inner join t_perm_bizrole br on br.fid = brcr.fid "
            + " inner join t_perm_userbizrole ubr on ubr.fbizroleid = br.fid "
            + " where ubr.fuserid = ? and r.fenable = '1' and br.fenable = '1' " + String.format(VALID_TIME, "ubr")
            + " and not exists (select 1 from t_perm_bizroledisperm brd where brd.fid = br.fid "
            + " and brd.fbizappid = rpd.fbizappid and brd.fentitytypeid = rpd.fentitytypeid and brd.fpermitemid = rpd.fpermitemid)";

    /** 用户业务角色（启用的）直接授权，去掉业务角色禁用的 */
    private static final String SQL_BIZROLE = "select brp.fbizappid, brp.fentitytypeid, brp.fpermitemid from t_perm_bizroleperm brp "
            + " inner join t_perm_bizrole br on br.fid = brp.fid "
            + " inner join t_perm_userbizrole ubr on ubr.fbizroleid = br.fid "
            + " where ubr.fuserid = ? and br.fenable = '1' " + String.format(VALID_TIME, "ubr")
            + " and not exists (select 1 from t_perm_bizroledisperm brd where brd.fid = br.fid "
            + " and brd.fbizappid = brp.fbizappid and brd.fentitytypeid = brp.fentitytypeid and brd.fpermitemid = brp.fpermitemid)";

    /**
     * 用户拥有的权限项，键为 应用id|实体编码，值为权限项 id。
     * isSingleBizRole 为 true 时只看业务角色的授权，否则还包括直接授权和通用角色
     */
    public static Map<String, Set<String>> getUserAppEntPermItemStrSet(Long userId, boolean isSingleBizRole) {
        Map<String, Set<String>> result = new HashMap<>(16);
        // A null user gives an empty map, and no query runs.
        if (null == userId) {
            return result;
        }
        // With isSingleBizRole only the two business-role sources run. Otherwise the direct and
        // common-role sources run as well.
        String[] sqls = isSingleBizRole ? new String[]{SQL_BIZROLE, SQL_BIZROLE_COMROLE}
                : new String[]{SQL_DIRECT, SQL_ROLE, SQL_BIZROLE, SQL_BIZROLE_COMROLE};
        for (String sql : sqls) {
            // Every query writes into the same result map, so its callback returns null.
            DB.query(DBRoute.permission, sql, new Object[]{userId}, rs -> {
                while (rs.next()) {
                    // A row (app1, ent1, item1) is stored as "app1|ent1" → {item1}. An item
                    // granted by several sources is kept only once in the set.
                    result.computeIfAbsent(rs.getString(1) + "|" + rs.getString(2), k -> new HashSet<>(8)).add(rs.getString(3));
                }
                return null;
            });
        }
        return result;
    }
}
