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
        String select = "id".equals(keyField) || "number".equals(keyField) ? "id, number" : "id, number, " + keyField;
        for (DynamicObject one : QueryServiceHelper.query("perm_busirole", select, keyFilter(keys, keyField).toArray())) {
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
            if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNumber)) {
                continue;
            }
            List<String> entities = map.computeIfAbsent(one.getString(keyField), k -> new HashMap<>(4))
                    .computeIfAbsent(appId, k -> new ArrayList<>(8));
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
        for (DynamicObject one : QueryServiceHelper.query("perm_busirole", "id, " + ("id".equals(keyField) ? "" : keyField + ", ")
                + "role_entry.role_visible", keyFilter(keys, keyField).toArray())) {
            String comRoleId = one.getString("role_entry.role_visible");
            if (StringUtils.isEmpty(comRoleId)) {
                continue;
            }
            map.computeIfAbsent(one.getString(keyField), k -> new HashSet<>(4))
                    .add(new BusiRoleComRole(one.getLong("id"), comRoleId));
        }
        return map;
    }
}
