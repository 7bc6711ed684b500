package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the Cosmic platform's list-box event: the list box and the id of the item picked. */
public class ListboxEvent extends EventObject {
    private final String itemId;

    public ListboxEvent(Object source, String itemId) {
        super(source);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
