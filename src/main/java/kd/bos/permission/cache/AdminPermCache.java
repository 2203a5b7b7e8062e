/*
 * Answers administrator-scope questions with direct queries on every call. It finds the clouds of
 * the enabled admin groups under the current admin scheme, checks whether a user holds a
 * permission item through such a group, and lists the apps an administrator governs. The first two
 * methods apply the enable and current-scheme filters.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 管理员权限
 */
public class AdminPermCache {

    /**
     * 当前管理策略下启用的管理员组所管辖的云
     *
     * @return 云ID（新的集合，可修改）
     */
    public static Set<String> getAdminGroupChargeClouds() {
        // Only groups that are enabled and under the current admin scheme count; their
        // function-permission rows give the app ids.
        QFilter filter = new QFilter("usergroup.enable", "=", Boolean.TRUE);
        filter.and(new QFilter("usergroup.adminscheme", "=", PermCommonUtil.cunrrentAdminStrategy()));
        Set<String> appIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("perm_admingroupfunperm", "app", new QFilter[]{filter})) {
            appIds.add(row.getString("app"));
        }
        Set<String> cloudIds = new HashSet<>(16);
        // Returns early so that no "in" query runs with an empty id set.
        if (appIds.isEmpty()) {
            return cloudIds;
        }
        // Maps app ids to their business clouds; the set keeps a cloud once even when several apps
        // share it.
        for (DynamicObject row : QueryServiceHelper.query("bos_devportal_bizapp", "bizcloud",
                new QFilter[]{new QFilter("id", "in", appIds)})) {
            cloudIds.add(row.getString("bizcloud"));
        }
        return cloudIds;
    }

    /**
     * 管理员用户是否通过所在的启用管理员组拥有权限项
     *
     * @param userId       管理员用户ID
     * @param appId        应用ID
     * @param entityNumber 实体编码
     * @param permItemId   权限项ID
     * @return 是否拥有
     */
    public static boolean checkAdminPermItem(Long userId, String appId, String entityNumber, String permItemId) {
        // First collects every admin group of the user, enabled or not; the second query applies
        // the enable and scheme filters.
        Set<Object> groupIds = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_useradmingroup", "usergroup",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            groupIds.add(row.getLong("usergroup"));
        }
        // A user in no group has no admin permission, and the in-filter below is never built from
        // an empty set.
        if (groupIds.isEmpty()) {
            return false;
        }
        // All six conditions must hold on one function-permission row, and any one matching row is
        // enough.
        QFilter filter = new QFilter("usergroup", "in", groupIds);
        filter.and(new QFilter("usergroup.enable", "=", Boolean.TRUE));
        filter.and(new QFilter("usergroup.adminscheme", "=", PermCommonUtil.cunrrentAdminStrategy()));
        filter.and(new QFilter("app", "=", appId));
        filter.and(new QFilter("entitynum", "=", entityNumber));
        filter.and(new QFilter("permitem", "=", permItemId));
        return QueryServiceHelper.exists("perm_admingroupfunperm", new QFilter[]{filter});
    }

    /**
     * Super users and administrators of the old admin model govern every app; in the admin-group
     * model an administrator governs the apps of his admin groups.
     */
    public static List<String> getAdminChargeApps(long adminUserId, Object appIds) {
        // Super users, and admin users while the old admin model is enabled, get every app id in
        // the metadata table.
        if (SuperUserCache.isSuperUser(adminUserId)
                || (PermissionServiceHelper.hasEnableOldAdmin() && PermissionServiceHelper.isAdminUser(adminUserId))) {
            return DB.query(DBRoute.meta, "select fid from t_meta_bizapp", rs -> {
                List<String> apps = new ArrayList<>();
                while (rs.next()) {
                    apps.add(rs.getString(1));
                }
                return apps;
            });
        }
        // Otherwise the user's admin groups are joined to their function-permission rows, and
        // distinct returns an app granted by several groups only once.
        String sql = "select distinct f.fappid from t_perm_admingroupfunperm f"
                + " inner join t_perm_useradmingroup g on g.fusergroupid = f.fusergroupid where g.fuserid = ?";
        return DB.query(DBRoute.permission, sql, new Object[]{adminUserId}, rs -> {
            List<String> apps = new ArrayList<>();
            while (rs.next()) {
                apps.add(rs.getString(1));
            }
            return apps;
        });
    }
}
