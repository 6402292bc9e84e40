// Stand-in for the host platform: the platform's unchecked exception carrying an ErrorCode. Written from this project's calls.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        this((Throwable) null, new ErrorCode("", message));
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode code, Object[] args) {
        if (code == null || code.getMessage() == null) return null;
        return args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args);
    }

    public ErrorCode getErrorCode() { return errorCode; }
}
