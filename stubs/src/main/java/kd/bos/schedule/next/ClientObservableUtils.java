package kd.bos.schedule.next;

import java.lang.management.ManagementFactory;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.next.ServerObservableUtils;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.stub.Database;
import kd.bos.stub.Settings;

/**
 * Stand-in for the Cosmic scheduler's client-side observer: this machine is the one executor
 * (stopped when the setting kd.sch.executor.started is false); today's task figures and its
 * thread pools come from the t_sch_task rows. It serves the apps deployed in t_meta_bizapp. A
 * detect task runs through the scheduler stand-in (JobClient) and the time it passed each step is
 * kept in t_sch_detecttask, as the schedule server keeps it.
 */
public class ClientObservableUtils {
    private static final String[] JOB_TYPES = { "BIZ", "WORKFLOW", "REALTIME" };

    /** Today's dispatched tasks by status. */
    public static Map<String, Integer> getTodayTaskStatusNum() {
        ServerObservableUtils.sumEarlierDays();
        return DB.query(DBRoute.of("sys"), "select fstatus, count(*) num from t_sch_task where fdispatchtime >= ? group by fstatus",
                new Object[] { ServerObservableUtils.today() }, rs -> {
                    Map<String, Integer> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString("fstatus"), rs.getInt("num"));
                    }
                    return map;
                });
    }

    /** Today's executed tasks by job type (BIZ, WORKFLOW, REALTIME) and hour of the day. */
    public static Map<String, Map<Integer, Integer>> getTodayTaskJobTypeNum() {
        ServerObservableUtils.sumEarlierDays();
        String jobType = ServerObservableUtils.JOB_TYPE;
        String sql = "select " + jobType + " jobtype, extract(hour from fexecutetime) h, count(*) num from t_sch_task where fexecutetime >= ? group by "
                + jobType + ", extract(hour from fexecutetime)";
        return DB.query(DBRoute.of("sys"), sql, new Object[] { ServerObservableUtils.today() }, rs -> {
            Map<String, Map<Integer, Integer>> map = new HashMap<>();
            for (String t : JOB_TYPES) {
                map.put(t, new HashMap<>());
            }
            while (rs.next()) {
                map.computeIfAbsent(rs.getString("jobtype"), k -> new HashMap<>()).put(rs.getInt("h"), rs.getInt("num"));
            }
            return map;
        });
    }

    /** The executors: this machine. */
    public static List<ExecutorServerInfo> queryExecutorServerStatus() {
        boolean started = Settings.flag("kd.sch.executor.started", true);
        ExecutorServerInfo info = new ExecutorServerInfo(ZkConfig.getHostIpAddress(), started,
                started ? ManagementFactory.getRuntimeMXBean().getStartTime() : 0L);
        info.getDetail().put("instanceid", info.getName() + "-executor");
        info.getDetail().put("curAppGroup", Settings.get("kd.sch.appgroup", "defaultGroup"));
        if (!started) {
            info.getDetail().put("exception", "executor stopped (kd.sch.executor.started=false)");
        }
        List<ExecutorServerInfo> list = new ArrayList<>();
        list.add(info);
        return list;
    }

    /**
     * The executor's state: its instance, tasks done in the last hour, tasks in and out of its
     * queue in the last minute, the average dispatch-to-run delay (ms) of the last hour, its local
     * ready queue (tasks dispatched, not begun) and its thread pools by message type: running
     * (begun, not ended), maximum (setting kd.sch.threads.TYPE), failed and completed tasks, and
     * the completed ones' average time (ms).
     */
    public static JSONObject getExecutorServerStatus(String ip) {
        if (!ZkConfig.getHostIpAddress().equals(ip)) {
            throw new IllegalArgumentException("no executor at " + ip);
        }
        JSONObject pools = new JSONObject();
        Map<String, String> ready = new LinkedHashMap<>();
        for (MessageType type : new MessageType[] { MessageType.BIZJOB, MessageType.WorkFlowJOB, MessageType.REALTIMEJOB }) {
            JSONObject pool = new JSONObject();
            pool.put("runningNum", 0);
            pool.put("maxNum", Integer.parseInt(Settings.get("kd.sch.threads." + type, type == MessageType.WorkFlowJOB ? "20" : "8")));
            pool.put("threadError", 0);
            pool.put("threadTaskSuccess", 0);
            pool.put("threadTaskSuccessTime", 0L);
            pools.put(type.name(), pool);
            ready.put(type.name(), "0");
        }
        String sql = "select fjobtype, fstatus, count(*) num, sum(fcosttime) cost from t_sch_task where fexecutorip = ? or fexecutorip is null group by fjobtype, fstatus";
        DB.query(DBRoute.of("sys"), sql, new Object[] { ip }, rs -> {
            while (rs.next()) {
                String type = MessageType.ofJobType(rs.getString("fjobtype")).name();
                JSONObject pool = pools.getJSONObject(type);
                String status = rs.getString("fstatus");
                String key = "BEGIN".equals(status) ? "runningNum" : "FAILED".equals(status) ? "threadError" : "COMPLETED".equals(status) ? "threadTaskSuccess" : null;
                if (pool != null && key != null) {
                    pool.put(key, pool.getIntValue(key) + rs.getInt("num"));
                    if ("threadTaskSuccess".equals(key)) {
                        pool.put("threadTaskSuccessTime", rs.getLong("cost") * 1000 / rs.getInt("num"));
                    }
                } else if (pool != null && ("SCHEDULED".equals(status) || "READY".equals(status))) {
                    ready.put(type, String.valueOf(Integer.parseInt(ready.get(type)) + rs.getInt("num")));
                }
            }
            return null;
        });
        long now = System.currentTimeMillis();
        Object[] params = { ip, new Timestamp(now - 3600_000L), new Timestamp(now - 60_000L) };
        String figures = "select sum(case when fcompletetime >= ? then 1 else 0 end) onehour, sum(case when fdispatchtime >= ? then 1 else 0 end) inq,"
                + " sum(case when fexecutetime >= ? then 1 else 0 end) outq, avg(case when fexecutetime >= ? then datediff(ms, fdispatchtime, fexecutetime) end) mq"
                + " from t_sch_task where fexecutorip = ? or fexecutorip is null";
        JSONObject status = DB.query(DBRoute.of("sys"), figures, new Object[] { params[1], params[2], params[2], params[1], ip }, rs -> {
            JSONObject o = new JSONObject();
            rs.next();
            o.put("instanceId", ip + "-executor");
            o.put("throughPutOneHour", rs.getInt("onehour"));
            o.put("inQueueOneMin", rs.getInt("inq"));
            o.put("outQueueOneMin", rs.getInt("outq"));
            o.put("mqFunction", rs.getLong("mq"));
            return o;
        });
        status.put("exeMachineLocalQueueStatus", ready);
        status.put("threadPoolStatus", pools);
        return status;
    }

    /** The executors serving the app: none when the app is not deployed. */
    public static List<ExecutorServerInfo> queryExecutorServerStatus(String appNumber) {
        boolean deployed = DB.query(DBRoute.meta, "SELECT COUNT(*) FROM t_meta_bizapp WHERE fnumber = ? AND fdeployed = '1'",
                new Object[] { appNumber }, rs -> rs.next() && rs.getInt(1) > 0);
        return deployed ? queryExecutorServerStatus() : new ArrayList<>();
    }

    /** Sends the detect task: the master allows and generates it, then the executor runs it. */
    public static void sendDetectTask(MessageInfo messageInfo) {
        JobInfo jobInfo = messageInfo.fetchJobInfo();
        jobInfo.setTaskId(messageInfo.getTaskId());
        String taskId = messageInfo.getTaskId();
        String now = format(new Timestamp(System.currentTimeMillis()));
        putDetectTaskData(taskId, "allowFire", now);
        putDetectTaskData(taskId, "generateTime", now);
        JobClient.dispatch(jobInfo);
        DB.query(DBRoute.basedata, "SELECT t.fdispatchtime, t.finstanceid, t.fexecutorip, t.fexecutetime, t.fcompletetime, r.ftaskrecord"
                + " FROM t_sch_task t LEFT JOIN t_sch_tasktrace r ON r.ftaskid = CAST(t.fid AS VARCHAR) WHERE t.fid = ?",
                new Object[] { Long.valueOf(taskId) }, rs -> {
                    if (rs.next()) {
                        putDetectTaskData(taskId, "dispatchJobSuccess", format(rs.getTimestamp(1)));
                        putDetectTaskData(taskId, "instanceId", rs.getString(2));
                        putDetectTaskData(taskId, "instanceIp", rs.getString(3));
                        putDetectTaskData(taskId, "receiveTaskSuccess", traceTime(rs.getString(6), JobClient.TRACE_RECEIVE));
                        putDetectTaskData(taskId, "executeTask", format(rs.getTimestamp(4)));
                        putDetectTaskData(taskId, "completeTask", format(rs.getTimestamp(5)));
                    }
                    return null;
                });
    }

    /** The time (or instance) the detect task reached at the step key; blank until it is reached. */
    public static String getDetectTaskData(String tenantId, String accountId, String taskId, String key) {
        return DB.query(DBRoute.basedata, "SELECT fvalue FROM t_sch_detecttask WHERE ftenantid = ? AND faccountid = ? AND ftaskid = ? AND fkey = ?",
                new Object[] { tenantId, accountId, taskId, key }, rs -> rs.next() ? rs.getString(1) : "");
    }

    private static void putDetectTaskData(String taskId, String key, String value) {
        if (value != null) {
            Database.execute("INSERT INTO t_sch_detecttask (ftenantid, faccountid, ftaskid, fkey, fvalue) VALUES (?,?,?,?,?)",
                    Arrays.asList(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), taskId, key, value));
        }
    }

    private static String format(Timestamp time) {
        return time == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }

    /** The time of the trace line with the code ("yyyy-MM-dd HH:mm:ss#CODE" lines), or null. */
    private static String traceTime(String record, String code) {
        if (record != null) {
            for (String line : record.split("\r\n")) {
                if (line.endsWith("#" + code)) {
                    return line.substring(0, line.indexOf('#'));
                }
            }
        }
        return null;
    }
}
