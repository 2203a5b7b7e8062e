/*
 * Serializable answer of which users an administrator governs: an all-users flag and a set of
 * PermUser, both fixed at construction.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.model.perm.user.PermUser;

/**
 * 管理员可管辖的用户
 */
public class GetHasPermUserResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否管辖全部用户 */
    private boolean hasAllUser;
    /** 管辖的用户 */
    private Set<PermUser> userSet;

    /**
     * getAdminChargeUser iterates the set without a null check, whatever the flag says.
     */
    public GetHasPermUserResp(boolean hasAllUser, Set<PermUser> userSet) {
        this.hasAllUser = hasAllUser;
        this.userSet = userSet;
    }

    public boolean isHasAllUser() {
        return hasAllUser;
    }

    public Set<PermUser> getUserSet() {
        return userSet;
    }
}
