package kd.bos.service;

import java.util.TimeZone;

import kd.bos.stub.Settings;

/** Stand-in for the Cosmic platform's date utilities: the current user's time zone (setting kd.user.timezone, else the machine's). */
public final class KDDateUtils {
    private KDDateUtils() {
    }

    public static TimeZone getUserTimeZone() {
        return TimeZone.getTimeZone(Settings.get("kd.user.timezone", TimeZone.getDefault().getID()));
    }
}
