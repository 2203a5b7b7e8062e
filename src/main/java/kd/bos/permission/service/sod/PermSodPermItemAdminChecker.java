/*
 * Finds segregation-of-duties conflicts that come from administrator permissions, for the one rule
 * held in basePermItem. checkPermItem must run first. It narrows the check to the clouds the
 * current admin group is in charge of and fills adminPermItemIds and mainItemGroupIds. It also
 * reports rule pairs held by root admin groups or admin types, then checks the function
 * permissions of enabled admin groups. findCheckUser turns mainItemGroupIds into users to check,
 * and findUserPerm tests each user against adminPermItemIds through AdminPermCache.
 * findUserPermDimension attaches the organisations each user administers as bos_org dimensions.
 */
package kd.bos.permission.service.sod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.sod.PermSodRisk;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 分记录权限项 -- 管理角色权限校验
 *
 */
public class PermSodPermItemAdminChecker extends AbstractPermSodPermItemChecker {

    /**
     * 当前管理方案ID
     */
    private Long adminStrategyId;
    /**
     * 管理员负责云下的冲突权限项
     */
    private Set<Object> adminPermItemIds = new HashSet<>();
    /**
     * 拥有主权限项的用户组
     */
    private Set<Object> mainItemGroupIds = new HashSet<>();
    /**
     * 权限来源
     */
    private PermSodSourceType sourceType;

    public PermSodPermItemAdminChecker(PermSodPermItem basePermItem) {
        super(basePermItem);
    }

    @Override
    public PermSodSourceType getSourceType() {
        // The group step reports each admin group's risk against the group itself.
        return PermSodSourceType.PERM_ADMINGROUP;
    }

    @Override
    protected PermSodSourceType getUserPermSourceType() {
        // Until checkPermItem picks a strategy branch, this reports PERM_ADMINGROUP. After it, it
        // reports PERM_ADMINGROUP or PERM_ADMINSCHEME to match the branch taken.
        return sourceType == null ? PermSodSourceType.PERM_ADMINGROUP : sourceType;
    }

    @Override
    protected boolean checkPermItem() {
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemAdminChecker_0", "bos-mservice-permission",
            new Object[0]));
        // 1. 判断管理员负责的云是否包含冲突权限项所属的云，没有的话忽略
        Set<String> adminGroupChargeClouds = AdminPermCache.getAdminGroupChargeClouds();
        // retainAll intersects in place. For example, charged clouds {A,B,C} and rule clouds {B,D}
        // leave {B}, and only that remainder is passed to findAdminPermItem.
        adminGroupChargeClouds.retainAll(basePermItem.getCloudIds());
        if (adminGroupChargeClouds.isEmpty()) {
            // Returning false skips the whole admin check and leaves adminPermItemIds and
            // mainItemGroupIds empty, so findCheckUser and findUserPerm later return at once.
            return false;
        }
        // Must run before either strategy branch, because checkSuperAdminRootGroup only reports
        // pairs whose two items are both already in adminPermItemIds.
        findAdminPermItem(adminGroupChargeClouds);
        // 2. 判断当前管理方案类型,超级管理员方案则比较根管理员组，否则比较管理类型
        adminStrategyId = PermCommonUtil.cunrrentAdminStrategy();
        // Under the super admin strategy, risks are attached to the scheme's root admin groups.
        // Under any other strategy they are attached to the admin types listed in the scheme
        // entry.
        if (Objects.equals(PermHelperConst.SUPERADMIN_STRATEGY_ID, adminStrategyId)) {
            sourceType = PermSodSourceType.PERM_ADMINGROUP;
            checkSuperAdminRootGroup(adminStrategyId);
        } else {
            sourceType = PermSodSourceType.PERM_ADMINSCHEME;
            checkAdminScheme(adminStrategyId);
        }
        // 3. 获取用户组包含的功能权限
        Map<Object, Set<Object>> groupPermItemMap = new HashMap<>(128);
        String selectProperties = "usergroup,app bizapp,entitynum entitytype,permitem";
        QFilter appFilter = new QFilter("app", "in", basePermItem.getAppIds());
        QFilter entityFilter = new QFilter("entitynum", "in", basePermItem.getEntityTypeIds());
        QFilter permItemFilter = new QFilter("permitem", "in", basePermItem.getPermItemIds());
        // Only enabled groups of the current strategy are read, so groups of other schemes never
        // reach groupPermItemMap or mainItemGroupIds.
        QFilter adminSchemeFilter = new QFilter("usergroup.adminscheme", "=", adminStrategyId);
        QFilter adminEnableFilter = new QFilter("usergroup.enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[] {appFilter, entityFilter, permItemFilter, adminSchemeFilter, adminEnableFilter};
        // The app, entity and item filters each test their field on its own. Rows whose item is
        // not part of the rule come back as null from getPermItemId and are skipped.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PermSodPermItemAdminChecker.checkAdminGroup", "perm_admingroupfunperm", selectProperties, filters, "")) {
            for (Row row : dataSet) {
                // 权限项不存在冲突
                Object permItemId = getPermItemId(basePermItem, row);
                if (permItemId == null) {
                    continue;
                }
                Object adminGroupId = row.get("usergroup");
                // Groups holding a main item are remembered so findCheckUser can load their users.
                // Groups holding only mutex items appear only in groupPermItemMap.
                if (basePermItem.getCurrentRule().getMainItemIds().contains(permItemId)) {
                    mainItemGroupIds.add(adminGroupId);
                }
                groupPermItemMap.computeIfAbsent(adminGroupId, v -> new HashSet<>(basePermItem.getCurrentRule().getMutexItemIds().size() * 2))
                    .add(permItemId);
            }
        }
        // Passes no group range, unlike the business-role checker, which passes the plan's
        // PERM_BUSIROLE filter.
        checkEntityRisk(groupPermItemMap, null);
        return true;
    }

    /**
     * 判断管理员是否拥有该分记录权限项
     *
     */
    private void findAdminPermItem(Set<String> adminGroupChargeClouds) {
        // The mutex loop sits inside the main loop, so mutex items are rechecked for every main
        // item and the set absorbs the repeats. Example: main [M], mutex [X,Y], where M and X lie
        // in a charged cloud and Y does not, gives {M,X}.
        List<Object> mainItemIds = basePermItem.getCurrentRule().getMainItemIds();
        for (Object mainItemId : mainItemIds) {
            if (getAdminPermItem(mainItemId, adminGroupChargeClouds) != null) {
                adminPermItemIds.add(mainItemId);
            }
            List<Object> mutexItemIds = basePermItem.getCurrentRule().getMutexItemIds();
            for (Object mutexItemId : mutexItemIds) {
                if (getAdminPermItem(mutexItemId, adminGroupChargeClouds) != null) {
                    adminPermItemIds.add(mutexItemId);
                }
            }
        }
    }

    private PermSodPermItem.PermItem getAdminPermItem(Object permItemId, Set<String> adminGroupChargeClouds) {
        // An id missing from the pk map, or an item whose cloud is not charged, yields null.
        PermSodPermItem.PermItem permItem = basePermItem.getPkPermItemMap().get(permItemId);
        if (permItem != null && adminGroupChargeClouds.contains(permItem.getCloudId())) {
            return permItem;
        }
        return null;
    }

    private void checkSuperAdminRootGroup(Long adminStrategyId) {
        // The root groups are loaded lazily. The query runs at most once, and only when at least
        // one main/mutex pair is fully held by the admin. Each root group then gets one risk per
        // qualifying pair.
        DynamicObject[] rootAdminGroupArr = null;
        List<Object> mainItemIds = basePermItem.getCurrentRule().getMainItemIds();
        for (Object mainItemId : mainItemIds) {
            if (!adminPermItemIds.contains(mainItemId)) {
                continue;
            }
            List<Object> mutexItemIds = basePermItem.getCurrentRule().getMutexItemIds();
            for (Object mutexItemId : mutexItemIds) {
                if (!adminPermItemIds.contains(mutexItemId)) {
                    continue;
                }
                if (rootAdminGroupArr == null) {
                    rootAdminGroupArr = getRootAdminGroup(adminStrategyId);
                }
                for (DynamicObject groupObj : rootAdminGroupArr) {
                    PermSodRisk riskItem = new PermSodRisk(basePermItem.getCurrentRule().getId(), PermSodSourceType.PERM_ADMINGROUP.getValue(),
                        groupObj.getPkValue(), groupObj.getString("number"), groupObj.getLocaleString("name"));
                    riskItem.getSourceTypes().add(PermSodSourceType.PERM_ADMINGROUP);
                    riskItem.setMainItemId(mainItemId);
                    riskItem.setMutexItemId(mutexItemId);
                    this.reporter.add(riskItem);
                }
            }
        }
    }

    private DynamicObject[] getRootAdminGroup(long adminScheme) {
        // Root groups are the enabled groups of the scheme whose parent is 0.
        QFilter parentFilter = new QFilter("parent", "=", 0L);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter adminSchemeFilter = new QFilter("adminscheme", "=", adminScheme);
        QFilter[] filters = new QFilter[] {parentFilter, enableFilter, adminSchemeFilter};
        return BusinessDataServiceHelper.load(PermSodSourceType.PERM_ADMINGROUP.getValue(), "id,number,name", filters);
    }

    private void checkAdminScheme(Long adminStrategyId) {
        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(adminStrategyId, PermSodSourceType.PERM_ADMINSCHEME.getValue());
        // A missing scheme or an empty entry list reports nothing here; checkPermItem still goes
        // on to the group query.
        if (schemeObj == null) {
            return;
        }
        DynamicObjectCollection adminTypeCol = schemeObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(adminTypeCol)) {
            return;
        }
        for (DynamicObject adminTypeEntry : adminTypeCol) {
            DynamicObject adminTypeObj = adminTypeEntry.getDynamicObject("admintype");
            if (adminTypeObj == null) {
                continue;
            }
            DynamicObjectCollection permItemObjCol = adminTypeEntry.getDynamicObjectCollection("subentryentity");
            if (CollectionUtils.isEmpty(permItemObjCol)) {
                continue;
            }
            List<Object> items = new ArrayList<>(permItemObjCol.size());
            for (DynamicObject permItemObj : permItemObjCol) {
                String appId = permItemObj.getString("bizapp_id");
                String entityId = permItemObj.getString("entity_id");
                String permItemId = permItemObj.getString("permitem_id");
                // 无权限对象的过滤
                Object itemId = basePermItem.getId(appId, entityId, permItemId);
                if (itemId == null) {
                    continue;
                }
                items.add(itemId);
            }
            // Each admin type is checked on its own, so a main item in one type and a mutex item
            // in another never form a pair.
            checkAdminScheme(adminTypeObj, items);
        }
    }

    private void checkAdminScheme(DynamicObject adminTypeObj, List<Object> items) {
        // Example: items [A,B,C], main [A], mutex [B,D] gives one risk, A/B, for this admin type.
        for (Object mainItemId : items) {
            if (!basePermItem.getCurrentRule().getMainItemIds().contains(mainItemId)) {
                continue;
            }
            List<Object> mutexItemIds = basePermItem.getCurrentRule().getMutexItemIds();
            for (Object mutexItemId : mutexItemIds) {
                if (items.contains(mutexItemId)) {
                    // The risk's type value is PERM_ADMINTYPE, while its sourceTypes list gets
                    // PERM_ADMINSCHEME.
                    PermSodRisk riskItem = new PermSodRisk(basePermItem.getCurrentRule().getId(), PermSodSourceType.PERM_ADMINTYPE.getValue(),
                        adminTypeObj.getPkValue(), adminTypeObj.getString("number"), adminTypeObj.getLocaleString("name"));
                    riskItem.getSourceTypes().add(PermSodSourceType.PERM_ADMINSCHEME);
                    riskItem.setMainItemId(mainItemId);
                    riskItem.setMutexItemId(mutexItemId);
                    this.reporter.add(riskItem);
                }
            }
        }
    }

    @Override
    protected void findCheckUser() {
        // 3. 获取分配拥有主权限项用户组的用户
        if (mainItemGroupIds.isEmpty()) {
            // mainItemGroupIds is filled only in checkPermItem, so without that call, or when no
            // group holds a main item, no users are added.
            return;
        }
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemAdminChecker_3", "bos-mservice-permission",
            new Object[0]));
        // 管理组ID过滤用户ID范围
        QFilter strategyFilter = new QFilter("usergroup", "in", mainItemGroupIds);
        // strategyFilter is handed to addUserRangeFilter before it is put into the query array.
        addUserRangeFilter(strategyFilter);
        QFilter[] filters = new QFilter[] {strategyFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PermSodPermItemAdminChecker.findCheckUser", "perm_useradmingroup", "user", filters, "")) {
            for (Row row : dataSet) {
                basePermItem.getCheckUserIds().add(row.getLong("user"));
            }
        }
    }

    @Override
    protected void findUserPerm(Set<Object> userIds) {
        // Empty when checkPermItem returned early or when no rule item lies in a charged cloud.
        if (adminPermItemIds.isEmpty()) {
            return;
        }
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemAdminChecker_1", "bos-mservice-permission",
            new Object[0]));
        // Runs one cache check per user and item, so cost grows as users × items. The elements of
        // userIds are cast to Long and must be Long.
        for (Object userId : userIds) {
            for (Object permItemId : adminPermItemIds) {
                PermSodPermItem.PermItem permItem = basePermItem.getPkPermItemMap().get(permItemId);
                if (permItem == null) {
                    continue;
                }
                if (AdminPermCache.checkAdminPermItem((Long)userId, permItem.getAppId(), permItem.getEntityId(), permItem.getPermItemId())) {
                    add((Long)userId, permItemId);
                }
            }
        }
    }

    @Override
    protected void findUserPermDimension(Set<Object> userIds, Set<Object> permItemIds, Map<Object, Map<Object, PermSodSet>> userPermItemDimMap) {
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemAdminChecker_2", "bos-mservice-permission",
            new Object[0]));
        // 控制内存占用，每个用户对应多个权限项，仅获取1次用户权限维度
        Map<Long, HasPermOrgResult> userPermOrgmap = new HashMap<>(userIds.size());
        filterUserPerm(userIds, permItemIds, params -> {
            Long userId = (Long)params[0];
            // HashMap.computeIfAbsent stores nothing for a null result, so a user whose lookup
            // returns null is looked up again for each of their items.
            HasPermOrgResult adminChargeOrg = userPermOrgmap.computeIfAbsent(userId, id -> PermissionServiceHelper.getAdminChargeOrg(id, "15", false));
            addOrgDimension(userPermItemDimMap, userId, params[1], adminChargeOrg);
            return true;
        });
    }

    private void addOrgDimension(Map<Object, Map<Object, PermSodSet>> userPermItemDimMap, Long userId, Object permItemId,
        HasPermOrgResult adminChargeOrg) {
        // A null org result adds no dimension for the user and item.
        if (adminChargeOrg == null) {
            return;
        }
        if (adminChargeOrg.hasAllOrgPerm()) {
            // Full org permission is recorded as one root-org dimension flagged true. Otherwise
            // each administered org gets its own dimension flagged false; for example, orgs
            // [10,20] give two dimensions.
            dimensionAdder.add(userPermItemDimMap, userId, permItemId, new PermSodDimension("bos_org", getRootOrgId(), true));
        } else {
            List<Long> hasPermOrgIds = adminChargeOrg.getHasPermOrgs();
            if (CollectionUtils.isEmpty(hasPermOrgIds)) {
                return;
            }
            for (Long orgId : hasPermOrgIds) {
                dimensionAdder.add(userPermItemDimMap, userId, permItemId, new PermSodDimension("bos_org", orgId, false));
            }
        }
    }
}
