package kd.bos.servicehelper.schedule;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.IScheduleEntityInvoker;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the Cosmic platform's scheduler entity reader: the asked fields of jobs and plans, read from their tables by pk. */
public class ScheduleDataEntityInvoker implements IScheduleEntityInvoker {
    @Override
    public Map<Object, DynamicObject> loadFromCache(SchEntityType type, Object[] pks, String fields) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : QueryServiceHelper.query(type.getEntityNumber(), "id," + fields, new QFilter[] { new QFilter("id", "in", pks) })) {
            map.put(o.get("id"), o);
        }
        return map;
    }

    @Override
    public DynamicObject loadSingleFromCache(SchEntityType type, Object pk, String fields) {
        return loadFromCache(type, new Object[] { pk }, fields).get(pk);
    }
}
