/*
 * Loads each number's JSON once into a static cache and, on the first type() call, turns its
 * fields into a MainEntityType or BasedataEntityType, recursing into entry and multi-basedata
 * fields, which get a fentryid key and seq column, or a pkid key and one fbasedataid reference.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Stand-in for the Cosmic platform's metadata service: reads metadata/NUMBER.json (a form's or an
 * entity's fields with their types, table and columns, its plugins and its controls) and builds the
 * entity type from it. A field's column is "f" + key unless the metadata says otherwise; a locale
 * field lives in the table's "_l" table.
 */
public final class Metadata {
    private static final Map<String, Metadata> CACHE = new ConcurrentHashMap<>();

    public final String number;
    public final JSONObject json;
    private MainEntityType type;

    private Metadata(String number, JSONObject json) {
        this.number = number;
        this.json = json;
    }

    public static boolean exists(String number) {
        return Metadata.class.getClassLoader().getResource("metadata/" + number + ".json") != null;
    }

    public static Metadata of(String number) {
        // A missing resource throws from inside computeIfAbsent, so nothing is cached and a later
        // call tries again; the parsed JSON is shared by every caller.
        return CACHE.computeIfAbsent(number, n -> {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + n + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for " + n);
                }
                return new Metadata(n, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public String caption() {
        return json.getString("name") == null ? number : json.getString("name");
    }

    public List<String> plugins(String key) {
        JSONArray a = json.getJSONArray(key);
        return a == null ? new ArrayList<>() : a.toJavaList(String.class);
    }

    /** Control key to class name. */
    public Map<String, String> controls() {
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject c = json.getJSONObject("controls");
        if (c != null) {
            c.forEach((k, v) -> map.put(k.toLowerCase(), v.toString()));
        }
        return map;
    }

    public synchronized MainEntityType type() {
        if (type == null) {
            type = "basedata".equals(json.getString("kind")) ? new BasedataEntityType(number) : new MainEntityType(number);
            type.setAlias(json.getString("table") == null ? "" : json.getString("table"));
            type.setBizAppNumber(json.getString("app"));
            JSONObject pk = json.getJSONObject("pk");
            build(type, pk == null ? new JSONObject() : pk, json.getJSONArray("fields"));
        }
        return type;
    }

    private static void build(DynamicObjectType t, JSONObject pk, JSONArray fields) {
        DynamicProperty key = prop(pk.getString("key") == null ? "id" : pk.getString("key"), pk.getString("type") == null ? "long" : pk.getString("type"), null);
        key.setAlias(pk.getString("column") == null ? "fid" : pk.getString("column"));
        t.addProperty(key);
        t.setPrimaryKey(key);
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String name = f.getString("key");
            String ftype = f.getString("type") == null ? "text" : f.getString("type");
            DynamicProperty p;
            if ("entry".equals(ftype)) {
                EntryType et = new EntryType(name);
                et.setAlias(f.getString("table"));
                JSONObject epk = new JSONObject();
                epk.put("column", "fentryid");
                build(et, epk, f.getJSONArray("fields"));
                DynamicSimpleProperty seq = new DynamicSimpleProperty("seq", Integer.class, 0);
                seq.setAlias("fseq");
                et.addProperty(seq);
                p = new EntryProp(name, et);
            } else if ("mulbasedata".equals(ftype)) {
                DynamicObjectType it = new DynamicObjectType(name);
                it.setAlias(f.getString("table"));
                JSONObject ipk = new JSONObject();
                ipk.put("key", "pkid");
                ipk.put("column", "fpkid");
                JSONObject ref = new JSONObject();
                ref.put("key", "fbasedataid");
                ref.put("column", "fbasedataid");
                ref.put("type", "basedata");
                ref.put("ref", f.getString("ref"));
                JSONArray refs = new JSONArray();
                refs.add(ref);
                build(it, ipk, refs);
                p = new MulBasedataProp(name, it);
            } else if ("basedata".equals(ftype)) {
                p = new BasedataProp(name, f.getString("ref"));
            } else {
                p = prop(name, ftype, f.get("default"));
            }
            p.setAlias(f.getString("column") == null ? "f" + name : f.getString("column"));
            if (f.getString("name") != null) {
                p.setDisplayName(new LocaleString(f.getString("name")));
            }
            t.addProperty(p);
        }
    }

    /**
     * Unknown or absent types fall to a String property with an empty default; a non-numeric
     * default for long, int or decimal throws.
     */
    private static DynamicProperty prop(String name, String type, Object def) {
        DynamicProperty p;
        switch (type) {
            case "long":
                p = new DynamicSimpleProperty(name, Long.class, def == null ? 0L : ((Number) def).longValue());
                p.setDbType(java.sql.Types.BIGINT);
                break;
            case "int":
                p = new DynamicSimpleProperty(name, Integer.class, def == null ? 0 : ((Number) def).intValue());
                p.setDbType(java.sql.Types.INTEGER);
                break;
            case "decimal":
                p = new DynamicSimpleProperty(name, java.math.BigDecimal.class, def == null ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(def.toString()));
                p.setDbType(java.sql.Types.DECIMAL);
                break;
            case "boolean":
                p = new DynamicSimpleProperty(name, Boolean.class, Boolean.TRUE.equals(def));
                p.setDbType(java.sql.Types.BOOLEAN);
                break;
            case "datetime":
                p = new DateTimeProp(name);
                break;
            case "combo":
                p = new kd.bos.entity.property.ComboProp(name, def == null ? "" : def.toString());
                break;
            case "locale":
                p = new DynamicSimpleProperty(name, kd.bos.dataentity.entity.ILocaleString.class,
                        def == null ? new LocaleString() : new LocaleString(def.toString()));
                break;
            default:
                p = new DynamicSimpleProperty(name, String.class, def == null ? "" : def.toString());
        }
        return p;
    }
}
