package kd.bos.service;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.stub.Settings;

/**
 * Stand-in for the Cosmic platform's date utilities: the current user's time zone (setting
 * kd.user.timezone, else the machine's), week and month bounds.
 */
public final class KDDateUtils {
    private KDDateUtils() {
    }

    public static TimeZone getUserTimeZone() {
        return TimeZone.getTimeZone(Settings.get("kd.user.timezone", TimeZone.getDefault().getID()));
    }

    /** First moment of the week offset weeks from the date's week; firstDayOfWeek as in Calendar (2 = Monday). */
    public static Date getTheWeekStart(int offset, Date date, int firstDayOfWeek) {
        Calendar c = dayStart(date);
        int back = (c.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        c.add(Calendar.DATE, offset * 7 - back);
        return c.getTime();
    }

    /** Last moment of the week offset weeks from the date's week. */
    public static Date getTheWeekEnd(int offset, Date date, int firstDayOfWeek) {
        return new Date(getTheWeekStart(offset + 1, date, firstDayOfWeek).getTime() - 1);
    }

    /** First moment of the month offset months from the date's month. */
    public static Date getTheMonthStart(int offset, Date date) {
        Calendar c = dayStart(date);
        c.set(Calendar.DATE, 1);
        c.add(Calendar.MONTH, offset);
        return c.getTime();
    }

    /** Last moment of the month offset months from the date's month. */
    public static Date getTheMonthEnd(int offset, Date date) {
        return new Date(getTheMonthStart(offset + 1, date).getTime() - 1);
    }

    private static Calendar dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
