/*
 * Stand-in for the host platform: permission filters of lists: the main business-organisation
 * property of an entity is its org dimension field, and the filter keeps the orgs on which the
 * current user holds view permission (asked of the registered PermissionService).
 */
package kd.bos.entity.filter;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.perm.req.permctrltype.GetAllHasPermDimObjsReq;
import kd.bos.service.ServiceFactory;

public class PermissionFilterUtil {

    public static MainOrgProp getMainOrgProp(MainEntityType type) {
        PermissionControlType ctrlType = type.getPermissionControlType();
        String field = ctrlType.getDataDimensionField();
        return "DIM_ORG".equals(ctrlType.getDimension()) && field != null && !field.isEmpty() ? new MainOrgProp(field) : null;
    }

    public static QFilter getAllPermOrgFilter(MainOrgProp mainOrgProp, String entityNum, String appId) {
        GetAllHasPermDimObjsReq req = new GetAllHasPermDimObjsReq();
        req.setUserId(RequestContext.get().getCurrUserId());
        req.setAppId(appId);
        req.setEntityNum(entityNum);
        req.setPermItemId("47150e89000000ac");
        HasPermOrgResult result = ServiceFactory.getService(PermissionService.class).getAuthorizedBizOrg(req);
        return result.hasAllOrgPerm() ? null : new QFilter(mainOrgProp.getName(), "in", result.getHasPermOrgs());
    }
}
