package kd.bos.form.control.events;

/** Stand-in for the Cosmic platform's row click listener. */
public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
