/*
 * Bundles the inputs for syncing users by user group: the group ids, the source type recorded for
 * the synced users, and the log request. It can be filled through the three-argument constructor,
 * or through the no-argument constructor and the setters; nothing is checked at construction.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.perm.req.PermLogReq;

/**
 * 按用户组同步用户的参数
 */
public class UgSyncUserParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The element type is Object, unlike the Long set in UgstdSyncUserParam, so no id type is
     * enforced here.
     */
    private Set<Object> userGroupIdSet;
    /**
     * Any GrpUsrFromTypeEnum value, or null, can be stored; GrpUsrFromTypeEnum.check only tests
     * for null.
     */
    private GrpUsrFromTypeEnum grpUsrFromTypeEnum;
    private PermLogReq permLogReq;

    public UgSyncUserParam() {
    }

    public UgSyncUserParam(Set<Object> userGroupIdSet, GrpUsrFromTypeEnum grpUsrFromTypeEnum, PermLogReq permLogReq) {
        this.userGroupIdSet = userGroupIdSet;
        this.grpUsrFromTypeEnum = grpUsrFromTypeEnum;
        this.permLogReq = permLogReq;
    }

    public Set<Object> getUserGroupIdSet() {
        return userGroupIdSet;
    }

    public void setUserGroupIdSet(Set<Object> userGroupIdSet) {
        this.userGroupIdSet = userGroupIdSet;
    }

    public GrpUsrFromTypeEnum getGrpUsrFromTypeEnum() {
        return grpUsrFromTypeEnum;
    }

    public void setGrpUsrFromTypeEnum(GrpUsrFromTypeEnum grpUsrFromTypeEnum) {
        this.grpUsrFromTypeEnum = grpUsrFromTypeEnum;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }
}
