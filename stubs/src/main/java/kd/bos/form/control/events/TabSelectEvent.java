package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the Cosmic platform's tab-select event: the key of the tab the user chose. */
public class TabSelectEvent extends EventObject {
    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
