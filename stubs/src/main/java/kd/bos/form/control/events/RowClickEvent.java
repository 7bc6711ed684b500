package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the Cosmic platform's row click event: the grid and the row clicked. */
public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
