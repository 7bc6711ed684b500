package kd.bos.cache;

/** Stand-in for the Cosmic platform's distributed-cache HA policy. */
public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean master, boolean slave) {
    }
}
