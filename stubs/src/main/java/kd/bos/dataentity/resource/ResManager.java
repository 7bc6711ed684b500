package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the Cosmic platform's resource manager: gives the default (Chinese) text. */
public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resId, String project) {
        return new LocaleString(text);
    }
}
