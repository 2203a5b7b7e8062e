/* Stand-in for the host platform: the metadata of a deployed app (id, number, cloud). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

    private final String id;
    private final String number;
    private final String cloudId;

    public AppInfo(String id, String number, String cloudId) {
        this.id = id;
        this.number = number;
        this.cloudId = cloudId;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getCloudId() {
        return cloudId;
    }

    private LocaleString name;

    public AppInfo(String id, String number, String cloudId, LocaleString name) {
        this(id, number, cloudId);
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
