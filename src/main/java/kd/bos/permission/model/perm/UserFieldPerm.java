/*
 * Groups the direct field rules of one user within one dimension object, together with the
 * includeSub flag. It is a mutable bean in which includeSub defaults to false and the other fields
 * start null, so fieldPermSet must be set before anything iterates it.
 */
package kd.bos.permission.model.perm;

import java.util.Set;

/**
 * Direct field rules of a user in one dimension object.
 */
public class UserFieldPerm {

    private Long userId;
    private Long dimId;
    private boolean includeSub;
    private Set<FieldPerm> fieldPermSet;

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

    public Set<FieldPerm> getFieldPermSet() {
        return fieldPermSet;
    }

    public void setFieldPermSet(Set<FieldPerm> fieldPermSet) {
        this.fieldPermSet = fieldPermSet;
    }
}
