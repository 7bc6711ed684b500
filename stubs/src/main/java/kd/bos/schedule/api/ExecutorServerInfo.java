package kd.bos.schedule.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Cosmic scheduler's executor state: its name (ip), whether and since when it runs, details. */
public class ExecutorServerInfo {
    private final String name;
    private final boolean started;
    private final long startTime;
    private final Map<String, String> detail = new LinkedHashMap<>();

    public ExecutorServerInfo(String name, boolean started, long startTime) {
        this.name = name;
        this.started = started;
        this.startTime = startTime;
    }

    public String getName() {
        return name;
    }

    public boolean isStarted() {
        return started;
    }

    public long getStartTime() {
        return startTime;
    }

    public Map<String, String> getDetail() {
        return detail;
    }
}
