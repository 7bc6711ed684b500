/*
 * Drives a scheduling dashboard form. When the form is created it fills pie charts, a line chart,
 * a bar chart and five-row ranking label lists from live counters in ClientObservableUtils and
 * ServerObservableUtils and from statistics tables on the "sys" route. Listbox items switch
 * several panels between today (-1), the current week (-7) and the current month (-30);
 * getStartTime and getEndTime turn these selectors into date bounds. Each ranking panel writes the
 * ids behind its rows to the page cache as a JSON list, so a later click on label N reads entry
 * N-1 and opens that record. showPageOneWindow keeps one opened page per page type in the page
 * cache, and closedCallBack drops that entry when the page closes.
 */
package kd.bos.schedule.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.SchCheckResult;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.next.ClientObservableUtils;
import kd.bos.schedule.server.next.ServerObservableUtils;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.schedule.ScheduleDataEntityInvoker;

import org.apache.commons.lang3.time.DateUtils;

/**
 * @Description 任务看板 实时数据显示
 */
public class ScheduleViewPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener, ListboxClickListener {
    /**
     * Logger shared by the handlers that skip a click and by afterCreateNewData, which logs a
     * panel's bind failure.
     */
    private static Log log = LogFactory.getLog(ScheduleViewPlugin.class);

    /**
     * Prefix of the five cost-time ranking name labels "takename1" to "takename5". click matches
     * the prefix, and takenameClick parses the rest of the key as the 1-based row.
     */
    private static final String TAKENAME = "takename";
    private static final String SCHTASKNAME = "schtaskname";
    /**
     * Page cache key of the JSON list of schedule ids behind schtaskname1..5. bindSchTaskNumber
     * writes it and schtasknameClick reads it.
     */
    private static final String CACHE_SCHTASKNAME = "cache.schtaskname";
    /**
     * Page cache key of the task ids behind the cost-time rows, in row order. bindSchCostTime
     * writes it and takenameClick reads it.
     */
    private static final String CACHE_COST_TIME_TASKS = "cache.costTimeTasks";
    private static final String SCHRECENTNAME = "schrecentname";
    /**
     * Page cache key of the task ids behind the recent-task rows. bindRecentTasks writes it and
     * schrecentnameClick reads it.
     */
    private static final String CACHE_RECENT_TASKS = "cache.recentTasks";
    /**
     * Page cache key of the task ids behind the error rows. These are ftaskid values, not error
     * row ids. bindExceptionlog writes it and errornameClick reads it.
     */
    private static final String CACHE_EXCEPTIONLOG = "cache.exceptionlog";
    private static final String ERRORNAME = "errorname";
    /**
     * 蓝色
     */
    private static final String COLOR_BLUE = "#1890FF";
    /**
     * 深红色
     */
    private static final String COLOR_DEEP_RED = "#FB2323";
    /**
     * 红色
     */
    private static final String COLOR_RED = "#F57582";
    /**
     * 黄色
     */
    private static final String COLOR_YELLOW = "#FFA940";

    /**
     * Color for the BEGIN status slice, and the series color for any job type other than BIZ or
     * REALTIME.
     */
    private static final String COLOR_GREEN = "#73d13d";

    /**
     * Resource project name passed to every ResManager.loadKDString call in this form.
     */
    private static String BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";
    /**
     * Keys of the four range listboxes. initialize attaches this plugin as their click listener,
     * and afterCreateNewData fills each one with day, week and month items.
     */
    private static String TASKSTATUSLISTBOX = "taskstatusListbox";
    private static String TAKELISTBOX = "takeListbox";
    private static String SCHTASKLISTBOX = "schtaskListbox";
    private static String EXCUTETASKNUMLISTBOX = "excutetasknumListbox";
    /**
     * Page cache keys that showPageOneWindow uses to remember the page id of each opened page;
     * they double as close-callback action ids. The last two are prefixes followed by a record id,
     * so each record gets its own entry.
     */
    private static final String PAGETYPE_SCHMONITORVIEW = "pagetype_schmonitorview";
    private static final String PAGETYPE_SCHTASKORDERBYCOSTTIME = "pagetype_schtaskorderbycosttime";
    private static final String PAGETYPE_EXCEPTION_LOG = "pagetype_exceptionlog";
    private static final String PAGETYPE_SCH_TASK = "pagetype_schtask";
    private static final String PAGETYPE_SHOW_SCH_TASK_DETAIL = "pagetype_showschtaskdetail";
    private static final String PAGETYPE_SCHTASKNAME_CLICK = "pagetype_schtasknameclick";

    /**
     * Registers clicks for the four five-row label groups, the six refresh buttons and the two
     * labels that open larger pages. The loops run i from 1 to 5, matching the "top 5" queries
     * that fill these rows.
     */
    @Override
    public void registerListener(EventObject e) {
        String namekey = TAKENAME;
        for (int i = 1; i < 6; i++) {
            addClickListeners(namekey + i);
        }
        namekey = SCHTASKNAME;
        for (int i = 1; i < 6; i++) {
            addClickListeners(namekey + i);
        }
        namekey = SCHRECENTNAME;
        for (int i = 1; i < 6; i++) {
            addClickListeners(namekey + i);
        }
        namekey = ERRORNAME;
        for (int i = 1; i < 6; i++) {
            addClickListeners(namekey + i);
        }
        // Each refresh button rebinds only its own panel, with no page reload.
        addClickListeners("refresh_willexcutetask");

        addClickListeners("refresh_middleware");
        addClickListeners("refresh_master");
        addClickListeners("refresh_executor");
        addClickListeners("refresh_recenttasks");
        addClickListeners("refresh_exceptionlog");

        // Both keys open the same monitor view page; click routes them to one branch.
        addClickListeners("labelap", "excutesta");
        addClickListeners("labelap4");

    }

    /**
     * Wires the two "more" buttons and attaches listbox listeners, so range changes arrive in
     * listboxClick. getControl is assumed to return a Listbox for each key; otherwise the cast
     * fails here.
     */
    @Override
    public void initialize() {
        addClickListeners("schrecentbt", "errorbt");

        Listbox taskstatusListbox = this.getControl(TASKSTATUSLISTBOX);
        taskstatusListbox.addListboxClickListener(this);

        Listbox takeListbox = this.getControl(TAKELISTBOX);
        takeListbox.addListboxClickListener(this);

        Listbox schtaskListbox = this.getControl(SCHTASKLISTBOX);
        schtaskListbox.addListboxClickListener(this);

        Listbox excutetasknumListbox = this.getControl(EXCUTETASKNUMLISTBOX);
        excutetasknumListbox.addListboxClickListener(this);

    }

    /**
     * The item id names both the panel and the range. The int passed on is a selector rather than
     * a day count: getStartTime and getEndTime read -1 as today, -7 as the current week and any
     * other value as the current month. Ids not listed fall through and nothing is rebound.
     */
    public void listboxClick(ListboxEvent event) {
        String itemId = event.getItemId();
        switch (itemId) {
            case "taskstatusmonth":
                this.bindTaskStatus(-30);
                return;
            case "taskstatusweek":
                this.bindTaskStatus(-7);
                return;
            case "taskstatusday":
                this.bindTaskStatus(-1);
                return;
            case "takemonth":
                this.bindSchCostTime(-30);
                return;
            case "takeweek":
                this.bindSchCostTime(-7);
                return;
            case "takeday":
                this.bindSchCostTime(-1);
                return;
            case "schtaskmonth":
                this.bindSchTaskNumber(-30);
                return;
            case "schtaskweek":
                this.bindSchTaskNumber(-7);
                return;
            case "schtaskday":
                this.bindSchTaskNumber(-1);
                return;
            case "excutetasknummonth":
                this.bindExcuteTaskNumber(-30);
                return;
            case "excutetasknumweek":
                this.bindExcuteTaskNumber(-7);
                return;
            case "excutetasknumday":
                this.bindExcuteTaskNumber(-1);
                return;
        }
    }

    /**
     * Routes clicks by control key. The four prefix branches pass the full key so each handler can
     * parse the row number from its suffix. The exact-match keys tested before them do not begin
     * with any of those prefixes, so the order of the tests does not change routing.
     */
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("schrecentbt".equals(key)) {
            this.showPage_SchTask();
        } else if ("errorbt".equals(key)) {
            this.showPage_ExceptionLog();
        } else if (key.startsWith(TAKENAME)) {
            this.takenameClick(key);
        } else if (key.startsWith(SCHTASKNAME)) {
            this.schtasknameClick(key);
        } else if (key.startsWith(SCHRECENTNAME)) {
            this.schrecentnameClick(key);
        } else if (key.startsWith(ERRORNAME)) {
            this.errornameClick(key);
        } else if ("refresh_willexcutetask".equals(key)) {
            this.bindWillexcutetask();
        } else if ("refresh_middleware".equals(key)) {
            this.bindMiddleware();
        } else if ("refresh_master".equals(key)) {
            this.bindMaster();
        } else if ("refresh_executor".equals(key)) {
            this.bindExecutor();
        } else if ("refresh_recenttasks".equals(key)) {
            this.bindRecentTasks();
        } else if ("refresh_exceptionlog".equals(key)) {
            bindExceptionlog(-1);
        } else if ("labelap".equals(key) || "excutesta".equals(key)) {
            this.showPage_SchMonitorView();
        } else if ("labelap4".equals(key)) {
            this.showPage_SchTaskOrderByCostTime();
        }
    }

    /**
     * Opens the full sch_task list in a new main tab. showPageOneWindow reuses the tab if this
     * list is already open.
     */
    private void showPage_SchTask() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("sch_task");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.showPageOneWindow(parameter, PAGETYPE_SCH_TASK);
    }

    /**
     * Opens the full sch_errorjob list in a new main tab. Like the other list pages, only one tab
     * per page type is kept.
     */
    private void showPage_ExceptionLog() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("sch_errorjob");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.showPageOneWindow(parameter, PAGETYPE_EXCEPTION_LOG);
    }

    /**
     * Opens the sch_task list sorted by costtime descending and excludes rows whose costtime is
     * null. This is the same ordering and filter the cost-time ranking panel uses, so its top rows
     * line up with the panel.
     */
    private void showPage_SchTaskOrderByCostTime() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("sch_task");
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setOrderBy("costtime desc");
        listFilterParameter.setFilter(new QFilter("costtime", "is not null", null));
        parameter.setListFilterParameter(listFilterParameter);
        this.showPageOneWindow(parameter, PAGETYPE_SCHTASKORDERBYCOSTTIME);
    }

    /**
     * Opens the monitor form in view status, so it shows data but does not enter edit mode.
     */
    private void showPage_SchMonitorView() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sch_monitor_view");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.showPageOneWindow(parameter, PAGETYPE_SCHMONITORVIEW);
    }


    /**
     * Maps a clicked cost-time row back to its task id. Example: key "takename3" gives suffix "3",
     * index 3 and costTimeTasks.get(2). The method returns with a warning if the cache was never
     * written, if fewer tasks were cached than the row number (two cached, row 3 clicked), or if
     * the stored id is empty.
     */
    private void takenameClick(String key) {
        String str = getPageCache().get(CACHE_COST_TIME_TASKS);
        if (StringUtils.isEmpty(str)) {
            log.warn("cache.costTimeTasks from pagecache is null");
            return;
        }
        List<String> costTimeTasks = SerializationUtils.fromJsonStringToList(str, String.class);
        int index = Integer.parseInt(key.substring(TAKENAME.length()));
        if (costTimeTasks.size() < index) {
            log.warn("cache.costTimeTasks from pagecache size < index .size = {}, index = {}", costTimeTasks.size(), index);
            return;
        }
        // Labels are numbered from 1 and the list from 0, hence index - 1.
        String taskId = costTimeTasks.get(index - 1);
        if (StringUtils.isEmpty(taskId)) {
            log.warn("taskId is null and index is {}", index);
            return;
        }
        this.showSchTaskDetail(taskId);
    }

    /**
     * Opens one task record in view status. The page type carries the task id, so different tasks
     * open in separate tabs while a repeat click on the same task reuses its tab.
     */
    private void showSchTaskDetail(String taskId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sch_task");
        parameter.setPkId(taskId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.showPageOneWindow(parameter, PAGETYPE_SHOW_SCH_TASK_DETAIL + taskId);
    }

    /**
     * Same row lookup as takenameClick, but this list holds schedule ids, so it opens an
     * sch_schedule record instead of a task.
     */
    private void schtasknameClick(String key) {
        String str = getPageCache().get(CACHE_SCHTASKNAME);
        if (StringUtils.isEmpty(str)) {
            log.warn("cache.schtaskname from pagecache is null");
            return;
        }
        List<String> list = SerializationUtils.fromJsonStringToList(str, String.class);
        int index = Integer.parseInt(key.substring(SCHTASKNAME.length()));
        if (list.size() < index) {
            log.warn("cache.schtaskname from pagecache size < index .size = {}, index = {}", list.size(), index);
            return;
        }
        String id = list.get(index - 1);
        if (StringUtils.isEmpty(id)) {
            log.warn("id is null and index is {}", index);
            return;
        }
        // The page type is again suffixed with the id, so each schedule keeps its own reusable
        // tab.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sch_schedule");
        parameter.setPkId(id);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.showPageOneWindow(parameter, PAGETYPE_SCHTASKNAME_CLICK + id);
    }

    /**
     * Row lookup for the recent-tasks panel. The cached ids are sch_task ids, so the row opens
     * through showSchTaskDetail.
     */
    private void schrecentnameClick(String key) {
        String str = getPageCache().get(CACHE_RECENT_TASKS);
        if (StringUtils.isEmpty(str)) {
            log.warn("cache.recentTasks from pagecache is null");
            return;
        }
        List<String> list = SerializationUtils.fromJsonStringToList(str, String.class);
        int index = Integer.parseInt(key.substring(SCHRECENTNAME.length()));
        if (list.size() < index) {
            log.warn("cache.recentTasks from pagecache size < index .size = {}, index = {}", list.size(), index);
            return;
        }
        String id = list.get(index - 1);
        if (StringUtils.isEmpty(id)) {
            log.warn("taskId is null and index is {}", index);
            return;
        }
        this.showSchTaskDetail(id);
    }

    /**
     * Row lookup for the error panel. The cached ids are the ftaskid values from the error rows,
     * so the task detail page is what opens here.
     */
    private void errornameClick(String key) {
        String str = getPageCache().get(CACHE_EXCEPTIONLOG);
        if (StringUtils.isEmpty(str)) {
            log.warn("cache.exceptionlog from pagecache is null");
            return;
        }
        List<String> list = SerializationUtils.fromJsonStringToList(str, String.class);
        int index = Integer.parseInt(key.substring(ERRORNAME.length()));
        if (list.size() < index) {
            log.warn("cache.exceptionlog from pagecache size < index .size = {}, index = {}", list.size(), index);
            return;
        }
        String id = list.get(index - 1);
        if (StringUtils.isEmpty(id)) {
            log.warn("taskId is null and index is {}", index);
            return;
        }
        this.showSchTaskDetail(id);
    }

    /**
     * Binds every panel once when the form is created. Each bind has its own try/catch, so a
     * failing source (a database query or a remote status call) leaves only its panel empty and
     * the remaining binds still run. Most panels start on today; the exception log is passed -7.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            this.bindTaskStatus(-1);
        } catch (Exception exp) {
            log.error(exp);
        }

        try {
            this.bindMainStatus();
        } catch (Exception exp) {
            log.error(exp);
        }

        try {
            this.bindSchTaskNumber(-1);
        } catch (Exception exp) {
            log.error(exp);
        }
        try {
            this.bindExcuteTaskNumber(-1);
        } catch (Exception exp) {
            log.error(exp);
        }

        try {
            this.bindSchCostTime(-1);
        } catch (Exception exp) {
            log.error(exp);
        }

        try {
            this.bindExceptionlog(-7);
        } catch (Exception exp) {
            log.error(exp);
        }

        try {
            this.bindRecentTasks();
        } catch (Exception exp) {
            log.error(exp);
        }

        try {
            this.bindWillexcutetask();
        } catch (Exception exp) {
            log.error(exp);
        }

        // Listbox items are added after the charts are bound. Their ids must match the case labels
        // in listboxClick, or selecting them does nothing.
        Listbox taskstatusListbox = this.getControl(TASKSTATUSLISTBOX);
        List<ListboxItem> taskstatusListboxItems = new ArrayList<ListboxItem>();
        taskstatusListboxItems
                .add(new ListboxItem("taskstatusday", ResManager.loadKDString("今天", "ScheduleViewPlugin_12", BOS_SCHEDULE_FORMPLUGIN)));
        taskstatusListboxItems
                .add(new ListboxItem("taskstatusweek", ResManager.loadKDString("本周", "ScheduleViewPlugin_11", BOS_SCHEDULE_FORMPLUGIN)));
        taskstatusListboxItems
                .add(new ListboxItem("taskstatusmonth", ResManager.loadKDString("本月", "ScheduleViewPlugin_10", BOS_SCHEDULE_FORMPLUGIN)));
        taskstatusListbox.addItems(taskstatusListboxItems);

        Listbox takeListbox = this.getControl(TAKELISTBOX);
        List<ListboxItem> takeListboxItems = new ArrayList<ListboxItem>();
        takeListboxItems
                .add(new ListboxItem("takeday", ResManager.loadKDString("今天", "ScheduleViewPlugin_12", BOS_SCHEDULE_FORMPLUGIN)));
        takeListboxItems
                .add(new ListboxItem("takeweek", ResManager.loadKDString("本周", "ScheduleViewPlugin_11", BOS_SCHEDULE_FORMPLUGIN)));
        takeListboxItems
                .add(new ListboxItem("takemonth", ResManager.loadKDString("本月", "ScheduleViewPlugin_10", BOS_SCHEDULE_FORMPLUGIN)));
        takeListbox.addItems(takeListboxItems);

        Listbox schtaskListbox = this.getControl(SCHTASKLISTBOX);
        List<ListboxItem> schtaskListboxItems = new ArrayList<ListboxItem>();
        schtaskListboxItems
                .add(new ListboxItem("schtaskday", ResManager.loadKDString("今天", "ScheduleViewPlugin_12", BOS_SCHEDULE_FORMPLUGIN)));
        schtaskListboxItems
                .add(new ListboxItem("schtaskweek", ResManager.loadKDString("本周", "ScheduleViewPlugin_11", BOS_SCHEDULE_FORMPLUGIN)));
        schtaskListboxItems
                .add(new ListboxItem("schtaskmonth", ResManager.loadKDString("本月", "ScheduleViewPlugin_10", BOS_SCHEDULE_FORMPLUGIN)));
        schtaskListbox.addItems(schtaskListboxItems);

        Listbox excutetasknumListbox = this.getControl(EXCUTETASKNUMLISTBOX);
        List<ListboxItem> excutetasknumListboxItems = new ArrayList<ListboxItem>();
        excutetasknumListboxItems
                .add(new ListboxItem("excutetasknumday", ResManager.loadKDString("今天", "ScheduleViewPlugin_12", BOS_SCHEDULE_FORMPLUGIN)));
        excutetasknumListboxItems
                .add(new ListboxItem("excutetasknumweek", ResManager.loadKDString("本周", "ScheduleViewPlugin_11", BOS_SCHEDULE_FORMPLUGIN)));
        excutetasknumListboxItems
                .add(new ListboxItem("excutetasknummonth", ResManager.loadKDString("本月", "ScheduleViewPlugin_10", BOS_SCHEDULE_FORMPLUGIN)));
        excutetasknumListbox.addItems(excutetasknumListboxItems);
        // Pushes all label texts and listbox items set above to the client in one update.
        this.getView().updateView();
    }

    /**
     * When ZkConfig reports no zk support, hides container flexpanelap13. bindMiddleware also
     * skips its zk check in that case, so the hidden labels are never set.
     */
    @Override
    public void afterBindData(EventObject e) {
        //非zk环境，隐藏zk容器
        if (!ZkConfig.isSupportZk()) {
            this.getView().setVisible(false, "flexpanelap13");
        }
    }

    /**
     * Builds per-status counts and draws them. It always starts from today's live counts. For week
     * or month it adds the summed STATUSDAY rows between the range bounds. Example: live COMPLETED
     * 10 plus stored COMPLETED 50 gives 60, and a status found only in the table is taken as is.
     * For today (-1) the table is not queried.
     */
    private void bindTaskStatus(int day) {
        Map<String, Integer> data = ClientObservableUtils.getTodayTaskStatusNum();
        if (day != -1) {
            // The query groups by fstatus, so each status appears once and the map put below never
            // overwrites an earlier row.
            String sql = "select sum(fcount) num, fstatus from T_SCH_TASKNUMSTATS where ftime >= ? and ftime <= ? and ftype = 'STATUSDAY' group by fstatus;";
            SqlParameter[] params = new SqlParameter[2];
            // Both parameters carry the name ":ftime" but bind by position to the two ? marks: the
            // first is the start bound, the second the end bound.
            params[0] = new SqlParameter(":ftime", java.sql.Types.TIMESTAMP, getStartTime(day));
            params[1] = new SqlParameter(":ftime", java.sql.Types.TIMESTAMP, getEndTime(day));
            Map<String, Integer> result = DB.query(DBRoute.of("sys"), sql, params, resultSet -> {
                Map<String, Integer> res = new HashMap<String, Integer>(8);
                while (resultSet.next()) {
                    int value = resultSet.getInt("num");
                    String status = resultSet.getString("fstatus");
                    res.put(status, value);
                }
                return res;
            });
            // Merges stored counts into the live map by status key. The live value is kept and
            // added to, not replaced.
            for (Map.Entry<String, Integer> entry : result.entrySet()) {
                int val;
                if (data.containsKey(entry.getKey())) {
                    val = data.get(entry.getKey()) + entry.getValue();
                } else {
                    val = entry.getValue();
                }

                data.put(entry.getKey(), val);
            }
        }
        this.bindTaskStatusChart(data);
    }

    /**
     * Draws one pie slice per status, labelled by getStatusName and colored by getTaskColor. The
     * chart title shows the COMPLETED count, or 0 when that status is absent; for example
     * {COMPLETED:60, FAILED:2} gives a title with 60.
     */
    private void bindTaskStatusChart(Map<String, Integer> result) {
        PieChart chart = this.getControl("taskstatus");
        PieSeries series = chart.createSeries(ResManager.loadKDString("数据", "ScheduleViewPlugin_2", BOS_SCHEDULE_FORMPLUGIN));
        for (Map.Entry<String, Integer> entry : result.entrySet()) {
            int value = entry.getValue();
            String status = entry.getKey();
            String color = getTaskColor(status);
            //获取状态名称
            String name = getStatusName(status);
            ItemValue itemValue = new ItemValue(name, value);
            if (!StringUtils.isEmpty(color)) {
                itemValue.setColor(color);
            }
            series.addData(itemValue);
        }
        // Read before bindData so the title reflects the same map that fed the slices.
        int finishNum = (result.get("COMPLETED") == null) ? 0 : result.get("COMPLETED");
        chart.bindData(null);
        series.setRadius("40%", "50%");
        // The legend goes to the right when the chart lays it out vertically, otherwise at the
        // bottom centre.
        if (chart.isLegendVertical()) {
            chart.setLegendAlign(XAlign.right, YAlign.center);
        } else {
            chart.setLegendAlign(XAlign.center, YAlign.bottom);
        }
        chart.setShowTooltip(true);
        chart.setTitleAlign(XAlign.center, YAlign.center);
        String chartName = String.format(ResManager.loadKDString("完成(%s)", "ScheduleViewPlugin_33", BOS_SCHEDULE_FORMPLUGIN), finishNum);
        chart.setName(new LocaleString(chartName));
        getView().updateView("taskstatus");
    }

    /**
     * Returns a fixed color per known status code. Any other code, including null, falls through
     * to the default color, so the result is never empty.
     */
    private String getTaskColor(String status) {
        //根据状态码获取颜色
        String color;
        if ("COMPLETED".equals(status)) {
            color = COLOR_BLUE;
        } else if ("FAILED".equals(status)) {
            color = COLOR_RED;
        } else if ("SKIP".equals(status)) {
            color = "#cccccc";
        } else if ("ABORTED".equals(status)) {
            color = COLOR_YELLOW;
        } else if ("SCHEDULED".equals(status)) {
            color = "#45cdff";
        } else if ("READY".equals(status)) {
            color = "#ffd52e";
        } else if ("TIMEOUT".equals(status)) {
            color = "#ff5257";
        } else if ("BEGIN".equals(status)) {
            color = COLOR_GREEN;
        } else {
            color = "#3987ed";
        }
        return color;
    }

    /**
     * Start of the range. -1 gives today's midnight, from getBaseToday plus 0 days. -7 gives the
     * week start that KDDateUtils computes from today with the same arguments getEndTime passes.
     * Any other value gives the start of the current month.
     */
    private Date getStartTime(int day) {
        if (day == -1) {
            return DateUtils.addDays(getBaseToday(), 0);
        } else if (day == -7) {
            return KDDateUtils.getTheWeekStart(0, getBaseToday(), 2);
        } else {
            return KDDateUtils.getTheMonthStart(0, getBaseToday());
        }
    }

    /**
     * End of the range. For -1 it is the next midnight; because the queries compare with <=, a row
     * stamped exactly at that midnight is also counted. Week and month ends come from KDDateUtils
     * with the same arguments as getStartTime.
     */
    private Date getEndTime(int day) {
        if (day == -1) {
            return DateUtils.addDays(getBaseToday(), 1);
        } else if (day == -7) {
            return KDDateUtils.getTheWeekEnd(0, getBaseToday(), 2);
        } else {
            return KDDateUtils.getTheMonthEnd(0, getBaseToday());
        }
    }


    /**
     * Current time with hours, minutes, seconds and milliseconds cleared, in the default time
     * zone. All range bounds are derived from this.
     */
    private Date getBaseToday() {
        return DateUtils.truncate(new Date(), Calendar.DATE);
    }

    private String getStatusName(String status) {
        return TaskStatusConstant.getStatusName(status);
    }

    /**
     * Binds the three status panels in sequence. The refresh buttons call each one on its own.
     */
    private void bindMainStatus() {
        this.bindMaster();
        this.bindExecutor();
        this.bindMiddleware();
    }

    /**
     * Summarises executor health in a pie chart. A started executor with a positive start time
     * counts as normal; any executor whose start time is <= 0 counts as abnormal. A stopped
     * executor with a positive start time is counted in neither. A null executor list draws a
     * single abnormal slice labelled for all executors.
     */
    private void bindExecutor() {
        List<ExecutorServerInfo> lst = ClientObservableUtils.queryExecutorServerStatus();
        Control pieChart = this.getControl("excutestatus");
        // If the control under this key is not a PieChart, nothing is drawn and the status lookup
        // above is discarded.
        if (pieChart instanceof PieChart) {
            int fail = 0;
            int success = 0;
            PieChart chart = (PieChart) pieChart;
            PieSeries series = chart.createSeries(ResManager.loadKDString("数据", "ScheduleViewPlugin_2", BOS_SCHEDULE_FORMPLUGIN));
            series.setRadius("40%", "50%");
            if (lst != null) {
                for (ExecutorServerInfo info : lst) {
                    // Executors outside the default group get the group name appended, e.g.
                    // "node1" in group "g1" becomes "node1 (g1)". This name is used only in the
                    // log line below.
                    String group = info.getDetail().getOrDefault("curAppGroup", "defaultGroup");
                    String executorName = info.getName() + ((StringUtils.isEmpty(group) || "defaultGroup".equals(group)) ? "" : " (" + group + ")");
                    if (info.isStarted() && (info.getStartTime() > 0)) {
                        success++;
                    } else if (info.getStartTime() <= 0) {
                        fail++;
                    }
                    // Stopped executors with detail data have their recorded exception text logged
                    // at info level. It is not shown on the chart.
                    if (!info.isStarted() && !info.getDetail().isEmpty()) {
                        String exp = info.getDetail().get("exception");
                        log.info("excutename : {} , Exception : {}", executorName, exp);
                    }
                }
                ItemValue finishValue = new ItemValue(String.format(ResManager.loadKDString("正常(%s)", "ScheduleViewPlugin_24", BOS_SCHEDULE_FORMPLUGIN), success), success);
                finishValue.setColor(COLOR_BLUE);
                series.addData(finishValue);
                ItemValue errorValue = new ItemValue(String.format(ResManager.loadKDString("异常(%s)", "ScheduleViewPlugin_25", BOS_SCHEDULE_FORMPLUGIN), fail), fail);
                errorValue.setColor(COLOR_RED);
                series.addData(errorValue);
            } else {
                ItemValue errorValue = new ItemValue(ResManager.loadKDString("异常(全部)", "ScheduleViewPlugin_26", BOS_SCHEDULE_FORMPLUGIN), 4);
                errorValue.setColor(COLOR_RED);
                series.addData(errorValue);
            }

            series.setRadius("40", "60");
            if (chart.isLegendVertical()) {
                chart.setLegendAlign(XAlign.right, YAlign.center);
            } else {
                chart.setLegendAlign(XAlign.center, YAlign.bottom);
            }
            chart.setShowTooltip(true);
            chart.setTitleAlign(XAlign.center, YAlign.center);
            // The chart title repeats the normal count also shown in the first slice label.
            String chartName = String.format(ResManager.loadKDString("正常(%s)", "ScheduleViewPlugin_24", BOS_SCHEDULE_FORMPLUGIN), success);
            chart.setName(new LocaleString(chartName));
            chart.bindData(null);
        }
    }

    /**
     * Shows the master's name and a normal or abnormal text. It reads normal only when the server
     * info's "isStarted" value prints as "true" and the schedule service also reports started;
     * either check failing gives abnormal in red.
     */
    private void bindMaster() {
        Map<String, Object> serverInfo = ServerObservableUtils.getMasterServerInfo();
        Label mainip = getControl("mainip");
        Label mainStatus = getControl("mainstatus");
        mainip.setText((String) serverInfo.get("masterName"));
        //设置主机状态
        String color;
        if ("true".equals(serverInfo.get("isStarted").toString()) && ServerObservableUtils.isScheduleServiceStarted()) {
            mainStatus.setText(ResManager.loadKDString("正常", "ScheduleViewPlugin_0", BOS_SCHEDULE_FORMPLUGIN));
            //深蓝
            color = COLOR_BLUE;
        } else {
            mainStatus.setText(ResManager.loadKDString("异常", "ScheduleViewPlugin_1", BOS_SCHEDULE_FORMPLUGIN));
            color = COLOR_RED;
        }
        // The text color is changed by pushing an "fc" entry into the label's control metadata
        // rather than through the Label API.
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("fc", color);
        this.getView().updateControlMetadata("mainstatus", paramMap);
    }

    /**
     * Shows middleware health for the "mq" and "redis" entries of the status JSON, plus zk when
     * supported. All three use the shared level scale in toHealthLevelText and toHealthLevelColor,
     * and each label's color is pushed through its own metadata update.
     */
    private void bindMiddleware() {
        JSONObject jsonObject = ServerObservableUtils.getMiddlewareStatus();
        int mqResult = jsonObject.getInteger("mq");

        Label mqLabel = getControl("mqstatus");
        mqLabel.setText(toHealthLevelText(mqResult));
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("fc", toHealthLevelColor(mqResult));
        this.getView().updateControlMetadata("mqstatus", paramMap);

        //仅zk环境检查zk连接状态
        if (ZkConfig.isSupportZk() ) {
            SchCheckResult zkResult = ServerObservableUtils.checkZkConnected();
            int zkRes;
            // Converts the zk check into the shared scale: code 0 becomes level 1 (normal); a null
            // or non-zero code becomes -1 (abnormal).
            if( zkResult.getCode() != null && zkResult.getCode() == 0 )
                zkRes = 1;
            else
                zkRes = -1;
            Label zkLabel = getControl("zkstatus");
            zkLabel.setText(toHealthLevelText(zkRes));
            paramMap = new HashMap<String, Object>();
            paramMap.put("fc", toHealthLevelColor(zkRes));
            this.getView().updateControlMetadata("zkstatus", paramMap);
        }

        int redisResult = jsonObject.getInteger("redis");
        Label redisLabel = getControl("redistatus");
        redisLabel.setText(toHealthLevelText(redisResult));
        paramMap = new HashMap<String, Object>();
        paramMap.put("fc", toHealthLevelColor(redisResult));
        this.getView().updateControlMetadata("redistatus", paramMap);
    }

    /**
     * Level to color: -1 red, 2 yellow, 3 deep red, and any other level blue. That includes 1 and
     * also levels with no name; for example level 0 shows the "uninitialized" text in blue.
     */
    private String toHealthLevelColor(int level) {
        String color;
        if (level == -1) {
            //异常
            color = COLOR_RED;
        } else if (level == 2) {
            //慢
            color = COLOR_YELLOW;
        } else if (level == 3) {
            //超慢
            color = COLOR_DEEP_RED;
        } else {
            color = COLOR_BLUE;
        }
        return color;
    }

    /**
     * Level to localized text: -1 abnormal, 1 normal, 2 slow, 3 very slow. Any other value, such
     * as 0, reads as uninitialized.
     */
    private String toHealthLevelText(int level) {
        String text;
        if (level == -1) {
            //异常
            text = ResManager.loadKDString("异常", "ScheduleViewPlugin_1", BOS_SCHEDULE_FORMPLUGIN);
        } else if (level == 1) {
            //快/正常
            text = ResManager.loadKDString("正常", "ScheduleViewPlugin_0", BOS_SCHEDULE_FORMPLUGIN);
        } else if (level == 2) {
            //慢
            text = ResManager.loadKDString("慢", "ScheduleViewPlugin_5", BOS_SCHEDULE_FORMPLUGIN);
        } else if (level == 3) {
            //超慢
            text = ResManager.loadKDString("超慢", "ScheduleViewPlugin_8", BOS_SCHEDULE_FORMPLUGIN);
        } else {
            text = ResManager.loadKDString("未初始化", "ScheduleViewPlugin_9", BOS_SCHEDULE_FORMPLUGIN);
        }
        return text;
    }

    /**
     * Lists the five tasks with the longest cost time among those dispatched in the range, joined
     * to their job number. Rows are filled from 1 upward, with the task id shown when the job
     * number is empty. Remaining rows up to 5 are cleared. The ids are cached in row order so row
     * N maps to list index N-1.
     */
    private void bindSchCostTime(int day) {
        String sql = "select top 5 a.fid, a.fjobid, a.fcosttime,b.fnumber  from t_sch_task a left join t_sch_job b on a.fjobid = b.fid where  fdispatchtime >= ? and fdispatchtime <= ? and fcosttime is not null order by fcosttime desc";
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":fdispatchtime", java.sql.Types.TIMESTAMP, getStartTime(day));
        params[1] = new SqlParameter(":fdispatchtime", java.sql.Types.TIMESTAMP, getEndTime(day));
        List<String> costTimeTasks = DB.query(DBRoute.of("sys"), sql, params, resultSet -> {
            String namekey = TAKENAME;
            String numkey = "taketime";
            List<String> result = new ArrayList<String>(10);
            int i = 1;
            while (resultSet.next()) {
                String fid = resultSet.getString("fid");
                result.add(fid);
                Label namelabel = getControl(namekey + i);
                String fnumber = resultSet.getString("fnumber");
                namelabel.setText(StringUtils.isEmpty(fnumber) ? fid : fnumber);
                Label numlabel = getControl(numkey + i);
                // The stored cost time is shown as text with an "s" suffix and is not reformatted.
                numlabel.setText(resultSet.getString("fcosttime") + "s");
                i++;
            }
            // i continues from the row after the last filled one. Example: three results leave i
            // at 4, so rows 4 and 5 are blanked.
            for (; i < 6; i++) {
                ((Label) getControl(namekey + i)).setText(null);
                ((Label) getControl(numkey + i)).setText(null);
            }
            return result;
        });
        // Written after the query so a later row click sees the ids that match the labels now on
        // screen.
        this.getPageCache().put(CACHE_COST_TIME_TASKS, SerializationUtils.toJsonString(costTimeTasks));
    }

    /**
     * Builds the executed-task line chart, with one category list and one count list per job type.
     * For today, the categories are hours 0 up to the current hour, taken from the live hourly
     * map. For week or month, the categories are day-of-month numbers from the range start to
     * today, taken from DAY rows keyed by fvalue. Today's slot is replaced with the sum of today's
     * live hourly counts.
     */
    private void bindExcuteTaskNumber(int day) {
        List<String> xData = new ArrayList<String>(8);
        Map<String, List<Number>> yDatas = new HashMap<String, List<Number>>(8);
        int xstartIndex;
        int xendIndex;
        int days = 0;
        Map<String, Map<Integer, Integer>> todayMap = ClientObservableUtils.getTodayTaskJobTypeNum();
        Map<String, Map<Integer, Integer>> map;
        if (day == -7 || day == -30) {
            String type = "DAY";
            //x轴坐标后缀
            String xSuffix = ResManager.loadKDString("日", "ScheduleViewPlugin_34", BOS_SCHEDULE_FORMPLUGIN);
            //横坐标
            Date startTime = this.getStartTime(day);
            Date endTime = this.getEndTime(day);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startTime);
            // xstartIndex is the day of month of the range start. days is the length of that start
            // month and serves as the upper limit when the range crosses into the next month.
            xstartIndex = calendar.get(Calendar.DATE);
            days = calendar.getActualMaximum(Calendar.DATE);
            calendar.setTime(new Date());
            // xendIndex is today's day of month, so the x axis stops at today rather than at the
            // range end.
            xendIndex = calendar.get(Calendar.DATE);
            String sql = "select fjobtype jobtype,fvalue val, fcount num from T_SCH_TASKNUMSTATS where ftype = ? and ftime >= ? and ftime <= ? order by fvalue asc;";
            SqlParameter[] params = new SqlParameter[3];
            params[0] = new SqlParameter(":ftype", java.sql.Types.VARCHAR, type);
            params[1] = new SqlParameter(":ftime", java.sql.Types.TIMESTAMP, startTime);
            params[2] = new SqlParameter(":ftime", java.sql.Types.TIMESTAMP, endTime);
            map = DB.query(DBRoute.of("sys"), sql, params, resultSet -> {
                Map<String, Map<Integer, Integer>> result = new HashMap<String, Map<Integer, Integer>>(8);
                // Pre-seeding the three job types means rows of any other type are dropped (yMap
                // is null). Every listed type also gets a map even when it has no rows.
                for (String jobtype : getJobTypes()) {
                    result.put(jobtype, new HashMap<Integer, Integer>(8));
                }
                while (resultSet.next()) {
                    int value = resultSet.getInt("val");
                    int count = resultSet.getInt("num");
                    String jobtype = resultSet.getString("jobtype");
                    Map<Integer, Integer> yMap = result.get(jobtype);
                    if (yMap != null) {
                        // fvalue is the day-of-month index; a later row with the same type and
                        // index overwrites an earlier one.
                        yMap.put(value, count);
                    }
                }
                return result;
            });

            //当天数据需要补上.
            for (Map.Entry<String, Map<Integer, Integer>> entry : todayMap.entrySet()) {
                //每种数据源加到最大日期index
                String jobType = entry.getKey();
                // Sums today's hourly counts per job type, treating a null count as 0. put then
                // replaces any stored value for today's index. Only types already in map receive
                // it.
                Integer num = 0;
                for (Integer hourNum : entry.getValue().values()) {
                    if (hourNum == null) {
                        hourNum = 0;
                    }
                    num += hourNum;
                }
                if (map.get(jobType) != null) {
                    map.get(jobType).put(xendIndex, num);
                }
            }
            //标识横坐标
            if (xendIndex < xstartIndex) {
                for (int i = xstartIndex; i <= days; i++) {
                    xData.add(i + xSuffix);
                }
                for (int i = 1; i <= xendIndex; i++) {
                    xData.add(i + xSuffix);
                }
            } else {
                for (int i = xstartIndex; i <= xendIndex; i++) {
                    xData.add(i + xSuffix);
                }
            }
        } else {
            // Today's view uses hour indices, so the x axis reads 0h, 1h and so on up to the
            // current hour.
            String xSuffix = "h";
            map = todayMap;
            Calendar calendar = Calendar.getInstance();
            //横坐标
            int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
            xstartIndex = 0;
            xendIndex = hourNow;
            //纵坐标
            for (String jobType : getJobTypes()) {
                Map<Integer, Integer> numMap = map.get(jobType);
                List<Number> yList = new ArrayList<Number>(24);
                for (int i = 0; i <= hourNow; i++) {
                    Integer num = null;
                    if (numMap != null) {
                        num = numMap.get(i);
                    }
                    if (num == null) {
                        num = 0;
                    }
                    yList.add(num);
                }
                yDatas.put(jobType, yList);
            }
            for (int i = xstartIndex; i <= xendIndex; i++) {
                xData.add(i + xSuffix);
            }
        }
        // Produces each job type's values in the same index order as xData, with a missing index
        // or missing type map giving 0. This keeps every series exactly as long as the category
        // list.
        for (String jobType : getJobTypes()) {
            Map<Integer, Integer> numMap = map.get(jobType);
            List<Number> yList = new ArrayList<Number>(24);
            if (xendIndex < xstartIndex) {
                for (int i = xstartIndex; i <= days; i++) {
                    Integer num = null;
                    if (numMap != null) {
                        num = numMap.get(i);
                    }
                    if (num == null) {
                        num = 0;
                    }
                    yList.add(num);
                }
                for (int i = 1; i <= xendIndex; i++) {
                    Integer num = null;
                    if (numMap != null) {
                        num = numMap.get(i);
                    }
                    if (num == null) {
                        num = 0;
                    }
                    yList.add(num);
                }
            } else {
                for (int i = xstartIndex; i <= xendIndex; i++) {
                    Integer num = null;
                    if (numMap != null) {
                        num = numMap.get(i);
                    }
                    if (num == null) {
                        num = 0;
                    }
                    yList.add(num);
                }
            }
            yDatas.put(jobType, yList);
        }

        this.bindExcuteTaskNumberChart(xData, yDatas);
    }

    /**
     * BIZ and REALTIME get their own names; every other value, WORKFLOW included, is named as a
     * workflow task.
     */
    private String getJobTypeName(String jobType) {
        return (JobType.BIZ.toString()).equals(jobType) ? ResManager.loadKDString("业务任务", "ScheduleViewPlugin_27", BOS_SCHEDULE_FORMPLUGIN) : ((JobType.REALTIME.toString()).equals(jobType) ? ResManager.loadKDString("实时任务", "ScheduleViewPlugin_28", BOS_SCHEDULE_FORMPLUGIN) : ResManager.loadKDString("工作流任务", "ScheduleViewPlugin_29", BOS_SCHEDULE_FORMPLUGIN));
    }

    /**
     * Fixed job type codes; a new array is returned on each call.
     */
    private String[] getJobTypes() {
        return new String[]{"BIZ", "WORKFLOW", "REALTIME"};
    }

    /**
     * Maps a job type to the MessageType whose name() is the key of its thread pool in the
     * executor status JSON. Unknown types map to BIZJOB.
     */
    private MessageType getMessageType(String jobType) {
        MessageType messageType;
        switch (jobType) {
            case "WORKFLOW":
                messageType = MessageType.WorkFlowJOB;
                break;
            case "REALTIME":
                messageType = MessageType.REALTIMEJOB;
                break;
            default:
                messageType = MessageType.BIZJOB;
        }
        return messageType;
    }

    /**
     * Draws one line series per job type from yDatas. yDatas is a HashMap, so the order in which
     * series are created follows its iteration order, not getJobTypes. Extra left padding is set
     * on the y-axis name text.
     */
    private void bindExcuteTaskNumberChart(List<String> xData, Map<String, List<Number>> yDatas) {
        PointLineChart chart = this.getControl("excutetasknumber");
        Axis xAxis = chart.createXAxis(ResManager.loadKDString("x轴", "ScheduleViewPlugin_6", BOS_SCHEDULE_FORMPLUGIN), AxisType.category);
        xAxis.setCategorys(xData);
        Axis yaxis = chart.createYAxis(ResManager.loadKDString("执行数", "ScheduleViewPlugin_7", BOS_SCHEDULE_FORMPLUGIN), AxisType.value);
        Map<String, Object> nameTextStyle = new HashMap<>(4);
        nameTextStyle.put("padding", new Object[]{3, 4, 5, 100});
        yaxis.setPropValue("nameTextStyle", nameTextStyle);
        //每种任务类型一条折线
        for (Map.Entry<String, List<Number>> entry : yDatas.entrySet()) {
            String jobType = entry.getKey();
            LineSeries series = chart.createSeries(this.getJobTypeName(jobType));
            series.setData(entry.getValue().toArray(new Number[0]));
            series.setColor(getColorByJobType(jobType));
            series.setLineColor(getColorByJobType(jobType));
            series.setItemColor(getColorByJobType(jobType));
        }
        chart.setShowLegend(true);
        chart.setShowTooltip(true);
        chart.setShowTitle(true);
        chart.bindData(null);
    }

    /**
     * BIZ is blue, REALTIME yellow and anything else green. The same color is used for line, point
     * and series in the line chart and for the bars in the bar chart.
     */
    private String getColorByJobType(String jobType) {
        return (JobType.BIZ.toString()).equals(jobType) ? COLOR_BLUE : ((JobType.REALTIME.toString()).equals(jobType) ? COLOR_YELLOW : COLOR_GREEN);
    }

    /**
     * Shows the five most recently dispatched tasks with their localized status name, falling back
     * to the task id when the job number is empty. The ids are cached in row order for
     * schrecentnameClick. Tasks with a null dispatch time are excluded.
     */
    private void bindRecentTasks() {
        String sql = "select top 5 a.fid, a.fjobid, b.fnumber, a.fstatus  from t_sch_task a left join t_sch_job b on a.fjobid = b.fid  where a.fdispatchtime is not null order by a.fdispatchtime desc";
        List<String> result = DB.query(DBRoute.of("sys"), sql, resultSet -> {
            List<String> list = new ArrayList<String>(10);
            final String namekey = SCHRECENTNAME;
            final String numkey = "recentstatus";
            int i = 1;
            while (resultSet.next()) {
                String fid = resultSet.getString("fid");
                list.add(fid);
                Label namelabel = getControl(namekey + i);
                String number = resultSet.getString("fnumber");
                namelabel.setText(StringUtils.isEmpty(number) ? fid : number);
                Label numlabel = getControl(numkey + i);
                //获取状态名称
                String name = this.getStatusName(resultSet.getString("fstatus"));
                numlabel.setText(name);
                i++;
            }
            return list;
        });
        this.getPageCache().put(CACHE_RECENT_TASKS, SerializationUtils.toJsonString(result));
    }

    /**
     * Ranks schedules by task count. Rows are cleared first so a shorter result leaves blanks.
     * Today uses only the live top five. Week or month adds each live schedule's range total and
     * merges it with the range top five. Example: live A=3, B=2; range top A=40, C=30; range
     * totals A=40, B=5 give A=43, C=30, B=7.
     */
    private void bindSchTaskNumber(int day) {
        this.resetSchTaskNumber();
        List<Tuple<String, Integer>> list = ServerObservableUtils.getTop5SchTaskNumListToday();

        if (day != -1) {
            String sql = "select top 5 fscheduleid, sum(ftotalcount) totalcount from t_sch_schedulestats  where ftime >= ? and ftime <= ? and ftype = ? group by fscheduleid order by totalcount desc;";
            SqlParameter[] params = new SqlParameter[3];
            String type = "DAY";
            params[0] = new SqlParameter(":ftime", java.sql.Types.TIMESTAMP, getStartTime(day));
            params[1] = new SqlParameter(":ftime", java.sql.Types.TIMESTAMP, getEndTime(day));
            params[2] = new SqlParameter(":ftype", java.sql.Types.VARCHAR, type);
            List<Tuple<String, Integer>> preTopList = DB.query(DBRoute.of("sys"), sql, params, resultSet -> {
                List<Tuple<String, Integer>> res = new ArrayList<Tuple<String, Integer>>(8);
                while (resultSet.next()) {
                    String fscheduleid = resultSet.getString("fscheduleid");
                    int totalcount = resultSet.getInt("totalcount");
                    res.add(new Tuple<String, Integer>(fscheduleid, totalcount));
                }
                return res;
            });
            // LinkedHashMap keeps the live ranking order for entries that later tie in the sort.
            Map<String, Integer> listMap = new LinkedHashMap<String, Integer>(list.size());

            //昨天或今天数量合并
            for (Tuple<String, Integer> tuple : list) {
                listMap.put(tuple.item1, tuple.item2);
            }

            // With no live entries for today, the range top five are used unchanged.
            if (listMap.isEmpty()) {
                list = preTopList;
            } else {
                SqlBuilder sb = new SqlBuilder();
                sb.append("select top 5 fscheduleid, sum(ftotalcount) totalcount from t_sch_schedulestats where ");
                // The second query is limited to today's live schedule ids, so every returned
                // fscheduleid already exists in listMap and the get below is not null.
                sb.appendIn(" fscheduleid", listMap.keySet().toArray());
                sb.append(" and ftype = ? ", type);
                sb.append(" and ftime >= ? and ftime <= ? ", getStartTime(day), getEndTime(day));
                sb.append(" group by fscheduleid order by totalcount desc;");
                try (DataSet rs = DB.queryDataSet("ScheduleViewPlugin.bindSchTaskNumber", DBRoute.of("sys"), sb)) {
                    if (rs != null) {
                        while (rs.hasNext()) {
                            Row row = rs.next();
                            String fscheduleid = row.getString("fscheduleid");
                            int totalcount = row.getInteger("totalcount");
                            listMap.put(fscheduleid, listMap.get(fscheduleid) + totalcount);
                        }
                    }
                }
                //新的合并除且排名
                Map<String, Tuple<String, Integer>> mergeMap = new LinkedHashMap<String, Tuple<String, Integer>>(8);
                for (Tuple<String, Integer> tuple : preTopList) {
                    mergeMap.put(tuple.item1, tuple);
                }
                for (Map.Entry<String, Integer> entry : listMap.entrySet()) {
                    mergeMap.put(entry.getKey(), new Tuple<String, Integer>(entry.getKey(), entry.getValue()));
                }
                list = new ArrayList<Tuple<String, Integer>>(mergeMap.values());
                // Descending by count using subtraction. Then at most the first five entries are
                // kept.
                Collections.sort(list, (o1, o2) -> {
                    return o2.item2 - o1.item2;
                });
                list = list.subList(0, list.size() > 5 ? 5 : list.size());
            }
        }
        List<String> ids = new ArrayList<String>(10);
        final String namekey = SCHTASKNAME;
        final String numkey = "schtasknum";
        ScheduleDataEntityInvoker invoker = new ScheduleDataEntityInvoker();
        int i = 1;
        for (Tuple<String, Integer> info : list) {
            String id = info.item1;
            ids.add(id);
            // Shows the schedule's number from the invoker cache, or the raw id when no object is
            // returned.
            DynamicObject dObj = invoker.loadSingleFromCache(SchEntityType.Schedule, id, "number");
            String number = dObj == null ? id : dObj.getString("number");
            Label namelabel = getControl(namekey + i);
            namelabel.setText(number);
            Label numlabel = getControl(numkey + i);
            // Each count is formatted through the localized "%s个" pattern.
            numlabel.setText(String.format(ResManager.loadKDString("%s个", "ScheduleViewPlugin_30", BOS_SCHEDULE_FORMPLUGIN), info.item2));
            i++;
        }
        this.getPageCache().put(CACHE_SCHTASKNAME, SerializationUtils.toJsonString(ids));
    }

    /**
     * Blanks all five name and count labels of the schedule ranking so stale rows do not survive a
     * shorter result.
     */
    private void resetSchTaskNumber() {
        final String namekey = SCHTASKNAME;
        final String numkey = "schtasknum";
        for (int i = 1; i < 6; i++) {
            Label namelabel = getControl(namekey + i);
            namelabel.setText(null);
            Label numlabel = getControl(numkey + i);
            numlabel.setText(null);
        }
    }

    /**
     * Draws a bar chart of running tasks per executor: one category per executor name and, for
     * each job type, that pool's runningNum (0 when the pool or key is missing). If the status
     * call throws, a built-in JSON with zero running counts for every pool is used instead, so the
     * executor still gets bars at 0.
     */
    private void bindWillexcutetask() {
        BarChart chart = this.getControl("willexcutetask");
        List<String> ipList = new ArrayList<String>();
        Map<String, List<Number>> yLists = new HashMap<String, List<Number>>(6);
        List<ExecutorServerInfo> executorServerInfos = ClientObservableUtils.queryExecutorServerStatus();
        if (executorServerInfos != null) {
            for (ExecutorServerInfo executorServerInfo : executorServerInfos) {
                String ip = executorServerInfo.getName();
                ipList.add(ip);
                JSONObject jsonObject;
                try {
                    jsonObject = ClientObservableUtils.getExecutorServerStatus(ip);
                } catch (Exception e) {
                    log.error("Schedule*** getExecutorServerStatus error , ip {}", ip, e);
                    String failData = "{\"threadPoolStatus\":{\"BIZJOB\":{\"threadTaskSuccessTime\":0,\"runningNum\":0,\"maxNum\":8,\"threadError\":0,\"threadTaskSuccess\":0},\"WorkFlowJOB\":{\"threadTaskSuccessTime\":0,\"runningNum\":0,\"maxNum\":20,\"threadError\":0,\"threadTaskSuccess\":0},\"REALTIMEJOB\":{\"threadTaskSuccessTime\":0,\"runningNum\":0,\"maxNum\":8,\"threadError\":0,\"threadTaskSuccess\":0}}}";
                    jsonObject = JSONObject.parseObject(failData);
                }
                if (jsonObject != null) {
                    JSONObject threadPoolStatus = jsonObject.getJSONObject("threadPoolStatus");
                    if (threadPoolStatus != null) {
                        for (String jobType : getJobTypes()) {
                            // The thread pool is looked up by MessageType name, for example
                            // WORKFLOW becomes WorkFlowJOB, which is one of the keys in the
                            // fallback JSON above.
                            JSONObject poolStatus = threadPoolStatus.getJSONObject(getMessageType(jobType).name());
                            int num = 0;
                            if (poolStatus != null && poolStatus.containsKey("runningNum")) {
                                num = poolStatus.getInteger("runningNum");
                            }
                            List<Number> ylist = yLists.get(jobType);
                            // Series lists are created lazily per job type. Values are appended in
                            // executor order, which matches the order of ipList.
                            if (ylist == null) {
                                ylist = new ArrayList<Number>(8);
                                yLists.put(jobType, ylist);
                            }
                            ylist.add(num);
                        }
                    }
                }
            }
        }
        Axis xaxis = chart.createXAxis(ResManager.loadKDString("x轴", "ScheduleViewPlugin_3", BOS_SCHEDULE_FORMPLUGIN), AxisType.category);
        xaxis.setCategorys(ipList);
        Axis yaxis = chart.createYAxis(ResManager.loadKDString("任务数", "ScheduleViewPlugin_4", BOS_SCHEDULE_FORMPLUGIN), AxisType.value);
        Map<String, Object> nameTextStyle = new HashMap<>(4);
        nameTextStyle.put("padding", new Object[]{3, 4, 5, 100});
        yaxis.setPropValue("nameTextStyle", nameTextStyle);
        for (Map.Entry<String, List<Number>> entry : yLists.entrySet()) {
            String jobType = entry.getKey();
            List<Number> yList = entry.getValue();
            BarSeries series = chart.createSeries(this.getJobTypeName(jobType));
            series.setData(yList.toArray(new Number[0]));
            series.setBarWidth("20");
            series.setColor(getColorByJobType(jobType));
        }
        // With more than five executors, adds a slider zoom using the fixed window settings below.
        // The x-axis label interval is set to 0 so every executor name is drawn.
        if (ipList.size() > 5) {
            List<Map<String, Object>> dataZoomList = new ArrayList<Map<String, Object>>(8);
            Map<String, Object> dataZoomMap = new LinkedHashMap<String, Object>(8);
            dataZoomMap.put("type", "slider");
            dataZoomMap.put("show", true);
            dataZoomMap.put("start", 0);
            dataZoomMap.put("end", 4);
            dataZoomMap.put("minValueSpan", 4);
            dataZoomMap.put("maxValueSpan", 4);
            dataZoomMap.put("height", 7);
            dataZoomList.add(dataZoomMap);
            chart.addProperty("dataZoom", dataZoomList);
            Map<String, Object> xaxisMap = new HashMap<>(3);
            xaxisMap.put("interval", 0);
            xaxis.setPropValue("axisLabel", xaxisMap);
        }
        chart.setShowLegend(true);
        chart.setShowTooltip(true);
        chart.setShowTitle(true);
        chart.bindData(null);
    }

    /**
     * Shows the five newest error records, read through DBRoute.base rather than the "sys" route,
     * with a relative time label. The ftaskid values are cached for errornameClick. Example: 45
     * minutes ago gives hour 0 and (2700 - 0) / 60 = 45 minutes; 150 minutes ago gives 9,000,000
     * ms and hour 2.
     */
    private void bindExceptionlog(int day) {
        String sql = "select top 5 a.ftaskid,a.fjobid,b.fnumber,a.fexecutetime  from t_sch_errorjob a left join t_sch_job b on a.fjobid = b.fid  order by fexecutetime  desc";


        List<String> result = DB.query(DBRoute.base, sql, resultSet -> {
            List<String> list = new ArrayList<String>(10);
            final String namekey = ERRORNAME;
            final String numkey = "errortime";
            int i = 1;
            // One "now" is taken for all rows so their relative times are consistent with each
            // other.
            long newTime = new Date().getTime();
            while (resultSet.next()) {
                String taskid = resultSet.getString("ftaskid");
                list.add(taskid);
                Label namelabel = getControl(namekey + i);
                String fnumber = resultSet.getString("fnumber");
                namelabel.setText(StringUtils.isEmpty(fnumber) ? taskid : fnumber);
                Label numlabel = getControl(numkey + i);
                Timestamp executetime = resultSet.getTimestamp("fexecutetime");
                long time = newTime - executetime.getTime();
                // Integer division truncates, so 1 h 59 min shows as 1 hour.
                int hour = (int) (time / 3600000);
                if (hour < 1) {
                    numlabel.setText(String.format(ResManager.loadKDString("%s分钟前", "ScheduleViewPlugin_31", BOS_SCHEDULE_FORMPLUGIN), (time / 1000 - hour * 60 * 60) / 60));
                } else {
                    numlabel.setText(String.format(ResManager.loadKDString("%s小时前", "ScheduleViewPlugin_32", BOS_SCHEDULE_FORMPLUGIN), hour));
                }
                i++;
            }
            return list;
        });
        this.getPageCache().put(CACHE_EXCEPTIONLOG, SerializationUtils.toJsonString(result));
    }

    /**
     * Keeps one tab per page type. If the cache holds a page id for this type, it is set on the
     * parameter so showForm targets that page. Otherwise the id assigned during showForm is stored
     * afterwards. The close callback carries pageType as its action id so closedCallBack can find
     * the entry.
     */
    private void showPageOneWindow(FormShowParameter parameter, String pageType) {
        String pageId = this.getPageCache().get(pageType);
        if (StringUtils.isNotEmpty(pageId)) {
            parameter.setPageId(pageId);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, pageType);
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
        if (StringUtils.isEmpty(pageId)) {
            this.getPageCache().put(pageType, parameter.getPageId());
        }
    }

    /**
     * Removes the cached page id when a tracked page closes, so the next click opens a new page
     * instead of pointing at a closed one. Per-record types are matched by prefix because their
     * action ids end with the record id.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (PAGETYPE_SCHMONITORVIEW.equals(closedCallBackEvent.getActionId())) {
            this.getPageCache().remove(PAGETYPE_SCHMONITORVIEW);
        } else if (PAGETYPE_SCHTASKORDERBYCOSTTIME.equals(closedCallBackEvent.getActionId())) {
            this.getPageCache().remove(PAGETYPE_SCHTASKORDERBYCOSTTIME);
        } else if (PAGETYPE_EXCEPTION_LOG.equals(closedCallBackEvent.getActionId())) {
            this.getPageCache().remove(PAGETYPE_EXCEPTION_LOG);
        } else if (PAGETYPE_SCH_TASK.equals(closedCallBackEvent.getActionId())) {
            this.getPageCache().remove(PAGETYPE_SCH_TASK);
        } else if (closedCallBackEvent.getActionId().startsWith(PAGETYPE_SCHTASKNAME_CLICK)) {
            this.getPageCache().remove(closedCallBackEvent.getActionId());
        } else if (closedCallBackEvent.getActionId().startsWith(PAGETYPE_SHOW_SCH_TASK_DETAIL)) {
            this.getPageCache().remove(closedCallBackEvent.getActionId());
        }
    }
}
