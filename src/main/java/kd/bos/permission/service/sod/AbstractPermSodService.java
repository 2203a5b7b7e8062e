/*
 * Drives a scan plan rule by rule. execute(plan, reporter) stores the plan and reporter, logs the
 * filters, and then runs each rule through accept, so a stopped reporter skips the remaining
 * rules. Each rule is split into sub-rules of one main item and a batch of mutex items, and the
 * subclass's execute(PermSodRule) checks each one.
 */
package kd.bos.permission.service.sod;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.sod.IPermSodReporter;
import kd.bos.permission.api.sod.IPermSodService;
import kd.bos.permission.api.sod.PermSodPlan;
import kd.bos.permission.api.sod.PermSodRule;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按规则执行扫描
 * 每条规则按主项逐个、互斥项分批执行
 */
public abstract class AbstractPermSodService extends AbstractPermSodConsumer implements IPermSodService {

    protected static final Log log = LogFactory.getLog(AbstractPermSodService.class);

    /**
     * Set by execute before any rule runs, so subclasses can read it while checking.
     */
    protected PermSodPlan plan;

    /**
     * Supplies the executed-rule counter, the batch size and the dimension limit.
     */
    protected PermSodTaskProgressHandler progressHandler;

    // 分析权限项维度是否过大
    private PermSodLargeDimensionAnalyzer largeDimensionAnalyzer;

    public AbstractPermSodService(PermSodTaskProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    protected abstract void execute(PermSodRule rule);

    @Override
    public final void execute(PermSodPlan plan, IPermSodReporter reporter) {
        // A null plan or reporter leaves all state unchanged and runs nothing.
        if (plan == null || reporter == null) {
            return;
        }
        this.reporter = reporter;
        this.plan = plan;

        Set<PermSodRule> rules = plan.getRules();
        if (CollectionUtils.isEmpty(rules)) {
            return;
        }
        log.info("【SOD】扫描的规则数量：" + rules.size());

        Map<PermSodSourceType, Set<Object>> sourceFilters = plan.getPkFilters();
        for (Map.Entry<PermSodSourceType, Set<Object>> entry : sourceFilters.entrySet()) {
            Set<Object> ids = entry.getValue();
            if (ids == null) {
                log.info(entry.getKey() + "【SOD】未设置过滤条件。");
                continue;
            }

            log.info(entry.getKey() + "【SOD】扫描设置过滤条件的数量：" + ids.size());
        }
        // Created once per plan run, after plan and reporter are set, because it takes both.
        largeDimensionAnalyzer = new PermSodLargeDimensionAnalyzer(plan, reporter, this.progressHandler);

        for (PermSodRule rule : rules) {
            // The counter is raised before accept, so rules skipped after a stop are counted too.
            this.progressHandler.setExecutedRuleCount(this.progressHandler.getExecutedRuleCount() + 1);
            accept(params -> batchRuleExecute(rule));
        }
    }

    private boolean batchRuleExecute(PermSodRule rule) {
        log.info("【SOD】执行规则扫描：" + rule.getId());

        // A missing rule, or one rejected by the dimension analysis, is skipped before any batch
        // runs.
        if (!this.largePermItemAnalyze(rule)) {
            return false;
        }

        for (Object mainItemId : rule.getMainItemIds()) {
            log.info("【SOD】执行规则扫描主项目：" + mainItemId);
            log.info("【SOD】执行规则扫描互斥项目：" + rule.getMutexItemIds());
            // Each sub-rule keeps the rule id and user dimension map. Two main items and 250 mutex
            // items with a limit of 100 give three batches per main item, six calls in all.
            BaseBatchHandler.handle(rule.getMutexItemIds(), this.progressHandler.getRuleLimit(), batchList -> {
                PermSodRule currentRule = new PermSodRule(rule.getId());
                currentRule.getMainItemIds().add(mainItemId);
                currentRule.getMutexItemIds().addAll(batchList);
                currentRule.getUserDimensionMap().putAll(rule.getUserDimensionMap());

                execute(currentRule);
                // 更新冲突的唯一键
                if (this.reporter instanceof PermSodReporter) {
                    ((PermSodReporter) this.reporter).refreshUniqueKeys();
                }
            });
        }
        return true;
    }

    private boolean largePermItemAnalyze(PermSodRule rule) {
        DynamicObject ruleObj = QueryServiceHelper.queryOne("perm_sod_rule",
            "id,name,group.entitytype entitytype",
            new QFilter[]{new QFilter("id", QCP.equals, rule.getId())});
        String ruleName = null;
        if (ruleObj != null) {
            ruleName = ruleObj.getString("name");
        }
        // The tag is set even when the name is null, that is, when no rule row was found.
        if (this.reporter instanceof PermSodReporter) {
            // 当前规则名，用于显示进度标题
            ((PermSodReporter) this.reporter).setProgressTag(ruleName);
        }
        // 可能被删除，导致规则为空
        if (null == ruleName) {
            return false;
        }

        // A limit of zero or below turns the large-dimension analysis off for every rule.
        if (this.progressHandler.getDimensionLimit() <= 0) {
            return true;
        }

        // 非功能权限查询的规则不检测
        if (!Objects.equals("perm_functionpermquery", ruleObj.getString("entitytype"))) {
            return true;
        }

        return this.largeDimensionAnalyzer.analyze(rule);
    }

}
