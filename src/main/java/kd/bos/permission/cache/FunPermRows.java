package kd.bos.permission.cache;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Reads the dimension objects of a function-permission source (direct grants, direct forbids,
 * common roles, business roles) and matches an object against them. Objects map to "1" when
 * subordinates are included, else "0"; a "1" is never downgraded.
 */
final class FunPermRows {

    private FunPermRows() {
    }

    /**
     * Runs the query; its first column is the object id, its second the include-sub flag. The
     * permission filter (entity, item, optional app) is appended with the given column prefix.
     */
    static Map<Long, String> dimObjs(SqlBuilder sql, String prefix, String appId, String entityNum, String permItemId) {
        sql.append(" and " + prefix + "fentitytypeid = ? and " + prefix + "fpermitemid = ?", entityNum, permItemId);
        if (StringUtils.isNotEmpty(appId)) {
            sql.append(" and " + prefix + "fbizappid = ?", appId);
        }
        return DB.query(DBRoute.permission, sql, rs -> {
            Map<Long, String> objs = new HashMap<>(16);
            while (rs.next()) {
                long id = rs.getLong(1);
                String includeSub = toFlag(rs.getString(2));
                if (!"1".equals(objs.get(id))) {
                    objs.put(id, includeSub);
                }
            }
            return objs;
        });
    }

    /**
     * The dimension-type condition over both encodings of a type ("bos_org" and "DIM_ORG"); none
     * for no types.
     */
    static void dimTypeIn(SqlBuilder sql, String column, String[] dimTypes) {
        if (dimTypes.length > 0) {
            sql.appendIn(" and " + column, dimTypes);
        }
    }

    /**
     * The validity window of a role assignment, when the validity switch is on.
     */
    static void validTime(SqlBuilder sql, String alias) {
        if (PermCommonUtil.isEnableValidateTime()) {
            Date now = new Date();
            sql.append(" and (" + alias + ".fstarttime is null or " + alias + ".fstarttime <= ?) and ("
                    + alias + ".fendtime is null or " + alias + ".fendtime >= ?)", now, now);
        }
    }

    /**
     * An org matches when it is one of the objects, or a superior of it in the view is an
     * include-sub object.
     */
    static boolean matchOrg(Map<Long, String> objs, long orgId, String orgViewNumber) {
        if (objs.containsKey(orgId)) {
            return true;
        }
        if (!objs.containsValue("1")) {
            return false;
        }
        for (Long superior : OrgUnitServiceHelper.getSuperiorOrgs(orgViewNumber, orgId)) {
            if ("1".equals(objs.get(superior))) {
                return true;
            }
        }
        return false;
    }

    static String toFlag(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value) ? "1" : "0";
    }
}
