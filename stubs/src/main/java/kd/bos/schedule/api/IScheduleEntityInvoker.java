package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the Cosmic platform's scheduler entity reader: jobs and plans by pk. */
public interface IScheduleEntityInvoker {
    /** The objects of the pks that exist, keyed by pk. */
    Map<Object, DynamicObject> loadFromCache(SchEntityType type, Object[] pks, String fields);

    DynamicObject loadSingleFromCache(SchEntityType type, Object pk, String fields);
}
