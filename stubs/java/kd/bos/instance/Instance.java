/*
 * Stand-in for the host platform: this node's cluster (setting clusterName, "local" without one).
 */
package kd.bos.instance;

import kd.bos.util.SystemProperties;

public class Instance {

    public static String getClusterName() {
        String name = SystemProperties.getWithEnv("clusterName");
        return name == null || name.isEmpty() ? "local" : name;
    }
}
