/*
 * Options for listing permission items: a dimension type, a flag and a set of field names. The
 * flag is a primitive boolean, so it defaults to false and cannot be null, unlike the other two
 * fields.
 */
package kd.bos.permission.model.perm.req.permitem;

import java.util.Set;

/**
 * Options of the plain (app, entity, item) list of permission items.
 */
public class GetPlainPermItemListReq {

    private String dimType;
    private boolean returnByField;
    private Set<String> returnFieldSet;

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public boolean isReturnByField() {
        return returnByField;
    }

    public void setReturnByField(boolean returnByField) {
        this.returnByField = returnByField;
    }

    public Set<String> getReturnFieldSet() {
        return returnFieldSet;
    }

    public void setReturnFieldSet(Set<String> returnFieldSet) {
        this.returnFieldSet = returnFieldSet;
    }
}
