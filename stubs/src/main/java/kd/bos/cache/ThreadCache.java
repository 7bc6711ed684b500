package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Stand-in for the Cosmic platform's thread cache: values computed once per thread until the thread's work ends (clear). */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key, Supplier<?> supplier) {
        return VALUES.get().computeIfAbsent(key, k -> supplier.get());
    }

    /** The thread's work ended: its cached values go. */
    public static void clear() {
        VALUES.remove();
    }
}
