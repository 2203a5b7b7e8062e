/*
 * One user's rule on an app, entity and permission item within one dimension object. It pairs the
 * after rule (afterDataRuleId and afterDataRuleName, fixed by the constructor) with the pre rule
 * (preDataRuleId and preDataRuleName). The two pre fields are the only ones with setters, so they
 * alone change after construction and are null until set. equals and hashCode are not overridden.
 */
package kd.bos.permission.model.perm.user;

/**
 * Data rule of a user on an entity permission item in one dimension object.
 */
public class UserDrDim {

    private String appId;
    private String entityNumber;
    private String permItemId;
    private Long afterDataRuleId;
    private Long dimId;
    private String includesuborg;
    private String dimType;
    private Long userId;
    private String afterDataRuleName;
    private Long preDataRuleId;
    private String preDataRuleName;

    /**
     * Several parameters share a type: appId, entityNumber and permItemId are Strings, and
     * afterDataRuleId, dimId and userId are Longs, so a swapped argument compiles silently. The
     * pre rule is not a parameter here.
     */
    public UserDrDim(String appId, String entityNumber, String permItemId, Long afterDataRuleId, Long dimId, String includesuborg, String dimType, Long userId, String afterDataRuleName) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.permItemId = permItemId;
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

    public String getPermItemId() {
        return permItemId;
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
