/*
 * Stand-in for the host platform: new global session ids.
 */
package kd.bos;

import java.util.UUID;

public class SessionIdUtils {

    public static String newSessionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
