package kd.bos.schedule.executor;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobNotifyEvent;
import kd.bos.schedule.api.JobNotifyListener;
import kd.bos.schedule.dao.dbImpl.DbJobOperation;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.server.next.IScheduleMonitorAspect;
import kd.bos.schedule.next.observable.model.TaskTraceStatusEnum;
import kd.bos.stub.Database;
import kd.bos.schedule.zk.ZkConfig;

/**
 * Stand-in for the Cosmic schedule server and its executor on this one machine: a dispatched job
 * becomes a t_sch_task row, runs at once (its class is created through TypesContainer; a Task
 * completes, a missing or wrong class fails with a t_sch_errorjob row holding the reason; a detect
 * task only probes the way and completes), and each step it passes is a line of its t_sch_tasktrace row
 * (a broadcast job's group also gets the server's row). A job of an app that a registered
 * IScheduleMonitorAspect disables is skipped (SKIP); each registered JobNotifyListener is told of the task.
 */
public class JobClient {
    public static final String TRACE_DISPATCH = TaskTraceStatusEnum.SERVER_SEND_MQ_SUCCESS.getStatusCode();
    public static final String TRACE_RECEIVE = TaskTraceStatusEnum.EXECUTOR_RECEIVE_TASK.getStatusCode();
    public static final String TRACE_RUN = TaskTraceStatusEnum.EXECUTOR_BEGIN_EXECUTE.getStatusCode();
    public static final String TRACE_COMPLETED = TaskTraceStatusEnum.EXECUTOR_EXECUTE_SUCCESS.getStatusCode();
    public static final String TRACE_FAILED = TaskTraceStatusEnum.EXECUTOR_EXECUTE_FAILED.getStatusCode();

    /** Dispatches the job; gives the new task's id. */
    public static String dispatch(JobInfo jobInfo) {
        // a task id given beforehand is the new task's, unless a task has it already (the same job dispatched again, e.g. once per shard)
        String taskId = StringUtils.isBlank(jobInfo.getTaskId()) || jobInfo.isFromScheduler() || taskExists(jobInfo.getTaskId())
                ? String.valueOf(DB.genLongId("t_sch_task")) : jobInfo.getTaskId();
        jobInfo.setTaskId(taskId);
        String host = ZkConfig.getHostIpAddress();
        Timestamp dispatched = new Timestamp(System.currentTimeMillis());
        boolean broadcast = jobInfo.getRouteMode() == RouteMode.BROADCAST;
        if (broadcast) {
            serverTrace(jobInfo, dispatched);
        }
        Database.execute("INSERT INTO t_sch_task (fid, fnumber, fjobid, fscheduleid, fstatus, fjobtype, fgroupid, fappid, fexecutorip,"
                + " finstanceid, ftraceid, fdispatchtime) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                Arrays.asList(Long.valueOf(taskId), jobInfo.getNumber(), jobInfo.getId(), jobInfo.getScheduleId(), TaskStatusConstant.SCHEDULED,
                        String.valueOf(jobInfo.getJobType()), jobInfo.getGroupId(), jobInfo.getAppId(), host, host + "-executor",
                        RequestContext.get().getTraceId(), dispatched));
        List<String> trace = new ArrayList<>();
        if (!broadcast) {
            trace.add(line(dispatched, TRACE_DISPATCH));
        }
        trace.add(line(new Date(), TRACE_RECEIVE));
        Timestamp started = new Timestamp(System.currentTimeMillis());
        boolean skip = disabledAppNums().contains(jobInfo.getAppId());
        if (!skip) {
            trace.add(line(started, TRACE_RUN));
        }
        String reason = skip ? null : run(jobInfo);
        Timestamp ended = Timestamp.from(Instant.now());
        String status = skip ? TaskStatusConstant.SKIP : reason == null ? TaskStatusConstant.COMPLETED : TaskStatusConstant.FAILED;
        if (!skip) {
            trace.add(line(ended, reason == null ? TRACE_COMPLETED : TRACE_FAILED));
        }
        Database.execute("UPDATE t_sch_task SET fstatus = ?, fexecutetime = ?, fcompletetime = ?, fcosttime = ?, fdesc = ? WHERE fid = ?",
                Arrays.asList(status, started, ended, (ended.getTime() - started.getTime()) / 1000, reason, Long.valueOf(taskId)));
        if (reason != null) {
            Database.execute("INSERT INTO t_sch_errorjob (ftaskid, fjobid, fexecutetime, ferrorreason, frunat) VALUES (?,?,?,?,?)",
                    Arrays.asList(Long.valueOf(taskId), jobInfo.getId(), started, reason, host));
        }
        insertTrace(taskId, jobInfo, trace.get(trace.size() - 1).split("#")[1], trace, ended, "EXECUTOR");
        kd.bos.schedule.api.MessageInfo message = new kd.bos.schedule.api.MessageInfo();
        message.setTaskId(taskId);
        message.setJobInfo(jobInfo);
        for (JobNotifyListener l : ServiceLoader.load(JobNotifyListener.class)) {
            l.sendMessage(new JobNotifyEvent(message));
        }
        ThreadCache.clear(); // the task's thread ends
        return taskId;
    }

    /** The apps the registered monitor aspects disable: their tasks are skipped. */
    private static Set<String> disabledAppNums() {
        Set<String> apps = new HashSet<>();
        for (IScheduleMonitorAspect aspect : ServiceLoader.load(IScheduleMonitorAspect.class)) {
            apps.addAll(aspect.getDisabledAppNum());
        }
        return apps;
    }

    private static boolean taskExists(String taskId) {
        return DB.query(kd.bos.db.DBRoute.basedata, "SELECT 1 FROM t_sch_task WHERE fid = ?", new Object[] { Long.valueOf(taskId) }, rs -> rs.next());
    }

    /** The master dispatches at once on this one machine. */
    public static String dispatchToMaster(JobInfo jobInfo) {
        return dispatch(jobInfo);
    }

    private static String line(Date time, String code) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time) + "#" + code;
    }

    /** The trace record: each line ends with "\r\n", so the server's and the executor's records join as they are. */
    private static String record(List<String> lines) {
        return String.join("\r\n", lines) + "\r\n";
    }

    /** A broadcast job's group gets the schedule server's own trace row (the fire time it generated, the dispatch). */
    private static void serverTrace(JobInfo jobInfo, Timestamp dispatched) {
        if (jobInfo.getGroupId() == 0) {
            jobInfo.setGroupId(DbJobOperation.getGroupMax());
        }
        List<String> trace = new ArrayList<>();
        trace.add(line(dispatched, TaskTraceStatusEnum.SERVER_GENERATE_TIME.getStatusCode()) + "#" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dispatched));
        trace.add(line(dispatched, TaskTraceStatusEnum.SERVER_BEGIN_SEND_MQ.getStatusCode()));
        trace.add(line(dispatched, TRACE_DISPATCH));
        insertTrace(String.valueOf(jobInfo.getGroupId()), jobInfo, TRACE_DISPATCH, trace, dispatched, "SERVER");
    }

    /** One t_sch_tasktrace row: its record holds the lines of the steps passed. */
    private static void insertTrace(String taskId, JobInfo jobInfo, String status, List<String> lines, Timestamp time, String type) {
        Database.execute("INSERT INTO t_sch_tasktrace (fid, ftaskid, fjobid, fscheduleid, fstatus, ftaskrecord, fmodifytime, fgroupid, ftype)"
                + " VALUES (?,?,?,?,?,?,?,?,?)", Arrays.asList(DB.genLongId("t_sch_tasktrace"), taskId, jobInfo.getId(), jobInfo.getScheduleId(),
                        status, record(lines), time, jobInfo.getGroupId(), type));
    }

    /** Runs the job's class; gives null when it completed, else the reason it failed. */
    private static String run(JobInfo jobInfo) {
        if (jobInfo.getJobType() == kd.bos.schedule.api.JobType.DETECT) {
            return null; // a detect task only probes the way through master and executor
        }
        if (StringUtils.isBlank(jobInfo.getClassName())) {
            return "作业" + jobInfo.getNumber() + "没有执行类。";
        }
        Object instance;
        try {
            instance = TypesContainer.createInstance(jobInfo.getClassName());
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        if (!(instance instanceof Task)) {
            return jobInfo.getClassName() + " does not implement kd.bos.schedule.api.Task";
        }
        try {
            ((Task) instance).execute(RequestContext.get(), jobInfo.getParams());
            return null;
        } catch (RuntimeException e) {
            return e.toString();
        }
    }
}
