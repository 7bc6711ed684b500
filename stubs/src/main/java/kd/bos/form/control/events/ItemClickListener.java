package kd.bos.form.control.events;

/** Stand-in for the Cosmic platform's toolbar item click listener. */
public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }
}
