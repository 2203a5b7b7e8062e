/*
 * Same shape as UserDrDim, but keyed by an entity property (propKey with propEntNum) instead of a
 * permission item. The constructor fixes the identifying and after-rule fields, and the pre-rule
 * id and name are filled afterwards through the only two setters. Equality is object identity,
 * since equals and hashCode are not overridden.
 */
package kd.bos.permission.model.perm.user;

/**
 * Property data rule of a user on an entity property in one dimension object.
 */
public class UserDrPrDim {

    private String appId;
    private String entityNumber;
    private String propKey;
    private String propEntNum;
    private Long afterDataRuleId;
    private Long dimId;
    /**
     * includesuborg is a String here, while UserFieldPermDim and UserFuncDim hold includeSub as a
     * Boolean, so values do not pass between them without conversion.
     */
    private String includesuborg;
    private String dimType;
    private Long userId;
    private String afterDataRuleName;
    private Long preDataRuleId;
    private String preDataRuleName;

    /**
     * propKey and propEntNum are adjacent Strings, as are appId and entityNumber, so arguments
     * must follow exactly this order.
     */
    public UserDrPrDim(String appId, String entityNumber, String propKey, String propEntNum, Long afterDataRuleId, Long dimId, String includesuborg, String dimType, Long userId, String afterDataRuleName) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.propKey = propKey;
        this.propEntNum = propEntNum;
        this.afterDataRuleId = afterDataRuleId;
        this.dimId = dimId;
        this.includesuborg = includesuborg;
        this.dimType = dimType;
        this.userId = userId;
        this.afterDataRuleName = afterDataRuleName;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPropKey() {
        return propKey;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public Long getAfterDataRuleId() {
        return afterDataRuleId;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getIncludesuborg() {
        return includesuborg;
    }

    public String getDimType() {
        return dimType;
    }

    public Long getUserId() {
        return userId;
    }

    public String getAfterDataRuleName() {
        return afterDataRuleName;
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
}
