package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's job store. */
public interface JobDao {
    JobInfo get(String jobId);
}
