package kd.bos.schedule.next;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.server.next.ServerObservableUtils;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.stub.Settings;

/**
 * Stand-in for the Cosmic scheduler's client-side observer: this machine is the one executor
 * (stopped when the setting kd.sch.executor.started is false); today's task figures and its
 * thread pools come from the t_sch_task rows.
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
        info.getDetail().put("curAppGroup", Settings.get("kd.sch.appgroup", "defaultGroup"));
        if (!started) {
            info.getDetail().put("exception", "executor stopped (kd.sch.executor.started=false)");
        }
        List<ExecutorServerInfo> list = new ArrayList<>();
        list.add(info);
        return list;
    }

    /**
     * The executor's thread pools by message type: running (tasks begun, not ended), maximum
     * (setting kd.sch.threads.TYPE), failed and completed tasks, and the completed ones' seconds.
     */
    public static JSONObject getExecutorServerStatus(String ip) {
        if (!ZkConfig.getHostIpAddress().equals(ip)) {
            throw new IllegalArgumentException("no executor at " + ip);
        }
        JSONObject pools = new JSONObject();
        for (MessageType type : new MessageType[] { MessageType.BIZJOB, MessageType.WorkFlowJOB, MessageType.REALTIMEJOB }) {
            JSONObject pool = new JSONObject();
            pool.put("runningNum", 0);
            pool.put("maxNum", Integer.parseInt(Settings.get("kd.sch.threads." + type, type == MessageType.WorkFlowJOB ? "20" : "8")));
            pool.put("threadError", 0);
            pool.put("threadTaskSuccess", 0);
            pool.put("threadTaskSuccessTime", 0L);
            pools.put(type.name(), pool);
        }
        String sql = "select fjobtype, fstatus, count(*) num, sum(fcosttime) cost from t_sch_task where fexecutorip = ? or fexecutorip is null group by fjobtype, fstatus";
        DB.query(DBRoute.of("sys"), sql, new Object[] { ip }, rs -> {
            while (rs.next()) {
                JSONObject pool = pools.getJSONObject(MessageType.ofJobType(rs.getString("fjobtype")).name());
                String key = "BEGIN".equals(rs.getString("fstatus")) ? "runningNum" : "FAILED".equals(rs.getString("fstatus")) ? "threadError"
                        : "COMPLETED".equals(rs.getString("fstatus")) ? "threadTaskSuccess" : null;
                if (pool != null && key != null) {
                    pool.put(key, pool.getIntValue(key) + rs.getInt("num"));
                    if ("threadTaskSuccess".equals(key)) {
                        pool.put("threadTaskSuccessTime", pool.getLongValue("threadTaskSuccessTime") + rs.getLong("cost"));
                    }
                }
            }
            return null;
        });
        JSONObject status = new JSONObject();
        status.put("threadPoolStatus", pools);
        return status;
    }
}
