/*
 * Stand-in for the host platform: one function permission point of an entity, a row of
 * t_perm_functionperm (mapped by the host metadata entity permissionmeta).
 */
package kd.bos.metadata;

public class PermissionMeta {

    private String id;
    private String entityTypeId;
    private String permItemId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
