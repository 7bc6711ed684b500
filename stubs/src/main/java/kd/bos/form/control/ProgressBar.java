package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/**
 * Stand-in for the Cosmic platform's progress bar: started and stopped by the plugin; while it
 * runs, each tick of the client (tick()) raises onProgress on its listeners.
 */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int ticks;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** One tick of the client's timer: raises onProgress if the bar runs; false when it does not. */
    public boolean tick() {
        if (!running) {
            return false;
        }
        ticks++;
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(new ProgressEvent(this));
        }
        return true;
    }

    @Override
    public String describe() {
        return (running ? "running" : "stopped") + ", " + ticks + " tick(s)";
    }
}
