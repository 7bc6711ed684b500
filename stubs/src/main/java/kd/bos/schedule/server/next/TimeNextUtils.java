package kd.bos.schedule.server.next;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in for the Cosmic scheduler's time helper: a time zone by its inte_timezone id (the system zone when none). */
public class TimeNextUtils {
    public static ZoneId getZoneId(long timezoneId) {
        String number = timezoneId == 0L ? null : DB.query(DBRoute.basedata, "SELECT fnumber FROM t_inte_timezone WHERE fid = ?",
                new Object[] { timezoneId }, rs -> rs.next() ? rs.getString(1) : null);
        return number == null ? ZoneId.systemDefault() : ZoneId.of(number);
    }

    public static ZonedDateTime createDate(long epochMillis, ZoneId zoneId) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zoneId);
    }
}
