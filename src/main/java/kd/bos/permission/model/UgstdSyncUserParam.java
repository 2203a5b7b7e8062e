/*
 * Bundles the inputs for syncing users by user group category: the category ids, the source type
 * for the synced users and the log request. It has only the implicit no-argument constructor, so
 * all three values come through setters and stay null otherwise.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.perm.req.PermLogReq;

/**
 * 按用户组分类同步用户的参数
 */
public class UgstdSyncUserParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Typed as Long ids, unlike the Object set in UgSyncUserParam.
     */
    private Set<Long> ugstdIdSet;
    private GrpUsrFromTypeEnum grpUsrFromTypeEnum;
    private PermLogReq permLogReq;

    public Set<Long> getUgstdIdSet() {
        return ugstdIdSet;
    }

    public void setUgstdIdSet(Set<Long> ugstdIdSet) {
        this.ugstdIdSet = ugstdIdSet;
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
