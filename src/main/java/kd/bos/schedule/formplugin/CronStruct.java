/*
 * Keeps the seven fields of a Quartz cron expression as plain strings, each set on its own through
 * its setter, and joins them with single spaces in toString(). The year is added only when it is
 * non-null, while any other field left unset prints as "null". getDescBuf() returns the same final
 * StringBuilder on every call, so appends made through it build up on this object and nothing here
 * clears them.
 */
package kd.bos.schedule.formplugin;

/**
 * The seven parts of a Quartz cron expression being built for a schedule plan, with the one
 * description buffer that is written alongside; toString() gives "sec min hour dom month dow[ year]".
 */
public class CronStruct {
    private String seconds;
    private String minutes;
    private String hours;
    private String dayOfMonth;
    private String month;
    private String dayOfWeek;
    private String year;
    private final StringBuilder descBuf = new StringBuilder();

    public String getSeconds() {
        return seconds;
    }

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }

    public String getMinutes() {
        return minutes;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public StringBuilder getDescBuf() {
        return descBuf;
    }

    @Override
    public String toString() {
        // For example, seconds "0", minutes "30", hours "8", dayOfMonth "?", month "*", dayOfWeek
        // "MON-FRI" and a null year give "0 30 8 ? * MON-FRI".
        String cron = seconds + " " + minutes + " " + hours + " " + dayOfMonth + " " + month + " " + dayOfWeek;
        return year == null ? cron : cron + " " + year;
    }
}
