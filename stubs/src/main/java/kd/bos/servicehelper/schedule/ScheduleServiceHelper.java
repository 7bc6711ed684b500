package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.schedule.api.TaskInfo;

/** Stand-in for the Cosmic platform's schedule service helper: tasks read from t_sch_task. */
public class ScheduleServiceHelper {
    public static TaskInfo queryTask(String taskId) {
        List<TaskInfo> list = queryTask(Collections.singletonList(taskId));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The tasks with those ids, in the order of the ids. */
    public static List<TaskInfo> queryTask(List<String> taskIds) {
        List<TaskInfo> list = new ArrayList<>();
        for (String id : taskIds) {
            SqlBuilder sb = new SqlBuilder().append("SELECT fid, fjobid, fscheduleid, fstatus, fgroupid, finstanceid, ftraceid, fappid FROM t_sch_task WHERE fid = ?", id);
            DB.query(DBRoute.basedata, sb, rs -> {
                if (rs.next()) {
                    TaskInfo t = new TaskInfo();
                    t.setId(rs.getString("fid"));
                    t.setJobId(rs.getString("fjobid"));
                    t.setScheduleId(rs.getString("fscheduleid"));
                    t.setStatus(rs.getString("fstatus"));
                    t.setGroupId(rs.getLong("fgroupid"));
                    t.setInstanceId(rs.getString("finstanceid"));
                    t.setTraceId(rs.getString("ftraceid"));
                    t.setAppid(rs.getString("fappid"));
                    list.add(t);
                }
                return list;
            });
        }
        return list;
    }
}
