/*
 * Mutable bean for one field rule of a user: the app, entity and field, the dimension type and
 * object, a control mode and an include-sub flag. It has only the implicit constructor, so every
 * field starts null and is filled through setters. equals and hashCode are not overridden.
 */
package kd.bos.permission.model.perm.user;

/**
 * Field rule of a user on an entity field in one dimension object.
 */
public class UserFieldPermDim {

    private Long userId;
    private String appId;
    private String entityNumber;
    private String dimType;
    private Long dimId;
    private String fieldName;
    private String controlMode;
    /**
     * includeSub is a Boolean object and stays null when unset; unboxing a null value into a
     * boolean throws NullPointerException.
     */
    private Boolean includeSub;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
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

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }
}
