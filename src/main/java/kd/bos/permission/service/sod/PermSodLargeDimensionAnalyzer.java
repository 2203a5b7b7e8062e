/*
 * Finds the users who, under one mutually exclusive rule, hold a large number of permission
 * dimensions, and accumulates a weighted count per user ID into the rule's user dimension map. The
 * public analyze resolves the rule's main and mutex items to entity types and permission items,
 * then hands them to a private analyze. That method derives one threshold and applies it to
 * several sources: roles, user groups, business roles (through their organization counts), and
 * direct or disabled user permission details. Every source adds into the same map through
 * addRecord, so a user's total is the sum of all sources. The map is finally trimmed to the plan's
 * user range, if one is set.
 */
package kd.bos.permission.service.sod;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.sod.IPermSodReporter;
import kd.bos.permission.api.sod.PermSodPlan;
import kd.bos.permission.api.sod.PermSodRule;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分析互斥规则下分配了大量权限维度的用户。
 */
public class PermSodLargeDimensionAnalyzer extends AbstractPermSodConsumer {

    /**
     * Floor for the per-dimension threshold, so a large divisor cannot push the limit below 1,000.
     */
    private final int THRESHOLD_PERM_MIN = 1_000;
    /**
     * Floor for the threshold on direct user permission details, which is ten times the dimension
     * limit but never less than 10,000.
     */
    private final int THRESHOLD_USER_PERM_MIN = 10_000;

    /**
     * Groups by user and role, so a user with several matching roles returns several rows; the
     * caller sums them per user.
     */
    private static final String SELECT_ROLE_USER = "select fuserid, count(fuserid) from t_perm_userrole where froleid in (%s) " +
            "group by fuserid,froleid HAVING count(fuserid) > ?";
    private static final String SELECT_ROLE_USERGROUP = "select fusrgrpid, count(fusrgrpid) from t_perm_usrgrprole where froleid in (%s) " +
            "group by fusrgrpid,froleid HAVING count(fusrgrpid) > ?";

    /**
     * Counts organization rows per business role; only roles above the threshold come back, and
     * these become the weights spread to their users.
     */
    private static final String SELECT_BIZROLE_ORG = "select fid, count(fid) from t_perm_bizroleorg where fid in (%s) "
            + " group by fid HAVING count(fid) > ?";

    // 业务角色分配的用户。
    private static final String SELECT_BIZROLE_USER = "select fuserid, fbizroleid from t_perm_userbizrole where fbizroleid in (%s)";
    // 业务角色分配的用户组，按组查出后再分摊到组内用户。
    private static final String SELECT_BIZROLE_USERGROUP = "select fusrgrpid, fbizroleid from t_perm_usrgrpbizrole where fbizroleid in (%s)";

    // 用户直接分配的权限明细。
    private static final String SELECT_USER_PERMDETAIL = "select fuserid, count(fuserid) from t_perm_userpermdetail " +
            "where fentitytypeid in (%s) and fpermitemid in (%s) group by fuserid HAVING count(fuserid) > ?";
    // 用户禁用的功能权限。
    private static final String SELECT_USER_PERMDETAIL_DISABLE = "select fuserid, count(fuserid) from t_perm_disfunperm " +
            "where fentitytypeid in (%s) and fpermitemid in (%s) group by fuserid HAVING count(fuserid) > ?";

    private static final Log log = LogFactory.getLog(PermSodLargeDimensionAnalyzer.class);

    /**
     * Supplies the optional user range that limits which users stay in the result.
     */
    private PermSodPlan plan;
    private IPermSodReporter reporter;
    /**
     * Supplies the rule, user and dimension limits that the threshold is derived from.
     */
    private PermSodTaskProgressHandler progressHandler;

    public PermSodLargeDimensionAnalyzer(PermSodPlan plan, IPermSodReporter reporter,
                                         PermSodTaskProgressHandler progressHandler) {
        this.plan = plan;
        this.reporter = reporter;
        this.progressHandler = progressHandler;
    }

    /**
     * Returns false without analyzing when every main item, every mutex item, or every resolved
     * permission item is missing; otherwise it fills the rule's user dimension map and returns
     * true.
     */
    public boolean analyze(PermSodRule rule) {
        reporter.addProgressMessage(ResManager.getKDString("PermSodLargeDimensionAnalyzer_0", "bos-mservice-permission", new Object[0]));
        // Main and mutex IDs are collected into one list, since the query below resolves them
        // together.
        List<Long> ids = new ArrayList<>(rule.getMainItemIds().size() + rule.getMutexItemIds().size());
        addPermItemIds(ids, rule.getMainItemIds());
        // The check runs after parsing because addPermItemIds removes non-numeric entries from the
        // rule's own list, so a list of only invalid IDs ends up empty here.
        if (rule.getMainItemIds().isEmpty()) {
            log.info("【SOD】互斥规则的主项目无效。");
            return false;
        }
        addPermItemIds(ids, rule.getMutexItemIds());
        if (rule.getMutexItemIds().isEmpty()) {
            log.info("【SOD】互斥规则的互斥项目无效。");
            return false;
        }

        Set<String> entityTypeIds = new HashSet<>(ids.size());
        Set<String> permItemIds = new HashSet<>(ids.size());

        // Maps the numeric item IDs to the entity type and permission item strings that the SQL
        // and filters below match on.
        QFilter permItemIdFilter = new QFilter("id", "in", ids);
        QFilter[] filters = new QFilter[] { permItemIdFilter };
        DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractPermSodService.analyzePermItemRule",
                "perm_functionpermquery", "entitytype,permitem", filters, "");
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                entityTypeIds.add(row.getString("entitytype"));
                permItemIds.add(row.getString("permitem"));
            }
        }

        if (permItemIds.isEmpty()) {
            log.info("【SOD】互斥规则的权限项查找不到：" + ids);
            return false;
        }

        analyze(rule, entityTypeIds, permItemIds);
        return true;
    }

    /**
     * Assumes permItemIds is non-empty, which the public analyze guarantees, so ruleLimit is at
     * least 1.
     */
    private void analyze(PermSodRule rule, Set<String> entityTypeIds, Set<String> permItemIds) {
        // 解析互斥规则，拿到每个互斥规则下的权限项数量，按这个数量平均
        int ruleLimit = Math.min(progressHandler.getRuleLimit(), permItemIds.size());

        // Integer division spreads the overall dimension budget over users and rule items. For
        // example, a limit of 10,000,000 with a user limit of 100 and a ruleLimit of 5 gives
        // 20,000; a result of 500 would be raised to 1,000.
        int dimensionLimit = Math.max(progressHandler.getDimensionLimit() / (progressHandler.getUserLimit() * ruleLimit),
                THRESHOLD_PERM_MIN);

        // This is the rule's own map, so every step below writes into the rule's result directly.
        Map<Long, Integer> userDimensionMap = rule.getUserDimensionMap();
        // 按登记在角色上的权限项解析用户
        analyzeRole(userDimensionMap, entityTypeIds, permItemIds, dimensionLimit);
        analyzeBizRoleExtended(userDimensionMap, entityTypeIds, permItemIds, dimensionLimit);
        analyzeBizRoleDisabled(userDimensionMap, entityTypeIds, permItemIds, dimensionLimit);

        // With the 20,000 example, the detail threshold is max(200,000, 10,000) = 200,000.
        int userPermThreshold = Math.max(dimensionLimit * 10, THRESHOLD_USER_PERM_MIN);
        // Directly granted and disabled details are counted separately and both add to the same
        // user totals.
        analyzeUserPermItem(userDimensionMap, SELECT_USER_PERMDETAIL, entityTypeIds, permItemIds, userPermThreshold);
        analyzeUserPermItem(userDimensionMap, SELECT_USER_PERMDETAIL_DISABLE, entityTypeIds, permItemIds, userPermThreshold);

        // 指定了用户范围，只保留指定用户。
        Set<Object> userRange = plan.getPkFilter(PermSodSourceType.BOS_USER);
        // A null range means no restriction; otherwise any user not in the range is removed after
        // all counting is done.
        if (userRange != null) {
            Iterator<Map.Entry<Long, Integer>> iterator = rule.getUserDimensionMap().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Integer> entry = iterator.next();
                if (!userRange.contains(entry.getKey())) {
                    iterator.remove();
                }
            }
        }

        log.info("【SOD】分配大量权限的用户的分析阈值：【参数】{}【阈值】{}", progressHandler.getDimensionLimit(), dimensionLimit);
        log.info("【SOD】分析结果：【{}】{}", rule.getUserDimensionMap().size(), rule.getUserDimensionMap());
    }

    /**
     * Role IDs are processed in batches of 10 to keep each IN clause short.
     */
    private Set<String> analyzeRole(Map<Long, Integer> userDimensionMap, Set<String> entityTypeIds, Set<String> permItemIds, int threshold) {
        Set<String> roleIds = getPermItemRoleIds(entityTypeIds, permItemIds);
        Set<Object> bizRoleIds = new HashSet<>(64);
        BaseBatchHandler.handle(new ArrayList<>(roleIds), 10, batchRoleIds -> {
            // 角色下直接分配的用户的维度
            query(userDimensionMap, SELECT_ROLE_USER, batchRoleIds, threshold, null);
            // Group counts are first totaled per group, then credited to every member of that
            // group.
            analyzeUserGroupRolePermItem(userDimensionMap, SELECT_ROLE_USERGROUP, batchRoleIds, threshold);

            // 角色登记到业务角色。
            bizRoleIds.addAll(getBizRoleIds(batchRoleIds));
        });
        // Business roles that contain any of these roles pass their organization count on to
        // their users.
        analyzeBizRolePermItem(userDimensionMap, bizRoleIds, threshold);
        return roleIds;
    }

    /**
     * Picks business roles whose extended permissions match both an entity type and a permission
     * item of the rule.
     */
    private void analyzeBizRoleExtended(Map<Long, Integer> userDimensionMap, Set<String> entityTypeIds, Set<String> permItemIds, int threshold) {
        QFilter entityFilter = new QFilter("bizroleperm.entitytype", "in", entityTypeIds);
        QFilter permItemFilter = new QFilter("bizroleperm.permitem", "in", permItemIds);
        entityFilter = entityFilter.and(permItemFilter);
        Set<Object> bizRoleIds = getBizRoleIds(entityFilter);
        analyzeBizRolePermItem(userDimensionMap, bizRoleIds, threshold);
    }

    /**
     * Same as the extended case, but it matches the business role's disabled permissions.
     */
    private void analyzeBizRoleDisabled(Map<Long, Integer> userDimensionMap, Set<String> entityTypeIds, Set<String> permItemIds, int threshold) {
        QFilter entityFilter = new QFilter("bizroledisperm.entitytypeforbid", "in", entityTypeIds);
        QFilter permItemFilter = new QFilter("bizroledisperm.permitemforbid", "in", permItemIds);
        entityFilter = entityFilter.and(permItemFilter);
        Set<Object> bizRoleIds = getBizRoleIds(entityFilter);
        analyzeBizRolePermItem(userDimensionMap, bizRoleIds, threshold);
    }

    /**
     * Processes business roles in batches of 10; only roles whose organization count passes the
     * threshold contribute anything.
     */
    private void analyzeBizRolePermItem(Map<Long, Integer> userDimensionMap, Set<Object> bizRoleIds, int threshold) {
        BaseBatchHandler.handle(new ArrayList<>(bizRoleIds), 10, batchBizRoleIds -> {
            // 先计算业务角色的组织维度，只保留超过阈值的业务角色。
            Map<Long, Integer> bizRoleDimensionMap = new HashMap<>(batchBizRoleIds.size());
            // The threshold goes into the HAVING clause, so roles at or below it never enter
            // bizRoleDimensionMap.
            query(bizRoleDimensionMap, SELECT_BIZROLE_ORG, batchBizRoleIds, threshold, null);
            // 业务角色的维度分摊到其分配的用户及用户组。
            Set<Long> bigBizRoleIds = bizRoleDimensionMap.keySet();

            // No threshold here. Each assignment row adds that business role's organization count
            // to the user; a role with 1,500 organizations assigned to one user adds 1,500.
            query(userDimensionMap, SELECT_BIZROLE_USER, bigBizRoleIds, null, bizRoleDimensionMap);
            // Group totals are gathered separately because they must be expanded to members before
            // reaching the user map.
            Map<Long, Integer> userGroupTotalMap = new HashMap<>(64);
            query(userGroupTotalMap, SELECT_BIZROLE_USERGROUP, bigBizRoleIds, null, bizRoleDimensionMap);
            getUserByGroupIds(userDimensionMap, userGroupTotalMap);
        });
    }

    /**
     * An empty batch returns early, so no SQL with an empty IN list is built.
     */
    private void analyzeUserGroupRolePermItem(Map<Long, Integer> userDimensionMap, String sql, Collection params, Integer threshold) {
        if (params.isEmpty()) {
            return;
        }
        Map<Long, Integer> userGroupTotalMap = new HashMap<>(64);
        query(userGroupTotalMap, sql, params, threshold, null);
        getUserByGroupIds(userDimensionMap, userGroupTotalMap);
    }

    /**
     * Skips the query when either ID set is empty, because both fill IN clauses.
     */
    private void analyzeUserPermItem(Map<Long, Integer> userDimensionMap, String sql, Set<String> entityTypeIds, Set<String> permItemIds, int threshold) {
        if (entityTypeIds.isEmpty() || permItemIds.isEmpty()) {
            return;
        }
        // The entity type placeholders come before the permission item placeholders, matching the
        // order the parameters are added below.
        sql = String.format(sql, BaseUtils.generateInSQL(entityTypeIds), BaseUtils.generateInSQL(permItemIds));
        List<Object> params = new ArrayList<>(entityTypeIds.size() + permItemIds.size());
        params.addAll(entityTypeIds);
        params.addAll(permItemIds);
        params.add(threshold);

        // Divides each user's detail count by the number of rule items, floored at 1. For example,
        // 30,000 details over 3 items adds 10,000, and 2 details over 5 items adds 1.
        int ruleLimit = Math.min(progressHandler.getRuleLimit(), permItemIds.size());
        DB.query(DBRoute.permission, sql, params.toArray(), (ResultSet resultSet) -> {
            while (resultSet.next()) {
                addRecord(userDimensionMap, resultSet.getLong(1), Math.max(resultSet.getInt(2) / ruleLimit, 1));
            }
            return null;
        });
    }

    /**
     * Credits each member of a group with the group's accumulated total, so a user in several
     * matching groups receives the sum of those totals.
     */
    private void getUserByGroupIds(Map<Long, Integer> userDimensionMap, Map<Long, Integer> userGroupTotalMap) {
        if (userGroupTotalMap.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("usergroup", "in", userGroupTotalMap.keySet());
        QFilter[] filters = new QFilter[] { filter };
        DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractPermSodService.getUserByGroupIds",
                "bos_usergroupstaff", "usergroup,user", filters, "");
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                // A group missing from the totals falls back to a weight of 1.
                addRecord(userDimensionMap, row.getLong("user"), userGroupTotalMap.getOrDefault(row.get("usergroup"), 1));
            }
        }
    }

    /**
     * Collects the IDs of enabled roles that grant any of the rule's entity type and permission
     * item pairs.
     */
    private Set<String> getPermItemRoleIds(Set<String> entityTypeIds, Set<String> permItemIds) {
        Set<String> roleIds = new HashSet<>(64);
        QFilter entityFilter = new QFilter("entity", "in", entityTypeIds);
        QFilter permItemFilter = new QFilter("permitem", "in", permItemIds);
        QFilter roleEnableFilter = new QFilter("role.enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[] { entityFilter, permItemFilter, roleEnableFilter };

        DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractPermSodService.getPermItemRoleIds",
                "perm_rolefuncperm", "role", filters, "");
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                roleIds.add(row.getString("role"));
            }
        }
        return roleIds;
    }

    /**
     * Parses each ID as a Long. Entries that fail, including null entries whose toString throws,
     * are removed from the source list in place.
     */
    private void addPermItemIds(List<Long> permItemIds, List<Object> mutexItemIds) {
        Iterator<Object> iterator = mutexItemIds.iterator();
        while (iterator.hasNext()) {
            Object id = iterator.next();
            try {
                permItemIds.add(Long.valueOf(id.toString()));
            } catch (Exception e) {
                // 排除非法权限项。
                iterator.remove();
            }
        }
    }

    /**
     * When transDimensionMap is null, the second column is taken as a count; otherwise it is a key
     * whose weight is looked up in that map, defaulting to 1.
     */
    private void query(Map<Long, Integer> totalMap, String sql, Collection params, Integer threshold, Map<Long, Integer> transDimensionMap) {
        if (params.isEmpty()) {
            return;
        }
        // Removes duplicate keys while keeping their order, so the placeholder count matches the
        // bound values.
        Set<Object> paramSet = new LinkedHashSet<>(params);
        sql = String.format(sql, BaseUtils.generateInSQL(paramSet));
        // The threshold is appended after the IN values because it binds the HAVING placeholder
        // that follows them in the SQL.
        if (threshold != null) {
            paramSet.add(threshold);
        }
        DB.query(DBRoute.permission, sql, paramSet.toArray(), (ResultSet resultSet) -> {
            while (resultSet.next()) {
                Long key = resultSet.getLong(1);
                int count;
                if (transDimensionMap == null) {
                    count = resultSet.getInt(2);
                } else {
                    count = transDimensionMap.getOrDefault(resultSet.getObject(2), 1);
                }
                addRecord(totalMap, key, count);
            }
            return null;
        });
    }

    /**
     * Adds to any existing total for the key; for example, 1,200 already recorded plus 800 gives
     * 2,000.
     */
    private void addRecord(Map<Long, Integer> totalMap, Long key, int count) {
        Integer sourceCount = totalMap.get(key);
        if (sourceCount != null) {
            count += sourceCount;
        }
        totalMap.put(key, count);
    }
}
