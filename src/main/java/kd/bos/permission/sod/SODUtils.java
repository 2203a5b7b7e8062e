/*
 * Utilities for separation-of-duties scans and for the permission item query table. Both
 * permItemUpgrade overloads end in refreshPermItems: one targets a single entity whose number is
 * resolved from its design id, the other covers every entity. refreshPermItems reads the current
 * app, entity and item combinations from t_perm_functionperm joined with t_perm_bizobjapp and
 * compares them with t_perm_functionpermquery. It then inserts new combinations, re-enables known
 * ones and can disable vanished ones. RUNNING_JOBS is shared, in-process state: a successful
 * addPermSodTask must later be matched by removePermSodTask, or every later scan is refused.
 */
package kd.bos.permission.sod;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.message.MessageServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 职责分离（SOD）工具
 */
public class SODUtils {


    /**
     * 刷新一个实体（设计 id 为 entityId）的权限项查询数据（perm_functionpermquery），
     * 已不存在的组合禁用
     */
    public static void permItemUpgrade(boolean single, String entityId, String originAppNumber) {
        // The result lambda returns null when no design row has this id, so an unknown id falls
        // through to the empty check below.
        String entNum = DB.query(DBRoute.meta, "select fnumber from t_meta_entitydesign where fid = ?",
                new Object[]{entityId}, rs -> rs.next() ? rs.getString("fnumber") : null);
        // With no entity number there is nothing to filter on, so nothing is refreshed or
        // disabled.
        if (StringUtils.isEmpty(entNum)) {
            return;
        }
        // Rows for this entity that no longer match the function permission data are always
        // disabled here.
        refreshPermItems(entNum, true);
    }

    /**
     * 正在执行的SoD扫描作业，同一时间只执行一个扫描
     */
    private static final Set<String> RUNNING_JOBS = new HashSet<>(2);

    /**
     * 登记正在执行的扫描作业
     *
     * @param jobId 调度作业ID
     * @return 登记失败的原因；null表示登记成功
     */
    public static String addPermSodTask(String jobId) {
        // Locking on the set makes the emptiness check and the add one step, so two threads cannot
        // both register. The guard only covers this JVM.
        synchronized (RUNNING_JOBS) {
            // Any registered job blocks registration, including a second call with the same jobId.
            // For example, while "jobA" is registered, addPermSodTask("jobA") returns the busy
            // message.
            if (!RUNNING_JOBS.isEmpty()) {
                return ResManager.loadKDString("已有SoD扫描任务正在执行，请稍后再试。", "SODUtils_0", "bos-mservice-permission");
            }
            RUNNING_JOBS.add(jobId);
            return null;
        }
    }

    /**
     * 注销扫描作业
     *
     * @param jobId 调度作业ID
     */
    public static void removePermSodTask(String jobId) {
        synchronized (RUNNING_JOBS) {
            // Removing an id that is not registered changes nothing. If the id differs from the
            // one added, the set stays non-empty and further scans stay blocked.
            RUNNING_JOBS.remove(jobId);
        }
    }

    /**
     * 发送扫描完成消息给扫描报告的创建人，内容为本次任务各报告的方案、状态和风险数
     *
     * @param taskId 调度任务ID
     */
    public static void sendMessage(String taskId) {
        QFilter filter = new QFilter("task", "=", taskId);
        // Reports are sorted by createtime, so the message lines follow the order in which the
        // reports were created.
        List<DynamicObject> reports = QueryServiceHelper.query("perm_sod_report",
                "creator, plan.name planname, runstatus, total", new QFilter[]{filter}, "createtime");
        // The LinkedHashSet removes duplicate creators but keeps first-seen order. For example,
        // reports by creators 5, 5 and 6 give receivers [5, 6] and three content lines.
        Set<Long> receiverIds = new LinkedHashSet<>(4);
        StringJoiner content = new StringJoiner("\n");
        for (DynamicObject report : reports) {
            receiverIds.add(report.getLong("creator"));
            // The positional placeholders take the plan name, run status and risk total in that
            // order.
            content.add(String.format(ResManager.loadKDString("%1$s：运行状态%2$s，风险%3$s条。", "SODUtils_1",
                    "bos-mservice-permission"), report.getString("planname"), report.getString("runstatus"), report.getInt("total")));
        }
        // When the task has no reports, the current user still gets the completion message, with
        // an empty body.
        if (receiverIds.isEmpty()) {
            receiverIds.add(RequestContext.get().getCurrUserId());
        }
        MessageServiceHelper.sendMessage(ResManager.loadKDString("SoD扫描完成", "SODUtils_2", "bos-mservice-permission"),
                content.toString(), new ArrayList<>(receiverIds));
    }

    /**
     * 刷新权限项查询数据（perm_functionpermquery）：业务对象所属应用与其功能权限项的组合，
     * 新的组合新增，现有的组合启用
     *
     * @param disableMissing 是否禁用已不存在的组合
     */
    public static void permItemUpgrade(boolean disableMissing) {
        // A null entity number removes the WHERE clause, so every entity's combinations are
        // refreshed.
        refreshPermItems(null, disableMissing);
    }

    /**
     * 刷新权限项查询数据，entNum 为空时刷新全部业务对象
     */
    private static void refreshPermItems(String entNum, boolean disableMissing) {
        // The same suffix serves both queries because each aliases its table as fp.
        String only = entNum == null ? "" : " WHERE fp.fentitytypeid = ?";
        // The parameter array matches the placeholder count: none for all entities, one for a
        // single entity.
        Object[] params = entNum == null ? new Object[0] : new Object[]{entNum};
        String currentSql = "SELECT DISTINCT ba.fbizappid, fp.fentitytypeid, fp.fpermitemid FROM t_perm_functionperm fp"
                + " INNER JOIN t_perm_bizobjapp ba ON ba.fbizobjid = fp.fentitytypeid" + only;
        // Each combination is held as an immutable List of [appId, entityId, itemId]. Such lists
        // compare by value, so they work as set and map keys. List.of throws NullPointerException
        // if a column comes back null.
        Set<List<String>> current = DB.query(DBRoute.permission, currentSql, params, rs -> {
            Set<List<String>> result = new HashSet<>();
            while (rs.next()) {
                result.add(List.of(rs.getString(1), rs.getString(2), rs.getString(3)));
            }
            return result;
        });
        // Keys are built in the same [app, entity, item] order as above, so matching combinations
        // compare equal. If the query table holds the same triple twice, the fid read last is
        // kept.
        Map<List<String>, Long> existing = DB.query(DBRoute.permission,
                "SELECT fid, fappid, fentitytypeid, fpermitemid FROM t_perm_functionpermquery fp" + only, params, rs -> {
                    Map<List<String>, Long> result = new HashMap<>();
                    while (rs.next()) {
                        result.put(List.of(rs.getString(2), rs.getString(3), rs.getString(4)), rs.getLong(1));
                    }
                    return result;
                });
        List<Object[]> inserts = new ArrayList<>();
        // Example: the current set holds [APP3, inv_bill, VIEW]. The existing rows map [APP3,
        // inv_bill, VIEW] to fid 5 and [OLDAPP, inv_bill, OLD] to fid 6. Row 5 is re-enabled,
        // nothing is inserted, and row 6 is disabled when disableMissing is true.
        for (List<String> item : current) {
            Long id = existing.get(item);
            if (id == null) {
                // New rows get ids from DB.genLongId and start enabled with '1'.
                inserts.add(new Object[]{DB.genLongId("t_perm_functionpermquery"), item.get(0), item.get(1), item.get(2), "1"});
            } else {
                // Matched rows are updated one at a time, even when already enabled, so a row
                // disabled earlier comes back instead of being inserted again.
                DB.update(DBRoute.permission, "UPDATE t_perm_functionpermquery SET fenable = '1' WHERE fid = ?", new Object[]{id});
            }
        }
        // The batch insert is skipped when no combination is new.
        if (!inserts.isEmpty()) {
            DB.executeBatch(DBRoute.permission, "INSERT INTO t_perm_functionpermquery (fid, fappid, fentitytypeid, fpermitemid, fenable)"
                    + " VALUES (?, ?, ?, ?, ?)", inserts);
        }
        // Vanished combinations are only disabled, never deleted, which keeps their fid for a
        // later re-enable.
        if (disableMissing) {
            for (Map.Entry<List<String>, Long> entry : existing.entrySet()) {
                if (!current.contains(entry.getKey())) {
                    DB.update(DBRoute.permission, "UPDATE t_perm_functionpermquery SET fenable = '0' WHERE fid = ?",
                            new Object[]{entry.getValue()});
                }
            }
        }
    }

    /**
     * 获取SoD规则
     *
     * @param onlyEnable 是否只取启用的规则
     * @param fromCache  是否从缓存读取
     * @param groupId    规则分类ID，null表示全部分类
     * @return 规则ID -> 规则
     */
    public static Map<Object, DynamicObject> getAllRules(boolean onlyEnable, boolean fromCache, Object groupId) {
        // Filters are combined with AND. With onlyEnable false and a null groupId, no filter
        // applies and every rule is returned.
        List<QFilter> filters = new ArrayList<>(2);
        if (onlyEnable) {
            filters.add(new QFilter("enable", "=", Boolean.TRUE));
        }
        if (groupId != null) {
            filters.add(new QFilter("group", "=", groupId));
        }
        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        if (fromCache) {
            // The cache path returns the map loadFromCache gives, with full objects. The load path
            // below reads only the listed fields.
            return BusinessDataServiceHelper.loadFromCache("perm_sod_rule", filterArr);
        }
        Map<Object, DynamicObject> rules = new HashMap<>(16);
        for (DynamicObject rule : BusinessDataServiceHelper.load("perm_sod_rule",
                "id,enable,group,mainitem,entryentity.mutexitem", filterArr)) {
            // Rules are keyed by primary key value, so each rule appears once.
            rules.put(rule.getPkValue(), rule);
        }
        return rules;
    }

    /**
     * 把扫描方案保存的过滤条件转为QFilter。条件为JSON：一个条件
     * {"field":"number","cp":"in","value":["u1"]}，或多个条件的数组（并且关系）
     *
     * @param entityNumber 过滤的实体
     * @param filterTag    过滤条件
     * @return 过滤条件；没有条件时为null
     */
    public static QFilter filterBuild(String entityNumber, String filterTag) {
        // A blank tag yields null, and callers must read null as no restriction.
        if (StringUtils.isBlank(filterTag)) {
            return null;
        }
        Object parsed = JSON.parse(filterTag);
        // A single JSON object is wrapped in a one-element list, so both forms go through the same
        // loop.
        List<Object> conditions = parsed instanceof JSONArray ? (JSONArray) parsed : Collections.singletonList(parsed);
        QFilter filter = null;
        for (Object item : conditions) {
            // Each item must be a JSON object; any other element type throws ClassCastException.
            JSONObject condition = (JSONObject) item;
            Object value = condition.get("value");
            if (value instanceof JSONArray) {
                // A JSON array value is turned into Object[] so that operators such as in get a
                // plain array. For example,
                // [{"field":"number","cp":"in","value":["u1"]},{"field":"enable","cp":"=","value":"1"}]
                // becomes number in (u1) AND enable = 1.
                value = ((JSONArray) value).toArray();
            }
            QFilter conditionFilter = new QFilter(condition.getString("field"), condition.getString("cp"), value);
            filter = filter == null ? conditionFilter : filter.and(conditionFilter);
        }
        return filter;
    }
}
