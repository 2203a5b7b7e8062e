/*
 * Stand-in for the host platform: the base-data log writer. Each record goes into the host table
 * t_bd_log as its kind, number and the record as JSON.
 */
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BDLogHelper {

    public static void addBDLog(BDLogInfo info) {
        List<Object[]> params = new ArrayList<>();
        for (Map<String, Object> record : info.getRecords()) {
            params.add(new Object[]{DB.genLongId("t_bd_log"), info.getLogType(), String.valueOf(record.get("number")),
                    JSON.toJSONString(record)});
        }
        DB.executeBatch(DBRoute.basedata, "insert into t_bd_log (fid, flogtype, fnumber, fcontent) values (?, ?, ?, ?)", params);
    }
}
