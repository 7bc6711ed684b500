package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** Stand-in for the Cosmic platform's bill list control: the list of its list view. */
public class BillList extends Control {
    private IListView list() {
        return (IListView) view;
    }

    public void refresh() {
        list().refresh();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }
}
