/*
 * Loads what roles grant: the apps and entities reached by each role's function permissions, and
 * the data rules and property data rules tied to each role. Both rule getters share queryRoleRule,
 * which builds one SQL query over a given table and hands each row to a RuleRow callback that
 * fills the caller's map. Plain SQL runs on the permission route, while looking roles up by id,
 * number or name goes through the perm_role ORM entity. Empty role-id input returns an empty map
 * without querying.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用角色帮助类：角色、角色的功能权限所涉应用实体、角色的数据规则
 */
public class PermRoleHelper {

    /**
     * 角色功能权限涉及的应用与实体：roleId - appId - 实体编码
     */
    public static Map<String, Map<String, Set<String>>> getRoleIdAppEntSetMap(Set<String> roleIds) {
        Map<String, Map<String, Set<String>>> map = new HashMap<>(8);
        if (CollectionUtils.isEmpty(roleIds)) {
            return map;
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("select froleid, fbizappid, fentitytypeid from t_perm_rolepermdetial where ");
        sb.appendIn("froleid", roleIds);
        DB.query(DBRoute.permission, sb, rs -> {
            while (rs.next()) {
                // Nests role id, then app id, then the set of entity numbers; a role with grants
                // in two apps gets two inner entries.
                map.computeIfAbsent(rs.getString("froleid"), k -> new HashMap<>(4))
                        .computeIfAbsent(rs.getString("fbizappid"), k -> new HashSet<>(8)).add(rs.getString("fentitytypeid"));
            }
            return null;
        });
        return map;
    }

    /**
     * 角色的数据规则（新模型）：roleId - 规则
     */
    public static Map<String, Set<NewDrPerm>> getNewDrPermSetMap(Set<String> roleIds, Set<String> appIds) {
        Map<String, Set<NewDrPerm>> map = new HashMap<>(8);
        // The lambda captures map, so each row queryRoleRule reads lands in it; queryRoleRule
        // itself returns nothing.
        queryRoleRule("t_perm_roledatarule", roleIds, appIds, (roleId, appId, entNum) ->
                map.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(new NewDrPerm(appId, entNum)));
        return map;
    }

    /**
     * 角色的属性数据规则（新模型）：roleId - 规则
     */
    public static Map<String, Set<NewDrPrPerm>> getNewDrPrPermSetMap(Set<String> roleIds, Set<String> appIds) {
        Map<String, Set<NewDrPrPerm>> map = new HashMap<>(8);
        queryRoleRule("t_perm_roledatarule_prop", roleIds, appIds, (roleId, appId, entNum) ->
                map.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(new NewDrPrPerm(appId, entNum)));
        return map;
    }

    private interface RuleRow {
        void accept(String roleId, String appId, String entNum);
    }

    /**
     * Only the two rule getters call this, each with a fixed table name, which is concatenated
     * into the SQL text.
     */
    private static void queryRoleRule(String table, Set<String> roleIds, Set<String> appIds, RuleRow consumer) {
        if (CollectionUtils.isEmpty(roleIds)) {
            return;
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("select froleid, fappid, fentitynum from " + table + " where ");
        sb.appendIn("froleid", roleIds);
        // Null or empty appIds leaves the query unrestricted by app, so roles {r1} with no app ids
        // reads every rule row of r1.
        if (!CollectionUtils.isEmpty(appIds)) {
            sb.append(" and ");
            sb.appendIn("fappid", appIds);
        }
        DB.query(DBRoute.permission, sb, rs -> {
            while (rs.next()) {
                consumer.accept(rs.getString("froleid"), rs.getString("fappid"), rs.getString("fentitynum"));
            }
            // Rows are delivered through the consumer, so the handler has nothing to return.
            return null;
        });
    }

    /**
     * 按ID、编码或名称查询通用角色，key 为 keyField 的值
     */
    public static Map<String, Set<ComRole>> getRoleIdOrNumOrNameComRoleMap(Set<String> keys, String keyField) {
        Map<String, Set<ComRole>> map = new HashMap<>(8);
        if (CollectionUtils.isEmpty(keys)) {
            return map;
        }
        // id and number are always selected to build ComRole; any other keyField, such as name, is
        // added as a third column, giving "id, number, name", so it can be read back as the key.
        String select = "id".equals(keyField) || "number".equals(keyField) ? "id, number" : "id, number, " + keyField;
        for (DynamicObject one : QueryServiceHelper.query("perm_role", select, new QFilter(keyField, "in", keys).toArray())) {
            // Roles sharing a key value, such as two roles with one name, collect in the same set.
            map.computeIfAbsent(one.getString(keyField), k -> new HashSet<>(2))
                    .add(new ComRole(one.getString("id"), one.getString("number")));
        }
        return map;
    }
}
