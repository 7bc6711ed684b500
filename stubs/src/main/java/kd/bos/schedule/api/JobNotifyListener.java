package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's job notify listener: told of each task that ended (registered under META-INF/services). */
public interface JobNotifyListener {
    void sendMessage(JobNotifyEvent event);
}
