/*
 * Resolves data-permission rules and query filters for a user, copies one user's data-rule
 * assignments to another, and lists the business organizations a user may pick. getDataPermission
 * merges user-level and role-level rules from caches, and the getDataPerm and getDataPermWithOrg
 * overloads hand off to DataPermissionCache. copyUserDataPerm either delegates to DataRuleCache
 * or, when the old rule model is enabled, pairs both users' perm_userdataperm rows by
 * organization, copies unmatched rule sets, merges condition rows into matched ones and saves
 * everything in one transaction. getDimObjDoc picks a query path from two flags, whether the
 * entity binds view permission and whether this is the first page, and uses private helpers that
 * try to put the current organization into the first page.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.ICorePermissionService;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.req.GetDimObjDocReq;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.helper.PermQFilterHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.permctrltype.GetAllHasPermDimObjsReq;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class DataPermission {
    /**
     * Returns null, not an empty result, when neither the user nor any of the user's roles in this
     * org has a rule for the entity. Rules are keyed by rule id, so a rule reached through both
     * the user and a role, or through two roles, appears once.
     */
    public static DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum) {
        assert entityNum != null;
        DataPermissionResult result = null;
        List<DataRule> ruleList;
        Map<String, DataRule> allRuleMap = new HashMap<>();
        //取用户规则
        ruleList = DataPermissionCache.getDataRule(String.valueOf(userId), "0", orgId, appId, entityNum);
        if (ruleList != null) {
            for (DataRule rule : ruleList) {
                // User rules go in first and role rules never replace them, so when ids collide
                // the user-level DataRule object is the one returned.
                allRuleMap.put(rule.getId(), rule);
            }
        }
        //取角色规则
        Set<String> roleIds = RoleCache.getRoles(userId, orgId);

        if (!CollectionUtils.isEmpty(roleIds)) {
            for (String roleId : roleIds) {
                ruleList = DataPermissionCache.getDataRule(roleId, "1", orgId, appId, entityNum);
                if (ruleList != null) {
                    for (DataRule rule : ruleList) {
                        // The first role that supplies a given rule id wins; later roles with the
                        // same id are ignored, and the order depends on the iteration order of the
                        // role set.
                        if (!allRuleMap.containsKey(rule.getId())) {
                            allRuleMap.put(rule.getId(), rule);
                        }
                    }
                }
            }
        }
        if (allRuleMap.size() > 0) {
            result = new DataPermissionResult();
            // The list is a fresh copy of the map values, so its order follows the HashMap and
            // carries no priority.
            result.setDataRules(new ArrayList<>(allRuleMap.values()));
        }
        return result;
    }

    /**
     * 复制所有人员数据规则
     *
     * @param sourceUserId 源人员ID
     * @param targetUserId 目标人员ID
     */
    public static void copyUserDataPerm(long sourceUserId, long targetUserId) {
        // With the old data-rule model disabled the whole copy is delegated to DataRuleCache and
        // none of the record-level merging below runs.
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if (!hasEnableOldDataRule) {
            DataRuleCache.copyUserDataRule(sourceUserId, targetUserId);
            return;
        }

        // Only the applicable organization, the linked rule-set id and the dimension type are
        // needed to pair source and target assignments.
        String selUserDataPermFields = "org" /*规则适用组织id*/
                + ", " + "dataperm"
                + ", " + "dimtype";
        //源用户人员规则分配
        DynamicObject[] arrSrcUserDataPermObj = BusinessDataServiceHelper.load("perm_userdataperm",
            selUserDataPermFields, new QFilter[] {new QFilter("user", "=", sourceUserId)});

        DynamicObject[] arrTargetUserDataPermObj = BusinessDataServiceHelper.load("perm_userdataperm",
            selUserDataPermFields, new QFilter[] {new QFilter("user", "=", targetUserId)});

        // Target assignments go into a mutable list so each one can be removed once a source
        // assignment claims it, which stops two source rows from pairing with the same target row.
        List<DynamicObject> listTargetUserDataPermObj = new ArrayList<DynamicObject>();

        if (arrTargetUserDataPermObj != null && arrTargetUserDataPermObj.length > 0) {
            for (DynamicObject targetObj : arrTargetUserDataPermObj) {
                listTargetUserDataPermObj.add(targetObj);
            }
        }

        // Each value is {source org id, new rule-set id, dim type}; slot 1 starts as null and is
        // filled when ids are generated below, and the rule-set copy later reads it back by source
        // id.
        Map<String/*源Id*/, Object[] /*{"适用组织"， "新Id",dimType}*/> forAddInfoMap = new HashMap<String, Object[]>();
        // Maps a source rule-set id to the target user's existing rule-set id for the same
        // organization, whose condition rows will be merged rather than replaced.
        Map<String/*源Id*/, String /*目标Id*/> forUpdateInfoMap = new HashMap<String, String>();

        //遍历需要复制人员规则
        if (arrSrcUserDataPermObj != null && arrSrcUserDataPermObj.length > 0) {
            for (DynamicObject srcObj : arrSrcUserDataPermObj) {
                Long srcOrgId = srcObj.getLong("org");
                String srcDataPermId = srcObj.getString("dataperm");
                String srcDimType = srcObj.getString("dimtype");
                boolean ifFound = false;
                String tarDataPermId = null;
                //查找目标用户是否已经有了相同适用组织的人员规则分配
                Iterator<DynamicObject> iterator = listTargetUserDataPermObj.iterator();
                while (iterator.hasNext()) {
                    DynamicObject targetObj = iterator.next();
                    Long tarOrgId = targetObj.getLong("org");
                    // This is overwritten on every pass, but the loop breaks on the first org
                    // match, so after a match it holds that target row's rule-set id.
                    tarDataPermId = targetObj.getString("dataperm");
                    // Pairing uses only the organization; dimension type is not compared, so a
                    // target row for the same org is reused whatever its dim type.
                    if (srcOrgId.equals(tarOrgId)) {
                        ifFound = true;
                        iterator.remove();
                        break;
                    }
                }

                if (ifFound) {
                    // If two source assignments share one rule-set id, the later one overwrites
                    // the earlier entry in either map, so each source rule set is copied or merged
                    // once.
                    forUpdateInfoMap.put(srcDataPermId, tarDataPermId);
                } else {
                    forAddInfoMap.put(srcDataPermId, new Object[] {srcOrgId, null, srcDimType});
                }
            }
        }

        List<DynamicObject> listNewUserDataPermObjs = new ArrayList<DynamicObject>();

        // Counts how many new ids to request; every value placed in forAddInfoMap is a non-null
        // three-element array, so this equals the map size.
        int userDataPermIdCount = 0;
        for (Object[] info : forAddInfoMap.values()) {
            if (info != null && info.length > 0) {
                userDataPermIdCount++;
            }
        }

        ORM orm = ORM.create();
        // One id per new assignment; the same id becomes both the assignment's dataperm link and
        // the id of the copied rule set, which keeps the two new records linked.
        String userDataPermIds[] = orm.genStringIds("perm_userdataperm", userDataPermIdCount);
        int userDataPermIdIndex = 0;

        for (Object[] info : forAddInfoMap.values()) {
            if (info != null && info.length > 0) {
                Long addOrgId = (Long)info[0];
                Object dimType = info[2];
                DynamicObject newUserDataPermObj =
                    BusinessDataServiceHelper.newDynamicObject("perm_userdataperm");
                String userDataPermId = userDataPermIds[userDataPermIdIndex++];
                // Writing the id back into the shared array lets the rule-set copy below find it
                // through forAddInfoMap by source id.
                info[1] = userDataPermId;
                newUserDataPermObj.set("dataperm", userDataPermId); //人员数据规则id
                newUserDataPermObj.set("user", targetUserId);
                newUserDataPermObj.set("org", addOrgId);
                newUserDataPermObj.set("dimtype", dimType);
                listNewUserDataPermObjs.add(newUserDataPermObj);
            }
        }

        String selDataPermFields = "entitytypelist.rule" //条件规则
            + ", " + "entitytypelist.entitytype"
            + ", " + "entitytypelist.bizapp";

        // Loads the full source rule sets to copy, one per unmatched assignment, including their
        // entitytypelist condition rows.
        DynamicObject[] arrSrcDataPermObj = BusinessDataServiceHelper.load("perm_dataperm",
            selDataPermFields, new QFilter[] {new QFilter("id", "in", forAddInfoMap.keySet())});

        List<DynamicObject> listNewDataPermObjs = new ArrayList<DynamicObject>();

        if (arrSrcDataPermObj != null && arrSrcDataPermObj.length > 0) {
            for (DynamicObject srcDataPermObj : arrSrcDataPermObj) {
                String srcDataPermObjId = srcDataPermObj.getString("id");
                DynamicObject newDataPermObj =
                    BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
                listNewDataPermObjs.add(newDataPermObj);

                Object[] info = forAddInfoMap.get(srcDataPermObjId);

                // Ids, number and permitem are set only when the loaded id resolves to an entry in
                // forAddInfoMap; the id doubles as the record number.
                if (info != null && info.length > 0) {
                    Object id = info[1];
                    newDataPermObj.set("id", id);
                    newDataPermObj.set("number", id);
                    newDataPermObj.set("permitem", "0");
                }

                DynamicObjectCollection dataRule = srcDataPermObj.getDynamicObjectCollection("entitytypelist");
                DynamicObjectCollection newDataRule = newDataPermObj.getDynamicObjectCollection("entitytypelist");

                for (int i = 0; i < dataRule.size(); i++) {
                    DynamicObject rowRule = dataRule.get(i);
                    //添加一个空行

                    IDataEntityType dataPermRuleRowType = ((EntryProp)newDataPermObj.getDynamicObjectType()
                        .getProperty("entitytypelist")).getItemType();

                    DynamicObject newRow = new DynamicObject((DynamicObjectType)dataPermRuleRowType);
                    newRow.set("bizapp", rowRule.get("bizapp"));
                    newRow.set("entitytype", rowRule.get("entitytype"));
                    // The rule string is copied unchanged, so the target ends up with the same
                    // serialized filter condition as the source.
                    newRow.set("rule", rowRule.get("rule"));
                    newDataRule.add(newRow);
                }
            }
        }

        List<DynamicObject> listUpdateDataPermObj = new ArrayList<DynamicObject>();

        String selDataPermFieldsForUpdate =
            "id" + ", " + "entitytypelist.rule" + ", " + "entitytypelist.bizapp" + ", " + "entitytypelist.entitytype";

        // Source rule sets whose conditions must be merged into the target user's existing rule
        // sets; the next load fetches those target rule sets by the paired ids.
        DynamicObject[] arrSrcDataPermObjForUpdate =
            BusinessDataServiceHelper.load("perm_dataperm", selDataPermFieldsForUpdate,
                new QFilter[] {new QFilter("id", "in", forUpdateInfoMap.keySet())});

        DynamicObject[] arrTargetDataPermObjForUpdate =
            BusinessDataServiceHelper.load("perm_dataperm", selDataPermFieldsForUpdate,
                new QFilter[] {new QFilter("id", "in", forUpdateInfoMap.values())});

        List<DynamicObject> listTargetDataPermObj = new ArrayList<DynamicObject>();

        if (arrTargetDataPermObjForUpdate != null && arrTargetDataPermObjForUpdate.length > 0) {
            for (DynamicObject targetObj : arrTargetDataPermObjForUpdate) {
                listTargetDataPermObj.add(targetObj);
            }
        }

        //匹配新老分录
        if (arrSrcDataPermObjForUpdate != null && arrSrcDataPermObjForUpdate.length > 0) {
            // The row type is taken once from the first loaded source object and reused for every
            // row appended to any target rule set.
            IDataEntityType dataPermRuleRowType = ((EntryProp)arrSrcDataPermObjForUpdate[0].getDynamicObjectType()
                .getProperty("entitytypelist")).getItemType();

            for (DynamicObject srcDataPermObjForUpdate : arrSrcDataPermObjForUpdate) {
                String srcDataPermObjId = srcDataPermObjForUpdate.getString("id");
                String tarDataPermObjId = forUpdateInfoMap.get(srcDataPermObjId);

                // Scans the remaining target rule sets for the one paired with this source; the
                // iterator is needed because a matched target is removed from the list.
                Iterator<DynamicObject> iterator = listTargetDataPermObj.iterator();
                //从目标人员找到对应的规则元素删除掉，tarDataPermObjForUpdate只剩下符合体的
                while (iterator.hasNext()) {
                    boolean needUpdateTarDataPerm = false;
                    DynamicObject tarDataPermObjForUpdate = iterator.next();
                    String tempTarDataPermObjId = tarDataPermObjForUpdate.getString("id");

                    if (tarDataPermObjId.equals(tempTarDataPermObjId) == false) {
                        continue;
                    }

                    DynamicObjectCollection srcDataRule =
                        srcDataPermObjForUpdate.getDynamicObjectCollection("entitytypelist");

                    DynamicObjectCollection tarDataRule =
                        tarDataPermObjForUpdate.getDynamicObjectCollection("entitytypelist");

                    // Each source condition row is merged by business app and entity: an existing
                    // target row for the same pair absorbs the source filter rows, and otherwise a
                    // new row is appended; rows with empty rule text are skipped.
                    for (DynamicObject srcRowRule : srcDataRule) {
                        String srcAppId = srcRowRule.getString("bizapp.id");
                        String srcEntityName = srcRowRule.getString("entitytype.id");
                        String srcCondition = srcRowRule.getString("rule");

                        if (StringUtils.isNotEmpty(srcCondition)) {
                            FilterCondition srcFilterCondition =
                                (FilterCondition)SerializationUtils.fromJsonString(srcCondition, FilterCondition.class);

                            List<SimpleFilterRow> srcFilterRows = srcFilterCondition.getFilterRow();

                            boolean ifFound = false;
                            Iterator<DynamicObject> tarDataRuleIter = tarDataRule.iterator();
                            while(tarDataRuleIter.hasNext()) {
                                DynamicObject tarRowRule = tarDataRuleIter.next();
                                String tarAppId = tarRowRule.getString("bizapp.id");
                                String tarEntityName = tarRowRule.getString("entitytype.id");
                                String tarCondition = tarRowRule.getString("rule");
                                if (StringUtils.isEmpty(tarCondition)) {
                                    continue;
                                }

                                FilterCondition tarFilterCondition =
                                    (FilterCondition)SerializationUtils.fromJsonString(tarCondition, FilterCondition.class);

                                List<SimpleFilterRow> tarFilterRows = tarFilterCondition.getFilterRow();

                                if (StringUtils.isNotEmpty(tarCondition) && srcAppId.equals(tarAppId) &&
                                    srcEntityName.equals(tarEntityName)) {

                                    ifFound = true;

                                    // If every source filter row is already in the target
                                    // condition, nothing changes for this target row and the scan
                                    // moves on; ifFound is already true, so no duplicate row is
                                    // appended later.
                                    if (tarFilterRows.containsAll(srcFilterRows)){
                                        continue;
                                    }

                                    // The source filter rows are appended to the target's list and
                                    // the combined condition is serialized back into the rule
                                    // text, so both sets of conditions live in one row.
                                    tarFilterCondition.getFilterRow().addAll(srcFilterCondition.getFilterRow());

                                    String newTarDataRule =
                                        SerializationUtils.toJsonString(tarFilterCondition);

                                    tarRowRule.set("rule", newTarDataRule);

                                    needUpdateTarDataPerm = true;
                                    // Only the first matching target row for an app and entity
                                    // pair receives the merged filter rows.
                                    break;
                                }
                            }

                            // No target row exists for this app and entity, so the source row is
                            // added as a new entry carrying the source condition text unchanged.
                            if (!ifFound) {
                                //添加一个空行
                                DynamicObject newTarRow =
                                    new DynamicObject((DynamicObjectType)dataPermRuleRowType);
                                newTarRow.set("bizapp", srcAppId);
                                newTarRow.set("entitytype", srcEntityName);
                                newTarRow.set("rule", srcCondition);
                                tarDataRule.add(newTarRow);

                                needUpdateTarDataPerm = true;
                            }
                        }
                    }

                    // Removing the processed target means a later source paired with the same
                    // target id will not find it again.
                    iterator.remove();

                    // Only rule sets that actually gained rows or filter rows are saved, so
                    // unchanged targets are not written back.
                    if (needUpdateTarDataPerm) {
                        listUpdateDataPermObj.add(tarDataPermObjForUpdate);
                    }

                    break;
                }
            }
        }

        // Creates rule sets before the assignments that reference them, then updates merged sets,
        // all inside one transaction; any exception from these saves marks it for rollback so none
        // of the writes commit.
        try (TXHandle h = TX.required();){
            try {
                if (listNewDataPermObjs != null && listNewDataPermObjs.size() > 0) {
                    // Each batch takes its entity type from its first element, which is why every
                    // batch is saved only when it is non-empty.
                    SaveServiceHelper.save(listNewDataPermObjs.get(0).getDataEntityType(),
                        listNewDataPermObjs.toArray(new DynamicObject[0]));
                }

                if (listNewUserDataPermObjs != null && listNewUserDataPermObjs.size() > 0) {
                    SaveServiceHelper.save(listNewUserDataPermObjs.get(0).getDataEntityType(),
                        listNewUserDataPermObjs.toArray(new DynamicObject[0]));
                }

                if (listUpdateDataPermObj != null && listUpdateDataPermObj.size() > 0) {
                    SaveServiceHelper.save(listUpdateDataPermObj.get(0).getDataEntityType(),
                        listUpdateDataPermObj.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 获取有业务组织限制的数据权过滤条件
     */
    public static QFilter getDataPermWithOrg(long pUserId, String pAppId, String pEntityNum, Map<String, Object> customParam) {
        // Delegates to DataPermissionCache, which builds the filter restricted by business
        // organization; customParam is passed through unchanged.
        return DataPermissionCache.getDataPermWithOrg(pUserId, pAppId, pEntityNum, customParam);
    }

    /**
     * 获取有业务组织限制的数据权限过滤条件
     */
    public static QFilter getDataPermWithOrg(long pUserId, String pAppId, String pEntityNum) {
        // Passes an empty mutable map as the custom parameters so callers without extra options
        // reach the same cached logic.
        Map<String, Object> customParam = new HashMap<>();
        return getDataPermWithOrg(pUserId, pAppId, pEntityNum, customParam);
    }

    /**
     * 获取没有业务组织限制的数据权限过滤条件
     */
    public static QFilter getDataPerm(long pUserId, String pAppId, String pEntityNum) {
        // Builds the filter without organization restriction and with no org list supplied.
        return DataPermissionCache.getDataPermWithoutOrg(pUserId, pAppId, pEntityNum);
    }

    /**
     * 获取没有业务组织限制的数据权限过滤条件
     *
     * @param userId    当前用户id
     * @param appId     用户使用的appId
     * @param entityNum 业务对象entityNum
     * @param orgIds    查询构造条件中的组织集合信息 list of orglongid
     * @return 返回过滤条件对象
     */
    public static QFilter getDataPerm(long userId, String appId, String entityNum, List<Long> orgIds) {
        // Same as the three-argument form but passes the organization ids taken from the caller's
        // query conditions.
        return DataPermissionCache.getDataPermWithoutOrg(userId, appId, entityNum, orgIds);
    }

    /**
     * 获取业务组织维度对象数据，当前组织优先放在结果中
     */
    public static DynamicObjectCollection getDimObjDoc(GetDimObjDocReq req) {
        // The request's app id is resolved through AppMetadataCache; if it is empty or unknown,
        // bizAppId stays null and the permission lookup gets no app.
        String bizAppId = null;
        if (StringUtils.isNotEmpty(req.getAppId())) {
            AppInfo app = AppMetadataCache.getAppInfo(req.getAppId());
            if (app != null) {
                bizAppId = app.getId();
            }
        }
        long userId = RequestContext.get().getCurrUserId();
        String orgViewNum = req.getOrgViewNum();
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        ICorePermissionService corePermissionService = ServiceFactory.getService(ICorePermissionService.class);
        // Entities bound to view permission filter organizations by what the user is authorized to
        // see; all others list every organization in the view.
        boolean isBinding = corePermissionService.isBindingViewPerm(req.getEntNum());
        if(isBinding){
            // Only the first page (start 0) tries to include the current organization; later pages
            // are fetched directly with the start offset and no reordering.
            if (req.getStart() == 0) {//初始查询
                Long currentOrg = RequestContext.get().getOrgId();
                PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
                GetAllHasPermDimObjsReq allHasPermDimObjsReq = PermBuilder.of(GetAllHasPermDimObjsReq::new)
                    .with(GetAllHasPermDimObjsReq::setUserId, userId)
                    .with(GetAllHasPermDimObjsReq::setOrgViewNum, orgViewNum)
                    .with(GetAllHasPermDimObjsReq::setFilterByOrgView, true)
                    .with(GetAllHasPermDimObjsReq::setAppId, bizAppId)
                    .with(GetAllHasPermDimObjsReq::setEntityNum, req.getEntNum())
                    .with(GetAllHasPermDimObjsReq::setPermItemId, req.getPermItemId())
                    .build();
                //1、先查找用户拥有权限的业务组织
                HasPermOrgResult authorizedBizOrg = permissionService.getAuthorizedBizOrg(allHasPermDimObjsReq);
                // When the user holds permission on every organization, the view is queried with
                // only the request filter, then checked for the current organization.
                if (authorizedBizOrg.hasAllOrgPerm()) {//if没有权限过滤
                    //从业务组织视图里获取组织数据
                    DynamicObjectCollection bizOrgs =
                        orgService.getBizOrgs(orgViewNum, req.getqFilter(), req.getSelectFields(), req.getOrderBy(), req.getTop());

                    //判断当前组织是否在返回的组织数据中
                    Optional<DynamicObject> hasCurOrgOpt =
                        bizOrgs.stream().filter(x -> Objects.equals(currentOrg, x.getLong("id"))).findFirst();
                    if (hasCurOrgOpt.isPresent()) {//当前组织已在结果中
                        return bizOrgs;
                    }
                    return curOrgHasPermAndTopNotFound(req, bizOrgs, currentOrg, orgService, orgViewNum);
                }
                List<Long> hasPermOrgs = authorizedBizOrg.getHasPermOrgs();
                // A null org list is treated like full permission, so the view is queried with the
                // request filter alone and the current org is not moved.
                if (null == hasPermOrgs) {
                    return orgService.getBizOrgs(orgViewNum, req.getqFilter(), req.getSelectFields(), req.getOrderBy(), req.getTop());
                } else {
                    //2、从SQL里过滤拥有权限的业务组织
                    Set<Long> hasPermOrgIdSet = new HashSet<>(hasPermOrgs);
                    // Up to 10000 permitted ids are pushed into the query as an id-in condition;
                    // beyond that, all organizations are loaded and filtered in memory by
                    // getDimObjDoc_hasPermOrgMoreThen1w.
                    if (hasPermOrgIdSet.size() <= 10000) {//如果有,设置有权限的过滤条件
                        QFilter filter = req.getqFilter();
                        // and() is called on the request's own QFilter object, so the id condition
                        // is added to that object; the merge and nest helpers then restructure the
                        // id conditions before querying.
                        QFilter permFilter = new QFilter("id", "in", hasPermOrgIdSet);
                        filter = null == filter ? permFilter : filter.and(permFilter);
                        //合并id过滤条件
                        QFilter[] mergeIdFilter = PermQFilterHelper.mergeIdFilter(new QFilter[] {filter});
                        //构造嵌套的过滤条件
                        QFilter nestQFilter = PermQFilterHelper.nestQFilter(mergeIdFilter);
                        DynamicObjectCollection bizOrgs = orgService.getBizOrgs(orgViewNum, nestQFilter, req.getSelectFields(), req.getOrderBy(), req.getTop());
                        return addPermittedCurrentOrgIfMissing(req, bizOrgs, currentOrg, orgService, orgViewNum, hasPermOrgIdSet);
                    } else {
                        return getDimObjDoc_hasPermOrgMoreThen1w(req, currentOrg, orgService, orgViewNum, hasPermOrgIdSet);
                    }
                }
            } else {//非初始加载
                // Later pages rely on the org service to apply authorization together with the
                // start offset and top limit.
                return orgService.getAuthorizedBizOrgs(userId, orgViewNum, req.getEntNum(),req.getPermItemId(), bizAppId,
                    req.getqFilter(), req.getSelectFields(), req.getOrderBy(), req.getStart(), req.getTop());
            }
        }else{
            if (req.getStart() == 0) {
                Long currentOrg = RequestContext.get().getOrgId();
                // Without view binding, the current organization is queried separately under the
                // request filter and merged with the unrestricted list.
                QFilter currentOrgFilter = new QFilter("id","=",currentOrg);
                // Reassigning keeps whatever and() returns, so the combined condition is what gets
                // merged and nested.
                currentOrgFilter = null == req.getqFilter() ? currentOrgFilter : currentOrgFilter.and(req.getqFilter());
                //合并id过滤条件
                QFilter[] mergeIdFilter = PermQFilterHelper.mergeIdFilter(new QFilter[] {currentOrgFilter});
                //构造嵌套的过滤条件
                QFilter nestQFilter = PermQFilterHelper.nestQFilter(mergeIdFilter);
                DynamicObjectCollection currentOrgCollection = orgService.getBizOrgs(orgViewNum, nestQFilter, req.getSelectFields(), req.getOrderBy(), req.getTop());
                DynamicObjectCollection allOrgCollection = orgService.getBizOrgs(orgViewNum, req.getqFilter(), req.getSelectFields(), req.getOrderBy(), req.getTop());
                // mergeCollection adds the current organization only when the full list does not
                // already contain it.
                return mergeCollection(currentOrgCollection,allOrgCollection);
            }else{
                return orgService.getBizOrgs(orgViewNum, req.getqFilter(), req.getSelectFields(), req.getOrderBy(), req.getStart(), req.getTop());
            }
        }
    }


    /**
     * Applies only when the current organization is permitted; if it already appears in the page
     * the page is returned as is, otherwise it is fetched and added in front.
     */
    private static DynamicObjectCollection addPermittedCurrentOrgIfMissing(GetDimObjDocReq req,
        DynamicObjectCollection bizOrgs, Long currentOrg,
        IOrgService orgService, String orgViewNum, Set<Long> hasPermOrgIdSet) {
        if (!hasPermOrgIdSet.contains(currentOrg)) {//当前组织无权限,直接返回
            return bizOrgs;
        }
        // An empty or null page is returned unchanged, so the current org is never inserted into
        // an empty result here.
        if (null != bizOrgs && !bizOrgs.isEmpty()) {
            //当前组织要放在最前
            boolean found = bizOrgs.stream().filter(dyn -> currentOrg.equals(dyn.getLong("id"))).findFirst().isPresent();
            if (found) {
                return bizOrgs;
            } else {
                return curOrgHasPermAndTopNotFound(req, bizOrgs, currentOrg, orgService, orgViewNum);
            }
        }
        return bizOrgs;
    }

    /**
     * Queries the current organization alone under the request filter, with top 1, and puts it in
     * front of the page. If the request filter excludes it, the original page is returned
     * unchanged.
     */
    private static DynamicObjectCollection curOrgHasPermAndTopNotFound(GetDimObjDocReq req, DynamicObjectCollection bizOrgs, Long currentOrg, IOrgService orgService, String orgViewNum) {
        QFilter curOrgIdEqFilter = new QFilter("id", "=", currentOrg);
        QFilter qfilter = req.getqFilter();
        if (null == qfilter) {
            qfilter = curOrgIdEqFilter;
        } else {
            // and() changes the request's own QFilter object in place, adding the current-org
            // condition to it.
            qfilter.and(curOrgIdEqFilter);
        }
        //合并id过滤条件
        QFilter[] mergeFilterArr = PermQFilterHelper.mergeIdFilter(new QFilter[] {qfilter});
        //构造嵌套的过滤条件
        QFilter nestQFilter = PermQFilterHelper.nestQFilter(mergeFilterArr);

        DynamicObjectCollection curOrgDoc = orgService.getBizOrgs(orgViewNum, nestQFilter, req.getSelectFields(), req.getOrderBy(), 1);

        if (null != curOrgDoc && !curOrgDoc.isEmpty()) {
            if (null != bizOrgs && !bizOrgs.isEmpty()) {
                // Adding the page after the single current-org row is what places the current
                // organization first.
                curOrgDoc.addAll(bizOrgs);//当前组织放在最前
            }
            // Drops the last row to keep the page size. For example, with top 5 and a page of 5
            // orgs without the current one, the list grows to 6 and the fifth org is removed,
            // leaving 5.
            if (curOrgDoc.size() > 1 && req.getTop() > -1 && curOrgDoc.size() > req.getTop()) {//有topN,去掉最后一条
                curOrgDoc.remove(curOrgDoc.size() - 1);
            }
            return curOrgDoc;
        } else {
            return bizOrgs;
        }
    }

    /**
     * Used when more than 10000 orgs are permitted: loads the view without a row limit and keeps
     * permitted ids in view order until the requested top is reached.
     */
    private static DynamicObjectCollection getDimObjDoc_hasPermOrgMoreThen1w(GetDimObjDocReq req, Long currentOrg, IOrgService orgService, String orgViewNum, Set<Long> hasPermOrgIdSet) {
        // Passes -1 as top, the same value the loop below treats as no limit.
        DynamicObjectCollection orgDoc = orgService.getBizOrgs(orgViewNum, req.getqFilter(), req.getSelectFields(), req.getOrderBy(), -1);
        DynamicObjectType docType = orgDoc.getDynamicObjectType();
        if (null == docType) {//理论上不会执行到这里
            return new DynamicObjectCollection();
        }
        // The result reuses the loaded collection's type so the rows added below share that type.
        DynamicObjectCollection permittedOrgs = new DynamicObjectCollection(docType, null);

        int top = req.getTop();

        if (null != orgDoc && !orgDoc.isEmpty()) {
            // With top 20 the loop stops as soon as 20 permitted orgs are collected; with top -1
            // or lower it scans every loaded org.
            for (int i = 0; i < orgDoc.size() && (top > -1 && permittedOrgs.size() < top || top <= -1); i++) {
                DynamicObject dyn = orgDoc.get(i);
                Long orgId = dyn.getLong("id");
                if (hasPermOrgIdSet.contains(orgId)) {
                    permittedOrgs.add(dyn);
                }
            }
        }
        //调整当前组织至首条
        return addPermittedCurrentOrgIfMissing(req, permittedOrgs, currentOrg, orgService, orgViewNum, hasPermOrgIdSet);
    }

    /**
     * Adds the separately queried current organization only when the full list lacks it; if either
     * collection is null or empty the full list is returned unchanged.
     */
    private static DynamicObjectCollection mergeCollection(DynamicObjectCollection currentOrgCollection,
        DynamicObjectCollection allOrgCollection) {
        if (currentOrgCollection == null
            || currentOrgCollection.isEmpty()
            || allOrgCollection == null
            || allOrgCollection.isEmpty()) {
            return allOrgCollection;
        }
        // Only the first row of the current-org query is used for the id comparison, and ids are
        // compared with equals on the raw id values.
        Object currentOrgID = currentOrgCollection.get(0).get("id");
        boolean hasFound = false;
        for (DynamicObject org : allOrgCollection) {
            if (currentOrgID.equals(org.get("id"))) {
                hasFound = true;
                break;
            }
        }
        if (!hasFound) {
            // The missing current organization is appended after the other orgs, at the end of the
            // list, not in front.
            allOrgCollection.addAll(currentOrgCollection);
        }
        return allOrgCollection;
    }


}
