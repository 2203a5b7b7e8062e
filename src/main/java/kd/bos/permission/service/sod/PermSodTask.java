/*
 * Runs scheduled SoD scan plans. execute activates the job, loads the plans, builds one reporter
 * per enabled plan and runs each plan's rule groups through the matching scan services. One
 * progress handler, shared by all reporters, is polled on a pool thread; it turns rule counts into
 * percentage feedback and turns a scheduler stop into reporter stop flags. After the scan, a
 * report delete task is queued and, unless startmode is "0", a message is sent. The job is then
 * removed from the running set and progress is marked finished.
 */
package kd.bos.permission.service.sod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.sod.IPermSodService;
import kd.bos.permission.api.sod.PermSodPlan;
import kd.bos.permission.api.sod.PermSodRisk;
import kd.bos.permission.api.sod.PermSodRule;
import kd.bos.permission.api.sod.PermSodRunStatus;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.permission.sod.SODUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * SoD扫描方案执行任务
 *
 */
public class PermSodTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(PermSodTask.class);
    private Map<String, Object> taskParams;
    private List<IPermSodService> extendServices = null;
    /**
     * Holds the reporters for enabled plans; each one is removed after its turn, so the list
     * empties as the scan goes on.
     */
    private List<PermSodReporter> reporterList = new ArrayList<>(16);
    private PermSodTaskProgressHandler progressHandler;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // taskId is the inherited schedule task id; without task info there is no job id to
        // activate, so nothing runs.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo == null) {
            log.warn("【SOD】查询不到扫描任务信息：" + taskId);
            return;
        }
        // A non-null message means the job could not be registered as running, so the scan is
        // skipped. This return comes before the try, so removePermSodTask is not reached.
        String errorMessage = SODUtils.addPermSodTask(taskInfo.getJobId());
        if (errorMessage != null) {
            return; /* 任务激活失败，当前不进行扫描自动停止*/
        }
        // The feedback callback takes {progress, description}; a null description reports only the
        // percentage. The stop callback exposes the scheduler's stop state so the handler can stop
        // the reporters.
        progressHandler = new PermSodTaskProgressHandler(params -> {
            int progress = (int) params[0];
            String desc = (String) params[1];
            if (desc == null) {
                this.feedbackProgress(progress);
            } else {
                this.feedbackProgress(progress, desc, null);
            }
            return true;
        }, params -> this.isStop());
        progressHandler.addMessage(ResManager.getKDString("PermSodTask_1", "bos-mservice-permission", new Object[0]));
        this.feedbackProgress(1);
        // The parameters are copied, so adding the "task" key never changes the caller's map.
        if (map == null) {
            taskParams = new HashMap<>(8);
        } else {
            taskParams = new HashMap<>(map);
        }
        taskParams.put("task", taskId);
        try {
            this.execute(requestContext);
            this.delete(requestContext);
            // Any startmode other than "0" sends the completion message, and so does a missing
            // key, since equals on null is false.
            if (!"0".equals(taskParams.get("startmode"))) {
                SODUtils.sendMessage(taskId);
            }
        } catch (Exception e) {
            // A failed scan is only logged, and the delete and message steps are skipped; the
            // finally block still unregisters the job and ends progress.
            log.warn("【SOD】执行SOD扫描方案执行任务发生异常。", e);
        } finally {
            SODUtils.removePermSodTask(taskInfo.getJobId());
            // finish marks the handler as done, so the polling loop stops on its next feedback,
            // and returns 100 as the final progress.
            this.feedbackProgress(progressHandler.finish());
        }
    }

    /**
     * 获取扫描方案信息，并按照不同扫描方案生成多个报告
     *
     * @param requestContext 扫描请求上下文
     */
    private void execute(RequestContext requestContext) {
        Map<Object, DynamicObject> planObjMap = this.getPlans();
        if (CollectionUtils.isEmpty(planObjMap)) {
            return; /*未获取到扫描方案*/
        }
        // A missing startmode defaults to "1" here and is passed to every reporter.
        String startMode = (String) taskParams.getOrDefault("startmode", "1");
        for (Map.Entry<Object, DynamicObject> entry : planObjMap.entrySet()) {
            DynamicObject planObj = entry.getValue();
            if (!planObj.getBoolean("enable")) {
                // 没有启用的扫描方案不进行扫描
                continue;
            }
            PermSodReporter reporter = new PermSodReporter(planObj, taskId, startMode, progressHandler);
            // Each reporter is initialised before progressHandler.init, which counts the groups
            // and rules those reporters hold.
            reporter.init();
            reporterList.add(reporter);
        }
        if (reporterList.isEmpty()) {
            return;
        }
        // The totals must be computed before the polling loop starts on the pool thread, because
        // start reads total once when it begins.
        progressHandler.init();
        PermThreadPools.submit(() -> progressHandler.start(), PermTaskType.PERM_SOD, requestContext);
        SODUtils.permItemUpgrade(true);
        Iterator<PermSodReporter> iterator = reporterList.iterator();
        while (iterator.hasNext()) {
            PermSodReporter reporter = iterator.next();
            // A reporter whose start returns false is not run, and every reporter is removed after
            // its turn whether it ran or not.
            if (reporter.start()) {
                this.execute(reporter);
            }
            iterator.remove();
        }
    }

    /**
     * 执行扫描方案，并设置扫描完成标识
     *
     * @param reporter 扫描方案执行工具
     */
    private PermSodRunStatus execute(PermSodReporter reporter) {
        reporter.addProgressMessage(ResManager.getKDString("PermSodTask_2", "bos-mservice-permission", new Object[0]));
        PermSodRunStatus runStatus = null;
        try {
            runStatus = this.executeService(reporter);
        } catch (Throwable e) {
            log.warn("【SOD】扫描方案执行过程发生异常。", e);
            runStatus = PermSodRunStatus.EXCEPTION;
            String message = e.getMessage();
            if (message == null) {
                if (e instanceof NullPointerException) {
                    reporter.add(PermSodRisk.error(BaseMessage.getMessage("M00060")));
                } else {
                    reporter.add(PermSodRisk.error(e.getClass().getName()));
                }
            } else {
                reporter.add(PermSodRisk.error(message));
            }
        } finally {
            reporter.finish(runStatus);
        }
        reporter.addProgressMessage(ResManager.getKDString("PermSodTask_3", "bos-mservice-permission", new Object[0]));
        return runStatus;
    }

    /**
     * 执行扫描方案
     *
     * @param reporter 扫描方案执行工具
     */
    private PermSodRunStatus executeService(PermSodReporter reporter) {
        // 按分类组织的规则
        Map<Long, Set<PermSodRule>> groupRuleMap = reporter.getGroupRuleMap();
        // A reporter with no rule groups counts as finished without building filters or running
        // queries.
        if (groupRuleMap.isEmpty()) {
            /*没有可用的规则，直接完成扫描*/
            return PermSodRunStatus.FINISHED;
        }
        DynamicObject planObj = reporter.getPlanObj();
        long planId = planObj.getLong("id");
        // Filters are built once per plan and copied into every per-group PermSodPlan, so each
        // group's services see the same user, role and business-role restrictions.
        Map<PermSodSourceType, QFilter> filters = new HashMap<>(8);
        Map<PermSodSourceType, Set<Object>> pkFilters = new HashMap<>(8);
        this.convertPlanFilters(planObj, filters, pkFilters);
        Map<Object, DynamicObject> groupObjMap = reporter.getGroupObjMap();
        for (Map.Entry<Object, DynamicObject> entry : groupObjMap.entrySet()) {
            Long groupId = (Long) entry.getKey();
            Set<PermSodRule> permSodRules = groupRuleMap.get(groupId);
            if (permSodRules == null) {
                continue;
            }
            DynamicObject groupObj = entry.getValue();
            String entityType = groupObj.getString("entitytype");
            // 按照分类对规则分组
            PermSodPlan plan = new PermSodPlan();
            plan.setPlanId(planId);
            plan.setGroupId(groupId);
            plan.setEntityType(entityType);
            plan.getFilters().putAll(filters);
            plan.getPkFilters().putAll(pkFilters);
            plan.getRules().addAll(permSodRules);
            // A STOP from one group ends the whole plan at once; later groups are not run, and
            // STOP goes back to the caller, where finish records it.
            if (this.executeService(reporter, plan) == PermSodRunStatus.STOP) {
                return PermSodRunStatus.STOP;
            }
        }
        return PermSodRunStatus.FINISHED;
    }

    /**
     * 执行单个分类中所有扫描规则
     *
     * @param reporter 扫描方案执行工具
     * @param plan     执行的扫描规则
     */
    private PermSodRunStatus executeService(PermSodReporter reporter, PermSodPlan plan) {
        // The services for the group's entity type are joined by the extension services.
        List<IPermSodService> services = PermSodServiceFactory.getServices(plan.getEntityType(), progressHandler);
        // The extension list is loaded while it is still null and reloaded whenever the last load
        // was non-empty; an empty list is kept and not queried again.
        if (extendServices == null || !extendServices.isEmpty()) {
            extendServices = PermSodServiceFactory.getExtendServices();
        }
        services.addAll(extendServices);
        if (services.isEmpty()) {
            return PermSodRunStatus.FINISHED;
        }
        for (IPermSodService service : services) {
            // The stop flag is checked only between services, so a running service finishes before
            // STOP takes effect.
            if (reporter.isStop()) {
                return PermSodRunStatus.STOP;
            }
            // Each service gets a RuleProgress sized by the plan's rule count. try-with-resources
            // closes it even when the service throws, so its full share of progress is always
            // added.
            try (PermSodTaskProgressHandler.RuleProgress step = progressHandler.create(plan.getRules().size())) {
                // 执行业务扫描方法
                service.execute(plan, reporter);
            }
        }
        return PermSodRunStatus.FINISHED;
    }

    private void convertPlanFilters(DynamicObject planObj, Map<PermSodSourceType, QFilter> filters,
                                    Map<PermSodSourceType, Set<Object>> pkFilters) {
        // 转换用户、角色、业务角色过滤条件为QFilter
        filters.put(PermSodSourceType.BOS_USER, SODUtils.filterBuild("bos_user", planObj.getString("userfilter_tag")));
        // Each filter tag string from the plan becomes a QFilter on its own entity.
        filters.put(PermSodSourceType.PERM_ROLE, SODUtils.filterBuild("perm_role", planObj.getString("rolefilter_tag")));
        filters.put(PermSodSourceType.PERM_BUSIROLE, SODUtils.filterBuild("perm_busirole", planObj.getString("bizrolefilter_tag")));
        // pkFilters gets, for each source type, the ids matching its filter, or null where no
        // filter was built.
        for (Map.Entry<PermSodSourceType, QFilter> entry : filters.entrySet()) {
            PermSodSourceType sourceType = entry.getKey();
            pkFilters.put(sourceType, this.getPkFilter(sourceType, entry.getValue()));
        }
    }

    private Set<Object> getPkFilter(PermSodSourceType sourceType, QFilter filter) {
        if (filter == null) {
            return null;
        }
        // Only the id column of the source type's entity is read, and every matching id is kept in
        // memory.
        Set<Object> ids = new HashSet<>(64);
        QFilter[] filters = new QFilter[]{filter};
        try (DataSet dataSet = QueryServiceHelper.
                queryDataSet("PermSodTask.getPkFilter", sourceType.getValue(), "id", filters, "")) {
            for (Row row : dataSet) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    /**
     * 获取执行扫描方案(如果taskParam中存入直接执行的方案id集合，则直接获取，否则按方案编码查询)
     *
     * @return 可用的扫描方案列表
     */
    private Map<Object, DynamicObject> getPlans() {
        Object ids = taskParams.get("id");
        // An "id" collection in the parameters selects plans directly. Otherwise the plan is
        // looked up by "number", which falls back to a fixed default number when none is given.
        if (ids instanceof Collection) {
            @SuppressWarnings("unchecked")
            Collection<Object> idParams = (Collection<Object>) ids;
            return BusinessDataServiceHelper.loadFromCache(idParams.toArray(), "perm_sod_plan");
        }
        Object number = taskParams.get("number");
        if (number == null) {
            number = "RP-00000000";
        }
        QFilter filter = new QFilter("number", "=", number);
        return BusinessDataServiceHelper.loadFromCache("perm_sod_plan", new QFilter[]{filter});
    }

    private void delete(RequestContext requestContext) {
        // The delete runs on the permission pool and is not waited for, so the task can finish
        // before the delete does.
        PermThreadPools.submit(() -> {
            PermSodReportDeleteTask deleteTask = new PermSodReportDeleteTask();
            Map<String, Object> params = new HashMap<>(4);
            deleteTask.execute(requestContext, params);
            return null;
        }, PermTaskType.PERM_SOD, requestContext);
    }
}
