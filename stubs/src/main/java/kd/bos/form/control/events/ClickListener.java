package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the Cosmic platform's click listener. */
public interface ClickListener {
    default void click(EventObject evt) {
    }
}
