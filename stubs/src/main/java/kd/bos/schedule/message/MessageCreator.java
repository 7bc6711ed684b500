package kd.bos.schedule.message;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;

/** Stand-in for the Cosmic scheduler's message creator: wraps a job into the message sent to the executor. */
public class MessageCreator {
    public static MessageInfo createJobMessage(JobInfo jobInfo) {
        MessageInfo msg = new MessageInfo();
        msg.setJobInfo(jobInfo);
        msg.setTaskId(jobInfo.getTaskId());
        return msg;
    }
}
