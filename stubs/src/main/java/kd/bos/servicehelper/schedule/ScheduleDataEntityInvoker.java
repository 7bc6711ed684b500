package kd.bos.servicehelper.schedule;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the Cosmic scheduler's entity reader: the asked fields of plans, jobs and tasks by id, from the database. */
public class ScheduleDataEntityInvoker {
    /** The row of that id with the fields (comma separated), or null when there is none. */
    public DynamicObject loadSingleFromCache(SchEntityType type, Object id, String fields) {
        return loadFromCache(type, new Object[] { id }, fields).get(id);
    }

    /** The rows of those ids by id (as given), with the fields. */
    public Map<Object, DynamicObject> loadFromCache(SchEntityType type, Object[] ids, String fields) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(type.getEntityNumber(), "id," + fields, new QFilter[] { new QFilter("id", "in", ids) })) {
            for (Object id : ids) {
                if (String.valueOf(id).equals(String.valueOf(row.get("id")))) {
                    map.put(id, row);
                }
            }
        }
        return map;
    }
}
