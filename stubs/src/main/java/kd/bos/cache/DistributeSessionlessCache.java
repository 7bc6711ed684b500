package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Cosmic platform's distributed cache region: values by type and key, each kept for its timeout in seconds. */
public class DistributeSessionlessCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public Object get(String type, String key) {
        Object[] v = values.get(type + "\u0000" + key);
        return v == null || (long) v[1] < System.currentTimeMillis() ? null : v[0];
    }

    public void put(String type, String key, Object value, int timeoutSeconds) {
        values.put(type + "\u0000" + key, new Object[] { value, System.currentTimeMillis() + timeoutSeconds * 1000L });
    }
}
