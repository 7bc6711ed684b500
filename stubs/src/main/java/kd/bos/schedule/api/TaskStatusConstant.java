package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's task statuses (t_sch_task.fstatus) and their names. */
public class TaskStatusConstant {
    public static final String SCHEDULED = "SCHEDULED";
    public static final String BEGIN = "BEGIN";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String ABORTED = "ABORTED";
    public static final String TIMEOUT = "TIMEOUT";
    public static final String SKIP = "SKIP";

    public static String getStatusName(String status) {
        switch (status == null ? "" : status) {
            case SCHEDULED:
                return "已调度";
            case BEGIN:
                return "开始";
            case RUNNING:
                return "运行中";
            case COMPLETED:
                return "完成";
            case FAILED:
                return "失败";
            case ABORTED:
                return "终止";
            case TIMEOUT:
                return "超时";
            case SKIP:
                return "跳过";
            default:
                return status;
        }
    }
}
