package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's message: the job a message carries to the executor, with its task id. */
public class MessageInfo {
    private String taskId;
    private JobInfo jobInfo;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo fetchJobInfo() {
        return jobInfo;
    }
}
