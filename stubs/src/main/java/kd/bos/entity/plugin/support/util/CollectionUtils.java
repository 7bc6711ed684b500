package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/** Stand-in for the Cosmic platform's plugin collection helper. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
