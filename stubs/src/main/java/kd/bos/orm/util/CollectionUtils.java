package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/** Stand-in for the Cosmic platform's ORM collection helper: whether a map or collection is null or empty. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
