package kd.bos.permission.common.util;

import kd.bos.session.SHAUtils;

/**
 * SHA-256 digests, as cache keys.
 */
public class SHAUtil {

    /** The SHA-256 digest of the text, in lower-case hex. */
    public static String encode(String text) {
        return SHAUtils.getSHA256StrJava(text);
    }
}
