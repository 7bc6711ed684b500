package kd.bos.schedule.next;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.stub.Database;
import kd.bos.stub.Settings;

/**
 * Stand-in for the Cosmic scheduler client's observation helpers: this machine is the one
 * executor (setting kd.host, started unless kd.schedule.executor.started is false), serving the
 * apps deployed in t_meta_bizapp. A detect task runs through the scheduler stand-in (JobClient)
 * and the time it passed each step is kept in t_sch_detecttask, as the schedule server keeps it.
 */
public class ClientObservableUtils {
    public static List<ExecutorServerInfo> queryExecutorServerStatus() {
        ExecutorServerInfo info = new ExecutorServerInfo();
        info.setName(Settings.get("kd.host", "127.0.0.1"));
        info.setStarted(Settings.flag("kd.schedule.executor.started", true));
        List<ExecutorServerInfo> list = new ArrayList<>(1);
        list.add(info);
        return list;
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
