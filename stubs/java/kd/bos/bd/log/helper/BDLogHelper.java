/*
 * Stand-in for the host platform: the business-data log service. Each record is stored in the host
 * table t_bd_log (its type, number, form, operation and the whole record as JSON).
 */
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BDLogHelper {

    public static void addBDLog(BDLogInfo info) {
        List<Object[]> params = new ArrayList<>();
        for (Map<String, Object> record : info.getRecords()) {
            params.add(new Object[]{DB.genLongId("t_bd_log"), info.getLogType(), record.get("number"),
                    record.get("form_identity"), record.get("op"), JSON.toJSONString(record)});
        }
        DB.executeBatch(DBRoute.basedata,
                "INSERT INTO t_bd_log (fid, flogtype, fnumber, fformid, fop, fcontent) VALUES (?, ?, ?, ?, ?, ?)", params);
    }
}
