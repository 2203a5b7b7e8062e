/*
 * Mutable request item naming one function permission, by application id, entity number and
 * permission item id, within one dimension object, with a source description and a sub-level flag.
 * The item holds no user id of its own, and no field is checked.
 */
package kd.bos.permission.model.perm.req;

/**
 * Function permission to add or remove for a user in one dimension object.
 */
public class DimFuncPermReq {

    private Long dimId;
    private String appId;
    private String entityNumber;
    /**
     * The permission item id is a string while the dimension id is a Long.
     */
    private String permItemId;
    private String fromTypeDesc;
    /**
     * Nullable Boolean, unlike the primitive flag in UserFuncPerm, so readers must handle null
     * before unboxing.
     */
    private Boolean includeSub;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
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

    public String getFromTypeDesc() {
        return fromTypeDesc;
    }

    public void setFromTypeDesc(String fromTypeDesc) {
        this.fromTypeDesc = fromTypeDesc;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }
}
