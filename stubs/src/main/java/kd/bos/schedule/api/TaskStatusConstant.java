package kd.bos.schedule.api;

import kd.bos.dataentity.resource.ResManager;

/** Stand-in for the Cosmic scheduler's task statuses and their display names. */
public class TaskStatusConstant {
    public static final String SCHEDULED = "SCHEDULED";
    public static final String READY = "READY";
    public static final String BEGIN = "BEGIN";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String ABORTED = "ABORTED";
    public static final String SKIP = "SKIP";
    public static final String TIMEOUT = "TIMEOUT";

    /** The name shown for a status; an unknown status is shown as it is. */
    public static String getStatusName(String status) {
        if (status == null) {
            return "";
        }
        switch (status) {
            case SCHEDULED:
                return ResManager.loadKDString("已调度", "TaskStatusConstant_0", "bos-schedule-api");
            case READY:
                return ResManager.loadKDString("就绪", "TaskStatusConstant_1", "bos-schedule-api");
            case BEGIN:
                return ResManager.loadKDString("执行中", "TaskStatusConstant_2", "bos-schedule-api");
            case COMPLETED:
                return ResManager.loadKDString("完成", "TaskStatusConstant_3", "bos-schedule-api");
            case FAILED:
                return ResManager.loadKDString("失败", "TaskStatusConstant_4", "bos-schedule-api");
            case ABORTED:
                return ResManager.loadKDString("已终止", "TaskStatusConstant_5", "bos-schedule-api");
            case SKIP:
                return ResManager.loadKDString("跳过", "TaskStatusConstant_6", "bos-schedule-api");
            case TIMEOUT:
                return ResManager.loadKDString("超时", "TaskStatusConstant_7", "bos-schedule-api");
            default:
                return status;
        }
    }
}
