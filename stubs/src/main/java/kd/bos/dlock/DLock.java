package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Cosmic platform's distributed lock: a named lock on this machine, released on close. */
public class DLock implements AutoCloseable {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /**
     * Unlike the platform lock, waitMillis is ignored.
     */
    public boolean tryLock(long waitMillis) {
        locked = locked || HELD.add(key);
        return locked;
    }

    @Override
    public void close() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }
}
