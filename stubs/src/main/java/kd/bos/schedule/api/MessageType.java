package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's message types: each kind of job runs in its own executor thread pool. */
public enum MessageType {
    BIZJOB, REALTIMEJOB, WorkFlowJOB, DETECTJOB;

    /** The message type a job type's tasks run under (a task row's job type, "WF" or "WORKFLOW" for workflow). */
    public static MessageType ofJobType(String jobType) {
        if ("REALTIME".equals(jobType)) {
            return REALTIMEJOB;
        }
        if ("WF".equals(jobType) || "WORKFLOW".equals(jobType)) {
            return WorkFlowJOB;
        }
        return "DETECT".equals(jobType) ? DETECTJOB : BIZJOB;
    }
}
