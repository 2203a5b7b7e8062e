/*
 * Stand-in for the host platform: localised texts. No message bundles: the default text given is
 * returned, formatted with its arguments; where no text is given, the key (with its arguments).
 */
package kd.bos.dataentity.resource;

import java.util.Arrays;

public class ResManager {

    public static String loadKDString(String defaultText, String key, String project, Object... args) {
        if (args == null || args.length == 0 || defaultText == null) {
            return defaultText;
        }
        return String.format(defaultText, args);
    }

    public static String getKDString(String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return key;
        }
        return key + " " + Arrays.toString(args);
    }
}
