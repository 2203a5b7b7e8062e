/*
 * Stand-in for the host platform: the metadata of an application.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

    private String id;
    private String number;
    private String cloudId;

    public AppInfo(String id, String number, String cloudId) {
        this.id = id;
        this.number = number;
        this.cloudId = cloudId;
    }

    public String getCloudId() {
        return cloudId;
    }

    private LocaleString name;

    public AppInfo(String id, String number, String cloudId, LocaleString name) {
        this(id, number, cloudId);
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
