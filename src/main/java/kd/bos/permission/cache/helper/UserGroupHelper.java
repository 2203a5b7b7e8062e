package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户组帮助类
 */
public class UserGroupHelper {

    // step 5: user groups by id, number or name

    /**
     * 按ID、编码或名称查询用户组，key 为 keyField 的值
     */
    public static Map<String, Set<UsrGrp>> getUsrGrpMap(Set<String> keys, String keyField) {
        Map<String, Set<UsrGrp>> map = new HashMap<>(8);
        if (CollectionUtils.isEmpty(keys)) {
            return map;
        }
        for (DynamicObject one : QueryServiceHelper.query("bos_usrgrp", "id, name, " + keyField,
                new QFilter(keyField, "in", keys).toArray())) {
            UsrGrp usrGrp = new UsrGrp();
            usrGrp.setUserGroupId(one.getLong("id"));
            usrGrp.setUserGroupName(one.getString("name"));
            map.computeIfAbsent(one.getString(keyField), k -> new HashSet<>(2)).add(usrGrp);
        }
        return map;
    }
}
