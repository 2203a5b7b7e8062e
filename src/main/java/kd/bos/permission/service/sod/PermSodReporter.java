/*
 * Collects separation-of-duties risks for one rule plan and stores them as a perm_sod_report
 * header with perm_sod_reportdetail rows. init builds the header in memory and registers with the
 * shared progress handler. It then groups the plan's enabled rules and checks groups, entity types
 * and control items, recording each problem as an error risk. Risks arrive through add/addAll,
 * which refuse them once stopped and drop duplicates by a composite key. execute writes a batch as
 * detail rows after resolving each risk's data number and name. The start, stop and interrupt
 * hooks save the header with its final run status and per-type risk counts.
 */
package kd.bos.permission.service.sod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.sod.IPermSodReporter;
import kd.bos.permission.api.sod.PermSodRisk;
import kd.bos.permission.api.sod.PermSodRiskType;
import kd.bos.permission.api.sod.PermSodRule;
import kd.bos.permission.api.sod.PermSodRunStatus;
import kd.bos.permission.sod.SODUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 内控规则扫描风险汇报员
 */
public class PermSodReporter extends PermSodSchedule<PermSodRisk> implements IPermSodReporter {
    private static final Log log = LogFactory.getLog(PermSodReporter.class);
    // 总的风险扫描结果对象
    private DynamicObject reportObj;
    // 运行状态
    private PermSodRunStatus sodRunStatus;
    // 用于风险去重
    private Set<String> uniqueKeys = new HashSet<>(1024);
    // 是否停止
    private volatile boolean stop;
    // 规则方案表单
    private DynamicObject planObj;
    // 任务ID
    private String taskId;
    // 启动方式
    private String startMode;
    // 规则分组<分组ID,分组对象>
    private Map<Object, DynamicObject> groupObjMap = new HashMap<>(16);
    //存储分组下的对应的规则
    private Map<Long, Set<PermSodRule>> groupRuleMap = new HashMap<>(16);
    //上级风控任务，进度处理
    private PermSodTaskProgressHandler progressHandler;
    //进度标识
    private String progressTag;
    //提醒信息前缀标识
    private String messagePreTag;
    // 当前报告详情数
    private int currentDetailCount;
    /**
     * Set once the number of saved detail rows reaches the progress handler's limit and never
     * reset here. saveReport turns a FINISHED status into ABORT while it is set.
     */
    private boolean isDetailCountAbort;

    /**
     * Only stores its arguments. No metadata lookups or saves happen until init is called.
     */
    public PermSodReporter(DynamicObject planObj, String taskId,
                           String startMode, PermSodTaskProgressHandler progressHandler) {
        this.planObj = planObj;
        this.taskId = taskId;
        this.startMode = startMode;
        this.progressHandler = progressHandler;
    }

    /**
     * Repeat calls return the existing header, so the reporter is registered and its rules are
     * counted only once. The header is built but not saved, so its id stays 0 until saveReport
     * runs.
     */
    public DynamicObject init() {
        if (reportObj != null) {
            return reportObj;
        }
        //将当前报告者加入进度大管家中
        progressHandler.addReporter(this);
        reportObj = BusinessDataServiceHelper.newDynamicObject("perm_sod_report");
        reportObj.set("task", taskId);
        reportObj.set("creator", RequestContext.get().getCurrUserId());
        reportObj.set("status", "C");
        reportObj.set("enable", "1");
        reportObj.set("runstatus", "0");
        reportObj.set("plan", planObj);
        reportObj.set("startmode", startMode);
        DynamicObjectCollection entryObjCol = planObj.getDynamicObjectCollection("entryentity");
        // A plan with no entry rows falls back to every rule that SODUtils.getAllRules returns.
        if (CollectionUtils.isEmpty(entryObjCol)) {
            Map<Object, DynamicObject> ruleObjMap = SODUtils.getAllRules(false, false, null);
            int count = ruleObjMap.size();
            // The count is added before addRule skips disabled or null rules. For example, a plan
            // with 5 entries, 2 of them disabled, still adds 5 to the handler's total.
            progressHandler.setRuleCount(progressHandler.getRuleCount() + count);
            for (Map.Entry<Object, DynamicObject> entry : ruleObjMap.entrySet()) {
                // count is only the capacity hint for each group's rule set.
                addRule(entry.getValue(), count);
            }
        } else {
            int count = entryObjCol.size();
            progressHandler.setRuleCount(progressHandler.getRuleCount() + count);
            for (DynamicObject entryObj : entryObjCol) {
                DynamicObject ruleObj = entryObj.getDynamicObject("rule");
                addRule(ruleObj, count);
            }
        }
        // With no enabled rule this adds one plan-level error and carries on. validate then has
        // nothing to check.
        if (groupRuleMap.isEmpty()) {
            add(PermSodRisk.error(String.format(ResManager.getKDString("PermSodReporter_6",
                    "bos-mservice-permission"), planObj.getString("name"))));
        } else {
            // Group objects are loaded by the group ids collected in addRule. Ids missing from the
            // result are turned into per-rule errors by validate.
            groupObjMap.putAll(BusinessDataServiceHelper.loadFromCache(groupRuleMap.keySet().toArray()
                    , "perm_sod_rulegroup"));
            if (CollectionUtils.isEmpty(groupObjMap)) {
                add(PermSodRisk.error(String.format(ResManager.getKDString("PermSodReporter_7",
                        "bos-mservice-permission"), planObj.getString("name"))));
            }
        }
        // The boolean from validate is not used here. Callers can see what survived through
        // getGroupRuleMap.
        validate();
        return reportObj;
    }

    /**
     * Null or disabled rules are skipped without any error risk. A rule holds its single main item
     * plus one mutex item per entry row, keyed under its group_id.
     */
    private void addRule(DynamicObject ruleObj, int count) {
        if (ruleObj == null || !ruleObj.getBoolean("enable")) {
            return;
        }
        long groupId = ruleObj.getLong("group_id");
        PermSodRule rule = new PermSodRule(ruleObj.getLong("id"));
        groupRuleMap.computeIfAbsent(groupId, v -> new HashSet<>(count)).add(rule);
        rule.getMainItemIds().add(ruleObj.get("mainitem"));
        DynamicObjectCollection ruleEntries = ruleObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : ruleEntries) {
            rule.getMutexItemIds().add(object.get("mutexitem"));
        }
    }

    /**
     * Prunes groupRuleMap in place, keeping only groups whose group object loaded and that still
     * have at least one rule with a valid main and mutex item. Returns true when any group
     * remains.
     */
    private boolean validate() {
        Iterator<Map.Entry<Long, Set<PermSodRule>>> iterator = groupRuleMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Set<PermSodRule>> entry = iterator.next();
            Set<PermSodRule> permSodRules = entry.getValue();
            Long groupId = entry.getKey();
            DynamicObject groupObj = groupObjMap.get(groupId);
            // 分组不存在时，分组下的规则均记为错误
            if (groupObj == null) {
                permSodRules.forEach(rule ->
                        add(PermSodRisk.error(rule.getId(),
                                ResManager.getKDString("PermSodReporter_1", "bos-mservice-permission"))));
                // Removal goes through the iterator because the map is being walked.
                iterator.remove();
                continue;
            }
            // The group's entitytype names the entity whose records the rule's control items refer
            // to.
            String entityNumber = groupObj.getString("entitytype");
            validateItem(entityNumber, permSodRules);
            if (permSodRules.isEmpty()) {
                iterator.remove();
            }
        }
        return !groupRuleMap.isEmpty();
    }

    /**
     * Checks every item id of a group's rules against the group's entity in one query. Rules left
     * with no main item or no mutex item are removed from the set passed in.
     */
    private void validateItem(String entityNumber, Set<PermSodRule> permSodRules) {
        MainEntityType dataEntityType;
        try {
            // A metadata lookup that throws is handled like a missing type: every rule of the
            // group is cleared and one error naming the entity is added, so validate drops the
            // group.
            dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            dataEntityType = null;
        }
        if (dataEntityType == null) {
            permSodRules.clear();
            add(PermSodRisk.error(String.format(ResManager.getKDString("PermSodReporter_3",
                    "bos-mservice-permission"), entityNumber)));
            return;
        }
        ISimpleProperty primaryKeyProp = dataEntityType.getPrimaryKey();
        Set<Object> itemIds = new HashSet<>(permSodRules.size() * 2);
        for (PermSodRule permSodRule : permSodRules) {
            // With a Long primary key, ids are turned into Long so they compare equal with the ids
            // read back by the query. A String "12" never equals Long 12 in a HashSet lookup.
            if (primaryKeyProp instanceof LongProp) {
                changeIdType(permSodRule.getMainItemIds());
                changeIdType(permSodRule.getMutexItemIds());
            }
            itemIds.addAll(permSodRule.getMainItemIds());
            itemIds.addAll(permSodRule.getMutexItemIds());
        }
        QFilter filter = new QFilter("id", "in", itemIds.toArray());
        //当前类型是否有启用属性
        DynamicProperty enableProp = dataEntityType.getProperty("enable");
        if (enableProp != null) {
            // The enable condition is added only when the entity has that property, so disabled
            // records never reach validIds.
            filter.and(new QFilter("enable", "=", Boolean.TRUE));
        }
        QFilter[] filters = {filter};
        DynamicObjectCollection objCol = QueryServiceHelper.query(entityNumber, "id", filters);
        Set<Object> validIds = new HashSet<>(objCol.size());
        for (DynamicObject obj : objCol) {
            validIds.add(obj.get("id"));
        }
        // 排除不存在或未启用的控制项
        Iterator<PermSodRule> ruleIter = permSodRules.iterator();
        while (ruleIter.hasNext()) {
            PermSodRule rule = ruleIter.next();
            List<Object> mainItemIds = rule.getMainItemIds();
            // Main items are checked first. A rule with no valid main item is removed before its
            // mutex items are checked, so it produces no mutex errors.
            removeDisabled(rule, validIds, mainItemIds, null);
            if (mainItemIds.isEmpty()) {
                ruleIter.remove();
                continue;
            }
            List<Object> mutexItemIds = rule.getMutexItemIds();
            // The first remaining main item is passed, so mutex errors carry it. Being non-null
            // also selects the mutex error message.
            removeDisabled(rule, validIds, mutexItemIds, mainItemIds.get(0));
            if (mutexItemIds.isEmpty()) {
                ruleIter.remove();
            }
        }
    }

    /**
     * 剔除未启用的数据
     *
     * @param rule       当前规则
     * @param validIds   存储了有效的ID数据
     * @param itemIds    当前规则控制项的ID集合
     * @param mainItemId 主控制项，如果是主控制项将为null，如果是互斥项则一定会有值
     */
    private void removeDisabled(PermSodRule rule, Set<Object> validIds,
                                List<Object> itemIds, Object mainItemId) {
        // Ids are collected and removed after the loop so the list is not changed while it is
        // iterated. Each id that is not valid yields one error risk, and a repeated id yields one
        // per occurrence before deduplication.
        List<Object> disabledIds = new ArrayList<>(itemIds.size());
        for (Object itemId : itemIds) {
            if (validIds.contains(itemId)) {
                continue;
            }
            //如果当前规则控制项没有包含在有效的ID集合中，则说明当前规则对应的控制项不存在或没有被启用
            disabledIds.add(itemId);
            //封装风险数据
            PermSodRisk error;
            if (mainItemId == null) {
                error = PermSodRisk.error(rule.getId(),
                        ResManager.getKDString("PermSodReporter_4", "bos-mservice-permission"));
                //当mainItemId为空时，说明当前被扫描的控制项是主控制项
                error.setMainItemId(itemId);
            } else {
                //当mainItemId不为空时，说明当前被扫描的控制项是互斥控制项
                error = PermSodRisk.error(rule.getId(),
                        ResManager.getKDString("PermSodReporter_5", "bos-mservice-permission"));
                error.setMainItemId(mainItemId);
                error.setMutexItemId(itemId);
            }
            add(error);
        }
        itemIds.removeAll(disabledIds);
    }

    /**
     * Rewrites the list in place. Ids that do not parse are dropped without an error risk. For
     * example, ["12", 7L, "abc"] becomes [12L, 7L].
     */
    private void changeIdType(List<Object> itemIds) {
        List<Object> tempIds = new ArrayList<>(itemIds);
        itemIds.clear();
        for (Object id : tempIds) {
            try {
                itemIds.add(Long.parseLong(String.valueOf(id)));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns "" when stopped or when the batch is empty, otherwise the save error text, which is
     * blank on success. The given set is modified: convertRiskObject removes risks whose data
     * record cannot be resolved.
     */
    private String saveReportDetail(Set<PermSodRisk> permSodRisks) {
        if (isStop() || permSodRisks.isEmpty()) {
            return "";
        }
        int size = permSodRisks.size();
        Set<Long> ruleIds = new HashSet<>(size);
        Map<String, Map<Object, Collection<PermSodRisk>>> entityPkRiskMap = new HashMap<>(size);
        for (PermSodRisk risk : permSodRisks) {
            // A rule id of 0 marks a risk with no rule, such as plan-level errors, so no rule is
            // loaded for it.
            if (risk.getRuleId() != 0) {
                ruleIds.add(risk.getRuleId());
            }
            // Risks without a data id, such as configuration errors, skip the lookup and are saved
            // as they are.
            if (risk.getRiskDataId() == null) {
                continue;
            }
            Map<Object, Collection<PermSodRisk>> pkRiskMap = entityPkRiskMap.computeIfAbsent(
                    risk.getRiskEntity(), v -> new HashMap<>(size));
            pkRiskMap.computeIfAbsent(risk.getRiskDataId(), v -> new ArrayList<>(size)).add(risk);
        }
        convertRiskObject(permSodRisks, entityPkRiskMap);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_sod_reportdetail");
        Map<Object, DynamicObject> ruleMap = getReportDetailRules(entityType, ruleIds);
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> objList = new ArrayList<>(permSodRisks.size());
        //获取description字段可存储的最大长度
        int maxLength = getDescriptionMaxLength(entityType);
        // Each remaining risk becomes one detail row linked to the header through group. The rule
        // field is null when ruleMap has no entry for the risk's rule id.
        for (PermSodRisk riskItem : permSodRisks) {
            DynamicObject detailObj = new DynamicObject(entityType);
            objList.add(detailObj);
            detailObj.set("group", reportObj);
            detailObj.set("ctrltype", riskItem.getCtrlType());
            detailObj.set("ctrlobject", riskItem.getCtrlObjectId());
            detailObj.set("risktype", riskItem.getRiskEntity());
            detailObj.set("riskid", riskItem.getRiskDataId());
            detailObj.set("number", riskItem.getRiskDataNumber());
            detailObj.set("name", riskItem.getRiskDataName());
            detailObj.set("source", riskItem.getSource());
            detailObj.set("rule", ruleMap.get(riskItem.getRuleId()));
            detailObj.set("mainitem", riskItem.getMainItemId());
            detailObj.set("mutexitem", riskItem.getMutexItemId());
            detailObj.set("description", cutDescription(riskItem.getDescription(), maxLength));
            detailObj.set("creator", userId);
            detailObj.set("status", "C");
            detailObj.set("enable", "1");
        }
        OperationResult operationResult = SaveServiceHelper.saveOperate("perm_sod_reportdetail",
                objList.toArray(new DynamicObject[objList.size()]), BaseUtils.getOperateOption(true));
        String operationResultError = BaseUtils.getOperationResultError(operationResult, true);
        // A failed save is only logged and does not advance the detail count. The returned text
        // reaches result, which adds it as an error risk.
        if (StringUtils.isNotBlank(operationResultError)) {
            log.warn("【SOD】保存风险扫描结果详细发生错误：" + operationResultError);
        } else {
            currentDetailCount += objList.size();
            int reportDetailLimit = progressHandler.getReportDetailLimit();
            // A limit of 0 or less means no limit. For example, with a limit of 1000, batches of
            // 600 and 500 bring the count to 1100, which sets the abort flag.
            if (reportDetailLimit > 0 && currentDetailCount >= reportDetailLimit) {
                isDetailCountAbort = true;
            }
        }
        return operationResultError;
    }

    private int getDescriptionMaxLength(MainEntityType entityType) {
        TextProp descProp = (TextProp) entityType.getProperty("description");
        // Without a description property the limit is 200. Otherwise it is the field length minus
        // 6, so a truncated text plus its three-character suffix stays under the field length. For
        // example, a field of 500 gives 494, and a 600-character message becomes 494 characters
        // plus "...", which is 497.
        return descProp == null ? 200 : descProp.getMaxLenth() - 6;
    }

    /**
     * Truncates each locale's text in the object passed in rather than in a copy. A null
     * description becomes an empty LocaleString.
     */
    private ILocaleString cutDescription(ILocaleString description, int maxLength) {
        if (description == null) {
            return new LocaleString();
        }
        for (Map.Entry<String, String> entry : description.entrySet()) {
            String message = entry.getValue();
            if (message != null && message.length() > maxLength) {
                message = message.substring(0, maxLength) + "...";
                description.setItem(entry.getKey(), message);
            }
        }
        return description;
    }

    /**
     * Handles each entity's risks in turn. If metadata cannot be loaded, or the type is not a
     * BasedataEntityType (the failed cast is caught and logged too), all risks on that entity are
     * removed from the batch.
     */
    private void convertRiskObject(Collection<PermSodRisk> permSodRisks,
                                   Map<String, Map<Object, Collection<PermSodRisk>>>
                                           entityPkRiskMap) {
        for (Map.Entry<String, Map<Object, Collection<PermSodRisk>>> entry
                : entityPkRiskMap.entrySet()) {
            String entityNumber = entry.getKey();
            Map<Object, Collection<PermSodRisk>> pkRiskMap = entry.getValue();
            BasedataEntityType dataEntityType = null;
            try {
                dataEntityType = (BasedataEntityType) EntityMetadataCache
                        .getDataEntityType(entityNumber);
            } catch (Exception e) {
                log.warn(entityNumber + "：【SOD】获取元数据信息发生异常。", e);
            }
            if (dataEntityType == null) {
                pkRiskMap.entrySet().forEach(rEntry -> permSodRisks.removeAll(rEntry.getValue()));
                continue;
            }
            convertRiskObject(permSodRisks, dataEntityType, pkRiskMap);
        }
    }

    /**
     * Selects whichever of enable, number and name the entity defines. If it defines none of them,
     * it returns early and leaves the risks as they are, with no number or name.
     */
    private void convertRiskObject(Collection<PermSodRisk> permSodRisks,
                                   BasedataEntityType dataEntityType,
                                   Map<Object, Collection<PermSodRisk>> pkRiskMap) {
        String entityNumber = dataEntityType.getName();
        StringJoiner selectFields = new StringJoiner(",");
        DynamicProperty enableProp = dataEntityType.getProperty("enable");
        if (enableProp != null) {
            selectFields.add("enable");
        }
        String numberProperty = dataEntityType.getNumberProperty();
        if (numberProperty != null) {
            selectFields.add(numberProperty);
        }
        String nameProperty = dataEntityType.getNameProperty();
        if (nameProperty != null) {
            selectFields.add(nameProperty);
        }
        if (selectFields.length() == 0) {
            return;
        }
        // id is appended only after the emptiness check, so that check sees just the optional
        // fields.
        selectFields.add("id");
        QFilter idFilter = new QFilter("id", "in", pkRiskMap.keySet());
        QFilter[] filters = {idFilter};
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(entityNumber,
                selectFields.toString(), filters);
        for (Map.Entry<Object, Collection<PermSodRisk>> entry : pkRiskMap.entrySet()) {
            Object id = entry.getKey();
            Collection<PermSodRisk> riskList = entry.getValue();
            DynamicObject obj = objMap.get(id);
            // A risk is kept only when its record exists and is enabled, or when the entity has no
            // enable property. Risks on deleted or disabled records are removed from the batch, so
            // they are never saved.
            if (obj != null && (enableProp == null || obj.getBoolean(enableProp.getName()))) {
                String number = null;
                if (numberProperty != null) {
                    number = obj.getString(numberProperty);
                }
                ILocaleString name = null;
                if (nameProperty != null) {
                    name = obj.getLocaleString(nameProperty);
                }
                for (PermSodRisk risk : riskList) {
                    risk.setRiskDataId(id);
                    // The number and name are overwritten only when the entity defines them and
                    // the loaded values are non-null.
                    if (number != null) {
                        risk.setRiskDataNumber(number);
                    }
                    if (name != null) {
                        risk.setRiskDataName(name);
                    }
                }
            } else {
                permSodRisks.removeAll(riskList);
            }
        }
    }

    /**
     * Rules are loaded with the complex type of the detail entity's rule property, so the objects
     * fit the detail row's rule field directly. An empty id set skips the load.
     */
    private Map<Object, DynamicObject> getReportDetailRules(MainEntityType entityType,
                                                            Set<Long> ruleIds) {
        if (ruleIds.isEmpty()) {
            return new HashMap<>(0);
        }
        BasedataProp rulePro = (BasedataProp) entityType.getProperty("rule");
        DynamicObjectType ruleType = (DynamicObjectType) rulePro.getComplexType();
        return BusinessDataServiceHelper.loadFromCache(ruleIds.toArray(), ruleType);
    }

    /**
     * The status is resolved in this order: a stop gives STOP, a null gives FINISHED, otherwise
     * the given value. ABORT then replaces FINISHED only when the detail limit was hit. For
     * example, a null status with no stop and the limit reached gives ABORT. The counts are
     * computed before the save so they are stored in the same save.
     */
    private boolean saveReport(PermSodRunStatus sodRunStatus) {
        reportObj.set("modifier", RequestContext.get().getCurrUserId());
        reportObj.set("modifytime", new Date());
        this.sodRunStatus = isStop() ? PermSodRunStatus.STOP
                : (sodRunStatus == null ? PermSodRunStatus.FINISHED : sodRunStatus);
        if (isDetailCountAbort() && (this.sodRunStatus == PermSodRunStatus.FINISHED)) {
            this.sodRunStatus = PermSodRunStatus.ABORT;
        }
        reportObj.set("runstatus", this.sodRunStatus.getValue());
        countRisk();
        return saveReport();
    }

    /**
     * Returns false on a null result, an error, or no saved primary key. After a header's first
     * save it is reloaded, so reportObj carries its id and database state and later saves update
     * the same record.
     */
    private boolean saveReport() {
        OperationResult operationResult = SaveServiceHelper.saveOperate("perm_sod_report",
                new DynamicObject[]{reportObj}, BaseUtils.getOperateOption(true));
        if (operationResult == null) {
            return false;
        }
        String error = BaseUtils.getOperationResultError(operationResult, false);
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (StringUtils.isNotBlank(error) || successPkIds.isEmpty()) {
            log.info("【SOD】保存扫描报告失败：" + error);
            return false;
        }
        // 新建的报告对象保存后重新加载
        if (!reportObj.getDataEntityState().getFromDatabase() ||
                reportObj.getLong("id") == 0) {
            reportObj = BusinessDataServiceHelper.loadSingleFromCache(successPkIds.get(0),
                    reportObj.getDynamicObjectType());
        }
        return true;
    }

    /**
     * Counts detail rows by their rule's risk value. Each type's count starts from the value
     * already on the header and adds the rows found, and the total adds onto the stored total. For
     * example, stored zeros plus 3 rows of one type and 2 of another give 3, 2 and a total of 5.
     */
    private void countRisk() {
        long reportId = reportObj.getLong("id");
        // An unsaved header (id 0) has no details to count, so the counts stay as they are.
        if (reportId <= 0) {
            log.info("【SOD】保存扫描报告详情失败：获取报告对象失败。");
            return;
        }
        Map<String, Integer> riskCountMap = new HashMap<>(PermSodRiskType.values().length);
        for (PermSodRiskType permSodRiskType : PermSodRiskType.values()) {
            String property = permSodRiskType.getValue();
            riskCountMap.put(property, reportObj.getInt(property));
        }
        QFilter[] filters = {new QFilter("group", "=", reportId)};
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "PermSodReporter.countRisk", "perm_sod_reportdetail",
                "rule.risk risk", filters, "");
        // try-with-resources closes the DataSet even if reading a row fails.
        try (dataSet) {
            for (Row row : dataSet) {
                String risk = row.getString("risk");
                Integer count = riskCountMap.get(risk);
                // Rows whose risk value is not a PermSodRiskType value, such as error rows with no
                // rule, are not counted.
                if (count != null) {
                    riskCountMap.put(risk, ++count);
                }
            }
        }
        int total = reportObj.getInt("total");
        for (PermSodRiskType permSodRiskType : PermSodRiskType.values()) {
            String property = permSodRiskType.getValue();
            int count = riskCountMap.getOrDefault(property, 0);
            reportObj.set(property, count);
            total += count;
        }
        reportObj.set("total", total);
    }

    /**
     * 添加风险数据
     */
    @Override
    public boolean add(PermSodRisk risk) {
        // After a stop, risks are dropped and false is returned.
        if (isStop()) {
            return false;
        }
        return super.add(risk);
    }

    /**
     * 添加风险数据集
     */
    @Override
    public boolean addAll(Collection<PermSodRisk> riskList) {
        if (isStop()) {
            return false;
        }
        return super.addAll(riskList);
    }

    /**
     * The base check runs first, so a risk it rejects does not record a key in uniqueKeys.
     */
    @Override
    protected boolean addValidate(PermSodRisk risk) {
        if (!super.addValidate(risk)) {
            return false;
        }
        return uniqueValidate(risk);
    }

    /**
     * The key joins rule id, mutex item, source, control type, control object, risk entity and
     * risk data id with "-". Nulls appear as "null". The main item is not part of the key, so two
     * risks that differ only in their main item count as duplicates.
     */
    private boolean uniqueValidate(PermSodRisk risk) {
        StringJoiner keys = new StringJoiner("-");
        keys.add(Long.toString(risk.getRuleId()));
        keys.add(String.valueOf(risk.getMutexItemId()));
        keys.add(risk.getSource());
        keys.add(risk.getCtrlType());
        keys.add(Long.toString(risk.getCtrlObjectId()));
        keys.add(risk.getRiskEntity());
        keys.add(String.valueOf(risk.getRiskDataId()));
        return uniqueKeys.add(keys.toString());
    }

    /**
     * After clearing, risks seen before are accepted again.
     */
    protected void refreshUniqueKeys() {
        uniqueKeys.clear();
    }

    /**
     * A failed saveReport is returned as false without change.
     */
    @Override
    protected boolean beforeStart() {
        // 保存报告,保证reportId存在：ID > 0
        return saveReport();
    }

    /**
     * @param sodRunStatus 运行状态：
     *                     {@link kd.bos.permission.api.sod.PermSodRunStatus}
     */
    protected boolean finish(PermSodRunStatus sodRunStatus) {
        this.sodRunStatus = sodRunStatus;
        return super.finish();
    }

    @Override
    protected Object execute(Set<PermSodRisk> params) {
        return saveReportDetail(params);
    }

    @Override
    protected boolean beforeStop() {
        saveReport(sodRunStatus);
        return true;
    }

    @Override
    protected boolean result(Object result) {
        if (StringUtils.isNotBlank(result)) {
            add(PermSodRisk.error(result.toString()));
            return true;
        }
        return false;
    }

    public DynamicObject getPlanObj() {
        return planObj;
    }

    public Map<Object, DynamicObject> getGroupObjMap() {
        return groupObjMap;
    }

    public Map<Long, Set<PermSodRule>> getGroupRuleMap() {
        return groupRuleMap;
    }

    @Override
    public boolean isStop() {
        return stop;
    }

    protected void setStop(boolean stop) {
        this.stop = stop;
    }

    @Override
    protected void interruptHandle(Exception e) {
        log.warn("【SOD】扫描过程发生异常。", e);
        saveReport(PermSodRunStatus.EXCEPTION);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_sod_reportdetail");
        DynamicObject detailObj = new DynamicObject(entityType);
        detailObj.set("group", reportObj);
        detailObj.set("creator", RequestContext.get().getCurrUserId());
        detailObj.set("status", "C");
        detailObj.set("enable", "1");
        detailObj.set("description", cutDescription(new LocaleString(e.getMessage()),
                getDescriptionMaxLength(entityType)));
        SaveServiceHelper.save(new DynamicObject[]{detailObj});
    }

    @Override
    public void addProgressMessage(String message) {
        if (progressHandler == null || (message == null)) {
            return;
        }
        String planName = progressTag != null ? progressTag : getPlanName();
        StringBuilder messageBuilder = new StringBuilder();
        if (planName != null) {
            int maxLength = 20;
            if (planName.length() > maxLength) {
                planName = planName.substring(0, maxLength) + "...";
            }
            messageBuilder.append("(");
            messageBuilder.append(progressHandler.getExecutedRuleCount());
            messageBuilder.append("/");
            messageBuilder.append(progressHandler.getRuleCount());
            messageBuilder.append(")");
            messageBuilder.append(planName);
            messageBuilder.append(BaseMessage.getMessage("M00067"));
            if (messagePreTag != null) {
                messageBuilder.append(messagePreTag);
            }
            messageBuilder.append(message);
            message = messageBuilder.toString();
        }
        progressHandler.addMessage(message);
        log.info(message);
    }

    public String getPlanName() {
        return planObj.getString("name");
    }

    @Override
    public boolean isDetailCountAbort() {
        return isDetailCountAbort;
    }

    /**
     * A non-null tag replaces the plan name as the label in progress messages.
     */
    protected void setProgressTag(String progressTag) {
        this.progressTag = progressTag;
    }

    protected void setMessagePreTag(String messagePreTag) {
        this.messagePreTag = messagePreTag;
    }
}
