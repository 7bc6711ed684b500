package kd.bos.schedule.dataentity.dao;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.dataentity.DeployTable;
import kd.bos.schedule.dataentity.JobMainEntity;
import kd.bos.schedule.dataentity.ScheduleMainEntity;
import kd.bos.schedule.dataentity.TaskDefineMainEntity;

/** Stand-in for the Cosmic scheduler's binder of deploy entities: each class by its simple name. */
public class ScheduleModelBinder extends DcBinder {
    private static final List<Class<?>> TYPES = Arrays.asList(DeployScheduleEntity.class, ScheduleMainEntity.class, JobMainEntity.class,
            TaskDefineMainEntity.class, DeployTable.class);

    @Override
    public Class<?> bindToType(String elementName) {
        for (Class<?> c : TYPES) {
            if (c.getSimpleName().equals(elementName)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public String bindToName(Class<?> type) {
        if (!TYPES.contains(type)) {
            throw new IllegalArgumentException("not a deploy entity: " + type.getName());
        }
        return type.getSimpleName();
    }
}
