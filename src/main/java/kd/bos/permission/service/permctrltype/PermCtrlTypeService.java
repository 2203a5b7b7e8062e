/*
 * Works out what an administrator governs. A super user gets the flag true and an empty set, which
 * stands for everything, not nothing. Any other user gets what the administrator's groups in
 * perm_admingroup cover: dimension objects of one type, first collected by id and then loaded from
 * the dimension type's entity, or users from the groups' user entries. Optional id and number sets
 * in the request narrow either result.
 */
package kd.bos.permission.service.permctrltype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.req.permctrltype.GetDimTypeIdReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetDimTypeIdResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 权限控制类型服务：管理员可管辖的权限控制对象与用户。超级管理员管辖全部；其他管理员管辖其管理员组
 * （perm_admingroup）管辖的隔离维度对象与例外人员
 */
public class PermCtrlTypeService {

    /**
     * 管理员在某隔离维度类型下可管辖的对象，可限定ID、编码
     */
    public static GetHasPermPermCtrlObjResp getAdminHasPermPermCtrlObj(GetHasPermPermCtrlObjReq req) {
        // Callers must read the flag first. With it set, the empty set does not mean no objects.
        if (AdminGroupService.isSuperUser(req.getUserId())) {
            return new GetHasPermPermCtrlObjResp(true, new HashSet<>(0));
        }
        Set<Long> adminGroupIds = AdminGroupService.getAdminGroupIds(req.getUserId());
        Set<Long> dimIds = new HashSet<>(8);
        if (!adminGroupIds.isEmpty()) {
            // The group dimension entries of the requested type give the governed object ids.
            for (DynamicObject one : QueryServiceHelper.query("perm_admingroup", "dimentry.dimid",
                    new QFilter[]{new QFilter("id", "in", adminGroupIds), new QFilter("dimentry.dimtype", "=", req.getDimType())})) {
                dimIds.add(one.getLong("dimentry.dimid"));
            }
        }
        if (!CollectionUtils.isEmpty(req.getDimIdSet())) {
            // The requested ids narrow the governed ones by intersection. Groups governing {1, 2,
            // 3} and a request for {2, 9} leave {2}. A null or empty request set leaves the ids as
            // they are.
            dimIds.retainAll(req.getDimIdSet());
        }
        Set<Dim> dims = new HashSet<>(8);
        // With no ids left, the second query is skipped, and the response (false, empty) means
        // nothing is governed.
        if (!dimIds.isEmpty()) {
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("id", "in", dimIds));
            if (!CollectionUtils.isEmpty(req.getDimNumSet())) {
                filters.add(new QFilter("number", "in", req.getDimNumSet()));
            }
            // The dimension type is used as the entity to query, giving each governed object its
            // id and number.
            for (DynamicObject one : QueryServiceHelper.query(req.getDimType(), "id, number", filters.toArray(new QFilter[0]))) {
                dims.add(new Dim(one.getLong("id"), one.getString("number")));
            }
        }
        return new GetHasPermPermCtrlObjResp(false, dims);
    }

    /**
     * 管理员在某隔离维度类型下可管辖的用户，可限定ID、工号
     */
    public static GetHasPermUserResp getAdminHasPermUser(GetHasPermUserReq req) {
        if (AdminGroupService.isSuperUser(req.getUserId())) {
            return new GetHasPermUserResp(true, new HashSet<>(0));
        }
        Set<Long> adminGroupIds = AdminGroupService.getAdminGroupIds(req.getUserId());
        Set<PermUser> users = new HashSet<>(8);
        if (!adminGroupIds.isEmpty()) {
            List<QFilter> filters = new ArrayList<>(3);
            filters.add(new QFilter("id", "in", adminGroupIds));
            // User ids and numbers filter the groups' user entries, and either one may be left
            // out.
            if (!CollectionUtils.isEmpty(req.getUserIdSet())) {
                filters.add(new QFilter("userentry.user", "in", req.getUserIdSet()));
            }
            if (!CollectionUtils.isEmpty(req.getUserNumberSet())) {
                filters.add(new QFilter("userentry.user.number", "in", req.getUserNumberSet()));
            }
            for (DynamicObject one : QueryServiceHelper.query("perm_admingroup",
                    "userentry.user, userentry.user.number, userentry.user.name", filters.toArray(new QFilter[0]))) {
                // A row whose user id reads 0 carries no user and is skipped.
                if (0L != one.getLong("userentry.user")) {
                    users.add(new PermUser(one.getLong("userentry.user"), one.getString("userentry.user.number"),
                            one.getString("userentry.user.name")));
                }
            }
        }
        return new GetHasPermUserResp(false, users);
    }

    /** Ids of the control types whose number (big type) or dimension type is asked for. */
    public static GetDimTypeIdResp getDimTypeId(GetDimTypeIdReq req) {
        // A null type set is queried as an empty set.
        Set<String> types = null == req.getDimTypeSet() ? new HashSet<>(0) : req.getDimTypeSet();
        Set<String> ids = new HashSet<>(8);
        for (DynamicObject one : QueryServiceHelper.query("perm_ctrltype", "id",
                new QFilter("number", "in", types).or(new QFilter("dimtype", "in", types)).toArray())) {
            ids.add(one.getString("id"));
        }
        return new GetDimTypeIdResp(ids);
    }

    /** What the administrator governs, per dimension type. */
    public static Map<String, GetHasPermPermCtrlObjResp> getDimHasPermDimResultMap(Set<String> dimTypes, long adminUserId) {
        Map<String, GetHasPermPermCtrlObjResp> map = new HashMap<>(8);
        for (String dimType : dimTypes) {
            // Each type is asked with no id or number limits, so the full governed set is returned
            // per type.
            map.put(dimType, getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimType, adminUserId, null, null)));
        }
        return map;
    }
}
