package kd.bos.schedule.utils;

import kd.bos.schedule.api.IScheduleEntityInvoker;
import kd.bos.servicehelper.schedule.ScheduleDataEntityInvoker;

/** Stand-in for the Cosmic platform's scheduler entity utilities: hands out the entity reader. */
public final class ScheduleDataEntityUtils {
    private ScheduleDataEntityUtils() {
    }

    public static IScheduleEntityInvoker getInvoker() {
        return new ScheduleDataEntityInvoker();
    }
}
