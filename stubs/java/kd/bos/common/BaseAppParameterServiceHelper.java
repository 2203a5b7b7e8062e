/*
 * Stand-in for the host platform: the system's application parameters, kept in the host table
 * t_bas_sysparameter as key and JSON value (true, 30, "text", ...).
 */
package kd.bos.common;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BaseAppParameterServiceHelper {

    public static Map<String, Object> getParameterFromCache() {
        return DB.query(DBRoute.basedata, "SELECT fkey, fvalue FROM t_bas_sysparameter", rs -> {
            Map<String, Object> result = new HashMap<>();
            while (rs.next()) {
                String value = rs.getString("fvalue");
                result.put(rs.getString("fkey"), value == null ? null : JSON.parse(value));
            }
            return result;
        });
    }
}
