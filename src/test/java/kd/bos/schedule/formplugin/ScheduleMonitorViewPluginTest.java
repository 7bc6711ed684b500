/*
 * Checks the monitor form, which groups enabled schedule plans into one label per repeat cycle
 * with counts. It lists the selected cycle's plans with their next three run times and shows
 * master, executor and thread-pool state. A @BeforeEach rebuilds the schedule, job and task rows
 * in the stub database so the counts stay fixed. An @AfterEach clears the two system properties
 * tests set. Assertions read model values, control metadata and controls' describe() text, and
 * also click labels, entry rows and the search box.
 */
package kd.bos.schedule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.stub.Database;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;

class ScheduleMonitorViewPluginTest {
    /**
     * This is the style metadata of the selected cycle label: a 1px red border on all four sides.
     * An unselected label keeps the same shape with empty values.
     */
    static final String RED_BORDER = "{s={b={b=1px_solid_#FB2323, r=1px_solid_#FB2323, l=1px_solid_#FB2323, t=1px_solid_#FB2323}}}";

    static void sql(String sql, Object... params) {
        // The varargs are copied into a list because Database.execute takes its parameters as a
        // List.
        Database.execute(sql, new ArrayList<>(Arrays.asList(params)));
    }

    static void plan(String id, String mode, int cycle, String cron, String start, String end, String status) {
        // Each plan gets a single job entry pointing at job MJ1, so every listed plan shows job_m.
        sql("INSERT INTO t_sch_schedule (fid, fnumber, fstatus, frepeatmode, fcyclenum, fplan, fstarttime, fendtime) VALUES (?,?,?,?,?,?,?,?)",
                id, "plan_" + id, status, mode, cycle, cron, start, end);
        sql("INSERT INTO t_sch_schedule_job (fentryid, fid, fseq, fjobnumber) VALUES (?, ?, 1, 'MJ1')", "E" + id, id);
    }

    static FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sch_monitor_view");
        return FormRuntime.open(p, null);
    }

    static String shows(FormView view, String key) {
        return ((Control) view.getControl(key)).describe();
    }

    static DynamicObjectCollection plans(FormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    @BeforeEach
    void rows() {
        for (String t : new String[] { "t_sch_task", "t_sch_schedule", "t_sch_schedule_job" }) {
            sql("DELETE FROM " + t);
        }
        sql("DELETE FROM t_sch_job WHERE fid = 'MJ1'");
        sql("INSERT INTO t_sch_job (fid, fnumber, fjobtype) VALUES ('MJ1', 'job_m', 'BIZ')");
        // OFF is disabled and left out of the groups. D1 and OLD share the daily cycle, giving
        // 1day(2), even though OLD has already ended and D1 has not yet started. A custom-mode
        // plan is grouped under its cron text.
        plan("M5", "mi", 5, "0 0/5 * * * ?", "2026-01-01 00:00:00", "2099-01-01 00:00:00", "1");
        plan("M10", "mi", 10, "0 0/10 * * * ?", "2026-01-01 00:00:00", "2099-01-01 00:00:00", "1");
        plan("D1", "d", 1, "0 0 2 * * ?", "2098-01-01 00:00:00", "2099-01-01 00:00:00", "1");
        plan("OLD", "d", 1, "0 0 3 * * ?", "2020-01-01 00:00:00", "2021-01-01 00:00:00", "1");
        plan("DEF", "def", 1, "0 15 10 ? * 6L", "2026-01-01 00:00:00", "2099-01-01 00:00:00", "1");
        plan("OFF", "d", 1, "0 0 4 * * ?", "2026-01-01 00:00:00", "2099-01-01 00:00:00", "0");
        // This one scheduled BIZ task gives the local ready queue a count of 1 and the per-minute
        // in-queue value of 1.
        sql("INSERT INTO t_sch_task (fid, fnumber, fjobid, fstatus, fjobtype, fexecutorip, fdispatchtime) VALUES (801, 'T801', 'MJ1', 'SCHEDULED', 'BIZ', '127.0.0.1', CURRENT_TIMESTAMP)");
    }

    @AfterEach
    void settings() {
        System.clearProperty("kd.sch.executor.started");
        System.clearProperty("kd.sch.mq.appsplit");
    }

    @Test
    void openingShowsMasterCyclesFirstCyclePlansAndExecutor() {
        FormView view = open();
        assertEquals("127.0.0.1", view.getModel().getValue("masterip"));
        assertEquals(1, view.getModel().getValue("inqueueeverymin"));
        assertEquals(63, view.controlMetadata.get("masterstatusrun").get("vi"));
        // The labels are ordered min, then day, then custom, and each shows its cycle with the
        // number of enabled plans in parentheses.
        assertEquals("5min(1) 10min(1) 1day(2) 0 15 10 ? * 6L(1)", shows(view, "min1") + " " + shows(view, "min2") + " " + shows(view, "day1") + " " + shows(view, "def1"));
        // On open, the first cycle label is the selected one and its single plan is listed. That
        // plan has three run times separated by CRLF.
        assertEquals(RED_BORDER, String.valueOf(view.controlMetadata.get("min1")));
        assertEquals(1, plans(view).size());
        DynamicObject row = plans(view).get(0);
        assertEquals("plan_M5 job_m 0 0/5 * * * ?", row.getString("schedulenumber") + " " + row.getString("jobnumber") + " " + row.getString("cron"));
        assertEquals(3, row.getString("lastthreeexetime").trim().split("\r\n").length);
        assertEquals("127.0.0.1", view.getModel().getEntryRowEntity("executorentry", 0).getString("executorip"));
        assertEquals("127.0.0.1-executor", view.getModel().getValue("instanceid"));
        assertEquals(3, view.getModel().getEntryEntity("threadpoolentry").size());
        assertTrue(shows(view, "localreadyqueue").contains("定时任务: [1]"), shows(view, "localreadyqueue"));

        sql("UPDATE t_sch_schedule SET fstatus = '0'");
        plan("S10", "def", 1, "0/10 * * * * ?", "2020-01-01 00:00:00", "2021-01-01 00:00:00", "1");
        plan("S30", "def", 1, "0/30 * * * * ?", "2098-01-01 00:00:00", "2099-01-01 00:00:00", "1");
        plan("S20", "def", 1, "0/20 * * * * ?", "2026-01-01 00:00:00", "2099-01-01 00:00:00", "1");
        assertEquals(3, open().getModel().getValue("schfrequency"));
    }

    @Test
    void cycleLabelClickMovesTheBorderAndListsThatCyclesPlans() {
        FormView view = open();
        ((Control) view.getControl("day1")).click();
        assertEquals(RED_BORDER, String.valueOf(view.controlMetadata.get("day1")));
        assertEquals("{s={b={b=, r=, l=, t=}}}", String.valueOf(view.controlMetadata.get("min1")));
        assertEquals(2, plans(view).size());
        // D1 has not started yet, so its three run times begin at its start time and step one day
        // at a time.
        assertEquals("2098-01-01 02:00:00\r\n2098-01-02 02:00:00\r\n2098-01-03 02:00:00\r\n", plans(view).get(0).getString("lastthreeexetime"));
        // A plan whose end has passed shows this message instead of run times.
        assertEquals("当前调度计划已失效", plans(view).get(1).getString("lastthreeexetime"));
        ((Control) view.getControl("def1")).click();
        assertEquals("plan_DEF", plans(view).get(0).getString("schedulenumber"));
    }

    @Test
    void cycleGroupingCountsEnabledPlansAndMarksBusyCyclesRed() {
        // One hundred enabled two-hourly plans fall into a single cycle label.
        sql("INSERT INTO t_sch_schedule (fid, fnumber, fstatus, frepeatmode, fcyclenum, fplan, fstarttime, fendtime)"
                + " SELECT 'H' || X, 'plan_h' || X, '1', 'h', 2, '0 0 0/2 * * ?', '2026-01-01 00:00:00', '2099-01-01 00:00:00' FROM SYSTEM_RANGE(1, 100)");
        plan("BAD", "def", 1, "not a cron", "2026-01-01 00:00:00", "2099-01-01 00:00:00", "1");
        FormView view = open();
        assertEquals("2hour(100)", shows(view, "hour1"));
        // That busy cycle is coloured red, while min1 with one plan gets no colour.
        assertEquals("#CC3333", view.controlMetadata.get("hour1").get("fc"));
        assertEquals("5min(1)", shows(view, "min1"));
        assertTrue(view.controlMetadata.get("min1").get("fc") == null);
        // An invalid cron still forms its own custom group, placed after DEF.
        assertEquals("not a cron(1)", shows(view, "def2"));
        ((Control) view.getControl("def2")).click();
        // Its plan row shows the cron error text instead of run times.
        assertEquals("cron表达式设置错误", plans(view).get(0).getString("lastthreeexetime"));
    }

    @Test
    void executorRowClickShowsThatExecutorsDetails() {
        // With the executor marked as not started, its row gets a red dot and red ip, and the
        // error panel is shown.
        System.setProperty("kd.sch.executor.started", "false");
        FormView view = open();
        assertEquals("row styles {0={dot={bc=#CC3333}, executorip={fc=#CC3333}}}", shows(view, "executorentry"));
        assertEquals(63, view.controlMetadata.get("exestatuserror").get("vi"));
        sql("UPDATE t_sch_task SET fstatus = 'COMPLETED', fexecutetime = CURRENT_TIMESTAMP, fcompletetime = CURRENT_TIMESTAMP, fcosttime = 2");
        System.clearProperty("kd.sch.executor.started");
        ((CardEntry) view.getControl("executorentry")).rowClick(0);
        DynamicObject biz = view.getModel().getEntryEntity("threadpoolentry").stream().filter(r -> "定时任务线程池".equals(r.getString("threadpool"))).findFirst().get();
        assertEquals("1 2000ms", biz.get("tasksuccessnum") + " " + biz.getString("threadtasksuccesstime"));
        assertEquals("1", String.valueOf(view.getModel().getValue("throughputonehour")));
        assertTrue(shows(view, "localreadyqueue").contains("定时任务: [0]"));
    }

    @Test
    void searchByAppNeedsMqSplitByApp() {
        FormView view = open();
        Search search = view.getControl("searchap");
        // Without kd.sch.mq.appsplit, an app search only shows a tip and leaves the executor list
        // unchanged.
        search.enter("ar");
        assertEquals("[tip] 当前集群不是分应用部署模式或者当前集群调度服务未开启MQ分应用路由，无法按应用搜索。", view.shown.get(view.shown.size() - 1));
        assertEquals(1, view.getModel().getEntryEntity("executorentry").size());
        System.setProperty("kd.sch.mq.appsplit", "true");
        // With the split enabled, "ar" matches no executor and shows a placeholder, while "bas"
        // matches the local executor.
        search.enter("ar");
        assertEquals(0, view.getModel().getEntryEntity("executorentry").size());
        assertEquals("暂无数据", view.getModel().getValue("exeip"));
        search.enter("bas");
        assertEquals("127.0.0.1", view.getModel().getValue("exeip"));
    }
}
