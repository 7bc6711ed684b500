/*
 * Tests the scheduler dashboard form. Before each test the task, error and statistics tables are
 * wiped and two jobs (types BIZ and WF) and two plans are seeded again; tasks are then inserted at
 * times relative to local midnight. Panels are read as text through each control's describe
 * output. Listbox picks switch a panel between day, week and month, refresh links re-read one
 * panel, and clicks on names or buttons open child pages. The system properties that the refresh
 * test sets are cleared after every test so later tests see the default executor, redis and master
 * state.
 */
package kd.bos.schedule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.stub.Database;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;

class ScheduleViewPluginTest {
    /**
     * The varargs become positional parameters in order.
     */
    static void sql(String sql, Object... params) {
        Database.execute(sql, new ArrayList<>(Arrays.asList(params)));
    }

    /**
     * Seconds and milliseconds are zeroed, so today(0, 0) is exactly local midnight, the start of
     * the day period.
     */
    static Timestamp today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return new Timestamp(c.getTimeInMillis());
    }

    /**
     * A SKIP task is stored without an execute time; any other task executes at its dispatch time.
     * The number is "T" + id, which the drill-down tests match.
     */
    static void task(long id, String job, String plan, String status, String jobType, Timestamp at, Long cost) {
        sql("INSERT INTO t_sch_task (fid, fnumber, fjobid, fscheduleid, fstatus, fjobtype, fdispatchtime, fexecutetime, fcosttime) VALUES (?,?,?,?,?,?,?,?,?)",
                id, "T" + id, job, plan, status, jobType, at, "SKIP".equals(status) ? null : at, cost);
    }

    static FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sch_scheduleview");
        return FormRuntime.open(p, null);
    }

    static String shows(FormView view, String key) {
        return ((Control) view.getControl(key)).describe();
    }

    @BeforeEach
    void rows() {
        // The statistics tables are emptied too, so every panel counts only tasks this test
        // inserts.
        for (String t : new String[] { "t_sch_task", "t_sch_errorjob", "T_SCH_TASKNUMSTATS", "t_sch_schedulestats" }) {
            sql("DELETE FROM " + t);
        }
        // Only the fixture ids are deleted and re-inserted, so the seeding can be repeated before
        // each test without duplicate rows.
        sql("DELETE FROM t_sch_job WHERE fid IN ('VJ1', 'VJ2')");
        sql("DELETE FROM t_sch_schedule WHERE fid IN ('VS1', 'VS2')");
        sql("INSERT INTO t_sch_job (fid, fnumber, fjobtype) VALUES ('VJ1', 'job_biz', 'BIZ'), ('VJ2', 'job_wf', 'WF')");
        sql("INSERT INTO t_sch_schedule (fid, fnumber) VALUES ('VS1', 'plan_a'), ('VS2', 'plan_b')");
    }

    @AfterEach
    void settings() {
        System.clearProperty("kd.sch.executor.started");
        System.clearProperty("kd.sch.redis");
        System.clearProperty("kd.sch.started");
    }

    void todays() {
        // Five tasks today: VS1 has 901, 902 and 904, and VS2 has 903 and 905. There are two
        // COMPLETED tasks, one FAILED, one SKIP and one BEGIN; the costs 60, 30 and 5 set the cost
        // ranking, and 905 at 00:50 is the latest dispatch.
        task(901, "VJ1", "VS1", "COMPLETED", "BIZ", today(0, 10), 30L);
        task(902, "VJ1", "VS1", "FAILED", "BIZ", today(0, 20), 5L);
        task(903, "VJ2", "VS2", "COMPLETED", "WF", today(0, 30), 60L);
        task(904, "VJ1", "VS1", "SKIP", "BIZ", today(0, 40), null);
        task(905, "VJ2", "VS2", "BEGIN", "WF", today(0, 50), null);
        // The error time is two hours and one minute ago; the panel shows whole hours only, so it
        // reads 2 hours ago.
        sql("INSERT INTO t_sch_errorjob (ftaskid, fjobid, fexecutetime, ferrorreason) VALUES (902, 'VJ1', ?, 'boom')",
                new Timestamp(System.currentTimeMillis() - 2 * 3600_000L - 60_000L));
    }

    @Test
    void openingFillsEveryPanel() {
        todays();
        FormView view = open();
        // Completed counts 901 and 903, while failed and skipped each count one task.
        assertTrue(shows(view, "taskstatus").startsWith("完成(2) | 数据: ["), shows(view, "taskstatus"));
        assertTrue(shows(view, "taskstatus").contains("失败=1") && shows(view, "taskstatus").contains("跳过=1"));
        assertEquals("127.0.0.1", shows(view, "mainip"));
        assertEquals("正常", shows(view, "mainstatus"));
        // With no properties set, one executor is normal and none is abnormal.
        assertTrue(shows(view, "excutestatus").startsWith("正常(1) | 数据: [正常(1)=1, 异常(0)=0]"));
        assertEquals("正常", shows(view, "mqstatus"));
        assertEquals(false, view.visible.get("flexpanelap13"));
        assertEquals("plan_a", shows(view, "schtaskname1"));
        // plan_a has three tasks today and plan_b two.
        assertEquals("3个", shows(view, "schtasknum1"));
        assertEquals("2个", shows(view, "schtasknum2"));
        // The business series starts at 2, not 3: 904 is the SKIP task and was stored without an
        // execute time. Workflow has 903 and 905.
        assertTrue(shows(view, "excutetasknumber").contains("业务任务: [2") && shows(view, "excutetasknumber").contains("工作流任务: [2"));
        // Ranked by cost, highest first: 903 with 60s, 901 with 30s, 902 with 5s. The null-cost
        // tasks do not appear.
        assertEquals("job_wf 60s job_biz 30s job_biz 5s", shows(view, "takename1") + " " + shows(view, "taketime1") + " " + shows(view, "takename2")
                + " " + shows(view, "taketime2") + " " + shows(view, "takename3") + " " + shows(view, "taketime3"));
        assertEquals("job_biz 2小时前", shows(view, "errorname1") + " " + shows(view, "errortime1"));
        // The most recent task is 905, dispatched at 00:50 and still in BEGIN.
        assertEquals("job_wf 开始", shows(view, "schrecentname1") + " " + shows(view, "recentstatus1"));
        assertTrue(shows(view, "willexcutetask").contains("x轴 [127.0.0.1]") && shows(view, "willexcutetask").contains("工作流任务: [1]"));
        assertEquals("[takeday=今天, takeweek=本周, takemonth=本月]", shows(view, "takeListbox"));
    }

    /**
     * For DAY_OF_WEEK the date steps back (dayOfWeek + 5) % 7 days, which gives Sunday 6, Monday 0
     * and Wednesday 2, so the week starts on Monday. Any other field gives the first of the month;
     * both results are at midnight.
     */
    static Date start(int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(today(0, 0));
        if (field == Calendar.DAY_OF_WEEK) {
            c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        } else {
            c.set(Calendar.DATE, 1);
        }
        return c.getTime();
    }

    /**
     * Finds "series: [a, b, ...]" in the chart text and sums the numbers, failing with the chart
     * text if the series is absent.
     */
    static int sum(String chart, String series) {
        Matcher m = Pattern.compile(series + ": \\[([^\\]]*)\\]").matcher(chart);
        assertTrue(m.find(), chart);
        return Arrays.stream(m.group(1).split(", ")).mapToInt(Integer::parseInt).sum();
    }

    @Test
    void periodsAddEarlierDaysWithinTheirBoundsOnly() {
        long week = start(Calendar.DAY_OF_WEEK).getTime();
        long month = start(Calendar.DATE).getTime();
        // Today 00:10, the week start, one and ten hours before it, the month start, one hour
        // before it, and forty days ago. A bound time itself counts inside its period, and each
        // earlier time counts outside it.
        long[] times = { today(0, 10).getTime(), week, week - 3600_000L, week - 10 * 3600_000L, month, month - 3600_000L, today(0, 0).getTime() - 40 * 86400_000L };
        int inWeek = 0;
        int inMonth = 0;
        for (int i = 0; i < times.length; i++) {
            // The cost is 10 + i, so today's 00:10 task costs 10 and the week-start task 11.
            task(911 + i, "VJ1", "VS1", "COMPLETED", "BIZ", new Timestamp(times[i]), 10L + i);
            inWeek += times[i] >= week ? 1 : 0;
            inMonth += times[i] >= month ? 1 : 0;
        }
        // The REALTIME task for VS2 at the month start counts in the month, in the week only if
        // the week begins on or before the month start, and in the day only if today is the 1st.
        task(920, "VJ2", "VS2", "COMPLETED", "REALTIME", new Timestamp(month), 1L);
        FormView view = open();
        Listbox status = view.getControl("taskstatusListbox");
        status.pick("taskstatusweek");
        assertTrue(shows(view, "taskstatus").startsWith("完成(" + (inWeek + (week <= month ? 1 : 0)) + ")"), shows(view, "taskstatus"));
        status.pick("taskstatusmonth");
        assertTrue(shows(view, "taskstatus").startsWith("完成(" + (inMonth + 1) + ")"), shows(view, "taskstatus"));
        status.pick("taskstatusday");
        // The day total is task 911, plus 920 when the month starts today.
        assertTrue(shows(view, "taskstatus").startsWith("完成(" + (month == today(0, 0).getTime() ? 2 : 1) + ")"), shows(view, "taskstatus"));

        ((Listbox) view.getControl("schtaskListbox")).pick("schtaskmonth");
        // plan_a counts the VS1 tasks within the month; plan_b has only task 920.
        assertEquals("plan_a " + inMonth + "个", shows(view, "schtaskname1") + " " + shows(view, "schtasknum1"));
        assertEquals("plan_b 1个", shows(view, "schtaskname2") + " " + shows(view, "schtasknum2"));
        ((Listbox) view.getControl("schtaskListbox")).pick("schtaskweek");
        assertEquals("plan_a " + inWeek + "个", shows(view, "schtaskname1") + " " + shows(view, "schtasknum1"));

        ((Listbox) view.getControl("excutetasknumListbox")).pick("excutetasknummonth");
        String chart = shows(view, "excutetasknumber");
        // The month axis runs from day 1 to today's day label; on the 1st it holds the single
        // label.
        assertTrue(chart.contains("x轴 [1日") && chart.contains(", " + Calendar.getInstance().get(Calendar.DATE) + "日]") || chart.contains("[1日]"), chart);
        // The BIZ series sums to the month's VS1 tasks and the REALTIME series to task 920 alone.
        assertEquals(inMonth, sum(chart, "业务任务"));
        assertEquals(1, sum(chart, "实时任务"));

        ((Listbox) view.getControl("takeListbox")).pick("takeweek");
        // The week's top cost is 11, from the week-start task, when the week began before today;
        // otherwise it is 10.
        assertEquals((10 + (week < today(0, 0).getTime() ? 1 : 0)) + "s", shows(view, "taketime1"));
    }

    @Test
    void refreshLinksReReadTheirPanels() {
        // The recent-tasks panel is empty at open; the tasks inserted afterwards appear only after
        // its refresh link is clicked.
        FormView view = open();
        assertEquals("", shows(view, "schrecentname1"));
        todays();
        ((Control) view.getControl("refresh_recenttasks")).click();
        assertEquals("job_wf 开始", shows(view, "schrecentname1") + " " + shows(view, "recentstatus1"));
        ((Control) view.getControl("refresh_exceptionlog")).click();
        assertEquals("job_biz", shows(view, "errorname1"));
        ((Control) view.getControl("refresh_willexcutetask")).click();
        assertTrue(shows(view, "willexcutetask").contains("工作流任务: [1]"));
        // These properties are set after the form has opened, so each one shows up only when its
        // own panel is refreshed. The executor panel flips to 0 normal and 1 abnormal, the
        // middleware panel shows slow in #FFA940, and the master panel shows abnormal.
        System.setProperty("kd.sch.executor.started", "false");
        System.setProperty("kd.sch.redis", "2");
        System.setProperty("kd.sch.started", "false");
        ((Control) view.getControl("refresh_executor")).click();
        assertTrue(shows(view, "excutestatus").startsWith("正常(0) | 数据: [正常(0)=0, 异常(1)=1]"));
        ((Control) view.getControl("refresh_middleware")).click();
        assertEquals("慢", shows(view, "redistatus"));
        assertEquals("#FFA940", view.controlMetadata.get("redistatus").get("fc"));
        ((Control) view.getControl("refresh_master")).click();
        assertEquals("异常", shows(view, "mainstatus"));
    }

    @Test
    void drillDownsOpenOnePagePerTarget() {
        todays();
        FormView view = open();
        ((Control) view.getControl("takename1")).click();
        FormView task = view.child;
        // takename1 is the top-cost task 903, so the task bill opens with pkId 903.
        assertEquals("903", String.valueOf(((BillShowParameter) task.getFormShowParameter()).getPkId()));
        assertEquals("T903", task.getModel().getValue("number"));
        ((Control) view.getControl("takename1")).click();
        // A second click on the same target reuses the open page; after the page is closed, a
        // click opens a new page id.
        assertEquals(task.getPageId(), view.child.getPageId());
        task.close();
        ((Control) view.getControl("takename1")).click();
        assertNotEquals(task.getPageId(), view.child.getPageId());

        ((Control) view.getControl("errorname1")).click();
        assertEquals("T902", view.child.getModel().getValue("number"));
        ((Control) view.getControl("schrecentname1")).click();
        assertEquals("T905", view.child.getModel().getValue("number"));
        ((Control) view.getControl("schtaskname2")).click();
        // schtaskname2 is plan_b, so its schedule bill opens.
        assertEquals("sch_schedule", view.child.metadata().number);
        assertEquals("plan_b", view.child.getModel().getValue("number"));

        ((Control) view.getControl("labelap4")).click();
        // The labelap4 list holds only the three tasks that have a cost, highest cost first, so
        // 903 leads.
        ListView byCost = (ListView) view.child;
        assertEquals("sch_task", byCost.metadata().number);
        assertEquals(3, byCost.count());
        assertEquals("T903", byCost.rows().get(0).getString("number"));
        ((Control) view.getControl("errorbt")).click();
        assertEquals("sch_errorjob", view.child.metadata().number);
        ((Control) view.getControl("schrecentbt")).click();
        // The recent-tasks list holds all five of today's tasks.
        assertEquals(5, ((ListView) view.child).count());
        ((Control) view.getControl("labelap")).click();
        assertEquals("sch_monitor_view", view.child.metadata().number);
        ((Control) view.getControl("schtaskname1")).click();
        // Three new WF tasks for VS2 put plan_b ahead for the day, five tasks to three. Nulling
        // 901's cost leaves only 903 and 902 in the cost ranking.
        String planA = view.child.getPageId();
        for (int i = 0; i < 3; i++) {
            task(930 + i, "VJ2", "VS2", "COMPLETED", "WF", today(0, 5), null);
        }
        sql("UPDATE t_sch_task SET fcosttime = NULL WHERE fid = 901");
        ((Listbox) view.getControl("schtaskListbox")).pick("schtaskday");
        ((Listbox) view.getControl("takeListbox")).pick("takeday");
        ((Control) view.getControl("schtaskname1")).click();
        // After the day period is picked again, schtaskname1 is plan_b and opens a page other than
        // plan_a's, because the target changed.
        assertEquals("plan_b", view.child.getModel().getValue("number"));
        assertNotEquals(planA, view.child.getPageId());
        // Only 903 and 902 rank now, so takename2 is job_biz and the third slot shows an empty
        // name and time.
        assertEquals("job_biz ", shows(view, "takename2") + " " + shows(view, "takename3") + shows(view, "taketime3"));
    }
}
