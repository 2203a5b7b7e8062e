/*
 * Holds one function-permission change of a user within a dimension object, as a mutable bean for
 * the permission log. Unlike LogDimField, it carries the user id itself and names a permission
 * item instead of a field and a control mode. All fields start null and are set on their own, and
 * none is derived from another.
 */
package kd.bos.permission.log.model;

import kd.bos.permission.enums.EnumsDataChangeType;

/**
 * One function-permission change of a user in a dimension, for the permission log.
 */
public class LogDimFunc {

    /**
     * The only place this record identifies the user; it stays null until setUserId is called.
     */
    private Long userId;
    private String cloudId;
    private String appId;
    private String entityId;
    /**
     * Permission item id as a String, the same type that PermItem.getPermItemId returns.
     */
    private String permItemId;
    private Long dimId;
    /**
     * Kept as a string, as in LogDimField.
     */
    private String includesuborg;
    private String dimType;
    private String opDesc;
    private EnumsDataChangeType dataChangeType;
    /**
     * Set separately from dataChangeType; nothing keeps the two in step.
     */
    private String dataChangeTypeDesc;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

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

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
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
