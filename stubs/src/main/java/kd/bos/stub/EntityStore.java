/*
 * Turns an entity's field keys into SQL against its tables, reads rows back into data entities,
 * and writes them out again. Each query gets a fresh instance: column() resolves each dotted key
 * and registers its LEFT JOINs by path, so one path reuses one alias (J0, J1, …). Because of that,
 * sql() builds the where and order clauses before it appends the joins after base table A. Loading
 * fetches by primary key, follows basedata references up to the depth given (load passes 3), and
 * fills entries and locale texts from their child and "_l" tables. Saving merges each row by
 * primary key and gives a generated id when the key is null, "", 0L or "0". It then rewrites the
 * locale rows, and deletes and rewrites the child rows with seq counted from 1.
 */
package kd.bos.stub;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Cosmic platform's ORM engine: maps an entity's field keys to its tables and
 * columns (dotted keys join through basedata, entries and locale tables), reads rows into data
 * entities and writes them back.
 */
public final class EntityStore {
    private final DynamicObjectType root;
    private final Map<String, String> joins = new LinkedHashMap<>();
    private final Map<String, String> aliasOfPath = new LinkedHashMap<>();

    private EntityStore(DynamicObjectType root) {
        this.root = root;
    }

    public static boolean isLocale(IDataEntityProperty p) {
        return p.getPropertyType() == ILocaleString.class;
    }

    static IDataEntityProperty find(DynamicObjectType t, String key) {
        IDataEntityProperty p = t.getProperty(key);
        if (p == null) {
            for (IDataEntityProperty q : t.getProperties()) {
                if (q.getAlias().equalsIgnoreCase(key)) {
                    return q;
                }
            }
        }
        return p;
    }

    /** The column expression of a dotted key, adding the joins it needs. */
    private String column(String path) {
        DynamicObjectType t = root;
        String alias = "A";
        String prefix = "";
        String[] segs = path.trim().split("\\.");
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            IDataEntityProperty p = find(t, seg);
            if (p == null && seg.toLowerCase().endsWith("_id")) {
                p = find(t, seg.substring(0, seg.length() - 3));
                if (p instanceof BasedataProp) {
                    return alias + "." + p.getAlias();
                }
            }
            if (p == null) {
                throw new IllegalArgumentException("no field " + path + " in " + root.getName());
            }
            boolean last = i == segs.length - 1;
            String pk = t.getPrimaryKey().getAlias();
            prefix = prefix + "." + seg.toLowerCase();
            if (isLocale(p)) {
                String a = join(prefix, t.getAlias() + "_l", "%s.fid = " + alias + "." + pk + " AND %s.flocaleid = '"
                        + kd.bos.context.RequestContext.get().getLang() + "'");
                return a + "." + p.getAlias();
            }
            if (last && !(p instanceof EntryProp) && !(p instanceof MulBasedataProp)) {
                return alias + "." + p.getAlias();
            }
            if (p instanceof BasedataProp) {
                DynamicObjectType ref = ((BasedataProp) p).getDynamicComplexPropertyType();
                alias = join(prefix, ref.getAlias(), "%s." + ref.getPrimaryKey().getAlias() + " = " + alias + "." + p.getAlias());
                t = ref;
            } else if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectType it = p instanceof EntryProp ? ((EntryProp) p).getItemType()
                        : ((MulBasedataProp) p).getDynamicCollectionItemPropertyType();
                alias = join(prefix, it.getAlias(), "%s.fid = " + alias + "." + pk);
                t = it;
                if (last) {
                    return alias + "." + it.getPrimaryKey().getAlias();
                }
            } else {
                throw new IllegalArgumentException(path + ": " + seg + " is not a reference");
            }
        }
        throw new IllegalArgumentException(path);
    }

    private String join(String path, String table, String on) {
        String a = aliasOfPath.get(path);
        if (a == null) {
            a = "J" + aliasOfPath.size();
            aliasOfPath.put(path, a);
            joins.put(a, " LEFT JOIN " + table + " " + a + " ON " + on.replace("%s", a));
        }
        return a;
    }

    private static Object toDb(Object v) {
        if (v instanceof CharSequence && !(v instanceof String)) {
            return v.toString(); // a text built in a StringBuilder
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        return v;
    }

    private String where(QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append('(')
                            .append(f.toSql(this::column, EntityStore::toDb, params)).append(')');
                }
            }
        }
        return sb.toString();
    }

    private String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        List<String> items = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            items.add(column(parts[0]) + (parts.length > 1 ? " " + parts[1] : ""));
        }
        return " ORDER BY " + String.join(",", items);
    }

    private String sql(String select, QFilter[] filters, String orderBy, List<Object> params) {
        String w = where(filters, params);
        String o = orderBy(orderBy);
        return select + " FROM " + root.getAlias() + " A" + String.join("", joins.values()) + w + o;
    }

    /** The fields (comma separated, dotted keys allowed) of the rows under the filters. */
    public static DataSet query(DynamicObjectType type, String fields, QFilter[] filters, String orderBy, int start, int limit) {
        EntityStore s = new EntityStore(type);
        List<String> cols = new ArrayList<>();
        for (String f : fields.split(",")) {
            if (!f.trim().isEmpty()) {
                String[] asParts = f.trim().split("\\s+");
                String label = asParts[asParts.length - 1];
                cols.add(s.column(asParts[0]) + " \"" + label.toLowerCase() + "\"");
            }
        }
        List<Object> params = new ArrayList<>();
        String sql = s.sql("SELECT " + String.join(",", cols), filters, orderBy, params);
        if (limit > 0) {
            sql += " OFFSET " + Math.max(start, 0) + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
        }
        return DB.queryDataSet("orm", DBRoute.basedata, sql, params.toArray());
    }

    public static int count(DynamicObjectType type, QFilter[] filters) {
        EntityStore s = new EntityStore(type);
        List<Object> params = new ArrayList<>();
        String sql = s.sql("SELECT COUNT(DISTINCT A." + type.getPrimaryKey().getAlias() + ")", filters, null, params);
        return DB.query(DBRoute.basedata, sql, params.toArray(), rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /** The primary keys of the rows under the filters, in order. */
    public static List<Object> pks(DynamicObjectType type, QFilter[] filters, String orderBy) {
        EntityStore s = new EntityStore(type);
        List<Object> params = new ArrayList<>();
        String pk = "A." + type.getPrimaryKey().getAlias();
        String sql = s.sql("SELECT " + pk, filters, orderBy, params);
        List<Object> ids = new ArrayList<>();
        DB.query(DBRoute.basedata, sql, params.toArray(), rs -> {
            while (rs.next()) {
                Object id = rs.getObject(1);
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
            return ids;
        });
        return ids;
    }

    public static DynamicObject[] load(DynamicObjectType type, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks(type, filters, orderBy)) {
            list.add(loadOne(type, pk, 3));
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** The whole data entity with that pk (entries, locale texts, referenced basedata), or null. */
    public static DynamicObject loadOne(DynamicObjectType type, Object pk, int depth) {
        if (pk == null || type.getAlias().isEmpty()) {
            return null;
        }
        List<DynamicObject> rows = rows(type, type.getPrimaryKey().getAlias() + " = ?", pk, depth);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<DynamicObject> rows(DynamicObjectType type, String where, Object key, int depth) {
        List<DynamicObject> list = new ArrayList<>();
        String order = type.getProperty("seq") != null ? " ORDER BY fseq" : "";
        try (DataSet ds = DB.queryDataSet("orm", DBRoute.basedata, "SELECT * FROM " + type.getAlias() + " WHERE " + where + order, new Object[] { key })) {
            for (Row row : ds) {
                DynamicObject o = new DynamicObject(type);
                for (IDataEntityProperty p : type.getProperties()) {
                    fill(o, p, row, depth);
                }
                list.add(o);
            }
        }
        return list;
    }

    private static void fill(DynamicObject o, IDataEntityProperty p, Row row, int depth) {
        Object pkv = row.get(o.getDynamicObjectType().getPrimaryKey().getAlias());
        if (p instanceof EntryProp) {
            DynamicObjectCollection c = o.getDynamicObjectCollection(p.getName());
            c.addAll(rows(((EntryProp) p).getItemType(), "fid = ?", String.valueOf(pkv), depth)); // the parent id as text: child tables keep it so
        } else if (p instanceof MulBasedataProp) {
            DynamicObjectCollection c = o.getDynamicObjectCollection(p.getName());
            c.addAll(rows(((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), "fid = ?", String.valueOf(pkv), depth));
        } else if (isLocale(p)) {
            LocaleString s = new LocaleString();
            String table = o.getDynamicObjectType().getAlias() + "_l";
            DB.query(DBRoute.basedata, "SELECT flocaleid, " + p.getAlias() + " FROM " + table + " WHERE fid = ?", new Object[] { pkv }, rs -> {
                while (rs.next()) {
                    s.put(rs.getString(1), rs.getString(2));
                }
                return s;
            });
            o.set(p.getName(), s);
        } else if (p instanceof BasedataProp) {
            Object ref = row.get(p.getAlias());
            DynamicObject refObj = null;
            if (ref != null && !"".equals(ref) && depth > 0) {
                refObj = loadOne(((BasedataProp) p).getDynamicComplexPropertyType(), ref, depth - 1);
            }
            o.set(p.getName(), refObj);
            o.values().put(p.getName().toLowerCase() + "_id", ref);
        } else if (row.values().containsKey(p.getAlias().toLowerCase())) {
            o.set(p.getName(), fromDb(p, row.get(p.getAlias())));
        }
    }

    private static Object fromDb(IDataEntityProperty p, Object v) {
        Class<?> c = p.getPropertyType();
        if (v == null) {
            return p.getDefaultValue() instanceof Date ? null : p.getDefaultValue();
        }
        if (c == Boolean.class) {
            return v instanceof Boolean ? v : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
        }
        if (c == Long.class && v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (c == Integer.class && v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (c == String.class) {
            return v.toString();
        }
        return v;
    }

    /** Writes the data entity (with its entries, locale texts, multi-basedata rows); gives it a pk if new. */
    public static void save(DynamicObject o) {
        DynamicObjectType type = o.getDynamicObjectType();
        saveRow(type, o, null, 0);
    }

    static Object newId(IDataEntityProperty pk) {
        long id = DB.genLongId("");
        return pk.getPropertyType() == Long.class ? (Object) id : String.valueOf(id);
    }

    private static boolean empty(Object pk) {
        return pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk) || "0".equals(pk);
    }

    private static void saveRow(DynamicObjectType type, DynamicObject o, Object parent, int seq) {
        IDataEntityProperty pkp = type.getPrimaryKey();
        Object pk = o.getPkValue();
        if (empty(pk)) {
            pk = newId(pkp);
            o.set(pkp.getName(), pk);
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add(pkp.getAlias());
        vals.add(pk);
        if (parent != null) {
            cols.add("fid");
            vals.add(parent);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == pkp || p instanceof EntryProp || p instanceof MulBasedataProp || isLocale(p) || p.getAlias().isEmpty()
                    || (parent != null && p.getAlias().equalsIgnoreCase("fid"))) {
                continue;
            }
            cols.add(p.getAlias());
            vals.add("seq".equals(p.getName()) && parent != null ? seq : toDb(o.get(p.getName())));
        }
        String marks = String.join(",", java.util.Collections.nCopies(cols.size(), "?"));
        Database.execute("MERGE INTO " + type.getAlias() + " (" + String.join(",", cols) + ") KEY (" + pkp.getAlias() + ") VALUES (" + marks + ")", vals);
        for (IDataEntityProperty p : type.getProperties()) {
            if (isLocale(p)) {
                Object v = o.get(p.getName());
                Map<String, String> texts = v instanceof Map ? (Map<String, String>) v : new LocaleString(v == null ? null : v.toString());
                for (Map.Entry<String, String> e : texts.entrySet()) {
                    Database.execute("MERGE INTO " + type.getAlias() + "_l (fpkid, fid, flocaleid, " + p.getAlias() + ") KEY (fid, flocaleid) VALUES (?,?,?,?)",
                            List.of(pk + "_" + e.getKey(), pk, e.getKey(), e.getValue() == null ? "" : e.getValue()));
                }
            } else if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectType it = p instanceof EntryProp ? ((EntryProp) p).getItemType() : ((MulBasedataProp) p).getDynamicCollectionItemPropertyType();
                Database.execute("DELETE FROM " + it.getAlias() + " WHERE fid = ?", List.of(String.valueOf(pk)));
                int i = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    saveRow(it, row, pk, ++i);
                }
            }
        }
    }

    /** Deletes the rows with those pks (and their entries and locale texts). */
    public static void delete(DynamicObjectType type, Object pk) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectType it = p instanceof EntryProp ? ((EntryProp) p).getItemType() : ((MulBasedataProp) p).getDynamicCollectionItemPropertyType();
                Database.execute("DELETE FROM " + it.getAlias() + " WHERE fid = ?", List.of(String.valueOf(pk)));
            } else if (isLocale(p)) {
                Database.execute("DELETE FROM " + type.getAlias() + "_l WHERE fid = ?", List.of(pk));
            }
        }
        Database.execute("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ?", List.of(pk));
    }

    /** Plain data entities of a data set: one property per column, named by its label. */
    public static DynamicObjectCollection plain(DataSet ds) {
        DynamicObjectType t = new DynamicObjectType("plain");
        for (String c : ds.columns()) {
            t.addProperty(new DynamicSimpleProperty(c, Object.class, null));
        }
        DynamicObjectCollection list = new DynamicObjectCollection(t, null);
        for (Row row : ds) {
            DynamicObject o = new DynamicObject(t);
            row.values().forEach(o::set);
            list.add(o);
        }
        return list;
    }

    public static DynamicObjectType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    static int sqlType(IDataEntityProperty p) {
        return p.getDbType() == 0 ? Types.VARCHAR : p.getDbType();
    }
}
