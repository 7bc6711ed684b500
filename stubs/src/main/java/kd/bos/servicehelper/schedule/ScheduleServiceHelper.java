package kd.bos.servicehelper.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.quartz.CronExpression;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.next.TimeNextUtils;

/** Stand-in for the Cosmic platform's schedule service helper: tasks read from t_sch_task, plan descriptions computed from the cron. */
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

    /** The next run times of a plan (at most num, from its start or now, before its end) in its time zone. */
    public static String genPlanDesc(String cron, Date start, Date end, long timezoneId, int num) {
        CronExpression exp;
        try {
            exp = new CronExpression(cron);
        } catch (ParseException | RuntimeException e) {
            throw new KDException(new ErrorCode("bos.schedule.cron", ResManager.loadKDString("cron表达式设置错误：%s", "ScheduleServiceHelper_0", "bos-servicehelper", cron)));
        }
        TimeZone zone = TimeZone.getTimeZone(TimeNextUtils.getZoneId(timezoneId));
        exp.setTimeZone(zone);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(zone);
        String nl = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        Date now = new Date();
        Date t = exp.getNextValidTimeAfter(new Date(Math.max(now.getTime(), start == null ? 0L : start.getTime() - 1000L)));
        int n = 0;
        while (t != null && n < num && (end == null || !t.after(end))) {
            sb.append(nl).append(fmt.format(t));
            n++;
            t = exp.getNextValidTimeAfter(t);
        }
        if (n == 0) {
            return nl + ResManager.loadKDString("当前调度计划已失效。", "ScheduleServiceHelper_2", "bos-servicehelper") + nl;
        }
        return nl + String.format(ResManager.loadKDString("最近%s次的调度时间：", "ScheduleServiceHelper_1", "bos-servicehelper"), n) + sb;
    }
}
