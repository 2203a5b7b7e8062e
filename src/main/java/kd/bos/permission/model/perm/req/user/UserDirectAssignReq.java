/*
 * Batch wrapper holding a list of per-user UserDirectAssignPermReq entries plus two flags that
 * apply to the whole batch.
 */
package kd.bos.permission.model.perm.req.user;

import java.util.List;

/**
 * Direct function permissions to assign and unassign, user by user.
 */
public class UserDirectAssignReq {

    /**
     * Stored by reference; entries for the same user may repeat, since a list does not merge them.
     */
    private List<UserDirectAssignPermReq> reqList;
    /**
     * Primitive, so both flags read false unless a caller sets them true.
     */
    private boolean skipCheckFunPermission;
    private boolean skipCheckAdminDataRange;

    public List<UserDirectAssignPermReq> getReqList() {
        return reqList;
    }

    public void setReqList(List<UserDirectAssignPermReq> reqList) {
        this.reqList = reqList;
    }

    public boolean isSkipCheckFunPermission() {
        return skipCheckFunPermission;
    }

    public void setSkipCheckFunPermission(boolean skipCheckFunPermission) {
        this.skipCheckFunPermission = skipCheckFunPermission;
    }

    public boolean isSkipCheckAdminDataRange() {
        return skipCheckAdminDataRange;
    }

    public void setSkipCheckAdminDataRange(boolean skipCheckAdminDataRange) {
        this.skipCheckAdminDataRange = skipCheckAdminDataRange;
    }
}
