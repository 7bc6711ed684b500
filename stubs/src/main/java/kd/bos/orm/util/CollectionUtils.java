package kd.bos.orm.util;

import java.util.Collection;

/** Stand-in for the Cosmic platform's collection helpers. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
