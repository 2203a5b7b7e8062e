/*
 * Stand-in for the host platform: the parameters of forms (public and bill parameters), kept in
 * the host table t_bas_formparameter as form id, key and JSON value.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadPublicParametersFromCache(String formId) {
        return DB.query(DBRoute.basedata, "SELECT fkey, fvalue FROM t_bas_formparameter WHERE fformid = ?", new Object[]{formId}, rs -> {
            Map<String, Object> result = new HashMap<>();
            while (rs.next()) {
                String value = rs.getString("fvalue");
                result.put(rs.getString("fkey"), value == null ? null : JSON.parse(value));
            }
            return result;
        });
    }

    public static Object getBillParameter(String formId, String paramKey) {
        return loadPublicParametersFromCache(formId).get(paramKey);
    }
}
