package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** Stand-in for the Cosmic platform's combo box: the items it offers (describe() lists the visible ones). */
public class ComboEdit extends Control {
    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.items = new ArrayList<>(items);
    }

    public List<ComboItem> getComboItems() {
        return items;
    }

    @Override
    public String describe() {
        List<String> shown = new ArrayList<>();
        for (ComboItem item : items) {
            if (item.isItemVisible()) {
                shown.add(item.getValue() + "=" + item.getCaption());
            }
        }
        return items.isEmpty() ? "" : shown.toString();
    }
}
