/*
 * Stand-in for the host platform: the user module's message catalogue. No bundles: the message
 * is its code, followed by its arguments.
 */
package kd.bos.base.utils.msg;

import java.util.Arrays;

public class UserMessage {

    public static String getMessage(String code) {
        return code;
    }

    public static String getMessage(String code, Object[] args) {
        return args == null || args.length == 0 ? code : code + " " + Arrays.toString(args);
    }
}
