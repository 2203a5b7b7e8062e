/*
 * Stand-in for the host platform: the permission control settings of an entity (function control
 * and its main and assist dimension fields).
 */
package kd.bos.entity;

public class PermissionControlType {

    private boolean controlFunction;
    private String dataDimensionField;
    private String dataAssistDimensionField;

    public boolean isControlFunction() {
        return controlFunction;
    }

    public void setControlFunction(boolean controlFunction) {
        this.controlFunction = controlFunction;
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
}
