package kd.bos.permission.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.cache.util.PermCommonUtil;

/**
 * Field rules of a user on an entity, from the user's field permissions (t_perm_userfieldperm)
 * and their details (t_perm_fieldpermdetail). Control mode "10" forbids viewing a field, any
 * other mode forbids editing it.
 */
public class FieldPermissionCache {

    private static final String SQL = "select u.forgid, u.fisincludesuborg, u.ffieldpermid, d.ffieldname, d.fcontrolmode"
            + " from t_perm_userfieldperm u inner join t_perm_fieldpermdetail d on d.fid = u.ffieldpermid"
            + " where u.fuserid = ? and d.fentitytypeid = ?";

    /** Rows of the user on the entity: {orgId, includeSub, fieldPermId, fieldName, controlMode}. */
    private static java.util.List<Object[]> rows(long userId, String appId, String entityNum) {
        String sql = SQL + (appId == null || appId.isEmpty() ? "" : " and d.fbizappid = ?");
        Object[] params = appId == null || appId.isEmpty() ? new Object[]{userId, entityNum} : new Object[]{userId, entityNum, appId};
        return DB.query(DBRoute.permission, sql, params, rs -> {
            java.util.List<Object[]> list = new java.util.ArrayList<>();
            while (rs.next()) {
                list.add(new Object[]{rs.getLong(1), FunPermRows.toFlag(rs.getString(2)), rs.getString(3),
                        rs.getString(4), rs.getString(5)});
            }
            return list;
        });
    }

    private static void add(FieldControlRule rule, Object[] row) {
        if ("10".equals(row[4])) {
            rule.getCanNotReadFields().add((String) row[3]);
        } else {
            rule.getCanNotWriteFields().add((String) row[3]);
        }
    }

    /**
     * Rules that apply in the organisation: its own rows and those of include-sub superiors.
     */
    public static FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
        FieldControlRule rule = new FieldControlRule();
        String view = PermCommonUtil.getPermOrgFuncId(entityNum);
        for (Object[] row : rows(userId, appId, entityNum)) {
            Map<Long, String> objs = new HashMap<>(1);
            objs.put((Long) row[0], (String) row[1]);
            if (FunPermRows.matchOrg(objs, orgId, view)) {
                add(rule, row);
            }
        }
        return rule;
    }

    /**
     * Rules of every organisation and scheme merged into one.
     */
    public static FieldControlRule getFieldRulesSum(long userId, String appId, String entityNum) {
        FieldControlRule rule = new FieldControlRule();
        for (Object[] row : rows(userId, appId, entityNum)) {
            add(rule, row);
        }
        return rule;
    }

    /**
     * One rule per field-permission scheme.
     */
    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        Map<String, FieldControlRule> byScheme = new LinkedHashMap<>();
        for (Object[] row : rows(userId, appId, entityNum)) {
            add(byScheme.computeIfAbsent((String) row[2], k -> new FieldControlRule()), row);
        }
        FieldControlRules rules = new FieldControlRules();
        rules.getFieldControlRules().addAll(byScheme.values());
        return rules;
    }

    /**
     * One rule per organisation.
     */
    public static Map<Long, FieldControlRule> getAllFieldControlRule(long userId, String appId, String entityNum) {
        Map<Long, FieldControlRule> byOrg = new LinkedHashMap<>();
        for (Object[] row : rows(userId, appId, entityNum)) {
            add(byOrg.computeIfAbsent((Long) row[0], k -> new FieldControlRule()), row);
        }
        return byOrg;
    }
}
