/*
 * Implements HasPermDimObjResult with an all-objects flag, an explicit id list and a dimension
 * type string that only this class exposes.
 */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Dimension objects on which a user holds a permission (all, or the listed ones).
 */
public class HasPermDimObjResultImpl implements HasPermDimObjResult {

    private boolean hasAllDimObjPerm;
    private List<Long> hasPermDimObjs;
    private String dimType;

    public HasPermDimObjResultImpl(boolean hasAllDimObjPerm, List<Long> hasPermDimObjs, String dimType) {
        this.hasAllDimObjPerm = hasAllDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
        this.dimType = dimType;
    }

    @Override
    public boolean hasAllDimObjPerm() {
        return hasAllDimObjPerm;
    }

    @Override
    public List<Long> getHasPermDimObjs() {
        // A null list is replaced by a fresh empty list on each call, so adding to that list
        // changes nothing stored.
        return hasPermDimObjs == null ? new ArrayList<>(0) : hasPermDimObjs;
    }

    public String getDimType() {
        return dimType;
    }
}
