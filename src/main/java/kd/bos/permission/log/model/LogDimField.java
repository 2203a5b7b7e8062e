/*
 * Holds one field-permission change of a user within a dimension object, as a mutable bean for the
 * permission log. The app, entity, field and control mode say what changed, dimId, dimType and
 * includesuborg say where, and the change type with its description says how. Nothing is validated
 * or derived: every field starts null and is set on its own through its setter.
 */
package kd.bos.permission.log.model;

import kd.bos.permission.enums.EnumsDataChangeType;

/**
 * One field-permission change of a user in a dimension, for the permission log.
 */
public class LogDimField {

    private String cloudId;
    private String appId;
    private String entityId;
    private String fieldName;
    /**
     * Kept as a plain string, and nothing ties it to the field name.
     */
    private String controlMode;
    private Long dimId;
    /**
     * A string here, whereas UserFieldPerm holds includeSub as a boolean, so copying between the
     * two needs a conversion.
     */
    private String includesuborg;
    private String dimType;
    private String opDesc;
    private EnumsDataChangeType dataChangeType;
    /**
     * Not derived from dataChangeType; the caller sets both, and nothing keeps them in step.
     */
    private String dataChangeTypeDesc;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getIncludesuborg() {
        return includesuborg;
    }

    public void setIncludesuborg(String includesuborg) {
        this.includesuborg = includesuborg;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }

    public EnumsDataChangeType getDataChangeType() {
        return dataChangeType;
    }

    public void setDataChangeType(EnumsDataChangeType dataChangeType) {
        this.dataChangeType = dataChangeType;
    }

    public String getDataChangeTypeDesc() {
        return dataChangeTypeDesc;
    }

    public void setDataChangeTypeDesc(String dataChangeTypeDesc) {
        this.dataChangeTypeDesc = dataChangeTypeDesc;
    }
}
