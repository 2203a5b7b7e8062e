/*
 * Supplies direct-permission dimensions for disabled-permission conflicts, limited to the check
 * user set. It runs the shared findUserDirectPermDimension call and adds no query of its own.
 */
package kd.bos.permission.service.sod;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.api.sod.PermSodSourceType;

/**
 * 用户直接权限禁用冲突
 */
public class PermSodPermItemDirectDisableChecker extends AbstractPermSodPermItemChecker {

    /**
     * userRange is the check user set, which PermSodPermItemDirectChecker.checkPermItem fills with
     * main-item holders.
     */
    public PermSodPermItemDirectDisableChecker(PermSodPermItem basePermItem) {
        super(basePermItem);
        this.userRange = basePermItem.getCheckUserIds();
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
    protected void findUserPermDimension(Set<Object> userIds, Set<Object> permItemIds, Map<Object, Map<Object, PermSodSet>> userPermItemDimMap) {
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemDirectDisableChecker_1", "bos-mservice-permission"));
        // Uses the same lookup and flag as the direct checker; only userRange and the progress
        // message differ.
        findUserDirectPermDimension(userIds, permItemIds, userPermItemDimMap, true);
    }

}
