package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

/** Stand-in for the Cosmic platform's list box: its items, and picking one tells the listeners. */
public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();
    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public void addItems(List<ListboxItem> list) {
        items.addAll(list);
    }

    /** The user picks the item with this id (an id the list box does not hold is refused). */
    public void pick(String itemId) {
        if (items.stream().noneMatch(i -> i.getId().equals(itemId))) {
            throw new IllegalArgumentException("list box " + key + " has no item " + itemId);
        }
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(new ListboxEvent(this, itemId));
        }
    }

    @Override
    public String describe() {
        List<String> s = new ArrayList<>();
        items.forEach(i -> s.add(i.getId() + "=" + i.getText()));
        return s.isEmpty() ? "" : s.toString();
    }
}
