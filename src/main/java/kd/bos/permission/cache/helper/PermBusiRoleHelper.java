/*
 * Answers questions about business roles in perm_busirole. Each role is looked up by a chosen key
 * field such as id, number or name, and the result is returned under that key's string value.
 * keyFilter builds the shared in-condition, converting keys to Long when the field is id.
 * getUserIdSetMap first resolves roles to ids. It then merges users assigned directly through
 * perm_userbizrole with members of user groups assigned through perm_usrgrpbusirole and
 * bos_usergroupstaff.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 业务角色（perm_busirole）帮助类
 */
public class PermBusiRoleHelper {

    private static QFilter keyFilter(Set<String> keys, String keyField) {
        // With keyField "id", every key must parse as a long, e.g. "1001" -> 1001L; a non-numeric
        // key throws NumberFormatException.
        Object values = "id".equals(keyField) ? keys.stream().map(Long::valueOf).collect(Collectors.toSet()) : keys;
        return new QFilter(keyField, "in", values);
    }

    /**
     * 按ID、编码或名称查询业务角色，key 为 keyField 的值
     */
    public static Map<String, Set<BusiRole>> getRoleIdOrNumOrNameBusiRoleMap(Set<String> keys, String keyField) {
        Map<String, Set<BusiRole>> map = new HashMap<>(8);
        if (CollectionUtils.isEmpty(keys)) {
            return map;
        }
        // The key column is added only when keyField is neither id nor number, since those two are
        // selected already.
        String select = "id".equals(keyField) || "number".equals(keyField) ? "id, number" : "id, number, " + keyField;
        for (DynamicObject one : QueryServiceHelper.query("perm_busirole", select, keyFilter(keys, keyField).toArray())) {
            // Several roles sharing a key value, such as a name, collect into one set.
            map.computeIfAbsent(one.getString(keyField), k -> new HashSet<>(2))
                    .add(new BusiRole(one.getLong("id"), one.getString("number")));
        }
        return map;
    }

    /**
     * 业务角色功能权限涉及的应用与实体：key 为 keyField 的值，value 为 appId - 实体编码
     */
    public static Map<String, Map<String, List<String>>> getAppEntityByBizRole(Set<String> keys, String keyField) {
        Map<String, Map<String, List<String>>> map = new HashMap<>(8);
        if (CollectionUtils.isEmpty(keys)) {
            return map;
        }
        for (DynamicObject one : QueryServiceHelper.query("perm_busirole",
                keyField + ", bizroleperm.bizapp, bizroleperm.entitytype", keyFilter(keys, keyField).toArray())) {
            String appId = one.getString("bizroleperm.bizapp");
            String entityNumber = one.getString("bizroleperm.entitytype");
            // Rows missing either the app or the entity are skipped, so a role with no function
            // permission is absent from the map.
            if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNumber)) {
                continue;
            }
            List<String> entities = map.computeIfAbsent(one.getString(keyField), k -> new HashMap<>(4))
                    .computeIfAbsent(appId, k -> new ArrayList<>(8));
            // The contains check keeps each entity once per app, in first-seen order.
            if (!entities.contains(entityNumber)) {
                entities.add(entityNumber);
            }
        }
        return map;
    }

    /**
     * 业务角色包含的通用角色：key 为 keyField 的值
     */
    public static Map<String, Set<BusiRoleComRole>> getComRoleSetMap(Set<String> keys, String keyField) {
        Map<String, Set<BusiRoleComRole>> map = new HashMap<>(8);
        if (CollectionUtils.isEmpty(keys)) {
            return map;
        }
        // Select example: keyField "id" gives "id, role_entry.role_visible", and "number" gives
        // "id, number, role_entry.role_visible".
        for (DynamicObject one : QueryServiceHelper.query("perm_busirole", "id, " + ("id".equals(keyField) ? "" : keyField + ", ")
                + "role_entry.role_visible", keyFilter(keys, keyField).toArray())) {
            String comRoleId = one.getString("role_entry.role_visible");
            // Entry rows with no common role are skipped.
            if (StringUtils.isEmpty(comRoleId)) {
                continue;
            }
            map.computeIfAbsent(one.getString(keyField), k -> new HashSet<>(4))
                    .add(new BusiRoleComRole(one.getLong("id"), comRoleId));
        }
        return map;
    }

    /**
     * 获取业务角色的用户：直接分配的用户，以及分配了该业务角色的用户组的成员
     *
     * @param keys    业务角色的键值
     * @param keyProp 键值对应的业务角色属性（如id、number）
     * @return 键值 -> 用户ID；没有用户的业务角色不在结果中
     */
    public static Map<String, Set<Long>> getUserIdSetMap(Set<String> keys, String keyProp) {
        // keys must not be null, because its size is read before the empty check.
        Map<String, Set<Long>> result = new HashMap<>(keys.size());
        if (keys.isEmpty()) {
            return result;
        }
        Map<Long, String> roleKeyMap = new HashMap<>(keys.size());
        // The key column is aliased as rolekey, so it can be read the same way whatever keyProp
        // names.
        for (DynamicObject row : QueryServiceHelper.query("perm_busirole", "id," + keyProp + " rolekey",
                new QFilter[]{keyFilter(keys, keyProp)})) {
            roleKeyMap.put(row.getLong("id"), row.getString("rolekey"));
        }
        // If no role matches, no user queries are run.
        if (roleKeyMap.isEmpty()) {
            return result;
        }
        QFilter userRoleFilter = new QFilter("bizrole", "in", roleKeyMap.keySet());
        for (DynamicObject row : QueryServiceHelper.query("perm_userbizrole", "bizrole,user", new QFilter[]{userRoleFilter})) {
            // Users assigned directly; the set absorbs repeats.
            result.computeIfAbsent(roleKeyMap.get(row.getLong("bizrole")), v -> new HashSet<>()).add(row.getLong("user"));
        }
        QFilter groupRoleFilter = new QFilter("bizrole", "in", roleKeyMap.keySet());
        Map<Long, Set<Long>> groupRoleMap = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_usrgrpbusirole", "bizrole,usergroup", new QFilter[]{groupRoleFilter})) {
            // Maps each group id to the matched roles assigned to it.
            groupRoleMap.computeIfAbsent(row.getLong("usergroup"), v -> new HashSet<>()).add(row.getLong("bizrole"));
        }
        if (groupRoleMap.isEmpty()) {
            // Without group assignments, the direct users are the whole result.
            return result;
        }
        QFilter staffFilter = new QFilter("usergroup", "in", groupRoleMap.keySet());
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroupstaff", "usergroup,user", new QFilter[]{staffFilter})) {
            // Each member is added under every role its group holds. If group 7 has roles 1 and 2,
            // the member goes under both keys, and a user who is also assigned directly appears
            // once.
            for (Long roleId : groupRoleMap.get(row.getLong("usergroup"))) {
                result.computeIfAbsent(roleKeyMap.get(roleId), v -> new HashSet<>()).add(row.getLong("user"));
            }
        }
        return result;
    }
}
