/*
 * Stand-in for the host platform: hash helpers (java.security.MessageDigest).
 */
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class SHAUtils {

    /** The SHA-256 of the UTF-8 text as lower-case hex. */
    public static String getSHA256StrJava(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
