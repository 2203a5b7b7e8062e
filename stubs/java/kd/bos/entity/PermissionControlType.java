/*
 * Stand-in for the host platform: how an entity's permissions are controlled, read from the host
 * table t_meta_entityperm (one row per entity number; no row: function control, no dimension).
 */
package kd.bos.entity;

public class PermissionControlType {

    private final boolean controlFunction;
    private final String dimension;
    private final String dataDimensionField;
    private final String dataAssistDimensionField;
    private final String orgViewNumber;

    public PermissionControlType(boolean controlFunction, String dimension, String dataDimensionField,
                                 String dataAssistDimensionField, String orgViewNumber) {
        this.controlFunction = controlFunction;
        this.dimension = dimension;
        this.dataDimensionField = dataDimensionField;
        this.dataAssistDimensionField = dataAssistDimensionField;
        this.orgViewNumber = orgViewNumber;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }

    /** Big control type of the entity's dimension (DIM_ORG, ...); empty when it has none. */
    public String getDimension() {
        return dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }

    public String getDataAssistDimensionField() {
        return dataAssistDimensionField;
    }

    /** No control at all: neither function nor dimension. */
    public boolean isEmptyObject() {
        return !controlFunction && (dimension == null || dimension.isEmpty());
    }

    /** Org view number the entity's org permissions are checked in; empty for the default. */
    public String getOrgViewNumber() {
        return orgViewNumber;
    }
}
