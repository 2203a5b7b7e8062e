/*
 * Decides whether a user skips forbidden-function checks by testing for a perm_superuser record
 * whose user is that id and is enabled; a null id returns false without querying.
 */
package kd.bos.permission.cache.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户直接禁用功能权限帮助类
 */
public class DirectDisFunHelper {

    /**
     * 用户是否忽略禁用功能权限的校验：启用的超级用户不受禁用权限限制
     *
     * @param userId 用户ID
     * @return 是否忽略
     */
    public static boolean isUserIgnoreCheckDisFuncPerm(Long userId) {
        if (userId == null) {
            return false;
        }
        QFilter filter = new QFilter("user", "=", userId);
        filter.and(new QFilter("user.enable", "=", Boolean.TRUE));
        return QueryServiceHelper.exists("perm_superuser", new QFilter[]{filter});
    }
}
