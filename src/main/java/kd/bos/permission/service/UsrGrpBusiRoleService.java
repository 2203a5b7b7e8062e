/*
 * Manages the links between user groups and business roles as a permission extension. It queries
 * link rows, checks import rows before saving, runs the platform save and delete operations, and
 * does follow-up work once those operations finish. Import checking runs beforeSaveCheck, then
 * doBeforeSaveCheck, then importCommonCheck, which sorts each row into passed or failed maps keyed
 * by line number. After a save or delete, the affected role and group ids are grouped by role and
 * passed to usrGrpBusiRoleRelateChangeBusi, which adds license groups, clears permission caches
 * and cancels form display. usrGrpBusiRole2PermLog then writes one permission log entry. Each
 * public hook ends by calling the matching Ext method inherited from CommonService.
 */
package kd.bos.permission.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.imp.UsrGrpBusiRoleImportBean;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UsrGrpBusiRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UsrGrpBusiRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.usrgrpbusirole.GetUsrGrpBusiRoleReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;
import kd.bos.permission.model.perm.usrgrpbusirole.UsrGrpBusiRole;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description：用户组业务角色关系实现类
 */
public class UsrGrpBusiRoleService extends CommonService implements IPermExt {
    /**
     * One logger is shared by the static and instance methods. Failures are logged at warn level
     * before they are rethrown, returned as a fail result or appended to a message.
     */
    private static final Log log = LogFactory.getLog(UsrGrpBusiRoleService.class);

    /**
     * 查询用户组业务角色关系
     * @param req 参数
     * @return
     */
    public static Map<String, UsrGrpBusiRole> getUsrGrpBusiRoleMap(GetUsrGrpBusiRoleReq req) {
        // The key depends on the return type: 1 gives "groupId|roleId" (group 100 and role 200
        // give "100|200") and 2 gives the row id. Any other value, including null, still runs the
        // query but leaves the map empty. Rows with the same key overwrite each other.
        Map<String, UsrGrpBusiRole> map = new HashMap<>(8);
        // When every set in the request is empty, no filter is added to the query.
        List<QFilter> filterList = getFilter(req);
        Integer returnType = req.getReturnType();
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UsrGrpBusiRoleService.getUsrGrpBusiRoleMap", "perm_usrgrpbusirole", "id, bizrole, usergroup", filterList.toArray(new QFilter[filterList.size()]), "")) {
            StringBuilder sb = null;
            UsrGrpBusiRole one = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                one = new UsrGrpBusiRole();
                String bizroleId = row.getString("bizrole");
                Long usrgrpId = row.getLong("usergroup");
                one.setId(row.getString("id"));
                one.setBusiRoleId(bizroleId);
                one.setUserGroupId(usrgrpId);
                // Objects.equals compares the boxed Integer without throwing when returnType is
                // null.
                if (Objects.equals(1, returnType)) {
                    sb = new StringBuilder();
                    sb.append(usrgrpId).append("|").append(bizroleId);
                    map.put(sb.toString(), one);
                } else if (Objects.equals(2, returnType)) {
                    map.put(row.getString("id"), one);
                }
            }
        }
        return map;
    }

    /**
     * getFilter
     * @param req req
     * @return
     */
    private static List<QFilter> getFilter(GetUsrGrpBusiRoleReq req) {
        // Each non-empty set in the request adds its own QFilter. Sets that are null or empty add
        // nothing.
        List<QFilter> filterList = new ArrayList<>(10);

        Set<String> mainIdSet = req.getMainIdSet();
        if (!CollectionUtils.isEmpty(mainIdSet)) {
            // Ids arrive as strings and are converted to Long, so a non-numeric id throws
            // NumberFormatException.
            filterList.add(new QFilter("id", "in", mainIdSet.stream().map(x -> Long.valueOf(x)).collect(Collectors.toSet())));
        }

        Set<Long> usrGrpIdSet = req.getUsrGrpIdSet();
        if (!CollectionUtils.isEmpty(usrGrpIdSet)) {
            filterList.add(new QFilter("usergroup", "in", usrGrpIdSet));
        }

        Set<String> usrGrpNumberSet = req.getUsrGrpNumberSet();
        if (!CollectionUtils.isEmpty(usrGrpNumberSet)) {
            // Group numbers are resolved to ids through UserGroupHelper. The usergroup filter is
            // added only when at least one number resolves, so numbers that all fail to resolve do
            // not narrow the query.
            Map<String, Set<UsrGrp>> usrGrpMap = UserGroupHelper.getUsrGrpMap(usrGrpNumberSet, "number");
            Set<Long> collect = usrGrpMap.values().stream().flatMap(x -> x.stream()).map(UsrGrp::getUserGroupId).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("usergroup", "in", collect));
            }
        }

        Set<String> busiRoleIdSet = req.getBusiRoleIdSet();
        if (!CollectionUtils.isEmpty(busiRoleIdSet)) {
            filterList.add(new QFilter("bizrole", "in", busiRoleIdSet.stream().map(x -> Long.valueOf(x)).collect(Collectors.toSet())));
        }

        Set<String> busiRoleNumberSet = req.getBusiRoleNumberSet();
        if (!CollectionUtils.isEmpty(busiRoleNumberSet)) {
            // Role numbers are resolved to ids in the same way, and the bizrole filter is added
            // only when at least one resolves.
            Map<String, Set<BusiRole>> roleNumberBusiRoleMap = PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(busiRoleNumberSet, "number");
            Set<Long> collect = roleNumberBusiRoleMap.values().stream().flatMap(x -> x.stream()).map(BusiRole::getId).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("bizrole", "in", collect));
            }
        }
        return filterList;
    }

    /********************************************** 重写 IPermExt 接口的方法 start **********************************************/

    /**
     * 保存前检查
     *
     * @param req 参数
     * @return 检查结果
     */
    @Override
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        // A null request and an empty bean list both return a not-passed response whose three maps
        // are empty.
        if (null == req) {
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }

        List<UsrGrpBusiRoleImportBean> needCheckBeanList = req.getNeedCheckBeanList();
        if (CollectionUtils.isEmpty(needCheckBeanList)) {
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        // The parameter map is replaced with an empty one because importCommonCheck calls get on
        // it for every row.
        if (null == checkNeedParamMap) {
            req.setCheckNeedParamMap(new HashMap<>(1));
        }

        // pass stays true only when every non-null bean passes its check.
        boolean pass = true;
        // 合格的数据。key: 行号
        Map<Integer, UsrGrpBusiRoleImportBean> passedMap = new HashMap<>(10);
        // 不合格的数据。key: 行号 ； value: 多个错误提示
        Map<Integer, List<String>> failedErrorMap = new LinkedHashMap<>(8);

        // 检查失败的数据，对应number的错误提示信息。 key: number
        Map<String, List<String>> numFailedErrorMap = new LinkedHashMap<>(8);

        // 是否fastFail
        boolean failFast = req.isFailFast();
        OperationTypeEnum operationTypeEnum = null;
        UsrGrpBusiRoleImportBean willSaveBean = null;
        EnumsImportType enumsImportType = req.getEnumsImportType();
        // Only the NEW import type is supported. Any other value, including null, throws
        // KDBizException before any bean is checked. Each bean is stamped with ADD, so the
        // operation-type check in importCommonCheck succeeds for these beans.
        if (EnumsImportType.NEW == enumsImportType) {
            operationTypeEnum = OperationTypeEnum.ADD;
            for (Iterator<UsrGrpBusiRoleImportBean> iterator = needCheckBeanList.iterator(); iterator.hasNext(); ) {
                willSaveBean = iterator.next();
                // Null entries are skipped and are counted neither as passed nor as failed.
                if (null == willSaveBean) {
                    continue;
                }
                willSaveBean.setOperationTypeEnum(operationTypeEnum);

                try {
                    // 功能方法 start
                    boolean oneSuccess = doBeforeSaveCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
                    // 功能方法 end
                    if (!oneSuccess && failFast) {
                        // With failFast, the first failing bean stops the loop, and the beans
                        // after it land in neither map. Without failFast, every bean is checked
                        // and pass ends false if any bean failed.
                        pass = false;
                        break;
                    } else if (!oneSuccess && !failFast) {
                        pass = false;
                    }
                } catch (Throwable throwable) {
                    // The throwable is logged and rethrown unchanged, so beforeSaveCheckExt is not
                    // reached.
                    log.warn(throwable);
                    throw throwable;
                }
            }
        } else {
            throw new KDBizException("unsurpport importType.");
        }
        // The extension hook runs only after every bean was checked without an exception.
        super.beforeSaveCheckExt(req);
        return new PermCheckResp(pass, passedMap, failedErrorMap, numFailedErrorMap);
    }

    /**
     * 保存前检查
     *
     * @param req            参数
     * @param willSaveBean   单个bean
     * @param passedMap      合格的数据。key: 行号
     * @param failedErrorMap 不合格的数据。key: 行号 ； value: 多个错误提示
     * @param numFailedErrorMap 检查失败的数据，对应number的错误提示信息。 key: number
     * @return true|false
     */
    private boolean doBeforeSaveCheck(PermBeforeSaveCheckReq req, UsrGrpBusiRoleImportBean willSaveBean, Map<Integer, UsrGrpBusiRoleImportBean> passedMap, Map<Integer, List<String>> failedErrorMap, Map<String, List<String>> numFailedErrorMap) {
        // The result of importCommonCheck is returned unchanged whether or not failFast is set.
        boolean checkResult = importCommonCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
        boolean failFast = req.isFailFast();
        if (failFast) {
            return checkResult;
        }

        return checkResult;
    }

    /**
     * 导入通用检查
     * @param req req
     * @param willSaveBean willSaveBean
     * @param passedMap passedMap
     * @param failedErrorMap failedErrorMap
     * @param numFailedErrorMap numFailedErrorMap
     * @return true|false
     */
    private boolean importCommonCheck(PermBeforeSaveCheckReq req, UsrGrpBusiRoleImportBean willSaveBean, Map<Integer, UsrGrpBusiRoleImportBean> passedMap, Map<Integer, List<String>> failedErrorMap, Map<String, List<String>> numFailedErrorMap) {
        // 检查结果
        boolean checkResult = true;

        // 是否failFast。true: 有错误立即返回结果； false: 所有错误检测完毕后返回结果
        boolean failFast = req.isFailFast();
        // lineNum is the key into passedMap and failedErrorMap. Every failure is passed to
        // wrapFaildMsg together with this line number and the role number.
        int lineNum = willSaveBean.getLineNum();
        String busiRoleNum = willSaveBean.getBusiRoleNum();

        OperationTypeEnum operationTypeEnum = willSaveBean.getOperationTypeEnum();
        if (null == operationTypeEnum) {
            wrapFaildMsg(lineNum, busiRoleNum, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("非法的操作类型枚举。", "ComRoleService_31", "bos-mservice-permission"));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        // A caller can preload lookup maps under "busiRoleNumBusiRoleMap", "usrGrpNumMap" and
        // "usrGrpBusiRoleMap" so that rows do not query one at a time. When a key is missing, the
        // lookup is fetched for this row's number alone. The casts are unchecked, so a value of
        // the wrong type fails with ClassCastException.
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();

        // An empty role number skips this existence check and the duplicate check below.
        if (StringUtils.isNotEmpty(busiRoleNum)) {
            Map<String, Set<BusiRole>> busiRoleNumBusiRoleMap = null == checkNeedParamMap.get("busiRoleNumBusiRoleMap") ? PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(Sets.newHashSet(busiRoleNum), "number") : (Map<String, Set<BusiRole>>) checkNeedParamMap.get("busiRoleNumBusiRoleMap");
            Set<BusiRole> busiRoleSet = busiRoleNumBusiRoleMap.get(busiRoleNum);
            if (null == busiRoleSet || busiRoleSet.isEmpty()) {
                wrapFaildMsg(lineNum, busiRoleNum, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("业务角色编码“%1$s”不存在。", "BusiRoleService_19", "bos-mservice-permission"), busiRoleNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }
        String usrGrpNumber = willSaveBean.getUsrGrpNumber();
        // A blank number such as "  " fails here. Without failFast it is still looked up below and
        // is reported a second time as not existing.
        if (StringUtils.isEmpty(usrGrpNumber) || StringUtils.isEmpty(usrGrpNumber.trim())) {
            wrapFaildMsg(lineNum, busiRoleNum, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("用户组编码不能为空。", "UsrGrpRoleService_0", "bos-mservice-permission"));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        Set<UsrGrp> userGroups;
        Map<String, Set<UsrGrp>> usrGrpNumMap = null == checkNeedParamMap.get("usrGrpNumMap") ? UserGroupHelper.getUsrGrpMap(Sets.newHashSet(usrGrpNumber), "number") : (Map<String, Set<UsrGrp>>) checkNeedParamMap.get("usrGrpNumMap");
        // A null map becomes an empty set, so the check below reports the group as not existing.
        userGroups = null == usrGrpNumMap ? new HashSet<>(0) : usrGrpNumMap.get(usrGrpNumber);
        if (null == userGroups || userGroups.isEmpty()) {
            wrapFaildMsg(lineNum, busiRoleNum, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("用户组编码“%1$s”不存在。", "UsrGrpRoleService_1", "bos-mservice-permission"), usrGrpNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // 检查数据是否存在
        Map<String, UsrGrpBusiRole> usrGrpBusiRoleMap = null;
        // The existing links are looked up in "groupId|roleId" form, which is the key that the
        // containsKey check below builds.
        if (null == checkNeedParamMap.get("usrGrpBusiRoleMap")) {
            GetUsrGrpBusiRoleReq getUsrGrpBusiRoleReq = new GetUsrGrpBusiRoleReq(1, null, null, Sets.newHashSet(usrGrpNumber), null, Sets.newHashSet(busiRoleNum));
            usrGrpBusiRoleMap = UsrGrpBusiRoleService.getUsrGrpBusiRoleMap(getUsrGrpBusiRoleReq);
        } else {
            usrGrpBusiRoleMap = (Map<String, UsrGrpBusiRole>) checkNeedParamMap.get("usrGrpBusiRoleMap");
        }
        // Every pair of matching group and role is tested. One number can match several records,
        // so without failFast a row can collect the "already exists" message more than once. For
        // example, two matched groups that are both already linked to the role add the message
        // twice.
        if (StringUtils.isNotEmpty(usrGrpNumber) && StringUtils.isNotEmpty(busiRoleNum)) {
            Map<String, Set<BusiRole>> busiRoleNumBusiRoleMap = null == checkNeedParamMap.get("busiRoleNumBusiRoleMap") ? PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(Sets.newHashSet(busiRoleNum), "number") : (Map<String, Set<BusiRole>>) checkNeedParamMap.get("busiRoleNumBusiRoleMap");
            Set<BusiRole> busiRoles = busiRoleNumBusiRoleMap.get(busiRoleNum);
            if (!CollectionUtils.isEmpty(userGroups) && !CollectionUtils.isEmpty(busiRoles)) {
                for (UsrGrp ug : userGroups) {
                    for (BusiRole busiRole : busiRoles) {
                        if (usrGrpBusiRoleMap.containsKey(ug.getUserGroupId() + "|" + busiRole.getId())) {
                            wrapFaildMsg(lineNum, busiRoleNum, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("数据已存在。", "UserRoleService_18", "bos-mservice-permission"));
                            checkResult = false;
                            if (failFast) {//快速失败
                                return checkResult;
                            }
                        }
                    }
                }
            }
        }

        // 合格的数据
        if (checkResult) {
            // A row with any failure is left out of passedMap.
            passedMap.put(lineNum, willSaveBean);
        }
        return checkResult;
    }

    /**
     * 保存
     *
     * @param req 参数
     * @return 保存操作的结果
     */
    @Override
    public PermResult save(PermOperationReq req) {
        // The operation named by the operation key runs on the current form. When there are no
        // entities it is skipped, but saveExt still runs and ok is returned.
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        DynamicObject[] dataEntities = req.getDataEntities();
        OperateOption option = req.getOption();
        if (null != dataEntities && dataEntities.length > 0) {
            OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
        }
        super.saveExt(req);
        return PermResult.ok();
    }

    /**
     * 数据保存后处理事件
     * @param reqOri 参数
     * @return PermResult
     */
    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri) {
        try {
            // The request must be a UsrGrpBusiRoleAfterSaveReq. Any other type throws
            // ClassCastException, which the catch below turns into a KDBizException.
            UsrGrpBusiRoleAfterSaveReq req = (UsrGrpBusiRoleAfterSaveReq) reqOri;
            Set<String> userBizRoleIdSet = req.getMainIdSet();

            // The saved rows are read back by id to get the stored role, group and source
            // description. The ids must be numeric strings, and a null id set throws inside the
            // try.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("perm_usrgrpbusirole", "bizrole, usergroup, fromtypedesc", new QFilter("id", "in", userBizRoleIdSet.stream().map(x -> Long.valueOf(x)).collect(Collectors.toSet())).toArray());
            // When no rows are found, the method returns ok without the business step, the log or
            // afterMainEntitySaveExt.
            if (null == dynamicObjects || dynamicObjects.isEmpty()) {
                return PermResult.ok();
            }
            // 添加信息
            Map<String, Set<Long>> addBusiRoleIdUsrGrpIdsMap = new HashMap<>(8);
            Set<String> addBusiRoleIds = new HashSet<>(8);
            List<UsrGrpBusiRole> addList = new ArrayList<>(10);

            UsrGrpBusiRole usrGrpBusiRole = null;
            for (DynamicObject one : dynamicObjects) {
                if (null == one) {
                    continue;
                }
                String bizRoleId = one.getString("bizrole");
                Long usrGrpId = one.getLong("usergroup");

                usrGrpBusiRole = new UsrGrpBusiRole();
                usrGrpBusiRole.setUserGroupId(usrGrpId);
                usrGrpBusiRole.setBusiRoleId(bizRoleId);
                usrGrpBusiRole.setFromTypeDesc(one.getString("fromtypedesc"));
                // Group ids are collected per role id. Rows (role 5, group 10) and (role 5, group
                // 11) give {"5": {10, 11}}.
                addBusiRoleIdUsrGrpIdsMap.computeIfAbsent(bizRoleId, k -> new HashSet<>(8)).add(usrGrpId);
                addBusiRoleIds.add(bizRoleId);
                addList.add(usrGrpBusiRole);
            }

            // 业务处理
            PermResult permResult = usrGrpBusiRoleRelateChangeBusi(addBusiRoleIdUsrGrpIdsMap, null, addBusiRoleIds, null);

            // 权限日志记录
            usrGrpBusiRole2PermLog(addList, null, null, reqOri.getPermLogReq(), new StringBuilder(permResult.getMsg()));
            // 扩展动作
            super.afterMainEntitySaveExt(req);
        } catch (Exception e) {
            // Any exception, including one from the extension hook, is logged and rethrown as a
            // KDBizException that carries only the message. The business step returns a fail
            // result instead of throwing, and its message becomes the starting text of resultMsg
            // for the log step.
            log.warn("UsrGrpBusiRoleService.afterMainEntitySave error.", e);
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }

    /**
     * 删除业务检查
     *
     * @param req 要执行操作检查的参数
     * @return 检查结果
     */
    @Override
    public PermCheckResp beforeDelCheck(PermCheckReq req) {
        // The interface's default check result is returned unchanged; beforeDelCheckExt only runs
        // afterwards.
        PermCheckResp permCheckResp = IPermExt.super.beforeDelCheck(req);
        super.beforeDelCheckExt(req);
        return permCheckResp;
    }

    /**
     * 删除操作处理
     *
     * @param req 参数
     * @return 删除操作的结果
     */
    @Override
    public PermResult del(PermOperationReq req) {
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        // A null id set becomes an empty array, which skips the operation. delExt still runs and
        // ok is returned.
        Object[] ids = null == req.getMainIdSet() ? new Object[0] : req.getMainIdSet().toArray();
        OperateOption option = req.getOption();
        if (null != ids && ids.length > 0) {
            OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
        }
        super.delExt(req);
        return PermResult.ok();
    }

    /**
     * 删除成功后参数
     *
     * @param reqOri 参数
     * @return 后置处理结果
     */
    @Override
    public PermResult afterDel(PermOperationReq reqOri) {
        try {
            // The deleted links are read from the request's map rather than queried by id as
            // afterMainEntitySave does.
            UsrGrpBusiRoleAfterDelReq req = (UsrGrpBusiRoleAfterDelReq) reqOri;
            // 操作的数据
            Map<String, UsrGrpBusiRole> delUsrGrpBusiRoleMap = req.getDelUsrGrpBusiRoleMap();
            // An empty map skips the business step and the log, but afterDelExt still runs.
            if (!CollectionUtils.isEmpty(delUsrGrpBusiRoleMap)) {

                // 删除信息
                List<UsrGrpBusiRole> delList = new ArrayList<>(10);
                Map<String, Set<Long>> delBusiRoleIdUsrGrpIdsMap = new HashMap<>(8);
                Set<String> delBusiRoleIds = new HashSet<>(8);

                for (Map.Entry<String, UsrGrpBusiRole> delUsrGrpBusiRole : delUsrGrpBusiRoleMap.entrySet()) {
                    UsrGrpBusiRole value = delUsrGrpBusiRole.getValue();
                    if (null == value) {
                        continue;
                    }
                    // Group ids are grouped per role id in the same way as on the save path; null
                    // values are skipped.
                    delBusiRoleIdUsrGrpIdsMap.computeIfAbsent(value.getBusiRoleId(), k -> new HashSet<>(8)).add(value.getUserGroupId());
                    delBusiRoleIds.add(value.getBusiRoleId());
                    delList.add(value);
                }

                // 业务处理
                PermResult permResult = usrGrpBusiRoleRelateChangeBusi(null, delBusiRoleIdUsrGrpIdsMap, null, delBusiRoleIds);
                // 权限日志记录
                usrGrpBusiRole2PermLog(null, null, delList, reqOri.getPermLogReq(), new StringBuilder(permResult.getMsg()));
            }
            // 扩展动作
            super.afterDelExt(req);
        } catch (Exception e) {
            // Any exception is logged and rethrown as a KDBizException that carries only the
            // message.
            log.warn("UsrGrpBusiRoleService.afterDel error.", e);
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }
    /********************************************** 重写 IPermExt 接口的方法 end **********************************************/

    /********************************************** 业务方法 start **********************************************/

    /**
     * 用户组角色关系新增\删除 业务处理
     * @param addBusiRoleIdUsrGrpIdsMap addBusiRoleIdUsrGrpIdsMap
     * @param delBusiRoleIdUsrGrpIdsMap delBusiRoleIdUsrGrpIdsMap
     * @param addBusRoleIds addBusRoleIds
     * @param delBusiRoleIds delBusiRoleIds
     * @return
     */
    private static PermResult usrGrpBusiRoleRelateChangeBusi(Map<String, Set<Long>> addBusiRoleIdUsrGrpIdsMap, Map<String, Set<Long>> delBusiRoleIdUsrGrpIdsMap, Set<String> addBusRoleIds, Set<String> delBusiRoleIds) {
        try {
            // Null arguments are replaced with empty collections so that the loops and addAll
            // below work. A save passes null delete arguments, and a delete passes null add
            // arguments.
            addBusiRoleIdUsrGrpIdsMap = null == addBusiRoleIdUsrGrpIdsMap ? new HashMap<>(1) : addBusiRoleIdUsrGrpIdsMap;
            delBusiRoleIdUsrGrpIdsMap = null == delBusiRoleIdUsrGrpIdsMap ? new HashMap<>(1) : delBusiRoleIdUsrGrpIdsMap;

            addBusRoleIds = null == addBusRoleIds ? new HashSet<>(1) : addBusRoleIds;
            delBusiRoleIds = null == delBusiRoleIds ? new HashSet<>(1) : delBusiRoleIds;

            // User ids are fetched in one call for the group ids from both the add map and the
            // delete map.
            Set<Long> usrGrpIdSet = Stream.concat(addBusiRoleIdUsrGrpIdsMap.values().stream(), delBusiRoleIdUsrGrpIdsMap.values().stream())
                    .flatMap(Collection::stream).collect(Collectors.toSet());
            Map<Long, Set<Long>> grpIdUIdSetMap = UserGroupService.getGrpIdUIdSetMap(usrGrpIdSet);

            // 业务角色分配应用时，相匹配的用户新增应用

            // 获取业务角色与应用、实体信息
            Map<String, Map<String, List<String>>> busiRoleIdAppEntSetMap = PermBusiRoleHelper.getAppEntityByBizRole(addBusRoleIds, "id");
            // 处理用户组新增角色后，需要再某个应用下新增应用按
            for (Map.Entry<String, Set<Long>> addRoleIdUserIds : addBusiRoleIdUsrGrpIdsMap.entrySet()) {
                String busiRoleId = addRoleIdUserIds.getKey();
                if (StringUtils.isEmpty(busiRoleId)) {
                    continue;
                }
                Set<Long> userIds = addRoleIdUserIds.getValue().stream().map(grpIdUIdSetMap::get).filter(Objects::nonNull).flatMap(Set::stream).collect(Collectors.toSet());
                if (null == userIds || userIds.isEmpty()) {
                    continue;
                }
                // When the role has app-to-entity data, the matching users are added to license
                // groups for those apps and business objects.
                Map<String, List<String>> appEntityMap = busiRoleIdAppEntSetMap.get(busiRoleId);
                if (null != appEntityMap && !appEntityMap.isEmpty()) {
                    // 执行添加
                    LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(userIds), appEntityMap);
                }
            }

            // All permission caches are cleared whenever any input holds data, before form display
            // is cancelled below.
            if ((null != addBusiRoleIdUsrGrpIdsMap && !addBusiRoleIdUsrGrpIdsMap.isEmpty()) || (null != delBusiRoleIdUsrGrpIdsMap && !delBusiRoleIdUsrGrpIdsMap.isEmpty()) || (null != addBusRoleIds && !addBusRoleIds.isEmpty()) || (null != delBusiRoleIds && !delBusiRoleIds.isEmpty())) {
                CacheMrg.clearAllCache();
                CacheMrg.clearHasEnableOldAdmin();
            }
            // 业务角色下的用户id。key: 业务角色id value: 用户id
            Map<String, Set<Long>> allBizRoleIdUserIdsMap = new HashMap<>(8);
            // 业务角色下的用户id，添加角色涉及业务角色、用户
            for (Map.Entry<String, Set<Long>> one : addBusiRoleIdUsrGrpIdsMap.entrySet()) {
                // User ids are collected per role from the add map and then from the delete map.
                // computeIfAbsent merges a role that appears in both maps, and it gives every role
                // key a set, possibly empty.
                String busiRoleId = one.getKey();
                Set<Long> userIds = StringUtils.isEmpty(busiRoleId) ? new HashSet<>(0) : one.getValue().stream().map(grpIdUIdSetMap::get).filter(Objects::nonNull).flatMap(Set::stream).collect(Collectors.toSet());
                userIds = null == userIds ? new HashSet<>(0) : userIds;
                allBizRoleIdUserIdsMap.computeIfAbsent(busiRoleId, k -> new HashSet<>(8)).addAll(userIds);
            }
            // 业务角色下的用户id，删除的角色涉及业务角色、用户
            for (Map.Entry<String, Set<Long>> one : delBusiRoleIdUsrGrpIdsMap.entrySet()) {
                String busiRoleId = one.getKey();
                Set<Long> userIds = StringUtils.isEmpty(busiRoleId) ? new HashSet<>(0) : one.getValue().stream().map(grpIdUIdSetMap::get).filter(Objects::nonNull).flatMap(Set::stream).collect(Collectors.toSet());
                userIds = null == userIds ? new HashSet<>(0) : userIds;
                allBizRoleIdUserIdsMap.computeIfAbsent(busiRoleId, k -> new HashSet<>(8)).addAll(userIds);
            }

            // The current request's language is used when each common role's new data rule is
            // read.
            String langStr = RequestContext.get().getLang().toString();

            // 业务角色分配取消应用时，相匹配的用户取消应用

            // 获取所有涉及的业务角色下包含的普通角色的新数据权限策略中的应用与实体
            addBusRoleIds.addAll(delBusiRoleIds);

            // 业务角色与应用实体的集合。key: 业务角色 value: 应用|实体id
            Map<String, Set<String>> bizRoleIdAppEntitySetMap = new HashMap<>(8);
            // addBusRoleIds now also holds the delete role ids merged into it above, which changes
            // the set the caller passed in. The common roles are fetched for all of these role
            // ids.
            Map<String, Set<BusiRoleComRole>> comRoleSetMap = PermBusiRoleHelper.getComRoleSetMap(addBusRoleIds, "id");
            for (Map.Entry<String, Set<BusiRoleComRole>> comRoleSet : comRoleSetMap.entrySet()) {
                String busiRoleId = comRoleSet.getKey();
                Set<BusiRoleComRole> value = comRoleSet.getValue();
                if (null == value || value.isEmpty()) {
                    continue;
                }
                for (BusiRoleComRole busiRoleComRole : value) {
                    // Each common role's new data rule yields "appId|entity" strings. A null rule
                    // contributes nothing, and the set drops duplicates across common roles.
                    LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(busiRoleComRole.getComRoleId(), langStr);
                    Set<String> newDRAppEntitySet = null == newDataRule ? new HashSet<>(0) : newDataRule.getNewDRAppEntitySet();
                    bizRoleIdAppEntitySetMap.computeIfAbsent(busiRoleId, k -> new HashSet<>(8)).addAll(newDRAppEntitySet);
                }
            }

            // For each involved role, its strings are turned into single-entry maps and
            // cancelShowForm is called with that role's users. A role with no strings passes an
            // empty list.
            for (String bizRoleId : addBusRoleIds) {
                Set<String> appEntityAllSet = null == bizRoleIdAppEntitySetMap.get(bizRoleId) ? new HashSet<>(0) : bizRoleIdAppEntitySetMap.get(bizRoleId);
                // 访问后的结果形如：Arrays.asList({"appId": "entityNum"},...)
                List<Map<String, String>> appEntityAllList = appEntityAllSet.stream().map(x -> {
                    // The split happens at the first "|" only, so "app1|ent|x" gives {"app1":
                    // "ent|x"}. A string without "|" makes split[1] throw, and the catch below
                    // turns that into a fail result.
                    String[] split = x.split("\\|", 2);
                    Map<String, String> map = new HashMap<>(2);
                    map.put(split[0], split[1]);
                    return map;
                }).collect(Collectors.toList());
                Set<Long> userIdSet = allBizRoleIdUserIdsMap.get(bizRoleId);
                // 取消用户的表单显示
                PermCommonUtil.cancelShowForm(new ArrayList<>(userIdSet), appEntityAllList, false);
            }
            return PermResult.ok();
        } catch (Exception e) {
            // Failures are returned as a fail result with the message rather than thrown, so the
            // caller still goes on to logging. License additions and cache clearing that already
            // happened are not undone.
            log.warn("UsrGrpBusiRoleService.usrGrpBusiRoleRelateChangeBusi error.", e);
            return PermResult.fail(e.getMessage());
        }
    }
    /********************************************** 业务方法 end **********************************************/

    /**
     * 权限日志打印
     * @param permLogReq req
     */
    private static void usrGrpBusiRole2PermLog(List<UsrGrpBusiRole> addList, List<UsrGrpBusiRole> updateList, List<UsrGrpBusiRole> delList, PermLogReq permLogReq, StringBuilder resultMsg) {
        try {
            // When check throws, no log is written and the error text is appended to resultMsg in
            // the catch below.
            permLogReq.check(false);
            // The add, update and delete lists are serialized with Jackson and compressed with
            // StrUtil.compress. A null list is stored as an empty list.
            Map<String, Object> diffMap = new HashMap<>(4);
            diffMap.put("langStr", RequestContext.get().getLang().name());
            diffMap.put("add", null == addList ? new ArrayList<>(0) : addList);
            diffMap.put("update", null == updateList ? new ArrayList<>(0) : updateList);
            diffMap.put("del", null == delList ? new ArrayList<>(0) : delList);

            // 如果SDK没由传递 cloudId 和 appId，依旧进行查询
            String formNum = permLogReq.getFormIdentity();
            // When the request carries no app id, it is derived from the form number. When it
            // carries no cloud id, that is read from the app's metadata.
            String appId = StringUtils.isEmpty(permLogReq.getAppId()) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : permLogReq.getAppId();
            String cloudId = StringUtils.isEmpty(permLogReq.getCloudId()) ? AppHelper.getMetaAppInfo(appId).getCloudId() : permLogReq.getCloudId();

            Map<String, Object> map = new HashMap<>(20);
            // The caller's number is used when getPermNumberSelfGen is true. Otherwise a new log
            // number is generated.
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
            map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)));
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            // 操作时间
            map.put("oper_time", permLogReq.getOperTime());
            map.put("client_type", permLogReq.getClientType());
            map.put("client_ip", permLogReq.getClientIp());
            map.put("client_name", permLogReq.getClientType());
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // The single entry is wrapped as a PERM-type BDLogInfo and added through BDLogHelper.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            // Logging errors never propagate; the error text is appended, with line separators, to
            // the resultMsg the caller supplied.
            log.warn("UsrGrpBusiRoleService.usrGrpBusiRole2PermLog error.", e);
            String lineSep = System.getProperty("line.separator");
            resultMsg.append("UsrGrpBusiRoleService.usrGrpBusiRole2PermLog error.").append(lineSep).append(e.getMessage()).append(lineSep);
        }
    }

}
