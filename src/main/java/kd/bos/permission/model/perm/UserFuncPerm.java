/*
 * Mutable holder for a user's direct function permissions in one dimension object, with the
 * granted permission items gathered in a set.
 */
package kd.bos.permission.model.perm;

import java.util.Set;

/**
 * Direct function permissions of a user in one dimension object.
 */
public class UserFuncPerm {

    private Long userId;
    private Long dimId;
    /**
     * Primitive flag, so it reads false when never set, unlike the nullable includeSub used by the
     * request classes.
     */
    private boolean includeSub;
    /**
     * The setter keeps the caller's set by reference; being a Set, it holds no two equal PermItem
     * entries.
     */
    private Set<PermItem> funcPermSet;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    public Set<PermItem> getFuncPermSet() {
        return funcPermSet;
    }

    public void setFuncPermSet(Set<PermItem> funcPermSet) {
        this.funcPermSet = funcPermSet;
    }
}
