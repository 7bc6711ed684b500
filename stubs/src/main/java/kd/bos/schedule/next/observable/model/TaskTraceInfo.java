package kd.bos.schedule.next.observable.model;

import java.util.Date;

/** Stand-in for the Cosmic platform's task trace: one t_sch_tasktrace row (task, status, the record lines). */
public class TaskTraceInfo {
    private String taskId;
    private String jobId;
    private String status;
    private String taskRecord;
    private Date modifyTime;
    private long groupId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTaskRecord() {
        return taskRecord;
    }

    public void setTaskRecord(String taskRecord) {
        this.taskRecord = taskRecord;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        return "TaskTraceInfo{taskId=" + taskId + ", status=" + status + ", groupId=" + groupId + "}";
    }
}
