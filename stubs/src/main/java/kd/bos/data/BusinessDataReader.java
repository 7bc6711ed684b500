package kd.bos.data;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the Cosmic platform's business data reader: data entities by pk, from the stand-in database. */
public class BusinessDataReader {
    public static Map<Object, kd.bos.dataentity.entity.DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, filters);
    }
}
