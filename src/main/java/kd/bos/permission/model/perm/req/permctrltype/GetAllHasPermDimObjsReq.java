/*
 * Serializable query input naming a user, an org view, a flag for filtering by that view, and the
 * app, entity and permission item to check. Fields start null and nothing is checked, so the
 * reader decides what a missing value means.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.io.Serializable;

/**
 * Request for the dimension objects on which a user holds a permission item.
 */
public class GetAllHasPermDimObjsReq implements Serializable {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Long userId;
    private String orgViewNum;
    /**
     * Boxed Boolean, so it may be null, and unboxing a null here throws NullPointerException.
     */
    private Boolean filterByOrgView;
    private String appId;
    private String entityNum;
    private String permItemId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getOrgViewNum() {
        return orgViewNum;
    }

    public void setOrgViewNum(String orgViewNum) {
        this.orgViewNum = orgViewNum;
    }

    public Boolean getFilterByOrgView() {
        return filterByOrgView;
    }

    public void setFilterByOrgView(Boolean filterByOrgView) {
        this.filterByOrgView = filterByOrgView;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
