/*
 * Routes each get or set by key. A key found on the main type goes to the header entity; any other
 * key goes to the entry whose row type declares it, at the given row. A negative row means that
 * entry's current row, which defaults to 0 when rows exist and to -1 when there are none. A row
 * out of range reads null, and a write to it is ignored.
 */
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Cosmic platform's data model: the form's data entity, its entries by key,
 * value conversion by field type, and propertyChanged raised on each change outside beginInit/endInit.
 */
public class DataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;

    public DataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
    }

    public void load(Object pk) {
        DynamicObject loaded = EntityStore.loadOne(type, pk, 3);
        if (loaded == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with pk " + pk);
        }
        data = loaded;
    }

    /** The entry property that holds the field, or null for a header field. */
    public EntryProp entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return (EntryProp) p;
            }
        }
        return null;
    }

    private DynamicObject target(String key, int row) {
        EntryProp entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
        int r = row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject t = target(key, row);
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject t = target(key, row);
        if (t == null) {
            return;
        }
        IDataEntityProperty p = t.getDynamicObjectType().getProperty(key);
        Object old = t.get(key);
        Object v = convert(p, value);
        t.set(key, v);
        if (initLevel == 0 && p != null && !java.util.Objects.equals(old, v)) { // an unchanged value raises no event
            int r = entryOf(key) == null ? -1 : row < 0 ? getEntryCurrentRowIndex(entryOf(key).getName()) : row;
            view.firePropertyChanged(new PropertyChangedArgs(this, p, new ChangeData[] { new ChangeData(r, t, old, v) }));
        }
    }

    public static Object convert(IDataEntityProperty p, Object value) {
        if (p == null || value == null) {
            return value;
        }
        if (p instanceof BasedataProp) {
            if (value instanceof DynamicObject || "".equals(value)) {
                return "".equals(value) ? null : value;
            }
            return EntityStore.loadOne(((BasedataProp) p).getDynamicComplexPropertyType(), value, 2);
        }
        Class<?> c = p.getPropertyType();
        String s = value.toString();
        if (c == Boolean.class && !(value instanceof Boolean)) {
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (c == Integer.class && !(value instanceof Integer)) {
            return s.isEmpty() ? 0 : Integer.valueOf(s.trim());
        }
        if (c == Long.class && !(value instanceof Long)) {
            return s.isEmpty() ? 0L : Long.valueOf(s.trim());
        }
        if (c == java.math.BigDecimal.class && !(value instanceof java.math.BigDecimal)) {
            return new java.math.BigDecimal(s.trim());
        }
        if (c == String.class && !(value instanceof String)) { // a text or combo field keeps text
            return s;
        }
        if (c == java.util.Date.class && value instanceof String) {
            return s.isEmpty() ? null : parseDate(s);
        }
        return value;
    }

    public static java.util.Date parseDate(String s) {
        try {
            String pattern = s.length() > 10 ? (s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm") : "yyyy-MM-dd";
            return new java.text.SimpleDateFormat(pattern).parse(s.trim());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        DynamicObject t = target(key, row);
        IDataEntityProperty p = t == null ? null : t.getDynamicObjectType().getProperty(key);
        if (p instanceof BasedataProp) {
            DynamicObjectType ref = ((BasedataProp) p).getDynamicComplexPropertyType();
            java.util.List<Object> pks = EntityStore.pks(ref, new QFilter[] { new QFilter("number", "=", number) }, null);
            setValue(key, pks.isEmpty() ? null : pks.get(0), row);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey.toLowerCase());
        return r == null ? (getEntryRowCount(entryKey) > 0 ? 0 : -1) : r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        int row = getEntryRowCount(entryKey) - 1;
        setEntryCurrentRowIndex(entryKey, row);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey.toLowerCase());
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    /**
     * This body is empty, so nothing is written to a page cache, whereas the platform's model
     * stores its state in the page cache here.
     */
    @Override
    public void updateCache() {
    }
}
