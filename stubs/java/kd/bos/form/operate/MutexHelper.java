/*
 * Stand-in for the host platform: the edit mutex of data objects. A lock on (entity, id,
 * operation) is held by the user who first required it, in the host table t_bas_mutex; another
 * user is refused with a message naming the holder.
 */
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MutexHelper {

    public static boolean require(String entityNumber, Object pkId, String operationKey, StringBuilder failInfo) {
        long userId = RequestContext.get().getCurrUserId();
        Object[] key = {entityNumber, String.valueOf(pkId), operationKey};
        Long holder = DB.query(DBRoute.basedata, "select fuserid from t_bas_mutex where fentity = ? and fpkid = ? and fop = ?", key,
                rs -> rs.next() ? rs.getLong(1) : null);
        if (holder == null) {
            DB.update(DBRoute.basedata, "insert into t_bas_mutex (fentity, fpkid, fop, fuserid) values (?, ?, ?, ?)",
                    new Object[]{entityNumber, String.valueOf(pkId), operationKey, userId});
            return true;
        }
        if (holder == userId) {
            return true;
        }
        failInfo.append("The data is being modified by user ").append(holder).append('.');
        return false;
    }
}
