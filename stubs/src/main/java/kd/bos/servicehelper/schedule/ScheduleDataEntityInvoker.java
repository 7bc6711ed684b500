package kd.bos.servicehelper.schedule;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.IScheduleEntityInvoker;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the Cosmic platform's scheduler entity reader: loads jobs and plans from their tables (whole objects). */
public class ScheduleDataEntityInvoker implements IScheduleEntityInvoker {
    @Override
    public Map<Object, DynamicObject> loadFromCache(SchEntityType type, Object[] pks, String fields) {
        return BusinessDataServiceHelper.loadFromCache(type.getEntityNumber(), new QFilter[] { new QFilter("id", "in", pks) });
    }

    @Override
    public DynamicObject loadSingleFromCache(SchEntityType type, Object pk, String fields) {
        return loadFromCache(type, new Object[] { pk }, fields).get(pk);
    }
}
