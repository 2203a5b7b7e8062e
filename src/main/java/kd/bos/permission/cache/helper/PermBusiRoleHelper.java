package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务角色帮助类
 */
public class PermBusiRoleHelper {

    /**
     * 获取业务角色的用户：直接分配的用户，以及分配了该业务角色的用户组的成员
     *
     * @param keys    业务角色的键值
     * @param keyProp 键值对应的业务角色属性（如id、number）
     * @return 键值 -> 用户ID；没有用户的业务角色不在结果中
     */
    public static Map<String, Set<Long>> getUserIdSetMap(Set<String> keys, String keyProp) {
        Map<String, Set<Long>> result = new HashMap<>(keys.size());
        if (keys.isEmpty()) {
            return result;
        }
        Map<Long, String> roleKeyMap = new HashMap<>(keys.size());
        for (DynamicObject row : QueryServiceHelper.query("perm_busirole", "id," + keyProp + " rolekey",
                new QFilter[]{new QFilter(keyProp, "in", keys)})) {
            roleKeyMap.put(row.getLong("id"), row.getString("rolekey"));
        }
        if (roleKeyMap.isEmpty()) {
            return result;
        }
        QFilter userRoleFilter = new QFilter("bizrole", "in", roleKeyMap.keySet());
        for (DynamicObject row : QueryServiceHelper.query("perm_userbizrole", "bizrole,user", new QFilter[]{userRoleFilter})) {
            result.computeIfAbsent(roleKeyMap.get(row.getLong("bizrole")), v -> new HashSet<>()).add(row.getLong("user"));
        }
        QFilter groupRoleFilter = new QFilter("bizrole", "in", roleKeyMap.keySet());
        Map<Long, Set<Long>> groupRoleMap = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_usrgrpbusirole", "bizrole,usergroup", new QFilter[]{groupRoleFilter})) {
            groupRoleMap.computeIfAbsent(row.getLong("usergroup"), v -> new HashSet<>()).add(row.getLong("bizrole"));
        }
        if (groupRoleMap.isEmpty()) {
            return result;
        }
        QFilter staffFilter = new QFilter("usergroup", "in", groupRoleMap.keySet());
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroupstaff", "usergroup,user", new QFilter[]{staffFilter})) {
            for (Long roleId : groupRoleMap.get(row.getLong("usergroup"))) {
                result.computeIfAbsent(roleKeyMap.get(roleId), v -> new HashSet<>()).add(row.getLong("user"));
            }
        }
        return result;
    }
}
