package kd.bos.schedule.server.next;

import java.util.Set;

/** Stand-in for the Cosmic scheduler's monitor aspect: asked before a task runs (registered under META-INF/services). */
public interface IScheduleMonitorAspect {
    /** The numbers of the apps whose tasks are skipped. */
    Set<String> getDisabledAppNum();
}
