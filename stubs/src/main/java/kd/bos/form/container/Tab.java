package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** Stand-in for the Cosmic platform's tab: remembers the page a plugin activates; a user's choice of page tells the listeners. */
public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String activeKey;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public void activeTab(String tabKey) {
        this.activeKey = tabKey;
    }

    /** The user chooses the tab page. */
    public void select(String tabKey) {
        activeKey = tabKey;
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }

    public String getCurrentTab() {
        return activeKey;
    }

    @Override
    public String describe() {
        return activeKey == null ? "" : "active " + activeKey;
    }
}
