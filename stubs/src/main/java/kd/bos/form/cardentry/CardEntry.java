package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/** Stand-in for the Cosmic platform's card entry: rows shown as cards, row styles, row selection and clicks. */
public class CardEntry extends EntryGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final Map<Integer, Map<String, Object>> rowProps = new TreeMap<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void selectRows(int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
    }

    public void setCustomProperties(String entryKey, int row, Map<String, Object> props) {
        rowProps.computeIfAbsent(row, r -> new TreeMap<>()).putAll(props);
    }

    /** The user clicks a row: it becomes the selected row and the listeners are told. */
    public void rowClick(int row) {
        selectRows(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    @Override
    public String describe() {
        return rowProps.isEmpty() ? "" : "row styles " + rowProps;
    }
}
