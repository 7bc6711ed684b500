package kd.bos.lang;

import java.util.Locale;

/** Stand-in for the Cosmic platform's language enum. */
public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US), zh_TW(Locale.TRADITIONAL_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }
}
