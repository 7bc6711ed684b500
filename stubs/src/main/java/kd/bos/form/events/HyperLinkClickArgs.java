package kd.bos.form.events;

/** Stand-in for the Cosmic platform's hyperlink click on a list row; a plugin may cancel the default. */
public class HyperLinkClickArgs extends HyperLinkClickEvent {
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
