/*
 * Stand-in for the host platform: the platform's error codes; the message is the argument given.
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode findPropertyFailed = new ErrorCode("bos.findPropertyFailed", "%s");

    public static final ErrorCode sQLConnection = new ErrorCode("bos.sQLConnection", "%s");
}
