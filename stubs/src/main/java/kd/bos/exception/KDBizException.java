package kd.bos.exception;

/** Stand-in for the Cosmic platform's business exception: the message is shown to the user. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
