/*
 * Holds one dimension type and a set of type numbers. The only constructor takes both, so no
 * no-arg instance can be made; either argument may still be null, and the setters can replace them
 * later.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/**
 * Control-type numbers whose ids are asked for.
 */
public class GetDimTypeIdReq {

    private String dimType;
    private Set<String> dimTypeSet;

    public GetDimTypeIdReq(String dimType, Set<String> dimTypeSet) {
        this.dimType = dimType;
        this.dimTypeSet = dimTypeSet;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    public void setDimTypeSet(Set<String> dimTypeSet) {
        this.dimTypeSet = dimTypeSet;
    }
}
