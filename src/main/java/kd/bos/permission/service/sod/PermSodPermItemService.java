/*
 * Runs one segregation-of-duties rule over permission items. It loads the enabled items listed as
 * main or mutex items and lets a set of grant-source checkers find the users who hold them. It
 * narrows those users to the plan's user range, runs the disable checkers once, then splits the
 * users into batches by a user limit and an estimated dimension count. For each batch and each
 * main item, it keeps users who hold both that main item and a mutex item, collects their
 * dimension sets per item and hands each main/mutex pair to the user checker. The checker lists,
 * the disabled-dimension map and userChecker are instance state shared by every step.
 */
package kd.bos.permission.service.sod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.sod.PermSodRisk;
import kd.bos.permission.api.sod.PermSodRule;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.permission.cache.helper.DirectDisFunHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * SOD权限项分析
 * 1. 过滤权限项ID信息，包含主项、互斥项
 * 2. 获取权限项涉及的员工，存在权限项的员工才进行分析
 * 3. 分析员工的禁用权限项
 * 4. 分批进行员工的后续分析
 */
public class PermSodPermItemService extends AbstractPermSodService {

    /**
     * Disable checkers, rebuilt on each run by registerDisableChecker; their per-user results go
     * into disabledUserItemDimMap, not the grant map.
     */
    private List<AbstractPermSodPermItemChecker> userDisabledPermItemList = new ArrayList<>(16);
    /**
     * Grant-source checkers, kept in registration order; the same instances are queried again for
     * every batch, and they are the values stored in the per-item source sets.
     */
    private List<AbstractPermSodPermItemChecker> userPermItemList = new ArrayList<>(16);
    /**
     * Maps user to permission item to dimensions from the disable checkers. The same map instance
     * is given to PermSodPermItemUserChecker, so it is cleared between batches rather than
     * replaced.
     */
    private Map<Object, Map<Object, PermSodSet>> disabledUserItemDimMap = new HashMap<>(1024);
    /**
     * Built in execute just before batching; checkUserDimension and the pairwise risk check both
     * call it, so neither may run before that point.
     */
    private PermSodPermItemUserChecker userChecker;

    public PermSodPermItemService(PermSodTaskProgressHandler progressHandler) {
        super(progressHandler);
    }

    @Override
    protected void execute(PermSodRule rule) {
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemService_0", "bos-mservice-permission"));
        // The capacity hint uses only the mutex list size; the set also removes an id that appears
        // in both lists.
        Set<Object> allPermItemIds = new HashSet<>(rule.getMutexItemIds().size() * 2);
        allPermItemIds.addAll(rule.getMainItemIds());
        allPermItemIds.addAll(rule.getMutexItemIds());
        // This is null only when the load returns no rows; if every row is disabled, the result is
        // still non-null but its sets are empty.
        PermSodPermItem basePermItem = getPermSodPermItem(allPermItemIds);
        if (basePermItem == null) {
            log.info("【SOD】查询权限项详细信息失败：" + allPermItemIds);
            return;
        }
        // The reporter, plan and rule must be set before the checkers are built, because the
        // checkers read them through basePermItem; the super-user checker, for example, uses
        // getCurrentRule().getId().
        basePermItem.setReporter(reporter);
        basePermItem.setPlan(plan);
        basePermItem.setCurrentRule(rule);
        registerChecker(basePermItem);
        // 查询涉及员工的权限项
        checkerExecute(userPermItemList);
        // 查询结果后，通过资源员工过滤一次
        // 某些情况下，只扫描指定用户，或方案中指定了用户范围
        Set<Object> userRange = plan.getPkFilters().get(PermSodSourceType.BOS_USER);
        // With no range entry, every user found is kept. An empty range empties the set, and the
        // run ends at the next check.
        if (userRange != null) {
            basePermItem.getCheckUserIds().retainAll(userRange);
        }
        // 对权限项涉及的员工进行分析
        if (basePermItem.getCheckUserIds().isEmpty()) {
            // No user holds any of the items, so the disable checks and batching are skipped.
            return;
        }
        // Registration also clears the disable checkers and disabled dimensions left from an
        // earlier run of this instance.
        registerDisableChecker(basePermItem);
        // 分析详细禁用权限项信息
        checkerExecute(userDisabledPermItemList);
        // 分析权限项详细信息
        abort(params -> {
            // Created here because it needs the fully populated basePermItem and the shared
            // disabled map.
            userChecker = new PermSodPermItemUserChecker(basePermItem, disabledUserItemDimMap);
            batchExecute(rule, basePermItem);
            return true;
        });
    }

    /**
     * The role-group and biz-role checkers reuse the role checker, and the biz-role-group checker
     * reuses the biz-role checker, so each base checker is built before the checkers that take it.
     * Clearing first keeps checkers from an earlier rule from running again.
     */
    private void registerChecker(PermSodPermItem basePermItem) {
        userPermItemList.clear();
        PermSodPermItemAdminChecker adminChecker = new PermSodPermItemAdminChecker(basePermItem);
        userPermItemList.add(adminChecker);
        PermSodPermItemSuperUserChecker superUserChecker = new PermSodPermItemSuperUserChecker(basePermItem);
        userPermItemList.add(superUserChecker);
        PermSodPermItemRoleChecker roleChecker = new PermSodPermItemRoleChecker(basePermItem);
        userPermItemList.add(roleChecker);
        PermSodPermItemRoleGroupChecker roleGroupChecker = new PermSodPermItemRoleGroupChecker(basePermItem, roleChecker);
        userPermItemList.add(roleGroupChecker);
        PermSodPermItemBizRoleChecker bizRoleChecker = new PermSodPermItemBizRoleChecker(basePermItem, roleChecker);
        userPermItemList.add(bizRoleChecker);
        PermSodPermItemBizRoleGroupChecker bizRoleGroupChecker = new PermSodPermItemBizRoleGroupChecker(basePermItem, bizRoleChecker);
        userPermItemList.add(bizRoleGroupChecker);
        PermSodPermItemDirectChecker directChecker = new PermSodPermItemDirectChecker(basePermItem);
        userPermItemList.add(directChecker);
    }

    private void registerDisableChecker(PermSodPermItem basePermItem) {
        userDisabledPermItemList.clear();
        disabledUserItemDimMap.clear();
        PermSodPermItemDirectDisableChecker directDisableChecker = new PermSodPermItemDirectDisableChecker(basePermItem);
        userDisabledPermItemList.add(directDisableChecker);
        PermSodPermItemBizRoleDisableChecker bizRoleDisableChecker = new PermSodPermItemBizRoleDisableChecker(basePermItem);
        userDisabledPermItemList.add(bizRoleDisableChecker);
    }

    /**
     * Runs the batches in order. total is a one-element array so that the lambda can update it.
     * With batches of 500 and 300 out of 800 users, the message tag reads "(500/800)" and then
     * "(800/800)".
     */
    private void batchExecute(PermSodRule rule, PermSodPermItem basePermItem) {
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemService_1", "bos-mservice-permission"));
        int[] total = new int[] {0};
        String messagePreTag = "(%s/" + basePermItem.getCheckUserIds().size() + ")";
        List<Set<Object>> userIds = splitUserIds(rule, basePermItem, basePermItem.getCheckUserIds());
        for (Set<Object> batchUserIds : userIds) {
            if (abort(params -> {
                total[0] = total[0] + batchUserIds.size();
                if (reporter instanceof PermSodReporter) {
                    ((PermSodReporter)reporter).setMessagePreTag(
                            String.format(messagePreTag, total[0]));
                }
                checkUserAllPerm(rule, batchUserIds);
                // Disabled dimensions are refilled only for the users of the current batch, so
                // they are cleared here before the next batch.
                disabledUserItemDimMap.clear();
                if (reporter instanceof PermSodReporter) {
                    ((PermSodReporter)reporter).refreshUniqueKeys();
                }
                reporter.addProgressMessage(String.format(ResManager.getKDString("PermSodPermItemService_2", "bos-mservice-permission"), total[0]));
                return true;
            })) {
                // A true result from abort skips all remaining batches.
                break;
            }
        }
    }

    /**
     * A batch closes when it reaches the user limit or when isDimensionLarge returns 1.
     * userDimension means: 0 for a fresh batch, -1 when dimension counting is off, 1 when the
     * limit is reached, and 2 or more for a running total. An empty input gives an empty list.
     */
    private List<Set<Object>> splitUserIds(PermSodRule rule, PermSodPermItem basePermItem,
        Set<Object> checkUserIds) {
        List<Set<Object>> userIds = new ArrayList<>();
        int userDimension = 0;
        Set<Object> batchUserIds = new HashSet<>(progressHandler.getUserLimit());
        for (Object checkUserId : checkUserIds) {
            batchUserIds.add(checkUserId);
            // When a user fills the batch to the user limit, the dimension estimate is skipped and
            // the batch closes at once.
            if (batchUserIds.size() < progressHandler.getUserLimit()) {
                userDimension = isDimensionLarge(rule, basePermItem, checkUserId, userDimension);
                if (userDimension != 1) {
                    continue;
                }
            }
            userIds.add(batchUserIds);
            // The counter is reset for every new batch, so the dimension check, including the -1
            // state, is evaluated again per batch.
            userDimension = 0;
            batchUserIds = new HashSet<>(progressHandler.getUserLimit());
        }
        // Adds the last, partial batch.
        if (!batchUserIds.isEmpty()) {
            userIds.add(batchUserIds);
        }
        return userIds;
    }

    /**
     * Adds this user's estimated dimension count to the batch total. Once -1 is returned, it stays
     * -1 until the batch closes, so only the user limit splits batches. Example: with a dimension
     * limit of 1000 and 4 items, a user with count 100 brings the total to 400, and a next user
     * with count 150 adds 600, reaching 1000 and returning 1.
     */
    private int isDimensionLarge(PermSodRule rule, PermSodPermItem basePermItem, Object userId, int userDimension) {
        if (userDimension == -1) {
            return userDimension;
        }
        if (rule.getUserDimensionMap().isEmpty()) {
            return -1;
        }
        if (progressHandler.getDimensionLimit() <= 0) {
            return -1;
        }
        int permItemSize = basePermItem.getPermItemIds().size();
        Integer dimCount = rule.getUserDimensionMap().get(userId);
        if (dimCount == null) {
            // A user with no entry in the dimension map counts as one dimension per item.
            userDimension += permItemSize;
        } else {
            userDimension += dimCount * permItemSize;
        }
        if (userDimension >= progressHandler.getDimensionLimit()) {
            return 1;
        }
        // Stored totals never fall below 2, so 0 can only mean a fresh batch and 1 can only mean
        // the limit was reached. A first total of 1 is stored as 2 and accumulates from there.
        return Math.max(userDimension, 2);
    }

    /**
     * Calls check on each checker in list order; a failure in one checker does not stop the rest.
     */
    private void checkerExecute(List<AbstractPermSodPermItemChecker> checkers) {
        for (AbstractPermSodPermItemChecker checker : checkers) {
            // 单个检测发生异常不影响其他
            accept((params) -> checker.check());
        }
    }

    /**
     * Loads the ids as perm_functionpermquery rows and keeps only enabled rows. It fills the
     * aggregate id collections and both lookup maps of the returned item.
     */
    private PermSodPermItem getPermSodPermItem(Set<Object> allPermItemIds) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("perm_functionpermquery");
        DynamicObject[] permItemObjArr = BusinessDataServiceHelper.load(allPermItemIds.toArray(), type);
        if (permItemObjArr == null || permItemObjArr.length == 0) {
            return null;
        }
        PermSodPermItem sodPermItem = new PermSodPermItem();
        for (DynamicObject permItemObj : permItemObjArr) {
            if (permItemObj.getBoolean("enable")) {
                // 启用的才进行分析
                String cloudId = "", appId = "";
                // When appid is missing, the cloud and app ids keep their initial values.
                DynamicObject appObj = permItemObj.getDynamicObject("appid");
                if (appObj != null) {
                    appId = appObj.getString("id");
                    cloudId = appObj.getString("bizcloud_id");
                }
                String entityTypeId = permItemObj.getString("entitytype_id");
                String permItemId = permItemObj.getString("permitem_id");
                sodPermItem.getCloudIds().add(cloudId);
                sodPermItem.getAppIds().add(appId);
                sodPermItem.getEntityTypeIds().add(entityTypeId);
                sodPermItem.getPermItemIds().add(permItemId);
                PermSodPermItem.PermItem permItem = new PermSodPermItem.PermItem();
                permItem.setId(permItemObj.getPkValue());
                permItem.setCloudId(cloudId);
                permItem.setAppId(appId);
                permItem.setEntityId(entityTypeId);
                permItem.setPermItemId(permItemId);
                // The reverse map gets an entry only when the primary key is seen for the first
                // time.
                if (sodPermItem.getPkPermItemMap().put(permItem.getId(), permItem) == null) {
                    sodPermItem.getPermItemPkMap().put(permItem, permItem.getId());
                }
            }
        }
        return sodPermItem;
    }

    /**
     * For each main item, this queries every grant checker again for the batch and builds a map of
     * user to item to the checkers that granted it. Example: if user 7 gets item A from both the
     * role and direct checkers, the map is {7: {A: {role, direct}}}. The map is rebuilt for each
     * main item because filterUserAllPerm removes users from it. batchExecute ignores the return
     * value.
     */
    private boolean checkUserAllPerm(PermSodRule rule, Set<Object> userIds) {
        if (userIds.isEmpty()) {
            return false;
        }
        List<Object> mainItemIds = rule.getMainItemIds();
        for (Object mainItemId : mainItemIds) {
            Map<Object, Map<Object, Set<AbstractPermSodPermItemChecker>>> userItemSourceMap
                    = new HashMap<>(userIds.size());
            for (AbstractPermSodPermItemChecker permItemChecker : userPermItemList) {
                // 单个检测发生异常不影响其他
                accept((params) -> {
                    Map<Object, Set<Object>> userPermItemMap = permItemChecker.getUserPerm(userIds);
                    for (Map.Entry<Object, Set<Object>> entry : userPermItemMap.entrySet()) {
                        Map<Object, Set<AbstractPermSodPermItemChecker>> permItemSourceMap
                                = userItemSourceMap.computeIfAbsent(entry.getKey(),
                                    (v) -> new HashMap<>(rule.getMutexItemIds().size() * 2));
                        Set<Object> permItemIds = entry.getValue();
                        for (Object permItemId : permItemIds) {
                            permItemSourceMap.computeIfAbsent(permItemId,
                                    (v) -> new HashSet<>(userPermItemList.size()))
                                .add(permItemChecker);
                        }
                    }
                    return true;
                });
            }
            // A true result from abort returns early and skips the remaining main items.
            if (abort(params -> {
                // 根据主项获取包含其的员工
                filterUserAllPerm(rule, userItemSourceMap, mainItemId);
                // 对过滤主项后的员工进行全权限分析
                checkUserAllPerm(rule, userItemSourceMap);
                return true;
            })) {
                return true;
            }
        }
        return true;
    }

    /**
     * Keeps a user only if their item map contains mainItemId and at least one mutex id. The
     * else-if means the key equal to the main item is never also counted as a mutex item, so a
     * user holding only the main item is removed even if that id is in the mutex list. The scan
     * stops once both flags are set.
     */
    private void filterUserAllPerm(PermSodRule rule,
        Map<Object, Map<Object, Set<AbstractPermSodPermItemChecker>>> userItemSourceMap, Object mainItemId) {
        // 有主项、有互斥项才进一步分析
        List<Object> mutexItemIds = rule.getMutexItemIds();
        Iterator<Map.Entry<Object, Map<Object, Set<AbstractPermSodPermItemChecker>>>> iterator =
                userItemSourceMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Map<Object, Set<AbstractPermSodPermItemChecker>>> userItemSourceEntry = iterator.next();
            Map<Object, Set<AbstractPermSodPermItemChecker>> permItemSourceMap = userItemSourceEntry.getValue();
            boolean hasMainItem = false, hasMutexItem = false;
            for (Map.Entry<Object, Set<AbstractPermSodPermItemChecker>> entry : permItemSourceMap.entrySet()) {
                Object permItemId = entry.getKey();
                if (!hasMainItem && Objects.equals(permItemId, mainItemId)) {
                    hasMainItem = true;
                } else if (!hasMutexItem && mutexItemIds.contains(permItemId)) {
                    hasMutexItem = true;
                }
                if (hasMainItem && hasMutexItem) {
                    break;
                }
            }
            if (!hasMainItem || !hasMutexItem) {
                // 没有同时包含主项与互斥项，则过滤掉
                iterator.remove();
            }
        }
    }

    /**
     * Inverts the map into checker to users and checker to items, so each checker is queried once
     * for only what it granted. Example: {7:{A:{role}}, 8:{B:{role,direct}}} gives role→{7,8} with
     * items {A,B} and direct→{8} with items {B}. The role checker is then asked about both items
     * for both users.
     */
    private void checkUserAllPerm(PermSodRule rule,
        Map<Object, Map<Object, Set<AbstractPermSodPermItemChecker>>> userItemSourceMap) {
        if (userItemSourceMap.isEmpty()) {
            return;
        }
        Set<Object> userIds = new HashSet<>(userItemSourceMap.size());
        Map<AbstractPermSodPermItemChecker, Set<Object>> checkerUserMap = new HashMap<>(userPermItemList.size());
        Map<AbstractPermSodPermItemChecker, Set<Object>> checkerPermItemMap = new HashMap<>(userPermItemList.size());
        for (Map.Entry<Object, Map<Object, Set<AbstractPermSodPermItemChecker>>> entry : userItemSourceMap.entrySet()) {
            Object userId = entry.getKey();
            // 当作待分析的用户数据
            userIds.add(userId);
            for (Map.Entry<Object, Set<AbstractPermSodPermItemChecker>> cEntry : entry.getValue().entrySet()) {
                for (AbstractPermSodPermItemChecker checker : cEntry.getValue()) {
                    checkerUserMap.computeIfAbsent(checker, v -> new HashSet<>(1000)).add(userId);
                    checkerPermItemMap.computeIfAbsent(checker, v -> new HashSet<>(128))
                            .add(cEntry.getKey());
                }
            }
        }
        accept((params) -> checkUserAllDimension(rule, userItemSourceMap, userIds, checkerUserMap,
                checkerPermItemMap));
    }

    /**
     * Collects dimensions per user and item from the grant checkers into a new map, then runs the
     * disable checkers for every item that was queried. The disable results go into the shared
     * disabled map, and then the main/mutex pairs are evaluated. This returns false without doing
     * anything when there are no users or no checked items.
     */
    private boolean checkUserAllDimension(PermSodRule rule,
                                          Map<Object, Map<Object, Set<AbstractPermSodPermItemChecker>>> userItemSourceMap,
                                          Set<Object> userIds, Map<AbstractPermSodPermItemChecker, Set<Object>> checkerUserMap,
                                          Map<AbstractPermSodPermItemChecker, Set<Object>> checkerPermItemMap) {
        if (userIds.isEmpty() || checkerPermItemMap.isEmpty()) {
            return false;
        }
        Map<Object, Map<Object, PermSodSet>> userPermItemDimMap = new HashMap<>(userIds.size());
        Set<Object> disabledPermItemIds = new HashSet<>(128);
        for (Map.Entry<AbstractPermSodPermItemChecker, Set<Object>> entry : checkerUserMap.entrySet()) {
            Set<Object> checkPermItemIds = checkerPermItemMap.get(entry.getKey());
            if (checkPermItemIds == null) {
                continue;
            }
            disabledPermItemIds.addAll(checkPermItemIds);
            accept((params) ->
                    checkUserDimension(userPermItemDimMap, entry.getKey(), userIds, checkPermItemIds));
        }
        // With no dimensions gathered, both the disable check and the risk evaluation are skipped
        // for this group.
        if (userPermItemDimMap.isEmpty()) {
            return false;
        }
        // 排除免禁用检查的用户
        Set<Object> checkDisableUserIds = new HashSet<>(userIds.size());
        for (Object userId : userIds) {
            // User ids must be Long here; any other type fails the cast inside this accept call.
            if (!DirectDisFunHelper.isUserIgnoreCheckDisFuncPerm((Long) userId)) {
                checkDisableUserIds.add(userId);
            }
        }
        if (!checkDisableUserIds.isEmpty()) {
            // 检测员工禁用权限
            for (AbstractPermSodPermItemChecker permItemChecker : userDisabledPermItemList) {
                permItemChecker.getUserPerm(checkDisableUserIds);
                accept((params) -> checkUserDimension(disabledUserItemDimMap, permItemChecker, checkDisableUserIds,
                        disabledPermItemIds));
            }
        }
        accept((params) -> checkUserAllDimension(rule, userPermItemDimMap, userItemSourceMap));
        return true;
    }

    /**
     * Merges one checker's result into the target map. Dimensions that several checkers return for
     * the same user and item end up in one PermSodSet through userChecker.addDimension, so
     * userChecker must already exist.
     */
    private boolean checkUserDimension(Map<Object, Map<Object, PermSodSet>> userPermItemDimMap,
            AbstractPermSodPermItemChecker permItemChecker, Set<Object> userIds, Set<Object> permItemIds) {
        Map<Object, Map<Object, PermSodSet>> eachUserPermItemDimMap =
                permItemChecker.getUserPermDimension(userIds, permItemIds);
        for (Map.Entry<Object, Map<Object, PermSodSet>> entry : eachUserPermItemDimMap.entrySet()) {
            Object userId = entry.getKey();
            Map<Object, PermSodSet> permSodSetMap = userPermItemDimMap.computeIfAbsent(userId,
                    (v) -> new HashMap<>(128));
            Map<Object, PermSodSet> eachPermSodSetMap = entry.getValue();
            for (Map.Entry<Object, PermSodSet> pEntry : eachPermSodSetMap.entrySet()) {
                PermSodSet permSodSet = permSodSetMap.computeIfAbsent(pEntry.getKey(),
                        (v) -> new PermSodSet());
                // The first element of each entry is cast to PermSodDimension.
                pEntry.getValue().forEach(params ->
                        userChecker.addDimension(permSodSet, (PermSodDimension)params[0]));
            }
        }
        return true;
    }

    /**
     * For each user who has both dimensions and recorded sources, builds a PermSodRisk for every
     * main/mutex pair where both items have dimension sets. It adds the grant sources of both
     * items and passes the risk, with both dimension sets, to userChecker.check.
     */
    private boolean checkUserAllDimension(PermSodRule rule,
        Map<Object, Map<Object, PermSodSet>> userPermItemDimMap,
        Map<Object, Map<Object, Set<AbstractPermSodPermItemChecker>>> userItemSourceMap) {
        List<Object> mainItemIds = rule.getMainItemIds();
        List<Object> mutexItemIds = rule.getMutexItemIds();
        for (Map.Entry<Object, Map<Object, PermSodSet>> entry : userPermItemDimMap.entrySet()) {
            Object userId = entry.getKey();
            // getOrDefault returns a new empty map for users missing from the source map, and the
            // next check skips them.
            Map<Object, Set<AbstractPermSodPermItemChecker>> itemSourceMap = userItemSourceMap.getOrDefault(userId,
                    new HashMap<>(0));
            if (itemSourceMap.isEmpty()) {
                // 没有权限项来源则跳过
                continue;
            }
            Map<Object, PermSodSet> permItemDimMap = entry.getValue();
            for (Object mainItemId : mainItemIds) {
                PermSodSet mainDims = permItemDimMap.get(mainItemId);
                if (mainDims == null) {
                    continue;
                }
                for (Object mutexItemId : mutexItemIds) {
                    if (abort(params -> {
                        PermSodSet mutexDims = permItemDimMap.get(mutexItemId);
                        if (mutexDims == null) {
                            return false;
                        }
                        PermSodRisk userPermRisk = new PermSodRisk();
                        userPermRisk.setRiskDataId(userId);
                        userPermRisk.setMainItemId(mainItemId);
                        userPermRisk.setMutexItemId(mutexItemId);
                        boolean hasMainRiskSource = addPermSodRiskSource(userPermRisk, itemSourceMap, mainItemId);
                        boolean hasMutexRiskSource = addPermSodRiskSource(userPermRisk, itemSourceMap, mutexItemId);
                        // The risk is checked only when at least one of the two items has a
                        // recorded source.
                        if (hasMainRiskSource || hasMutexRiskSource) {
                            userChecker.check(userPermRisk, mainDims, mutexDims);
                        }
                        return true;
                    })) {
                        // A true result from abort ends the whole evaluation, including all
                        // remaining users.
                        return true;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Adds each granting checker's getUserPermSourceType, not its getSourceType, to the risk.
     * Returns whether the item had any source for this user.
     */
    private boolean addPermSodRiskSource(PermSodRisk userPermRisk,
        Map<Object, Set<AbstractPermSodPermItemChecker>> itemSourceMap, Object permItemId) {
        Set<AbstractPermSodPermItemChecker> mainItemSources = itemSourceMap.get(permItemId);
        if (CollectionUtils.isEmpty(mainItemSources)) {
            return false;
        }
        for (AbstractPermSodPermItemChecker permItemChecker : mainItemSources) {
            userPermRisk.getSourceTypes().add(permItemChecker.getUserPermSourceType());
        }
        return true;
    }
}
