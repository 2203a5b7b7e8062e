/*
 * Checks users' direct permissions in perm_userpermdetail for a main item and a mutex item of the
 * current rule held by the same user. checkPermItem reads rows sorted by user and collects each
 * user's item dimensions in one map. checkUserDirectPerm evaluates and clears that map whenever
 * the user changes, and once more after the loop. Every user holding a main item is also added to
 * the check user set, which the disable checkers take as their userRange. findUserPerm and
 * findUserPermDimension serve the later per-user steps with the same item, app and entity-type
 * filter.
 */
package kd.bos.permission.service.sod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.sod.PermSodRisk;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户直接权限冲突
 */
public class PermSodPermItemDirectChecker extends AbstractPermSodPermItemChecker {

    public PermSodPermItemDirectChecker(PermSodPermItem basePermItem) {
        super(basePermItem);
    }

    @Override
    protected PermSodSourceType getSourceType() {
        return PermSodSourceType.BOS_USER;
    }

    @Override
    protected PermSodSourceType getUserPermSourceType() {
        return PermSodSourceType.PERM_USERPERMDETAIL;
    }

    @Override
    protected boolean checkPermItem() {
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemDirectChecker_0", "bos-mservice-permission"));
        String selectFields = "user,permitem,bizapp,entitytype,dimtype,dimid,includesub";
        // This constructor does not assign userRange; while it is null the filter has no user
        // condition.
        QFilter[] filters = {getUserPermFilter(userRange)};
        // tempUserId is the user whose rows are being gathered, and stays null until the first
        // row.
        Long tempUserId = null;
        Map<Object, PermSodSet> permItemDimMap = new HashMap<>(128);
        // One user checker, built with an empty map, evaluates every user.
        PermSodPermItemUserChecker userChecker = new PermSodPermItemUserChecker(basePermItem, new HashMap<>(0));
        // Sorting by user keeps each user's rows together, which the change test below needs;
        // unsorted rows would split one user into several partial checks.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PermSodPermItemDirectChecker.getUserPermItem", "perm_userpermdetail", selectFields, filters, "user")) {
            for (Row row : dataSet) {
                Object itemId = getPermItemId(basePermItem, row);
                if (itemId == null)
                    continue;
                // 仅对互斥权限项中的主权限项
                Long userId = row.getLong("user");
                // A user holding a main item is added to the check user set even if it holds no
                // mutex item.
                if (basePermItem.getCurrentRule().getMainItemIds().contains(itemId)) {
                    basePermItem.getCheckUserIds().add(userId);
                }

                // On a new user, the previous user's map is checked and cleared before this row is
                // added; on the first row tempUserId is null and the check returns at once.
                if (tempUserId == null || !Objects.equals(tempUserId, userId)) {
                    checkUserDirectPerm(userChecker, tempUserId, permItemDimMap);
                    tempUserId = userId;
                }
                // Rows with the same item merge their dimensions into one set.
                PermSodSet permSodSet = permItemDimMap.computeIfAbsent(itemId, v -> new PermSodSet());
                userChecker.addDimension(permSodSet, createDimension(row));
            }
        }
        // No later row triggers the check for the last user, so it runs here.
        checkUserDirectPerm(userChecker, tempUserId, permItemDimMap);
        // True if at least one row had a recognized item.
        return tempUserId != null;
    }

    /**
     * A null userIds leaves out the user condition, so every user with matching items qualifies.
     */
    private QFilter getUserPermFilter(Set<Object> userIds) {
        QFilter permItemFilter = new QFilter("permitem", "in", basePermItem.getPermItemIds());
        permItemFilter = permItemFilter.and(new QFilter("bizapp", "in", basePermItem.getAppIds()));
        permItemFilter = permItemFilter.and(new QFilter("entitytype", "in", basePermItem.getEntityTypeIds()));
        if (userIds != null) {
            permItemFilter = permItemFilter.and(new QFilter("user", "in", userIds));
        }
        return permItemFilter;
    }

    private void checkUserDirectPerm(PermSodPermItemUserChecker userChecker, Long userId, Map<Object, PermSodSet> permItemDimMap) {
        if (userId == null)
            return;
        // 检查冲突
        List<Object> mainItemIds = basePermItem.getCurrentRule().getMainItemIds();
        // Each main item the user holds is paired with each mutex item the user holds. With main
        // [A], mutex [B, C] and a user holding A and C, one risk A/C is checked.
        for (Object mainItemId : mainItemIds) {
            // 本身就存在主权限项记录
            PermSodSet mainDims = permItemDimMap.get(mainItemId);
            if (mainDims == null)
                continue;

            List<Object> mutexItemIds = basePermItem.getCurrentRule().getMutexItemIds();
            for (Object mutexItemId : mutexItemIds) {
                PermSodSet mutexDims = permItemDimMap.get(mutexItemId);
                if (mutexDims == null)
                    continue;

                PermSodRisk userPermRisk = new PermSodRisk();
                userPermRisk.setRiskDataId(userId);
                userPermRisk.setMainItemId(mainItemId);
                userPermRisk.setMutexItemId(mutexItemId);
                userPermRisk.getSourceTypes().add(PermSodSourceType.PERM_USERPERMDETAIL);

                // userChecker.check compares the main and mutex dimension sets for this risk.
                userChecker.check(userPermRisk, mainDims, mutexDims);
            }
        }
        // Clearing lets the next user reuse the map without inheriting items.
        permItemDimMap.clear();
    }

    @Override
    protected void findUserPerm(Set<Object> userIds) {
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemDirectChecker_1", "bos-mservice-permission"));
        String selectFields = "user,permitem,bizapp,entitytype";
        QFilter[] filters = {getUserPermFilter(userIds)};
        // Needs no ordering, since each row is added on its own.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PermSodPermItemDirectChecker.findUserPerm", "perm_userpermdetail", selectFields, filters, "")) {
            for (Row row : dataSet) {
                add(row.getLong("user"), getPermItemId(basePermItem, row));
            }
        }
    }

    @Override
    protected void findUserPermDimension(Set<Object> userIds, Set<Object> permItemIds, Map<Object, Map<Object, PermSodSet>> userPermItemDimMap) {
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemDirectChecker_2", "bos-mservice-permission"));
        findUserDirectPermDimension(userIds, permItemIds, userPermItemDimMap, false);
    }

}
