package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** Stand-in for the Cosmic platform's tab container: the active tab page; a user's choice tells the listeners. */
public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String activeTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** Shows the tab page (as the plugin asks; no event). */
    public void activeTab(String tabKey) {
        activeTab = tabKey;
    }

    /** The user chooses the tab page. */
    public void select(String tabKey) {
        activeTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }

    @Override
    public String describe() {
        return activeTab == null ? "" : "active " + activeTab;
    }
}
