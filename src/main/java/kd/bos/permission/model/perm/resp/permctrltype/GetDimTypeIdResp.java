/*
 * Holds one set of control type ids as Strings, given at construction and replaceable by the
 * setter; both accessors share the same set reference.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.util.Set;

/**
 * Ids of control types.
 */
public class GetDimTypeIdResp {

    private Set<String> dimTypeIdSet;

    public GetDimTypeIdResp(Set<String> dimTypeIdSet) {
        this.dimTypeIdSet = dimTypeIdSet;
    }

    public Set<String> getDimTypeIdSet() {
        return dimTypeIdSet;
    }

    public void setDimTypeIdSet(Set<String> dimTypeIdSet) {
        this.dimTypeIdSet = dimTypeIdSet;
    }
}
