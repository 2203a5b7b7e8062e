/*
 * Stand-in for the host platform: the design metadata of an entity. The stand-in keeps the parts
 * the permission module reads: id, root entity, owning app, original app number, permission
 * control settings and the ids of its permission items; it builds the function-permission and
 * app rows from them. The host keeps it as JSON in t_meta_entitydesign.fdata (see MetadataDao).
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.PermissionControlType;
import kd.bos.metadata.PermissionMeta;
import kd.bos.metadata.PublishAppMeta;

public class EntityMetadata {

    private String id;
    private Entity rootEntity;
    private String bizappId;
    private String originAppNumber;
    private PermissionControlType permissionControlType;
    private List<String> permItems = new ArrayList<>();

    public List<PermissionMeta> buildPermissionMetas() {
        List<PermissionMeta> list = new ArrayList<>();
        for (String permItem : permItems) {
            PermissionMeta meta = new PermissionMeta();
            meta.setEntityTypeId(rootEntity == null ? null : rootEntity.getKey());
            meta.setPermItemId(permItem);
            list.add(meta);
        }
        return list;
    }

    public List<PublishAppMeta> buildPublishAppMetas() {
        List<PublishAppMeta> list = new ArrayList<>();
        if (bizappId != null && !bizappId.isEmpty()) {
            PublishAppMeta meta = new PublishAppMeta();
            meta.setBizObjId(rootEntity == null ? null : rootEntity.getKey());
            meta.setBizAppId(bizappId);
            list.add(meta);
        }
        return list;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Entity getRootEntity() {
        return rootEntity;
    }

    public void setRootEntity(Entity rootEntity) {
        this.rootEntity = rootEntity;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getOriginAppNumber() {
        return originAppNumber;
    }

    public void setOriginAppNumber(String originAppNumber) {
        this.originAppNumber = originAppNumber;
    }

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    public void setPermissionControlType(PermissionControlType permissionControlType) {
        this.permissionControlType = permissionControlType;
    }

    public List<String> getPermItems() {
        return permItems;
    }

    public void setPermItems(List<String> permItems) {
        this.permItems = permItems;
    }
}
