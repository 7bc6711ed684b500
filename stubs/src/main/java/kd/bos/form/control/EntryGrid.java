package kd.bos.form.control;

/** Stand-in for the Cosmic platform's entry grid: its state gives the focused row (the entry's current row). */
public class EntryGrid extends Control {
    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key));
    }

    /** The grid's state on the client. */
    public static class EntryState {
        private final int focusRow;

        public EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
