/*
 * Answers super-user questions from perm_superuser rows whose linked user is enabled. isSuperUser
 * tests whether such a row exists for one user, and getAllUserIdSet collects every such user id.
 * Both apply the same enabled filter, so a listed but disabled user counts in neither.
 */
package kd.bos.permission.cache;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Super users: the enabled users listed in perm_superuser. A super user holds every permission.
 */
public class SuperUserCache {

    public static boolean isSuperUser(long userId) {
        return QueryServiceHelper.exists("perm_superuser",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("user.enable", "=", "1")});
    }

    public static Set<Long> getAllUserIdSet() {
        Set<Long> userIds = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_superuser", "user.id",
                new QFilter[]{new QFilter("user.enable", "=", "1")})) {
            userIds.add(row.getLong("user.id"));
        }
        return userIds;
    }
}
