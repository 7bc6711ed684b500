/*
 * Every load here reads whole entities from EntityStore, and selectProperties is ignored, unlike
 * the platform, which loads only the listed properties. The cache variants read the store
 * directly, with no cache.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

/** Stand-in for the Cosmic platform's business data service: whole data entities from the stand-in database. */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.load(EntityStore.type(entityName), filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return EntityStore.load(EntityStore.type(entityName), filters, orderBy);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.loadOne(EntityStore.type(entityName), pk, 3);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return EntityStore.loadOne(type, pk, 3);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, null, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(EntityStore.type(entityName), filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : EntityStore.load(type, filters, null)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    /** Fills each basedata property of the objects with the referenced object named by its "_id" value. */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        for (Object o : objs) {
            DynamicObject d = (DynamicObject) o;
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof BasedataProp) {
                    Object id = d.values().get(p.getName().toLowerCase() + "_id");
                    d.set(p.getName(), id == null ? null : EntityStore.loadOne(((BasedataProp) p).getDynamicComplexPropertyType(), id, 2));
                    d.values().put(p.getName().toLowerCase() + "_id", id);
                }
            }
        }
    }
}
