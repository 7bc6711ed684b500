package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's job notify event: the message of the task that ended. */
public class JobNotifyEvent {
    private final MessageInfo messageInfo;

    public JobNotifyEvent(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }
}
