package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the Cosmic platform's progress event: one tick of a running progress bar. */
public class ProgressEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ProgressEvent(Object source) {
        super(source);
    }
}
