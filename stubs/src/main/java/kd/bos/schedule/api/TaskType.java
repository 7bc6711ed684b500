package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's task type: a task class and whether it supports rescheduling. */
public class TaskType {
    private final String className;
    private final boolean supportReschedule;

    public TaskType(String className, boolean supportReschedule) {
        this.className = className;
        this.supportReschedule = supportReschedule;
    }

    public String getClassName() {
        return className;
    }

    public boolean isSupportReschedule() {
        return supportReschedule;
    }
}
