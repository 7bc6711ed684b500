package kd.bos.form.events;

/** Stand-in for the Cosmic platform's hyperlink click listener. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
