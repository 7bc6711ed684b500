package kd.bos.schedule.server.next;

import java.lang.management.ManagementFactory;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.quartz.CronExpression;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.SchCheckResult;
import kd.bos.schedule.api.ScheduleTypeNextEnums;
import kd.bos.schedule.next.observable.model.ObservableScheduleInfo;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.service.KDDateUtils;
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
        boolean started = isMasterStarted();
        info.put("masterName", ZkConfig.getHostIpAddress());
        info.put("isStarted", started);
        info.put("startTime", started ? ManagementFactory.getRuntimeMXBean().getStartTime() : 0L);
        return info;
    }

    private static boolean isMasterStarted() {
        return Settings.flag("kd.sch.master.started", true);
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

    /**
     * The master's figures of the last minute: tasks put in and taken out of its queue (dispatched,
     * begun), dispatched to an executor, and how often the enabled plans fire in the coming minute;
     * with its start time, address and state.
     */
    public static Map<String, Object> getMasterServerStatus() {
        Map<String, Object> status = new LinkedHashMap<>();
        Timestamp minuteAgo = new Timestamp(System.currentTimeMillis() - 60_000L);
        String sql = "select count(*) pushq, sum(case when fexecutetime is not null then 1 else 0 end) popq,"
                + " sum(case when fexecutorip is not null then 1 else 0 end) sent from t_sch_task where fdispatchtime >= ?";
        DB.query(DBRoute.of("sys"), sql, new Object[] { minuteAgo }, rs -> {
            rs.next();
            status.put("pushLocalQueue", rs.getInt("pushq"));
            status.put("popLocalQueue", rs.getInt("popq"));
            status.put("dispatchJobSuccess", rs.getInt("sent"));
            return null;
        });
        Date now = new Date();
        int fires = 0;
        for (String[] plan : enabledPlans(null, null)) {
            try {
                CronExpression cron = new CronExpression(plan[2]);
                // a fire before the plan's start time or after its end time does not happen
                Date start = plan[5] == null ? null : Timestamp.valueOf(plan[5]);
                Date end = plan[6] == null ? null : Timestamp.valueOf(plan[6]);
                Date next = cron.getNextValidTimeAfter(now);
                while (next != null && next.getTime() < now.getTime() + 60_000L) {
                    if ((start == null || !next.before(start)) && (end == null || !next.after(end))) {
                        fires++;
                    }
                    next = cron.getNextValidTimeAfter(next);
                }
            } catch (ParseException | RuntimeException e) {
                // a plan without a right cron never fires
            }
        }
        status.put("scheduleFrequency", fires);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(KDDateUtils.getUserTimeZone());
        status.put("masterStartTime", format.format(new Date(ManagementFactory.getRuntimeMXBean().getStartTime())));
        status.put("masterServerIP", ZkConfig.getHostIpAddress());
        status.put("masterIsStarted", isMasterStarted());
        return status;
    }

    /**
     * The enabled plans counted by repeat mode (ScheduleTypeNextEnums name) and cycle (the repeat
     * count, ascending; for other modes the cron).
     */
    public static Map<String, Map<String, Integer>> getScheduleCycleData() {
        Map<String, Map<String, Integer>> data = new LinkedHashMap<>();
        for (String[] plan : enabledPlans(null, null)) {
            ScheduleTypeNextEnums mode = ScheduleTypeNextEnums.ofCode(plan[1]);
            data.computeIfAbsent(mode.name(), k -> new TreeMap<>(mode == ScheduleTypeNextEnums.Other ? null
                    : Comparator.comparingInt(Integer::parseInt))).merge(mode != ScheduleTypeNextEnums.Other ? plan[3] : plan[2] == null ? "" : plan[2], 1, Integer::sum);
        }
        return data;
    }

    /** The jobs of the enabled plans of that repeat mode and cycle (or cron, for other modes), in this tenant's account. */
    public static List<ObservableScheduleInfo> getScheduleDist(String repeatMode, String cron, String cyclePeriod) {
        ScheduleTypeNextEnums mode = ScheduleTypeNextEnums.valueOf(repeatMode);
        RequestContext rc = RequestContext.get();
        List<ObservableScheduleInfo> list = new ArrayList<>();
        for (String[] plan : enabledPlans(mode, mode == ScheduleTypeNextEnums.Other ? cron : cyclePeriod)) {
            list.add(new ObservableScheduleInfo(plan[0], plan[4], rc.getTenantId(), rc.getAccountId(), Settings.get("kd.account.name", rc.getAccountId())));
        }
        return list;
    }

    /** Enabled plans (id, repeat mode, cron, cycle, job id: one row a job; start and end time), of a mode and cycle or cron when given. */
    private static List<String[]> enabledPlans(ScheduleTypeNextEnums mode, String cycleOrCron) {
        String sql = "select s.fid, s.frepeatmode, s.fplan, s.fcyclenum, j.fjobnumber, s.fstarttime, s.fendtime from t_sch_schedule s"
                + " left join t_sch_schedule_job j on j.fid = s.fid"
                + " where s.fstatus = '1' and coalesce(s.fenable, '1') = '1' order by s.fnumber, j.fseq";
        List<String[]> plans = DB.query(DBRoute.of("sys"), sql, rs -> {
            List<String[]> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), String.valueOf(rs.getInt(4)), rs.getString(5),
                        rs.getString(6), rs.getString(7) });
            }
            return rows;
        });
        List<String[]> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String[] p : plans) {
            ScheduleTypeNextEnums m = ScheduleTypeNextEnums.ofCode(p[1]);
            boolean match = mode == null || m == mode && (m == ScheduleTypeNextEnums.Other ? String.valueOf(p[2]).equals(cycleOrCron) : p[3].equals(cycleOrCron));
            if (match && (mode != null || seen.add(p[0]))) {
                result.add(p);
            }
        }
        return result;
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
                + ", 'DAY', " + JOB_TYPE + ", extract(day from min(fexecutetime)), count(*) from t_sch_task where fexecutetime < ? group by "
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
