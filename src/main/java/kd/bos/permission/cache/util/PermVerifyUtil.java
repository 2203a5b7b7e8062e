/*
 * Reports which numbers exist in an entity, returning a map from each requested number to true or
 * false from one query.
 */
package kd.bos.permission.cache.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验工具
 */
public class PermVerifyUtil {

    /**
     * 编码在实体（或隔离维度类型）中是否存在，key 为编码
     */
    public static Map<String, Boolean> getExistMapByNum(String entityNumber, Set<String> numbers) {
        Map<String, Boolean> map = new HashMap<>(8);
        // No numbers means an empty map and no query.
        if (CollectionUtils.isEmpty(numbers)) {
            return map;
        }
        for (String number : numbers) {
            // Every number starts as false, so ones the query does not find keep a false entry.
            map.put(number, false);
        }
        for (DynamicObject one : QueryServiceHelper.query(entityNumber, "number", new QFilter("number", "in", numbers).toArray())) {
            // Each number the query finds is switched to true.
            map.put(one.getString("number"), true);
        }
        return map;
    }
}
