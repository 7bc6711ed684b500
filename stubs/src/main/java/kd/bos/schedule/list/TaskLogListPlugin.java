package kd.bos.schedule.list;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/** Stand-in for the Cosmic platform's task-log list plugin: lists the tasks of the job (custom param number) and plan (scheduleId). */
public class TaskLogListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        Object jobId = getView().getFormShowParameter().getCustomParam("number");
        Object scheduleId = getView().getFormShowParameter().getCustomParam("scheduleId");
        if (jobId != null) {
            e.getQFilters().add(new QFilter("job", "=", jobId));
        }
        if (scheduleId != null) {
            e.getQFilters().add(new QFilter("scheduleid", "=", scheduleId));
        }
        e.setOrderBy("dispatchtime desc");
    }
}
