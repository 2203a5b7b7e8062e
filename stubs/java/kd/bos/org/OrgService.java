/*
 * Stand-in for the host platform: the org service: the orgs of a view (t_org_structure) as bos_org
 * rows, filtered, ordered and paged; the authorized ones are those the permission service grants.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.perm.req.permctrltype.GetAllHasPermDimObjsReq;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgService implements IOrgService {

    private static List<Long> viewOrgs(String orgViewNum) {
        return DB.query(DBRoute.base, "SELECT s.forgid FROM t_org_structure s INNER JOIN t_org_view v ON v.fid = s.fviewid"
                + " WHERE v.fnumber = ?", new Object[]{orgViewNum}, rs -> {
                    List<Long> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                });
    }

    @Override
    public DynamicObjectCollection getBizOrgs(String orgViewNum, QFilter filter, String selectFields, String orderBy, int top) {
        return getBizOrgs(orgViewNum, filter, selectFields, orderBy, 0, top);
    }

    @Override
    public DynamicObjectCollection getBizOrgs(String orgViewNum, QFilter filter, String selectFields, String orderBy, int start, int top) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", viewOrgs(orgViewNum)));
        if (filter != null) {
            filters.add(filter);
        }
        DynamicObjectCollection all = QueryServiceHelper.query("bos_org", selectFields, filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(start, 0); i < all.size() && (top < 0 || page.size() < top); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    @Override
    public DynamicObjectCollection getAuthorizedBizOrgs(long userId, String orgViewNum, String entityNum, String permItemId,
                                                        String appId, QFilter filter, String selectFields, String orderBy, int start, int top) {
        GetAllHasPermDimObjsReq req = new GetAllHasPermDimObjsReq();
        req.setUserId(userId);
        req.setOrgViewNum(orgViewNum);
        req.setFilterByOrgView(true);
        req.setAppId(appId);
        req.setEntityNum(entityNum);
        req.setPermItemId(permItemId);
        HasPermOrgResult result = ServiceFactory.getService(PermissionService.class).getAuthorizedBizOrg(req);
        QFilter authorized = result.hasAllOrgPerm() ? null : new QFilter("id", "in", result.getHasPermOrgs());
        QFilter all = filter == null ? authorized : (authorized == null ? filter : new QFilter("id", "in", result.getHasPermOrgs()).and(filter));
        return getBizOrgs(orgViewNum, all, selectFields, orderBy, start, top);
    }
}
