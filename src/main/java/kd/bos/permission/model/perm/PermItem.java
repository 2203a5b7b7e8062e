/*
 * Flattened view of one permission item, together with the app and entity it belongs to, each
 * given by id or number plus a display name. It is a mutable bean with only the default
 * constructor, so every field starts null until its setter runs. No setter checks any other field,
 * and nothing links appId, appNumber and appName to an App instance.
 */
package kd.bos.permission.model.perm;

/**
 * Permission item of an entity in an app.
 */
public class PermItem {

    private String appId;
    private String appNumber;
    private String appName;
    private String entityNumber;
    private String entityName;
    /**
     * The item's own id, number and name, set separately, with no check that they agree.
     */
    private String permItemId;
    private String permItemNumber;
    private String permItemName;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }
}
