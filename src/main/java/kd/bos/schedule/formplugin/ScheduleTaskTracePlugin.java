/*
 * Looks up the recorded execution trace of a scheduled task by task id, schedule id or job id, and
 * shows it with the task's schedule and job details on a form. A trace starts from the "query"
 * button or, when the form is created with a taskId custom parameter, at once; both paths run
 * taskTrace. taskTrace reads trace rows from t_sch_tasktrace, merges a server-side row and an
 * executor-side row when both were found, fills the info fields from the task, sets the analysis
 * text from the trace status, and turns the record text into entry rows. The query-condition
 * selector decides which of the three id fields is visible and blanks the other two. A server row
 * is looked up by group id only when the trace row has a nonzero group id and its job's runmode is
 * 1.
 */
package kd.bos.schedule.formplugin;

import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.IScheduleEntityInvoker;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.next.observable.model.TaskTraceInfo;
import kd.bos.schedule.next.observable.model.TaskTraceStatusEnum;
import kd.bos.schedule.utils.ScheduleDataEntityUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.schedule.ScheduleDataEntityInvoker;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 任务轨迹
 *
 */
public class ScheduleTaskTracePlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log logger = LogFactory.getLog(ScheduleTaskTracePlugin.class);
    /**
     * Field that shows the description of the final trace status; reset to a default localized
     * text before each filled trace.
     */
    private static final String ANALYZE_RESULT = "analyzeresult";
    /**
     * Custom form parameter read in afterCreateNewData to prefill the task id field and trace at
     * once.
     */
    private static final String CUSTOM_PARAM_TASKID = "taskId";
    
    //query-view
    private static final String TASK_ID_QUERY = "taskid";
    /**
     * Keys of the three id input fields; the selected query condition decides which one is shown,
     * and afterBindData starts with only the task id field visible.
     */
    private static final String JOB_ID_QUERY = "jobid";
    private static final String SCHEDULE_ID_QUERY = "schid";
    
    /**
     * Its value picks which branch of queryTaskTrace runs and which id field propertyChanged
     * shows.
     */
    private static final String QUERY_CONDITION = "querycondition";
    /**
     * Option values of the query-condition field, matched in both propertyChanged and
     * queryTaskTrace.
     */
    private static final String TASK_QUERY = "taskQuery";
    private static final String SCHEDULE_QUERY = "scheduleQuery";
    private static final String JOB_QUERY = "jobQuery";
    //info-view
    private static final String TASK_ID_INFO = "taskidinfo";
    /**
     * Read-only info fields, written by fillScheduleInfo and blanked by
     * resetScheduleInfoAndAnalyzeResult.
     */
    private static final String SCH_NUMBER_INFO = "schnumberinfo";
    private static final String SCH_ID_INFO = "schidinfo";
    private static final String JOB_NUMBER_INFO = "jobnumberinfo";
    private static final String JOB_ID_INFO = "jobidinfo";
    private static final String INSTANCE_ID_INFO = "instanceidinfo";
    private static final String TRACE_ID_INFO = "traceidinfo";
    private static final String APP_ID_INFO = "appidinfo";
    private static final String CRON_INFO = "croninfo";

    /**
     * Resource project name passed with every localized message key in this class.
     */
    private static final String BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";

    /**
     * Every SQL query in this class reads this one table through the route below.
     */
    private static final String TASK_TRACE_TABLE = "t_sch_tasktrace";
    /**
     * Entry grid that holds one row per parsed trace record, with fields time, time1 and
     * tasktrace.
     */
    private static final String TRACE_ENTRY = "traceentry";
    private static final DBRoute Sch_Route = DBRoute.basedata;

    //server traceinfo
    private static final String EXECUTOR_TRACE = "executorTrace";
    /**
     * Map keys used by the query methods and mergeToOneTaskTraceInfo; a non-empty map from those
     * methods always holds the executor entry, and the server entry only when a matching server
     * row was found.
     */
    private static final String SERVER_TRACE = "serverTrace";
    @Override
    public void registerListener(EventObject e) {
        // 查询按钮监听事件
        Button queryBtn = this.getView().getControl("query");
        // click acts only on the button keyed "query", so this registration is what lets the
        // button start a trace.
        queryBtn.addClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change is read, since the handled field carries a single value.
        ChangeData changeData = e.getChangeSet()[0];
        String changeName = e.getProperty().getName();
        if (StringUtils.equals(changeName, QUERY_CONDITION)) {
            Object newValue = changeData.getNewValue();
            if (newValue != null) {
                String queryCondition = String.valueOf(newValue);
                // Each branch shows one id field, hides the other two and blanks their values, so
                // hidden fields do not keep ids from an earlier choice.
                switch (queryCondition) {
                    case TASK_QUERY:
                        setVisible(TASK_ID_QUERY);
                        setInVisible(JOB_ID_QUERY, SCHEDULE_ID_QUERY);
                        this.getModel().setValue(SCHEDULE_ID_QUERY, StringUtils.EMPTY);
                        this.getModel().setValue(JOB_ID_QUERY, StringUtils.EMPTY);
                        break;
                    case SCHEDULE_QUERY:
                        setVisible(SCHEDULE_ID_QUERY);
                        setInVisible(TASK_ID_QUERY, JOB_ID_QUERY);
                        this.getModel().setValue(TASK_ID_QUERY, StringUtils.EMPTY);
                        this.getModel().setValue(JOB_ID_QUERY, StringUtils.EMPTY);
                        break;
                    case JOB_QUERY:
                        setVisible(JOB_ID_QUERY);
                        setInVisible(TASK_ID_QUERY, SCHEDULE_ID_QUERY);
                        this.getModel().setValue(TASK_ID_QUERY, StringUtils.EMPTY);
                        this.getModel().setValue(SCHEDULE_ID_QUERY, StringUtils.EMPTY);
                        break;
                    // Unknown condition values leave visibility and values unchanged.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * When the taskId parameter is present it is copied into the task id field and traced at once;
     * queryTaskTrace uses that field only if the query condition is taskQuery.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object taskIdObj = this.getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM_TASKID);
        if (StringUtils.isNotBlank(taskIdObj)) {
            String taskId = (String) taskIdObj;
            this.getModel().setValue(TASK_ID_QUERY, taskId);
            // Failures are caught here the same way click does, so a broken trace shows a
            // notification instead of failing form creation.
            try {
                //任务追踪
                taskTrace();
            } catch (Exception exception) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("任务追踪异常，请联系管理员。", "ScheduleTaskTracePlugin_2", BOS_SCHEDULE_FORMPLUGIN));
                logger.error("Schedule***task trace error", exception);
            }
        }
    }

    /**
     * Runs one full trace: clears the entry, queries, merges, fills info fields, sets the analysis
     * and fills the entry. On an empty result it returns after clearing only the entry, because
     * the info-field reset comes after that check.
     */
    private void taskTrace() {
        this.getModel().deleteEntryData(TRACE_ENTRY);
        Map<String, TaskTraceInfo> taskTraceInfos = queryTaskTrace();
        // Null comes from a missing or unknown query condition; an empty map comes from a blank
        // id, a missing task or no trace row.
        if (taskTraceInfos == null || taskTraceInfos.isEmpty()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("未查询到任务轨迹，任务轨迹可能已经清除或者任务轨迹还没有生成。", "ScheduleTaskTracePlugin_3",
                            BOS_SCHEDULE_FORMPLUGIN));
            return;
        }
        //清除上次信息
        resetScheduleInfoAndAnalyzeResult();
        //合并服务端定时调度的跟踪信息
        TaskTraceInfo taskTraceInfo = mergeToOneTaskTraceInfo(taskTraceInfos);
        if (taskTraceInfo == null) {
            logger.error("Schedule***ScheduleTaskTracePlugin merge to one task trace info error,taskTraceInfos:{}", taskTraceInfos);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("任务轨迹合并失败，请联系管理员。", "ScheduleTaskTracePlugin_5", BOS_SCHEDULE_FORMPLUGIN));
            return;
        }
        // After a merge the task id is the executor's, so the info fields describe the
        // executor-side task.
        boolean querySuccess = queryAndFillScheduleInfo(taskTraceInfo.getTaskId());
        if (!querySuccess) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("未查询到运行任务，运行任务可能已经清除。", "ScheduleTaskTracePlugin_4", BOS_SCHEDULE_FORMPLUGIN));
            return;
        }
        String status = taskTraceInfo.getStatus();
        // The status code of the merged trace, which after a merge is the executor's status,
        // chooses the analysis text.
        TaskTraceStatusEnum taskTraceStatusEnum = TaskTraceStatusEnum.getInstance(status);
        String analyzeResult = taskTraceStatusEnum.getStatusDesc();
        this.getModel().setValue(ANALYZE_RESULT, analyzeResult);

        String taskRecord = taskTraceInfo.getTaskRecord();
        List<TaskTraceRecord> taskTraceRecords = convertToTaskTraceRecord(taskRecord);
        // Exactly as many rows are created as records were parsed, so index i in the loop below
        // always matches record i.
        this.getModel().batchCreateNewEntryRow(TRACE_ENTRY, taskTraceRecords.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TRACE_ENTRY);
        int i = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            // The raw time text is kept in "time" and a parsed Date goes into "time1".
            dynamicObject.set("time", taskTraceRecords.get(i).getTime());
            try{
                // The text is read in the user's time zone with pattern yyyy-MM-dd HH:mm:ss; a new
                // formatter per row keeps each parse independent.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(KDDateUtils.getUserTimeZone());
                Date date=dateFormat.parse(taskTraceRecords.get(i).getTime());
                dynamicObject.set("time1", date);
            }catch (ParseException e){
                //ignore
            }

            // The post-increment here moves i to the next record after its last use in this
            // iteration.
            dynamicObject.set("tasktrace", taskTraceRecords.get(i++).getTasktrace());
        }
        // Refresh the entry so the rows written directly to the entry objects appear on the form.
        this.getView().updateView(TRACE_ENTRY);
    }

    /**
     * taskTraceInfos维护服务端的踪迹信息和任务执行端的跟踪信息
     * <p>
     * 合并后以任务执行端的taskid为主，服务端把状态更改为任务执行端的状态，任务执行端的记录拼接到服务端的记录后面
     *
     */
    private TaskTraceInfo mergeToOneTaskTraceInfo(Map<String, TaskTraceInfo> taskTraceInfos) {
        // With two entries the server entry is changed in place: it takes the executor's task id
        // and status, and the executor record is appended to its record, so entry rows list server
        // steps before executor steps.
        if (taskTraceInfos.size() > 1) {
            TaskTraceInfo serverTaskTrace = taskTraceInfos.get(SERVER_TRACE);
            TaskTraceInfo executorTaskTrace = taskTraceInfos.get(EXECUTOR_TRACE);
            if (serverTaskTrace != null && executorTaskTrace != null) {
                serverTaskTrace.setTaskId(executorTaskTrace.getTaskId());
                serverTaskTrace.setStatus(executorTaskTrace.getStatus());
                StringBuilder record = new StringBuilder(serverTaskTrace.getTaskRecord());
                record.append(executorTaskTrace.getTaskRecord());
                serverTaskTrace.setTaskRecord(record.toString());
                return serverTaskTrace;
            }
        } else {
            // With one entry that entry is returned unchanged; the loop returns on its first pass.
            for (TaskTraceInfo value : taskTraceInfos.values()) {
                return value;
            }
        }
        // Reached when two entries exist but one of the two known keys is missing, or when the map
        // is empty.
        return null;
    }

    /**
     * Splits the record on "\r\n" into lines and each line on "#". "time#status" becomes a row
     * with the status description; "time#status#extra" becomes a row with "description：extra".
     * Lines with any other part count are dropped. String.split drops trailing empty parts, so
     * "t#s#" is treated as two parts.
     */
    private List<TaskTraceRecord> convertToTaskTraceRecord(String taskRecord) {
        String[] taskRecords = taskRecord.split("\r\n");
        List<TaskTraceRecord> taskTraceRecords = new ArrayList<>(taskRecords.length);
        for (String record : taskRecords) {
            String[] timeAndRecord = record.split("#");
            if (timeAndRecord.length == 2) {
                TaskTraceRecord taskTraceRecord = new TaskTraceRecord(timeAndRecord[0],
                        TaskTraceStatusEnum.getInstance(timeAndRecord[1]).getStatusDesc());
                taskTraceRecords.add(taskTraceRecord);
            } else if (timeAndRecord.length == 3) { // If there is a timestamp
            	String statusCode = timeAndRecord[1]; // get status
            	String generateTime = timeAndRecord[2]; // get timecode
            	StringBuilder recordBuilder = new StringBuilder();
                recordBuilder.append(TaskTraceStatusEnum.getInstance(statusCode).getStatusDesc()).append("：").append(generateTime);
                TaskTraceRecord taskTraceRecord = new TaskTraceRecord(timeAndRecord[0], recordBuilder.toString());
                taskTraceRecords.add(taskTraceRecord);
            }
        }
        return taskTraceRecords;
    }

    /**
     * Returns null when the condition is missing or not one of the three options, and an empty map
     * after notifying when the chosen id is blank.
     */
    private Map<String, TaskTraceInfo> queryTaskTrace() {
        Object queryConditionObj = this.getModel().getValue(QUERY_CONDITION);
        Map<String, TaskTraceInfo> taskTraceInfos = null;
        if (queryConditionObj != null) {
            // The cast assumes the condition field holds a String.
            String queryCondition = (String) queryConditionObj;
            switch (queryCondition) {
                case TASK_QUERY:
                    Object taskIdObj = this.getModel().getValue(TASK_ID_QUERY);
                    if (StringUtils.isBlank(taskIdObj)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("请输入任务Id。", "ScheduleTaskTracePlugin_6", BOS_SCHEDULE_FORMPLUGIN));
                        return Collections.emptyMap();
                    }
                    String taskId = String.valueOf(taskIdObj);
                    taskTraceInfos = queryTaskTraceByTaskId(taskId);
                    break;
                case SCHEDULE_QUERY:
                    Object scheduleIdObj = this.getModel().getValue(SCHEDULE_ID_QUERY);
                    if (StringUtils.isBlank(scheduleIdObj)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("请输入调度计划Id。", "ScheduleTaskTracePlugin_7", BOS_SCHEDULE_FORMPLUGIN));
                        return Collections.emptyMap();
                    }
                    String scheduleId = String.valueOf(scheduleIdObj);
                    taskTraceInfos = queryTaskTraceByScheduleId(scheduleId);
                    break;
                case JOB_QUERY:
                    Object jobIdObj = this.getModel().getValue(JOB_ID_QUERY);
                    if (StringUtils.isBlank(jobIdObj)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("请输入调度作业Id。", "ScheduleTaskTracePlugin_8", BOS_SCHEDULE_FORMPLUGIN));
                        return Collections.emptyMap();
                    }
                    String jobId = String.valueOf(jobIdObj);
                    taskTraceInfos = queryTaskTraceByJobId(jobId);
                    break;
                default:
                    break;
            }
        }
        return taskTraceInfos;
    }

    /**
     * The task must still exist in the scheduler; otherwise an empty map is returned even when
     * trace rows remain.
     */
    private Map<String, TaskTraceInfo> queryTaskTraceByTaskId(String taskId) {
        Map<String, TaskTraceInfo> taskTraceInfos = new HashMap<>(2);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo == null) {
            return Collections.emptyMap();
        }
        // Only the first returned row for the task id is read.
        final String querySQL = "SELECT FTASKID,FSTATUS,FTASKRECORD,FMODIFYTIME,FGROUPID FROM " + TASK_TRACE_TABLE + " WHERE FTASKID = ?";
        SqlParameter[] sqlParameters = new SqlParameter[1];
        sqlParameters[0] = new SqlParameter(":FTASKID", Types.VARCHAR, taskId);
        TaskTraceInfo executorTaskTrace = DB.query(Sch_Route, querySQL, sqlParameters, resultSet -> {
            if (resultSet.next()) {
                TaskTraceInfo taskTraceInfoDB = new TaskTraceInfo();
                taskTraceInfoDB.setTaskId(resultSet.getString("FTASKID"));
                taskTraceInfoDB.setStatus(resultSet.getString("FSTATUS"));
                taskTraceInfoDB.setTaskRecord(resultSet.getString("FTASKRECORD"));
                taskTraceInfoDB.setModifyTime(resultSet.getDate("FMODIFYTIME"));
                taskTraceInfoDB.setGroupId(resultSet.getLong("FGROUPID"));
                return taskTraceInfoDB;
            }
            return null;
        });
        // Without an executor row nothing is shown, even if a server row for the group exists.
        if (executorTaskTrace == null) {
            return Collections.emptyMap();
        } else {
            taskTraceInfos.put(EXECUTOR_TRACE, executorTaskTrace);
        }
        // A nonzero group id with a job of runmode 1 adds the group's server row. Unlike the
        // schedule and job paths, the row's own status is not checked here.
        if (taskInfo.getGroupId() != 0) {
            ScheduleDataEntityInvoker invoker = new ScheduleDataEntityInvoker();
            // Loads only the runmode field of the job from cache.
            DynamicObject jobDynamicObj = invoker.loadSingleFromCache(SchEntityType.Job, taskInfo.getJobId(), "runmode");
            if (jobDynamicObj != null && jobDynamicObj.getInt("runmode") == 1) {//广播
                TaskTraceInfo serverTaskTrace = queryServerTaskTraceByGroupId(taskInfo.getGroupId());
                if (serverTaskTrace != null) {
                    taskTraceInfos.put(SERVER_TRACE, serverTaskTrace);
                }
            }
        }
        return taskTraceInfos;
    }

    /**
     * Scans every row of the group and returns the first whose status is the
     * SERVER_SEND_MQ_SUCCESS code; returns null when no row has it.
     */
    private TaskTraceInfo queryServerTaskTraceByGroupId(long groupId) {
        final String querySQL = "SELECT FTASKID,FSTATUS,FTASKRECORD,FMODIFYTIME,FGROUPID FROM " + TASK_TRACE_TABLE + " WHERE FGROUPID = ?";
        SqlParameter[] sqlParameters = new SqlParameter[1];
        // Group ids are bound as BIGINT, unlike the VARCHAR ids used in the other queries.
        sqlParameters[0] = new SqlParameter(":FGROUPID", Types.BIGINT, groupId);
        return DB.query(Sch_Route, querySQL, sqlParameters, resultSet -> {
            while (resultSet.next()){
                if(StringUtils.equals(resultSet.getString("FSTATUS"),TaskTraceStatusEnum.SERVER_SEND_MQ_SUCCESS.getStatusCode())) {//这里只需要拿到服务端业务分配成功的timeStatance
                    TaskTraceInfo taskTraceInfoDB = new TaskTraceInfo();
                    taskTraceInfoDB.setTaskId(resultSet.getString("FTASKID"));
                    taskTraceInfoDB.setStatus(resultSet.getString("FSTATUS"));
                    taskTraceInfoDB.setTaskRecord(resultSet.getString("FTASKRECORD"));
                    taskTraceInfoDB.setModifyTime(resultSet.getDate("FMODIFYTIME"));
                    taskTraceInfoDB.setGroupId(resultSet.getLong("FGROUPID"));
                    return taskTraceInfoDB;
                }
            }
            return null;
        });
    }

    /**
     * Takes the newest trace row of the schedule, ordered by FMODIFYTIME descending. The task's
     * existence is not checked here; queryAndFillScheduleInfo checks it later from the row's task
     * id.
     */
    private Map<String, TaskTraceInfo> queryTaskTraceByScheduleId(String scheduleId) {
        Map<String, TaskTraceInfo> taskTraceInfoMap = new HashMap<>(2);
        // FJOBID is selected here, unlike the task-id query, because isBroadcastMode needs the job
        // id taken from the row.
        final String querySQL = "SELECT FTASKID,FJOBID,FSTATUS,FTASKRECORD,FMODIFYTIME,FGROUPID FROM " + TASK_TRACE_TABLE + " WHERE FSCHEDULEID = ?" + " ORDER BY FMODIFYTIME DESC";
        SqlParameter[] sqlParameters = new SqlParameter[1];
        sqlParameters[0] = new SqlParameter(":FSCHEDULEID", Types.VARCHAR, scheduleId);
        TaskTraceInfo taskTraceInfo = DB.query(Sch_Route, querySQL, sqlParameters, resultSet -> {
            if (resultSet.next()) {
                TaskTraceInfo taskTraceInfoQuery = new TaskTraceInfo();
                taskTraceInfoQuery.setTaskId(resultSet.getString("FTASKID"));
                taskTraceInfoQuery.setJobId(resultSet.getString("FJOBID"));
                taskTraceInfoQuery.setStatus(resultSet.getString("FSTATUS"));
                taskTraceInfoQuery.setTaskRecord(resultSet.getString("FTASKRECORD"));
                taskTraceInfoQuery.setModifyTime(resultSet.getDate("FMODIFYTIME"));
                taskTraceInfoQuery.setGroupId(resultSet.getLong("FGROUPID"));
                return taskTraceInfoQuery;
            }
            return null;
        });
        if (taskTraceInfo == null) {
            return Collections.emptyMap();
        } else {
            taskTraceInfoMap.put(EXECUTOR_TRACE, taskTraceInfo);
        }
        if (taskTraceInfo.getGroupId() != 0) {
            boolean isBroadcastMode = isBroadcastMode(taskTraceInfo.getJobId());
            // A row whose own status is one of the server statuses is not paired with another
            // server row, so a merge only happens for an executor-side row.
            if (isBroadcastMode && !isServerTaskTrace(taskTraceInfo.getStatus())) {

                TaskTraceInfo serverTaskTrace = queryServerTaskTraceByGroupId(taskTraceInfo.getGroupId());
                if (serverTaskTrace != null) {
                    taskTraceInfoMap.put(SERVER_TRACE, serverTaskTrace);
                }
            }
        }
        return taskTraceInfoMap;
    }

    /**
     * Blank ids or jobs missing from cache count as not broadcast; only a runmode value of 1
     * returns true.
     */
    private boolean isBroadcastMode(String jobId) {
        if (StringUtils.isBlank(jobId)) {
            return false;
        }
        ScheduleDataEntityInvoker invoker = new ScheduleDataEntityInvoker();
        DynamicObject jobDynamicObj = invoker.loadSingleFromCache(SchEntityType.Job, jobId, "runmode");
        return jobDynamicObj != null && jobDynamicObj.getInt("runmode") == 1;
    }

    /**
     * True only when the status equals one of these eight server-side status codes.
     */
    private boolean isServerTaskTrace(String status) {
        return StringUtils.equals(TaskTraceStatusEnum.SERVER_GENERATE_TIME.getStatusCode(), status)
                || StringUtils.equals(TaskTraceStatusEnum.SERVER_ACCOUNT_NOT_EXIST.getStatusCode(), status)
                || StringUtils.equals(TaskTraceStatusEnum.SERVER_SCHEDULE_VISITOR_PAUSED.getStatusCode(), status)
                || StringUtils.equals(TaskTraceStatusEnum.SERVER_PUSH_LOCAL_QUEUE.getStatusCode(), status)
                || StringUtils.equals(TaskTraceStatusEnum.SERVER_POP_LOCAL_QUEUE.getStatusCode(), status)
                || StringUtils.equals(TaskTraceStatusEnum.SERVER_BEGIN_SEND_MQ.getStatusCode(), status)
                || StringUtils.equals(TaskTraceStatusEnum.SERVER_SEND_MQ_SUCCESS.getStatusCode(), status)
                || StringUtils.equals(TaskTraceStatusEnum.SERVER_ERROR.getStatusCode(), status);
    }

    /**
     * Same flow as queryTaskTraceByScheduleId, but the newest trace row is selected by job id.
     */
    private Map<String, TaskTraceInfo> queryTaskTraceByJobId(String jobId) {
        Map<String, TaskTraceInfo> taskTraceInfoMap = new HashMap<>(2);
        final String querySQL = "SELECT FTASKID,FJOBID,FSTATUS,FTASKRECORD,FMODIFYTIME,FGROUPID FROM " + TASK_TRACE_TABLE + " WHERE FJOBID = ?" + " ORDER BY FMODIFYTIME DESC";
        SqlParameter[] sqlParameters = new SqlParameter[1];
        sqlParameters[0] = new SqlParameter(":FJOBID", Types.VARCHAR, jobId);
        TaskTraceInfo taskTraceInfo = DB.query(Sch_Route, querySQL, sqlParameters, resultSet -> {
            if (resultSet.next()) {
                TaskTraceInfo taskTraceInfoQuery = new TaskTraceInfo();
                taskTraceInfoQuery.setTaskId(resultSet.getString("FTASKID"));
                taskTraceInfoQuery.setJobId(resultSet.getString("FJOBID"));
                taskTraceInfoQuery.setStatus(resultSet.getString("FSTATUS"));
                taskTraceInfoQuery.setTaskRecord(resultSet.getString("FTASKRECORD"));
                taskTraceInfoQuery.setModifyTime(resultSet.getDate("FMODIFYTIME"));
                taskTraceInfoQuery.setGroupId(resultSet.getLong("FGROUPID"));
                return taskTraceInfoQuery;
            }
            return null;
        });
        if (taskTraceInfo == null) {
            return Collections.emptyMap();
        } else {
            taskTraceInfoMap.put(EXECUTOR_TRACE, taskTraceInfo);
        }
        if (taskTraceInfo.getGroupId() != 0) {
            boolean isBroadcastMode = isBroadcastMode(taskTraceInfo.getJobId());
            if (isBroadcastMode && !isServerTaskTrace(taskTraceInfo.getStatus())) {
                TaskTraceInfo serverTaskTrace = queryServerTaskTraceByGroupId(taskTraceInfo.getGroupId());
                if (serverTaskTrace != null) {
                    taskTraceInfoMap.put(SERVER_TRACE, serverTaskTrace);
                }
            }
        }
        return taskTraceInfoMap;
    }

    /**
     * Starts the form with only the task id field visible, the same layout as the taskQuery case.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.setInVisible(JOB_ID_QUERY, SCHEDULE_ID_QUERY);
    }

    /**
     * Returns false when the task is no longer found, and taskTrace then shows its notice; the
     * info fields keep the blanks set by the earlier reset.
     */
    private boolean queryAndFillScheduleInfo(String taskId) {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo == null) {
            return false;
        }
        //补充schedule信息
        Map<String, String> scheduleAndJobInfo = queryScheduleAndJobInfo(taskInfo);
        fillScheduleInfo(taskInfo, scheduleAndJobInfo);
        return true;
    }

    /**
     * Ids come from TaskInfo; the numbers and cron come from the lookup map and are null when a
     * lookup found nothing.
     */
    private void fillScheduleInfo(TaskInfo taskInfo, Map<String, String> scheduleAndJobInfo) {
        this.getModel().setValue(TASK_ID_INFO, taskInfo.getId());
        this.getModel().setValue(SCH_NUMBER_INFO, scheduleAndJobInfo.get("schNumber"));
        this.getModel().setValue(SCH_ID_INFO, taskInfo.getScheduleId());
        this.getModel().setValue(JOB_NUMBER_INFO, scheduleAndJobInfo.get("jobNumber"));
        this.getModel().setValue(JOB_ID_INFO, taskInfo.getJobId());
        this.getModel().setValue(INSTANCE_ID_INFO, taskInfo.getInstanceId());
        this.getModel().setValue(TRACE_ID_INFO, taskInfo.getTraceId());
        this.getModel().setValue(APP_ID_INFO, taskInfo.getAppid());
        this.getModel().setValue(CRON_INFO, scheduleAndJobInfo.get("cron"));
    }

    /**
     * Fills up to three keys, jobNumber, schNumber and cron. A key is absent when its id is blank
     * or the entity is not returned from cache.
     */
    private Map<String, String> queryScheduleAndJobInfo(TaskInfo taskInfo) {
        Map<String, String> scheduleAndJobInfo = new HashMap<>(3);
        String scheduleId = taskInfo.getScheduleId();
        String jobId = taskInfo.getJobId();
        IScheduleEntityInvoker invoker = ScheduleDataEntityUtils.getInvoker();
        //查询job信息
        if (StringUtils.isNotBlank(jobId)) {
            // The result map is read back with the same id string that was passed in the key
            // array.
            Map<Object, DynamicObject> jobNumberDojs = invoker.loadFromCache(SchEntityType.Job, new Object[]{jobId}, "number");
            if (!CollectionUtils.isEmpty(jobNumberDojs)) {
                DynamicObject dynamicObject = jobNumberDojs.get(jobId);
                if (dynamicObject != null) {
                    scheduleAndJobInfo.put("jobNumber", dynamicObject.getString("number"));
                }
            }
        }
       //查询定时计划信息
        if (StringUtils.isNotBlank(scheduleId)) {
            // The schedule's "plan" field is what the form shows as its cron.
            Map<Object, DynamicObject> schNumberInfoDojs = invoker.loadFromCache(SchEntityType.Schedule, new Object[]{scheduleId}, "number, plan");
            if (!CollectionUtils.isEmpty(schNumberInfoDojs)) {
                DynamicObject dynamicObject = schNumberInfoDojs.get(scheduleId);
                if (dynamicObject != null) {
                    scheduleAndJobInfo.put("schNumber", dynamicObject.getString("number"));
                    scheduleAndJobInfo.put("cron", dynamicObject.getString("plan"));
                }
            }
        }
        return scheduleAndJobInfo;
    }

    /**
     * Reacts only to a Button whose key is "query"; any exception from the trace is shown as a
     * generic notice and logged with its stack.
     */
    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Button) {
            Button queryBtn = (Button) evt.getSource();
            if (StringUtils.equals(queryBtn.getKey(), "query")) {
                try {
                    //任务追踪
                    taskTrace();
                } catch (Exception e) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("任务追踪异常，请联系管理员。", "ScheduleTaskTracePlugin_2", BOS_SCHEDULE_FORMPLUGIN));
                    logger.error("Schedule***task trace error", e);
                }
            }
        }
    }

    /**
     * 设置元素可见
     */
    private void setVisible(String... visibleKeys) {
        // The same one-entry metadata map is sent to every key; it differs from setInVisible's
        // only in the number stored under "vi".
        Map<String, Object> visible = new HashMap<>(1);
        visible.put("vi", 63);
        for (String visibleKey : visibleKeys) {
            this.getView().updateControlMetadata(visibleKey, visible);
        }
    }

    /**
     * 设置元素不可见
     */
    private void setInVisible(String... inVisibleKeys) {
        // Counterpart of setVisible, sending 0 under "vi" to each listed control.
        Map<String, Object> invisible = new HashMap<>(1);
        invisible.put("vi", 0);
        for (String inVisibleKey : inVisibleKeys) {
            this.getView().updateControlMetadata(inVisibleKey, invisible);
        }
    }

    /**
     * Blanks the nine info fields, puts the default analysis text back and empties the entry.
     * taskTrace calls it only after a non-empty trace was found.
     */
    private void resetScheduleInfoAndAnalyzeResult(){
        this.getModel().setValue(TASK_ID_INFO,StringUtils.EMPTY);
        this.getModel().setValue(SCH_NUMBER_INFO,StringUtils.EMPTY);
        this.getModel().setValue(SCH_ID_INFO,StringUtils.EMPTY);
        this.getModel().setValue(JOB_NUMBER_INFO,StringUtils.EMPTY);
        this.getModel().setValue(JOB_ID_INFO,StringUtils.EMPTY);
        this.getModel().setValue(INSTANCE_ID_INFO,StringUtils.EMPTY);
        this.getModel().setValue(TRACE_ID_INFO,StringUtils.EMPTY);
        this.getModel().setValue(APP_ID_INFO,StringUtils.EMPTY);
        this.getModel().setValue(CRON_INFO,StringUtils.EMPTY);
        this.getModel().setValue(ANALYZE_RESULT,ResManager.loadKDString("暂无分析。", "ScheduleTaskTracePlugin_9", BOS_SCHEDULE_FORMPLUGIN));
        this.getModel().deleteEntryData(TRACE_ENTRY);
        this.getView().updateView(TRACE_ENTRY);
    }

    /**
     * One entry row: the raw time text from the record and the display text built by
     * convertToTaskTraceRecord.
     */
    private static class TaskTraceRecord {

        private String time;

        private String tasktrace;

        public TaskTraceRecord(String time, String tasktrace) {
            this.time = time;
            this.tasktrace = tasktrace;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getTasktrace() {
            return tasktrace;
        }

        public void setTasktrace(String tasktrace) {
            this.tasktrace = tasktrace;
        }
    }
}
