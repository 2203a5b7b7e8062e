/*
 * Holds one data-rule change of a user within a dimension object for the permission log, including
 * the rule before and after the change. It is a mutable bean: every field starts null and is set
 * on its own, and nothing ties the id and name pairs, or the change type and its description,
 * together. Compared with LogDimFunc, it has no user id and adds the before and after rule fields.
 */
package kd.bos.permission.model.perm;

import kd.bos.permission.enums.EnumsDataChangeType;

/**
 * One data-rule change of a user in a dimension, for the permission log.
 */
public class DimNewDrPerm {

    private String cloudId;
    private String appId;
    private String entityId;
    /**
     * The permission item the rule applies to, the same String type that PermItem.getPermItemId
     * returns.
     */
    private String permItemId;
    private Long dimId;
    private String includesuborg;
    private String dimType;
    private String opDesc;
    private EnumsDataChangeType dataChangeType;
    /**
     * Set on its own; nothing derives it from dataChangeType.
     */
    private String dataChangeTypeDesc;
    /**
     * Id and name of the rule before the change, set separately, so a caller may fill one without
     * the other.
     */
    private Long preDataRuleId;
    private String preDataRuleName;
    /**
     * Id and name of the rule after the change; nothing here compares them with the previous rule.
     */
    private Long afterDataRuleId;
    private String afterDataRuleName;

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

    public Long getPreDataRuleId() {
        return preDataRuleId;
    }

    public void setPreDataRuleId(Long preDataRuleId) {
        this.preDataRuleId = preDataRuleId;
    }

    public String getPreDataRuleName() {
        return preDataRuleName;
    }

    public void setPreDataRuleName(String preDataRuleName) {
        this.preDataRuleName = preDataRuleName;
    }

    public Long getAfterDataRuleId() {
        return afterDataRuleId;
    }

    public void setAfterDataRuleId(Long afterDataRuleId) {
        this.afterDataRuleId = afterDataRuleId;
    }

    public String getAfterDataRuleName() {
        return afterDataRuleName;
    }

    public void setAfterDataRuleName(String afterDataRuleName) {
        this.afterDataRuleName = afterDataRuleName;
    }
}
