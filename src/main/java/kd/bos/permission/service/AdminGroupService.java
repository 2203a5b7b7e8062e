/*
 * Decides what an administrator may see from two sources: a super-user check through
 * SuperUserCache and the user's admin groups in perm_useradmingroup. getAdminGroupIds loads the
 * groups and, when there are any, writes the user's admin info into CacheMrg as a side effect. The
 * two role lookups call it and then read role numbers or role ids from the groups' roleentry rows
 * in perm_admingroup.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 管理员组服务：超级管理员（perm_superuser）不受限制；其他管理员按所属管理员组（perm_useradmingroup）管辖
 */
public class AdminGroupService {

    /**
     * 是否超级管理员
     */
    public static boolean isSuperUser(Long userId) {
        // A null id counts as not a super user and is never passed to the cache.
        return null != userId && SuperUserCache.isSuperUser(userId);
    }

    /**
     * 用户所属的管理员组；有组时缓存用户的管理员信息（adminType：perm_admin 的管理员类型，无则 0；group：组 id 的 JSON）
     */
    public static Set<Long> getAdminGroupIds(Long userId) {
        Set<Long> result = new HashSet<>(4);
        for (DynamicObject one : QueryServiceHelper.query("perm_useradmingroup", "usergroup",
                new QFilter("user", "=", userId).toArray())) {
            result.add(one.getLong("usergroup"));
        }
        // A user with no admin group gets an empty set, and this call writes nothing to the cache.
        if (!result.isEmpty()) {
            DynamicObject admin = QueryServiceHelper.queryOne("perm_admin", "admintype", new QFilter("user", "=", userId).toArray());
            Map<String, String> adminInfo = new HashMap<>(2);
            // A user with groups but no perm_admin row is cached with adminType "0"; otherwise the
            // admintype long is stored as text, so 2 becomes "2".
            adminInfo.put("adminType", admin == null ? "0" : String.valueOf(admin.getLong("admintype")));
            adminInfo.put("group", SerializationUtils.toJsonString(result));
            CacheMrg.putCache(CacheMrg.getType4AdminGroupUser(), String.valueOf(userId), SerializationUtils.toJsonString(adminInfo));
        }
        return result;
    }

    /**
     * 管理员可查看（可分配）的通用角色编码，null 表示不受限制
     *
     * @param adminUserId 管理员
     * @param onlyEnable  只取启用的角色
     */
    public static Set<String> getHasViewPermComRoleNumSet(long adminUserId, boolean onlyEnable) {
        // null means unrestricted, so callers must tell it apart from an empty set, which means no
        // viewable roles.
        if (isSuperUser(adminUserId)) {
            return null;
        }
        Set<Long> adminGroupIds = getAdminGroupIds(adminUserId);
        Set<String> result = new HashSet<>(8);
        if (adminGroupIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", adminGroupIds);
        if (onlyEnable) {
            // With onlyEnable, rows must also have roleentry.role.enable true, so disabled roles
            // drop out.
            filter.and(new QFilter("roleentry.role.enable", "=", true));
        }
        List<DynamicObject> rows = QueryServiceHelper.query("perm_admingroup", "roleentry.role.number", filter.toArray());
        for (DynamicObject one : rows) {
            // Rows whose role number is null are skipped, and the set keeps each number once even
            // if several groups share the role.
            if (null != one.getString("roleentry.role.number")) {
                result.add(one.getString("roleentry.role.number"));
            }
        }
        return result;
    }

    /** Ids of the common roles the administrator's groups hold. */
    public static List<String> getHasViewPermComRoleIds(long adminUserId) {
        // Returns a list, so a role held by two of the groups appears twice. A super user is
        // treated like any other admin here, through his groups.
        List<String> roleIds = new ArrayList<>(8);
        Set<Long> adminGroupIds = getAdminGroupIds(adminUserId);
        if (adminGroupIds.isEmpty()) {
            return roleIds;
        }
        for (DynamicObject one : QueryServiceHelper.query("perm_admingroup", "roleentry.role",
                new QFilter("id", "in", adminGroupIds).toArray())) {
            if (null != one.getString("roleentry.role")) {
                roleIds.add(one.getString("roleentry.role"));
            }
        }
        return roleIds;
    }
}
