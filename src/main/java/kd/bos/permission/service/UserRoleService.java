/*
 * Validates and applies batches of role-to-user assignments, each scoped to one isolation
 * dimension, stored as perm_userrole_multype rows. Role-centric requests, and user-centric ones
 * regrouped by role and dimension type, pass through userRoleDimAssignCheck, which checks every id
 * against the database and builds composite-keyed add and delete maps. userRoleDimAssign then
 * inserts, updates or deletes rows in one new transaction. userRoleRelateChangeBusi runs the
 * follow-up license, cache and workbench work, and an optional operation log follows. The IPermExt
 * hooks run import pre-save checks and the same follow-up after generic save and delete
 * operations; query helpers read existing assignments.
 */
package kd.bos.permission.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.imp.UserComRoleImportBean;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserDimReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserComRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserComRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.model.perm.userrole.UserRoleDim;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * @description 用户分配通用角色相关
 */
public class UserRoleService extends CommonService implements IPermExt {

    /**
     * logger
     */
    private static final Log log = LogFactory.getLog(UserRoleService.class);

    /**
     * 国际化资源文件所属系统
     */
    private static final String SYSTEM_TYPE = "bos-mservice-permission";

    /**
     * 用户角色、角色用户批量校验
     *
     * @param reqList
     * @return 校验结果map
     */
    private static Map<String, Object> userRoleDimAssignCheck(List<RoleAssignUserDimReq> reqList) {
        // 返回结果
        Map<String, Object> map = new HashMap<>(8);
        // Every rejected request or row appends one message ended by this separator, so a single
        // StringBuilder gathers all problems for the batch instead of stopping at the first one.
        String lineSep = System.getProperty("line.separator");
        StringBuilder resultMsg = new StringBuilder();
        // Empty input still returns all eleven keys, each holding an empty collection, so callers
        // can cast and read the map without null checks. userRoleDimAssign then finds both maps
        // empty and throws with this message.
        if (CollectionUtils.isEmpty(reqList)) {
            resultMsg.append(String.format(
                    ResManager.loadKDString("参数%1$s为空。%2$s",
                            "UserRoleService_0", SYSTEM_TYPE, new Object[0]),
                    "reqList", lineSep));
            log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
            map.put("purAddMap", new HashMap<>(1));
            map.put("addRoleIds", new HashSet<>(1));
            map.put("addRoleIdUserIdsMap", new HashMap<>(1));
            map.put("addDimIds", new HashSet<>(1));
            map.put("addDimTypes", new HashSet<>(1));
            map.put("purDelMap", new HashMap<>(1));
            map.put("delRoleIds", new HashSet<>(1));
            map.put("delRoleIdUserIdsMap", new HashMap<>(1));
            map.put("delDimIds", new HashSet<>(1));
            map.put("delDimTypes", new HashSet<>(1));
            map.put("resultMsg", resultMsg);
            return map;
        }
        // The request count is used only as a capacity hint for the id sets below.
        int reqListSize = reqList.size();

        // 收集请求参数中的角色ID、隔离维度类型、用户ID、隔离维度ID
        Map<String, String> permCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();
        // 角色ID
        Set<String> roleIdSet = new HashSet<>(reqListSize);
        // 隔离维度类型
        Set<String> dimTypeSet = new HashSet<>(6);
        // 用户ID
        Set<Long> userIdSet = new HashSet<>(reqListSize);
        // 隔离维度ID
        Set<Long> dimIdSet = new HashSet<>(reqListSize);
        // The first pass collects every role, user and dimension id across all requests, so
        // existence can be checked with one query per table instead of one per row. Invalid
        // dimension types are not collected, so they get no cache entry; the second pass rejects
        // them before any lookup.
        reqList.stream().forEach(x -> {
            roleIdSet.add(x.getRoleId());
            String dimType = x.getDimType();
            if (IsoDimHelper.validateDimType(dimType, permCtrlTypeMap)) {
                dimTypeSet.add(dimType);
            }
            // Rows in both the add list and the delete list contribute ids, because deletions are
            // validated against the database as well.
            if (!CollectionUtils.isEmpty(x.getAddList())) {
                x.getAddList().stream().forEach(y -> {
                    userIdSet.add(y.getUserId());
                    dimIdSet.add(y.getDimId());
                });
            }
            if (!CollectionUtils.isEmpty(x.getDelList())) {
                x.getDelList().stream().forEach(y -> {
                    userIdSet.add(y.getUserId());
                    dimIdSet.add(y.getDimId());
                });
            }
        });

        // 库里实际存在的角色ID
        Set<Object> roleIds = new HashSet<>(8);
        // The ids returned here are kept as plain Objects; the per-request check below tests
        // membership with the String roleId taken from the request.
        DynamicObjectCollection dObjColl = QueryServiceHelper.query("perm_role", "id",
                new QFilter("id", "in", roleIdSet).toArray());
        if (null != dObjColl && !dObjColl.isEmpty()) {
            for (DynamicObject dObj : dObjColl) {
                roleIds.add(dObj.get("id"));
            }
        }

        // 库里实际存在用户ID
        Set<Object> userIds = new HashSet<>(8);
        // Same one-shot existence query for users; the add and delete checks below test the Long
        // userId of each row against this set.
        DynamicObjectCollection userDObjColl = QueryServiceHelper.query("bos_user", "id",
                new QFilter("id", "in", userIdSet).toArray());
        if (null != userDObjColl && !userDObjColl.isEmpty()) {
            for (DynamicObject dObj : userDObjColl) {
                userIds.add(dObj.get("id"));
            }
        }

        // 库里实际存在隔离维度ID，key dimType（隔离维度类型）、value map（key dimId隔离维度ID、value 隔离维度动态对象）
        Map<String, Map<Object, DynamicObject>> dimTypeMapDBCache = new HashMap<>(dimTypeSet.size());
        // For each valid dimension type, the dimension objects of all collected dimIds are loaded,
        // not only those used with that type. A row's dimId is then accepted only if it appears
        // under its own request's dimType.
        dimTypeSet.stream().forEach(x -> {
            String dimSelectProps = IsoDimHelper.getDimSelectProps(x);
            Map<Object, DynamicObject> dimDynMap = IsoDimHelper.getDimDynMap(new ArrayList<>(dimIdSet), x, dimSelectProps);
            dimTypeMapDBCache.put(x, dimDynMap);
        });

        // 分配待新增的角色行政维度信息
        Map<String, Object[]> purAddMap = new HashMap<>(256);
        // 新增分配中的角色ID set
        Set<String> addRoleIds = new HashSet<>(16);
        // 新增分配中的角色ID与用户ID映射，用于授权许可按角色对用户批量分发
        Map<String, Set<Long>> addRoleIdUserIdsMap = new HashMap<>(8);
        // 新增分配中的行政维度id set
        Set<Long> addDimIds = new HashSet<>(32);
        // 新增分配中的行政维度类型set
        Set<String> addDimTypes = new HashSet<>(8);
        // 待删除分配的角色行政维度信息
        Map<String, Object[]> purDelMap = new HashMap<>(16);
        // 删除分配中的角色ID set
        Set<String> delRoleIds = new HashSet<>(16);
        // 删除分配中的角色ID与用户ID映射
        Map<String, Set<Long>> delRoleIdUserIdsMap = new HashMap<>(8);
        // 删除分配中的行政维度ID set
        Set<Long> delDimIds = new HashSet<>(32);
        // 删除分配中的行政维度类型set
        Set<String> delDimTypes = new HashSet<>(8);
        // 中间循环变量
        RoleAssignUserDimReq req = null;
        // The key builder is reused across iterations; a new one is created for each accepted row.
        StringBuilder key = null;
        // The second pass validates each request in order. Each failure appends a message that
        // uses the zero-based index i or the role id, then continues, so one bad request or row
        // never blocks the rest.
        for (int i = 0; i < reqList.size(); i++) {
            req = reqList.get(i);
            // start roleId check
            String roleId = req.getRoleId();
            // An empty role id drops the whole request, including every row in its add and delete
            // lists.
            if (StringUtils.isEmpty(roleId)) {
                resultMsg.append(String.format(
                        ResManager.loadKDString("第%1$s条，角色id为空。%2$s",
                                "UserRoleService_1", SYSTEM_TYPE, new Object[0]),
                        i, lineSep));
                log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                continue;
            } else if (!roleIds.contains(roleId)) {
                resultMsg.append(String.format(
                        ResManager.loadKDString("角色id为[%1$s]的角色不存在。%2$s",
                                "UserRoleService_2", SYSTEM_TYPE, new Object[0]),
                        roleId,
                        lineSep));
                log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                continue;
            }
            // end roleId check
            // start dimType check
            String dimType = req.getDimType();
            // The dimension type must be present and accepted by validateDimType against the
            // configured control-type map; otherwise the whole request is skipped.
            if (StringUtils.isEmpty(dimType)) {
                resultMsg.append(String.format(
                        ResManager.loadKDString("角色id[%1$s]的隔离维度类型为空。%2$s",
                                "UserRoleService_3", SYSTEM_TYPE, new Object[0]),
                        roleId,
                        lineSep));
                log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                continue;
            } else if (!IsoDimHelper.validateDimType(dimType, permCtrlTypeMap)) {
                resultMsg.append(String.format(
                        ResManager.loadKDString("角色id[%1$s]的隔离维度类型不合法。%2$s",
                                "UserRoleService_4", SYSTEM_TYPE, new Object[0]),
                        roleId,
                        lineSep));
                log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                continue;
            }
            // end dimType check
            // start dim check
            Map<Object, DynamicObject> dimDynMap = dimTypeMapDBCache.get(dimType);
            // end dim check
            List<UserDimReq> addList = req.getAddList();
            List<UserDimReq> delList = req.getDelList();
            // A request with neither additions nor deletions adds only a message and contributes
            // nothing to the output maps.
            if (CollectionUtils.isEmpty(addList) && CollectionUtils.isEmpty(delList)) {
                resultMsg.append(String.format(
                        ResManager.loadKDString("角色id[%1$s]，无相关业务数据变更。%2$s",
                                "UserRoleService_5", SYSTEM_TYPE, new Object[0]),
                        roleId,
                        lineSep));
                log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                continue;
            }
            if (!CollectionUtils.isEmpty(addList)) {
                // start 待新增集合
                for (UserDimReq userDimReq : addList) {
                    // start 校验userId
                    Long userId = userDimReq.getUserId();
                    // An unknown user skips only this row; other rows of the same request are
                    // still processed.
                    if (!userIds.contains(userId)) {
                        resultMsg.append(String.format(
                                ResManager.loadKDString("对角色[%1$s]的分配中，用户[%2$s]，不存在。%3$s",
                                        "UserRoleService_6", SYSTEM_TYPE, new Object[0]),
                                roleId,
                                userId,
                                lineSep));
                        log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                        continue;
                    }
                    // end 校验userId
                    // start 校验dimId
                    Long dimId = userDimReq.getDimId();
                    // dimDynMap was filled in the first pass for every valid dimType, so a dimId
                    // missing from it, or one loaded only under another type, is rejected here.
                    if (null == dimDynMap.get(dimId)) {
                        resultMsg.append(String.format(
                                ResManager.loadKDString("对角色[%1$s]的分配中，隔离维度[%2$s]，不存在。%3$s",
                                        "UserRoleService_7", SYSTEM_TYPE, new Object[0]),
                                roleId,
                                dimId,
                                lineSep));
                        log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                        continue;
                    }
                    // end 校验dimId
                    // start 新增
                    key = new StringBuilder();
                    key.append(roleId).append("@@");
                    key.append(userId).append("@@");
                    key.append(dimId).append("@@");
                    key.append(dimType);
                    // The value array order is fixed: includeSub, startTime, endTime,
                    // fromTypeDesc. userRoleDimAssign reads them by index 0 to 3.
                    purAddMap.put(
                            key.toString(),
                            new Object[]{
                                    userDimReq.getIncludeSub(),
                                    userDimReq.getStartTime(),
                                    userDimReq.getEndTime(),
                                    userDimReq.getFromTypeDesc()});
                    // 需要添加的角色
                    addRoleIds.add(roleId);
                    // The per-role user sets later drive license distribution, which is granted
                    // per role to a list of users.
                    addRoleIdUserIdsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(userId);
                    addDimIds.add(dimId);
                    addDimTypes.add(dimType);
                    // end 新增
                }
                // end 待新增集合
            }
            if (!CollectionUtils.isEmpty(delList)) {
                // start 待删除集合
                for (UserDimReq userDimReq : delList) {
                    // start 校验userId
                    Long userId = userDimReq.getUserId();
                    if (!userIds.contains(userId)) {
                        resultMsg.append(String.format(
                                ResManager.loadKDString("对角色[%1$s]的删除分配中，用户[%2$s]，不存在。%3$s",
                                        "UserRoleService_8", SYSTEM_TYPE, new Object[0]),
                                roleId,
                                userId,
                                lineSep));
                        log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                        continue;
                    }
                    // end 校验userId
                    // start 校验dimId
                    Long dimId = userDimReq.getDimId();
                    if (null == dimDynMap.get(dimId)) {
                        resultMsg.append(String.format(
                                ResManager.loadKDString("对角色[%1$s]的删除分配中，隔离维度[%2$s]，不存在。%3$s",
                                        "UserRoleService_9", SYSTEM_TYPE, new Object[0]),
                                roleId,
                                dimId,
                                lineSep));
                        log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                        continue;
                    }
                    // end 校验dimId
                    // start 删除
                    key = new StringBuilder();
                    key.append(roleId).append("@@");
                    key.append(userId).append("@@");
                    key.append(dimId).append("@@");
                    key.append(dimType);
                    // Only the key matters for deletion. This array holds three values and carries
                    // no fromTypeDesc, unlike the add map.
                    purDelMap.put(
                            key.toString(),
                            new Object[]{
                                    userDimReq.getIncludeSub(),
                                    userDimReq.getStartTime(),
                                    userDimReq.getEndTime()});
                    // 需要删除的角色
                    delRoleIds.add(roleId);
                    delRoleIdUserIdsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(userId);
                    delDimIds.add(dimId);
                    delDimTypes.add(dimType);
                    // end 删除
                }
                // end 待删除集合
            }
        }
        // Both the add side and the delete side are returned with every key present, mirroring the
        // empty-input branch, so callers can cast each entry directly.
        map.put("purAddMap", purAddMap);
        map.put("addRoleIds", addRoleIds);
        map.put("addRoleIdUserIdsMap", addRoleIdUserIdsMap);
        map.put("addDimIds", addDimIds);
        map.put("addDimTypes", addDimTypes);
        map.put("purDelMap", purDelMap);
        map.put("delRoleIds", delRoleIds);
        map.put("delRoleIdUserIdsMap", delRoleIdUserIdsMap);
        map.put("delDimIds", delDimIds);
        map.put("delDimTypes", delDimTypes);
        map.put("resultMsg", resultMsg);
        return map;
    }

    /**
     * 利用准备出来的map数据，执行用户角色页面形态的数据入库保存、删除，并进行授权许可、缓存清理业务
     *
     * @param reqList
     * @return
     * @throws Exception
     */
    private static Map<String, Object> userRoleDimAssign(List<RoleAssignUserDimReq> reqList) throws Exception {
        // Validation never throws for bad rows. resultMsg may already hold warnings even when some
        // rows passed, and those warnings are returned to the caller.
        Map<String, Object> checkMap = userRoleDimAssignCheck(reqList);
        Map<String, Object[]> purAddMap = (Map<String, Object[]>) checkMap.get("purAddMap");
        Map<String, Object[]> purDelMap = (Map<String, Object[]>) checkMap.get("purDelMap");
        StringBuilder resultMsg = (StringBuilder) checkMap.get("resultMsg");
        // When no row survives validation, nothing is written. The gathered messages become the
        // exception text, which the public entry points turn into PermResult.fail.
        if (CollectionUtils.isEmpty(purAddMap) && CollectionUtils.isEmpty(purDelMap)) {
            throw new Exception(resultMsg.toString());
        }
        // The insert and update lists stay null when there are no additions. Every later use
        // checks them with CollectionUtils.isEmpty or replaces null with an empty list.
        List<DynamicObject> forInsertObjs = null;
        List<DynamicObject> forUpdateObjs = null;
        Set<Object> forDelFids = new HashSet<>(8);
        List<PermUserRole> delList = new ArrayList<>(8);
        Map<String, Set<Long>> addRoleIdUserIdsMap = (Map<String, Set<Long>>) checkMap.get("addRoleIdUserIdsMap");
        // User ids are flattened across roles so existing rows can be fetched in one call instead
        // of one per role.
        Set<Long> addUserIds = (null == addRoleIdUserIdsMap) ? new HashSet<>(0)
                : addRoleIdUserIdsMap.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
        Set<String> addRoleIds = (Set<String>) checkMap.get("addRoleIds");
        Set<String> delRoleIds = (Set<String>) checkMap.get("delRoleIds");
        if (!CollectionUtils.isEmpty(purAddMap)) {
            int addSize = purAddMap.size();
            forInsertObjs = new ArrayList<>(addSize);
            forUpdateObjs = new ArrayList<>(addSize);
            Set<Long> addDimIds = (Set<Long>) checkMap.get("addDimIds");
            Set<String> addDimTypes = (Set<String>) checkMap.get("addDimTypes");
            // Existing rows are fetched in bulk by the role, user, dimension id and type sets,
            // then read by exact composite key. Only rows that match a requested combination are
            // touched.
            Map<String, List<DynamicObject>> purDBAddMap = OrgUserHelper.getByDimAndOtherMap(addRoleIds, null, addUserIds, addDimIds, addDimTypes);
            DynamicObject dynObj = null;
            // One operator id and one timestamp are shared by every row inserted or updated in
            // this batch.
            long currUserId = RequestContext.get().getCurrUserId();
            Date curTime = new Date();
            for (Entry<String, Object[]> one : purAddMap.entrySet()) {
                // start add
                String key = one.getKey();
                // The split recovers [roleId, userId, dimId, dimType], which map onto the role,
                // user, itemclass and itemclasstypefield fields of a new row.
                String[] keySplit = key.split("@@");
                Object[] value = one.getValue();
                List<DynamicObject> objList = purDBAddMap.get(key);
                Object includeSubOrg = value[0];
                Object startTime = value[1];
                Object endTime = value[2];
                // source and bizroleid get fixed values that are written on both the insert path
                // and the update path.
                String source = "2";
                long bizRoleId = 0L;
                Object fromTypeDesc = value[3];
                // With no existing row for this key, a new perm_userrole_multype object is built.
                // creator and createtime are set only on this path.
                if (CollectionUtils.isEmpty(objList)) {
                    dynObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole_multype");
                    dynObj.set("includesuborg", includeSubOrg);
                    dynObj.set("starttime", startTime);
                    dynObj.set("endtime", endTime);
                    dynObj.set("source", source);
                    dynObj.set("bizroleid", bizRoleId);
                    dynObj.set("fromtypedesc", fromTypeDesc);
                    dynObj.set("creator", currUserId);
                    dynObj.set("createtime", curTime);
                    dynObj.set("modifier", currUserId);
                    dynObj.set("modifytime", curTime);
                    dynObj.set("role", keySplit[0]);
                    dynObj.set("user", keySplit[1]);
                    dynObj.set("itemclass", keySplit[2]);
                    dynObj.set("itemclasstypefield", keySplit[3]);
                    forInsertObjs.add(dynObj);
                } else {
                    // With an existing row, the first match is updated in place, keeping its
                    // creator and createtime and refreshing only the assignment fields and
                    // modifier.
                    DynamicObject first = objList.get(0);
                    first.set("includesuborg", includeSubOrg);
                    first.set("starttime", startTime);
                    first.set("endtime", endTime);
                    first.set("source", source);
                    first.set("bizroleid", bizRoleId);
                    first.set("fromtypedesc", fromTypeDesc);
                    first.set("modifier", currUserId);
                    first.set("modifytime", curTime);
                    forUpdateObjs.add(first);
                    // Extra rows with the same composite key are removed and also recorded in
                    // delList, so they appear as deletions in the operation log. For example,
                    // three matching rows give one update and two deletes.
                    if (objList.size() > 1) {
                        // 重复，删除
                        List<DynamicObject> subList = objList.subList(1, objList.size());
                        for (DynamicObject justOne : subList) {
                            forDelFids.add(justOne.getString("id"));
                            delList.add(PermUserRole.userrole2pur(justOne));
                        }
                    }
                }
                // end
            }
        }

        // The delete side mirrors the add side: per-role user sets are flattened into one user set
        // for the bulk lookup.
        Map<String, Set<Long>> delRoleIdUserIdsMap = (Map<String, Set<Long>>) checkMap.get("delRoleIdUserIdsMap");
        Set<Long> delUserIds = (null == delRoleIdUserIdsMap) ? new HashSet<>(0)
                : delRoleIdUserIdsMap.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(purDelMap)) {
            Set<Long> delDimIds = (Set<Long>) checkMap.get("delDimIds");
            Set<String> delDimTypes = (Set<String>) checkMap.get("delDimTypes");
            Map<String, List<DynamicObject>> purDBDelMap = OrgUserHelper.getByDimAndOtherMap(delRoleIds, null, delUserIds, delDimIds, delDimTypes);
            for (Entry<String, Object[]> one : purDelMap.entrySet()) {
                // start del
                String key = one.getKey();
                List<DynamicObject> objList = purDBDelMap.get(key);
                // A requested deletion with no matching stored row is skipped with no message, so
                // deleting an absent assignment is not an error.
                if (CollectionUtils.isEmpty(objList)) {
                    continue;
                }
                // Every stored row under the key is deleted, duplicates included, and each is
                // converted to PermUserRole before deletion so it can still be logged.
                for (DynamicObject justOne : objList) {
                    forDelFids.add(justOne.getString("id"));
                    delList.add(PermUserRole.userrole2pur(justOne));
                }
            }
        }
        boolean dataChange = false;
        // TX.requiresNew opens a separate transaction, so inserts, updates and deletes commit or
        // roll back together regardless of any transaction of the caller.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // The writes run in a fixed order: inserts, then updates, then deletes. dataChange
                // is set only after a write call returns.
                if (!CollectionUtils.isEmpty(forInsertObjs)) {
                    SaveServiceHelper.save(forInsertObjs.toArray(new DynamicObject[0]));
                    dataChange = true;
                }
                if (!CollectionUtils.isEmpty(forUpdateObjs)) {
                    SaveServiceHelper.update(forUpdateObjs.toArray(new DynamicObject[0]));
                    dataChange = true;
                }
                if (!CollectionUtils.isEmpty(forDelFids)) {
                    DeleteServiceHelper.delete("perm_userrole_multype",
                            new QFilter[]{
                                    new QFilter("id", "in", forDelFids)
                            }
                    );
                    dataChange = true;
                }
            } catch (Exception e1) {
                // On any write failure the transaction is marked for rollback, and the error text
                // is appended to the gathered messages and rethrown with the cause.
                h.markRollback();
                log.warn("UserRoleService.userRoleDimAssign tx error", e1);
                resultMsg.append(e1.getLocalizedMessage());
                throw new Exception(resultMsg.toString(), e1);
            }
        }
        // The follow-up runs after the transaction handle closes, only on the success path, and
        // only when at least one write returned.
        // Its PermResult is not inspected here, since userRoleRelateChangeBusi catches its
        // own errors.
        if (dataChange && !CollectionUtils.isEmpty(reqList)) {
            // 关系变更的关联业务：许可分配、缓存清理、权限工作台刷新
            userRoleRelateChangeBusi(addRoleIdUserIdsMap, delRoleIdUserIdsMap, addRoleIds, delRoleIds);
        }
        // The written objects, the deleted PermUserRole snapshots and dataChange are returned so
        // the caller can decide whether and what to log.
        Map<String, Object> map = new HashMap<>(8);
        map.put("forInsertObjs", forInsertObjs);
        map.put("forUpdateObjs", forUpdateObjs);
        map.put("delList", delList);
        map.put("resultMsg", resultMsg);
        map.put("dataChange", dataChange);
        return map;
    }

    /**
     * 分配/回收能力中，角色与用户关系可能进行的变更，关联的业务（许可分配、缓存清理、权限工作台刷新）
     *
     * @param addRoleIdUserIdsMap 本次关系变更，分配的角色-用户关系Map
     * @param delRoleIdUserIdsMap 本次关系变更，回收的角色-用户关系Map
     * @param addRoleIds          本次关系变更，分配的角色id
     * @param delRoleIds          本次关系变更，回收的角色id
     */
    private static PermResult userRoleRelateChangeBusi(Map<String, Set<Long>> addRoleIdUserIdsMap,
                                                       Map<String, Set<Long>> delRoleIdUserIdsMap,
                                                       Set<String> addRoleIds, Set<String> delRoleIds) {
        // The method runs in three stages: license distribution for added pairs, a global cache
        // clear, then a workbench refresh for added and removed pairs. Any exception is logged and
        // returned as PermResult.fail rather than thrown.
        try {
            // 空指针判断及兼容
            addRoleIdUserIdsMap = (null == addRoleIdUserIdsMap) ? new HashMap<>(1) : addRoleIdUserIdsMap;
            delRoleIdUserIdsMap = (null == delRoleIdUserIdsMap) ? new HashMap<>(1) : delRoleIdUserIdsMap;
            addRoleIds = (null == addRoleIds) ? new HashSet<>(1) : addRoleIds;
            delRoleIds = (null == delRoleIds) ? new HashSet<>(1) : delRoleIds;
            // App and entity sets are fetched only for added roles, because licenses are granted
            // on assignment and nothing is revoked for deletions here.
            Map<String, Map<String, Set<String>>> roleIdAppEntSetMap = PermRoleHelper.getRoleIdAppEntSetMap(addRoleIds);
            Map<String, List<String>> appEntityMap;
            for (Entry<String, Set<Long>> addRoleIdUserIds : addRoleIdUserIdsMap.entrySet()) {
                String roleId = addRoleIdUserIds.getKey();
                Set<Long> userIds = addRoleIdUserIds.getValue();
                // Entries with a missing role id or no users are skipped, so the license call
                // never receives an empty user list.
                if (null == roleId || roleId.isEmpty() || null == userIds || userIds.isEmpty()) {
                    continue;
                }
                // 调用许可接口
                Map<String, Set<String>> roleIdAppEntSet = roleIdAppEntSetMap.get(roleId);
                if (null == roleIdAppEntSet || roleIdAppEntSet.isEmpty()) {
                    continue;
                }
                // The app-to-entity sets are copied into lists for the license API, and each
                // role's users are granted the licenses for that role's apps and entities.
                appEntityMap = new HashMap<>(roleIdAppEntSet.size());
                for (Entry<String, Set<String>> roleIdAppEnt : roleIdAppEntSet.entrySet()) {
                    appEntityMap.put(roleIdAppEnt.getKey(), new ArrayList<>(roleIdAppEnt.getValue()));
                }
                LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(userIds), appEntityMap);
            }
            // 清理缓存
            if ((null != addRoleIdUserIdsMap && !addRoleIdUserIdsMap.isEmpty())
                    || (null != delRoleIdUserIdsMap && !delRoleIdUserIdsMap.isEmpty())
                    || (null != addRoleIds && !addRoleIds.isEmpty())
                    || (null != delRoleIds && !delRoleIds.isEmpty())
            ) {
                // All permission caches are cleared, not only those of the affected roles,
                // whenever any of the four inputs is non-empty.
                CacheMrg.clearAllCache();
                CacheMrg.clearHasEnableOldAdmin();
            }
            // 刷新权限工作台业务数据
            Map<String, Set<Long>> allRoleIdUserIdsMap = new HashMap<>(8);
            for (Entry<String, Set<Long>> one : addRoleIdUserIdsMap.entrySet()) {
                allRoleIdUserIdsMap.computeIfAbsent(one.getKey(), k -> new HashSet<>(8)).addAll(one.getValue());
            }
            for (Entry<String, Set<Long>> one : delRoleIdUserIdsMap.entrySet()) {
                allRoleIdUserIdsMap.computeIfAbsent(one.getKey(), k -> new HashSet<>(8)).addAll(one.getValue());
            }
            // This adds the removed roles into the caller's addRoleIds set, so the rule lookups
            // and the loop below cover every affected role.
            addRoleIds.addAll(delRoleIds);
            String langStr = RequestContext.get().getLang().name();
            // Both rule maps are loaded once for all affected roles before the loop, instead of
            // once per role.
            Map<String, Set<NewDrPerm>> newDrPermSetDBMap = PermRoleHelper.getNewDrPermSetMap(addRoleIds, null);
            Map<String, Set<NewDrPrPerm>> newDrPrPermSetDBMap = PermRoleHelper.getNewDrPrPermSetMap(addRoleIds, null);
            for (String roleId : addRoleIds) {
                Set<Long> userIdSet = allRoleIdUserIdsMap.get(roleId);
                if (null == userIdSet || userIdSet.isEmpty()) {
                    continue;
                }
                Set<String> appEntityAllSet = new HashSet<>(8);
                // The data-rule model switch decides where the app|entity pairs come from: the new
                // rule sets loaded above, or the per-role log helper.
                boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
                if (hasEnableRoleDataRuleNewModel) {
                    Set<NewDrPerm> newDrPerms = null == newDrPermSetDBMap.get(roleId) ? new HashSet<>(0) : newDrPermSetDBMap.get(roleId);
                    Set<NewDrPrPerm> newDrPrPerms = null == newDrPrPermSetDBMap.get(roleId) ? new HashSet<>(0) : newDrPrPermSetDBMap.get(roleId);
                    // Each rule becomes an appId|entityNumber string; the set removes pairs shared
                    // by several rules.
                    appEntityAllSet.addAll(newDrPerms.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber())
                            .collect(Collectors.toSet()));
                    appEntityAllSet.addAll(newDrPrPerms.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber())
                            .collect(Collectors.toSet()));
                } else {
                    // Without the new model, the pairs come from the role's data rule wrapper,
                    // read in the request language; a null wrapper yields no pairs.
                    LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
                    appEntityAllSet = null == newDataRule ? new HashSet<>(0) : newDataRule.getNewDRAppEntitySet();
                }
                List<Map<String, String>> appEntityAllList = new ArrayList<>(10);
                Map<String, String> appEntityPairMap = null;
                for (String appEntity : appEntityAllSet) {
                    // The limit of 2 keeps any further '|' characters inside the entity number
                    // instead of splitting again.
                    String[] split = appEntity.split("\\|", 2);
                    if (null == split || 0 == split.length) {
                        continue;
                    }
                    String appId = split[0];
                    String entNum = split[1];
                    // Pairs with an empty app id or entity number are dropped before the workbench
                    // call.
                    if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum)) {
                        continue;
                    }
                    // Each pair gets its own single-entry map, because one app can have several
                    // entities and a shared map would keep only the last one.
                    appEntityPairMap = new HashMap<>(1);
                    appEntityPairMap.put(appId, entNum);
                    appEntityAllList.add(appEntityPairMap);
                }
                // 调用权限工作台接口，更改业务数据，显示关系
                PermCommonUtil.cancelShowForm(new ArrayList<>(userIdSet), appEntityAllList, false);
            }
            return PermResult.ok();
        } catch (Exception e) {
            log.warn("UserRoleService.userRoleRelateChangeBusi error.", e);
            return PermResult.fail(e.getMessage());
        }
    }

    /**
     * 将上述标准中增删改动作，产生的数据变更入操作日志
     *
     * @param forInsertObjs
     * @param forUpdateObjs
     * @param delList
     * @param permLogReq
     * @param resultMsg
     */
    private static void roleAssignUserDim2PermLog(List<DynamicObject> forInsertObjs, List<DynamicObject> forUpdateObjs,
                                                  List<PermUserRole> delList, PermLogReq permLogReq, StringBuilder resultMsg) {
        // The written DynamicObjects are converted to PermUserRole for the log. A failure is
        // logged and appended to resultMsg, which the caller returns inside PermResult.ok, so a
        // logging problem never fails the assignment.
        try {
            // Any exception from the request check lands in the catch below, and then no log
            // record is written.
            permLogReq.check(false);
            forInsertObjs = (null == forInsertObjs) ? new ArrayList<>(0) : forInsertObjs;
            List<PermUserRole> addList = forInsertObjs.stream()
                    .map(x -> PermUserRole.userrole2pur(x))
                    .collect(Collectors.toList());
            forUpdateObjs = (null == forUpdateObjs) ? new ArrayList<>(0) : forUpdateObjs;
            List<PermUserRole> updateList = forUpdateObjs.stream()
                    .map(x -> PermUserRole.userrole2pur(x))
                    .collect(Collectors.toList());
            delList = (null == delList) ? new ArrayList<>(0) : delList;
            // false selects the flat add/update/del layout in the log payload rather than the
            // nested diffPURMap form.
            roleAssignUserDim2PermLogCommon(addList, updateList, delList, permLogReq, false);
        } catch (Exception e) {
            log.warn("UserRoleService.roleAssignUserDim2PermLog error.", e);
            String lineSep = System.getProperty("line.separator");
            resultMsg.append("UserRoleService.roleAssignUserDim2PermLog error.").append(lineSep)
                    .append(e.getMessage()).append(lineSep);
        }
    }

    /**
     * 将上述标准中增删改动作，产生的数据变更入操作日志
     *
     * @param addList
     * @param updateList
     * @param delList
     * @param permLogReq
     */
    @SdkInternal
    public static void roleAssignUserDim2PermLogCommon(List<PermUserRole> addList, List<PermUserRole> updateList,
                                                       List<PermUserRole> delList, PermLogReq permLogReq,
                                                       boolean wrapDiffPURMap) {
        // Every exception is caught and logged, so callers in the SDK never see a logging failure.
        try {
            permLogReq.check(false);
            // 空指针兼容
            addList = (null == addList) ? new ArrayList<>(0) : addList;
            updateList = (null == updateList) ? new ArrayList<>(0) : updateList;
            delList = (null == delList) ? new ArrayList<>(0) : delList;
            // When the combined size is at most CONST_10000, one log record carries all three
            // lists. Otherwise each list is split into batches of its own, and every batch becomes
            // a separate record with the other two lists null.
            if (PermHelperConst.CONST_10000 >= (addList.size() + updateList.size() + delList.size())) {
                roleAssignUserDim2PermLogSplit(addList, updateList, delList, permLogReq, wrapDiffPURMap);
                return;
            }
            // 批量数量过大的单独处理
            // 先处理addList
            if (addList.size() > 0) {
                // getBatchCount gives the number of batches for this list size and limit;
                // averageAssign splits the list into that many parts.
                int m = SqlUtil.getBatchCount(PermHelperConst.CONST_10000, addList.size());
                List<List<PermUserRole>> listAvg = ListUtil.averageAssign(addList, m);
                for (List<PermUserRole> avg : listAvg) {
                    roleAssignUserDim2PermLogSplit(avg, null, null, permLogReq, wrapDiffPURMap);
                }
            }
            if (updateList.size() > 0) {
                int m = SqlUtil.getBatchCount(PermHelperConst.CONST_10000, updateList.size());
                List<List<PermUserRole>> listAvg = ListUtil.averageAssign(updateList, m);
                for (List<PermUserRole> avg : listAvg) {
                    roleAssignUserDim2PermLogSplit(null, avg, null, permLogReq, wrapDiffPURMap);
                }
            }
            // delList cannot be null here, since it was replaced with an empty list above; the
            // extra checks only repeat the size test.
            if (null != delList && !delList.isEmpty() && delList.size() > 0) {
                int m = SqlUtil.getBatchCount(PermHelperConst.CONST_10000, delList.size());
                List<List<PermUserRole>> listAvg = ListUtil.averageAssign(delList, m);
                for (List<PermUserRole> avg : listAvg) {
                    roleAssignUserDim2PermLogSplit(null, null, avg, permLogReq, wrapDiffPURMap);
                }
            }
        } catch (Exception e) {
            log.warn("UserRoleService.roleAssignUserDim2PermLogCommon_error.", e);
        }
    }

    /**
     * 将上述标准中增删改动作，产生的数据变更入操作日志 - 根据各自分类拆分完毕后的小批量数据进行日志形成
     *
     * @param addList
     * @param updateList
     * @param delList
     * @param permLogReq
     */
    @SdkInternal
    private static void roleAssignUserDim2PermLogSplit(List<PermUserRole> addList, List<PermUserRole> updateList,
                                                       List<PermUserRole> delList, PermLogReq permLogReq, boolean wrapDiffPURMap) {
        try {
            // The payload always carries the request language. wrapDiffPURMap nests the three
            // lists under diffPURMap; otherwise add, update and del sit at the top level.
            Map<String, Object> logMap = new HashMap<>(4);
            logMap.put("langStr", RequestContext.get().getLang().name());
            if (wrapDiffPURMap) {
                Map<String, Object> diffPURMap = new HashMap<>(3);
                diffPURMap.put("add", addList);
                diffPURMap.put("update", updateList);
                diffPURMap.put("del", delList);
                logMap.put("diffPURMap", diffPURMap);
            } else {
                logMap.put("add", addList);
                logMap.put("update", updateList);
                logMap.put("del", delList);
            }
            String formNum = permLogReq.getFormIdentity();
            // An app id and cloud id given in the request win; otherwise the app is found from the
            // form number and the cloud from that app's metadata.
            String appId = StringUtils.isEmpty(permLogReq.getAppId()) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : permLogReq.getAppId();
            String cloudId = StringUtils.isEmpty(permLogReq.getCloudId()) ? AppHelper.getMetaAppInfo(appId).getCloudId() : permLogReq.getCloudId();
            Map<String, Object> map = new HashMap<>(20);
            // The log number is either supplied by the caller, when self-generation is flagged, or
            // produced by PermLogUtil.
            map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
            map.put("busi_from", permLogReq.getBusiFrom());
            map.put("busi_type", permLogReq.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", permLogReq.getOp());
            map.put("opbtn", permLogReq.getOpbtn());
            map.put("interface_method", permLogReq.getInterfaceMethod());
            map.put("op_item_id", permLogReq.getOpItemId());
            map.put("op_item_number", permLogReq.getOpItemNumber());
            map.put("op_item_name", permLogReq.getOpItemName());
            // The diff payload is serialized to JSON with Jackson and compressed before storage in
            // diff_content.
            map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)));
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("oper_time", permLogReq.getOperTime());
            map.put("client_type", permLogReq.getClientType());
            map.put("client_ip", permLogReq.getClientIp());
            map.put("client_name", permLogReq.getClientType());
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // One BDLogInfo of the PERM log type is built per call, wrapping the single record
            // map.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.warn("UserRoleService.roleAssignUserDim2PermLogSplit error.", e);
        }
    }

    /**
     * 用户分配角色、角色分配用户能力
     *
     * @param reqList
     * @param permLogReq
     * @return
     */
    public static PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq) {
        // Public entry point for role-centric requests. Validation and write failures become
        // PermResult.fail with the gathered messages. Success returns ok carrying resultMsg, which
        // may still list rows that were skipped.
        try {
            Map<String, Object> map = userRoleDimAssign(reqList);
            List<DynamicObject> forInsertObjs = (List<DynamicObject>) map.get("forInsertObjs");
            List<DynamicObject> forUpdateObjs = (List<DynamicObject>) map.get("forUpdateObjs");
            List<PermUserRole> delList = (List<PermUserRole>) map.get("delList");
            StringBuilder resultMsg = (StringBuilder) map.get("resultMsg");
            boolean dataChange = (boolean) map.get("dataChange");
            // A log record is written only when the request asks for it, permission logging is
            // enabled and at least one write went through.
            if (permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog() && dataChange) {
                roleAssignUserDim2PermLog(forInsertObjs, forUpdateObjs, delList, permLogReq, resultMsg);
            }
            return PermResult.ok(resultMsg);
        } catch (Exception e) {
            log.warn("UserRoleService.roleAssignUserDim, exception", e);
            return PermResult.fail(e.getLocalizedMessage());
        }
    }

    /**
     * 将请求入参的数据结构从用户视角，转为角色视角，统一 保存、日志、缓存清理 业务
     *
     * @param reqList
     * @return
     */
    private static List<RoleAssignUserDimReq> UADRReq2RAURReq(List<UserAssignDimRoleReq> reqList) {
        // Regroups user-centric requests into role-centric ones keyed by roleId@@dimType. For
        // example, user 1 adding role R on dim 5 and user 2 adding role R on dim 6, both of type
        // T, become one request R/T with two rows. Empty input gives an empty list.
        if (CollectionUtils.isEmpty(reqList)) {
            return new ArrayList<>(1);
        }
        int size = reqList.size();
        Map<String, List<UserDimReq>> addMap = new HashMap<>(size);
        Map<String, List<UserDimReq>> delMap = new HashMap<>(size);
        UserDimReq udr = null;
        for (UserAssignDimRoleReq uadrReq : reqList) {
            Long userId = uadrReq.getUserId();
            String dimType = uadrReq.getDimType();
            List<DimRoleReq> addList = uadrReq.getAddList();
            for (DimRoleReq dimRoleReq : addList) {
                udr = new UserDimReq();
                udr.setUserId(userId);
                udr.setDimId(dimRoleReq.getDimId());
                udr.setIncludeSub(dimRoleReq.getIncludeSub());
                udr.setStartTime(dimRoleReq.getStartTime());
                udr.setEndTime(dimRoleReq.getEndTime());
                udr.setFromTypeDesc(dimRoleReq.getFromTypeDesc());
                // dimType comes from the user-level request and roleId from each entry, so one
                // user request can spread over several role groups.
                addMap.computeIfAbsent(dimRoleReq.getRoleId() + "@@" + dimType, k -> new ArrayList<>(8)).add(udr);
            }
            List<DimRoleReq> delList = uadrReq.getDelList();
            for (DimRoleReq dimRoleReq : delList) {
                udr = new UserDimReq();
                udr.setUserId(userId);
                udr.setDimId(dimRoleReq.getDimId());
                udr.setIncludeSub(dimRoleReq.getIncludeSub());
                udr.setStartTime(dimRoleReq.getStartTime());
                udr.setEndTime(dimRoleReq.getEndTime());
                // Deletion rows carry no fromTypeDesc, matching the delete map built in
                // userRoleDimAssignCheck.
                delMap.computeIfAbsent(dimRoleReq.getRoleId() + "@@" + dimType, k -> new ArrayList<>(8)).add(udr);
            }
        }
        List<RoleAssignUserDimReq> list = new ArrayList<>(8);
        RoleAssignUserDimReq req = null;
        // Each add key becomes one request whose delete list is the matching delete group, or null
        // if there is none.
        for (Entry<String, List<UserDimReq>> add : addMap.entrySet()) {
            req = new RoleAssignUserDimReq();
            String addKey = add.getKey();
            String[] split = addKey.split("@@");
            req.setRoleId(split[0]);
            req.setDimType(split[1]);
            req.setAddList(add.getValue());
            req.setDelList(delMap.get(addKey));
            list.add(req);
        }
        // Keys already emitted with their add group are skipped, so each roleId@@dimType pair
        // yields exactly one request.
        for (Entry<String, List<UserDimReq>> del : delMap.entrySet()) {
            String delKey = del.getKey();
            if (addMap.containsKey(delKey)) {
                continue;
            }
            String[] split = delKey.split("@@");
            req = new RoleAssignUserDimReq();
            req.setRoleId(split[0]);
            req.setDimType(split[1]);
            req.setAddList(addMap.get(delKey));
            req.setDelList(del.getValue());
            list.add(req);
        }
        return list;
    }

    /**
     * 将授权变更日志，入操作日志
     *
     * @param forInsertObjs
     * @param forUpdateObjs
     * @param delList
     * @param permLogReq
     * @param resultMsg
     */
    private static void userAssignDimRole2PermLog(List<DynamicObject> forInsertObjs, List<DynamicObject> forUpdateObjs,
                                                  List<PermUserRole> delList, PermLogReq permLogReq, StringBuilder resultMsg) {
        // Unlike roleAssignUserDim2PermLog, this writer always nests the diff under diffPURMap,
        // and always derives app and cloud from the form number, ignoring any override in the
        // request.
        try {
            permLogReq.check(false);
            Map<String, Object> diffMap = new HashMap<>(4);
            diffMap.put("langStr", RequestContext.get().getLang().name());
            diffMap.put("add", new ArrayList<>(1));
            diffMap.put("update", new ArrayList<>(1));
            // The add and update lists default to empty. del holds the given delList, which stays
            // null when none was passed.
            diffMap.put("del", delList);
            if (!CollectionUtils.isEmpty(forInsertObjs)) {
                List<PermUserRole> addList = forInsertObjs.stream()
                        .map(x -> PermUserRole.userrole2pur(x))
                        .collect(Collectors.toList());
                diffMap.put("add", addList);
            }
            if (!CollectionUtils.isEmpty(forUpdateObjs)) {
                List<PermUserRole> updateList = forUpdateObjs.stream()
                        .map(x -> PermUserRole.userrole2pur(x))
                        .collect(Collectors.toList());
                diffMap.put("update", updateList);
            }
            if (!CollectionUtils.isEmpty(delList)) {
                diffMap.put("del", delList);
            }
            Map<String, Object> logMap = new HashMap<>(2);
            logMap.put("langStr", RequestContext.get().getLang().name());
            logMap.put("diffPURMap", CollectionUtils.isEmpty(diffMap) ? new HashMap<>(1) : diffMap);
            String formNum = permLogReq.getFormIdentity();
            String appId = BizAppServiceHelp.getAppIdByFormNum(formNum);
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
            map.put("busi_from", permLogReq.getBusiFrom());
            map.put("busi_type", permLogReq.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", permLogReq.getOp());
            map.put("opbtn", permLogReq.getOpbtn());
            map.put("interface_method", permLogReq.getInterfaceMethod());
            map.put("op_item_id", permLogReq.getOpItemId());
            map.put("op_item_number", permLogReq.getOpItemNumber());
            map.put("op_item_name", permLogReq.getOpItemName());
            // The same JSON-then-compress payload format as the split writer, so both produce
            // readable diff_content.
            map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)));
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("oper_time", permLogReq.getOperTime());
            map.put("client_type", permLogReq.getClientType());
            map.put("client_ip", permLogReq.getClientIp());
            map.put("client_name", permLogReq.getClientType());
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            // As with the role-centric writer, a failure only adds text to resultMsg and never
            // fails the assignment.
            log.warn("UserRoleService.userAssignDimRole2PermLog error.", e);
            String lineSep = System.getProperty("line.separator");
            resultMsg.append("UserRoleService.userAssignDimRole2PermLog error.").append(lineSep)
                    .append(e.getMessage()).append(lineSep);
        }
    }

    /**
     * 以用户为视角的：分配用户-角色-维度，转为角色视角后统一执行 保存、日志、缓存清理 逻辑
     *
     * @param reqList
     * @param permLogReq
     * @return
     */
    public static PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq) {
        // The user-centric entry point: requests are regrouped by role, then run through the same
        // validation, write and follow-up path as roleAssignUserDim.
        try {
            Map<String, Object> map = userRoleDimAssign(UADRReq2RAURReq(reqList));
            List<DynamicObject> forInsertObjs = (List<DynamicObject>) map.get("forInsertObjs");
            List<DynamicObject> forUpdateObjs = (List<DynamicObject>) map.get("forUpdateObjs");
            List<PermUserRole> delList = (List<PermUserRole>) map.get("delList");
            StringBuilder resultMsg = (StringBuilder) map.get("resultMsg");
            boolean dataChange = (boolean) map.get("dataChange");
            if (permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog() && dataChange) {
                userAssignDimRole2PermLog(forInsertObjs, forUpdateObjs, delList, permLogReq, resultMsg);
            }
            return PermResult.ok(resultMsg);
        } catch (Exception e) {
            log.warn("UserRoleService.userAssignDimRole, exception", e);
            return PermResult.fail(e.getLocalizedMessage());
        }
    }

    /**
     * 保存前校验
     *
     * @param req
     * @return
     */
    @Override
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        // A null request or an empty bean list yields a failed result with empty maps, and no row
        // checks run.
        if (null == req) {
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }
        List<UserComRoleImportBean> needCheckBeanList = req.getNeedCheckBeanList();
        if (CollectionUtils.isEmpty(needCheckBeanList)) {
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        // An empty parameter map is installed so later reads of prefetched entries never see null.
        // With no prefetched entries, importCommonCheck falls back to per-row queries.
        if (null == checkNeedParamMap) {
            req.setCheckNeedParamMap(new HashMap<>(1));
        }
        boolean pass = true;
        // key值：校验成功的行号，value值：校验成功的行所对应的Bean
        Map<Integer, UserComRoleImportBean> passedMap = new HashMap<>(10);
        // key值：校验失败的行号，value值：错误信息
        Map<Integer, List<String>> failedErrorMap = new LinkedHashMap<>(8);
        // key值：校验失败的行业务唯一键，value值：错误信息
        Map<String, List<String>> numFailedErrorMap = new LinkedHashMap<>(8);

        boolean failFast = req.isFailFast();
        OperationTypeEnum operationTypeEnum = null;
        EnumsImportType enumsImportType = req.getEnumsImportType();
        // Only new-record imports are supported; any other type throws before a single row is
        // checked.
        if (EnumsImportType.NEW == enumsImportType) {
            operationTypeEnum = OperationTypeEnum.ADD;
        } else {
            throw new KDBizException("unsurpport importType.");
        }

        // Null beans are skipped. Every other bean is tagged with the operation type, which
        // importCommonCheck checks first.
        for (UserComRoleImportBean willSaveBean : needCheckBeanList) {
            if (null == willSaveBean) {
                continue;
            }
            willSaveBean.setOperationTypeEnum(operationTypeEnum);
            try {
                boolean oneSuccess = doBeforeSaveCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
                // A passing row continues. A failing row clears pass and continues unless failFast
                // is on, in which case the loop stops at the first failure.
                if (oneSuccess || !failFast) {
                    if (!oneSuccess) {
                        pass = false;
                    }
                    continue;
                }
                pass = false;
                // 快速失败：遇到首个校验失败即结束
                break;
            } catch (Throwable throwable) {
                // Unexpected errors are logged and rethrown, so a partial result is never
                // returned.
                log.warn(throwable);
                throw throwable;
            }
        }
        PermCheckResp permCheckResp = new PermCheckResp(pass, passedMap, failedErrorMap, numFailedErrorMap);
        // The extension hook runs after the result is built and cannot change it.
        super.beforeSaveCheckExt(req);
        return permCheckResp;
    }

    /**
     * 执行保存前校验，一行
     *
     * @param req
     * @param willSaveBean     将要保存的Bean
     * @param passedMap        key值：校验成功的行号，value值：校验成功的行所对应的Bean
     * @param failedErrorMap   key值：校验失败的行号，value值：错误信息
     * @param numFailedErrorMap
     * @return true/false 校验通过/校验失败
     */
    private boolean doBeforeSaveCheck(PermBeforeSaveCheckReq req, UserComRoleImportBean willSaveBean,
                                      Map<Integer, UserComRoleImportBean> passedMap, Map<Integer, List<String>> failedErrorMap,
                                      Map<String, List<String>> numFailedErrorMap) {
        // Both branches return the same value; the row outcome comes entirely from
        // importCommonCheck.
        boolean checkResult = importCommonCheck(req, willSaveBean, passedMap, failedErrorMap,
                numFailedErrorMap);
        boolean failFast = req.isFailFast();
        if (failFast) {
            return checkResult;
        }
        return checkResult;
    }

    /**
     * “分配用户角色能力”中，“导入”动作的前置校验
     *
     * @param req              前置校验所需必要信息
     * @param willSaveBean     将保存的Bean，以校验
     * @param passedMap        key: lineNum-行号，value: willSaveBean-将要保存的Bean
     * @param failedErrorMap   key: lineNum-行号，value: List-错误1*错误n
     * @param numFailedErrorMap
     * @return true/false: 校验通过/不通过
     */
    private boolean importCommonCheck(PermBeforeSaveCheckReq req, UserComRoleImportBean willSaveBean,
                                      Map<Integer, UserComRoleImportBean> passedMap, Map<Integer, List<String>> failedErrorMap,
                                      Map<String, List<String>> numFailedErrorMap) {
        // Checks run in a fixed order. Each failure is recorded by wrapFaildMsg under the line
        // number and the business key. With failFast the first failure returns; otherwise every
        // message for the row is gathered. Only fully passing rows reach passedMap.
        boolean checkResult = true;
        boolean failFast = req.isFailFast();
        int lineNum = willSaveBean.getLineNum();
        String roleNum = willSaveBean.getRoleNum();
        String busiUniqueStr = willSaveBean.getNumber();
        OperationTypeEnum operationTypeEnum = willSaveBean.getOperationTypeEnum();
        if (null == operationTypeEnum) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    ResManager.loadKDString("非法的操作类型枚举。", "ComRoleService_31",
                            SYSTEM_TYPE, new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        // 通用角色编码
        if (null == roleNum || StringUtils.isEmpty(roleNum.trim())) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    ResManager.loadKDString("通用角色编码不能为空。", "UserRoleService_19",
                            SYSTEM_TYPE, new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        long currUserId = RequestContext.get().getCurrUserId();
        if (StringUtils.isNotEmpty(roleNum)) {
            // A role map prefetched by the caller for the whole import is used when present;
            // otherwise one lookup runs for this row's role number.
            Map<String, Set<ComRole>> roleNumberComRoleMap = null == checkNeedParamMap.get("roleNumberComRoleMap") ?
                    PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(Sets.newHashSet(roleNum), "number") :
                    (Map<String, Set<ComRole>>) checkNeedParamMap.get("roleNumberComRoleMap");
            Set<ComRole> comRoleSet = roleNumberComRoleMap.get(roleNum);
            if (null == comRoleSet || comRoleSet.isEmpty()) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                        String.format(ResManager.loadKDString("通用角色编码“%1$s”不存在。", "BusiRoleService_16",
                                SYSTEM_TYPE, new Object[0]), roleNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
            // 只有管理员的管辖角色内可以分配
            Set<String> hasViewPermComRoleNumSet = AdminGroupService.getHasViewPermComRoleNumSet(currUserId, true);
            if (null != hasViewPermComRoleNumSet && !hasViewPermComRoleNumSet.contains(roleNum)) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                        String.format(ResManager.loadKDString("通用角色编码“%1$s”不在当前管理员管辖范围内。",
                                "ComRoleService_20", SYSTEM_TYPE, new Object[0]), roleNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }
        // 权限控制类型
        String dimTypeNumBig = willSaveBean.getDimTypeBig();
        if (StringUtils.isNotEmpty(dimTypeNumBig)) {
            // The big permission control type code is validated against all control types, from a
            // prefetched map or from one fresh lookup.
            Map<String, PermCtrlType> bigPermCtrlTypeMap = null == checkNeedParamMap.get("bigPermCtrlTypeMap") ?
                    IsoDimHelper.getBigPermCtrlTypeMap(new PermCtrlTypeReq(null, null, null, null, null)) :
                    (Map<String, PermCtrlType>) checkNeedParamMap.get("bigPermCtrlTypeMap");
            PermCtrlType bigPermCtrlType = bigPermCtrlTypeMap.get(dimTypeNumBig);
            if (null == bigPermCtrlType) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                        String.format(ResManager.loadKDString("权限控制类型编码“%1$s”不存在。",
                                "ComRoleService_41", SYSTEM_TYPE, new Object[0]), dimTypeNumBig));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        } else if (null == dimTypeNumBig || StringUtils.isEmpty(dimTypeNumBig.trim())) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    ResManager.loadKDString("权限控制类型不能为空。", "UserRoleService_20",
                            SYSTEM_TYPE, new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // dimType, not the big control type code, keys every dimension, permission and duplicate
        // lookup below.
        String dimType = willSaveBean.getDimType();
        // 权限控制对象
        String dimNum = willSaveBean.getDimNum();
        if (null == dimNum || StringUtils.isEmpty(dimNum.trim())) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    ResManager.loadKDString("权限控制对象编码不能为空。", "UserRoleService_21",
                            SYSTEM_TYPE, new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        // The existence map is keyed by dimension type and then by dimension number; without a
        // prefetched map, only this row's number is queried.
        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = null;
        if (null == checkNeedParamMap.get("dimTypeDimNumExistMap")) {
            Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimType, Sets.newHashSet(dimNum));
            dimTypeDimNumExistMap = new HashMap<>(8);
            dimTypeDimNumExistMap.put(dimType, dimNumExistMap);
        } else {
            dimTypeDimNumExistMap = (Map<String, Map<String, Boolean>>) checkNeedParamMap.get("dimTypeDimNumExistMap");
        }
        // A number that is missing or marked false in its type's map is reported as not existing.
        if (!CollectionUtils.isEmpty(dimTypeDimNumExistMap) &&
                !CollectionUtils.isEmpty(dimTypeDimNumExistMap.get(dimType))) {
            Map<String, Boolean> dimNumExistMap = dimTypeDimNumExistMap.get(dimType);
            if (null == dimNumExistMap.get(dimNum) || !dimNumExistMap.get(dimNum)) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                        String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10",
                                SYSTEM_TYPE, new Object[0]), dimNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }
        // A missing map for the whole type also counts as a missing number, so any failed lookup
        // gives the same message.
        if (CollectionUtils.isEmpty(dimTypeDimNumExistMap) ||
                CollectionUtils.isEmpty(dimTypeDimNumExistMap.get(dimType))) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10",
                            SYSTEM_TYPE, new Object[0]), dimNum));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        // The administrator's permitted dimension objects for this type come from a prefetched map
        // or one service call.
        GetHasPermPermCtrlObjResp hasPermDimResult = null;
        if (null == checkNeedParamMap.get("dimTypeAdminHasPermPermCtrlObjMap")) {
            hasPermDimResult = PermCtrlTypeService.getAdminHasPermPermCtrlObj(
                    new GetHasPermPermCtrlObjReq(dimType, currUserId, null, Sets.newHashSet(dimNum)));
        } else {
            Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap =
                    (Map<String, GetHasPermPermCtrlObjResp>) checkNeedParamMap.get("dimTypeAdminHasPermPermCtrlObjMap");
            hasPermDimResult = CollectionUtils.isEmpty(dimTypeAdminHasPermPermCtrlObjMap) ? null : dimTypeAdminHasPermPermCtrlObjMap.get(dimType);
        }
        // With full dimension access the row passes; otherwise its dimension number must appear in
        // the permitted set.
        if (null != hasPermDimResult && !hasPermDimResult.isHasAllDimPerm()) {
            Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();
            Dim dim = hasPermDimSet.stream().filter(x -> Objects.equals(dimNum, x.getDimNumber())).findFirst().orElse(null);
            if (null == dim) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                        String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。",
                                "UserRoleService_11", SYSTEM_TYPE, new Object[0]), dimNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }
        // An empty dimType with no permission result is also reported as outside the
        // administrator's scope.
        if (StringUtils.isEmpty(dimType) && null == hasPermDimResult) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。",
                            "UserRoleService_11", SYSTEM_TYPE, new Object[0]), dimNum));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        String userNumber = willSaveBean.getUserNumber();
        if (null == userNumber || StringUtils.isEmpty(userNumber.trim())) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    ResManager.loadKDString("用户工号不能为空。", "UserRoleService_22",
                            SYSTEM_TYPE, new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        // User existence is checked by employee number, from a prefetched map or one bos_user
        // lookup.
        Map<String, Boolean> userNumExistMap = null == checkNeedParamMap.get("userNumExistMap") ?
                PermVerifyUtil.getExistMapByNum("bos_user", Sets.newHashSet(userNumber)) :
                (Map<String, Boolean>) checkNeedParamMap.get("userNumExistMap");
        if (null == userNumExistMap.get(userNumber) || !userNumExistMap.get(userNumber)) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    String.format(ResManager.loadKDString("工号“%1$s”不存在。", "UserRoleService_12",
                            SYSTEM_TYPE, new Object[0]), userNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        GetHasPermUserResp hasPermUser = null;
        // The administrator's permitted users come from a prefetched map or one service call.
        if (null == checkNeedParamMap.get("dimTypeAdminHasPermUserMap")) {
            hasPermUser = PermCtrlTypeService.getAdminHasPermUser(
                    new GetHasPermUserReq(dimType, currUserId, null, Sets.newHashSet(userNumber)));
        } else {
            Map<String, GetHasPermUserResp> dimTypeAdminHasPermUserMap =
                    (Map<String, GetHasPermUserResp>) checkNeedParamMap.get("dimTypeAdminHasPermUserMap");
            hasPermUser = CollectionUtils.isEmpty(dimTypeAdminHasPermUserMap) ? null : dimTypeAdminHasPermUserMap.get(dimType);
        }
        // Without full user access, the employee number must be among the permitted users.
        if (null != hasPermUser && !hasPermUser.isHasAllUser()) {
            Set<PermUser> userSet = hasPermUser.getUserSet();
            PermUser permUser = userSet.stream().filter(x -> Objects.equals(userNumber, x.getUserNumber())).findFirst().orElse(null);
            if (null == permUser) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                        String.format(ResManager.loadKDString("工号“%1$s”不在当前管理员行政组织范围内或例外人员范围内。",
                                "UserRoleService_13", SYSTEM_TYPE, new Object[0]), userNumber));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }
        // When dimType is empty and no user permission result was obtained, the row is also
        // reported as outside user scope.
        if (StringUtils.isEmpty(dimType) && null == hasPermUser) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    String.format(ResManager.loadKDString("工号“%1$s”不在当前管理员行政组织范围内或例外人员范围内。",
                            "UserRoleService_13", SYSTEM_TYPE, new Object[0]), userNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        Map<String, UserRoleDim> userRoleDimMap = null;
        // Existing assignments for this user, role and dimension are loaded; the duplicate check
        // builds keys in the userId|roleId|dimType|dimId form that getUserRoleDimMap gives for
        // return type 1.
        if (null == checkNeedParamMap.get("userRoleDimMap")) {
            Map<String, Set<String>> dimTypeDimNumSetMap = new HashMap<>(8);
            dimTypeDimNumSetMap.put(dimType, Sets.newHashSet(dimNum));
            userRoleDimMap = getUserRoleDimMap(new GetUserRoleDimReq(1, null, null,
                    Sets.newHashSet(userNumber), null, Sets.newHashSet(roleNum),
                    null, null, dimTypeDimNumSetMap));
        } else {
            userRoleDimMap = (Map<String, UserRoleDim>) checkNeedParamMap.get("userRoleDimMap");
        }
        // 本次导入校验，是否存在重复
        if (StringUtils.isNotEmpty(userNumber) && StringUtils.isNotEmpty(roleNum)) {
            Map<String, Set<User>> userNumMap = null == checkNeedParamMap.get("userNumMap") ?
                    UserHelper.getUserMap(Sets.newHashSet(userNumber), "number") :
                    (Map<String, Set<User>>) checkNeedParamMap.get("userNumMap");
            Set<User> users = userNumMap.get(userNumber);
            Map<String, Set<ComRole>> roleNumberComRoleMap = null == checkNeedParamMap.get("roleNumberComRoleMap") ?
                    PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(Sets.newHashSet(roleNum), "number") :
                    (Map<String, Set<ComRole>>) checkNeedParamMap.get("roleNumberComRoleMap");
            Set<ComRole> comRoles = roleNumberComRoleMap.get(roleNum);
            Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = null;
            if (null == checkNeedParamMap.get("dimTypeDimNumDimMap")) {
                dimTypeDimNumDimMap = new HashMap<>(8);
                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(Sets.newHashSet(dimNum), "number", dimType);
                dimTypeDimNumDimMap.put(dimType, dimNumDimSetMap);
            } else {
                dimTypeDimNumDimMap = (Map<String, Map<String, Set<Dim>>>) checkNeedParamMap.get("dimTypeDimNumDimMap");
            }
            Map<String, Set<Dim>> dimNumDimMap = dimTypeDimNumDimMap.get(dimType);
            Set<Dim> dims = (null == dimNumDimMap || null == dimNumDimMap.get(dimNum)) ? new HashSet<>(0) : dimNumDimMap.get(dimNum);
            Set<Long> dimIdSet = dims.stream().map(Dim::getDimId).collect(Collectors.toSet());
            // Every combination of the users matching the number, roles matching the code and
            // dimension ids matching the number is checked. For example, user fid 100, role R,
            // type T and dim 200 give the key 100|R|T|200; any existing key rejects the row.
            if (!CollectionUtils.isEmpty(users) && !CollectionUtils.isEmpty(comRoles) && !CollectionUtils.isEmpty(dimIdSet)) {
                for (User user : users) {
                    for (ComRole comRole : comRoles) {
                        for (Long dimId : dimIdSet) {
                            String key = user.getFid() + "|" + comRole.getId() + "|" + dimType + "|" + dimId;
                            if (userRoleDimMap.containsKey(key)) {
                                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                                        ResManager.loadKDString("数据已存在。", "UserRoleService_18",
                                                SYSTEM_TYPE, new Object[0]));
                                checkResult = false;
                                if (failFast) {
                                    return checkResult;
                                }
                            }
                        }
                    }
                }
            }
        }
        // 非必填开始时间结束时间
        boolean enableValidateTime = null == checkNeedParamMap.get("enableValidateTime") ? PermCommonUtil.isEnableValidateTime() :
                (boolean) checkNeedParamMap.get("enableValidateTime");
        // With time validation on, checkValidateTime may return several messages, each recorded
        // separately. With it off, the bean's times are cleared so they are not saved.
        if (enableValidateTime) {
            Date startTime = willSaveBean.getStartTime();
            Date endTime = willSaveBean.getEndTime();
            List<String> list = PermCommonUtil.checkValidateTime(startTime, endTime, checkNeedParamMap);
            if (null != list && !list.isEmpty()) {
                for (String dataValidStr : list) {
                    wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, dataValidStr);
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
            }
        } else {
            willSaveBean.setStartTime(null);
            willSaveBean.setEndTime(null);
        }
        // 分配组织及下级
        Boolean includeSub = willSaveBean.getIncludeSub();
        // A null includeSub means the import cell did not give a yes or no value.
        if (null == includeSub) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    ResManager.loadKDString("分配组织及下级不正确，应为是或否。", "UserRoleService_17",
                            SYSTEM_TYPE, new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // Only a row that passed every check is added to passedMap under its line number.
        if (checkResult) {
            passedMap.put(lineNum, willSaveBean);
        }
        return checkResult;
    }

    @Override
    public PermResult save(PermOperationReq req) {
        // The generic operation runs only when entities are present; the extension hook always
        // runs.
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        DynamicObject[] dataEntities = req.getDataEntities();
        OperateOption option = req.getOption();
        if (null != dataEntities && dataEntities.length > 0) {
            OperationServiceHelper.executeOperate(operationKey,
                    entityNumber, dataEntities, option);
        }
        super.saveExt(req);
        return PermResult.ok();
    }

    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri) {
        try {
            // The request must be a UserComRoleAfterSaveReq. Saved rows are reloaded by id and
            // treated as additions for the license, cache and workbench follow-up and for the log.
            UserComRoleAfterSaveReq req = (UserComRoleAfterSaveReq) reqOri;
            Set<String> userRoleIdSet = req.getMainIdSet();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                    userRoleIdSet.toArray(userRoleIdSet.toArray(new String[(userRoleIdSet.size())]))
                    , EntityMetadataCache.getDataEntityType("perm_userrole_multype"));
            // When nothing loads, the method returns at once and the extension hook is not called.
            if (null == dynamicObjects || Objects.equals(0, dynamicObjects.length)) {
                return PermResult.ok();
            }
            Map<String, Set<Long>> addRoleIdUserIdsMap = new HashMap<>(8);
            Set<String> addRoleIds = new HashSet<>(8);
            List<DynamicObject> forInsertObjs = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject one : dynamicObjects) {
                String roleId = one.getString("role_id");
                Long userId = one.getLong("user_id");
                addRoleIdUserIdsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(userId);
                addRoleIds.add(roleId);
                forInsertObjs.add(one);
            }
            PermResult permResult = userRoleRelateChangeBusi(addRoleIdUserIdsMap, null, addRoleIds, null);
            // The follow-up's message seeds the log message builder; that builder is not returned.
            roleAssignUserDim2PermLog(forInsertObjs, null, null, reqOri.getPermLogReq(),
                    new StringBuilder(permResult.getMsg()));
            super.afterMainEntitySaveExt(req);
            return PermResult.ok();
        } catch (Exception e) {
            log.warn("UserRoleService.afterMainEntitySave error.", e);
            // Unlike the public assign methods, failures here are thrown as KDBizException, so the
            // surrounding operation fails.
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public PermCheckResp beforeDelCheck(PermCheckReq req) {
        // The interface's default delete check decides the result; the extension hook runs
        // afterwards.
        PermCheckResp permCheckResp = IPermExt.super.beforeDelCheck(req);
        super.beforeDelCheckExt(req);
        return permCheckResp;
    }

    @Override
    public PermResult del(PermOperationReq req) {
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        // A null id set becomes an empty array, so no delete operation runs, but the extension
        // hook still does.
        Object[] ids = (null == req.getMainIdSet()) ? new Object[0] : req.getMainIdSet().toArray();
        OperateOption option = req.getOption();
        if (null != ids && ids.length > 0) {
            OperationServiceHelper.executeOperate(operationKey,
                    entityNumber, ids, option);
        }
        super.delExt(req);
        return PermResult.ok();
    }

    @Override
    public PermResult afterDel(PermOperationReq reqOri) {
        try {
            // Deleted rows are rebuilt only from the UserRoleDim values carried in the request,
            // not from the database. includeSub becomes "1" or "0" in the log entry.
            UserComRoleAfterDelReq req = (UserComRoleAfterDelReq) reqOri;
            Map<String, UserRoleDim> delUserRoleDimMap = req.getDelUserRoleDimMap();
            if (!CollectionUtils.isEmpty(delUserRoleDimMap)) {
                List<PermUserRole> delList = new ArrayList<>(10);
                Map<String, Set<Long>> delRoleIdUserIdsMap = new HashMap<>(8);
                Set<String> delRoleIds = new HashSet<>(8);
                for (Entry<String, UserRoleDim> delUserRoleDim : delUserRoleDimMap.entrySet()) {
                    UserRoleDim value = delUserRoleDim.getValue();
                    if (null == value) {
                        continue;
                    }
                    delRoleIdUserIdsMap.computeIfAbsent(value.getRoleId(), k -> new HashSet<>(8)).add(value.getUserId());
                    delRoleIds.add(value.getRoleId());
                    delList.add(new PermUserRole(value.getId(), value.getDimId(), value.getUserId(),
                            value.getRoleId(), value.getIncludeSub() ? "1" : "0", value.getDimType(),
                            value.getStartTime(), value.getEndTime()));
                }
                // Deletions get no license call; only the cache clear and the workbench refresh
                // run for the removed roles.
                PermResult permResult = userRoleRelateChangeBusi(null, delRoleIdUserIdsMap, null, delRoleIds);
                roleAssignUserDim2PermLog(null, null, delList, reqOri.getPermLogReq(),
                        new StringBuilder(permResult.getMsg()));
            }
            super.afterDelExt(req);
            return PermResult.ok();
        } catch (Exception e) {
            log.warn("UserRoleService.afterDel error.", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 根据id、userId、userNumber、roleId、roleNumber、dimType、dimId、dimNum，构造用户角色详情的查询map
     *
     * @param req
     * @return key值：1-使用 userId|roleId|dimType|dimId 作为map的key 2-使用id，作为map的key
     * value值：UserRoleDim，包含业务信息用户、角色、行政维度类型+id
     */
    public static Map<String, UserRoleDim> getUserRoleDimMap(GetUserRoleDimReq req) {
        // Return type 1 keys entries by userId|roleId|dimType|dimId, type 2 by row id; any other
        // value runs the query but returns an empty map.
        Map<String, UserRoleDim> map = new HashMap<>(8);
        List<QFilter> filterList = getFilter(req);
        Integer returnType = req.getReturnType();
        // The DataSet is closed by try-with-resources even if row reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserRoleService.getUserRoleDimMap", "perm_userrole_multype",
                "id, role, role.number, user, user.number, itemclasstypefield, itemclass, includesuborg, starttime, endtime",
                filterList.toArray(new QFilter[filterList.size()]), "")) {
            StringBuilder sb = null;
            UserRoleDim one = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                one = new UserRoleDim();
                Long userId = row.getLong("user");
                String roleId = row.getString("role");
                String dimType = row.getString("itemclasstypefield");
                Long dimId = row.getLong("itemclass");
                one.setId(row.getString("id"));
                one.setUserId(userId);
                one.setRoleId(roleId);
                one.setDimType(dimType);
                one.setDimId(dimId);
                one.setIncludeSub(row.getBoolean("includesuborg"));
                one.setStartTime(row.getDate("starttime"));
                one.setEndTime(row.getDate("endtime"));
                // With key type 1, several rows for one combination collapse into a single entry,
                // and the last row read wins.
                if (Objects.equals(1, returnType)) {
                    sb = new StringBuilder().append(userId).append("|").append(roleId)
                            .append("|").append(dimType).append("|").append(dimId);
                    map.put(sb.toString(), one);
                } else if (Objects.equals(2, returnType)) {
                    map.put(row.getString("id"), one);
                }
            }
        }
        return map;
    }

    /**
     * 根据参数GetUserRoleDimReq，获取分配权限控制类型编码信息
     *
     * @param req
     * @return
     */
    public static Set<String> getDimTypeSet(GetUserRoleDimReq req) {
        // Returns the distinct dimension type codes found under the same filters as
        // getUserRoleDimMap.
        Set<String> result = new HashSet<>(8);
        List<QFilter> filterList = getFilter(req);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserRoleService.getDimTypeSet", "perm_userrole_multype",
                "itemclasstypefield", filterList.toArray(new QFilter[filterList.size()]), "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                result.add(row.getString("itemclasstypefield"));
            }
        }
        return result;
    }

    /**
     * GetUserRoleDimReq转换为QFilter列表
     *
     * @param req
     * @return QFilter列表
     */
    private static List<QFilter> getFilter(GetUserRoleDimReq req) {
        // A null request means no criteria. Each non-empty criterion adds one filter, and all
        // filters are passed together as one array.
        req = (null == req) ? new GetUserRoleDimReq() : req;
        List<QFilter> filterList = new ArrayList<>(10);
        Set<String> mainIdSet = req.getMainIdSet();
        if (!CollectionUtils.isEmpty(mainIdSet)) {
            filterList.add(new QFilter("id", "in", mainIdSet));
        }
        Set<Long> userIdSet = req.getUserIdSet();
        if (!CollectionUtils.isEmpty(userIdSet)) {
            filterList.add(new QFilter("user", "in", userIdSet));
        }
        Set<String> userNumberSet = req.getUserNumberSet();
        if (!CollectionUtils.isEmpty(userNumberSet)) {
            // User numbers are resolved to ids first. When none resolve, no user filter is added,
            // so this criterion does not narrow the query.
            Map<String, Set<User>> userMap = UserHelper.getUserMap(userNumberSet, "number");
            Set<Long> collect = userMap.values().stream().flatMap(x -> x.stream())
                    .map(User::getFid).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("user", "in", collect));
            }
        }
        Set<String> roleIdSet = req.getRoleIdSet();
        if (!CollectionUtils.isEmpty(roleIdSet)) {
            filterList.add(new QFilter("role", "in", roleIdSet));
        }
        Set<String> roleNumberSet = req.getRoleNumberSet();
        if (!CollectionUtils.isEmpty(roleNumberSet)) {
            // Role numbers resolve to role ids the same way; an unresolved set adds no filter.
            Map<String, Set<ComRole>> roleNumberComRoleMap =
                    PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleNumberSet, "number");
            Set<String> collect = roleNumberComRoleMap.values().stream()
                    .flatMap(x -> x.stream()).map(ComRole::getId).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("role", "in", collect));
            }
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (!CollectionUtils.isEmpty(dimTypeSet)) {
            filterList.add(new QFilter("itemclasstypefield", "in", dimTypeSet));
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (!CollectionUtils.isEmpty(dimIdSet)) {
            filterList.add(new QFilter("itemclass", "in", dimIdSet));
        }
        // Dimension numbers resolve per type to dimension ids. Types and ids go into two separate
        // IN filters rather than paired type-and-id conditions.
        Map<String, Set<String>> dimTypeDimNumSetMap = req.getDimTypeDimNumSetMap();
        if (null != dimTypeDimNumSetMap && !dimTypeDimNumSetMap.isEmpty()) {
            Set<String> innerDimTypeSet = new HashSet<>(8);
            Set<Long> innerDimIdSet = new HashSet<>(8);
            for (Entry<String, Set<String>> dimTypeDimNumSet : dimTypeDimNumSetMap.entrySet()) {
                String dimType = dimTypeDimNumSet.getKey();
                Set<String> dimNumberSet = dimTypeDimNumSet.getValue();
                if (StringUtils.isEmpty(dimType) || CollectionUtils.isEmpty(dimNumberSet)) {
                    continue;
                }
                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(dimNumberSet, "number", dimType);
                Set<Long> collect = dimNumDimSetMap.values().stream().flatMap(x -> x.stream())
                        .map(Dim::getDimId).collect(Collectors.toSet());
                innerDimTypeSet.add(dimType);
                innerDimIdSet.addAll(collect);
            }
            if (!CollectionUtils.isEmpty(innerDimTypeSet)) {
                filterList.add(new QFilter("itemclasstypefield", "in", innerDimTypeSet));
            }
            if (!CollectionUtils.isEmpty(innerDimIdSet)) {
                filterList.add(new QFilter("itemclass", "in", innerDimIdSet));
            }
        }
        return filterList;
    }

    /**
     * 由roleId集合，访问数据库获取用户ID集合（能解析的）
     *
     * @param roleIdSet 通用角色ID集合
     * @return 用户ID集合
     */
    public static Set<Long> getUserIds(Set<String> roleIdSet) {
        // An empty or null role set returns an empty set without querying.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashSet<>(0);
        }
        Set<Long> result = new HashSet<>(8);
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // Role ids are split into batches from getBatchCount and averageAssign with CONST_200, one
        // query per batch, to keep each IN list bounded.
        int batchNum = SqlUtil.getBatchCount(PermHelperConst.CONST_200, roleIdSet.size());
        List<List<String>> lists = ListUtil.averageAssign(new ArrayList<>(roleIdSet), batchNum);
        for (List<String> avg : lists) {
            GetUserRoleDimReq req = PermBuilder.of(GetUserRoleDimReq::new)
                    .with(GetUserRoleDimReq::setRoleIdSet, new HashSet<>(avg)).build();
            List<QFilter> filterList = UserRoleService.getFilter(req);
            // Start and end times are selected only when validity checking is on, since they are
            // read only then.
            String selectFields = enableValidateTime ? "user, starttime, endtime" : "user";
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserRoleService.getUidByRoleId", "perm_userrole_multype",
                    selectFields, filterList.toArray(new QFilter[filterList.size()]), "")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Rows whose validity window excludes the current moment are skipped. Null
                    // timestamps pass through as null bounds to isInValidateTime.
                    if (enableValidateTime) {
                        Date startTime = (null == row.getTimestamp("starttime"))
                                ? null : new Date(row.getTimestamp("starttime").getTime());
                        Date endTime = (null == row.getTimestamp("endtime"))
                                ? null : new Date(row.getTimestamp("endtime").getTime());
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }
                    result.add(row.getLong("user"));
                }
            }
        }
        return result;
    }

}
