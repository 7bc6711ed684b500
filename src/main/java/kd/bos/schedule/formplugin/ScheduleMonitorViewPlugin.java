/*
 * Builds a schedule monitoring page with four parts: the master server's counters and status,
 * counts of schedules per execution cycle shown on clickable labels, a card list of executor
 * machines with the selected executor's queues, chart and thread pools, and a plan entry that
 * lists the schedules of one cycle with their next fire times. afterCreateNewData runs the loaders
 * once, then afterBindData selects the first executor card. Later cycle-label clicks, card-row
 * clicks and Enter in the search box each reload only their own part. The only state kept between
 * these requests is in the page cache: the label-to-period map and the key of the highlighted
 * label.
 */
package kd.bos.schedule.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.IScheduleEntityInvoker;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.api.ScheduleTypeNextEnums;
import kd.bos.schedule.next.ClientObservableUtils;
import kd.bos.schedule.next.observable.model.ObservableScheduleInfo;
import kd.bos.schedule.server.next.ServerObservableUtils;
import kd.bos.schedule.utils.ScheduleDataEntityUtils;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.service.KDDateUtils;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * Handles three events, all wired in registerListener: clicks on the cycle labels, row clicks on
 * the executor card entry, and Enter in the search box.
 */
public class ScheduleMonitorViewPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener,
    SearchEnterListener {

    /**
     * Page cache key for a JSON map from each filled cycle label key to its cycle period, or to
     * its cron text for the def labels. loadExecuteCycleData writes it and executeCycleLabClick
     * reads it back.
     */
    private static final String SCH_MONITOR_KRVM = "sch_monitor_krvm";

    /**
     * Card entry with one row per executor returned by the status query; stopped executors are
     * placed before started ones.
     */
    private static final String EXECUTOR_ENTRY = "executorentry";

    /**
     * Entry that holds one row per thread pool of the selected executor; it is cleared and rebuilt
     * each time an executor is loaded.
     */
    private static final String THREAD_POOL_ENTRY = "threadpoolentry";

    /**
     * Plan entry that lists the schedules of the currently selected cycle label.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 主服务器状态
     */
    private static final String MASTER_STATUS_ERROR = "masterstatuserror";
    /**
     * Paired with MASTER_STATUS_ERROR: setVisibleAndInVisible shows one of the two controls and
     * hides the other.
     */
    private static final String MASTER_STATUS_RUN = "masterstatusrun";

    /**
     * 执行机状态
     */
    private static final String EXE_STATUS_ERROR = "exestatuserror";
    /**
     * Paired with EXE_STATUS_ERROR in the same way as the master status controls.
     */
    private static final String EXE_STATUS_RUN = "exestatusrun";

    /**
     * 调度计划分组内容
     */
    private static final String SCH_NUMBER = "schNumber";
    /**
     * These keys, together with SCH_NUMBER, name the entries of each map that getScheduleInfos
     * builds and fillPlanEntryEntity reads. SCH_STARTTIME and SCH_ENDTIME hold Date values that
     * bound the cron trigger.
     */
    private static final String SCH_STARTTIME = "schStartTime";
    private static final String SCH_ENDTIME = "schEndTime";
    private static final String SCH_PLAN = "schPlan";
    private static final String SCH_ACCOUNT_ID = "schAccountId";
    private static final String SCH_ACCOUNT_NAME = "schAccountName";
    private static final String SCH_TENANT_ID = "schTenantId";
    private static final String JOB_NUMBER = "jobNumber";

    /**
     * Resource project name passed to the ResManager.loadKDString lookups that carry a key here.
     */
    private static final String BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";

    /**
     * 搜索应用控件
     */
    private static final String SEARCH_AP = "searchap";

    /**
     * Page cache key for the key of the cycle label that currently has the red border, so the next
     * click can reset that label's border first.
     */
    private static final String LAST_CLICK_LABKEY = "lastClickLabKey";

    /**
     * COLOR_RED marks stopped executors, health level -1 and cycle counts above 99; COLOR_DEEP_RED
     * marks health level 3; COLOR_BLUE, COLOR_YELLOW and COLOR_GREEN are used for the other health
     * levels and for the bar colours.
     */
    private static final String COLOR_RED = "#CC3333";
    private static final String COLOR_DEEP_RED = "#FB2323";
    private static final String COLOR_BLUE = "#1890FF";
    private static final String COLOR_YELLOW = "#FFA940";
    private static final String COLOR_GREEN = "#73d13d";

    /**
     * Field keys on executor card rows. ISSTARTED is stored as a boolean and later read back as
     * text, which fillExecutorServerData compares with "true".
     */
    private static final String EXECUTOR_IP = "executorip";
    private static final String ISSTARTED = "isstarted";
    private static final String INSTANCE_NAME = "instancename";

    /**
     * 红色边框
     */
    private static final String LABEL_CLICK_BORDER = "1px_solid_#FB2323";

    /**
     * 执行机监控控件
     */
    private static final String EXEIP = "exeip";
    /**
     * INSTANCEID is both the field key on the detail panel and the key read from an executor's
     * detail map in fillExeMachineIp.
     */
    private static final String INSTANCEID = "instanceid";
    private static final String THROUGHPUTONEHOUR = "throughputonehour";
    private static final String INQUEUEONEMIN = "inqueueonemin";
    private static final String OUTQUEUEONEMIN = "outqueueonemin";
    private static final String MQMESSAGE = "mqmessage";
    private static final String MQFUNCTION = "mqfunction";
    /**
     * The flex is shown in place of the ready-queue chart whenever there is no queue data; the two
     * are always toggled as a pair.
     */
    private static final String LOCAL_READY_QUEUE_FLEX = "localreadyqueueflex";
    private static final String LOCAL_READY_QUEUE = "localreadyqueue";

    private static final Log logger = LogFactory.getLog(ScheduleMonitorViewPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Binds the 42 cycle labels (six each for min, hour, day, month, week, year and def), the
     * executor card rows and the search box. The label keys must match the prefix-plus-1-to-6 keys
     * that fillExecutorCycleData builds, or their clicks are never received.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给执行周期标签绑定事件
        addClickListeners("min1", "min2", "min3", "min4", "min5", "min6", "hour1", "hour2", "hour3",
            "hour4", "hour5", "hour6", "day1", "day2", "day3", "day4", "day5", "day6", "month1", "month2", "month3",
            "month4", "month5", "month6", "week1", "week2", "week3", "week4", "week5", "week6", "year1", "year2",
            "year3", "year4", "year5", "year6", "def1", "def2", "def3", "def4", "def5", "def6");
        CardEntry executorEntry = this.getView().getControl(EXECUTOR_ENTRY);
        executorEntry.addRowClickListener(this);
        // 给搜索应用控件绑定事件
        Search search = this.getView().getControl(SEARCH_AP);
        search.addEnterListener(this);
    }

    /**
     * The only full load happens here; after this, refreshes come only from clicks and from
     * search.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        loadData();
    }

    /**
     * Selects card row 0 so that the highlighted card matches the details that
     * loadExecutorServerData filled from row 0.
     */
    @Override
    public void afterBindData(EventObject e) {
        selectFirstExecutorIp();
    }

    /**
     * 执行Ip默认选中第一行
     */
    private void selectFirstExecutorIp() {
        DynamicObjectCollection executorEntryEntity = this.getModel().getEntryEntity(EXECUTOR_ENTRY);
        // selectRows(0) is called only when at least one executor row exists.
        if (!executorEntryEntity.isEmpty()) {
            CardEntry cardEntry = this.getView().getControl(EXECUTOR_ENTRY);
            cardEntry.selectRows(0);
        }
    }

    /**
     * 数据初始化
     */
    private void loadData() {
        // 加载主服务器数据
        loadMasterServerData();
        // 加载执行周期数据
        loadExecuteCycleData();
        // 加载执行机IP
        loadExeMachineIp();
        // 加载执行机数据
        loadExecutorServerData();
    }

    /**
     * 加载执行机IP
     */
    private void loadExeMachineIp() {
        List<ExecutorServerInfo> executorServerInfos = null;
        // The query and the fill share one try, so a failure in either is logged and shown as a
        // notification and does not abort loadData. The later loaders still run on whatever rows
        // the entry holds.
        try {
            executorServerInfos = ClientObservableUtils.queryExecutorServerStatus();
            fillExeMachineIp(executorServerInfos);
        } catch (Throwable t) {
            logger.error("Schedule***ScheduleMonitorView getExecutorServerStatus fail", t);
            this.getView().showErrorNotification(ResManager.loadKDString("获取执行机数据失败，详情请联系管理员查看日志。",
                "ScheduleMonitorViewPlugin_6", BOS_SCHEDULE_FORMPLUGIN));
        }
    }

    /**
     * 填充执行机IP信息
     */
    private void fillExeMachineIp(List<ExecutorServerInfo> executorServerInfos) {
        // The entry is cleared first, so a null or empty list leaves no rows and
        // loadExecutorServerData falls back to placeholder data.
        this.getModel().deleteEntryData(EXECUTOR_ENTRY);
        if (!CollectionUtils.isEmpty(executorServerInfos)) {
            // 未启动的执行机放在前面
            Deque<ExecutorServerInfo> executorQueue = new LinkedList<>();
            // Stopped executors are pushed to the front and started ones to the back, so stopped
            // ones come first in reverse input order. For example, input A (started), B (stopped),
            // C (stopped) becomes C, B, A.
            for (ExecutorServerInfo executorServerInfo : executorServerInfos) {
                if (executorServerInfo.isStarted()) {
                    executorQueue.offerLast(executorServerInfo);
                } else {
                    executorQueue.offerFirst(executorServerInfo);
                }
            }
            // Rows are created in one batch sized to the queue and then filled by index i in queue
            // order, so row i always matches the executor just polled.
            this.getModel().batchCreateNewEntryRow(EXECUTOR_ENTRY, executorQueue.size());
            DynamicObjectCollection executorEntry = this.getModel().getEntryEntity(EXECUTOR_ENTRY);
            int i = 0;
            while (!executorQueue.isEmpty()) {
                ExecutorServerInfo executorServerInfo = executorQueue.pollFirst();
                DynamicObject dynamicObject = executorEntry.get(i);
                dynamicObject.set(EXECUTOR_IP, executorServerInfo.getName());
                dynamicObject.set(ISSTARTED, executorServerInfo.isStarted());
                // The instance name comes only from the detail map's INSTANCEID entry; a row whose
                // detail map is empty keeps the field unset.
                Map<String, String> detail = executorServerInfo.getDetail();
                if (!CollectionUtils.isEmpty(detail)) {
                    dynamicObject.set(INSTANCE_NAME, detail.get(INSTANCEID));
                }
                // The red text and dot are applied to row index i, which is the row filled just
                // above.
                if (!executorServerInfo.isStarted()) {
                    this.setExecutorIpErrorStyle(i);
                }
                i++;
            }
            // Pushes the refilled card entry to the client.
            this.getView().updateView(EXECUTOR_ENTRY);
        }
    }

    /**
     * 停止状态的执行机IP变色
     */
    private void setExecutorIpErrorStyle(int row) {
        // Row-level custom properties: the executor IP field gets "fc" and the "dot" element gets
        // "bc", both set to COLOR_RED.
        CardEntry executorEntry = this.getView().getControl(EXECUTOR_ENTRY);
        // 文本变红
        Map<String, Object> executorIpMap = new HashMap<>(1);
        executorIpMap.put("fc", COLOR_RED);
        // 圆点颜色变红
        Map<String, Object> dotPropMap = new HashMap<>(1);
        dotPropMap.put("bc", COLOR_RED);
        Map<String, Object> props = new HashMap<>();
        props.put(EXECUTOR_IP, executorIpMap);
        props.put("dot", dotPropMap);
        executorEntry.setCustomProperties(EXECUTOR_ENTRY, row, props);
    }

    /**
     * 加载执行机数据
     */
    private void loadExecutorServerData() {
        // Details are always taken from row 0. After fillExeMachineIp, row 0 is a stopped executor
        // whenever any executor is stopped. If there are no rows or the IP is blank, placeholders
        // are shown.
        String executorIp = "";
        String isStarted = "";
        DynamicObjectCollection executorEntry = this.getModel().getEntryEntity(EXECUTOR_ENTRY);
        if (!CollectionUtils.isEmpty(executorEntry)) {
            executorIp = executorEntry.get(0).getString(EXECUTOR_IP);
            // ISSTARTED is read as a string here; fillExecutorServerData compares it with "true"
            // ignoring case.
            isStarted = executorEntry.get(0).getString(ISSTARTED);
        }
        if (StringUtils.isNotBlank(executorIp)) {
            this.fillExecutorServerData(executorIp, isStarted);
        } else {
            this.setDefaultExecutorEntryData();
        }
    }

    /*
     * 设置执行机默认数据
     */
    private void setDefaultExecutorEntryData() {
        // Shows the error status, sets every detail text to the localized "no data" text, shows
        // the flex instead of the chart, and removes all thread pool rows.
        setVisibleAndInVisible(EXE_STATUS_ERROR, EXE_STATUS_RUN);
        this.getModel().setValue(EXEIP,
            ResManager.loadKDString("暂无数据", "ScheduleMonitorViewPlugin_16", BOS_SCHEDULE_FORMPLUGIN));
        this.getModel().setValue(INSTANCEID,
            ResManager.loadKDString("暂无数据", "ScheduleMonitorViewPlugin_16", BOS_SCHEDULE_FORMPLUGIN));
        this.getModel().setValue(THROUGHPUTONEHOUR,
            ResManager.loadKDString("暂无数据", "ScheduleMonitorViewPlugin_16", BOS_SCHEDULE_FORMPLUGIN));
        this.getModel().setValue(INQUEUEONEMIN,
            ResManager.loadKDString("暂无数据", "ScheduleMonitorViewPlugin_16", BOS_SCHEDULE_FORMPLUGIN));
        this.getModel().setValue(OUTQUEUEONEMIN,
            ResManager.loadKDString("暂无数据", "ScheduleMonitorViewPlugin_16", BOS_SCHEDULE_FORMPLUGIN));
        this.getModel().setValue(MQMESSAGE,
            ResManager.loadKDString("暂无数据", "ScheduleMonitorViewPlugin_16", BOS_SCHEDULE_FORMPLUGIN));
        this.getModel().setValue(MQFUNCTION,
            ResManager.loadKDString("暂无数据", "ScheduleMonitorViewPlugin_16", BOS_SCHEDULE_FORMPLUGIN));
        setVisibleAndInVisible(LOCAL_READY_QUEUE_FLEX, LOCAL_READY_QUEUE);
        this.getModel().deleteEntryData(THREAD_POOL_ENTRY);
    }

    /**
     * Fetches one executor's status JSON and fills the detail panel, the MQ health text and
     * colour, the ready-queue chart and the thread pool entry. It is called from
     * loadExecutorServerData and entryRowClick. On an exception it returns after a notification
     * and leaves the previous panel values; on a null status it changes nothing.
     */
    private void fillExecutorServerData(String executorIp, String isStarted) {
        JSONObject executorServerStatus = null;
        try {
            executorServerStatus = ClientObservableUtils.getExecutorServerStatus(executorIp);
        } catch (Throwable t) {
            logger.error("Schedule***ScheduleMonitorView getExecutorServerStatus fail", t);
            this.getView().showErrorNotification(ResManager.loadKDString("获取执行机数据失败，详情请联系管理员查看日志。",
                "ScheduleMonitorViewPlugin_6", BOS_SCHEDULE_FORMPLUGIN));
            return;
        }
        if (executorServerStatus != null) {
            // 执行机IP可用
            this.getModel().setValue(EXEIP, executorIp);
            // Only the text "true" (in any case) shows the running status; a blank value or any
            // other text shows the error status.
            if (StringUtils.equalsIgnoreCase(isStarted, "true")) {
                // 执行机状态
                setVisibleAndInVisible(EXE_STATUS_RUN, EXE_STATUS_ERROR);
            } else {
                setVisibleAndInVisible(EXE_STATUS_ERROR, EXE_STATUS_RUN);
            }
            this.getModel().setValue(INSTANCEID, executorServerStatus.get("instanceId"));
            this.getModel().setValue(THROUGHPUTONEHOUR, executorServerStatus.get("throughPutOneHour"));
            this.getModel().setValue(INQUEUEONEMIN, executorServerStatus.get("inQueueOneMin"));
            this.getModel().setValue(OUTQUEUEONEMIN, executorServerStatus.get("outQueueOneMin"));
            // MQ health comes from the middleware status, not from the executor's JSON, so every
            // executor shows the same MQ level.
            JSONObject middlewareStatus = ServerObservableUtils.getMiddlewareStatus();
            Integer mqStatus = middlewareStatus.getInteger("mq");
            this.getModel().setValue(MQMESSAGE, toHealthLevelText(mqStatus));
            // 设置颜色
            setTextControlColor(MQMESSAGE, toHealthLevelColor(mqStatus));
            // The value is stored as text with an "ms" suffix; for example 12 becomes "12ms".
            this.getModel().setValue(MQFUNCTION, executorServerStatus.get("mqFunction") + "ms");
            // The chart and the thread pool rows are built from the same JSON; only the thread
            // pool entry needs an explicit updateView afterwards.
            this.setReadyTaskData(executorServerStatus);
            this.setExeThreadPoolStatus(executorServerStatus);
            this.getView().updateView(THREAD_POOL_ENTRY);
        }
    }

    /**
     * 设置执行机准备任务数
     */
    private void setReadyTaskData(JSONObject executorServerStatus) {
        // The unchecked cast expects a map from MessageType names to count text.
        Map<String, String> exeMachineLocalQueueStatus =
            (Map<String, String>)executorServerStatus.get("exeMachineLocalQueueStatus");
        // When the map is missing, the flex is shown and the chart is hidden.
        if (exeMachineLocalQueueStatus != null) {
            Set<Map.Entry<String, String>> messageTypesDataEntry = exeMachineLocalQueueStatus.entrySet();
            HistogramChart histogramChart = this.getView().getControl(LOCAL_READY_QUEUE);
            // 设置X轴和Y轴
            histogramChart.createXAxis(
                ResManager.loadKDString("x轴", "ScheduleMonitorViewPlugin_1", BOS_SCHEDULE_FORMPLUGIN),
                AxisType.category);
            // The y axis is kept so that its name text style can be adjusted below.
            Axis yaxis = histogramChart.createYAxis(
                ResManager.loadKDString("任务数", "ScheduleMonitorViewPlugin_2", BOS_SCHEDULE_FORMPLUGIN),
                AxisType.value);
            Map<String, Object> nameTextStyle = new HashMap<>(4);
            nameTextStyle.put("padding", new Object[] {3, 4, 5, 100});
            yaxis.setPropValue("nameTextStyle", nameTextStyle);
            // Counts are collected per message type first; each type then becomes its own series.
            Map<MessageType, Number> yDataMap = new HashMap<>(messageTypesDataEntry.size());
            for (Map.Entry<String, String> entry : messageTypesDataEntry) {
                MessageType messageType = null;
                try {
                    // An unknown name makes valueOf throw, and a count that isn't an integer makes
                    // parseInt throw. Both are caught below, logged and shown as a notification,
                    // and that entry is left out of the chart.
                    messageType = MessageType.valueOf(entry.getKey());
                    // 只统计定时任务、实时任务和工作流任务的缓存任务数
                    if (messageType != MessageType.BIZJOB && messageType != MessageType.REALTIMEJOB
                        && messageType != MessageType.WorkFlowJOB) {
                        // Only BIZJOB, REALTIMEJOB and WorkFlowJOB are charted; all other types
                        // are skipped silently.
                        continue;
                    }
                    String yAxisData = entry.getValue();
                    // A blank count becomes 0; for example "7" gives 7 and "" gives 0.
                    Integer data = StringUtils.isNotBlank(yAxisData) ? Integer.parseInt(yAxisData) : 0;
                    yDataMap.put(messageType, data);
                } catch (Exception e) {
                    logger.error("Schedule***不存在该消息类型，messageType={}", entry.getKey(), e);
                    this.getView().showErrorNotification(String
                        .format(ResManager.loadKDString("不存在“%s”消息类型", "", ""), entry.getKey()));
                }
            }
            // 添加柱子
            for (Map.Entry<MessageType, Number> entry : yDataMap.entrySet()) {
                // Each type gets a series holding a single value, so the bars are told apart by
                // series name and colour. Their order follows HashMap iteration.
                MessageType messageType = entry.getKey();
                Number yData = entry.getValue();
                BarSeries series = histogramChart.createSeries(this.getMessageTypeName(messageType));
                // 设置柱子颜色
                series.setColor(this.getColorByMessageType(messageType));
                series.setData(new Number[] {yData});
            }
            // 设置图例对齐方式
            histogramChart.setLegendAlign(XAlign.right, YAlign.top);
            // The chart is shown and the flex hidden only after the data is bound.
            histogramChart.bindData(null);
            setVisibleAndInVisible(LOCAL_READY_QUEUE, LOCAL_READY_QUEUE_FLEX);
        } else {
            // No queue map: the placeholder flex replaces the chart.
            setVisibleAndInVisible(LOCAL_READY_QUEUE_FLEX, LOCAL_READY_QUEUE);
        }
    }

    /**
     * 设置执行机线程池状态
     */
    private void setExeThreadPoolStatus(JSONObject executorServerStatus) {
        // Old rows are removed before the map is read, so a missing threadPoolStatus leaves the
        // entry empty.
        this.getModel().deleteEntryData(THREAD_POOL_ENTRY);
        Map<String, Map<String, Object>> threadPoolStatusMap =
            (Map<String, Map<String, Object>>)executorServerStatus.get("threadPoolStatus");
        if (threadPoolStatusMap != null) {
            Set<Map.Entry<String, Map<String, Object>>> threadPoolStatusEntry = threadPoolStatusMap.entrySet();
            // Rows are created for every map entry, including entries the loop below later skips.
            if (threadPoolStatusEntry.size() != 0) {
                this.getModel().batchCreateNewEntryRow(THREAD_POOL_ENTRY, threadPoolStatusEntry.size());
            }
            int i = 0;
            for (Map.Entry<String, Map<String, Object>> entry : threadPoolStatusEntry) {
                String messageTypeStr = entry.getKey();
                MessageType messageType;
                try {
                    // An unknown type name is logged and notified, and the entry is skipped.
                    messageType = MessageType.valueOf(messageTypeStr);
                } catch (Exception e) {
                    logger.error("Schedule***不存在该消息类型，messageType={}", messageTypeStr, e);
                    this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("不存在“%s”消息类型", "", ""), messageTypeStr));
                    continue;
                }
                String threadPoolName = "";
                // Only the three job types get a pool name; any other type keeps a blank name and
                // is only logged.
                switch (messageType) {
                    case BIZJOB:
                        threadPoolName = ResManager.loadKDString("定时任务线程池", "ScheduleMonitorViewPlugin_10",
                            BOS_SCHEDULE_FORMPLUGIN);
                        break;
                    case WorkFlowJOB:
                        threadPoolName = ResManager.loadKDString("工作流线程池", "ScheduleMonitorViewPlugin_11",
                            BOS_SCHEDULE_FORMPLUGIN);
                        break;
                    case REALTIMEJOB:
                        threadPoolName = ResManager.loadKDString("实时任务线程池", "ScheduleMonitorViewPlugin_12",
                            BOS_SCHEDULE_FORMPLUGIN);
                        break;
                    default:
                        logger.warn("Schedule***线程池只放业务、工作流、实时任务线程池，messageType={}", messageType.name());
                        break;
                }
                DynamicObject threadPool = this.getModel().getEntryRowEntity(THREAD_POOL_ENTRY, i);
                Map<String, Object> threadPoolStatus = entry.getValue();
                // A row is filled only when the stats map is non-empty and a pool name was found;
                // otherwise row i stays blank and i still advances.
                if (!CollectionUtils.isEmpty(threadPoolStatus) && StringUtils.isNotBlank(threadPoolName)) {
                    threadPool.set("threadpool", threadPoolName);
                    threadPool.set("maxnum", threadPoolStatus.get("maxNum"));
                    threadPool.set("runningnum", threadPoolStatus.get("runningNum"));
                    threadPool.set("threaderror", threadPoolStatus.get("threadError"));
                    threadPool.set("tasksuccessnum", threadPoolStatus.get("threadTaskSuccess"));
                    // Success time is stored as text with an "ms" suffix, like mqfunction.
                    threadPool.set("threadtasksuccesstime", threadPoolStatus.get("threadTaskSuccessTime") + "ms");
                }
                i++;
            }
        }
    }

    /**
     * 根据状态码返回显示的颜色
     * 
     * @param level
     *            状态码
     * @return 颜色
     */
    private String toHealthLevelColor(int level) {
        // Maps -1 to COLOR_RED, 2 to COLOR_YELLOW and 3 to COLOR_DEEP_RED; every other level,
        // including 1 and the uninitialized case, gets COLOR_BLUE.
        String color;
        if (level == -1) {
            color = COLOR_RED;
        } else if (level == 2) {
            color = COLOR_YELLOW;
        } else if (level == 3) {
            color = COLOR_DEEP_RED;
        } else {
            color = COLOR_BLUE;
        }
        return color;
    }

    /**
     * 根据状态码获取显示的文字
     * 
     * @param level
     *            状态码
     * @return 文字
     */
    private String toHealthLevelText(int level) {
        // Levels -1, 1, 2 and 3 each get their own text; any other value gets the "uninitialized"
        // text.
        String text;
        if (level == -1) {
            text = ResManager.loadKDString("异常", "ScheduleViewPlugin_1", BOS_SCHEDULE_FORMPLUGIN);
        } else if (level == 1) {
            text = ResManager.loadKDString("正常", "ScheduleViewPlugin_0", BOS_SCHEDULE_FORMPLUGIN);
        } else if (level == 2) {
            text = ResManager.loadKDString("慢", "ScheduleViewPlugin_5", BOS_SCHEDULE_FORMPLUGIN);
        } else if (level == 3) {
            text = ResManager.loadKDString("超慢", "ScheduleViewPlugin_8", BOS_SCHEDULE_FORMPLUGIN);
        } else {
            text =
                ResManager.loadKDString("未初始化", "ScheduleViewPlugin_9", BOS_SCHEDULE_FORMPLUGIN);
        }
        return text;
    }

    /**
     * 根据消息类型获取名称
     */
    private String getMessageTypeName(MessageType messageType) {
        // Types other than the three job types yield an empty name; setReadyTaskData passes only
        // those three types.
        String name = "";
        switch (messageType) {
            case BIZJOB:
                name = ResManager.loadKDString("定时任务", "ScheduleMonitorViewPlugin_7", BOS_SCHEDULE_FORMPLUGIN);
                break;
            case WorkFlowJOB:
                name = ResManager.loadKDString("工作流任务", "ScheduleMonitorViewPlugin_9", BOS_SCHEDULE_FORMPLUGIN);
                break;
            case REALTIMEJOB:
                name = ResManager.loadKDString("实时任务", "ScheduleMonitorViewPlugin_8", BOS_SCHEDULE_FORMPLUGIN);
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * 根据消息类型获取柱子颜色值
     */
    private String getColorByMessageType(MessageType messageType) {
        // WorkFlowJOB has no case of its own, so it gets COLOR_GREEN through the default branch,
        // as does any other type.
        String color;
        switch (messageType) {
            case BIZJOB:
                color = COLOR_BLUE;
                break;
            case REALTIMEJOB:
                color = COLOR_YELLOW;
                break;
            default:
                color = COLOR_GREEN;
                break;
        }
        return color;
    }

    /**
     * 加载主服务器数据
     */
    private void loadMasterServerData() {
        // If the call throws, the status stays null and the error status is shown in the else
        // branch below.
        Map<String, Object> masterServerStatus = null;
        try {
            masterServerStatus = ServerObservableUtils.getMasterServerStatus();
        } catch (Throwable t) {
            logger.error("Schedule***ScheduleMonitorView 获取主节点状态数据失败", t);
            this.getView().showErrorNotification(ResManager.loadKDString("获取主服务器数据失败，详情联系管理员查看日志。",
                "ScheduleMonitorViewPlugin_4", BOS_SCHEDULE_FORMPLUGIN));
        }
        if (masterServerStatus != null) {
            // 每分钟进队列
            Object pushQueueCount = masterServerStatus.get("pushLocalQueue");
            // Missing counters are shown as 0 instead of being left blank.
            this.getModel().setValue("inqueueeverymin", pushQueueCount == null ? 0 : pushQueueCount);
            // 每分钟出队列
            Object popQueueCount = masterServerStatus.get("popLocalQueue");
            this.getModel().setValue("outqueueeverymin", popQueueCount == null ? 0 : popQueueCount);
            // 每分钟推送任务数
            Object dispatchJobCount = masterServerStatus.get("dispatchJobSuccess");
            this.getModel().setValue("throughputeverymin", dispatchJobCount == null ? 0 : dispatchJobCount);
            // 每分钟调度频率
            Object scheduleFrequency = masterServerStatus.get("scheduleFrequency");
            this.getModel().setValue("schfrequency", scheduleFrequency == null ? 0 : scheduleFrequency);
            // 主服务器启动时间
            Object masterStartTime = masterServerStatus.get("masterStartTime");
            // The raw start time goes into "mastertime" unchanged. Only a String value is also
            // parsed into "mastertime1"; any other type skips the parse.
            this.getModel().setValue("mastertime", masterStartTime);
            try {
                if (masterStartTime instanceof String) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Parses with the user's time zone so the Date matches the wall-clock text in
                    // that zone. A ParseException is ignored and leaves "mastertime1" unset.
                    dateFormat.setTimeZone(KDDateUtils.getUserTimeZone());
                    Date date = dateFormat.parse((String)masterStartTime);
                    this.getModel().setValue("mastertime1", date);
                }
            } catch (ParseException e) {
                // do nothing
            }
            // 主服务器IP
            Object masterServerIP = masterServerStatus.get("masterServerIP");
            this.getModel().setValue("masterip", masterServerIP);
            // 主服务器状态
            Boolean masterIsStarted = (Boolean)masterServerStatus.get("masterIsStarted");
            // A false masterIsStarted value shows the error status; true shows the running status.
            if (!masterIsStarted) {
                setVisibleAndInVisible(MASTER_STATUS_ERROR, MASTER_STATUS_RUN);
            } else {
                setVisibleAndInVisible(MASTER_STATUS_RUN, MASTER_STATUS_ERROR);
            }
        } else {
            // With no status data at all, the master is shown as in error.
            setVisibleAndInVisible(MASTER_STATUS_ERROR, MASTER_STATUS_RUN);
        }
    }

    /**
     * 设置控件的可见或不可见
     */
    private void setVisibleAndInVisible(String visibleKey, String inVisibleKey) {
        // Sets "vi" to 63 on the first key and to 0 on the second. Every call site passes a
        // sibling pair, so one call switches which of two controls is displayed.
        Map<String, Object> inVisible = new HashMap<>(1);
        inVisible.put("vi", 0);
        Map<String, Object> visible = new HashMap<>(1);
        visible.put("vi", 63);
        this.getView().updateControlMetadata(visibleKey, visible);
        this.getView().updateControlMetadata(inVisibleKey, inVisible);
    }

    /**
     * 加载计划执行周期数据
     */
    private void loadExecuteCycleData() {
        // Expects a map from ScheduleTypeNextEnums names to inner maps of cycle period (or cron,
        // for Other) to schedule count. On failure it notifies and returns, so no labels are
        // filled and no default plan is loaded.
        Map<String, Map<String, Integer>> allCycleDatas = null;
        try {
            allCycleDatas = ServerObservableUtils.getScheduleCycleData();
        } catch (Throwable t) {
            logger.error("Schedule***获取执行周期数据出现异常", t);
            this.getView()
                .showErrorNotification(ResManager.loadKDString("获取调度执行周期分布图异常，请联系管理员。",
                    "ScheduleMonitorViewPlugin_15", BOS_SCHEDULE_FORMPLUGIN));
            return;
        }
        // Empty data returns quietly, leaving the labels and the plan entry untouched.
        if (CollectionUtils.isEmpty(allCycleDatas)) {
            logger.info("Schedule***ScheduleMonitorViewPlugin no cycleDatas");
            return;
        }
        // 需要存入缓存中的数据
        Map<String, Object> labKeyRelationValueMap = new HashMap<>();
        // Collects each filled label's key and its cycle key, across all modes, into one map.
        for (Map.Entry<String, Map<String, Integer>> allCycleData : allCycleDatas.entrySet()) {
            String repeatMode = allCycleData.getKey();
            // An outer key that is not an enum name makes valueOf throw IllegalArgumentException,
            // which is not caught in this method.
            ScheduleTypeNextEnums scheduleType = ScheduleTypeNextEnums.valueOf(repeatMode);
            switch (scheduleType) {
                case Minutes:
                    fillExecutorCycleData(allCycleData.getValue(), "min", labKeyRelationValueMap);
                    break;
                case Hours:
                    fillExecutorCycleData(allCycleData.getValue(), "hour", labKeyRelationValueMap);
                    break;
                case Days:
                    fillExecutorCycleData(allCycleData.getValue(), "day", labKeyRelationValueMap);
                    break;
                case Weeks:
                    fillExecutorCycleData(allCycleData.getValue(), "week", labKeyRelationValueMap);
                    break;
                case Months:
                    fillExecutorCycleData(allCycleData.getValue(), "month", labKeyRelationValueMap);
                    break;
                case Years:
                    fillExecutorCycleData(allCycleData.getValue(), "year", labKeyRelationValueMap);
                    break;
                case Other:
                    // An empty prefix makes fillExecutorCycleData fill the def labels, and the
                    // inner keys here are cron texts.
                    fillExecutorCycleData(allCycleData.getValue(), "", labKeyRelationValueMap);
                    break;
                default:
                    break;
            }
        }
        // The map is stored as JSON in the page cache so that later label clicks can find the
        // period or cron behind each label.
        if (!CollectionUtils.isEmpty(labKeyRelationValueMap)) {
            this.getView().getPageCache().put(SCH_MONITOR_KRVM, SerializationUtils.toJsonString(labKeyRelationValueMap));
        }
        // The default plan is built from the same data object the labels were filled from.
        this.fillDefaultPlanEntryEntity(allCycleDatas);
    }

    /**
     * 初始化默认的计划分录
     */
    private void fillDefaultPlanEntryEntity(Map<String, Map<String, Integer>> allCycleDatas) {
        // The checks run from Years down to Minutes and each match overwrites the one before, so
        // the shortest cycle present wins. For example, with Days and Hours present, Hours is
        // chosen. Other is never chosen, so if only Other is present nothing is loaded and no
        // label is highlighted. cron stays empty because no cron mode is chosen here.
        String repeatMode = "";
        String cron = "";
        // 按分钟、小时、天、周、月、年的优先级选取默认显示的周期
        if (allCycleDatas.get(ScheduleTypeNextEnums.Years.name()) != null) {
            repeatMode = ScheduleTypeNextEnums.Years.name();
        }
        if (allCycleDatas.get(ScheduleTypeNextEnums.Months.name()) != null) {
            repeatMode = ScheduleTypeNextEnums.Months.name();
        }
        if (allCycleDatas.get(ScheduleTypeNextEnums.Weeks.name()) != null) {
            repeatMode = ScheduleTypeNextEnums.Weeks.name();
        }
        if (allCycleDatas.get(ScheduleTypeNextEnums.Days.name()) != null) {
            repeatMode = ScheduleTypeNextEnums.Days.name();
        }
        if (allCycleDatas.get(ScheduleTypeNextEnums.Hours.name()) != null) {
            repeatMode = ScheduleTypeNextEnums.Hours.name();
        }
        if (allCycleDatas.get(ScheduleTypeNextEnums.Minutes.name()) != null) {
            repeatMode = ScheduleTypeNextEnums.Minutes.name();
        }
        if (StringUtils.isNotBlank(repeatMode)) {
            Map<String, Integer> firstCycleDatas = allCycleDatas.get(repeatMode);
            if (!CollectionUtils.isEmpty(firstCycleDatas)) {
                String cyclePeriod = "";
                // Takes the first key of the same inner map that fillExecutorCycleData walked, in
                // the same iteration order, so the period matches the label with suffix 1.
                for (Map.Entry<String, Integer> entry : firstCycleDatas.entrySet()) {
                    cyclePeriod = entry.getKey();
                    break;
                }
                List<ObservableScheduleInfo> scheduleDist = null;
                try {
                    scheduleDist = ServerObservableUtils.getScheduleDist(repeatMode, cron, cyclePeriod);
                } catch (Throwable t) {
                    logger.error("Schedule***ScheduleMonitorView getscheduleDist fail", t);
                    this.getView().showErrorNotification(ResManager.loadKDString("获取对应计划失败，详情请联系管理员查看日志。",
                        "ScheduleMonitorViewPlugin_5", BOS_SCHEDULE_FORMPLUGIN));
                    // Returning here also skips the highlight and the LAST_CLICK_LABKEY update.
                    return;
                }
                if (!CollectionUtils.isEmpty(scheduleDist)) {
                    this.fillPlanEntryEntity(scheduleDist);
                }
            }
            // The chosen mode maps to its label with suffix 1, the label whose period was queried
            // above.
            String firstDisplayLabelKey = "";
            switch (repeatMode) {
                case "Minutes":
                    firstDisplayLabelKey = "min1";
                    break;
                case "Hours":
                    firstDisplayLabelKey = "hour1";
                    break;
                case "Days":
                    firstDisplayLabelKey = "day1";
                    break;
                case "Weeks":
                    firstDisplayLabelKey = "week1";
                    break;
                case "Months":
                    firstDisplayLabelKey = "month1";
                    break;
                case "Years":
                    firstDisplayLabelKey = "year1";
                    break;
                default:
                    break;
            }
            // Stored so that the first later click resets this label's border.
            this.getView().getPageCache().put(LAST_CLICK_LABKEY, firstDisplayLabelKey);
            // 选中第一个label标签变成红色
            this.setCycleLabelBorderStyle(firstDisplayLabelKey);
        }
    }

    /**
     * 填充每个执行周期的数据
     */
    private void fillExecutorCycleData(Map<String, Integer> cycleDatas, String cycleMode, Map<String, Object> labKeyRelationValueMap) {
        // i numbers the labels 1 to 6 in map iteration order; entries after the sixth are still
        // iterated but ignored. Example: mode "hour", key "2", count 150 gives label hour1 the
        // text "2hour(150)" in red, because 150 is above 99.
        int i = 1;
        for (Map.Entry<String, Integer> cycleData : cycleDatas.entrySet()) {
            // 页面显示6条执行周期的数据
            if (i <= 6) {
                // For the Other mode the key is "def" plus i and the label text has no mode
                // suffix, for example "<cron>(3)".
                Label cycleLab = null;
                if (StringUtils.isNotBlank(cycleMode)) {
                    cycleLab = this.getView().getControl(cycleMode + i);
                } else {
                    cycleLab = this.getView().getControl("def" + i);
                }
                // When a label control is missing it is skipped, but i still advances, so the next
                // entry goes to the next label key.
                if (cycleLab != null) {
                    StringBuilder labText = new StringBuilder();
                    // Counts above 99 turn the label's font red. Nothing here sets it back for
                    // lower counts.
                    if (cycleData.getValue() > 99) {
                        Map<String, Object> props = new HashMap<>();
                        props.put("fc", COLOR_RED);
                        this.getView().updateControlMetadata(cycleLab.getKey(), props);
                    }
                    labText.append(cycleData.getKey()).append(cycleMode).append("(").append(cycleData.getValue())
                        .append(")");
                    cycleLab.setText(labText.toString());
                    // Records which cycle key this label stands for; executeCycleLabClick looks it
                    // up by label key.
                    labKeyRelationValueMap.put(cycleLab.getKey(), cycleData.getKey());
                }
                i++;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only Label sources are handled. Any exception from the plan reload is logged but not
        // shown to the user.
        if (evt.getSource() instanceof Label) {
            try {
                this.executeCycleLabClick(evt);
            } catch (Exception e) {
                logger.error("Schedule***获取对应调度计划异常", e);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Reloads the executor details for the clicked card row; a row with a blank IP is ignored.
        if (evt.getSource() instanceof CardEntry) {
            int row = evt.getRow();
            DynamicObject executorEntry = this.getModel().getEntryRowEntity(EXECUTOR_ENTRY, row);
            String executorIp = executorEntry.getString(EXECUTOR_IP);
            String isStarted = executorEntry.getString(ISSTARTED);
            if (StringUtils.isNotBlank(executorIp)) {
                this.fillExecutorServerData(executorIp, isStarted);
            }
        }
    }

    /**
     * 获取对应执行周期的调度数据并填充调度计划分录
     * 
     * @param evt
     *            事件
     */
    private void executeCycleLabClick(EventObject evt) {
        // Moves the red border to the clicked label, looks up the label's cycle period or cron in
        // the cached map, derives the repeat mode from the key's prefix, and refills the plan
        // entry from getScheduleDist.
        Label label = (Label)evt.getSource();
        // 存储此次点击label标签的key
        String labelKey = label.getKey();
        // The previous label's border is reset before the new one is set, so at most one label is
        // highlighted.
        String lastClickLabkey = this.getPageCache().get(LAST_CLICK_LABKEY);
        // 设置上次点击的label标签样式为默认
        if (StringUtils.isNotBlank(lastClickLabkey)) {
            this.setCycleLabelDefaultBorderStyle(lastClickLabkey);
        }
        // 给此次点击的label标签设置红色边框
        this.setCycleLabelBorderStyle(labelKey);
        this.getPageCache().put(LAST_CLICK_LABKEY, labelKey);
        // 执行周期对应的cyclePeriod
        String krvmStr = this.getView().getPageCache().get(SCH_MONITOR_KRVM);
        // If the page cache holds no map, cyclePeriodOrCron stays empty and the non-Other modes
        // fall back to "0" below.
        Map<String, Object> labKeyRelationValueMap = null;
        if (StringUtils.isNotBlank(krvmStr)) {
            labKeyRelationValueMap = SerializationUtils.fromJsonString(krvmStr, Map.class);
        }
        String cyclePeriodOrCron = "";
        if (labKeyRelationValueMap != null) {
            cyclePeriodOrCron = (String)labKeyRelationValueMap.get(labelKey);
        }
        // Drops the one-digit suffix to get the prefix; for example "hour3" gives "hour" and
        // "def6" gives "def".
        String repeat = labelKey.substring(0, labelKey.length() - 1);
        String repeatMode = "";
        switch (repeat) {
            case "min":
                repeatMode = ScheduleTypeNextEnums.Minutes.name();
                break;
            case "hour":
                repeatMode = ScheduleTypeNextEnums.Hours.name();
                break;
            case "day":
                repeatMode = ScheduleTypeNextEnums.Days.name();
                break;
            case "month":
                repeatMode = ScheduleTypeNextEnums.Months.name();
                break;
            case "week":
                repeatMode = ScheduleTypeNextEnums.Weeks.name();
                break;
            case "year":
                repeatMode = ScheduleTypeNextEnums.Years.name();
                break;
            case "def":
                repeatMode = ScheduleTypeNextEnums.Other.name();
                break;
            default:
                break;
        }
        String cron = "";
        String cyclePeriod = "";
        // For def labels the cached value is passed as cron with an empty period. Otherwise it is
        // passed as the period, with "0" when missing; for example "day2" with no cached value
        // queries Days with period "0".
        if (StringUtils.equalsIgnoreCase(repeatMode, "Other")) {
            cron = cyclePeriodOrCron;
        } else {
            cyclePeriod = StringUtils.isNotBlank(cyclePeriodOrCron) ? cyclePeriodOrCron : "0";
        }
        // 获取对应调度计划
        List<ObservableScheduleInfo> scheduleDist = null;
        try {
            scheduleDist = ServerObservableUtils.getScheduleDist(repeatMode, cron, cyclePeriod);
        } catch (Throwable t) {
            logger.error("Schedule***ScheduleMonitorView getscheduleDist fail", t);
            this.getView().showErrorNotification(ResManager.loadKDString("获取对应计划失败，详情请联系管理员查看日志。",
                "ScheduleMonitorViewPlugin_5", BOS_SCHEDULE_FORMPLUGIN));
            return;
        }
        // 填充计划数据
        if (!CollectionUtils.isEmpty(scheduleDist)) {
            // An empty result leaves the previous plan rows as they were.
            this.fillPlanEntryEntity(scheduleDist);
        }
    }

    /**
     * 给执行周期的label标签设置默认样式
     *
     */
    private void setCycleLabelDefaultBorderStyle(String lastClickLabkey) {
        // Sets all four border sides "b", "l", "r" and "t" to empty text, inside the same "s"/"b"
        // nesting that setCycleLabelBorderStyle uses, which removes that highlight.
        Map<String, Object> labelStyle = new HashMap<>(1);
        Map<String, Object> borderStyle = new HashMap<>(1);
        Map<String, Object> border = new HashMap<>(4);
        border.put("b", "");
        border.put("l", "");
        border.put("r", "");
        border.put("t", "");
        borderStyle.put("b", border);
        labelStyle.put("s", borderStyle);
        this.getView().updateControlMetadata(lastClickLabkey, labelStyle);
    }

    /**
     * 给执行周期的label标签设置红色边框
     *
     */
    private void setCycleLabelBorderStyle(String key) {
        // Each of the four sides gets LABEL_CLICK_BORDER, using the same nesting that
        // setCycleLabelDefaultBorderStyle clears.
        Map<String, Object> labelStyle = new HashMap<>(1);
        Map<String, Object> style = new HashMap<>(1);
        Map<String, Object> border = new HashMap<>(4);
        border.put("b", LABEL_CLICK_BORDER);
        border.put("l", LABEL_CLICK_BORDER);
        border.put("r", LABEL_CLICK_BORDER);
        border.put("t", LABEL_CLICK_BORDER);
        style.put("b", border);
        labelStyle.put("s", style);
        this.getView().updateControlMetadata(key, labelStyle);
    }

    /**
     * 给文本控件设置字体颜色
     */
    private void setTextControlColor(String key, String color) {
        // Updates only the "fc" metadata of the control with the given colour.
        Map<String, Object> colorStyle = new HashMap<>(1);
        colorStyle.put("fc", color);
        this.getView().updateControlMetadata(key, colorStyle);
    }

    /**
     * 填充调度计划分录
     */
    private void fillPlanEntryEntity(List<ObservableScheduleInfo> scheduleDist) {
        // 设置每条新增录的内容
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // One row is created for each input item. getScheduleInfos removes each item it turned
        // into a map from scheduleDist and leaves all others in it. The first loop fills rows from
        // the maps and the second fills the remaining rows from the items left in the list, so
        // together they fill exactly the original count. Example: 5 items, of which 3 belong to
        // the current account and are all found, give rows 0 to 2 from maps and rows 3 to 4 from
        // the list.
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, scheduleDist.size());
        // This call changes scheduleDist's contents; the second loop below depends on that.
        List<Map<String, Object>> scheduleInfos = this.getScheduleInfos(scheduleDist);
        DynamicObjectCollection newSchEntry = this.getModel().getEntryEntity(ENTRY_ENTITY);
        int i = 0;
        for (Map<String, Object> scheduleInfo : scheduleInfos) {
            DynamicObject dynamicObject = newSchEntry.get(i);
            dynamicObject.set("schedulenumber", scheduleInfo.get(SCH_NUMBER));
            dynamicObject.set("jobnumber", scheduleInfo.get(JOB_NUMBER));
            dynamicObject.set("cron", scheduleInfo.get(SCH_PLAN));
            dynamicObject.set("accountid", scheduleInfo.get(SCH_ACCOUNT_ID));
            dynamicObject.set("tenantid", scheduleInfo.get(SCH_TENANT_ID));
            dynamicObject.set("accountname", scheduleInfo.get(SCH_ACCOUNT_NAME));
            // 近3次执行时间
            StringBuilder lastThreeExecuteTime = new StringBuilder();
            // The formatter uses the default time zone, unlike the user-zone parse of the master
            // start time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
                // A null plan becomes the text "null", which fails to parse and ends in the
                // cron-error text.
                cronTriggerImpl.setCronExpression(String.valueOf(scheduleInfo.get(SCH_PLAN)));
                Date startDate = (Date)scheduleInfo.get(SCH_STARTTIME);
                // 如果计划的开始时间早于当前时间，就设为当前时间，否则设为实际的开始时间
                Calendar now = Calendar.getInstance();
                // Fire times are counted from now when the schedule started earlier, and from its
                // real start time otherwise.
                if (now.getTime().after(startDate)) {
                    startDate = now.getTime();
                }
                cronTriggerImpl.setStartTime(startDate);
                Date endTime = (Date)scheduleInfo.get(SCH_ENDTIME);
                // If that start is already after the end time, the schedule is marked expired and
                // the row keeps no fire times.
                if (startDate.after(endTime)) {
                    dynamicObject.set("lastthreeexetime",
                        ResManager.loadKDString("当前调度计划已失效", "ScheduleMonitorViewPlugin_13", BOS_SCHEDULE_FORMPLUGIN));
                    i++;
                    continue;
                }
                cronTriggerImpl.setEndTime(endTime);
                // Computes at most three fire times between the start and end; none at all also
                // marks the schedule as expired.
                List<Date> dateList = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 3);
                if (CollectionUtils.isEmpty(dateList)) {
                    dynamicObject.set("lastthreeexetime",
                        ResManager.loadKDString("当前调度计划已失效", "ScheduleMonitorViewPlugin_13", BOS_SCHEDULE_FORMPLUGIN));
                    i++;
                    continue;
                }
                for (Date date : dateList) {
                    // Each time is followed by "\r\n", so the field shows one time per line.
                    lastThreeExecuteTime.append(dateFormat.format(date)).append("\r\n");
                }
            } catch (ParseException e) {
                // An invalid cron expression shows the cron-error text instead of times.
                lastThreeExecuteTime
                    .append(ResManager.loadKDString("cron表达式设置错误", "ScheduleMonitorViewPlugin_14", BOS_SCHEDULE_FORMPLUGIN));
            }
            dynamicObject.set("lastthreeexetime", lastThreeExecuteTime.toString());
            i++;
        }
        // Fills the rows that are left, starting at the index where the map-based loop stopped,
        // from the raw items still in scheduleDist.
        if (scheduleDist.size() > 0) {
            for (ObservableScheduleInfo observableScheduleInfo : scheduleDist) {
                // The index guard stops the loop at the last row.
                if (i < newSchEntry.size()) {
                    DynamicObject dynamicObject = newSchEntry.get(i);
                    dynamicObject.set("schedulenumber", observableScheduleInfo.getScheduleId());
                    dynamicObject.set("jobnumber", observableScheduleInfo.getJobId());
                    dynamicObject.set("accountid", observableScheduleInfo.getAccountId());
                    dynamicObject.set("tenantid", observableScheduleInfo.getTenantId());
                    dynamicObject.set("accountname", observableScheduleInfo.getAccountName());
                    i++;
                }
            }
        }
        // Pushes the refilled plan entry to the client.
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 根据可观察计划信息的计划id查询计划的信息
     * 
     * @param originObservableScheduleInfoList
     *            可观察计划信息
     * @return 计划和作业信息
     */
    private List<Map<String, Object>>
        getScheduleInfos(List<ObservableScheduleInfo> originObservableScheduleInfoList) {
        // Keeps only the items whose account and tenant both match the request context and removes
        // them from the caller's list. It loads their schedules and jobs in two batched cache
        // reads and builds one map per item that has both. Items missing a schedule or job are
        // appended back to the caller's list.
        IScheduleEntityInvoker invoker = ScheduleDataEntityUtils.getInvoker();
        List<Map<String, Object>> scheduleInfos = new ArrayList<>(16);
        try {
            if (!CollectionUtils.isEmpty(originObservableScheduleInfoList)) {
                String accountId = RequestContext.get().getAccountId();
                String tenantId = RequestContext.get().getTenantId();
                List<ObservableScheduleInfo> currentAccountData = new ArrayList<>();
                List<Object> scheduleIdList = new ArrayList<>(originObservableScheduleInfoList.size());
                List<Object> jobIdList = new ArrayList<>(originObservableScheduleInfoList.size());
                for (Iterator<ObservableScheduleInfo> iterator = originObservableScheduleInfoList.iterator(); iterator
                    .hasNext();) {
                    ObservableScheduleInfo observableScheduleInfo = iterator.next();
                    // Both account id and tenant id must match; items of other accounts stay in
                    // the caller's list untouched.
                    if (StringUtils.equals(accountId, observableScheduleInfo.getAccountId())
                        && StringUtils.equals(tenantId, observableScheduleInfo.getTenantId())) {
                        // Each schedule id and job id is collected only once, so each cache read
                        // receives distinct ids.
                        if (!scheduleIdList.contains(observableScheduleInfo.getScheduleId())) {
                            scheduleIdList.add(observableScheduleInfo.getScheduleId());
                        }
                        if (!jobIdList.contains(observableScheduleInfo.getJobId())) {
                            jobIdList.add(observableScheduleInfo.getJobId());
                        }
                        currentAccountData.add(observableScheduleInfo);
                        // Removes the item from the caller's list through the iterator, which is
                        // part of the contract fillPlanEntryEntity relies on.
                        iterator.remove();
                    }
                }
                logger.debug(
                    "Schedule*** monitor view 当前租户账套的数据:{}，计划id大小 = {}，作业id大小 = {}",
                    currentAccountData.size(), scheduleIdList.size(), jobIdList.size());
                // Loads only the number, start time, end time and plan fields needed to build the
                // maps.
                Map<Object, DynamicObject> scheduleObjs =
                    invoker.loadFromCache(SchEntityType.Schedule, scheduleIdList.toArray(),
                        "number,starttime,endtime,plan");
                Map<Object, DynamicObject> jobObjs =
                    invoker.loadFromCache(SchEntityType.Job, jobIdList.toArray(), "number");
                // If either lookup returns nothing, every removed item is put back and no maps are
                // returned, so the caller fills all rows from the raw items.
                if (CollectionUtils.isEmpty(scheduleObjs) || CollectionUtils.isEmpty(jobObjs)) {
                    originObservableScheduleInfoList.addAll(currentAccountData);
                    return scheduleInfos;
                }
                logger.debug("Schedule***monitor view scheduleObjs size:{},jobObjs:{}",
                    scheduleObjs.size(), jobObjs.size());
                // 调度计划和作业对象关联组装
                for (ObservableScheduleInfo observableScheduleInfo : currentAccountData) {
                    DynamicObject scheduleObj = scheduleObjs.get(observableScheduleInfo.getScheduleId());
                    DynamicObject jobObj = jobObjs.get(observableScheduleInfo.getJobId());
                    // A map is built only when both the schedule and the job were found.
                    if (scheduleObj != null && jobObj != null) {
                        Map<String, Object> scheduleInfo = new HashMap<>(5);
                        scheduleInfo.put(SCH_NUMBER, scheduleObj.getString("number"));
                        scheduleInfo.put(SCH_STARTTIME, scheduleObj.getDate("starttime"));
                        scheduleInfo.put(SCH_ENDTIME, scheduleObj.getDate("endtime"));
                        scheduleInfo.put(SCH_PLAN, scheduleObj.getString("plan"));
                        scheduleInfo.put(SCH_ACCOUNT_ID, observableScheduleInfo.getAccountId());
                        scheduleInfo.put(SCH_TENANT_ID, observableScheduleInfo.getTenantId());
                        scheduleInfo.put(SCH_ACCOUNT_NAME, observableScheduleInfo.getAccountName());
                        scheduleInfo.put(JOB_NUMBER, jobObj.getString("number"));
                        scheduleInfos.add(scheduleInfo);
                    } else {
                        logger.debug("Schedule***monitor view 没有查出对应的计划：{}",
                            observableScheduleInfo);
                        // Re-adding the item lets fillPlanEntryEntity still show its ids in a row.
                        originObservableScheduleInfoList.add(observableScheduleInfo);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure is logged and the maps built so far are returned.
            logger.error("Schedule***ScheduleMonitorView.getScheduleNumber根据计划id查询计划编码错误", t);
        }
        return scheduleInfos;
    }

    /**
     * 设置Y轴数据
     */
    private void setYAxisData(BarSeries series, Map<String, String> exeMachineLocalQueueStatus, String messageTypeName,
        String color) {
        String yAxisData = exeMachineLocalQueueStatus.get(messageTypeName);
        Integer data = StringUtils.isNotBlank(yAxisData) ? Integer.parseInt(yAxisData) : 0;
        ItemValue itemValue = new ItemValue(data, color);
        series.addData(itemValue);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search source = (Search)evt.getSource();
        // Only the SEARCH_AP control triggers an executor reload.
        if (StringUtils.equals(SEARCH_AP, source.getKey())) {
            // 开启MQ分应用路由才可以按应用搜索
            if (!ZkConfig.isMqAppSplit()) {
                // App search requires MQ app-split routing; without it a tip is shown and the
                // executor list is left unchanged.
                getView().showTipNotification(ResManager.loadKDString(
                    "当前集群不是分应用部署模式或者当前集群调度服务未开启MQ分应用路由，无法按应用搜索。",
                    "ScheduleMonitorViewPlugin_17", BOS_SCHEDULE_FORMPLUGIN));
                return;
            }
            String searchAppId = evt.getText();
            List<ExecutorServerInfo> executorServerInfos;
            try {
                // Blank text lists all executors; otherwise the query is filtered by the entered
                // app id.
                if (StringUtils.isNotBlank(searchAppId)) {
                    executorServerInfos = ClientObservableUtils.queryExecutorServerStatus(searchAppId);
                } else {
                    executorServerInfos = ClientObservableUtils.queryExecutorServerStatus();
                }
            } catch (Throwable t) {
                logger.error("Schedule***ScheduleMonitorView getExecutorServerStatus fail", t);
                this.getView().showErrorNotification(ResManager.loadKDString("获取执行机数据失败，详情请联系管理员查看日志。",
                    "ScheduleMonitorViewPlugin_6", BOS_SCHEDULE_FORMPLUGIN));
                return;
            }
            // 填充执行机IP信息
            fillExeMachineIp(executorServerInfos);
            // 加载执行机数据
            loadExecutorServerData();
            // Selects row 0 to match the details just loaded from row 0, in the same way
            // afterBindData does after the first load.
            selectFirstExecutorIp();
        }
    }

}
