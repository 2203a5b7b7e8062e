/*
 * Stand-in for the host platform: how an entity's permissions are controlled: function control,
 * the big control type of its dimension, its main and assist dimension fields and its org view.
 */
package kd.bos.entity;

public class PermissionControlType {

    private boolean controlFunction;
    private String dimension;
    private String dataDimensionField;
    private String dataAssistDimensionField;
    private String orgViewNumber;

    public PermissionControlType() {
    }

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

    public void setControlFunction(boolean controlFunction) {
        this.controlFunction = controlFunction;
    }

    /** Big control type of the entity's dimension (DIM_ORG, ...); empty when it has none. */
    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }

    public void setDataDimensionField(String dataDimensionField) {
        this.dataDimensionField = dataDimensionField;
    }

    public String getDataAssistDimensionField() {
        return dataAssistDimensionField;
    }

    public void setDataAssistDimensionField(String dataAssistDimensionField) {
        this.dataAssistDimensionField = dataAssistDimensionField;
    }

    /** No control at all: neither function nor dimension. */
    public boolean isEmptyObject() {
        return !controlFunction && (dimension == null || dimension.isEmpty());
    }

    /** Org view number the entity's org permissions are checked in; empty for the default. */
    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }
}
