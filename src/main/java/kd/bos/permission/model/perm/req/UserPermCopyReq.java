/*
 * Serializable request to copy permissions from one source user to a list of target users, with
 * four independent flags choosing which kinds are copied. The flags are set through setX methods
 * but read through methods named after the flag itself, with no get or is prefix.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.List;

/**
 * Request to copy one user's permissions to other users.
 */
public class UserPermCopyReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sourceUserId;
    /**
     * Being a List, it may hold duplicate target ids or the source id itself; nothing here filters
     * them.
     */
    private List<Long> targetUserIds;
    /**
     * Primitive flags, so any flag not set reads false.
     */
    private boolean copyUserPerm;
    private boolean copyDisFuncPerm;
    private boolean copyRole;
    private boolean copyBizRole;

    public Long getSourceUserId() {
        return sourceUserId;
    }

    public void setSourceUserId(Long sourceUserId) {
        this.sourceUserId = sourceUserId;
    }

    public List<Long> getTargetUserIds() {
        return targetUserIds;
    }

    public void setTargetUserIds(List<Long> targetUserIds) {
        this.targetUserIds = targetUserIds;
    }

    public void setCopyUserPerm(boolean copyUserPerm) {
        this.copyUserPerm = copyUserPerm;
    }

    public void setCopyDisFuncPerm(boolean copyDisFuncPerm) {
        this.copyDisFuncPerm = copyDisFuncPerm;
    }

    public void setCopyRole(boolean copyRole) {
        this.copyRole = copyRole;
    }

    public void setCopyBizRole(boolean copyBizRole) {
        this.copyBizRole = copyBizRole;
    }

    public boolean copyUserPerm() {
        return copyUserPerm;
    }

    public boolean copyDisFuncPerm() {
        return copyDisFuncPerm;
    }

    public boolean copyRole() {
        return copyRole;
    }

    public boolean copyBizRole() {
        return copyBizRole;
    }
}
