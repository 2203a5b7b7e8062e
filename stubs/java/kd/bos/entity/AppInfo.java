/*
 * Stand-in for the host platform: the metadata of an application.
 */
package kd.bos.entity;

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
}
