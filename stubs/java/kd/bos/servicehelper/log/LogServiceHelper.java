/*
 * Stand-in for the host platform: the log service; records go to the host table t_log_operation.
 * A record without user, org or time gets those of the current request.
 */
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;

public class LogServiceHelper {

    private static final String INSERT = "INSERT INTO t_log_operation (fid, fuserid, forgid, foptime, fbizappid, fbizobjid, "
            + "fopkey, fopname, fopdesc, fbillid, fbillno, fclienttype, fclientip) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

    public static void addLog(AppLogInfo info) {
        addBatchLog(Collections.singletonList(info));
    }

    public static void addBatchLog(List<AppLogInfo> infos) {
        if (infos.isEmpty()) {
            return;
        }
        long[] ids = DB.genLongIds("t_log_operation", infos.size());
        RequestContext ctx = RequestContext.get();
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < infos.size(); i++) {
            AppLogInfo info = infos.get(i);
            OpLogAppInfo op = info instanceof OpLogAppInfo ? (OpLogAppInfo) info : null;
            rows.add(new Object[]{ids[i], info.getUserID() == null ? ctx.getCurrUserId() : info.getUserID(),
                    info.getOrgID() == null ? ctx.getOrgId() : info.getOrgID(), info.getOpTime() == null ? new Date() : info.getOpTime(),
                    info.getBizAppID(), info.getBizObjID(), op == null ? null : op.getOpKey(), info.getOpName(),
                    info.getOpDescription(), op == null ? null : op.getModifyBillID(), op == null ? null : op.getModifyBillNo(),
                    info.getClientType(), info.getClientIP()});
        }
        DB.executeBatch(DBRoute.log, INSERT, rows);
    }
}
