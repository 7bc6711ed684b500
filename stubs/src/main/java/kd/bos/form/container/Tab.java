package kd.bos.form.container;

/** Stand-in for the Cosmic platform's tab: remembers the page a plugin activates. */
public class Tab extends Container {
    private String activeKey;

    public void activeTab(String tabKey) {
        this.activeKey = tabKey;
    }

    public String getCurrentTab() {
        return activeKey;
    }

    @Override
    public String describe() {
        return activeKey == null ? "" : "active " + activeKey;
    }
}
