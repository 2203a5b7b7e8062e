package kd.bos.permission.model.perm.req.comrole.get;

import java.util.Set;

/**
 * Filter of common roles by the apps they grant and their enable flag.
 */
public class GetComRoleFuncPermReq {

    private Set<String> appIdSet;
    private Set<String> comRoleEnableSet;

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }

    public Set<String> getComRoleEnableSet() {
        return comRoleEnableSet;
    }

    public void setComRoleEnableSet(Set<String> comRoleEnableSet) {
        this.comRoleEnableSet = comRoleEnableSet;
    }
}
