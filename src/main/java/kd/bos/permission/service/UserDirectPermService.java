/*
 * Reads, validates, copies, saves and deletes the permissions assigned directly to users. The read
 * methods check the caller's admin scope, then turn pipe-joined strings from DirectAuthorizeHelper
 * into response models. beforeSaveCheck checks import rows one at a time through
 * importCommonCheck, which uses lookups the caller may pre-load into checkNeedParamMap and
 * otherwise queries just that row. save and del run platform operations on perm_userpermdetail.
 * afterMainEntitySave and afterDel then build per-user change lists, clear caches, cancel warning
 * display and write logs; afterDel first deletes field rights, field schemes and data rules whose
 * combination has no function row left. The static helpers all build their perm_userpermdetail
 * filters through getFilter, and the class holds no state except its logger.
 */
package kd.bos.permission.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.api.group.Query;
import kd.bos.permission.api.group.Update;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.EnumsYesNo;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.App;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.DimNewDrPerm;
import kd.bos.permission.model.perm.DimNewDrPrPerm;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.UserFieldPerm;
import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.permission.model.perm.UserFuncPerm;
import kd.bos.permission.model.perm.imp.UserDirectPermImportBean;
import kd.bos.permission.model.perm.req.DimFuncPermReq;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.permission.model.perm.req.UserPermCopyReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserDirectPermAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectPermAfterSaveReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignPermReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;
import kd.bos.permission.model.perm.resp.GetUserAllPermResp;
import kd.bos.permission.model.perm.resp.GetUserFieldPermResp;
import kd.bos.permission.model.perm.resp.GetUserFuncPermResp;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.model.perm.user.UserDrDim;
import kd.bos.permission.model.perm.user.UserDrPrDim;
import kd.bos.permission.model.perm.user.UserFieldPermDim;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Implements the IPermExt hooks beforeSaveCheck, save, afterMainEntitySave, beforeDelCheck, del
 * and afterDel. Each hook calls the matching inherited Ext method only after its own work. So
 * whatever is attached there runs after the operation, the deletes, cache clearing and logging
 * have happened. The public query and copy methods are plain instance entry points, and
 * userDirectAssignPerm is a static entry point that drives the perm_userpermdetail save and delete
 * operations directly.
 */
public class UserDirectPermService extends CommonService implements IPermExt {

    /**
     * Shared by the instance and static methods. It is the only record of failures that
     * userFuncPermRelateChange2PermLog catches and drops, and of exceptions in the after-hooks
     * before they are rethrown.
     */
    private static final Log log = LogFactory.getLog(UserDirectPermService.class);

    /**
     * 查询用户功能权限，仅分配有效权限。
     */
    public GetUserFuncPermResp getUserFunctionPerm(UserDirectPermReq req) {
        // The inherited checkPerm call comes before validateReq. So it runs before the request's
        // fields are validated and before any admin-scope lookup, in this and the sibling query
        // methods.
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);

        // No validation groups are passed here, unlike getUserAllPerm, which passes Query.class.
        // The admin user-scope check inside validateReq still applies either way.
        this.validateReq(req);

        // main
        Map<String, Set<String>> userFunctionPerm = DirectAuthorizeHelper.getUserFunctionPerm(req);
        // The helper's keys are dimId|includeSub and its values are sets of
        // appId|entNum|permItemId strings. getProcessedData expands them into UserFuncPerm models
        // with app, entity and permission-item names attached.
        List<UserFuncPerm> userFuncPerm = getProcessedData(req, userFunctionPerm);
        return new GetUserFuncPermResp(userFuncPerm);
    }

    /**
     * 查询用户功能权限，仅查询无效权限。
     */
    public GetUserFuncPermResp getUserDisFunctionPerm(UserDirectPermReq req) {
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);

        this.validateReq(req);

        // main
        Map<String, Set<String>> userDisFunctionPerm = DirectAuthorizeHelper.getUserDisFunctionPerm(req);
        // Uses the same conversion as the valid-permission query. So valid and invalid function
        // permissions come back in the same shape, and getUserAllPerm can return both lists side
        // by side.
        List<UserFuncPerm> userDisFuncPerm = getProcessedData(req, userDisFunctionPerm);
        return new GetUserFuncPermResp(userDisFuncPerm);
    }

    /**
     * dimId|includeSub -> appId|entNum|permItemId 转换成用户功能权限集。
     */
    private List<UserFuncPerm> getProcessedData(UserDirectPermReq req, Map<String, Set<String>> data) {
        // The request's user id is written onto every UserFuncPerm produced. The data map itself
        // carries no user, only dimension keys and permission strings.
        Long userId = req.getUserId();
        List<UserFuncPerm> list;
        // A null or empty map returns an empty list. It does so without loading the app, entity
        // and permission-item name maps, so an empty result costs no lookups.
        if (CollectionUtils.isEmpty(data)) {
            list = new ArrayList<>(16);
        } else {
            list = new ArrayList<>(data.size());
            // appId->name
            Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
            // entNum->name
            Map<String, String> allEntityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
            // permItemId->pi
            Map<String, Map<String, String>> allPermItemInfoMap = PermItemHelper.getAllPermItemInfoMap();
            // Produces one UserFuncPerm per key. For example, key 123|1 becomes dimId 123 with
            // includeSub true. Any second part other than exactly 1, such as 0, gives false.
            for (Map.Entry<String, Set<String>> entry : data.entrySet()) {
                // dimId|includeSub -> appId|entNum|permItemId
                String[] dimInfo = entry.getKey().split("\\|");
                UserFuncPerm userFuncPerm = new UserFuncPerm();
                userFuncPerm.setUserId(userId);
                // Long.parseLong throws NumberFormatException if the first part is not numeric.
                // That exception aborts the whole query rather than skipping the entry.
                userFuncPerm.setDimId(Long.parseLong(dimInfo[0]));
                userFuncPerm.setIncludeSub(dimInfo[1].equals("1"));

                Set<String> value = entry.getValue();
                // The LinkedHashSet keeps the iteration order of the helper's value set in the
                // response. Duplicate removal follows PermItem's equals.
                Set<PermItem> funcPermSet = new LinkedHashSet<>(value.size());
                userFuncPerm.setFuncPermSet(funcPermSet);
                for (String perm : value) {
                    // appId|entNum|permItemId -> appName|entityName|permItemName|permItemNumber
                    String[] permInfo = perm.split("\\|");
                    String appId = permInfo[0];
                    String appName = allAppIdNameMap.get(appId);

                    String entityNum = permInfo[1];
                    String entityName = allEntityNameMap.get(entityNum);

                    String permItemId = permInfo[2];
                    // The name and number of the permission item come from that item's info map,
                    // under the keys name and number.
                    Map<String, String> permItemInfo = allPermItemInfoMap.get(permItemId);
                    String permItemName = permItemInfo.get("name");
                    String permItemNumber = permItemInfo.get("number");

                    PermItem permItem = new PermItem();
                    permItem.setAppId(appId);
                    permItem.setAppName(appName);
                    permItem.setEntityNumber(entityNum);
                    permItem.setEntityName(entityName);
                    permItem.setPermItemId(permItemId);
                    permItem.setPermItemName(permItemName);
                    permItem.setPermItemNumber(permItemNumber);
                    funcPermSet.add(permItem);
                }

                list.add(userFuncPerm);
            }
        }
        return list;
    }

    /**
     * 查询用户字段权限。
     */
    public GetUserFieldPermResp getUserFieldPerm(UserDirectPermReq req) {
        // Uses the same permission check and user-scope validation as the function-permission
        // queries, before reading the field permissions.
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);

        this.validateReq(req);

        Long userId = req.getUserId();

        // The nested shape is dimId|includeSub -> appId|entNum -> set of fieldName|mode strings.
        // The loops below walk it from the outside in.
        Map<String, Map<String, Set<String>>> userFieldPerms = DirectAuthorizeHelper.getUserFieldPerm(req);
        List<UserFieldPerm> list;
        // A null or empty result returns an empty response without loading the app and entity name
        // maps.
        if (CollectionUtils.isEmpty(userFieldPerms)) {
            list = new ArrayList<>(16);
        } else {
            list = new ArrayList<>(userFieldPerms.size());
            // appId->name
            Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
            // entNum->name
            Map<String, String> allEntityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
            for (Map.Entry<String, Map<String, Set<String>>> entry : userFieldPerms.entrySet()) {
                // dimId|includeSub -> { appId|entNum -> [fieldName|mode] }
                String[] dimInfo = entry.getKey().split("\\|");
                UserFieldPerm userFieldPerm = new UserFieldPerm();
                userFieldPerm.setUserId(userId);
                userFieldPerm.setDimId(Long.parseLong(dimInfo[0]));
                userFieldPerm.setIncludeSub(dimInfo[1].equals("1"));

                Map<String, Set<String>> appEntityMap = entry.getValue();
                // A HashSet gives no order to the returned field permissions, unlike the
                // LinkedHashSet used for function permissions.
                Set<FieldPerm> fieldPermSet = new HashSet<>(100);
                userFieldPerm.setFieldPermSet(fieldPermSet);
                for (Map.Entry<String, Set<String>> appEntity : appEntityMap.entrySet()) {
                    // appId|entNum -> [fieldName|mode]
                    String appKey = appEntity.getKey();
                    // For example, key a1|bd_material gives appId a1 and entity number
                    // bd_material. Both names come from the maps loaded above.
                    String[] appEntityInfo = appKey.split("\\|");
                    String appId = appEntityInfo[0];
                    String entityNum = appEntityInfo[1];
                    String appName = allAppIdNameMap.get(appId);
                    String entityName = allEntityNameMap.get(entityNum);

                    // entNum->fields
                    MainEntityType mainEntityType = null;
                    // The entity metadata lookup can throw for an entity number that no longer
                    // resolves. Such an entity is logged and skipped with continue, so its fields
                    // drop out of the result while other entities of the same dimension still
                    // appear.
                    try {
                        mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
                    } catch (Exception e) {
                        log.warn("UserDirectPermService.getUserFieldPerm getDataEntityType error, entityNum:{}", entityNum);
                        continue;
                    }

                    // parseProperty returns one map per field of the entity. Only field_id and
                    // field_name are kept, which gives an id-to-caption map used to fill
                    // fieldComment.
                    List<Map<String, String>> fieldNameInfo = new ChoiceFieldPageCustomQuery().parseProperty(mainEntityType);
                    Map<String, String> fieldNameMap = new HashMap<>(fieldNameInfo.size());
                    for (Map<String, String> fieldNameDetail : fieldNameInfo) {
                        fieldNameMap.put(fieldNameDetail.get("field_id"), fieldNameDetail.get("field_name"));
                    }

                    Set<String> fieldPermValue = appEntity.getValue();
                    for (String value : fieldPermValue) {
                        // fieldName|mode
                        String[] field = value.split("\\|");
                        String fieldName = field[0];
                        String mode = field[1];

                        String fieldComment = fieldNameMap.get(fieldName);
                        // Only mode 10 gets the forbid-view description. Every other mode,
                        // including values outside the expected ones, gets the forbid-edit
                        // description. The raw mode is still stored in controlMode.
                        String modeDesc = mode.equals("10")
                            ? ResManager.loadKDString("禁止查看", "UserDirectPermService_0", "bos-mservice-permission", new Object[0])
                            : ResManager.loadKDString("禁止编辑", "UserDirectPermService_1", "bos-mservice-permission", new Object[0]);

                        FieldPerm fieldPerm = new FieldPerm();
                        fieldPerm.setAppId(appId);
                        fieldPerm.setAppName(appName);
                        fieldPerm.setEntityNumber(entityNum);
                        fieldPerm.setEntityName(entityName);
                        fieldPerm.setFieldName(fieldName);
                        fieldPerm.setFieldComment(fieldComment);
                        fieldPerm.setControlMode(mode);
                        fieldPerm.setControlModeDesc(modeDesc);
                        fieldPermSet.add(fieldPerm);
                    }

                }

                // The UserFieldPerm is added even when every entity under it was skipped for
                // missing metadata. So a dimension can appear with an empty field set.
                list.add(userFieldPerm);
            }
        }
        return new GetUserFieldPermResp(list);
    }

    /**
     * 查询用户全部直接分配权限，数据规则部分返回空列表。
     */
    public GetUserAllPermResp getUserAllPerm(UserDirectPermReq req) {
        // Validates here with the Query group, then each sub-query below runs checkPerm and
        // validateReq again on the same request. The scope lookup therefore runs four times per
        // call.
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);

        this.validateReq(req, Query.class);

        GetUserFuncPermResp userFunctionPerm = getUserFunctionPerm(req);
        GetUserFuncPermResp userDisFunctionPerm = getUserDisFunctionPerm(req);
        GetUserFieldPermResp userFieldPerm = getUserFieldPerm(req);
        // The data-rule and property-rule parts are always empty lists. Only function,
        // disabled-function and field permissions are filled in the response.
        List<NewDrPerm> drPerms = new ArrayList<>(10);
        List<NewDrPrPerm> drPrPerms = new ArrayList<>(10);

        return new GetUserAllPermResp(userFunctionPerm.getFuncPerms(),
            userDisFunctionPerm.getFuncPerms(),
            userFieldPerm.getFieldPerms(),
            drPerms,
            drPrPerms);
    }

    /**
     * 将源用户的权限复制给目标用户。
     */
    public PermResult copyUserPerm(UserPermCopyReq req) {
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);

        // Uses the inherited validation with the Update group rather than validateReq. This
        // request names one source and several targets, so the scope check is done by hand below.
        super.commonValidate(req, Update.class);

        Long sourceUserId = req.getSourceUserId();
        List<Long> targetUserIds = req.getTargetUserIds();
        // The target list must hold 1 to 10 users. Null or empty fails, 10 passes and 11 fails
        // with the limit message.
        if (CollectionUtils.isEmpty(targetUserIds)) {
            throw new RuntimeException(ResManager.loadKDString("目标用户不能为空。", "UserDirectPermService_2", "bos-mservice-permission", new Object[0]));
        } else if (targetUserIds.size() > 10) {
            throw new RuntimeException(ResManager.loadKDString("目标用户数量不可超过10。", "UserDirectPermService_3", "bos-mservice-permission", new Object[0]));
        }

        // 校验管理范围。
        long currUserId = RequestContext.get().getCurrUserId();
        // The scope is resolved for the current user. If that scope covers all users, the source
        // and targets pass without any list checks.
        UserScopeResult result = ((AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null)).getAdminChargeUser(currUserId, false);
        if (!result.isAllUser()) {
            List<Long> changeUsers = result.getUserIDs();
            // A source outside the scope fails at once, before any target is examined.
            if (!changeUsers.contains(sourceUserId)) {
                throw new RuntimeException(ResManager.loadKDString("该用户不在您的人员管辖范围内。", "UserDirectPermService_4", "bos-mservice-permission", new Object[0]));
            } else {
                boolean includeTargetUser = true;
                List<String> userIds = new ArrayList<>(10);
                // Collects every out-of-scope target instead of stopping at the first, so one
                // message names them all. For example, targets 7 and 9 outside scope give the text
                // 7,9.
                for (Long targetUserId : targetUserIds) {
                    if (!changeUsers.contains(targetUserId)) {
                        includeTargetUser = false;
                        userIds.add(targetUserId + "");
                    }
                }
                if (!includeTargetUser) {
                    String idStr = String.join(",", userIds);
                    throw new RuntimeException(ResManager.loadKDString("目标用户“%s”不在您的管辖范围内。", "UserDirectPermService_5", "bos-mservice-permission", new Object[]{idStr}));
                }
            }
        }

        // At least one of the four copy flags must be set. With all four false the request fails
        // before DirectAuthorizeHelper.copyUserPerm is called.
        if (!req.copyUserPerm() && !req.copyDisFuncPerm() && !req.copyRole() && !req.copyBizRole()) {
            throw new RuntimeException(ResManager.loadKDString("请选择需要复制的权限。", "UserDirectPermService_6", "bos-mservice-permission", new Object[0]));
        }

        // main
        return DirectAuthorizeHelper.copyUserPerm(req);
    }

    /**
     * Shared by the read methods. It runs the inherited validation with the given groups, then
     * requires the request's user to be in the current administrator's user list. That requirement
     * is dropped when the scope covers all users.
     */
    private void validateReq(UserDirectPermReq req, Class<?>... groups) {
        // 参数校验。
        super.commonValidate(req, groups);

        // 校验管理范围。
        Long userId = req.getUserId();
        long currUserId = RequestContext.get().getCurrUserId();
        UserScopeResult result = ((AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null)).getAdminChargeUser(currUserId, false);
        if (!result.isAllUser() && !result.getUserIDs().contains(userId)) {
            throw new RuntimeException(ResManager.loadKDString("该用户不在您的人员管辖范围内。", "UserDirectPermService_4", "bos-mservice-permission", new Object[0]));
        }
    }


    /**
     * 导入校验
     */
    @Override
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        // 参数空检查
        if (null == req) {
            // A null request returns a failed response with empty maps instead of throwing. The
            // extension hook is not called in that case.
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }
        List<UserDirectPermImportBean> needCheckBeanList = req.getNeedCheckBeanList();
        // A null or empty bean list is also returned as a failure with nothing passed, again
        // without the extension hook.
        if (CollectionUtils.isEmpty(needCheckBeanList)) {
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        // Puts an empty map in place of a missing parameter map, so importCommonCheck can read it
        // without null checks. Every lookup then falls back to its own per-row query.
        if (null == checkNeedParamMap) {
            req.setCheckNeedParamMap(new HashMap<>(1));
        }

        // Stays true only if every checked row passes. One failure clears it in both fail-fast and
        // collect-all modes.
        boolean pass = true; // 默认校验通过。
        Map<Integer, UserDirectPermImportBean> passedMap = new HashMap<>(10); // 最后校验通过的item。

        // Insertion order is kept, so error messages come back in the order the rows were checked.
        // Keys are line numbers in one map and business numbers in the other.
        Map<Integer, List<String>> failedErrorMap = new LinkedHashMap<>(8); // 校验失败的item。
        Map<String, List<String>> numFailedErrorMap = new LinkedHashMap<>(8); // 校验失败的item number。
        // With fail-fast on, the first failing row stops the loop. It also stops the checks inside
        // that row at its first failing rule.
        boolean failFast = req.isFailFast(); // 校验失败就提前返回。

        // 按导入类型逐条校验
        OperationTypeEnum operationTypeEnum = null;
        EnumsImportType enumsImportType = req.getEnumsImportType();
        // Only NEW imports are checked. Any other import type, including null, throws
        // KDBizException before any row is looked at.
        if (EnumsImportType.NEW == enumsImportType) {
            operationTypeEnum = OperationTypeEnum.ADD;
            for (UserDirectPermImportBean willSaveBean : needCheckBeanList) {
                // 对象是空跳过
                if (null == willSaveBean) {
                    // A null bean is skipped and leaves no entry in either the passed or the
                    // failed maps.
                    continue;
                }
                // Sets every bean to ADD before checking. importCommonCheck rejects a bean whose
                // operation type is null, so this must come before the call.
                willSaveBean.setOperationTypeEnum(operationTypeEnum);
                try {
                    boolean oneSuccess = doBeforeSaveCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
                    // Three outcomes. A pass continues. A failure without fail-fast clears pass
                    // and continues. A failure with fail-fast clears pass and breaks, so later
                    // rows are neither passed nor failed.
                    if (oneSuccess || !failFast) {
                        if (!oneSuccess && !failFast) {
                            pass = false;
                        }
                    } else {
                        // oneSuccess == false && failFast == true。
                        pass = false;
                        break;
                    }
                } catch (Throwable throwable) {
                    // The exception is logged and rethrown. One row's exception aborts the whole
                    // check, and no response is built for the rows already checked.
                    log.warn(throwable);
                    throw throwable;
                }
            }
        } else {
            throw new KDBizException("unsurpport importType.");
        }

        PermCheckResp permCheckResp = new PermCheckResp(pass, passedMap, failedErrorMap, numFailedErrorMap);
        // The extension hook runs after the response is built and before it is returned.
        super.beforeSaveCheckExt(req);
        return permCheckResp;
    }

    private boolean doBeforeSaveCheck(PermBeforeSaveCheckReq req, UserDirectPermImportBean willSaveBean, Map<Integer, UserDirectPermImportBean> passedMap, Map<Integer, List<String>> failedErrorMap, Map<String, List<String>> numFailedErrorMap) {
        // 通用校验
        boolean checkResult = importCommonCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
        boolean failFast = req.isFailFast();
        if (failFast) {
            return checkResult;
        }

        return checkResult;
    }

    /**
     * 导入全局基础通用校验
     *
     * @param req              入参上下文
     * @param willSaveBean     待保存bean
     * @param passedMap        成功数据容器
     * @param failedErrorMap   失败数据容器
     * @param numFailedErrorMap 失败的bizObj编号数据容器
     * @return 当前校验是否通过，failFast的时候会根据此标记短路返回。
     */
    private boolean importCommonCheck(PermBeforeSaveCheckReq req, UserDirectPermImportBean willSaveBean, Map<Integer, UserDirectPermImportBean> passedMap, Map<Integer, List<String>> failedErrorMap, Map<String, List<String>> numFailedErrorMap) {
        // Every rule follows one pattern. It records a message through wrapFaildMsg under the line
        // number and business number, clears checkResult, and returns at once when failFast is
        // set. Otherwise it goes on, so one row can collect several messages.
        boolean checkResult = true;

        boolean failFast = req.isFailFast();
        // The line number is the key for passedMap and failedErrorMap. The bean's business number
        // is the key for the per-number error map.
        int lineNum = willSaveBean.getLineNum();
        String busiUniqueStr = willSaveBean.getNumber();

        // 操作类型
        OperationTypeEnum operationTypeEnum = willSaveBean.getOperationTypeEnum();
        // 操作类型枚举是null
        if (null == operationTypeEnum) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("非法的操作类型枚举。", "ComRoleService_31", "bos-mservice-permission", new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // 其他必要校验项通过入参提前准备检查。
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();

        // 获取当前用户id。
        long currUserId = RequestContext.get().getCurrUserId();

        // 校验用户工号
        String userNumber = willSaveBean.getUserNumber();
        // An all-blank user number is reported as empty. The existence lookup below still runs
        // with that same number.
        if (null == userNumber || StringUtils.isEmpty(userNumber.trim())) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("用户工号不能为空。", "UserRoleService_22", "bos-mservice-permission", new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // 校验数据存在性
        Map<String, Boolean> userNumExistMap = null == checkNeedParamMap.get("userNumExistMap") ?
                PermVerifyUtil.getExistMapByNum("bos_user", Sets.newHashSet(userNumber)) :
                (Map<String, Boolean>) checkNeedParamMap.get("userNumExistMap");
        // The existence map comes from the pre-loaded userNumExistMap when present; otherwise it
        // is queried for this one number. A missing key and a false value both count as not
        // existing.
        if (null == userNumExistMap.get(userNumber) || !userNumExistMap.get(userNumber)) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("工号“%1$s”不存在。", "UserRoleService_12", "bos-mservice-permission", new Object[0]),
                    userNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // 管理员是否可授权该用户。
        String dimType = willSaveBean.getDimType();
        GetHasPermUserResp hasPermUser = null;
        // Without a pre-loaded map, the admin's grantable users are queried for this dim type and
        // user number. With one, a null or empty map gives null, and the grantable-user check
        // below is skipped.
        if (null == checkNeedParamMap.get("dimTypeAdminHasPermUserMap")) {
            hasPermUser = PermCtrlTypeService.getAdminHasPermUser(new GetHasPermUserReq(dimType, currUserId, null, Sets.newHashSet(userNumber)));
        } else {
            Map<String, GetHasPermUserResp> dimTypeAdminHasPermUserMap = (Map<String, GetHasPermUserResp>) checkNeedParamMap.get("dimTypeAdminHasPermUserMap");
            hasPermUser = CollectionUtils.isEmpty(dimTypeAdminHasPermUserMap) ? null : dimTypeAdminHasPermUserMap.get(dimType);
        }
        // Checks only when the admin is not granted all users. A match needs a PermUser whose
        // number equals the row's user number exactly.
        if (null != hasPermUser && !hasPermUser.isHasAllUser()) {
            Set<PermUser> userSet = hasPermUser.getUserSet();
            PermUser permUser = userSet.stream().filter(x -> Objects.equals(userNumber, x.getUserNumber())).findFirst().orElse(null);
            if (null == permUser) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("工号“%1$s”不在当前管理员行政组织范围内或例外人员范围内。", "UserRoleService_13", "bos-mservice-permission", new Object[0]), userNumber));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }

        // 权限控制对象编码
        String dimNum = willSaveBean.getDimNum();
        // A blank control-object number is rejected here. The later existence and scope checks
        // still run with it when fail-fast is off.
        if (null == dimNum || StringUtils.isEmpty(dimNum.trim())) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("权限控制对象编码不能为空。", "UserRoleService_21", "bos-mservice-permission", new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        // 管理员可授权对象
        GetHasPermPermCtrlObjResp hasPermDimResult = null;
        // Pre-loaded granted-object responses are keyed by dim type. As with users, an empty
        // pre-loaded map leaves hasPermDimResult null, and that changes which scope check below
        // applies.
        if (null == checkNeedParamMap.get("dimTypeAdminHasPermPermCtrlObjMap")) {
            hasPermDimResult = PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimType, currUserId, null, Sets.newHashSet(dimNum)));
        } else {
            Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = (Map<String, GetHasPermPermCtrlObjResp>) checkNeedParamMap.get("dimTypeAdminHasPermPermCtrlObjMap");
            hasPermDimResult = CollectionUtils.isEmpty(dimTypeAdminHasPermPermCtrlObjMap) ? null : dimTypeAdminHasPermPermCtrlObjMap.get(dimType);
        }

        // 权限控制类型大类
        String dimTypeNumBig = willSaveBean.getDimTypeBig();
        // 校验权限控制类型大类
        if (StringUtils.isNotEmpty(dimTypeNumBig)) {
            // A non-empty big control type must exist in the big-type map. That map is pre-loaded
            // as bigPermCtrlTypeMap or built from IsoDimHelper with an all-null request. An empty
            // big type goes to the else branch and is reported as missing.
            Map<String, PermCtrlType> permCtrlTypeNumMap = null == checkNeedParamMap.get("bigPermCtrlTypeMap") ?
                    IsoDimHelper.getBigPermCtrlTypeMap(new PermCtrlTypeReq(null, null, null, null, null)) : (Map<String, PermCtrlType>) checkNeedParamMap.get("bigPermCtrlTypeMap");
            PermCtrlType bigPermCtrlType = permCtrlTypeNumMap.get(dimTypeNumBig);
            if (null == bigPermCtrlType) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限控制类型编码“%1$s”不存在。", "ComRoleService_41", "bos-mservice-permission", new Object[0]),
                        dimTypeNumBig));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        } else if (StringUtils.isEmpty(dimTypeNumBig)) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("权限控制类型不能为空。", "UserRoleService_20", "bos-mservice-permission", new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // 校验数据存在性
        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = null;
        // The fallback builds a one-entry map for just this row's dim type and number. It has the
        // same shape callers pre-load: dim type -> dim number -> exists.
        if (null == checkNeedParamMap.get("dimTypeDimNumExistMap")) {
            Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimType, Sets.newHashSet(dimNum));
            dimTypeDimNumExistMap = new HashMap<>(8);
            dimTypeDimNumExistMap.put(dimType, dimNumExistMap);
        } else {
            dimTypeDimNumExistMap = (Map<String, Map<String, Boolean>>) checkNeedParamMap.get("dimTypeDimNumExistMap");
        }

        // 对象编码存在性校验
        if (!CollectionUtils.isEmpty(dimTypeDimNumExistMap) && !CollectionUtils.isEmpty(dimTypeDimNumExistMap.get(dimType))) {
            // Existence is judged only when a non-empty inner map exists for the dim type. A
            // missing or empty inner map is caught by the next block instead, so at most one of
            // the two reports the number.
            Map<String, Boolean> dimNumExistMap = dimTypeDimNumExistMap.get(dimType);
            if (null == dimNumExistMap.get(dimNum) || !dimNumExistMap.get(dimNum)) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10", "bos-mservice-permission", new Object[0]), dimNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }

        // 对象编码存在性校验
        if (CollectionUtils.isEmpty(dimTypeDimNumExistMap) || CollectionUtils.isEmpty(dimTypeDimNumExistMap.get(dimType))) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10", "bos-mservice-permission", new Object[0]), dimNum));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // 校验权限控制对象管理员管辖范围
        if (null != hasPermDimResult && !hasPermDimResult.isHasAllDimPerm()) {
            // Applies only when the admin is limited to specific objects. The row's number must
            // then match the number of some Dim in the granted set.
            Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();
            Dim dim = hasPermDimSet.stream().filter(x -> Objects.equals(dimNum, x.getDimNumber())).findFirst().orElse(null);
            if (null == dim) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。", "UserRoleService_11", "bos-mservice-permission", new Object[0]), dimNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }
        // With an empty dim type and no granted-object response, the row counts as outside the
        // admin's scope. The same message as the set-membership check is used.
        if (StringUtils.isEmpty(dimType) && null == hasPermDimResult) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。", "UserRoleService_11", "bos-mservice-permission", new Object[0]), dimNum));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // 分配组织及下级
        Boolean includeSub = willSaveBean.getIncludeSub();
        // A null includeSub fails; true and false both pass. The value is later used when
        // duplicates are checked only through the dim, not the flag.
        if (null == includeSub) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("分配组织及下级不正确，应为是或否。", "UserRoleService_17", "bos-mservice-permission", new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // 校验权限应用
        String appNumber = willSaveBean.getAppNumber();
        // Each lookup below prefers its pre-loaded map from checkNeedParamMap and otherwise
        // queries only this row's value. The results are keyed by number, or by id for
        // permItemExistMap, and are judged further down.
        Map<String, Set<App>> appMap = null == checkNeedParamMap.get("appMap") ?
                AppHelper.getAppMap(Sets.newHashSet(appNumber), "number") :
                (Map<String, Set<App>>) checkNeedParamMap.get("appMap");

        // 校验业务对象
        String entityNumber = willSaveBean.getEntityNumber();
        Map<String, Set<Entity>> entMap = null == checkNeedParamMap.get("entMap") ?
                FormHelper.getEntMap(Sets.newHashSet(entityNumber), "number") :
                (Map<String, Set<Entity>>) checkNeedParamMap.get("entMap");

        // 校验权限项
        String permItemNumber = willSaveBean.getPermItemNumber();
        Map<String, Set<PermItem>> permItemMap = null == checkNeedParamMap.get("permItemMap") ?
                PermItemHelper.getPermItemMap(Sets.newHashSet(permItemNumber), "number") :
                (Map<String, Set<PermItem>>) checkNeedParamMap.get("permItemMap");

        // 校验权限项存在性
        String permItemId = willSaveBean.getPermItemId();
        Map<String, PermItem> permItemExistMap = null == checkNeedParamMap.get("permItemExistMap") ?
                PermItemHelper.getPermItemMap(Sets.newHashSet(permItemId)) :
                (Map<String, PermItem>) checkNeedParamMap.get("permItemExistMap");

        // 应用、业务对象、权限项的从属关系
        // PERM_IMPORT_DIMTYPE，默认 DIM_ORG
        Object perm_import_dimtypeObj = checkNeedParamMap.get("PERM_IMPORT_DIMTYPE");
        // When no dim type is supplied, the permission-item index is built for DIM_ORG. The
        // parameter value is converted with String.valueOf, so any object type is accepted.
        String perm_import_dimtype = null == perm_import_dimtypeObj ? "DIM_ORG" : String.valueOf(perm_import_dimtypeObj);
        Set<PermItem> plainPermItemSet = null;
        Map<String, Set<String>> appNumEntNumSetMap = null;
        Map<String, Set<String>> entNumPermItemNumSetMap = null;
        // Without a pre-loaded plainPermItemSet, the flat item list for that dim type is loaded
        // and indexed twice. With one, appNumEntNumSetMap and entNumPermItemNumSetMap are read
        // from the same parameter map and used without null checks. Callers must therefore supply
        // all three together.
        if (null == checkNeedParamMap.get("plainPermItemSet")) {
            GetPlainPermItemListReq getPlainPermItemListReq = new GetPlainPermItemListReq();
            getPlainPermItemListReq.setDimType(perm_import_dimtype);
            getPlainPermItemListReq.setReturnByField(true);
            getPlainPermItemListReq.setReturnFieldSet(Sets.newHashSet("appNumber", "entityNumber", "permItemNumber"));
            List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(getPlainPermItemListReq);
            plainPermItemSet = new HashSet<>(plainPermItemList);
            appNumEntNumSetMap = new HashMap<>(8);
            entNumPermItemNumSetMap = new HashMap<>(8);
            for (PermItem permItem : plainPermItemSet) {
                // For example, items (A, E1, P1) and (A, E2, P2) give A -> {E1, E2}, E1 -> {P1}
                // and E2 -> {P2}. These two maps drive the parent-child checks further down.
                appNumEntNumSetMap.computeIfAbsent(permItem.getAppNumber(), k -> new HashSet<>(8)).add(permItem.getEntityNumber());
                entNumPermItemNumSetMap.computeIfAbsent(permItem.getEntityNumber(), k -> new HashSet<>(8)).add(permItem.getPermItemNumber());
            }
        } else {
            plainPermItemSet = (Set<PermItem>) checkNeedParamMap.get("plainPermItemSet");
            appNumEntNumSetMap = (Map<String, Set<String>>) checkNeedParamMap.get("appNumEntNumSetMap");
            entNumPermItemNumSetMap = (Map<String, Set<String>>) checkNeedParamMap.get("entNumPermItemNumSetMap");
        }

        // 应用编码存在性校验
        if (null == appMap || null == appMap.get(appNumber) || appMap.get(appNumber).isEmpty()) {
            // The app is missing when its map is null, it has no entry, or the entry is empty. All
            // three cases give the same message.
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("应用编码“%1$s”不存在。", "ComRoleService_33", "bos-mservice-permission", new Object[0]), appNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        {
            // 应用信息
            AppInfo appInfo = null;
            // App info comes from the allAppInfo map when pre-loaded, otherwise from
            // AppMetadataCache. A null result also fails the admin-scope test just below.
            if (null == checkNeedParamMap.get("allAppInfo")) {
                appInfo = AppMetadataCache.getAppInfo(appNumber);
            } else {
                appInfo = ((Map<String, AppInfo>)checkNeedParamMap.get("allAppInfo")).get(appNumber);
            }

            // 应用编码在当前管理员管辖范围外
            Set<String> adminChargeAppSet = null == checkNeedParamMap.get("adminChargeAppSet") ?
                    new HashSet<>(AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), null))
                    : (Set<String>) checkNeedParamMap.get("adminChargeAppSet");
            // The admin's charged apps are compared by app id, not by number, so the number is
            // first resolved through AppInfo. An unknown app therefore fails both this check and
            // the existence check.
            if (null == appInfo || !adminChargeAppSet.contains(appInfo.getId())) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                        String.format(ResManager.loadKDString("应用编码“%1$s”不在当前用户的管理员分组的应用范围内。", "ComRoleService_49",
                                "bos-mservice-permission", new Object[0]), appNumber));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }

        }

        // 业务对象编码存在性校验
        if (null == entMap || null == entMap.get(entityNumber) || entMap.get(entityNumber).isEmpty()) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("业务对象编码“%1$s”不存在。", "ComRoleService_45", "bos-mservice-permission", new Object[0]), entityNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // 以表单为准
        // 一个业务对象只能配置为一个权限控制类型
        if (StringUtils.isNotEmpty(dimTypeNumBig)) {
            // Checked only when a big type was given, and the form's own control type wins. The
            // empty default means no constraint if the form gives no type.
            String formPermCtrlType = "";
            // 表单控制的权限控制类型
            if (null == checkNeedParamMap.get("formCtrlTypeMap")) {
                // Without a pre-loaded formCtrlTypeMap, the type is read from the entity's
                // PermissionControlType. It is used only when that type controls function, is not
                // an empty object and has a dimension; otherwise formPermCtrlType stays empty.
                PermissionControlType permissionControlType = FormHelper.getPermissionControlType(entityNumber);
                boolean controlFunction = permissionControlType.isControlFunction();
                boolean emptyObject = permissionControlType.isEmptyObject();
                String dimension = permissionControlType.getDimension();
                if (controlFunction && !emptyObject && StringUtils.isNotEmpty(dimension)) {
                    formPermCtrlType = dimension;
                }
            } else {
                Map<String, String> formCtrlTypeMap = (Map<String, String>) checkNeedParamMap.get("formCtrlTypeMap");
                formPermCtrlType = formCtrlTypeMap.get(entityNumber);
            }

            // DIM_NULL on the form also skips the comparison. For example, form type DIM_ORG with
            // row type DIM_X fails, and the message names the entity, both types and the expected
            // one; matching types pass.
            if (StringUtils.isNotEmpty(formPermCtrlType) && !Objects.equals("DIM_NULL", formPermCtrlType) && !Objects.equals(dimTypeNumBig, formPermCtrlType)) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("业务对象”%1$s“的权限控制类型”%2$s“不正确，正确的权限控制类型应该是”%3$s“。", "UserDirectPermService_7",
                                "bos-mservice-permission", new Object[0]),
                        entityNumber, dimTypeNumBig, formPermCtrlType));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }

        // 应用编码下面的业务对象编码
        Set<String> entNumSet = appNumEntNumSetMap.get(appNumber);
        // Membership is enforced only when the app appears in the index. An app with no plain
        // items at all is not rejected here.
        if (null != entNumSet && !entNumSet.contains(entityNumber)) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    String.format(ResManager.loadKDString("应用编码“%1$s”下无业务对象编码“%2$s”。", "ComRoleService_47", "bos-mservice-permission", new Object[0]), appNumber, entityNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // 权限项编码存在性校验
        if (StringUtils.isNotEmpty(permItemNumber) && (null == permItemMap || null == permItemMap.get(permItemNumber) || permItemMap.get(permItemNumber).isEmpty())) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限项编码“%1$s”不存在。", "ComRoleService_46", "bos-mservice-permission", new Object[0]), permItemNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // 业务对象编码下面的权限项编码
        Set<String> permItemSet = entNumPermItemNumSetMap.get(entityNumber);
        // An empty permission-item number skips both item checks, and so does an entity that is
        // absent from the index.
        if (StringUtils.isNotEmpty(permItemNumber) && null != permItemSet && !permItemSet.contains(permItemNumber)) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("业务对象编码“%1$s”下无权限项编码“%2$s”。", "ComRoleService_48", "bos-mservice-permission", new Object[0]), entityNumber, permItemNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // 权限项id存在性校验
        if (StringUtils.isNotEmpty(permItemId) && null == permItemExistMap.get(permItemId)) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限项id“%1$s”不存在。", "ComRoleService_59", "bos-mservice-permission", new Object[0]), permItemId));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // returnType 1 keys the result by user|app|entity|permItem|dimType|dimId, which matches
        // the key built in the duplicate check below. The fallback queries existing rows for just
        // this row's values, and getFilter turns the numbers into ids.
        Map<String, UserFuncDim> userFuncDimMap = null;
        if (null == checkNeedParamMap.get("userFuncDimMap")) {
            Map<String, Set<String>> dimTypeDimNumSetMap = new HashMap<>(8);
            dimTypeDimNumSetMap.put(dimType, Sets.newHashSet(dimNum));
            userFuncDimMap = getUserFuncDimMap(new GetUserFuncDimReq(1,
                    null, null,
                    Sets.newHashSet(userNumber), null,
                    Sets.newHashSet(appNumber),
                    Sets.newHashSet(entityNumber), null,
                    Sets.newHashSet(permItemNumber),
                    null, null,
                    dimTypeDimNumSetMap));
        } else {
            userFuncDimMap = (Map<String, UserFuncDim>) checkNeedParamMap.get("userFuncDimMap");
        }

        // Duplicate detection needs a non-empty user number. The user map is pre-loaded as
        // userNumMap or queried for this number only.
        if (StringUtils.isNotEmpty(userNumber)) {
            // 按工号加载用户，校验数据是否已存在。
            Map<String, Set<User>> userNumMap = null == checkNeedParamMap.get("userNumMap") ?
                    UserHelper.getUserMap(Sets.newHashSet(userNumber), "number") :
                    (Map<String, Set<User>>) checkNeedParamMap.get("userNumMap");
            Set<User> users = userNumMap.get(userNumber);
            Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = null;
            if (null == checkNeedParamMap.get("dimTypeDimNumDimMap")) {
                dimTypeDimNumDimMap = new HashMap<>(8);
                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(Sets.newHashSet(dimNum), "number", dimType);
                dimTypeDimNumDimMap.put(dimType, dimNumDimSetMap);
            } else {
                dimTypeDimNumDimMap = (Map<String, Map<String, Set<Dim>>>) checkNeedParamMap.get("dimTypeDimNumDimMap");
            }

            Map<String, Set<Dim>> dimNumDimMap = dimTypeDimNumDimMap.get(dimType);
            // A dim number with no matching Dim gives an empty id set. That disables the duplicate
            // check below for this row.
            Set<Dim> dims = null != dimNumDimMap && null != dimNumDimMap.get(dimNum) ? dimNumDimMap.get(dimNum) : new HashSet<>(0);
            Set<Long> dimIdSet = dims.stream().map(Dim::getDimId).collect(Collectors.toSet());
            // Every lookup must have resolved to at least one record. If the user, dim, app,
            // entity or permission item is missing, no duplicate keys are built and the earlier
            // messages already describe the problem.
            if (!CollectionUtils.isEmpty(users) && !CollectionUtils.isEmpty(dimIdSet)
                    && null != appMap && !appMap.isEmpty() && null != appMap.get(appNumber) && !appMap.get(appNumber).isEmpty()
                    && null != entMap && !entMap.isEmpty() && null != entMap.get(entityNumber) && !entMap.get(entityNumber).isEmpty()
                    && null != permItemMap && !permItemMap.isEmpty() && null != permItemMap.get(permItemNumber) && !permItemMap.get(permItemNumber).isEmpty()) {
                Set<App> apps = appMap.get(appNumber);
                Set<Entity> ents = entMap.get(entityNumber);
                Set<PermItem> permItems = permItemMap.get(permItemNumber);
                // The nested loops try every combination, because each number can resolve to
                // several records. For example, one user, one app, one entity, two items and one
                // dim id give two keys. Each hit adds a message, so with fail-fast off one row can
                // record several duplicates.
                for (User user : users) {
                    for (App app : apps) {
                        for (Entity ent : ents) {
                            for (PermItem permItem : permItems) {
                                for (Long dimId : dimIdSet) {
                                    // The key format must stay identical to the returnType 1 key
                                    // built in getUserFuncDimMap, or existing rows would never be
                                    // found.
                                    String key = user.getFid() + "|" + app.getAppId() + "|" + ent.getEntityNumber() + "|" + permItem.getPermItemId() + "|" + dimType + "|" + dimId;
                                    if (userFuncDimMap.containsKey(key)) {
                                        wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("数据已存在。", "UserRoleService_18", "bos-mservice-permission", new Object[0]));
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
            }
        }

        // Only a row with no failure at all goes into passedMap. A failing row appears only in the
        // error maps.
        if (checkResult) {
            passedMap.put(lineNum, willSaveBean); // 最后校验通过的item。
        }

        return checkResult;
    }

    /**
     * 查询用户功能权限暂存表
     */
    public static Map<String, UserFuncDim> getUserFuncDimMap(GetUserFuncDimReq req) {
        // Reads perm_userpermdetail with the filters from getFilter. returnType 1 keys each row by
        // user|app|entity|permItem|dimType|dimId, and returnType 2 keys it by row id. Any other
        // value reads the rows but returns an empty map.
        Map<String, UserFuncDim> map = new HashMap<>(8);

        // 构造过滤条件
        List<QFilter> filterList = getFilter(req);
        Integer returnType = req.getReturnType();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserDirectPermService.getUserFuncDimMap",
                "perm_userpermdetail",
                "id, user, bizapp, entitytype, permitem, dimtype, dimid, includesub",
                filterList.toArray(new QFilter[filterList.size()]),
                "")) {
            UserFuncDim one = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                one = new UserFuncDim();
                Long userId = row.getLong("user");
                String appId = row.getString("bizapp");
                String entNum = row.getString("entitytype");
                String permitemId = row.getString("permitem");
                String dimType = row.getString("dimtype");
                Long dimId = row.getLong("dimid");
                one.setId(row.getString("id"));
                one.setUserId(userId);
                one.setAppId(appId);
                one.setEntityNumber(entNum);
                one.setPermItemId(permitemId);
                one.setDimType(dimType);
                one.setDimId(dimId);
                one.setIncludeSub(row.getBoolean("includesub"));
                // 用户+应用+业务对象+权限项+权限控制类型+权限控制对象id
                if (Objects.equals(1, returnType)) {
                    StringBuilder sb = new StringBuilder().append(userId).append("|").append(appId).append("|")
                            .append(entNum).append("|").append(permitemId).append("|")
                            .append(dimType).append("|").append(dimId);
                    map.put(sb.toString(), one);
                } else if (Objects.equals(2, returnType)) {
                    map.put(row.getString("id"), one);
                }
            }
        }

        return map;
    }

    /**
     * 查询暂存表中符合条件数据的权限控制类型。
     */
    public static Set<String> getDimTypeSet(GetUserFuncDimReq req) {
        // Collects the distinct dimtype values of the rows matching the same filters.
        // userDirectAssignPerm_del calls it with only the main ids set, to learn which types the
        // rows being deleted use.
        Set<String> result = new HashSet<>(8);

        // 构造过滤条件
        List<QFilter> filterList = getFilter(req);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserDirectPermService.getDimTypeSet",
                "perm_userpermdetail",
                "dimtype",
                filterList.toArray(new QFilter[filterList.size()]),
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                result.add(row.getString("dimtype"));
            }
        }

        return result;
    }

    /**
     * 查询用户功能权限暂存表过滤条件构造。
     */
    private static List<QFilter> getFilter(GetUserFuncDimReq req) {
        // Adds one QFilter for each non-empty criterion and none for an empty one, so empty
        // criteria do not narrow the query. Number-based criteria are turned into ids first. If
        // none resolve, no filter is added for that criterion.
        List<QFilter> filterList = new ArrayList<>(10);
        // 主键
        Set<String> mainIdSet = req.getMainIdSet();
        if (!CollectionUtils.isEmpty(mainIdSet)) {
            filterList.add(new QFilter("id", "in", mainIdSet));
        }
        // 用户id
        Set<Long> userIdSet = req.getUserIdSet();
        if (!CollectionUtils.isEmpty(userIdSet)) {
            filterList.add(new QFilter("user", "in", userIdSet));
        }
        // 用户工号
        Set<String> userNumberSet = req.getUserNumberSet();
        if (!CollectionUtils.isEmpty(userNumberSet)) {
            // User ids and user numbers can both add a user in-filter. They become two separate
            // filters on the same column rather than one merged set.
            Map<String, Set<User>> userMap = UserHelper.getUserMap(userNumberSet, "number");
            Set<Long> collect = userMap.values().stream().flatMap(x -> x.stream()).map(User::getFid).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("user", "in", collect));
            }
        }
        // 应用id
        Set<String> appIdSet = req.getAppIdSet();
        if (!CollectionUtils.isEmpty(appIdSet)) {
            filterList.add(new QFilter("bizapp", "in", appIdSet));
        }
        // 应用编码
        Set<String> appNumSet = req.getAppNumSet();
        if (!CollectionUtils.isEmpty(appNumSet)) {
            Map<String, Set<App>> appMap = AppHelper.getAppMap(appNumSet, "number");
            Set<String> collect = appMap.values().stream().flatMap(x -> x.stream()).map(App::getAppId).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("bizapp", "in", collect));
            }
        }
        // 业务对象编码
        Set<String> entNumSet = req.getEntNumSet();
        if (!CollectionUtils.isEmpty(entNumSet)) {
            filterList.add(new QFilter("entitytype", "in", entNumSet));
        }
        // 权限项id
        Set<String> permItemIdSet = req.getPermItemIdSet();
        if (!CollectionUtils.isEmpty(permItemIdSet)) {
            filterList.add(new QFilter("permitem", "in", permItemIdSet));
        }
        // 权限项编码
        Set<String> permItemNumSet = req.getPermItemNumSet();
        if (!CollectionUtils.isEmpty(permItemNumSet)) {
            Map<String, Set<PermItem>> permItemMap = PermItemHelper.getPermItemMap(permItemNumSet, "number");
            Set<String> collect = permItemMap.values().stream().flatMap(x -> x.stream()).map(PermItem::getPermItemId).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("permitem", "in", collect));
            }
        }
        // 权限控制类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (!CollectionUtils.isEmpty(dimTypeSet)) {
            filterList.add(new QFilter("dimtype", "in", dimTypeSet));
        }
        // 权限控制对象id
        Set<Long> dimIdSet = req.getDimIdSet();
        if (!CollectionUtils.isEmpty(dimIdSet)) {
            filterList.add(new QFilter("dimid", "in", dimIdSet));
        }
        // 权限控制对象编码
        Map<String, Set<String>> dimTypeDimNumSetMap = req.getDimTypeDimNumSetMap();
        // Dim numbers only have meaning within their dim type, so each type's numbers are resolved
        // separately. The resolved types and ids are then pooled into one dimtype in-filter and
        // one dimid in-filter.
        if(null != dimTypeDimNumSetMap && !dimTypeDimNumSetMap.isEmpty()) {
            Set<String> innerDimTypeSet = new HashSet<>(8);
            Set<Long> innerDimIdSet = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> dimTypeDimNumSet : dimTypeDimNumSetMap.entrySet()) {
                String dimType = dimTypeDimNumSet.getKey();
                Set<String> dimNumberSet = dimTypeDimNumSet.getValue();
                // Entries with an empty type or an empty number set are skipped, so they add
                // neither a type nor ids to the pooled filters.
                if (StringUtils.isEmpty(dimType) || CollectionUtils.isEmpty(dimNumberSet)) {
                    continue;
                }
                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(dimNumberSet, "number", dimType);
                Set<Long> collect = dimNumDimSetMap.values().stream().flatMap(x -> x.stream()).map(Dim::getDimId).collect(Collectors.toSet());
                innerDimTypeSet.add(dimType);
                innerDimIdSet.addAll(collect);
            }
            if (!CollectionUtils.isEmpty(innerDimTypeSet)) {
                filterList.add(new QFilter("dimtype", "in", innerDimTypeSet));
            }
            if (!CollectionUtils.isEmpty(innerDimIdSet)) {
                filterList.add(new QFilter("dimid", "in", innerDimIdSet));
            }
        }
        return filterList;
    }

    /**
     * 表单用户功能权限暂存表保存。
     */
    @Override
    public PermResult save(PermOperationReq req) {
        // Runs the form's own operation key on the given entities with the caller's option. With
        // no entities only the extension hook runs. ok is returned whatever the operation reports.
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        DynamicObject[] dataEntities = req.getDataEntities();
        OperateOption option = req.getOption();

        // 保存暂存表临时数据。
        if (null != dataEntities && dataEntities.length > 0) {
            OperationServiceHelper.executeOperate(operationKey,
                    entityNumber,
                    dataEntities,
                    option);
        }
        super.saveExt(req);
        return PermResult.ok();
    }

    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri) {
        try {
            // Collects, as strings, the ids of every user found in any of the five add maps. Each
            // diff builder below produces one entry per id in this set.
            Set<String> userIdSet = new HashSet<>(8);

            // The hook expects the after-save request subtype. Any other type raises
            // ClassCastException, which the catch turns into KDBizException.
            UserDirectPermAfterSaveReq req = (UserDirectPermAfterSaveReq) reqOri;

            // 添加UF
            Map<Long, Set<UserFuncDim>> addUserUFDMap = req.getAddUserUFDMap();
            // Each map is keyed by user id. Only the keys matter here; the values are passed whole
            // to the diff builders below.
            if (null != addUserUFDMap && !addUserUFDMap.isEmpty()) {
                Set<String> addUserUFDUserIdSet = addUserUFDMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
                if (null != addUserUFDUserIdSet && !addUserUFDUserIdSet.isEmpty()) {
                    userIdSet.addAll(addUserUFDUserIdSet);
                }
            }

            // 添加UFPD
            Map<Long, Set<UserFieldPermDim>> addUFPDMap = req.getAddUFPDMap();
            if (null != addUFPDMap && !addUFPDMap.isEmpty()) {
                Set<String> addUFPDUserIdSet = addUFPDMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
                if (null != addUFPDUserIdSet && !addUFPDUserIdSet.isEmpty()) {
                    userIdSet.addAll(addUFPDUserIdSet);
                }
            }

            // 添加UFPS
            Map<Long, Set<UserFieldPermScheme>> addUFPSMap = req.getAddUFPSMap();
            if (null != addUFPSMap && !addUFPSMap.isEmpty()) {
                Set<String> addUFPSUserIdSet = addUFPSMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
                if (null != addUFPSUserIdSet && !addUFPSUserIdSet.isEmpty()) {
                    userIdSet.addAll(addUFPSUserIdSet);
                }
            }

            // 添加DR
            Map<Long, Set<UserDrDim>> addUDRMap = req.getAddUDRMap();
            if (null != addUDRMap && !addUDRMap.isEmpty()) {
                Set<String> addUDRUserIdSet = addUDRMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
                if (null != addUDRUserIdSet && !addUDRUserIdSet.isEmpty()) {
                    userIdSet.addAll(addUDRUserIdSet);
                }
            }

            // 添加DRPR
            Map<Long, Set<UserDrPrDim>> addUDRPRMap = req.getAddUDRPRMap();
            if (null != addUDRPRMap && !addUDRPRMap.isEmpty()) {
                Set<String> addUDRPRUserIdSet = addUDRPRMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
                if (null != addUDRPRUserIdSet && !addUDRPRUserIdSet.isEmpty()) {
                    userIdSet.addAll(addUDRPRUserIdSet);
                }
            }

            /**
             * 功能、字段、交叉权限类型
             */
            // UF
            Map<String, Map<String, Object>> diffDimFuncMap = getDiffDimFuncMap(addUserUFDMap, null, null, userIdSet);
            // UFPD
            Map<String, Map<String, Object>> diffDimFieldMap = getDiffDimFieldMap(addUFPDMap, null, null, userIdSet);
            // UFPS
            Map<String, Map<String, Object>> diffDimFpsMap = getDiffDimFpsMap(addUFPSMap, null, null, userIdSet);
            // DR
            Map<String, Map<String, Object>> diffDimDrMap = getDiffDimDrMap(addUDRMap, null, null, userIdSet);
            // DRPR
            Map<String, Map<String, Object>> diffDimDrPrMap = getDiffDimDrPrMap(addUDRPRMap, null, null, userIdSet);
            // Merges the data-rule and property-rule diffs per user under newDrMap and newDrPrMap.
            // Building the function diff above also registers license groups for the users whose
            // function permissions were added.
            Map<String, Map<String, Object>> userDiffDrAndPrMap = getUserDiffDrAndPrMap(diffDimDrMap, diffDimDrPrMap);

            // 清理缓存
            CacheMrg.clearAllCache();
            // 取消相关用户的预警展现
            PermCommonUtil.cancelShowForm(null == addUserUFDMap ? new ArrayList<>(0) : new ArrayList<>(addUserUFDMap.keySet()), null, false);
            // 功能、字段、交叉权限类型记录权限日志
            userFuncPermRelateChange2PermLog(diffDimFuncMap, diffDimFieldMap, diffDimFpsMap, userDiffDrAndPrMap, reqOri.getPermLogReq());

            // The extension runs after cache clearing, warning cancellation and logging. Any
            // exception in this method is logged and rethrown as KDBizException carrying only its
            // message.
            super.afterMainEntitySaveExt(req);
        } catch (Exception e) {
            log.warn("UserDirectPermService.afterMainEntitySave error.", e);
            throw new KDBizException(e.getMessage());
        }

        return PermResult.ok();
    }

    private Map<String, Map<String, Object>> getUserDiffDrAndPrMap(Map<String, Map<String, Object>> diffDimDrMap, Map<String, Map<String, Object>> diffDimDrPrMap) {
        // For example, a DR diff for users 1 and 2 and a DRPR diff for user 2 give 1 -> {newDrMap}
        // and 2 -> {newDrMap, newDrPrMap}. Both inputs must be non-null, since they are iterated
        // directly.
        Map<String, Map<String, Object>> result = new HashMap<>(8);
        for (Map.Entry<String, Map<String, Object>> one : diffDimDrMap.entrySet()) {
            String userId = one.getKey();
            Map<String, Object> value = one.getValue();
            result.computeIfAbsent(userId, k -> new HashMap<>(8)).put("newDrMap", value);
        }

        for (Map.Entry<String, Map<String, Object>> one : diffDimDrPrMap.entrySet()) {
            String userId = one.getKey();
            Map<String, Object> value = one.getValue();
            result.computeIfAbsent(userId, k -> new HashMap<>(8)).put("newDrPrMap", value);
        }
        return result;
    }

    /**
     * 删除前校验。
     *
     * @param req 校验参数。
     * @return 校验结果。
     */
    @Override
    public PermCheckResp beforeDelCheck(PermCheckReq req) {
        // 使用接口默认的删除前校验。
        PermCheckResp permCheckResp = IPermExt.super.beforeDelCheck(req);
        // The extension hook runs after IPermExt's default check. Its result does not replace the
        // returned response.
        super.beforeDelCheckExt(req);
        return permCheckResp;
    }

    @Override
    public PermResult del(PermOperationReq req) {
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        // A null main-id set becomes an empty array, so no operation runs and only the extension
        // hook is called. The ids are passed to the form's operation in set order.
        Object[] ids = null == req.getMainIdSet() ? (new Object[0] ) : req.getMainIdSet().toArray();
        OperateOption option = req.getOption();

        if (null != ids && ids.length > 0) {
            OperationServiceHelper.executeOperate(operationKey,
                    entityNumber,
                    ids,
                    option);
        }
        super.delExt(req);
        return PermResult.ok();
    }

    @Override
    public PermResult afterDel(PermOperationReq reqOri) {
        try {
            // The hook expects the after-delete request subtype. Any other type raises
            // ClassCastException, which the catch turns into KDBizException.
            UserDirectPermAfterDelReq req = (UserDirectPermAfterDelReq) reqOri;

            // 删除UF
            Map<Long, Set<UserFuncDim>> delUserUFDMap = req.getDelUserUFDMap();
            // Only function-permission deletions drive this hook. With none, it returns ok before
            // clearing caches, logging or calling the extension.
            if (null == delUserUFDMap || delUserUFDMap.isEmpty()) {
                return PermResult.ok();
            } else {
                // The ids are turned into strings because the diff and log maps are keyed by
                // string user id.
                Set<String> userIdSet = delUserUFDMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
                if(null == userIdSet || userIdSet.isEmpty()) {
                    return PermResult.ok();
                }

                // UF
                Map<String, Map<String, Object>> diffDimFuncMap = getDiffDimFuncMap(null, delUserUFDMap, null, userIdSet);

                // 要连带删除UFPD、DR、DRPR的用户id
                Set<Long> userIdLSet = new HashSet<>(8);
                // 要连带删除UFPD、DR、DRPR的应用id、业务对象编码、权限控制类型、权限控制对象id
                Set<String> appIdSet = new HashSet<>(8);
                Set<String> entNumSet = new HashSet<>(8);
                Set<String> dimTypeSet = new HashSet<>(8);
                Set<Long> dimIdSet = new HashSet<>(8);
                // 用户id|应用id|业务对象编码|权限控制类型|权限控制对象id
                Set<String> delUserAppEntDimSet = new HashSet<>(8);

                // Entries with a null or zero user key, or with an empty set, are skipped. Each
                // remaining row adds to the five filter sets and to a
                // user|app|entity|dimType|dimId key, for example 5|a1|E|DIM_ORG|7. The permission
                // item is not part of the key.
                for (Map.Entry<Long, Set<UserFuncDim>> delUserUFD : delUserUFDMap.entrySet()) {
                    Long uId = delUserUFD.getKey();
                    Set<UserFuncDim> value = delUserUFD.getValue();
                    if (null == uId || Objects.equals(0L, uId) || null == value || value.isEmpty()) {
                        continue;
                    }

                    for (UserFuncDim userFuncDim : value) {
                        Long userId = userFuncDim.getUserId();
                        String appId = userFuncDim.getAppId();
                        String entityNumber = userFuncDim.getEntityNumber();
                        String dimType = userFuncDim.getDimType();
                        Long dimId = userFuncDim.getDimId();

                        userIdLSet.add(userId);
                        appIdSet.add(appId);
                        entNumSet.add(entityNumber);
                        dimTypeSet.add(dimType);
                        dimIdSet.add(dimId);
                        delUserAppEntDimSet.add(userId + "|" + appId + "|" + entityNumber + "|" + dimType + "|" + dimId);
                    }
                }

                // 查询暂存表中仍存在的用户+应用+业务对象+权限控制类型+权限控制对象
                GetUserFuncDimReq build = PermBuilder.of(GetUserFuncDimReq::new)
                        .with(GetUserFuncDimReq::setUserIdSet, userIdLSet)
                        .with(GetUserFuncDimReq::setAppIdSet, appIdSet)
                        .with(GetUserFuncDimReq::setEntNumSet, entNumSet)
                        .with(GetUserFuncDimReq::setDimTypeSet, dimTypeSet)
                        .with(GetUserFuncDimReq::setDimIdSet, dimIdSet)
                        .build();
                // Queries the rows still present in perm_userpermdetail with the pooled sets. The
                // pooled in-filters can return combinations that were never deleted, but only
                // exact keys are subtracted below.
                Map<String, Boolean> userAppEntDimMap = getUserAppEntDimMap(build);
                // dbExist holds the combinations still granted by some remaining function row.
                // Subtracting it leaves combinations with no function permission left. For
                // example, deleting one of two items on 5|a1|E|DIM_ORG|7 keeps that key, and its
                // field and data rules survive.
                Set<String> dbExist = new HashSet<>(userAppEntDimMap.keySet());

                // 暂存表中已不存在的组合，才连带删除字段权限、数据规则
                Set<String> finalDelUserAppEntDimSet = ListUtil.removeAll(delUserAppEntDimSet, dbExist);

                // UFPD
                Map<String, Map<String, Object>> diffDimFieldMap = getDiffDimFieldMap(null, getDelUserUFPDMap(finalDelUserAppEntDimSet, userIdLSet, appIdSet, entNumSet, dimTypeSet, dimIdSet), null, userIdSet);

                // UFPS
                Map<String, Map<String, Object>> diffDimFpsMap = getDiffDimFpsMap(null, getDelUserFpsMap(finalDelUserAppEntDimSet, userIdLSet, appIdSet, entNumSet, dimTypeSet, dimIdSet), null, userIdSet);

                // DR
                Map<Long, Set<UserDrDim>> delUserDRMap = getDelUserDRMap(finalDelUserAppEntDimSet, userIdLSet, appIdSet, entNumSet, dimTypeSet, dimIdSet);
                // getDelUserDRMap both reads and deletes the matching user data rules before this
                // diff is built. The field, scheme and property-rule helpers do the same, so these
                // calls change the database and do not only compute log data.
                Map<String, Map<String, Object>> diffDimDrMap = getDiffDimDrMap(null, delUserDRMap, null, userIdSet);

                // DRPR
                Map<Long, Set<UserDrPrDim>> delUserDRPRMap = getDelUserDRPRMap(finalDelUserAppEntDimSet, userIdLSet, appIdSet, entNumSet, dimTypeSet, dimIdSet);
                Map<String, Map<String, Object>> diffDimDrPrMap = getDiffDimDrPrMap(null, delUserDRPRMap, null, userIdSet);

                // DR、DRPR
                Map<String, Map<String, Object>> userDiffDrAndPrMap = getUserDiffDrAndPrMap(diffDimDrMap, diffDimDrPrMap);

                // 清理缓存
                CacheMrg.clearAllCache();
                // The affected app/entity pairs come only from the deleted data rules and property
                // rules. Each pair becomes a one-entry map appId -> entityNumber for the warning
                // cancellation.
                List<Map<String, String>> influenceBizEntityInfo = getCancelShowFormDataRights(delUserDRMap, delUserDRPRMap);
                // 取消相关用户的预警展现，附带受影响的数据权限对象：appId -> entityNumber
                PermCommonUtil.cancelShowForm(new ArrayList<>(delUserUFDMap.keySet()), influenceBizEntityInfo, false);
                // 功能、字段、交叉权限类型记录权限日志
                userFuncPermRelateChange2PermLog(diffDimFuncMap, diffDimFieldMap, diffDimFpsMap, userDiffDrAndPrMap, reqOri.getPermLogReq());

                // The extension is reached only on the path where deletions were processed. The
                // early returns above skip it.
                super.afterDelExt(req);
            }
        } catch (Exception e) {
            log.warn("UserDirectPermService.afterDel error.", e);
            throw new KDBizException(e.getMessage());
        }

        return PermResult.ok();
    }

    private List<Map<String, String>> getCancelShowFormDataRights(Map<Long, Set<UserDrDim>> delUserDRMap, Map<Long, Set<UserDrPrDim>> delUserDRPRMap) {
        // A set of app|entity strings removes pairs repeated across the data-rule and
        // property-rule maps. For example, a1|E from both gives one map {a1=E}. Splitting back on
        // the pipe needs neither part to contain a pipe.
        Set<String> influenceEntity = new HashSet<>(100);
        if (!CollectionUtils.isEmpty(delUserDRMap)) {
            for (Map.Entry<Long, Set<UserDrDim>> one : delUserDRMap.entrySet()) {
                Set<UserDrDim> value = one.getValue();
                for (UserDrDim userDrDim : value) {
                    influenceEntity.add(userDrDim.getAppId() + "|" + userDrDim.getEntityNumber());
                }
            }
        }

        if (!CollectionUtils.isEmpty(delUserDRPRMap)) {
            for (Map.Entry<Long, Set<UserDrPrDim>> one : delUserDRPRMap.entrySet()) {
                Set<UserDrPrDim> value = one.getValue();
                for (UserDrPrDim userDrPrDim : value) {
                    influenceEntity.add(userDrPrDim.getAppId() + "|" + userDrPrDim.getEntityNumber());
                }
            }
        }

        List<Map<String, String>> influenceBizEntityInfo = new ArrayList<>(influenceEntity.size());
        for (String info : influenceEntity) {
            String[] infoArr = info.split("\\|");
            Map<String, String> infoMap = new HashMap<>(1);
            infoMap.put(infoArr[0], infoArr[1]);
            influenceBizEntityInfo.add(infoMap);
        }
        return influenceBizEntityInfo;
    }

    /**
     * Selects user property rules joined to existing data rules and narrows them with the pooled
     * sets. Only rows whose exact user|app|entity|dimType|dimId is in the final set are kept, and
     * those rows are deleted by fid. Returns user id -> removed rows, with the rule id kept as
     * preDataRuleId for the log.
     */
    private Map<Long, Set<UserDrPrDim>> getDelUserDRPRMap(Set<String> finalDelUserAppEntDimSet, Set<Long> userIdSet, Set<String> appIdSet, Set<String> entNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet) {
        if (null == finalDelUserAppEntDimSet || finalDelUserAppEntDimSet.isEmpty()) {
            return new HashMap<>(0);
        } else {
            Set<Long> delUserDrPrFidSet = new HashSet<>(8);
            Map<Long, Set<UserDrPrDim>> delUserDRPRMap = new HashMap<>(8);
            SqlBuilder sb = new SqlBuilder();
            sb.append("select a.fid, a.fuserid, a.fdataruleid, a.fappid, a.fentitynum, a.fpropkey, a.fpropentnum, a.fdimtype, a.fdimid, a.fisincludesub");
            sb.append(" from t_perm_userdatarule_prop a");
            sb.append(" inner join t_perm_datarule b on b.fid = a.fdataruleid");
            // The always-true 1=1 lets each optional condition below begin with and, whichever of
            // them are present.
            sb.append(" where 1=1 ");
            if (!CollectionUtils.isEmpty(userIdSet)) {
                sb.appendIn(" and a.fuserid ", userIdSet.toArray());
            }
            if (!CollectionUtils.isEmpty(appIdSet)) {
                sb.appendIn(" and a.fappid ", appIdSet.toArray());
            }
            if (!CollectionUtils.isEmpty(entNumSet)) {
                sb.appendIn(" and a.fentitynum ", entNumSet.toArray());
            }
            if (!CollectionUtils.isEmpty(dimTypeSet)) {
                sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
            }
            if (!CollectionUtils.isEmpty(dimIdSet)) {
                sb.appendIn(" and a.fdimid ", dimIdSet.toArray());
            }
            // The read goes through DBRoute.base, while the delete below goes through
            // DBRoute.basedata.
            DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    UserDrPrDim one = null;
                    while (rs.next()) {
                        Long fuserid = rs.getLong("fuserid");
                        String fappid = rs.getString("fappid");
                        String fentnum = rs.getString("fentitynum");
                        String fdimtype = rs.getString("fdimtype");
                        Long fdimid = rs.getLong("fdimid");
                        // This key must match the one afterDel builds,
                        // user|app|entity|dimType|dimId. The longs print the same way whether they
                        // were read from the result set or from the model.
                        if (finalDelUserAppEntDimSet.contains(fuserid + "|" + fappid + "|" + fentnum + "|" + fdimtype + "|" + fdimid)) {
                            one = new UserDrPrDim(fappid, fentnum, rs.getString("fpropkey"), rs.getString("fpropentnum"), 0L, fdimid, rs.getString("fisincludesub"),
                                    fdimtype, fuserid, "");
                            one.setPreDataRuleId(rs.getLong("fdataruleid"));
                            delUserDRPRMap.computeIfAbsent(fuserid, k -> new HashSet<>()).add(one);

                            delUserDrPrFidSet.add(rs.getLong("fid"));
                        }
                    }
                    return null;
                }
            });

            // The delete runs only after the result set is fully read, and only for matched fids.
            // An empty match set issues no statement.
            if(!CollectionUtils.isEmpty(delUserDrPrFidSet)) {
                List<Object[]> collect = delUserDrPrFidSet.stream().map(x -> new Object[]{x}).collect(Collectors.toList());
                DB.executeBatch(DBRoute.basedata, "delete from t_perm_userdatarule_prop where fid = ? ", collect);
            }

            return delUserDRPRMap;
        }
    }

    /**
     * Follows the same read, match and delete sequence as the property-rule helper, for
     * t_perm_userdatarule. Each removed row keeps its permission item id and data rule id for the
     * log.
     */
    private Map<Long, Set<UserDrDim>> getDelUserDRMap(Set<String> finalDelUserAppEntDimSet, Set<Long> userIdSet, Set<String> appIdSet, Set<String> entNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet) {
        if (null == finalDelUserAppEntDimSet || finalDelUserAppEntDimSet.isEmpty()) {
            return new HashMap<>(0);
        } else {
            Set<Long> delUserDrFidSet = new HashSet<>(8);
            Map<Long, Set<UserDrDim>> delUserDRMap = new HashMap<>(8);
            SqlBuilder sb = new SqlBuilder();
            sb.append("select a.fid, a.fuserid, a.fdataruleid, a.fappid, a.fentitynum, a.fpermitemid, a.fdimtype, a.fdimid, a.fisincludesub");
            sb.append(" from t_perm_userdatarule a");
            sb.append(" inner join t_perm_datarule b on b.fid = a.fdataruleid");
            sb.append(" where 1=1 ");
            if (!CollectionUtils.isEmpty(userIdSet)) {
                sb.appendIn(" and a.fuserid ", userIdSet.toArray());
            }
            if (!CollectionUtils.isEmpty(appIdSet)) {
                sb.appendIn(" and a.fappid ", appIdSet.toArray());
            }
            if (!CollectionUtils.isEmpty(entNumSet)) {
                sb.appendIn(" and a.fentitynum ", entNumSet.toArray());
            }
            if (!CollectionUtils.isEmpty(dimTypeSet)) {
                sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
            }
            if (!CollectionUtils.isEmpty(dimIdSet)) {
                sb.appendIn(" and a.fdimid ", dimIdSet.toArray());
            }
            DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    UserDrDim one = null;
                    while (rs.next()) {
                        Long fuserid = rs.getLong("fuserid");
                        String fappid = rs.getString("fappid");
                        String fentnum = rs.getString("fentitynum");
                        String fdimtype = rs.getString("fdimtype");
                        Long fdimid = rs.getLong("fdimid");
                        // Rows the pooled filters return but whose exact combination is still
                        // granted elsewhere fail this test, so they are neither logged nor
                        // deleted.
                        if (finalDelUserAppEntDimSet.contains(fuserid + "|" + fappid + "|" + fentnum + "|" + fdimtype + "|" + fdimid)) {
                            one = new UserDrDim(fappid, fentnum, rs.getString("fpermitemid"),
                                    0L, fdimid, rs.getString("fisincludesub"), fdimtype,
                                    fuserid, "");
                            one.setPreDataRuleId(rs.getLong("fdataruleid"));
                            delUserDRMap.computeIfAbsent(fuserid, k -> new HashSet<>()).add(one);

                            delUserDrFidSet.add(rs.getLong("fid"));
                        }
                    }
                    return null;
                }
            });

            if(!CollectionUtils.isEmpty(delUserDrFidSet)) {
                List<Object[]> collect = delUserDrFidSet.stream().map(x -> new Object[]{x}).collect(Collectors.toList());
                DB.executeBatch(DBRoute.basedata, "delete from t_perm_userdatarule where fid = ? ", collect);
            }

            return delUserDRMap;
        }
    }

    /**
     * Follows the same pattern for user field-permission schemes. The join with t_perm_fieldscheme
     * carries each scheme's sensitive flag into the log, and the entity column here is fentnum.
     */
    private Map<Long, Set<UserFieldPermScheme>> getDelUserFpsMap(Set<String> finalDelUserAppEntDimSet, Set<Long> userIdSet, Set<String> appIdSet, Set<String> entNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet) {
        if (null == finalDelUserAppEntDimSet || finalDelUserAppEntDimSet.isEmpty()) {
            return new HashMap<>(0);
        } else {
            Set<Long> delUserFieldSchemeFidSet = new HashSet<>(8);
            Map<Long, Set<UserFieldPermScheme>> delUserFpsMap = new HashMap<>(8);
            SqlBuilder sb = new SqlBuilder();
            sb.append("select a.fid, a.fuserid, a.ffieldpermschemeid, a.fappid, a.fentnum, a.fdimtype, a.fdimid, a.fincludesub, b.fsensitive");
            sb.append(" from t_perm_userfieldscheme a");
            sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid");
            sb.append(" where 1=1 ");
            if (!CollectionUtils.isEmpty(userIdSet)) {
                sb.appendIn(" and a.fuserid ", userIdSet.toArray());
            }
            if (!CollectionUtils.isEmpty(appIdSet)) {
                sb.appendIn(" and a.fappid ", appIdSet.toArray());
            }
            if (!CollectionUtils.isEmpty(entNumSet)) {
                sb.appendIn(" and a.fentnum ", entNumSet.toArray());
            }
            if (!CollectionUtils.isEmpty(dimTypeSet)) {
                sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
            }
            if (!CollectionUtils.isEmpty(dimIdSet)) {
                sb.appendIn(" and a.fdimid ", dimIdSet.toArray());
            }
            DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    UserFieldPermScheme one = null;
                    while (rs.next()) {
                        Long fuserid = rs.getLong("fuserid");
                        String fappid = rs.getString("fappid");
                        String fentnum = rs.getString("fentnum");
                        String fdimtype = rs.getString("fdimtype");
                        Long fdimid = rs.getLong("fdimid");
                        if (finalDelUserAppEntDimSet.contains(fuserid + "|" + fappid + "|" + fentnum + "|" + fdimtype + "|" + fdimid)) {
                            one = new UserFieldPermScheme();
                            one.setUserId(fuserid);
                            // The model's id holds the scheme id, not the fid of the user-scheme
                            // row. The fid is collected separately for the delete.
                            one.setId(rs.getLong("ffieldpermschemeid"));
                            one.setAppId(fappid);
                            one.setEntityNumber(fentnum);
                            one.setDimType(fdimtype);
                            one.setDimId(fdimid);
                            one.setIncludeSub(rs.getString("fincludesub"));
                            one.setSensitive(rs.getString("fsensitive"));
                            delUserFpsMap.computeIfAbsent(fuserid, k -> new HashSet<>()).add(one);

                            delUserFieldSchemeFidSet.add(rs.getLong("fid"));
                        }
                    }
                    return null;
                }
            });

            if(!CollectionUtils.isEmpty(delUserFieldSchemeFidSet)) {
                List<Object[]> collect = delUserFieldSchemeFidSet.stream().map(x -> new Object[]{x}).collect(Collectors.toList());
                DB.executeBatch(DBRoute.basedata, "delete from t_perm_userfieldscheme where fid = ? ", collect);
            }

            return delUserFpsMap;
        }
    }

    /**
     * Field permissions store the big control type while function rows use the small type, so the
     * type is converted both ways. permCtrlTypeBigMap turns small into big for the filter, and
     * permCtrlTypeMap turns each row's big type back into small before the key is built.
     */
    private Map<Long, Set<UserFieldPermDim>> getDelUserUFPDMap(Set<String> finalDelUserAppEntDimSet, Set<Long> userIdSet, Set<String> appIdSet, Set<String> entNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet) {
        if (null == finalDelUserAppEntDimSet || finalDelUserAppEntDimSet.isEmpty()) {
            return new HashMap<>(0);
        } else {
            Map<Long, Set<UserFieldPermDim>> delUserUFPDMap = new HashMap<>(8);
            SqlBuilder sb = new SqlBuilder();
            sb.append("select a.fid, a.fuserid, b.fbizappid, b.fentitytypeid, a.fdimtype, a.forgid, a.ffieldpermid, b.ffieldname, b.fcontrolmode, a.fisincludesuborg ");
            sb.append(" from t_perm_userfieldperm a ");
            sb.append(" inner join t_perm_fieldpermdetail b on b.fid = a.ffieldpermid");
            sb.append(" where 1=1 ");
            if (!CollectionUtils.isEmpty(userIdSet)) {
                sb.appendIn(" and a.fuserid ", userIdSet.toArray());
            }
            if (!CollectionUtils.isEmpty(appIdSet)) {
                sb.appendIn(" and b.fbizappid ", appIdSet.toArray());
            }
            if (!CollectionUtils.isEmpty(entNumSet)) {
                sb.appendIn(" and b.fentitytypeid ", entNumSet.toArray());
            }
            if (!CollectionUtils.isEmpty(dimTypeSet)) {
                Map<String, String> permCtrlTypeBigMap = IsoDimHelper.permCtrlTypeBigMap();
                // A small type with no big mapping becomes null in the filter set.
                Set<String> collect = dimTypeSet.stream().map(x -> permCtrlTypeBigMap.get(x)).collect(Collectors.toSet());
                sb.appendIn(" and a.fdimtype ", collect.toArray());
            }
            if (!CollectionUtils.isEmpty(dimIdSet)) {
                sb.appendIn(" and a.forgid ", dimIdSet.toArray());
            }
            Set<String> fieldPermIdSet = new HashSet<>(8);
            Set<String> userFieldPermFidSet = new HashSet<>(8);
            DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    // The big-to-small map is loaded once per query, inside the handler, before
                    // any row is read.
                    Map<String, String> permCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();

                    while (rs.next()) {
                        Long fuserid = rs.getLong("fuserid");
                        String fbizappid = rs.getString("fbizappid");
                        String fentitytypeid = rs.getString("fentitytypeid");
                        String fdimtype = rs.getString("fdimtype");
                        String dimTypeSmall = permCtrlTypeMap.get(fdimtype);
                        Long forgid = rs.getLong("forgid");
                        // A row whose big type has no small mapping produces null in the key and
                        // so never matches.
                        if (finalDelUserAppEntDimSet.contains(fuserid + "|" + fbizappid + "|" + fentitytypeid + "|" + dimTypeSmall + "|" + forgid)) {
                            userFieldPermFidSet.add(rs.getString("fid"));
                            fieldPermIdSet.add(rs.getString("ffieldpermid"));

                            UserFieldPermDim one = new UserFieldPermDim();
                            one.setUserId(fuserid);
                            one.setAppId(fbizappid);
                            one.setEntityNumber(fentitytypeid);
                            one.setDimType(dimTypeSmall);
                            one.setDimId(forgid);
                            one.setFieldName(rs.getString("ffieldname"));
                            one.setControlMode(rs.getString("fcontrolmode"));
                            String fisincludesuborg = rs.getString("fisincludesuborg");
                            // Only the string 1 means include sub; anything else, including null,
                            // is stored as false.
                            one.setIncludeSub(Objects.equals("1", fisincludesuborg) ? Boolean.TRUE : Boolean.FALSE);

                            delUserUFPDMap.computeIfAbsent(fuserid, k -> new HashSet<>(8)).add(one);
                        }
                    }
                    return null;
                }
            });

            // 删除用户字段权限、字段权限明细，并删除明细已不存在的字段权限。
            if (!CollectionUtils.isEmpty(fieldPermIdSet)) {
                // Order matters here. The user links go first, then the detail rows, then a
                // re-query finds which t_perm_fieldperm ids have no detail left, and only those
                // are deleted.
                if (!CollectionUtils.isEmpty(userFieldPermFidSet)) {
                    List<Object[]> collect = userFieldPermFidSet.stream().map(x -> new Object[]{x}).collect(Collectors.toList());
                    DB.executeBatch(DBRoute.basedata, "delete from t_perm_userfieldperm where fid = ? ", collect);
                }
                List<Object[]> collect = fieldPermIdSet.stream().map(x -> new Object[]{x}).collect(Collectors.toList());
                DB.executeBatch(DBRoute.basedata, "delete from t_perm_fieldpermdetail where fid = ? ", collect);
                // Ids still found in t_perm_fieldpermdetail are kept out of the final delete. Only
                // the remaining ids have their t_perm_fieldperm rows removed.
                Set<String> stillExistFieldPermIdSet = getStillExistFieldPermIdSet(fieldPermIdSet);
                Set<String> del_perm_fieldperm_fids = ListUtil.removeAll(fieldPermIdSet, stillExistFieldPermIdSet);
                if (!CollectionUtils.isEmpty(del_perm_fieldperm_fids)) {
                    List<Object[]> delFidList = del_perm_fieldperm_fids.stream().map(x -> new Object[]{x}).collect(Collectors.toList());
                    DB.executeBatch(DBRoute.basedata, "delete from t_perm_fieldperm where fid = ? ", delFidList);
                }
            }

            return delUserUFPDMap;
        }
    }

    /**
     * Uses the same filters as getUserFuncDimMap, but the key leaves out the permission item.
     * Several items on one user, app, entity and dim therefore collapse to one key. Only the key
     * set is used, by afterDel.
     */
    private static Map<String, Boolean> getUserAppEntDimMap(GetUserFuncDimReq req) {
        Map<String, Boolean> map = new HashMap<>(8);

        // 构造过滤条件
        List<QFilter> filterList = getFilter(req);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserDirectPermService.getUserAppEntDimMap",
                "perm_userpermdetail",
                "user, bizapp, entitytype, dimtype, dimid",
                filterList.toArray(new QFilter[filterList.size()]),
                "")) {
            StringBuilder sb = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long userId = row.getLong("user");
                String appId = row.getString("bizapp");
                String entNum = row.getString("entitytype");
                String dimType = row.getString("dimtype");
                Long dimId = row.getLong("dimid");
                // 用户+应用+业务对象+权限控制类型+权限控制对象id
                sb = new StringBuilder().append(userId).append("|").append(appId).append("|")
                        .append(entNum).append("|").append(dimType).append("|").append(dimId);
                // The value is always TRUE, so the map works as a set of keys.
                map.put(sb.toString(), Boolean.TRUE);
            }
        }

        return map;

    }

    /**
     * Empty input returns an empty set without querying. Otherwise it returns the subset of the
     * given ids still found in t_perm_fieldpermdetail.
     */
    private Set<String> getStillExistFieldPermIdSet(Set<String> fieldPermIdSet) {
        if (CollectionUtils.isEmpty(fieldPermIdSet)) {
            return new HashSet<>(0);
        } else {
            SqlBuilder sb = new SqlBuilder();
            sb.append("select fid from t_perm_fieldpermdetail ");
            sb.appendIn(" where fid ", fieldPermIdSet.toArray());
            return DB.query(DBRoute.base, sb, new ResultSetHandler<Set<String>>() {
                @Override
                public Set<String> handle(ResultSet rs) throws Exception {
                    Set<String> result = new HashSet<>(8);
                    while (rs.next()) {
                        result.add(rs.getString("fid"));
                    }
                    return result;
                }
            });
        }
    }

    /**
     * 功能、字段、交叉权限类型记录权限日志
     */
    private void userFuncPermRelateChange2PermLog(Map<String, Map<String, Object>> userDiffDimFuncMap,
                                                  Map<String, Map<String, Object>> userDiffDimFieldMap,
                                                  Map<String, Map<String, Object>> userDiffDimFpsMap,
                                                  Map<String, Map<String, Object>> userDiffDrAndPrMap,
                                                  PermLogReq permLogReq) {
        // Writes one log record per affected user. It does nothing when permission logging is off,
        // the log request is null, or every diff map is empty. Every exception is logged and
        // dropped, so a logging failure never fails the permission change.
        try {
            // 记录日志
            if (!PermCommonUtil.isEnablePermLog() || null == permLogReq) {
                return;
            }

            // Null maps become empty ones, so the per-user lookups below never see null.
            userDiffDimFuncMap = null == userDiffDimFuncMap ? new HashMap<>(0) : userDiffDimFuncMap;
            userDiffDimFieldMap = null == userDiffDimFieldMap ? new HashMap<>(0) : userDiffDimFieldMap;
            userDiffDimFpsMap = null == userDiffDimFpsMap ? new HashMap<>(0) : userDiffDimFpsMap;
            userDiffDrAndPrMap = null == userDiffDrAndPrMap ? new HashMap<>(0) : userDiffDrAndPrMap;
            if (CollectionUtils.isEmpty(userDiffDimFuncMap)
                    && CollectionUtils.isEmpty(userDiffDimFieldMap)
                    && CollectionUtils.isEmpty(userDiffDimFpsMap)
                    && CollectionUtils.isEmpty(userDiffDrAndPrMap)) {
                return;
            }

            // 获取用户名，要用用户id，而不是工号。
            // 包括所有权限类型的用户
            Set<String> allUserIdSet = new HashSet<>(8);
            // Combines the users from all four diffs. A user changed in only one kind of
            // permission still gets a record, with empty maps for the other kinds.
            allUserIdSet.addAll(null == userDiffDimFuncMap.keySet() ? new HashSet<>(0) : userDiffDimFuncMap.keySet());
            allUserIdSet.addAll(null == userDiffDimFieldMap.keySet() ? new HashSet<>(0) : userDiffDimFieldMap.keySet());
            allUserIdSet.addAll(null == userDiffDimFpsMap.keySet() ? new HashSet<>(0) : userDiffDimFpsMap.keySet());
            allUserIdSet.addAll(null == userDiffDrAndPrMap.keySet() ? new HashSet<>(0) : userDiffDrAndPrMap.keySet());
            if (null == allUserIdSet || allUserIdSet.isEmpty()) {
                return;
            }

            // User records are loaded once for all ids. A user missing from the result gets a log
            // entry without number and name.
            Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(allUserIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()), null);

            permLogReq.check(false);

            // One log number per user is reserved up front. idx walks the array in the set's
            // iteration order, so the array length must equal allUserIdSet.size().
            String[] permLogFnumbers = PermLogUtil.getPermLogFnumbers(allUserIdSet.size());
            // 按用户id分组
            int idx = 0;
            for (String oneUserId : allUserIdSet) {
                // diffMap bundles the four diffs, the language and the affected user. Jackson
                // serializes it and StrUtil.compress packs it into diff_content.
                Map<String, Object> diffMap = new HashMap<>(3);
                diffMap.put("diffDimFuncMap", null == userDiffDimFuncMap.get(oneUserId) ? new HashMap<>(0) : userDiffDimFuncMap.get(oneUserId));
                diffMap.put("diffDimFieldMap", null == userDiffDimFieldMap.get(oneUserId) ? new HashMap<>(0) : userDiffDimFieldMap.get(oneUserId));
                diffMap.put("diffDimFpsMap", null == userDiffDimFpsMap.get(oneUserId) ? new HashMap<>(0) : userDiffDimFpsMap.get(oneUserId));
                diffMap.put("diffDrAndPrMap", null == userDiffDrAndPrMap.get(oneUserId) ? new HashMap<>(0) : userDiffDrAndPrMap.get(oneUserId));
                diffMap.put("langStr", RequestContext.get().getLang().name());
                diffMap.put("influenceUsers", Collections.singletonList(String.valueOf(oneUserId)));

                // 表单、应用、云
                String formNum = permLogReq.getFormIdentity();
                // The app id falls back to the app owning the form, and the cloud id to that app's
                // cloud, when the request leaves them empty. Both are resolved inside the loop,
                // once per user.
                String appId = StringUtils.isEmpty(permLogReq.getAppId()) ?
                        BizAppServiceHelp.getAppIdByFormNum(formNum) : permLogReq.getAppId();
                String cloudId = StringUtils.isEmpty(permLogReq.getCloudId()) ?
                        AppHelper.getMetaAppInfo(appId).getCloudId() : permLogReq.getCloudId();

                // 日志内容
                Map<String, Object> map = new HashMap<>(20);
                {
                    map.put("number", permLogFnumbers[idx]);
                    map.put("busi_from", permLogReq.getBusiFrom());
                    map.put("busi_type", permLogReq.getBusiType());
                    map.put("cloud_id", cloudId);
                    map.put("app_id", appId);
                    map.put("form_identity", formNum);
                    map.put("op", permLogReq.getOp());
                    map.put("opbtn", permLogReq.getOpbtn());
                    map.put("interface_method", permLogReq.getInterfaceMethod());
                    map.put("op_item_id", permLogReq.getOpItemId());
                    User user = userInfoMap.get(Long.valueOf(oneUserId));
                    if (null != user) {
                        map.put("op_item_number", user.getFnumber());
                        map.put("op_item_name", user.getFtruename());
                    }
                    map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)));
                    map.put("oper_id", RequestContext.get().getCurrUserId());
                    map.put("oper_org_id", RequestContext.get().getOrgId());
                    map.put("oper_time", permLogReq.getOperTime());
                    map.put("client_type", permLogReq.getClientType());
                    map.put("client_ip", permLogReq.getClientIp());
                    map.put("client_name", permLogReq.getClientType());
                }
                List<Map<String, Object>> list = new ArrayList<>();
                list.add(map);
                // Each user's record is sent as its own single-item log batch.
                BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
                BDLogHelper.addBDLog(info);

                idx++;
            }
        } catch (Exception e) {
            log.warn("UserDirectPermService.userFuncPermRelateChange2PermLog error.", e);
        }
    }

    /**
     * Produces userId -> {delDrPr, addDrPr, updateDrPr}, with descriptions built by joining each
     * action constant to the data-rule constant. Each list is built from the whole input map, not
     * from that user's entry, so every user in userIdSet gets the same lists.
     */
    private static Map<String, Map<String, Object>> getDiffDimDrPrMap(Map<Long, Set<UserDrPrDim>> addUserUDRPRMap, Map<Long, Set<UserDrPrDim>> delUserUDRPRMap, Map<Long, Set<UserDrPrDim>> updateUserUDRPRMap, Set<String> userIdSet) {
        // 数据规则描述
        String DrDesc = ConstantsHelper.getDataRule();
        // 删除属性类型
        String delDesc = ConstantsHelper.getDel();
        EnumsDataChangeType delEDC = EnumsDataChangeType.DEL;
        // 删除描述
        String delOpDesc = delDesc + DrDesc;
        // 新增属性类型
        String addDesc = ConstantsHelper.getAdd();
        EnumsDataChangeType addEDC = EnumsDataChangeType.ADD;
        // 新增描述
        String addOpDesc = addDesc + DrDesc;
        // 修改属性类型
        String updateDesc = ConstantsHelper.getUpdate();
        EnumsDataChangeType updateEDC = EnumsDataChangeType.UPDATE;
        // 修改描述
        String updateOpDesc = updateDesc + DrDesc;

        Map<String, Map<String, Object>> resultMap = new HashMap<>(3);

        addUserUDRPRMap = null == addUserUDRPRMap ? new HashMap<>(1) : addUserUDRPRMap;
        delUserUDRPRMap = null == delUserUDRPRMap ? new HashMap<>(1) : delUserUDRPRMap;
        updateUserUDRPRMap = null == updateUserUDRPRMap ? new HashMap<>(1) : updateUserUDRPRMap;
        // userIdSet must be non-null, since it is iterated directly. With an empty set the result
        // is an empty map.
        for (String userId : userIdSet) {
            Map<String, Object> diffDimDrMap = new HashMap<>(3);
            // 值统一为列表
            diffDimDrMap.put("delDrPr", getLogDimDrPrList(delUserUDRPRMap, delDesc, delEDC, delOpDesc));

            diffDimDrMap.put("addDrPr", getLogDimDrPrList(addUserUDRPRMap, addDesc, addEDC, addOpDesc));

            diffDimDrMap.put("updateDrPr", getLogDimDrPrList(updateUserUDRPRMap, updateDesc, updateEDC, updateOpDesc));

            resultMap.put(userId, diffDimDrMap);
        }

        return resultMap;
    }

    /**
     * Skips null or zero user keys and empty sets. The cloud id is left blank. The rule ids and
     * names are passed through as each row carries them, which is a zero new-rule id for deleted
     * rows.
     */
    private static List<DimNewDrPrPerm> getLogDimDrPrList(Map<Long, Set<UserDrPrDim>> userUDRPRMap, String dimFuncDesc, EnumsDataChangeType dataChangeType, String opDesc) {
        List<DimNewDrPrPerm> list = new ArrayList<>(10);
        DimNewDrPrPerm one = null;
        for (Map.Entry<Long, Set<UserDrPrDim>> userUDRPR : userUDRPRMap.entrySet()) {
            Long key = userUDRPR.getKey();
            Set<UserDrPrDim> value = userUDRPR.getValue();
            if (null == key || Objects.equals(0L, key) || null == value || value.isEmpty()) {
                continue;
            }

            for (UserDrPrDim userDrPrDim : value) {
                one = new DimNewDrPrPerm();
                String appId = userDrPrDim.getAppId();
                String entityNumber = userDrPrDim.getEntityNumber();
                one.setCloudId("");
                one.setAppId(appId);
                one.setEntityId(entityNumber);
                one.setPropKey(userDrPrDim.getPropKey());
                one.setPropEntNum(userDrPrDim.getPropEntNum());
                one.setDimId(userDrPrDim.getDimId());
                one.setIncludesuborg(userDrPrDim.getIncludesuborg());
                one.setDimType(userDrPrDim.getDimType());
                one.setOpDesc(opDesc);
                one.setDataChangeType(dataChangeType);
                one.setDataChangeTypeDesc(dimFuncDesc);
                one.setPreDataRuleId(userDrPrDim.getPreDataRuleId());
                one.setPreDataRuleName(userDrPrDim.getPreDataRuleName());
                one.setAfterDataRuleId(userDrPrDim.getAfterDataRuleId());
                one.setAfterDataRuleName(userDrPrDim.getAfterDataRuleName());
                list.add(one);
            }
        }

        return list;
    }

    /**
     * Mirrors the property-rule builder with the keys delDr, addDr and updateDr. Each list is
     * again built from every user's entries.
     */
    private static Map<String, Map<String, Object>> getDiffDimDrMap(Map<Long, Set<UserDrDim>> addUserUDRMap, Map<Long, Set<UserDrDim>> delUserUDRMap, Map<Long, Set<UserDrDim>> updateUserUDRMap, Set<String> userIdSet) {
        // 数据规则描述
        String DrDesc = ConstantsHelper.getDataRule();
        // 删除属性类型
        String delDesc = ConstantsHelper.getDel();
        EnumsDataChangeType delEDC = EnumsDataChangeType.DEL;
        // 删除描述
        String delOpDesc = delDesc + DrDesc;
        // 新增属性类型
        String addDesc = ConstantsHelper.getAdd();
        EnumsDataChangeType addEDC = EnumsDataChangeType.ADD;
        // 新增描述
        String addOpDesc = addDesc + DrDesc;
        // 修改属性类型
        String updateDesc = ConstantsHelper.getUpdate();
        EnumsDataChangeType updateEDC = EnumsDataChangeType.UPDATE;
        // 修改描述
        String updateOpDesc = updateDesc + DrDesc;

        Map<String, Map<String, Object>> resultMap = new HashMap<>(3);

        addUserUDRMap = null == addUserUDRMap ? new HashMap<>(1) : addUserUDRMap;
        delUserUDRMap = null == delUserUDRMap ? new HashMap<>(1) : delUserUDRMap;
        updateUserUDRMap = null == updateUserUDRMap ? new HashMap<>(1) : updateUserUDRMap;
        for (String userId : userIdSet) {
            Map<String, Object> diffDimDrMap = new HashMap<>(3);
            // 值统一为列表
            diffDimDrMap.put("delDr", getLogDimDrList(delUserUDRMap, delDesc, delEDC, delOpDesc));

            diffDimDrMap.put("addDr", getLogDimDrList(addUserUDRMap, addDesc, addEDC, addOpDesc));

            diffDimDrMap.put("updateDr", getLogDimDrList(updateUserUDRMap, updateDesc, updateEDC, updateOpDesc));

            resultMap.put(userId, diffDimDrMap);
        }

        return resultMap;
    }

    /**
     * Uses the same skipping and blank cloud id as the property-rule list. It carries the
     * permission item id instead of the property key.
     */
    private static List<DimNewDrPerm> getLogDimDrList(Map<Long, Set<UserDrDim>> userUDRMap, String dimFuncDesc, EnumsDataChangeType dataChangeType, String opDesc) {
        List<DimNewDrPerm> list = new ArrayList<>(10);
        DimNewDrPerm one = null;
        for (Map.Entry<Long, Set<UserDrDim>> userUDR : userUDRMap.entrySet()) {
            Long key = userUDR.getKey();
            Set<UserDrDim> value = userUDR.getValue();
            if (null == key || Objects.equals(0L, key) || null == value || value.isEmpty()) {
                continue;
            }

            for (UserDrDim userDrDim : value) {
                one = new DimNewDrPerm();
                String appId = userDrDim.getAppId();
                String entityNumber = userDrDim.getEntityNumber();
                one.setCloudId("");
                one.setAppId(appId);
                one.setEntityId(entityNumber);
                one.setPermItemId(userDrDim.getPermItemId());
                one.setDimId(userDrDim.getDimId());
                one.setIncludesuborg(userDrDim.getIncludesuborg());
                one.setDimType(userDrDim.getDimType());
                one.setOpDesc(opDesc);
                one.setDataChangeType(dataChangeType);
                one.setDataChangeTypeDesc(dimFuncDesc);
                one.setPreDataRuleId(userDrDim.getPreDataRuleId());
                one.setPreDataRuleName(userDrDim.getPreDataRuleName());
                one.setAfterDataRuleId(userDrDim.getAfterDataRuleId());
                one.setAfterDataRuleName(userDrDim.getAfterDataRuleName());
                list.add(one);
            }
        }

        return list;
    }

    /**
     * Unlike the other builders, this one picks each user's own set by parsing the string id to
     * Long. A user without entries gets null values, and a non-numeric id throws
     * NumberFormatException.
     */
    private static Map<String, Map<String, Object>> getDiffDimFpsMap(Map<Long, Set<UserFieldPermScheme>> addUserFPSMap,
                                                                     Map<Long, Set<UserFieldPermScheme>> delUserFPSMap,
                                                                     Map<Long, Set<UserFieldPermScheme>> updateUserFPSMap,
                                                                     Set<String> userIdSet) {

        Map<String, Map<String, Object>> resultMap = new HashMap<>(3);

        addUserFPSMap = null == addUserFPSMap ? new HashMap<>(0) : addUserFPSMap;
        delUserFPSMap = null == delUserFPSMap ? new HashMap<>(0) : delUserFPSMap;
        updateUserFPSMap = null == updateUserFPSMap ? new HashMap<>(0) : updateUserFPSMap;

        for (String userId : userIdSet) {
            Long userIdLong = Long.valueOf(userId);

            Map<String, Object> diffDimFpsMap = new HashMap<>(3);

            // The raw UserFieldPermScheme sets are stored as they are, not converted into log
            // models.
            diffDimFpsMap.put("del", delUserFPSMap.get(userIdLong));

            diffDimFpsMap.put("add", addUserFPSMap.get(userIdLong));

            diffDimFpsMap.put("update", updateUserFPSMap.get(userIdLong));

            resultMap.put(userId, diffDimFpsMap);
        }
        return resultMap;
    }

    /**
     * Produces userId -> {del, add, update} for field permissions. Each list is built from the
     * whole maps, as in the data-rule builders.
     */
    private static Map<String, Map<String, Object>> getDiffDimFieldMap(Map<Long, Set<UserFieldPermDim>> addUserUFPDMap,
                                                                       Map<Long, Set<UserFieldPermDim>> delUserUFPDMap,
                                                                       Map<Long, Set<UserFieldPermDim>> updateUserUFPDMap,
                                                                       Set<String> userIdSet) {
        // 字段权限的标题是属性类型+字段权限
        // 字段权限描述
        String fieldPermDesc = ConstantsHelper.getFieldPerm();
        // 删除属性类型
        String delDesc = ConstantsHelper.getDel();
        EnumsDataChangeType delEDC = EnumsDataChangeType.DEL;
        // 删除描述
        String delOpDesc = delDesc + fieldPermDesc;
        // 新增属性类型
        String addDesc = ConstantsHelper.getAdd();
        EnumsDataChangeType addEDC = EnumsDataChangeType.ADD;
        // 新增描述
        String addOpDesc = addDesc + fieldPermDesc;
        // 修改属性类型
        String updateDesc = ConstantsHelper.getUpdate();
        EnumsDataChangeType updateEDC = EnumsDataChangeType.UPDATE;
        // 修改描述
        String updateOpDesc = updateDesc + fieldPermDesc;

        Map<String, Map<String, Object>> resultMap = new HashMap<>(3);

        addUserUFPDMap = null == addUserUFPDMap ? new HashMap<>(1) : addUserUFPDMap;
        delUserUFPDMap = null == delUserUFPDMap ? new HashMap<>(1) : delUserUFPDMap;
        updateUserUFPDMap = null == updateUserUFPDMap ? new HashMap<>(1) : updateUserUFPDMap;
        for (String userId : userIdSet) {
            Map<String, Object> diffDimFieldMap = new HashMap<>(3);
            // 值统一为列表
            diffDimFieldMap.put("del", getLogDimFieldList(delUserUFPDMap, delDesc, delEDC, delOpDesc));

            diffDimFieldMap.put("add", getLogDimFieldList(addUserUFPDMap, addDesc, addEDC, addOpDesc));

            diffDimFieldMap.put("update", getLogDimFieldList(updateUserUFPDMap, updateDesc, updateEDC, updateOpDesc));

            resultMap.put(userId, diffDimFieldMap);
        }

        return resultMap;
    }

    /**
     * Skips null or zero user keys and empty sets, and leaves the cloud id blank.
     */
    private static List<LogDimField> getLogDimFieldList(Map<Long, Set<UserFieldPermDim>> userUFPDMap, String dimFuncDesc, EnumsDataChangeType dataChangeType, String opDesc) {
        List<LogDimField> list = new ArrayList<>(10);
        LogDimField one = null;
        for (Map.Entry<Long, Set<UserFieldPermDim>> userUFPD : userUFPDMap.entrySet()) {
            Long key = userUFPD.getKey();
            Set<UserFieldPermDim> value = userUFPD.getValue();
            if (null == key || Objects.equals(0L, key) || null == value || value.isEmpty()) {
                continue;
            }

            for (UserFieldPermDim userFieldDim : value) {
                one = new LogDimField();
                String appId = userFieldDim.getAppId();
                String entityNumber = userFieldDim.getEntityNumber();
                one.setCloudId("");
                one.setAppId(appId);
                one.setEntityId(entityNumber);
                one.setFieldName(userFieldDim.getFieldName());
                one.setControlMode(userFieldDim.getControlMode());
                one.setDimId(userFieldDim.getDimId());
                // includesuborg is written as 1 or 0 from the Boolean flag.
                one.setIncludesuborg(userFieldDim.getIncludeSub() ? "1" : "0");
                one.setDimType(userFieldDim.getDimType());
                one.setOpDesc(opDesc);
                one.setDataChangeType(dataChangeType);
                one.setDataChangeTypeDesc(dimFuncDesc);
                list.add(one);
            }
        }

        return list;
    }

    /**
     * Looks up each user's own set by Long id, so the lists differ per user. Added and updated
     * rows also fill userAppEntSetMap, which is sent to LicenseServiceHelper per user as appId ->
     * entity numbers. Deleted rows pass a null map and never reach the license call.
     */
    private static Map<String, Map<String, Object>> getDiffDimFuncMap(Map<Long, Set<UserFuncDim>> addUserUFDMap, Map<Long, Set<UserFuncDim>> delUserUFDMap, Map<Long, Set<UserFuncDim>> updateUserUFDMap, Set<String> userIdSet) {

        // Accumulates across all users and is only read after the loop, so the license
        // registration runs once per user.
        Map<Long, Map<String, Set<String>>> userAppEntSetMap = new HashMap<>(8);

        // 功能权限的标题是属性类型+功能权限
        // 功能权限描述
        String funcPermDesc = ConstantsHelper.getFuncPerm();
        // 删除属性类型
        String dimFuncDelDesc = ConstantsHelper.getDel();
        EnumsDataChangeType delChangeType = EnumsDataChangeType.DEL;
        // 删除描述
        String delOpDesc = dimFuncDelDesc + funcPermDesc;
        // 新增属性类型
        String dimFuncAddDesc = ConstantsHelper.getAdd();
        EnumsDataChangeType addChangeType = EnumsDataChangeType.ADD;
        // 新增描述
        String addOpDesc = dimFuncAddDesc + funcPermDesc;
        // 修改属性类型
        String dimFuncUpdateDesc = ConstantsHelper.getUpdate();
        EnumsDataChangeType updateChangeType = EnumsDataChangeType.UPDATE;
        // 修改描述
        String updateOpDesc = dimFuncUpdateDesc + funcPermDesc;

        Map<String, Map<String, Object>> resultMap = new HashMap<>(3);

        addUserUFDMap = null == addUserUFDMap ? new HashMap<>(1) : addUserUFDMap;
        delUserUFDMap = null == delUserUFDMap ? new HashMap<>(1) : delUserUFDMap;
        updateUserUFDMap = null == updateUserUFDMap ? new HashMap<>(1) : updateUserUFDMap;
        for (String userId : userIdSet) {
            Map<String, Object> diffDimFuncMap = new HashMap<>(3);
            // 值统一为列表
            Long userIdL = Long.valueOf(userId);
            // Passing null for the delete case is allowed because getLogDimFuncList touches the
            // map only for ADD or UPDATE.
            diffDimFuncMap.put("del", getLogDimFuncList(userIdL, delUserUFDMap.get(userIdL), dimFuncDelDesc, delChangeType, delOpDesc, null));

            diffDimFuncMap.put("add", getLogDimFuncList(userIdL, addUserUFDMap.get(userIdL), dimFuncAddDesc, addChangeType, addOpDesc, userAppEntSetMap));

            diffDimFuncMap.put("update", getLogDimFuncList(userIdL, updateUserUFDMap.get(userIdL), dimFuncUpdateDesc, updateChangeType, updateOpDesc, userAppEntSetMap));

            resultMap.put(userId, diffDimFuncMap);
        }

        // 新增、修改的功能权限按应用、业务对象分配用户许可分组
        if (null != userAppEntSetMap && !userAppEntSetMap.isEmpty()) {
            // For example, user 5 adding items on a1/E1 and a1/E2 gives a1 -> [E1, E2] for user 5.
            // Empty app ids and empty entity sets are dropped before the call.
            for (Map.Entry<Long, Map<String, Set<String>>> entry : userAppEntSetMap.entrySet()) {
                Long key = entry.getKey();
                Map<String, Set<String>> value = entry.getValue();
                if (null == key || Objects.equals(0L, key) || null == value || value.isEmpty()) {
                    continue;
                }

                Map<String, List<String>> valueMap = new HashMap<>(value.size());

                for (Map.Entry<String, Set<String>> appEntNumSetEntry : value.entrySet()) {
                    String appId = appEntNumSetEntry.getKey();
                    Set<String> entNumSet = appEntNumSetEntry.getValue();
                    if (StringUtils.isEmpty(appId) || null == entNumSet || entNumSet.isEmpty()) {
                        continue;
                    }

                    valueMap.computeIfAbsent(appId, k -> new ArrayList<>(10)).addAll(entNumSet);
                }

                if (null != valueMap && !valueMap.isEmpty()) {
                    LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(key, valueMap);
                }
            }
        }

        return resultMap;
    }

    /**
     * An empty or null set returns an empty list and records nothing for licensing.
     */
    private static List<LogDimFunc> getLogDimFuncList(Long userIdL, Set<UserFuncDim> userUFDSet, String dimFuncDesc, EnumsDataChangeType dataChangeType, String opDesc, Map<Long, Map<String, Set<String>>> userAppEntListMap) {
        List<LogDimFunc> list = new ArrayList<>(10);

        if (null == userUFDSet || userUFDSet.isEmpty()) {
            return list;
        }

        LogDimFunc one = null;
        for (UserFuncDim userFuncDim : userUFDSet) {
            one = new LogDimFunc();
            String appId = userFuncDim.getAppId();
            String entityNumber = userFuncDim.getEntityNumber();
            one.setUserId(userIdL);
            one.setCloudId("");
            one.setAppId(appId);
            one.setEntityId(entityNumber);
            one.setPermItemId(userFuncDim.getPermItemId());
            one.setDimId(userFuncDim.getDimId());
            one.setIncludesuborg(userFuncDim.getIncludeSub() ? "1" : "0");
            one.setDimType(userFuncDim.getDimType());
            one.setOpDesc(opDesc);
            one.setDataChangeType(dataChangeType);
            one.setDataChangeTypeDesc(dimFuncDesc);
            list.add(one);

            // Only additions and updates feed the license grouping. Entity numbers collect per
            // user and app in a set, so repeats are dropped.
            if (EnumsDataChangeType.ADD == dataChangeType || EnumsDataChangeType.UPDATE == dataChangeType) {
                userAppEntListMap.computeIfAbsent(userIdL, k -> new HashMap<>(8))
                        .computeIfAbsent(appId, y -> new HashSet<>(8)).add(entityNumber);
            }
        }

        return list;
    }

    /**
     * 给用户直接分配功能权限：先保存新增的暂存数据，再删除需要删除的暂存数据。
     */
    public static PermResult userDirectAssignPerm(UserDirectAssignReq oriReq) {
        // Makes two passes over the request list. The first pools ids so users, apps, entities,
        // permission items and dims can be loaded in bulk; the second builds one
        // perm_userpermdetail object per add entry. Adds are saved first, and deletes run only if
        // the save succeeded.
        try {
            if (null != oriReq && null != oriReq.getReqList() && !oriReq.getReqList().isEmpty()) {
                // add
                Set<Long> add_userIdSet = new HashSet<>(8);
                Set<String> add_appIdSet = new HashSet<>(8);
                Set<String> add_entNumSet = new HashSet<>(8);
                Set<String> add_permItemIdSet = new HashSet<>(8);
                Map<String, Set<Long>> add_dimTypeDimIdSetMap = new HashMap<>(8);
                Set<String> add_fromTypeDescSet = new HashSet<>(8);

                // del
                Set<Long> del_userIdSet = new HashSet<>(8);
                Set<String> del_dimTypeSet = new HashSet<>(8);
                Set<Long> del_dimIdSet = new HashSet<>(8);
                Set<String> del_appIdSet = new HashSet<>(8);
                Set<String> del_entNumSet = new HashSet<>(8);
                Set<String> del_permItemIdSet = new HashSet<>(8);
                Set<String> del_fromTypeDescSet = new HashSet<>(8);

                List<UserDirectAssignPermReq> reqList = oriReq.getReqList();
                for (UserDirectAssignPermReq req : reqList) {
                    if (null == req) {
                        continue;
                    }

                    Long userId = req.getUserId();
                    String dimType = req.getDimType();
                    // Entries without a user or dim type are skipped by the same test in both
                    // passes, so both passes see the same entries.
                    if (null == userId || Objects.equals(0L, userId) || StringUtils.isEmpty(dimType)) {
                        continue;
                    }

                    List<DimFuncPermReq> addList = req.getAddList();
                    if (null != addList && !addList.isEmpty()) {
                        add_userIdSet.add(userId);
                        for (DimFuncPermReq one : addList) {
                            if (null == one) {
                                continue;
                            }
                            // Dim ids are grouped by the entry's dim type, because dim records are
                            // loaded one type at a time below.
                            add_dimTypeDimIdSetMap.computeIfAbsent(dimType, k -> new HashSet<>(8)).add(one.getDimId());
                            add_appIdSet.add(one.getAppId());
                            add_entNumSet.add(one.getEntityNumber());
                            add_permItemIdSet.add(one.getPermItemId());
                            add_fromTypeDescSet.add(one.getFromTypeDesc());
                        }
                    }

                    List<DimFuncPermReq> delList = req.getDelList();
                    if (null != delList && !delList.isEmpty()) {
                        // The delete criteria are pooled into independent sets, and each set
                        // becomes its own in-filter in userDirectAssignPerm_del.
                        del_userIdSet.add(userId);
                        del_dimTypeSet.add(dimType);
                        for (DimFuncPermReq one : delList) {
                            del_dimIdSet.add(one.getDimId());
                            del_appIdSet.add(one.getAppId());
                            del_entNumSet.add(one.getEntityNumber());
                            del_permItemIdSet.add(one.getPermItemId());
                            del_fromTypeDescSet.add(one.getFromTypeDesc());
                        }
                    }
                }

                // 批量加载用户、应用、业务对象、权限项的基础资料
                GetBaseDataDynMapReq baseDataDynMapReq = new GetBaseDataDynMapReq();
                baseDataDynMapReq.setUserIdSet(add_userIdSet);
                baseDataDynMapReq.setAppIdSet(add_appIdSet);
                baseDataDynMapReq.setEntNumSet(add_entNumSet);
                baseDataDynMapReq.setPermItemIdSet(add_permItemIdSet);
                // Only the ids collected from add entries are loaded. Delete entries need no base
                // data, because deletion works from stored row ids.
                GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(baseDataDynMapReq);
                Map<Object, DynamicObject> userDynMap = baseDataDynMap.getUserDynMap();
                Map<Object, DynamicObject> appDynMap = baseDataDynMap.getAppDynMap();
                Map<Object, DynamicObject> entDynMap = baseDataDynMap.getEntDynMap();
                Map<Object, DynamicObject> permItemDynMap = baseDataDynMap.getPermItemDynMap();

                // Maps dim type -> dim id -> dim record, filled only for types whose ids resolved.
                Map<String, Map<Long, DynamicObject>> dimTypeDynMap = new HashMap<>(8);
                for (Map.Entry<String, Set<Long>> add_dimTypeDimIdSet : add_dimTypeDimIdSetMap.entrySet()) {
                    String dimType = add_dimTypeDimIdSet.getKey();
                    Set<Long> dimIdSet = add_dimTypeDimIdSet.getValue();
                    if (StringUtils.isEmpty(dimType) || null == dimIdSet || dimIdSet.isEmpty()) {
                        continue;
                    }

                    // A type with no records leaves its dim reference unset on the new objects,
                    // while the dim id is still written.
                    Map<Object, DynamicObject> dimDynMapByDs = IsoDimHelper.getDimDynMapByDs(new ArrayList<>(dimIdSet), dimType);
                    if (null == dimDynMapByDs || dimDynMapByDs.isEmpty()) {
                        continue;
                    }
                    for (Map.Entry<Object, DynamicObject> dimDynMap : dimDynMapByDs.entrySet()) {
                        // The keys from getDimDynMapByDs are cast to Long, since lookups below use
                        // the entry's Long dim id.
                        dimTypeDynMap.computeIfAbsent(dimType, k -> new HashMap<>(8)).put((Long) dimDynMap.getKey(), dimDynMap.getValue());
                    }
                }

                List<DynamicObject> addDynList = new ArrayList<>(10);
                DynamicObject dyn = null;
                for (UserDirectAssignPermReq req : reqList) {
                    if (null == req) {
                        continue;
                    }

                    Long userId = req.getUserId();
                    String dimType = req.getDimType();
                    if (null == userId || Objects.equals(0L, userId) || StringUtils.isEmpty(dimType)) {
                        continue;
                    }

                    List<DimFuncPermReq> addList = req.getAddList();
                    if (null != addList && !addList.isEmpty()) {
                        for (DimFuncPermReq one : addList) {
                            if (null == one) {
                                continue;
                            }
                            // A fresh object is made for every add entry. The id field and the
                            // reference object are both set for user, dim, app, entity and
                            // permission item.
                            dyn = BusinessDataServiceHelper.newDynamicObject("perm_userpermdetail");
                            dyn.set("user_id", userId);
                            dyn.set("user", userDynMap.get(userId));
                            dyn.set("dimtype", dimType);
                            Map<Long, DynamicObject> dimIdDynMap = null == dimTypeDynMap.get(dimType) ? new HashMap<>(0) : dimTypeDynMap.get(dimType);
                            Long dimId = one.getDimId();
                            dyn.set("dimid_id", dimId);
                            dyn.set("dimid", dimIdDynMap.get(dimId));
                            // A null includeSub is stored as 0. Otherwise true becomes 1 and false
                            // becomes 0.
                            dyn.set("includesub", null == one.getIncludeSub() ? "0" : one.getIncludeSub() ? "1" : "0");
                            String appId = one.getAppId();
                            dyn.set("bizapp_id", appId);
                            dyn.set("bizapp", appDynMap.get(appId));
                            String entNum = one.getEntityNumber();
                            dyn.set("entitytype_id", entNum);
                            dyn.set("entitytype", entDynMap.get(entNum));
                            String permItemId = one.getPermItemId();
                            dyn.set("permitem_id", permItemId);
                            dyn.set("permitem", permItemDynMap.get(permItemId));
                            dyn.set("fromtypedesc", one.getFromTypeDesc());

                            addDynList.add(dyn);
                        }
                    }
                }

                // A failed save returns at once, and the deletions are not attempted.
                PermResult addResult = userDirectAssignPerm_add(addDynList, add_fromTypeDescSet, oriReq);
                if (!addResult.isOk()) {
                    return addResult;
                }

                // Reached only after a successful save, so a failed delete leaves the added rows
                // in place.
                PermResult delResult = userDirectAssignPerm_del(del_userIdSet, del_dimTypeSet, del_dimIdSet, del_appIdSet, del_entNumSet, del_permItemIdSet, del_fromTypeDescSet, oriReq);
                if (!delResult.isOk()) {
                    return delResult;
                }
            }
        } catch (Exception e) {
            log.warn("UserDirectPermService_userDirectAssignPerm_exception", e);
            // Any exception becomes a failed result carrying its localized message instead of
            // propagating to the caller.
            return PermResult.fail(e.getLocalizedMessage());
        }
        return PermResult.ok();
    }

    private static PermResult userDirectAssignPerm_add(List<DynamicObject> addDynList, Set<String> add_fromTypeDescSet, UserDirectAssignReq oriReq) {
        // An empty list returns ok without running an operation. The option variables pass flags
        // and pre-serialized lookup data to the perm_userpermdetail save operation, so their names
        // must match what that operation reads.
        if (null != addDynList && !addDynList.isEmpty()) {
            OperateOption option = OperateOption.create();
            // 手动操作记录权限日志。
            if (PermCommonUtil.isEnablePermLog()) {
                // The logging variables are set only when permission logging is on. The save
                // operation then writes the log, with an empty form number.
                option.setVariableValue("ENTSAVE_PERMLOG", "1");
                option.setVariableValue("permlog_op", "save");
                option.setVariableValue("permlog_opbtn", ConstantsHelper.getSave());
                option.setVariableValue("permlog_interfacemethod", "UserDirectPermService.userDirectAssignPerm_add");
                option.setVariableValue("permlog_busitype", "userdirect_save");
                option.setVariableValue("permlog_formnum", "");
            }
            // ishasright
            option.setVariableValue("ishasright", oriReq.isSkipCheckFunPermission() ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE));
            boolean skipCheckAdminDataRange = oriReq.isSkipCheckAdminDataRange();
            option.setVariableValue("skipCheckAdminDataRange", skipCheckAdminDataRange ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE));
            // The lookups are prepared only when the admin-range check is not skipped. They are
            // sent as JSON strings because option variables hold text.
            if (!skipCheckAdminDataRange) {
                // 预先准备校验所需数据，序列化后放入操作参数。
                // yesNoMap
                Map<String, String> enumsYesNoMap = EnumsYesNo.getMap();
                option.setVariableValue("yesNoMap", SerializationUtils.toJsonString(enumsYesNoMap));
                // permCtrlTypeMap
                Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(null);
                option.setVariableValue("permCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeMap));
                // permCtrlTypeNumMap
                Map<String, PermCtrlType> permCtrlTypeNumMap = IsoDimHelper.getBigPermCtrlTypeMap(null);
                option.setVariableValue("bigPermCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeNumMap));
                // plainPermItemSet
                GetPlainPermItemListReq getPlainPermItemListReq = new GetPlainPermItemListReq();
                // The plain item list here is always built for DIM_ORG, whatever dim types the
                // entries carry.
                getPlainPermItemListReq.setDimType("DIM_ORG");
                getPlainPermItemListReq.setReturnByField(true);
                getPlainPermItemListReq.setReturnFieldSet(Sets.newHashSet("appNumber", "entityNumber", "permItemNumber"));
                List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(getPlainPermItemListReq);
                Set<PermItem> plainPermItemSet = new HashSet<>(plainPermItemList);
                option.setVariableValue("plainPermItemSet", SerializationUtils.toJsonString(plainPermItemSet));
                // adminChargeAppSet
                long currUserId = RequestContext.get().getCurrUserId();
                Set<String> adminChargeAppSet = new HashSet<>(AdminPermCache.getAdminChargeApps(currUserId, null));
                option.setVariableValue("adminChargeAppSet", SerializationUtils.toJsonString(adminChargeAppSet));
                // allPermItemNumberIdMap
                Map<String, String> allPermItemNumberIdMap = PermItemHelper.getAllPermItemNumberIdMap();
                option.setVariableValue("allPermItemNumberIdMap", SerializationUtils.toJsonString(allPermItemNumberIdMap));
            }
            // The whole batch is saved in one operation, so validation messages for all objects
            // come back together.
            OperationResult opResult = OperationServiceHelper.executeOperate("save",
                    "perm_userpermdetail",
                    addDynList.toArray(new DynamicObject[addDynList.size()]),
                    option);
            // 保存失败时返回校验或错误信息。
            if (!opResult.isSuccess()) {
                // On failure the validation messages are joined with CRLF into one result. A
                // failure with neither messages nor a text message falls through to ok.
                List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
                if (null != allErrorOrValidateInfo && !allErrorOrValidateInfo.isEmpty()) {
                    List<String> collect = allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
                    return PermResult.fail(String.join("\r\n", collect));
                } else {
                    String message = opResult.getMessage();
                    if (StringUtils.isNotEmpty(message)) {
                        return PermResult.fail(message);
                    }
                }
            }
        }

        return PermResult.ok();
    }

    private static PermResult userDirectAssignPerm_del(Set<Long> del_userIdSet, Set<String> del_dimTypeSet, Set<Long> del_dimIdSet, Set<String> del_appIdSet, Set<String> del_entNumSet, Set<String> del_permItemIdSet, Set<String> del_fromTypeDescSet, UserDirectAssignReq oriReq) {
        // Runs only if at least one criterion set is non-empty. It finds the matching rows by id
        // and deletes them through the platform delete operation, with the same logging and skip
        // flags as the add path.
        if ((null != del_userIdSet && !del_userIdSet.isEmpty() )
                || (null != del_dimTypeSet && !del_dimTypeSet.isEmpty())
                || (null != del_dimIdSet && !del_dimIdSet.isEmpty())
                || (null != del_appIdSet && !del_appIdSet.isEmpty())
                || (null != del_entNumSet && !del_entNumSet.isEmpty())
                || (null != del_permItemIdSet && !del_permItemIdSet.isEmpty())) {
            GetUserFuncDimReq userFuncDimReq = new GetUserFuncDimReq();
            // returnType 2 keys the result by row id, and those keys are passed directly as the
            // ids to delete.
            userFuncDimReq.setReturnType(2);
            userFuncDimReq.setUserIdSet(del_userIdSet);
            userFuncDimReq.setDimTypeSet(del_dimTypeSet);
            userFuncDimReq.setDimIdSet(del_dimIdSet);
            userFuncDimReq.setAppIdSet(del_appIdSet);
            userFuncDimReq.setEntNumSet(del_entNumSet);
            userFuncDimReq.setPermItemIdSet(del_permItemIdSet);
            Map<String, UserFuncDim> delUserFuncDimMap = getUserFuncDimMap(userFuncDimReq);

            // When no stored rows match, ok is returned without running the delete operation.
            if (null != delUserFuncDimMap && !delUserFuncDimMap.isEmpty()) {
                OperateOption option = OperateOption.create();
                // 手动操作记录权限日志。
                if (PermCommonUtil.isEnablePermLog()) {
                    option.setVariableValue("ENTSAVE_PERMLOG", "1");
                    option.setVariableValue("permlog_op", "delete");
                    option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
                    option.setVariableValue("permlog_interfacemethod", "UserDirectPermService.userDirectAssignPerm_del");
                    option.setVariableValue("permlog_busitype", "userdirectlist_del");
                    option.setVariableValue("permlog_formnum", "");
                }
                // ishasright
                option.setVariableValue("ishasright", oriReq.isSkipCheckFunPermission() ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE));
                boolean skipCheckAdminDataRange = oriReq.isSkipCheckAdminDataRange();
                option.setVariableValue("skipCheckAdminDataRange", skipCheckAdminDataRange ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE));
                if (!skipCheckAdminDataRange) {
                    // 预先准备校验所需数据，序列化后放入操作参数。
                    // adminChargeUser
                    long currUserId = RequestContext.get().getCurrUserId();
                    AbstractPermissionServiceImpl service = (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
                    UserScopeResult adminChargeUser = service.getAdminChargeUser(currUserId, false);
                    boolean allUser = adminChargeUser.isAllUser();
                    List<Long> userIDs = adminChargeUser.getUserIDs();
                    // The admin's user scope is sent as 1 or 0 plus a JSON list of ids, so the
                    // operation can check each deleted row's user.
                    option.setVariableValue("adminChargeUser_allUser", allUser ? "1" : "0");
                    option.setVariableValue("adminChargeUser_userIDs", StrUtil.fast2JsonString(userIDs));
                    // permCtrlTypeMap
                    Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(null);
                    option.setVariableValue("permCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeMap));
                    // dimHasPermDimResultMap
                    Set<String> dimTypeSet = getDimTypeSet(PermBuilder.of(GetUserFuncDimReq::new)
                            .with(GetUserFuncDimReq::setMainIdSet, delUserFuncDimMap.keySet())
                            .build());
                    // The dim types are read back from the rows being deleted, not from the
                    // request. The granted-object results therefore cover exactly the types
                    // present.
                    Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap = PermCtrlTypeService.getDimHasPermDimResultMap(dimTypeSet, currUserId);
                    option.setVariableValue("dimHasPermDimResultMap", SerializationUtils.toJsonString(dimHasPermDimResultMap));
                    // adminChargeApps
                    List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(currUserId, null);
                    option.setVariableValue("adminChargeApps", SerializationUtils.toJsonString(adminChargeApps));
                }
                // All matching rows are deleted in one operation. Failure handling then mirrors
                // the add path.
                OperationResult opResult = OperationServiceHelper.executeOperate("delete",
                        "perm_userpermdetail",
                        delUserFuncDimMap.keySet().toArray(),
                        option);
                if (!opResult.isSuccess()) {
                    List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
                    if (null != allErrorOrValidateInfo && !allErrorOrValidateInfo.isEmpty()) {
                        List<String> collect = allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
                        return PermResult.fail(String.join("\r\n", collect));
                    } else {
                        String message = opResult.getMessage();
                        if (StringUtils.isNotEmpty(message)) {
                            return PermResult.fail(message);
                        }
                    }
                }
            }

            return PermResult.ok();
        } else {
            return PermResult.ok();
        }
    }

    /**
     * Returns the distinct user ids of perm_userpermdetail rows matching getFilter's conditions.
     * Any criteria set on the request narrow it, not only the permission items.
     */
    public static Set<Long> getUidByPermItem(GetUserFuncDimReq req) {
        Set<Long> result = new HashSet<>(8);
        // 构造过滤条件
        List<QFilter> filterList = getFilter(req);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserDirectPermService.getUidByPermItem",
                "perm_userpermdetail",
                "user",
                filterList.toArray(new QFilter[filterList.size()]),
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                result.add(row.getLong("user"));
            }
        }
        return result;
    }

}
