/*
 * Stand-in for the host platform: the business-data log writer. Each record goes as one row into
 * the host table t_bd_log: its kind, its number and the record as JSON.
 */
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BDLogHelper {

    public static void addBDLog(BDLogInfo info) {
        List<Map<String, Object>> logs = info.getLogs();
        if (logs == null || logs.isEmpty()) {
            return;
        }
        long[] ids = DB.genLongIds("t_bd_log", logs.size());
        List<Object[]> params = new ArrayList<>(logs.size());
        for (int i = 0; i < logs.size(); i++) {
            Map<String, Object> log = logs.get(i);
            Object number = log.get("number");
            params.add(new Object[]{ids[i], info.getLogType(), number == null ? null : number.toString(),
                    JSON.toJSONString(log), new Date()});
        }
        DB.executeBatch(DBRoute.log, "INSERT INTO t_bd_log (fid, flogtype, fnumber, fcontent, fcreatetime) VALUES (?, ?, ?, ?, ?)", params);
    }
}
