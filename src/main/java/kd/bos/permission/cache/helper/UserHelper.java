package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.User;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户查询
 */
public class UserHelper {

    /**
     * 按用户字段 fieldName（如 number）的取值查用户，以取值为键
     */
    public static Map<String, Set<User>> getUserMap(Set<String> values, String fieldName) {
        Map<String, Set<User>> result = new HashMap<>(8);
        if (values == null || values.isEmpty()) {
            return result;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserHelper.getUserMap", "bos_user", "id, number, name, " + fieldName,
                new QFilter[]{new QFilter(fieldName, "in", values)}, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                User user = new User(row.getLong("id"), row.getString("number"), row.getString("name"));
                result.computeIfAbsent(row.getString(fieldName), k -> new HashSet<>(2)).add(user);
            }
        }
        return result;
    }
}
