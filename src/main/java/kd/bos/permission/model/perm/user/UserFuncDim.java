/*
 * Mutable bean for one stored row of a user's function permission: row id, user, app, entity,
 * permission item, and the dimension type and object with an include-sub flag. Only the implicit
 * no-argument constructor exists, so all fields begin null and are filled through setters.
 */
package kd.bos.permission.model.perm.user;

/**
 * Stored direct function-permission row of a user.
 */
public class UserFuncDim {

    /**
     * The row id is a String, while userId and dimId are Longs.
     */
    private String id;
    private Long userId;
    private String appId;
    private String entityNumber;
    private String permItemId;
    private String dimType;
    private Long dimId;
    private Boolean includeSub;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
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

    /**
     * May return null if never set, so unboxing the result directly can throw
     * NullPointerException.
     */
    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }
}
