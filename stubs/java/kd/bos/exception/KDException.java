/*
 * Stand-in for the host platform: the unchecked platform exception carrying an ErrorCode; the
 * message is the code's template formatted with the arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    protected KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("0", message);
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String message = errorCode.getMessage();
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        return message.contains("%") ? String.format(message, args) : message + " " + java.util.Arrays.toString(args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
