/*
 * Scheduled task that deletes segregation-of-duties risk reports under two retention rules:
 * reports older than a configured number of days, and, per analysis plan, non-running reports
 * beyond a configured count of newest ones. Both rules append ids to one list, which is then
 * deleted in batches through the delete operation of perm_sod_report. Retention settings come from
 * bill parameters, defaulting to 90 days and 3 reports.
 */
package kd.bos.permission.service.sod;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.BaseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.sod.PermSodRunStatus;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 职责分离-报表删除定时任务<br>
 * 定期执行
 *
 */
public class PermSodReportDeleteTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PermSodReportDeleteTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 按保留天数和保留数量获取待删除的报告
        List<Long> ids = new ArrayList<>(64);
        // Both lookups append to the same list, so a report matched by both rules appears twice.
        getIdOfExpireDays(ids);
        getIdOfExpireSum(ids);

        // Each batch is deleted separately; a failing batch is only logged and the remaining
        // batches still run.
        BaseBatchHandler.handle(ids, batchList -> {
            OperateOption operateOption = BaseUtils.getOperateOption(true);
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "perm_sod_report", batchList.toArray(), operateOption);
            String operationResultError = BaseUtils.getOperationResultError(operationResult, true);
            if (StringUtils.isNotBlank(operationResultError)) {
                log.warn("删除风险报告失败：" + operationResultError);
            }
        });
    }

    /**
     * 通过时间获取删除的报告Id
     * 
     * @param ids 待删除的报告Id
     */
    private void getIdOfExpireDays(List<Long> ids) {
        // 报告天数
        Date date = Utils.addDay(new Date(), -1 * getExpireDays());

        // Example: with 90 days and a run at noon, any report created before noon 90 days earlier
        // is selected; run status is not checked by this query.
        QFilter[] filters = new QFilter[] { new QFilter("createtime", "<", date) };

        try (DataSet rows = QueryServiceHelper.queryDataSet("PermSodReportDeleteTask.getIdOfExpireDays", "perm_sod_report", "id", filters, "")) {
            for (Row row : rows) {
                ids.add(row.getLong("id"));
            }
        }
    }

    /**
     * 通过数量获取删除的报告Id
     * 
     * @param ids 待删除的报告Id
     */
    private void getIdOfExpireSum(List<Long> ids) {

        int expireSum = getExpireSum();
        // 分析方案超过指定数量的才进行查找
        List<Long> deletePlanIds = DB.query(DBRoute.permission, "SELECT FPlanId FROM t_perm_sodreport GROUP BY FPlanId HAVING (count(1) > ?)", new Object[] { expireSum }, resultSet -> {
            List<Long> planIds = new ArrayList<>(16);
            while (resultSet.next()) {
                planIds.add(resultSet.getLong("FPlanId"));
            }
            return planIds;
        });
        if (deletePlanIds.isEmpty()) {
            return;
        }

        QFilter planFilter = new QFilter("plan", "in", deletePlanIds);
        // Running reports are excluded both from deletion and from the per-plan position count
        // below.
        QFilter runStatusFilter = new QFilter("runstatus", "!=", PermSodRunStatus.RUNNING.getValue());
        QFilter[] filters = new QFilter[] { planFilter, runStatusFilter };

        // Ordering by plan, then newest first, keeps each plan's rows together, which the counter
        // below relies on.
        try  (DataSet rows = QueryServiceHelper.queryDataSet("PermSodReportDeleteTask.getIdOfExpireSum", "perm_sod_report", "id,plan", filters, "plan,createtime desc")) {
            int count = 0;
            Long lastPlanId = null;
            for (Row row : rows) {
                Long planId = row.getLong("plan");
                // The counter restarts when the plan changes, so it gives each row's position
                // within its own plan.
                if (!Objects.equals(lastPlanId, planId)) {
                    lastPlanId = planId;
                    count = 0;
                }

                // Example: expireSum 3 and a plan with five non-running reports newest first;
                // positions 4 and 5 are added and the three newest are kept.
                if (++count > expireSum) {
                    ids.add(row.getLong("id"));
                }
            }
        }
    }

    /**
     * 报告保留天数
     */
    private int getExpireDays() {
        Object sodReportExpire = SystemParamServiceHelper.getBillParameter("perm_sod_report", "sodreportexpire");
        // A blank parameter falls back to 90 days; a non-numeric value makes Integer.parseInt
        // throw NumberFormatException and the task fails.
        if (StringUtils.isBlank(sodReportExpire)) {
            return 90;
        }
        return Integer.parseInt(sodReportExpire.toString().trim());
    }

    /**
     * 报告保留数量
     */
    private int getExpireSum() {
        Object sodReportPlanExpire = SystemParamServiceHelper.getBillParameter("perm_sod_report", "sodreportplanexpire");
        if (StringUtils.isBlank(sodReportPlanExpire)) {
            // Same parsing rule as getExpireDays, defaulting to keeping 3 reports per plan.
            return 3;
        }
        return Integer.parseInt(sodReportPlanExpire.toString().trim());
    }
}
