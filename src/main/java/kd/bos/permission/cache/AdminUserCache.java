/*
 * Checks whether a user id has admin tags by querying perm_useradmintags on each call. A null or
 * empty id gives false, and a non-numeric id throws NumberFormatException from Long.valueOf.
 */
package kd.bos.permission.cache;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理员用户
 */
public class AdminUserCache {

    /**
     * 用户是否管理员（带管理员标签）
     */
    public static boolean isAdminUser(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return false;
        }
        return QueryServiceHelper.exists("perm_useradmintags", new QFilter[]{new QFilter("user", "=", Long.valueOf(userId))});
    }
}
