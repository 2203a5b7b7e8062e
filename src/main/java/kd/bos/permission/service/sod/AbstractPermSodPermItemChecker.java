/*
 * Checks permission items from one source for one rule batch. check() runs checkPermItem and then
 * findCheckUser, and subclasses fill the hooks that load users' items, role membership and data
 * dimensions. Loaded items go into the shared userPermItemMap through add and addAll, and
 * getUserPerm clears that map on every call. roleUserMap holds business role to users for the
 * dimension step. checkEntityRisk reports a risk for every key that holds both a main and a mutex
 * item of the current rule. The dimension helpers collect, per user and item, the organisation
 * dimensions granted directly, through roles or through business roles, all through the shared
 * dimensionAdder.
 */
package kd.bos.permission.service.sod;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.IBaseCallbackHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.sod.PermSodRisk;
import kd.bos.permission.api.sod.PermSodRule;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 权限项检查
 * 1、获取用户权限项
 * 2、对比用户所拥有的权限项，和基准项是否可以相互构成风险。
 */
public abstract class AbstractPermSodPermItemChecker extends AbstractPermSodConsumer {

    /**
     * Carries the plan, reporter, current rule, check user ids and internal-id lookup that every
     * helper here uses.
     */
    protected PermSodPermItem basePermItem;

    /**
     * 规则用户的范围
     */
    protected Set<Object> userRange;

    /**
     * 扫描的用户->用户的权限项
     * 用于对比主项和互斥项的冲突
     */
    protected Map<Object, Set<Object>> userPermItemMap = new HashMap<>(1024);

    /**
     * 扫描的角色->所包含的人员数据
     */
    protected Map<Object, Set<Object>> roleUserMap = new HashMap<>(64);

    /**
     * 权限维度添加器
     */
    protected PermSodDimensionAdder dimensionAdder;

    public AbstractPermSodPermItemChecker(PermSodPermItem basePermItem) {
        this.basePermItem = basePermItem;
        // The plan's user filter; it is null when no user filter is set, and the helpers then
        // apply no user restriction.
        userRange = basePermItem.getPlan().getPkFilters().get(PermSodSourceType.BOS_USER);
        // Taken from the permission item so that accept and abort honour the same stop and limit
        // flags.
        this.reporter = basePermItem.getReporter();

        dimensionAdder = new PermSodDimensionAdder();
    }

    /**
     * 风险来源
     */
    protected abstract PermSodSourceType getSourceType();

    /**
     * 获取风险权限的来源类型
     */
    protected abstract PermSodSourceType getUserPermSourceType();

    /**
     * 执行扫描
     *
     * @return 权限项检查结果
     */
    protected final boolean check() {
        // 检查权限项
        boolean checkPermItem = this.checkPermItem();
        // 根据来源解析用户范围
        this.findCheckUser();

        // The result comes only from checkPermItem; findCheckUser runs afterwards even when that
        // result is false, so it can still collect users into the check set.
        return checkPermItem;
    }

    /**
     * 检查权限项
     */
    protected boolean checkPermItem() {
        return false;
    }

    /**
     * 寻找检查用户
     */
    protected void findCheckUser() {
    }

    /**
     * 获得用户权限项
     *
     * @param userIds
     * @return 用户->权限项
     */
    protected final Map<Object, Set<Object>> getUserPerm(Set<Object> userIds) {
        // The same map instance is cleared and returned each time, so a result from an earlier
        // call is emptied by the next call.
        userPermItemMap.clear();
        // With no check users, nothing is queried and the empty map comes back.
        if (basePermItem.getCheckUserIds().isEmpty()) {
            return userPermItemMap;
        }
        // Copied before retainAll so the caller's set stays unchanged; only users in both the
        // argument and the check set reach findUserPerm.
        Set<Object> paramUserIds = new HashSet<>(userIds);
        paramUserIds.retainAll(basePermItem.getCheckUserIds());

        if (!CollectionUtils.isEmpty(paramUserIds)) {
            this.findUserPerm(paramUserIds);
        }
        return userPermItemMap;
    }

    /**
     * 查询用户权限项，通过不同的来源，选择不同的查询来源
     *
     * @param userIds
     */
    protected void findUserPerm(Set<Object> userIds) {
    }

    /**
     * 获取用户权限维度
     *
     * @param userIds
     * @param permItemIds
     * @return <用户, 权限项, 权限项维度>
     */
    protected final Map<Object, Map<Object, PermSodSet>> getUserPermDimension(Set<Object> userIds, Set<Object> permItemIds) {
        // If either set is empty, a fresh empty map is returned and the subclass query is skipped.
        if (CollectionUtils.isEmpty(userIds) || CollectionUtils.isEmpty(permItemIds)) {
            return new HashMap<>(0);
        }
        Map<Object, Map<Object, PermSodSet>> userPermItemDimMap = new HashMap<>(userIds.size());
        this.findUserPermDimension(userIds, permItemIds, userPermItemDimMap);
        return userPermItemDimMap;
    }

    /**
     * 查询用户的权限项维度
     *
     * @param userIds
     * @param permItemIds
     * @param userPermItemDimMap
     */
    protected void findUserPermDimension(Set<Object> userIds, Set<Object> permItemIds, Map<Object, Map<Object, PermSodSet>> userPermItemDimMap) {
    }

    /**
     * 单实体当前规则扫描，只需要判断同一个人员是否存在主项和互斥项同时拥有，就构成了风险
     *
     * @param dataPermItemMap 数据权限，权限项。
     * @param dataRange  数据范围
     * @return 始终返回 true
     */
    protected boolean checkEntityRisk(Map<Object, Set<Object>> dataPermItemMap, Set<Object> dataRange) {
        PermSodRule currentRule = basePermItem.getCurrentRule();
        // An empty map reports nothing; the true result does not depend on whether any risk was
        // found.
        if (dataPermItemMap.isEmpty()) {
            return true;
        }

        List<Object> mainItemIds = currentRule.getMainItemIds();
        List<Object> mutexItemIds = currentRule.getMutexItemIds();

        Set<Object> permItemIds;
        for (Map.Entry<Object, Set<Object>> entry : dataPermItemMap.entrySet()) {
            Object pk = entry.getKey();
            // 不在指定的数据范围内，则跳过。
            if (dataRange != null && !dataRange.contains(pk)) {
                continue;
            }

            permItemIds = entry.getValue();
            for (Object mainItemId : mainItemIds) {
                if (!permItemIds.contains(mainItemId)) {
                    continue;
                }

                for (Object mutexItemId : mutexItemIds) {
                    if (!permItemIds.contains(mutexItemId)) {
                        continue;
                    }

                    // One risk is reported per pair. A key holding main item A and mutex items B
                    // and C yields two risks, (A,B) and (A,C), with pk as the subject, typed by
                    // getSourceType.
                    PermSodRisk riskItem = new PermSodRisk(currentRule.getId(), getSourceType().getValue(), pk, null, null);
                    riskItem.getSourceTypes().add(getSourceType());
                    riskItem.setMainItemId(mainItemId);
                    riskItem.setMutexItemId(mutexItemId);

                    reporter.add(riskItem);
                }
            }
        }
        return true;
    }

    /**
     * 添加用户，权限项数据
     * @param userId
     * @param permItemId
     * @return true:添加成功 false:添加失败，传入参数有误
     */
    protected boolean add(long userId, Object permItemId) {
        if (permItemId == null) {
            return false;
        }
        Set<Object> permItemIds = userPermItemMap.computeIfAbsent(userId, v -> new HashSet<>(128));
        // Stops the user's own set from being added into itself, which would happen if a caller
        // passed back the set held for that user.
        if (permItemIds == permItemId) {
            return false;
        }
        // A collection argument is merged item by item; the result is true when at least one new
        // item was added.
        if (permItemId instanceof Collection) {
            return permItemIds.addAll((Collection<Object>) permItemId);
        }
        return permItemIds.add(permItemId);
    }

    /**
     * 批量添加用户，权限项
     * @param userIds
     * @param permItemIds
     * @return true:添加成功 false:添加失败，传入参数有误
     */
    protected boolean addAll(Collection<Long> userIds, Set<Object> permItemIds) {
        // Every user gets the same items; the result is true when any user gained a new item.
        if (CollectionUtils.isEmpty(userIds) || CollectionUtils.isEmpty(permItemIds)) {
            return false;
        }
        boolean added = false;
        for (Long userId : userIds) {
            if (add(userId, permItemIds)) {
                added = true;
            }
        }
        return added;
    }

    /**
     * 添加用户权限项（多权限项）
     * 可以跟add(long userId, Object permItemId)合并
     *
     * @param userId
     * @param permItemIds
     * @return true:添加成功 false:添加失败，传入参数有误
     */
    protected boolean addAll(long userId, Set<Object> permItemIds) {
        if (CollectionUtils.isEmpty(permItemIds)) {
            return false;
        }
        boolean added = false;
        if (add(userId, permItemIds)) {
            added = true;
        }
        return added;
    }

    protected Map<Long, List<Long>> getUserByGroup(Set<Long> userGroupIds, Set<Object> userIds) {
        // An empty group set skips the query; a null userIds returns all members of the groups.
        if (userGroupIds.isEmpty()) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("usergroup", QCP.in, userGroupIds);
        if (userIds != null) {
            filter = filter.and(new QFilter("user", QCP.in, userIds));
        }
        return getRelations("bos_usergroupstaff", "usergroup", "user", filter);
    }


    /**
     * 多权限项，通用检测方式
     *
     * @param userIds
     * @param permItemIds
     * @param handler
     */
    protected void filterUserPerm(Set<Object> userIds, Set<Object> permItemIds, IBaseCallbackHandler handler) {
        // Users with no loaded items are skipped; the handler receives the user id first and then
        // the item id.
        for (Object userId : userIds) {
            Set<Object> userPermItemIds = this.userPermItemMap.get(userId);
            if (userPermItemIds == null) {
                continue;
            }
            for (Object permItemId : permItemIds) {
                if (userPermItemIds.contains(permItemId)) {
                    handler.handle(userId, permItemId);
                }
            }
        }
    }

    /**
     * 检查业务角色上定义的数据权限
     *
     * @param userPermItemDimMap
     * @param bizRoleItemMap     相关业务角色配置的权限项
     */
    protected void checkBizRolePermDimension(Set<Object> userIds, Set<Object> permItemIds,
        Map<Object, Map<Object, PermSodSet>> userPermItemDimMap, Map<Object, Set<Object>> bizRoleItemMap) {
        if (this.roleUserMap.isEmpty()) {
            return;
        }
        // The first pass keeps only business roles that grant at least one target item and have at
        // least one member in userIds. The second pass reads those roles' organisation entries and
        // adds each entry's dimension for the role's members.
        Set<Object> checkBizRoleIds = new HashSet<>(this.roleUserMap.size());
        for (Map.Entry<Object, Set<Object>> entry : this.roleUserMap.entrySet()) {
            Object bizRoleId = entry.getKey();
            // 角色上拥有的权限项
            Set<Object> bizRolePermItemIds = bizRoleItemMap.get(bizRoleId);
            if (CollectionUtils.isEmpty(bizRolePermItemIds)) {
                continue;
            }
            boolean hasTargetPerm = false;
            for (Object permItemId : permItemIds) {
                // 通过权限项的关联
                if (!bizRolePermItemIds.contains(permItemId)) {
                    continue;
                }
                hasTargetPerm = true;
                break;
            }
            if (!hasTargetPerm) {
                continue;
            }
            Set<Object> roleUserIds = entry.getValue();
            // One member inside userIds is enough to select the role.
            for (Object roleUserId : roleUserIds) {
                if (userIds.contains(roleUserId)) {
                    checkBizRoleIds.add(bizRoleId);
                    break;
                }
            }
        }

        if (checkBizRoleIds.isEmpty()) {
            return;
        }

        QFilter idFilter = new QFilter("id", QCP.in, checkBizRoleIds);
        QFilter[] filters = new QFilter[] {idFilter};
        String selectFields =
                "id,org_entry.dimentitynum dimentitynum,"
                        + "org_entry.dim_num_id dim_num_id,"
                        + "org_entry.isincludesuborg_visible isincludesuborg_visible";
        // One row is returned per organisation entry, so a role with two entries yields two
        // dimensions.
        DynamicObjectCollection bizRoleOrgCol =
                QueryServiceHelper.query("perm_busirole", selectFields, filters);
        if (CollectionUtils.isEmpty(bizRoleOrgCol)) {
            return;
        }

        Object bizRoleId;
        Set<Object> bizRoleUserIds;
        Set<Object> bizRolePermItemIds;
        PermSodDimension dim;
        String dimType;
        long dimId;
        boolean includeSub;

        for (DynamicObject entryObj : bizRoleOrgCol) {
            bizRoleId = entryObj.get("id");
            bizRoleUserIds = this.roleUserMap.get(bizRoleId);
            if (bizRoleUserIds == null) {
                continue;
            }
            bizRolePermItemIds = bizRoleItemMap.get(bizRoleId);
            if (CollectionUtils.isEmpty(bizRolePermItemIds)) {
                continue;
            }

            dimType = entryObj.getString("dimentitynum");
            dimId = entryObj.getLong("dim_num_id");
            includeSub = entryObj.getBoolean("isincludesuborg_visible");

            dim = new PermSodDimension(dimType, dimId, includeSub);
            // Dimensions go to every member of the role in roleUserMap, not only to members in
            // userIds. Role R with members u1 and u2, granting {A,B}, against targets {A,C} gives
            // entries (u1,A) and (u2,A).
            for (Object bizRoleUserId : bizRoleUserIds) {
                for (Object permItemId : permItemIds) {
                    // 通过权限项的关联
                    if (!bizRolePermItemIds.contains(permItemId)) {
                        continue;
                    }
                    dimensionAdder.add(userPermItemDimMap, bizRoleUserId, permItemId, dim);
                }
            }
        }
    }

    protected QFilter getPermItemFilter(Set<Object> itemIds) {
        Map<Object, PermSodPermItem.PermItem> pkPermItemMap = basePermItem.getPkPermItemMap();
        // Ids missing from pkPermItemMap are ignored. The app, entity and item conditions are
        // separate IN lists, so one row may combine values from different items; callers map each
        // row back through getPermItemId.
        Set<Object> permItemIds = new HashSet<>(pkPermItemMap.size());
        Set<Object> appIds = new HashSet<>(pkPermItemMap.size());
        Set<Object> entityTypeIds = new HashSet<>(pkPermItemMap.size());

        PermSodPermItem.PermItem permItem;
        for (Object itemId : itemIds) {
            permItem = pkPermItemMap.get(itemId);
            if (permItem == null) {
                continue;
            }
            appIds.add(permItem.getAppId());
            entityTypeIds.add(permItem.getEntityId());
            permItemIds.add(permItem.getPermItemId());
        }

        QFilter permItemFilter = new QFilter("permitem", QCP.in, permItemIds);
        permItemFilter = permItemFilter.and(new QFilter("bizapp", QCP.in, appIds));
        permItemFilter = permItemFilter.and(new QFilter("entitytype", QCP.in, entityTypeIds));
        return permItemFilter;
    }

    protected Map<Object, Set<Object>> filterRolePermItem(Map<Object, Set<Object>> rolePermItemMap,
        Set<Object> permItemIds) {
        // Keeps, per role, only the target items it grants, and leaves out roles that grant none.
        // Role R {A,B,D} with targets {A,C} gives R:{A}.
        Map<Object, Set<Object>> checkRolePermItemMap = new HashMap<>(rolePermItemMap.size());
        for (Map.Entry<Object, Set<Object>> entry : rolePermItemMap.entrySet()) {
            for (Object permItemId : permItemIds) {
                if (entry.getValue().contains(permItemId)) {
                    checkRolePermItemMap.computeIfAbsent(entry.getKey(), v -> new HashSet<>(4)).add(permItemId);
                }
            }
        }
        return checkRolePermItemMap;
    }

    /**
     * 获取用户在指定权限项上拥有的数据权限
     *
     * @param userPermItemDimMap 用户和权限项上的数据权限
     * @param userId             用户
     * @param permItemIds        权限项
     * @param rolePermMap        角色上拥有的权限项
     * @param roleDimMap         角色上配置的数据权限
     */
    protected void addUserRoleItemDim(Map<Object, Map<Object, PermSodSet>> userPermItemDimMap, Long userId, Set<Object> permItemIds,
        Map<Object, Set<Object>> rolePermMap, Map<Object, PermSodSet> roleDimMap) {
        Set<Object> rolePermItemIds;
        PermSodSet dims;
        // Every dimension of a role is added for the user on each target item the role grants;
        // roles with no items in rolePermMap are skipped.
        for (Map.Entry<Object, PermSodSet> rEntry : roleDimMap.entrySet()) {
            Object roleId = rEntry.getKey();
            dims = rEntry.getValue();

            rolePermItemIds = rolePermMap.get(roleId);
            if (CollectionUtils.isEmpty(rolePermItemIds)) {
                continue;
            }
            for (Object permItemId : permItemIds) {
                if (rolePermItemIds.contains(permItemId)) {
                    dimensionAdder.addAll(userPermItemDimMap, userId, permItemId, dims);
                }
            }
        }
    }

    protected PermSodDimension createDimension(Row row) {
        // Expects the columns dimtype, dimid and includesub; the selects in
        // findUserDirectPermDimension provide these names for both tables.
        return new PermSodDimension(row.getString("dimtype"), row.getLong("dimid"),
                row.getBoolean("includesub"));
    }

    /**
     * 根据互斥配置查询的主项和互斥项，获取内部主键
     *
     * @param basePermItem
     * @param row
     * @return 内部主键
     */
    protected Object getPermItemId(PermSodPermItem basePermItem, Row row) {
        String appId = row.getString("bizapp");
        String entityNumber = row.getString("entitytype");
        String permItemId = row.getString("permitem");
        // Translates the app, entity and item triple into the internal key used in the rule's item
        // lists; callers skip a null result.
        return basePermItem.getId(appId, entityNumber, permItemId);
    }

    protected void findUserByGroup(Set<Long> groupIds) {
        if (groupIds.isEmpty()) {
            return;
        }
        // Group members, limited to userRange when it is set, join the shared check user ids that
        // getUserPerm later intersects with.
        Map<Long, List<Long>> userGroupRoleUserMap = this.getUserByGroup(groupIds, this.userRange);
        for (Map.Entry<Long, List<Long>> entry : userGroupRoleUserMap.entrySet()) {
            this.basePermItem.getCheckUserIds().addAll(entry.getValue());
        }
    }

    protected void addUserRangeFilter(QFilter filter) {
        // A null userRange leaves the filter untouched.
        if (this.userRange != null) {
            filter.and(new QFilter("user", QCP.in, userRange));
        }
    }

    /**
     * 获取包含主项的角色
     * @param roleItemMap 角色->权限项关联关系
     * @return 包含主项的角色
     */
    protected Set<Object> getRoleContainMainItem(Map<Object, Set<Object>> roleItemMap) {
        Set<Object> roleIds = new HashSet<>(roleItemMap.size());
        if (roleItemMap.isEmpty()) {
            return roleIds;
        }
        Set<Object> permItemIds;
        for (Map.Entry<Object, Set<Object>> entry : roleItemMap.entrySet()) {
            permItemIds = entry.getValue();
            // A role is kept as soon as it holds any main item of the current rule.
            for (Object mainItemId : basePermItem.getCurrentRule().getMainItemIds()) {
                if (permItemIds.contains(mainItemId)) {
                    roleIds.add(entry.getKey());
                    break;
                }
            }
        }
        return roleIds;
    }

    /**
     * 查询用户权限项拥有的维度
     * @param userIds
     * @param permItemIds
     * @param userPermItemDimMap
     * @param isFindDisable true:禁用表 false:使用表
     */
    protected void findUserDirectPermDimension(Set<Object> userIds, Set<Object> permItemIds,
        Map<Object, Map<Object, PermSodSet>> userPermItemDimMap, boolean isFindDisable) {
        // 筛选出拥有目标权限项的用户
        Set<Object> checkDimUserIds = new HashSet<>();
        // Only users whose loaded items include a target item are queried; params[0] is the user
        // id passed by filterUserPerm.
        this.filterUserPerm(userIds, permItemIds, params -> checkDimUserIds.add(params[0]));
        if (checkDimUserIds.isEmpty()) {
            return;
        }
        // The disabled-permission table names its columns org and includesuborg, so they are
        // aliased to dimid and includesub to match createDimension.
        String selectFields = isFindDisable ?
            "user,permitem,bizapp,entitytype,dimtype,org dimid,includesuborg includesub"
            : "user,permitem,bizapp,entitytype,dimtype,dimid,includesub";
        QFilter permItemFilter = getPermItemFilter(permItemIds);
        permItemFilter = permItemFilter.and(new QFilter("user", QCP.in, checkDimUserIds));

        QFilter[] filters = new QFilter[] {permItemFilter};

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractPermSodPermItemChecker.findUserDirectPermDimension",
            isFindDisable ? "perm_disfunperm" : "perm_userpermdetail", selectFields, filters, "")) {
            Object itemId;
            Long userId;
            for (Row row : dataSet) {
                itemId = getPermItemId(basePermItem, row);
                // Rows that do not map back to a known item, such as a mix of app and entity from
                // two items, are skipped.
                if (itemId == null) {
                    continue;
                }
                userId = row.getLong("user");

                dimensionAdder.add(userPermItemDimMap, userId, itemId, createDimension(row));
            }
        }
    }
}
