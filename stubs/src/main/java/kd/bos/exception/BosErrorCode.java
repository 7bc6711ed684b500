package kd.bos.exception;

/** Stand-in for the Cosmic platform's BOS error codes. */
public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
}
