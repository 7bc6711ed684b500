package kd.bos.form.control.events;

/** Stand-in for the Cosmic platform's list-box listener: told of the item picked. */
public interface ListboxClickListener {
    void listboxClick(ListboxEvent event);
}
