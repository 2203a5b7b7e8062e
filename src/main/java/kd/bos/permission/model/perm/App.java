/*
 * Mutable holder of an application's id, number and name, set together by the constructor and
 * changeable one at a time through setters. It has no no-argument constructor, and unlike
 * BusiRole, ComRole and Dim it is not Serializable.
 */
package kd.bos.permission.model.perm;

/**
 * Application with its id, number and name.
 */
public class App {

    private String appId;
    private String appNumber;
    private String appName;

    public App(String appId, String appNumber, String appName) {
        this.appId = appId;
        this.appNumber = appNumber;
        this.appName = appName;
    }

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
}
