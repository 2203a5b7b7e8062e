/*
 * Looks up users in bos_user and turns each row into a User of id, number and name. getUserMap
 * groups users by the value of a chosen field, while getUserInfoMapByIds keys one User per id.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.User;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户帮助类
 */
public class UserHelper {

    /**
     * 按ID、工号或姓名查询用户，key 为 keyField 的值
     */
    public static Map<String, Set<User>> getUserMap(Set<String> keys, String keyField) {
        Map<String, Set<User>> map = new HashMap<>(8);
        if (CollectionUtils.isEmpty(keys)) {
            return map;
        }
        // The key is read from the row by keyField, so it has to be one of the selected columns
        // id, number or name; users with equal names share one set.
        for (DynamicObject one : QueryServiceHelper.query("bos_user", "id, number, name",
                new QFilter(keyField, "in", keys).toArray())) {
            map.computeIfAbsent(one.getString(keyField), k -> new HashSet<>(2))
                    .add(new User(one.getLong("id"), one.getString("number"), one.getString("name")));
        }
        return map;
    }

    /** Users by id. */
    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIds, Set<String> fields) {
        Map<Long, User> map = new HashMap<>(8);
        for (DynamicObject one : QueryServiceHelper.query("bos_user", "id, number, name",
                new QFilter("id", "in", userIds).toArray())) {
            // A repeated id would overwrite the earlier entry.
            map.put(one.getLong("id"), new User(one.getLong("id"), one.getString("number"), one.getString("name")));
        }
        return map;
    }
}
