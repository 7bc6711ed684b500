package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's job types. */
public enum JobType {
    BIZ, REALTIME, WF, DETECT
}
