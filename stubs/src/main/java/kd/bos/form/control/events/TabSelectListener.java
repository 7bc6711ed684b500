package kd.bos.form.control.events;

/** Stand-in for the Cosmic platform's tab-select listener. */
@FunctionalInterface
public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
