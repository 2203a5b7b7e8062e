/*
 * Checks permission items granted or forbidden to a user directly, without roles. grants and
 * forbids each build a query over their own table and hand it to FunPermRows, which adds the
 * dimension-type and permission filters and returns object id to include-sub flag. Each public
 * check reduces that map to 1 or 0: by emptiness, by an org match that includes include-sub
 * superiors, or by an exact key. Unlike role assignments, these rows get no validity-window
 * condition.
 */
package kd.bos.permission.cache;

import java.util.Map;

import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.util.PermCommonUtil;

/**
 * Function-permission checks through the permissions granted to, or forbidden for, a user
 * directly. Grants are the rows of t_perm_userpermdetail, forbids those of t_perm_disfunperm.
 * Each check answers 1 (granted / forbidden) or 0.
 */
public class UserDirectFunPermService {

    /**
     * An empty type array makes dimTypeIn add no condition, so the WithOutOrg checks count a row
     * of any dimension type.
     */
    private static final String[] NO_DIM = new String[0];

    static Map<Long, String> grants(long userId, String[] dimTypes, String appId, String entityNum, String permItemId) {
        SqlBuilder sql = new SqlBuilder().append("select fdimid, fisincludesub from t_perm_userpermdetail where fuserid = ?", userId);
        FunPermRows.dimTypeIn(sql, "fdimtype", dimTypes);
        // The empty prefix makes the permission filter use the unqualified columns of
        // t_perm_userpermdetail.
        return FunPermRows.dimObjs(sql, "", appId, entityNum, permItemId);
    }

    static Map<Long, String> forbids(long userId, String[] dimTypes, String appId, String entityNum, String permItemId) {
        // Forbids are read from forgid and fisincludesuborg, so a forbid on an org with
        // include-sub set also covers its subordinates in matchOrg.
        SqlBuilder sql = new SqlBuilder().append("select forgid, fisincludesuborg from t_perm_disfunperm where fuserid = ?", userId);
        FunPermRows.dimTypeIn(sql, "fdimtype", dimTypes);
        return FunPermRows.dimObjs(sql, "", appId, entityNum, permItemId);
    }

    public static int cacheCheckDisPermWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        return forbids(userId, NO_DIM, appId, entityNum, permItemId).isEmpty() ? 0 : 1;
    }

    public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        return grants(userId, NO_DIM, appId, entityNum, permItemId).isEmpty() ? 0 : 1;
    }

    public static int cacheCheckDisPermWithOrg(long userId, long orgId, String orgViewNumber, String appId,
                                               String entityNum, String permItemId) {
        Map<Long, String> objs = forbids(userId, PermCommonUtil.getSuitableDimType("bos_org"), appId, entityNum, permItemId);
        return FunPermRows.matchOrg(objs, orgId, orgViewNumber) ? 1 : 0;
    }

    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgViewNumber, String appId,
                                                  String entityNum, String permItemId) {
        Map<Long, String> objs = grants(userId, PermCommonUtil.getSuitableDimType("bos_org"), appId, entityNum, permItemId);
        return FunPermRows.matchOrg(objs, orgId, orgViewNumber) ? 1 : 0;
    }

    public static int cacheCheckDisPermWithDim(long userId, long dimObjId, String dimType, String appId,
                                               String entityNum, String permItemId) {
        // The Dim checks compare only the exact object id; include-sub flags play no part here.
        return forbids(userId, PermCommonUtil.getSuitableDimType(dimType), appId, entityNum, permItemId)
                .containsKey(dimObjId) ? 1 : 0;
    }

    public static int cacheCheckPermissionWithDim(long userId, long dimObjId, String dimType, String appId,
                                                  String entityNum, String permItemId) {
        return grants(userId, PermCommonUtil.getSuitableDimType(dimType), appId, entityNum, permItemId)
                .containsKey(dimObjId) ? 1 : 0;
    }

    /**
     * Returns the raw forbid map unexpanded: include-sub objects are not resolved to their
     * subordinates.
     */
    public static Map<Long, String> cacheGetDisPermDimObj(long userId, String dimType, String appId,
                                                          String entityNum, String permItemId) {
        return forbids(userId, PermCommonUtil.getSuitableDimType(dimType), appId, entityNum, permItemId);
    }
}
