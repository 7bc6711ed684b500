package kd.bos.schedule.next.observable.model;

/**
 * Stand-in for the Cosmic platform's task trace steps: the code a trace line or row carries
 * ("yyyy-MM-dd HH:mm:ss#code" in t_sch_tasktrace.ftaskrecord, the last one in fstatus) and its description.
 * SERVER_* steps are the schedule server's (a broadcast job's group row), the others the executor's.
 */
public enum TaskTraceStatusEnum {
    SERVER_GENERATE_TIME("S01", "调度服务端生成执行时间"),
    SERVER_ACCOUNT_NOT_EXIST("S02", "数据中心不存在，调度服务端不再分配任务。"),
    SERVER_SCHEDULE_VISITOR_PAUSED("S03", "调度服务端已暂停调度计划扫描，任务未分配。"),
    SERVER_PUSH_LOCAL_QUEUE("S04", "调度服务端任务进入本地队列"),
    SERVER_POP_LOCAL_QUEUE("S05", "调度服务端任务离开本地队列"),
    SERVER_BEGIN_SEND_MQ("S06", "调度服务端开始分配任务"),
    SERVER_SEND_MQ_SUCCESS("S07", "调度服务端分配任务成功"),
    SERVER_ERROR("S99", "调度服务端异常，任务未分配。"),
    EXECUTOR_RECEIVE_TASK("E01", "执行端收到任务"),
    EXECUTOR_BEGIN_EXECUTE("E03", "执行端开始执行任务"),
    EXECUTOR_EXECUTE_SUCCESS("E04", "任务执行完成。"),
    EXECUTOR_EXECUTE_FAILED("E05", "任务执行失败，原因见异常日志。"),
    UNKNOWN("", "未知的任务轨迹状态。");

    private final String statusCode;
    private final String statusDesc;

    TaskTraceStatusEnum(String statusCode, String statusDesc) {
        this.statusCode = statusCode;
        this.statusDesc = statusDesc;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    /** The step of a code; UNKNOWN for a code no step has. */
    public static TaskTraceStatusEnum getInstance(String statusCode) {
        for (TaskTraceStatusEnum e : values()) {
            if (e.statusCode.equals(statusCode)) {
                return e;
            }
        }
        return UNKNOWN;
    }
}
