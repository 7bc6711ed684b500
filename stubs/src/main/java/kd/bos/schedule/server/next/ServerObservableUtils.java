package kd.bos.schedule.server.next;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.SchCheckResult;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.stub.Settings;

/**
 * Stand-in for the Cosmic schedule server's observer: this machine is the one master; its figures
 * come from the task tables, the state of middleware it lacks (MQ, Redis, ZooKeeper) from the
 * settings kd.sch.mq, kd.sch.redis, kd.sch.zk.level (-1 down, 0 not set up, 1 normal, 2 slow, 3 very slow).
 */
public class ServerObservableUtils {
    /** Job type as the statistics name it (a workflow task row may say WF). */
    public static final String JOB_TYPE = "CASE WHEN fjobtype IN ('WF', 'WORKFLOW') THEN 'WORKFLOW' ELSE COALESCE(fjobtype, 'BIZ') END";

    public static Map<String, Object> getMasterServerInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        boolean started = Settings.flag("kd.sch.master.started", true);
        info.put("masterName", ZkConfig.getHostIpAddress());
        info.put("isStarted", started);
        info.put("startTime", started ? ManagementFactory.getRuntimeMXBean().getStartTime() : 0L);
        return info;
    }

    public static boolean isScheduleServiceStarted() {
        return Settings.flag("kd.sch.started", true);
    }

    public static JSONObject getMiddlewareStatus() {
        JSONObject status = new JSONObject();
        status.put("mq", Integer.parseInt(Settings.get("kd.sch.mq", "1")));
        status.put("redis", Integer.parseInt(Settings.get("kd.sch.redis", "1")));
        status.put("zk", zkLevel());
        return status;
    }

    public static SchCheckResult checkZkConnected() {
        int level = zkLevel();
        return level == 1 ? new SchCheckResult(0, "ZooKeeper connected") : new SchCheckResult(-1, "ZooKeeper not connected (kd.sch.zk.level=" + level + ")");
    }

    private static int zkLevel() {
        return Integer.parseInt(Settings.get("kd.sch.zk.level", ZkConfig.isSupportZk() ? "1" : "0"));
    }

    /** Today's five plans with the most tasks dispatched, most first. */
    public static List<Tuple<String, Integer>> getTop5SchTaskNumListToday() {
        sumEarlierDays();
        String sql = "select top 5 fscheduleid, count(*) num from t_sch_task where fdispatchtime >= ? and fscheduleid is not null"
                + " group by fscheduleid order by num desc, fscheduleid";
        return DB.query(DBRoute.of("sys"), sql, new Object[] { today() }, rs -> {
            List<Tuple<String, Integer>> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new Tuple<>(rs.getString("fscheduleid"), rs.getInt("num")));
            }
            return list;
        });
    }

    /**
     * Sums the tasks of each day before today that t_sch_task holds into the statistics tables
     * (replacing that day's sums): T_SCH_TASKNUMSTATS by status (STATUSDAY, dispatched that day)
     * and by job type (DAY, executed that day, fvalue the day of the month), t_sch_schedulestats
     * by plan (DAY). Days no task row is left of keep their sums.
     */
    public static synchronized void sumEarlierDays() {
        Object[] today = { today() };
        String day = "CAST(CAST(%s AS DATE) AS TIMESTAMP)";
        String dispatchDay = String.format(day, "fdispatchtime");
        String executeDay = String.format(day, "fexecutetime");
        DB.execute(DBRoute.of("sys"), "delete from T_SCH_TASKNUMSTATS where ftype = 'STATUSDAY' and ftime in (select " + dispatchDay
                + " from t_sch_task where fdispatchtime < ?)", today);
        DB.execute(DBRoute.of("sys"), "insert into T_SCH_TASKNUMSTATS (ftime, ftype, fstatus, fcount) select " + dispatchDay
                + ", 'STATUSDAY', fstatus, count(*) from t_sch_task where fdispatchtime < ? group by " + dispatchDay + ", fstatus", today);
        DB.execute(DBRoute.of("sys"), "delete from T_SCH_TASKNUMSTATS where ftype = 'DAY' and ftime in (select " + executeDay
                + " from t_sch_task where fexecutetime < ?)", today);
        DB.execute(DBRoute.of("sys"), "insert into T_SCH_TASKNUMSTATS (ftime, ftype, fjobtype, fvalue, fcount) select " + executeDay
                + ", 'DAY', " + JOB_TYPE + ", extract(day from " + executeDay + "), count(*) from t_sch_task where fexecutetime < ? group by "
                + executeDay + ", " + JOB_TYPE, today);
        DB.execute(DBRoute.of("sys"), "delete from t_sch_schedulestats where ftype = 'DAY' and ftime in (select " + dispatchDay
                + " from t_sch_task where fdispatchtime < ? and fscheduleid is not null)", today);
        DB.execute(DBRoute.of("sys"), "insert into t_sch_schedulestats (ftime, ftype, fscheduleid, ftotalcount) select " + dispatchDay
                + ", 'DAY', fscheduleid, count(*) from t_sch_task where fdispatchtime < ? and fscheduleid is not null group by "
                + dispatchDay + ", fscheduleid", today);
    }

    /** Midnight today. */
    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
