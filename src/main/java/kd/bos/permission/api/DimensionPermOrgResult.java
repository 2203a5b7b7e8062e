/*
 * Serializable pair of HasPermOrgResult values, one for the entity's main dimension and one for
 * its assistant dimension, which PermissionService.getAllPermDimObj returns. Both are stored as
 * given and either can be replaced through its setter, so a caller must handle a null side itself.
 */
package kd.bos.permission.api;

import java.io.Serializable;

/**
 * Permitted objects of an entity's main and assistant dimension.
 */
public class DimensionPermOrgResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private HasPermOrgResult mainDimension;
    private HasPermOrgResult assistDimension;

    public DimensionPermOrgResult(HasPermOrgResult mainDimension, HasPermOrgResult assistDimension) {
        this.mainDimension = mainDimension;
        this.assistDimension = assistDimension;
    }

    public HasPermOrgResult getMainDimension() {
        return mainDimension;
    }

    public void setMainDimension(HasPermOrgResult mainDimension) {
        this.mainDimension = mainDimension;
    }

    public HasPermOrgResult getAssistDimension() {
        return assistDimension;
    }

    public void setAssistDimension(HasPermOrgResult assistDimension) {
        this.assistDimension = assistDimension;
    }
}
