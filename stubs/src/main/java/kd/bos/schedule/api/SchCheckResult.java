package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's check result: code 0 when the check passed, else a failure code and message. */
public class SchCheckResult {
    private final Integer code;
    private final String msg;

    public SchCheckResult(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
