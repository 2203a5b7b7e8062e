/*
 * Stand-in for the host platform: the node's configuration, read from the system properties
 * (-Dkms.key=..., java.io.tmpdir); null where unset.
 */
package kd.bos.util;

public class ConfigurationUtil {

    public static String getString(String key) {
        return System.getProperty(key);
    }
}
