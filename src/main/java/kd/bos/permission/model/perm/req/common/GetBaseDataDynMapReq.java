/*
 * Bundles four independent id sets (users, apps, entity numbers, permission items) so that one
 * call can name everything to load. Each starts null, and each setter keeps the caller's set
 * rather than a copy.
 */
package kd.bos.permission.model.perm.req.common;

import java.util.Set;

/**
 * Ids of the users, apps, entities and permission items to load in one go.
 */
public class GetBaseDataDynMapReq {

    /**
     * User ids are Long while the other three kinds are String, so they cannot share one set.
     */
    private Set<Long> userIdSet;
    private Set<String> appIdSet;
    private Set<String> entNumSet;
    private Set<String> permItemIdSet;

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }

    public Set<String> getEntNumSet() {
        return entNumSet;
    }

    public void setEntNumSet(Set<String> entNumSet) {
        this.entNumSet = entNumSet;
    }

    public Set<String> getPermItemIdSet() {
        return permItemIdSet;
    }

    public void setPermItemIdSet(Set<String> permItemIdSet) {
        this.permItemIdSet = permItemIdSet;
    }
}
