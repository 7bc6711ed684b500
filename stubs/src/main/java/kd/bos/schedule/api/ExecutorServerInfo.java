package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's executor server info: an executor's name and whether it runs. */
public class ExecutorServerInfo {
    private String name;
    private boolean started;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }
}
