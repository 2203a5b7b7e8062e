/*
 * Stand-in for the host platform: the metadata writer's plug-in that owns a save; it carries the
 * upgrade strategy and the app group being deployed.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.upgrade.UpgradeStrategy;

public class FormmetaDaoPlugin {

    private UpgradeStrategy upgradeStrategy;
    private String appGroup;

    public UpgradeStrategy getUpgradeStrategy() {
        return upgradeStrategy;
    }

    public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
        this.upgradeStrategy = upgradeStrategy;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }
}
