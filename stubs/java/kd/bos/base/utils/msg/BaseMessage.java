/*
 * Stand-in for the host platform: the base module's message catalogue. No bundles: the message
 * is its code.
 */
package kd.bos.base.utils.msg;

public class BaseMessage {

    public static String getMessage(String code) {
        return code;
    }
}
