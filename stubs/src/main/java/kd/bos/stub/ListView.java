/*
 * Fills a paged list of records and tracks which of its rows are selected. refresh() first clears
 * the rows, count, selection and current row, so a KDException from a setFilter plugin shows the
 * error and leaves the list empty. Otherwise it reads the page starting at (page - 1) * pageSize,
 * so page 3 with 20 rows a page starts at row 40. select() replaces the selection and makes its
 * last index the current row. invokeOperation runs on that selection.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.KDException;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Cosmic platform's list view: asks its list plugins for setFilter and
 * beforeCreateListDataProvider, then the provider for getData (of the page chosen, in the order of
 * the column clicked) and getRealCount; keeps the selected rows and the current row, and shows the
 * rows, the count and the page.
 */
public class ListView extends FormView implements IListView {
    public static final int PAGE_SIZE = 20;
    public final List<QFilter> filters = new ArrayList<>();
    /** The page shown (from 1), its size, and the order of a column header clicked ("field asc|desc"; null: the list's own). */
    public int page = 1;
    public int pageSize = PAGE_SIZE;
    public String sort;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private int count;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private int currentRow = -1;

    public ListView(ListShowParameter parameter, Metadata metadata, FormView parent) {
        super(parameter, metadata, parent);
        filters.addAll(parameter.getListFilterParameter().getQFilters());
    }

    private void eachList(java.util.function.Consumer<AbstractListPlugin> event) {
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    public void refresh() {
        rows = new DynamicObjectCollection();
        count = 0;
        selected.clear();
        currentRow = -1;
        SetFilterEvent filterEvent = new SetFilterEvent(this, new ArrayList<>(filters));
        filterEvent.setOrderBy(((ListShowParameter) parameter).getListFilterParameter().getOrderBy());
        try {
            eachList(p -> p.setFilter(filterEvent));
        } catch (KDException e) {
            showErrorNotification(e.getMessage());
            return;
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        eachList(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        QueryBuilder qb = new QueryBuilder();
        qb.setEntityName(metadata.number);
        qb.setReturnEntityType(model.getDataEntityType());
        qb.setFilters(filterEvent.getQFilters().toArray(new QFilter[0]));
        qb.setOrderBys(sort != null ? sort : filterEvent.getOrderBy());
        provider.setQueryBuilder(qb);
        rows = provider.getData((page - 1) * pageSize, pageSize);
        count = provider.getRealCount();
    }

    public DynamicObjectCollection rows() {
        return rows;
    }

    public int count() {
        return count;
    }

    /** Selects the rows with those indexes (the current row becomes the last). */
    public void select(int... indexes) {
        selected.clear();
        for (int i : indexes) {
            selected.add(new ListSelectedRow(rows.get(i).getPkValue(), i));
            currentRow = i;
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow < 0 ? null : new ListSelectedRow(rows.get(currentRow).getPkValue(), currentRow);
    }

    /** A click on a row's hyperlink: the list plugins, then unless cancelled the record's form in view. */
    public void hyperLinkClick(int row, String fieldName) {
        select(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(getControl("billlistap"), fieldName, row);
        eachList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(metadata.number);
            p.setPkId(rows.get(row).getPkValue());
            p.setStatus(OperationStatus.VIEW);
            p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(p);
        }
    }

    @Override
    public kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        return runOperation(operateKey, option, selected);
    }

    @Override
    public Map<String, String> snapshot() {
        Map<String, String> lines = super.snapshot();
        lines.keySet().removeIf(k -> !k.startsWith("visible ") && !k.startsWith("enabled ") && !k.startsWith("control "));
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder sb = new StringBuilder();
            DynamicObject o = rows.get(i);
            List<String> columns = metadata.plugins("listColumns");
            for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
                if (!columns.isEmpty() && !columns.contains(p.getName())) {
                    continue;
                }
                Object v = o.get(p.getName());
                if (p instanceof DateTimeProp && v instanceof Long) {
                    v = new Date((Long) v);
                }
                sb.append(sb.length() == 0 ? "" : " | ").append(text(v));
            }
            lines.put("row " + i, sb.toString());
        }
        lines.put("count", String.valueOf(count));
        lines.put("page", page + " of " + Math.max(1, (count + pageSize - 1) / pageSize) + " (" + pageSize + " rows a page)");
        return lines;
    }
}
