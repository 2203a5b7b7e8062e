/*
 * Serializable wrapper for one set of app ids, kept by reference and null until set.
 */
package kd.bos.permission.model.perm.req.user;

import java.io.Serializable;
import java.util.Set;

/**
 * Apps whose permission holders are asked for.
 */
public class GetUidByPermItemReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> appIdSet;

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }
}
