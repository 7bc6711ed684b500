package kd.bos.exception;

/** Stand-in for the Cosmic platform's exception. */
public class KDException extends RuntimeException {
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage() == null ? String.valueOf(cause) : String.format(code.getMessage(), args), cause);
        this.errorCode = code;
    }

    public KDException(ErrorCode code, Object... args) {
        super(code.getMessage() == null ? code.getCode() : String.format(code.getMessage(), args));
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
