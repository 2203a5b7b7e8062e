/*
 * Turns rule execution into scheduler progress. init adds up the groups and rules of the
 * registered reporters to get a total progress budget. Each service run takes a RuleProgress,
 * which adds its share to an atomic counter: 70% when created and the rest when closed. start runs
 * on its own thread, polls that counter, moves the shown percentage toward it by at most one unit
 * per wait, forwards queued messages, and passes a scheduler stop on to the reporters until finish
 * ends it. The handler also carries scan limits read from the report's bill parameters.
 */
package kd.bos.permission.service.sod;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.base.utils.IBaseCallbackHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.permission.api.sod.PermSodRule;

public class PermSodTaskProgressHandler {
    private static final Log log = LogFactory.getLog(PermSodTaskProgressHandler.class);
    private List<PermSodReporter> reporterList = new ArrayList<>();
    private IBaseCallbackHandler feedbackHandler, stopHandler;
    private BigDecimal total = BigDecimal.ZERO, percent = new BigDecimal(100);
    /**
     * Holds the expected progress in budget units, starting at 1. RuleProgress writes it from scan
     * threads and start reads it.
     */
    private AtomicInteger progress = new AtomicInteger(1);
    private int ruleProgressFactor;
    /**
     * Messages can be queued from any thread and are drained by feedback.
     */
    private ConcurrentLinkedQueue<String> progressMessages = new ConcurrentLinkedQueue<>();
    private volatile boolean finished;
    /**
     * These defaults stay in place when reading the bill parameters fails; the dimension and
     * detail limits then stay 0.
     */
    private int ruleLimit = 100;
    private int userLimit = 1000;
    private int entityLimit = 10000;
    private int dimensionLimit;
    private int reportDetailLimit;
    private int ruleCount;
    private volatile int executedRuleCount;

    public PermSodTaskProgressHandler(IBaseCallbackHandler feedbackHandler, IBaseCallbackHandler stopHandler) {
        this.feedbackHandler = feedbackHandler;
        this.stopHandler = stopHandler;
    }

    protected void init() {
        this.initLimit();
        // Groups whose rule set is null or empty are removed through the group map's iterator.
        // They are still counted in groupCount, which is added up before removal, but not in
        // validRuleCount.
        int groupCount = 0, validRuleCount = 0;
        for (PermSodReporter reporter : reporterList) {
            Map<Object, DynamicObject> groupObjMap = reporter.getGroupObjMap();
            groupCount += groupObjMap.size();
            Iterator<Map.Entry<Object, DynamicObject>> iterator = groupObjMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Object, DynamicObject> entry = iterator.next();
                Long groupId = (Long) entry.getKey();
                Set<PermSodRule> permSodRules = reporter.getGroupRuleMap().get(groupId);
                if (permSodRules == null || permSodRules.isEmpty()) {
                    iterator.remove();
                    continue;
                }
                validRuleCount += permSodRules.size();
            }
        }
        // Example: one reporter, two groups and five valid rules give a total of 1*2*5*4 = 40 and
        // a factor of 40/5 = 8, so each rule is worth 8 units per service run.
        int expectTotal = reporterList.size() * groupCount * validRuleCount * 4;
        // 每个规则占比进度
        this.ruleProgressFactor = validRuleCount == 0 ? 0 : expectTotal / validRuleCount;
        this.total = total.add(new BigDecimal(expectTotal));
        // A total below 17 is raised to 17, so a budget of 8 becomes 17.
        BigDecimal minTotal = new BigDecimal(17);
        if (minTotal.compareTo(total) > 0) {
            this.total = minTotal;
        }
        // ruleCount must already be set through setRuleCount; the executed count starts at the
        // rules not being run, e.g. 12 - 5 = 7.
        this.executedRuleCount = ruleCount - validRuleCount;
        log.info("【SOD】扫描进度计算：总数({})方案数量({})分类数量({})规则数量({})服务数量(4)规则系数({})",
                this.total, reporterList.size(), groupCount, validRuleCount, this.ruleProgressFactor);
    }

    private void initLimit() {
        try {
            DynamicObject billParameter = ParameterReader.getBillParameter("perm_sod_report");
            // The rule, user and entity limits are kept at 1 or more; the dimension and detail
            // limits are used as read.
            this.ruleLimit = Math.max(billParameter.getInt("permsodrulelimit"), 1);
            this.userLimit = Math.max(billParameter.getInt("permsoduserlimit"), 1);
            this.entityLimit = Math.max(billParameter.getInt("permsodentitylimit"), 1);
            this.dimensionLimit = billParameter.getInt("permsoddimensionlimit");
            this.reportDetailLimit = billParameter.getInt("permsodreportdetaillimit");
        } catch (Exception e) {
            log.warn("【SOD】获取扫描参数配置失败。", e);
        }
    }

    /**
     * 循环更新进度，直到进度完成、任务停止或已结束
     *
     * @return 始终返回true
     */
    protected boolean start() {
        // This local total hides the field and is read once, so init must finish before start
        // runs.
        int current = 0, total = this.total.intValue(), percentValue = percent.intValue();
        int maxProgressPercent = percentValue - 1, currentProgress = 1, expectProgress = 0, lastExpectProgress = 0;
        while (total > current && total > expectProgress) {
            if (this.stopHandler != null && (Boolean) this.stopHandler.handle(new Object[0])) {
                this.reporterList.forEach(report -> report.setStop(true));
                break;
            }
            expectProgress = this.progress.get();
            // The first read only records the counter. When it later changes, current jumps up to
            // the previous expected value if it is behind, so the display catches up with
            // completed work.
            if (lastExpectProgress == 0) {
                lastExpectProgress = expectProgress;
            } else if (lastExpectProgress != expectProgress) {
                if (current < lastExpectProgress) {
                    current = lastExpectProgress;
                }
                lastExpectProgress = expectProgress;
            }
            boolean newProgress = false;
            if (current < expectProgress) {
                // The cap comes from executed rules, rounded up to two decimals: 3 of 10 gives
                // 0.30, i.e. 30. current advances only while the shown percent is below this cap.
                int ruleMaxProgress = new BigDecimal(this.executedRuleCount)
                        .divide(new BigDecimal(this.ruleCount), 2, RoundingMode.UP)
                        .multiply(this.percent).intValue();
                if (currentProgress < ruleMaxProgress) {
                    current++;
                    // Example: current 7 of a total of 40 gives 0.175, rounded up to 0.18, i.e.
                    // 18. Values reaching 100 are held at 99 until finish.
                    int tempCurrentProgress = new BigDecimal(current)
                            .divide(this.total, 2, RoundingMode.UP).multiply(this.percent).intValue();
                    tempCurrentProgress = tempCurrentProgress < percentValue ? tempCurrentProgress : maxProgressPercent;
                    if (currentProgress != tempCurrentProgress) {
                        newProgress = true;
                        currentProgress = tempCurrentProgress;
                    }
                }
            }
            // feedback returns false once the handler is finished, which ends the loop; each round
            // then waits on PermSodSchedule.
            if (!this.feedback(newProgress, currentProgress)) {
                break;
            }
            PermSodSchedule.waitSchedule();
        }
        return true;
    }

    private boolean feedback(boolean newProgress, int progress) {
        if (this.finished || feedbackHandler == null) {
            return false;
        }
        String message = null;
        // Each queued message goes out with the current percent. A bare percent update is sent
        // only when no message was sent during this call.
        while (!this.progressMessages.isEmpty()) {
            message = this.progressMessages.poll();
            if (message != null) {
                this.feedbackHandler.handle(new Object[]{progress, message, null});
            }
        }
        if (newProgress && message == null) {
            this.feedbackHandler.handle(new Object[]{progress, null, null});
        }
        return true;
    }

    /**
     * 标记为结束，此后不再反馈进度
     *
     * @return 最终进度
     */
    protected int finish() {
        // After this, feedback returns false, so the polling loop exits on its next round.
        this.finished = true;
        return this.percent.intValue();
    }

    protected void addReporter(PermSodReporter reporter) {
        if (reporter != null) {
            this.reporterList.add(reporter);
        }
    }

    protected void addMessage(String message) {
        if (message != null) {
            this.progressMessages.add(message);
        }
    }

    protected int getRuleCount() {
        return ruleCount;
    }

    protected void setRuleCount(int ruleCount) {
        this.ruleCount = ruleCount;
    }

    protected int getExecutedRuleCount() {
        return executedRuleCount;
    }

    protected void setExecutedRuleCount(int executedRuleCount) {
        this.executedRuleCount = executedRuleCount;
    }

    /**
     * 创建一个规则进度步骤
     *
     * @param ruleCount 规则数量
     * @return 进度步骤
     */
    public RuleProgress create(int ruleCount) {
        return new RuleProgress(ruleCount);
    }

    /**
     * 创建时预加70%的规则进度，关闭时补足剩余进度
     */
    class RuleProgress implements AutoCloseable {
        private int eachProgress, expectProgress;

        /**
         * Example: with a factor of 8 and 5 rules, eachProgress is 40; 28 is added now and 12 on
         * close.
         */
        public RuleProgress(int ruleCount) {
            this.eachProgress = ruleCount * PermSodTaskProgressHandler.this.ruleProgressFactor;
            this.expectProgress = (int) (this.eachProgress * 0.7);
            PermSodTaskProgressHandler.this.progress.getAndAdd(this.expectProgress);
        }

        @Override
        public void close() {
            // Close adds the remaining 30%, so a finished step has added exactly eachProgress in
            // total.
            PermSodTaskProgressHandler.this.progress
                    .getAndAdd(this.eachProgress - this.expectProgress);
        }
    }

    public int getRuleLimit() {
        return ruleLimit;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public int getEntityLimit() {
        return entityLimit;
    }

    public int getDimensionLimit() {
        return dimensionLimit;
    }

    public int getReportDetailLimit() {
        return reportDetailLimit;
    }
}
