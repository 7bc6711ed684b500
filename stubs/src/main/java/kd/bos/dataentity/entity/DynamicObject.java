package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Stand-in for the Cosmic platform's data entity: property values of one DynamicObjectType, read
 * and written by name; a dotted name walks through referenced objects ("job.number").
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    values.put(key(p.getName()), new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
                } else if (p instanceof MulBasedataProp) {
                    values.put(key(p.getName()), new DynamicObjectCollection(((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), this));
                } else if (p.getDefaultValue() instanceof LocaleString) {
                    values.put(key(p.getName()), LocaleString.fromMap((LocaleString) p.getDefaultValue()));
                } else {
                    values.put(key(p.getName()), p.getDefaultValue());
                }
            }
        }
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            Object head = get(k.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(k.substring(dot + 1)) : null;
        }
        if (k.endsWith("_id") && values.get(k.substring(0, k.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(k.substring(0, k.length() - 3))).getPkValue();
        }
        // An unknown property name gives null in this stub, unlike the platform's DynamicObject,
        // which throws.
        return null;
    }

    public void set(String name, Object value) {
        String k = key(name);
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        if (p != null && p.getDefaultValue() instanceof LocaleString && value instanceof String) {
            LocaleString s = LocaleString.fromMap((Map<String, String>) values.get(k));
            s.setLocaleValue((String) value);
            value = s;
        } else if ((p instanceof kd.bos.entity.property.ComboProp || p != null && p.getPropertyType() == Boolean.class) && value != null
                && !p.getPropertyType().isInstance(value)) {
            value = kd.bos.stub.DataModel.convert(p, value);
        }
        values.put(k, value);
        if (p instanceof BasedataProp) {
            values.put(k + "_id", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || type != null && type.getProperty(name) != null;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return type == null || type.getPrimaryKey() == null ? values.get("id") : get(type.getPrimaryKey().getName());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public Integer getInteger(String name) {
        return getInt(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> {
            if (!k.endsWith("_id") || !values.containsKey(k.substring(0, k.length() - 3))) {
                sb.append(sb.length() > 1 ? ", " : "").append(k).append('=')
                        .append(v instanceof DynamicObject ? "#" + ((DynamicObject) v).getPkValue() : v);
            }
        });
        return sb.append('}').toString();
    }
}
