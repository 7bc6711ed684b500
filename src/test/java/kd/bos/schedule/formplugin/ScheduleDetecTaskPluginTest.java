/*
 * Runs the detection form through a stub form runtime and checks what each stage of its
 * progress-bar-driven state machine puts on screen. Each test opens the form with job JSON in a
 * custom parameter. It then ticks the progress bar, reading the "detectStep" page-cache key to
 * reach a stage. Finally it asserts label texts, colours, visibility, row descriptions and stub
 * database rows. System properties set inside a test steer the stubbed cluster state, such as the
 * host, master, redis and zk. clearSettings removes them after every test so one case cannot
 * change the next.
 */
package kd.bos.schedule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.container.Container;
import kd.bos.stub.Database;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;

class ScheduleDetecTaskPluginTest {
    @AfterEach
    void clearSettings() {
        // Every key here is one that some test in this class sets. Clearing all of them after each
        // test keeps, for example, kd.sch.master.started=false from turning the master section red
        // in the next test.
        for (String k : new String[] { "kd.sch.zk", "kd.sch.redis", "kd.sch.zk.level", "kd.sch.master.started", "kd.host" }) {
            System.clearProperty(k);
        }
    }

    /**
     * The scheduleId, reschedule, run order, language and org values are fixed. appId is omitted
     * entirely when app is null, which is how a job with no bound app is modelled in
     * appStatesAndTheirRedRows. Status "1" is asserted as the enabled label and "0" as the
     * disabled one.
     */
    static String job(String id, String number, String status, String app) {
        return "{\"jobId\":\"" + id + "\",\"scheduleId\":\"S8\",\"jobnumber\":\"" + number + "\",\"jobstatus\":\"" + status + "\""
                + (app == null ? "" : ",\"appId\":\"" + app + "\"") + ",\"reschedule\":\"支持\",\"runorder\":\"串行\",\"runlang\":\"中文\",\"runorg\":\"总部\"}";
    }

    /**
     * With no jobs, detectScheduleInfos is not set at all rather than set to an empty array, so
     * the form's no-job path is reached. Otherwise the entries are joined into one JSON array
     * string.
     */
    static FormView open(String... jobs) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sch_detecttask");
        if (jobs.length > 0) {
            p.setCustomParam("detectScheduleInfos", "[" + String.join(",", jobs) + "]");
        }
        return FormRuntime.open(p, null);
    }

    static String text(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    static String step(FormView view) {
        return view.getPageCache().get("detectStep");
    }

    /** Ticks the bar until the view meets the condition (or the bar stops). */
    static void tickUntil(FormView view, Predicate<FormView> until) {
        ProgressBar bar = view.getControl("progressbarap");
        // The loop stops at whichever comes first: the condition holds, tick() returns false, or
        // 200 ticks pass. A condition that never holds therefore ends quietly, and the assertions
        // that follow catch it. The condition is tested before each tick, so a view already at its
        // target is not advanced.
        for (int i = 0; i < 200 && !until.test(view) && bar.tick(); i++) {
            // one step a tick
        }
    }

    static boolean running(FormView view) {
        return ((ProgressBar) view.getControl("progressbarap")).isRunning();
    }

    static String rows(FormView view, String container) {
        // describe() yields one line per dynamically added row, in the form "key: part(colour)
        // part(colour)". Lines are joined by newlines, which is the shape every row assertion
        // below compares against.
        return ((Container) view.getControl(container)).describe();
    }

    /**
     * Opening alone, with no ticks, already fills the master section and caches executor info. The
     * first step is executorDetect, and the bar is left running.
     */
    @Test
    void openingShowsTheMasterAndStartsOrStopsWithItsMessage() {
        System.setProperty("kd.host", "node-8");
        FormView view = open(job("J81", "job81", "1", "bas"));
        assertEquals("node-8", text(view, "masterip"));
        assertTrue(view.visible.get("masterrun"));
        assertFalse(view.visible.get("mastererror"));
        assertFalse(view.visible.get("jobstatusflex"));
        // The executor cache holds a single entry built from kd.host and marked as started.
        assertEquals("[{\"ip\":\"node-8\",\"isStarted\":true}]", view.getPageCache().get("executorServerInfoCache"));
        assertEquals("executorDetect", step(view));
        assertTrue(running(view));

        // With master.started set to false, a fresh open shows the master error panel instead.
        System.setProperty("kd.sch.master.started", "false");
        assertTrue(open(job("J81", "job81", "1", "bas")).visible.get("mastererror"));

        // With no jobs, the form shows one error message, never starts the bar and leaves
        // detectStep unset.
        FormView none = open();
        assertEquals("[error] 请添加作业。", none.shown.get(0));
        assertFalse(running(none));
        assertEquals(null, step(none));
    }

    @Test
    void executorsGiveOneRowEachOrTheNoExecutorRow() {
        System.setProperty("kd.host", "node-8");
        FormView view = open(job("J82", "job82", "1", "bas"));
        // Ticking until the step leaves executorDetect runs exactly that stage, and
        // tabActiveMiddle follows it.
        tickUntil(view, v -> !"executorDetect".equals(step(v)));
        assertEquals("exemachineflex0: node-8(#999999) 正常(#26b175)", rows(view, "exestatus"));
        assertEquals("tabActiveMiddle", step(view));

        FormView none = open(job("J82", "job82", "1", "bas"));
        // Replacing the cache with an empty array before the first tick makes executor detection
        // see no executors. That yields a single placeholder row in the abnormal colour rather
        // than no rows.
        none.getPageCache().put("executorServerInfoCache", "[]");
        tickUntil(none, v -> !"executorDetect".equals(step(v)));
        assertEquals("exemachineflex0: 无执行机(#999999) 异常(#fb2323)", rows(none, "exestatus"));
    }

    @Test
    void middlewareStatesWithTheirColours() {
        // A redis setting of -1 turns only the redis label abnormal (red); mq stays normal
        // (green).
        System.setProperty("kd.sch.redis", "-1");
        FormView view = open(job("J83", "job83", "1", "bas"));
        tickUntil(view, v -> "detectFirstJob".equals(step(v)));
        assertEquals("正常", text(view, "mqstatus"));
        assertEquals("#26b175", view.controlMetadata.get("mqstatus").get("fc"));
        assertEquals("异常", text(view, "redisstatus"));
        assertEquals("#fb2323", view.controlMetadata.get("redisstatus").get("fc"));
        // Without kd.sch.zk the zk flex is hidden and its label never receives text.
        assertFalse(view.visible.get("zkflex"));
        assertEquals(null, text(view, "zkstatus"));

        // With zk on and level 2, the zk label shows its busy state in orange. Visibility of
        // zkflex is then never written at all, so it reads null rather than true.
        System.setProperty("kd.sch.zk", "true");
        System.setProperty("kd.sch.zk.level", "2");
        FormView zk = open(job("J83", "job83", "1", "bas"));
        tickUntil(zk, v -> "detectFirstJob".equals(step(v)));
        assertEquals("繁忙", text(zk, "zkstatus"));
        assertEquals("#FFA940", zk.controlMetadata.get("zkstatus").get("fc"));
        assertEquals(null, zk.visible.get("zkflex"));
    }

    @Test
    void jobConfigurationOfTheFirstAndTheOtherJobs() {
        // The first job fills the fixed labels. Every later job is appended as a block of rows
        // whose keys end in its 1-based index among the later jobs, so job85 gets "...flex1". No
        // run user is given in the job JSON, so that field shows its not-selected value in orange.
        FormView view = open(job("J84", "job84", "1", "bas"), job("J85", "job85", "0", "bas"));
        tickUntil(view, v -> "tabActiveDetectTask".equals(step(v)));
        assertEquals("job84", text(view, "jobnumber"));
        assertEquals("启用", text(view, "jobstatus"));
        assertEquals("正常", text(view, "appstatus"));
        assertEquals("支持", text(view, "reschedule"));
        assertEquals("总部", text(view, "runorg"));
        assertEquals("未选择", text(view, "runuser"));
        assertEquals("#FFA940", view.controlMetadata.get("runuser").get("fc"));
        assertEquals(String.join("\n",
                "jobnumberflex1: [kdfont kdfont-shuaxin2] 所属调度作业 job85",
                "jobstatusflex1: 所属作业状态(#999999) 禁用(#fb2323)",
                "appstatusflex1: 所属应用状态(#999999) 正常(#26b175)",
                "rescheduleflex1: 支持重新调度配置(#999999) 支持(#26b175)",
                "runorderflex1: 当前执行顺序(#999999) 串行(#26b175)",
                "runlangflex1: 执行语言环境(#999999) 中文(#26b175)",
                "runorgflex1: 执行组织(#999999) 总部(#26b175)",
                "runuserflex1: 执行用户(#999999) 未选择(#FFA940)"), rows(view, "jobcheckflex"));
    }

    @Test
    void probeTasksOnlyForEnabledJobsOfNormalApps() {
        // Only J86 is both enabled and of app bas. J87 is disabled and J88's app ar does not count
        // as normal, so only J86 should get a task row.
        FormView view = open(job("J86", "job86", "1", "bas"), job("J87", "job87", "0", "bas"), job("J88", "job88", "1", "ar"));
        tickUntil(view, v -> "taskDetectFirstResult".equals(step(v)));
        List<String> types = DB.query(DBRoute.basedata, "SELECT fjobid, fjobtype, fstatus FROM t_sch_task WHERE fjobid IN ('J86','J87','J88')", rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
            }
            return l;
        });
        assertEquals(1, types.size());
        // The row's type is DETECT; the status after it varies, so only the prefix is checked.
        assertTrue(types.get(0).startsWith("J86 DETECT "), types.get(0));
        String tasks = view.getPageCache().get("detectTasks");
        // detectTasks still lists all three jobs. J86 carries a numeric taskId and the other two
        // an empty one.
        assertTrue(tasks.matches(".*\"jobnumber\":\"job86\".*\"taskId\":\"\\d+\".*"), tasks);
        // Splitting on the empty-taskId marker gives one more piece than there are markers, hence
        // minus one: two skipped jobs leave three pieces.
        assertEquals(2, tasks.split("\"taskId\":\"\"").length - 1, tasks);
    }

    @Test
    void probeTraceWaitsWhileBlankAndShowsEachStepInItsOwnTick() {
        FormView view = open(job("J89", "job89", "1", "bas"), job("J90", "job90", "1", "bas"));
        tickUntil(view, v -> "taskDetectFirstResult".equals(step(v)));
        String taskId = DB.query(DBRoute.basedata, "SELECT fid FROM t_sch_task WHERE fjobid = 'J89'", rs -> rs.next() ? rs.getString(1) : null);
        String taskId2 = DB.query(DBRoute.basedata, "SELECT fid FROM t_sch_task WHERE fjobid = 'J90'", rs -> rs.next() ? rs.getString(1) : null);
        // Removing these rows leaves both tasks' completeTask value and J89's executeTask value
        // blank, so the trace has to wait on them.
        Database.execute("DELETE FROM t_sch_detecttask WHERE ftaskid IN (?, ?) AND fkey = 'completeTask'", List.of(taskId, taskId2));
        Database.execute("DELETE FROM t_sch_detecttask WHERE ftaskid = ? AND fkey = 'executeTask'", List.of(taskId));
        tickUntil(view, v -> "receiveTaskExe".equals(v.getPageCache().get("taskDetectStep")));
        assertEquals("job89", text(view, "taskdetectjobnumber"));
        assertEquals(null, text(view, "instanceid"));
        // The trace shows one step per tick. The instance label fills only on the tick after the
        // step reaches receiveTaskExe, and the ip label stays empty until the following tick.
        view.<ProgressBar>getControl("progressbarap").tick();
        assertEquals("127.0.0.1-executor", text(view, "instanceid"));
        assertEquals(null, text(view, "instanceip"));
        assertEquals("receiveTaskExeIp", view.getPageCache().get("taskDetectStep"));
        tickUntil(view, v -> "taskExecuteTask".equals(v.getPageCache().get("taskDetectStep")));
        // Three extra ticks with no executeTask row leave the step at taskExecuteTask and its time
        // empty: a blank value holds the trace in place.
        for (int i = 0; i < 3; i++) {
            view.<ProgressBar>getControl("progressbarap").tick();
        }
        assertEquals("taskExecuteTask", view.getPageCache().get("taskDetectStep"));
        assertEquals(null, text(view, "executetasktime"));
        // Once the row exists, the next tick reads it and moves on.
        Database.execute("INSERT INTO t_sch_detecttask (ftenantid, faccountid, ftaskid, fkey, fvalue) VALUES ('cosmic', '1001', ?, 'executeTask', '2026-12-10 10:00:00')", List.of(taskId));
        // Both tasks wait on completeTask in the same way, and the bar keeps running while either
        // is blank. One tick after each insert lets the trace continue.
        for (String id : new String[] { taskId, taskId2 }) {
            tickUntil(view, v -> "taskCompleteTask".equals(v.getPageCache().get("taskDetectStep")));
            for (int i = 0; i < 3; i++) {
                view.<ProgressBar>getControl("progressbarap").tick();
            }
            assertEquals("taskCompleteTask", view.getPageCache().get("taskDetectStep"));
            assertTrue(running(view));
            Database.execute("INSERT INTO t_sch_detecttask (ftenantid, faccountid, ftaskid, fkey, fvalue) VALUES ('cosmic', '1001', ?, 'completeTask', '2026-12-10 10:00:01')", List.of(id));
            view.<ProgressBar>getControl("progressbarap").tick();
        }
        tickUntil(view, v -> !running(v));
        assertEquals("2026-12-10 10:00:00", text(view, "executetasktime"));
        assertEquals("2026-12-10 10:00:01", text(view, "completetasktime"));
        // The second job's trace goes into rows with index 1, while the first job's values stay in
        // the fixed labels.
        String rows = rows(view, "taskdetectflex");
        assertTrue(rows.startsWith("taskjobnumberflex1: [kdfont kdfont-shuaxin2] 所属调度作业 job90\nallowfireflex1: 允许触发调度任务(#999999) "), rows);
        assertTrue(rows.contains("\nreceivetaskexeflex1: 执行机实例(#999999) 127.0.0.1-executor(#26b175)\nreceivetaskexeipflex1: 执行机ip(#999999) 127.0.0.1(#26b175)\n"), rows);
        assertTrue(rows.contains("\ncompletetaskflex1: 完成调度任务(#999999) 2026-12-10 10:00:01(#26b175)"), rows);
    }

    @Test
    void appStatesAndTheirRedRows() {
        // J91's app fi_prod is asserted as disabled, which stops detection for the first job.
        // Among the other jobs, the null app reads as not bound, ar as not deployed, and bas as
        // normal. J94, however, is itself disabled.
        FormView view = open(job("J91", "job91", "1", "fi_prod"), job("J92", "job92", "1", null), job("J93", "job93", "1", "ar"), job("J94", "job94", "0", "bas"));
        tickUntil(view, v -> !running(v));
        assertEquals("已禁用", text(view, "appstatus"));
        assertEquals("#FFA940", view.controlMetadata.get("appstatus").get("fc"));
        String jobRows = rows(view, "jobcheckflex");
        assertTrue(jobRows.contains("appstatusflex1: 所属应用状态(#999999) 执行程序未绑定所属应用(#FFA940)"), jobRows);
        assertTrue(jobRows.contains("appstatusflex2: 所属应用状态(#999999) 未部署(#FFA940)"), jobRows);
        assertTrue(jobRows.contains("appstatusflex3: 所属应用状态(#999999) 正常(#26b175)"), jobRows);
        assertEquals("执行程序所属应用已禁用，任务检测终止。", text(view, "apperrorlab"));
        assertTrue(view.visible.get("apperrorflex"));
        // Each later job gets its job-number row plus exactly one red stop row giving the reason.
        assertEquals(String.join("\n",
                "taskjobnumberflex1: [kdfont kdfont-shuaxin2] 所属调度作业 job92",
                "apperrorflex1: 执行程序未配置所属应用，任务检测终止。(#fb2323)",
                "taskjobnumberflex2: [kdfont kdfont-shuaxin2] 所属调度作业 job93",
                "apperrorflex2: 执行程序所属应用未部署，任务检测终止。(#fb2323)",
                "taskjobnumberflex3: [kdfont kdfont-shuaxin2] 所属调度作业 job94",
                "disablejobflex3: 当前调度作业已禁用，任务检测终止。(#fb2323)"), rows(view, "taskdetectflex"));
        // Even when every job is stopped, the run still ends with the success message.
        assertEquals("[success] 检测成功。", view.shown.get(view.shown.size() - 1));
    }

    @Test
    void finishSucceedsOrStopsOnAnError() {
        // A single disabled job ends with the disabled-job panel shown and only the success
        // message.
        FormView view = open(job("J95", "job95", "0", "bas"));
        tickUntil(view, v -> !running(v));
        assertTrue(view.visible.get("disablejobflex"));
        assertEquals(List.of("[success] 检测成功。"), view.shown);

        // An entry holding only jobnumber makes the first-job stage fail. The form shows a single
        // error message, and the step stays at detectFirstJob.
        FormView bad = open("{\"jobnumber\":\"job96\"}");
        tickUntil(bad, v -> !running(v));
        assertEquals(List.of("[error] 校验异常，详情请联系管理员。"), bad.shown);
        assertEquals("detectFirstJob", step(bad));
    }
}
