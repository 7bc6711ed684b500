package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

/** Stand-in for the Cosmic platform's ORM: queries and writes entities in the stand-in database. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return EntityStore.query(EntityStore.type(entityName), selectFields, filters, orderBys, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int from, int length) {
        return EntityStore.query(EntityStore.type(entityName), selectFields, filters, orderBys, from, length);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return EntityStore.plain(ds);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return EntityStore.count(EntityStore.type(entityName), filters);
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<Object> pks = EntityStore.pks(EntityStore.type(entityName), filters, null);
        return pks.isEmpty() ? null : EntityStore.loadOne(EntityStore.type(entityName), pks.get(0), 3);
    }

    public Object insert(DynamicObject obj) {
        EntityStore.save(obj);
        return obj.getPkValue();
    }
}
