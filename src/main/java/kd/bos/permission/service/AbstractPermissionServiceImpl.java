package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DimensionPermOrgResult;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.req.permctrltype.GetAllHasPermDimObjsReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.util.StringUtils;

/**
 * The permission service's answers that need no routing by entity: what an administrator
 * governs, data permissions, the dimension objects a user holds an item on, and the org view of
 * an entity. The routed questions are left to the implementations.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

    /**
     * Users the administrator governs: all, or those of his admin groups.
     */
    public UserScopeResult getAdminChargeUser(long adminUserId, boolean includeDisabled) {
        GetHasPermUserResp resp = PermCtrlTypeService.getAdminHasPermUser(new GetHasPermUserReq("bos_org", adminUserId, null, null));
        List<Long> userIds = new ArrayList<>();
        for (PermUser user : resp.getUserSet()) {
            userIds.add(user.getId());
        }
        return new UserScopeResult(resp.isHasAllUser(), userIds);
    }

    /**
     * Organisations (administrative and business units) the administrator governs.
     */
    public HasPermOrgResult getAdminChargeOrgAndBizUnit(long adminUserId) {
        GetHasPermPermCtrlObjResp resp = PermCtrlTypeService.getAdminHasPermPermCtrlObj(
                new GetHasPermPermCtrlObjReq("bos_org", adminUserId, null, null));
        List<Long> orgIds = new ArrayList<>();
        for (Dim dim : resp.getHasPermDimSet()) {
            orgIds.add(dim.getDimId());
        }
        return new HasPermOrgResultImpl(resp.isHasAllDimPerm(), orgIds);
    }

    public QFilter getDataPermWithOrg(long userId, String appId, String entityNum) {
        return DataPermission.getDataPermWithOrg(userId, appId, entityNum);
    }

    public QFilter getDataPermWithOrg(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        return DataPermission.getDataPermWithOrg(userId, appId, entityNum, customParam);
    }

    /**
     * Objects of the entity's dimension on which the user holds the item.
     */
    public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        return FunctionPermission.getAllPermDimObjs(userId, PermCommonUtil.getDimTypeByEntityNum(entityNum),
                PermCommonUtil.getPermOrgFuncId(entityNum), appId, entityNum, permItemId);
    }

    /**
     * Org view number the entity's permissions are checked in.
     */
    public Object queryViewSchemeCfg(String appId, String entityNum) {
        return PermCommonUtil.getPermOrgFuncId(entityNum);
    }

    /**
     * The operation rule of the operation, as the special data-permission filter of the entity.
     */
    public PermResult getSpecialDataPermFilter(Long userId, String appId, String entityNum, String operation) {
        return PermResult.ok(getOperationRuleFilter(userId, appId, entityNum, operation, null));
    }

    @Override
    public HasPermOrgResult getAuthorizedBizOrg(GetAllHasPermDimObjsReq req) {
        String orgView = StringUtils.isEmpty(req.getOrgViewNum()) ? PermCommonUtil.getPermOrgFuncId(req.getEntityNum()) : req.getOrgViewNum();
        HasPermDimObjResult result = FunctionPermission.getAllPermDimObjs(req.getUserId(), "bos_org", orgView,
                req.getAppId(), req.getEntityNum(), req.getPermItemId());
        return new HasPermOrgResultImpl(result.hasAllDimObjPerm(), result.getHasPermDimObjs());
    }

    @Override
    public DimensionPermOrgResult getAllPermDimObj(Long userId, String appId, String entityNum, String permItemId) {
        HasPermDimObjResult main = getHasPermDimObjs(userId, appId, entityNum, permItemId);
        HasPermOrgResult mainResult = new HasPermOrgResultImpl(main.hasAllDimObjPerm(), main.getHasPermDimObjs());
        return new DimensionPermOrgResult(mainResult, mainResult);
    }
}
