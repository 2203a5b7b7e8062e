/*
 * Computes the dimension objects on which a user holds a permission item. After a super-user short
 * cut, it merges direct and common-role grants and reads direct forbids. Business-role grants and
 * forbids are added only for the org dimension. Include-sub objects in both sets are expanded
 * through the org view, and the expanded forbids are then subtracted from the expanded grants.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Dimension objects on which a user holds a permission item: the objects granted directly,
 * through common roles or through business roles, include-sub objects expanded through the org
 * view, minus the objects forbidden directly or through business roles. A super user holds all.
 */
public class UserHasPermDimObjCache {

    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType, String appId,
                                                           String entityNum, String permItemId) {
        // The org view defaults to the one PermCommonUtil gives for the entity.
        return getAllHasPermDimObjs(userId, dimType, PermCommonUtil.getPermOrgFuncId(entityNum), appId, entityNum, permItemId);
    }

    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType, String orgViewNumber,
                                                           String appId, String entityNum, String permItemId) {
        if (SuperUserCache.isSuperUser(userId)) {
            // true marks all objects, so the list stays empty.
            return new HasPermDimObjResultImpl(true, new ArrayList<>(0), dimType);
        }
        String[] dimTypes = PermCommonUtil.getSuitableDimType(dimType);
        Map<Long, String> grants = BizRoleFunPermService.merge(
                UserDirectFunPermService.grants(userId, dimTypes, appId, entityNum, permItemId),
                CommRoleFunPermService.grants(userId, dimTypes, appId, entityNum, permItemId));
        Map<Long, String> forbids = UserDirectFunPermService.forbids(userId, dimTypes, appId, entityNum, permItemId);
        // Business roles are consulted only when the first suitable type is bos_org.
        if ("bos_org".equals(dimTypes[0])) {
            grants = BizRoleFunPermService.merge(grants, BizRoleFunPermService.grants(userId, appId, entityNum, permItemId));
            forbids = BizRoleFunPermService.merge(forbids, BizRoleFunPermService.forbids(userId, appId, entityNum, permItemId));
        }
        Set<Long> result = expand(grants, orgViewNumber);
        // Forbids are expanded before removal, so a forbid with include-sub on a parent org
        // removes every subordinate org, even one granted directly.
        result.removeAll(expand(forbids, orgViewNumber));
        return new HasPermDimObjResultImpl(false, new ArrayList<>(result), dimType);
    }

    private static Set<Long> expand(Map<Long, String> objs, String orgViewNumber) {
        // Every object stays in the result whatever its flag; only "1" objects also pull in their
        // subordinates, in one service call for all of them.
        Set<Long> result = new HashSet<>(objs.keySet());
        List<Long> includeSub = new ArrayList<>();
        objs.forEach((id, flag) -> {
            if ("1".equals(flag)) {
                includeSub.add(id);
            }
        });
        if (!includeSub.isEmpty()) {
            result.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewNumber, includeSub, true, true));
        }
        return result;
    }
}
