/*
 * Plain mutable holder that ties a field-permission scheme, by its id, to a user, an application,
 * an entity and one dimension object named by type and id. Every property is a wrapper or string
 * with a getter and setter and no validation, so callers may fill and read it in any order and any
 * value may be null.
 */
package kd.bos.permission.model.perm;

/**
 * Field-permission scheme assigned to a user in one dimension object.
 */
public class UserFieldPermScheme {

    private Long userId;
    private Long id;
    private String appId;
    private String entityNumber;
    /**
     * Dimension type and dimension id together name the dimension object; this class does not
     * check one against the other.
     */
    private String dimType;
    private Long dimId;
    /**
     * Both this flag and sensitive are kept as strings rather than booleans, so their accepted
     * values are fixed by whatever code fills them, not here.
     */
    private String includeSub;
    private String sensitive;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(String includeSub) {
        this.includeSub = includeSub;
    }

    public String getSensitive() {
        return sensitive;
    }

    public void setSensitive(String sensitive) {
        this.sensitive = sensitive;
    }
}
