package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Organisations on which a user holds a permission (all, or the listed ones).
 */
public class HasPermOrgResultImpl implements HasPermOrgResult {

    private boolean hasAllOrgPerm;
    private List<Long> hasPermOrgs;

    public HasPermOrgResultImpl(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    @Override
    public boolean hasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    @Override
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs == null ? new ArrayList<>(0) : hasPermOrgs;
    }
}
