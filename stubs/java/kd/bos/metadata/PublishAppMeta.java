/*
 * Stand-in for the host platform: the app an entity is published in, a row of t_perm_bizobjapp
 * (mapped by the host metadata entity publishappmeta).
 */
package kd.bos.metadata;

public class PublishAppMeta {

    private String id;
    private String bizObjId;
    private String bizAppId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBizObjId() {
        return bizObjId;
    }

    public void setBizObjId(String bizObjId) {
        this.bizObjId = bizObjId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }
}
