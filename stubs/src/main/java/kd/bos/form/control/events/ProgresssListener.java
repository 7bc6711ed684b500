package kd.bos.form.control.events;

/** Stand-in for the Cosmic platform's progress bar listener (its name keeps the platform's three s). */
public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
