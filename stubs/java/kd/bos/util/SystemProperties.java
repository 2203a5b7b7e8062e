/*
 * Stand-in for the host platform: a setting from the system properties, else the environment.
 */
package kd.bos.util;

public class SystemProperties {

    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
