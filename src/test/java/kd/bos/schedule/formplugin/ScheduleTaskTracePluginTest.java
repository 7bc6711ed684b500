/*
 * Drives the task-trace form end to end. Job and schedule-plan rows are inserted once for the
 * whole class. run dispatches a job under a plan and returns the new task id, and open or query
 * shows a trace either from a taskId parameter or through the query button. value reads header
 * fields and steps reads the trace texts in entry order. The rows and every dispatched task stay
 * for the whole class, so each test dispatches its own tasks and relies on the newest one under a
 * plan or job being the one returned.
 */
package kd.bos.schedule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.executor.JobClient;
import kd.bos.stub.Database;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;

class ScheduleTaskTracePluginTest {
    /**
     * DONE is the expected last step and analysis result when TJ1, whose class is loadable, runs;
     * FAILED is expected for TJ2, whose class name cannot be loaded.
     */
    static final String DONE = "任务执行完成。";
    static final String FAILED = "任务执行失败，原因见异常日志。";

    /**
     * The parameter list is always empty, so callers write every value straight into the SQL text.
     */
    static void sql(String sql) {
        Database.execute(sql, new ArrayList<>());
    }

    @BeforeAll
    static void rows() {
        // TJ1 has frunmode '0' and TJ2 '1'; the broadcast test expects TJ2's trace to carry three
        // server-side steps that TJ1's four-step trace lacks. TS3 is used only by the deleted-task
        // test, so no other test adds tasks under it.
        sql("INSERT INTO t_sch_job (fid, fnumber, fappid, fclassname, frunmode) VALUES ('TJ1', 'job_trace', 'gl', 'kd.bos.stub.SampleTask', '0'),"
                + " ('TJ2', 'job_bcast', 'gl', 'no.such.Task', '1')");
        sql("INSERT INTO t_sch_schedule (fid, fnumber, fplan) VALUES ('TS1', 'plan_trace', '0 0 1 * * ?'), ('TS2', 'plan_bcast', '0 0/5 * * * ?'),"
                + " ('TS3', 'plan_gone', '0 0 2 * * ?')");
    }

    /** The scheduler stand-in runs the job for the plan; gives the task id. */
    static String run(String jobId, String scheduleId) {
        JobInfo job = new DbJobDao().get(jobId);
        // Attaching the plan id before dispatch links the new task to that plan, which is what a
        // scheduleQuery on the plan later finds.
        job.setScheduleId(scheduleId);
        return JobClient.dispatch(job);
    }

    static FormView open(String taskId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sch_tasktrace");
        p.setCustomParam("taskId", taskId);
        return FormRuntime.open(p, null);
    }

    static FormView query(FormView view, String mode, String field, String id) {
        // Messages from earlier queries are cleared, so shown.get(0) is the first message of this
        // query.
        view.shown.clear();
        // The mode is set before the id because changing querycondition empties the other modes'
        // id fields (the second test sees taskid become ""), so an id set first could be wiped.
        view.getModel().setValue("querycondition", mode);
        view.getModel().setValue(field, id);
        ((Control) view.getControl("query")).click();
        return view;
    }

    static List<String> steps(FormView view) {
        List<String> steps = new ArrayList<>();
        // The rows are read in entry order, so list equality checks step order as well as step
        // text.
        for (DynamicObject row : view.getModel().getEntryEntity("traceentry")) {
            steps.add(row.getString("tasktrace"));
        }
        return steps;
    }

    static Object value(FormView view, String key) {
        return view.getModel().getValue(key);
    }

    @Test
    void taskIdParamShowsTheTaskTraceAtOnce() {
        String taskId = run("TJ1", "TS1");
        FormView view = open(taskId);
        // A taskId parameter fills the header and the trace without any message and without
        // pressing query.
        assertEquals(List.of(), view.shown);
        assertEquals(taskId, value(view, "taskidinfo"));
        assertEquals("plan_trace", value(view, "schnumberinfo"));
        assertEquals("TS1", value(view, "schidinfo"));
        assertEquals("job_trace", value(view, "jobnumberinfo"));
        assertEquals("TJ1", value(view, "jobidinfo"));
        assertEquals("127.0.0.1-executor", value(view, "instanceidinfo"));
        // Only non-emptiness is checked because the trace id differs on every run.
        assertTrue(!String.valueOf(value(view, "traceidinfo")).isEmpty());
        assertEquals("gl", value(view, "appidinfo"));
        assertEquals("0 0 1 * * ?", value(view, "croninfo"));
        assertEquals(DONE, value(view, "analyzeresult"));
        assertEquals(List.of("调度服务端分配任务成功", "执行端收到任务", "执行端开始执行任务", DONE), steps(view));
        // Row 3 is the last step; its time text must match time1 rendered by FormView.text.
        DynamicObject row = view.getModel().getEntryEntity("traceentry").get(3);
        assertEquals(row.getString("time"), FormView.text(row.get("time1")));
    }

    @Test
    void queryModesShowTheirIdAndTraceTheLatestTask() {
        FormView view = open(null);
        // In the default task mode the job and schedule id fields carry vi 0. Switching to
        // scheduleQuery raises schid to 63, drops taskid to 0 and empties the taskid typed before.
        assertEquals(0, view.controlMetadata.get("jobid").get("vi"));
        assertEquals(0, view.controlMetadata.get("schid").get("vi"));
        view.getModel().setValue("taskid", "123");
        view.getModel().setValue("querycondition", "scheduleQuery");
        assertEquals(63, view.controlMetadata.get("schid").get("vi"));
        assertEquals(0, view.controlMetadata.get("taskid").get("vi"));
        assertEquals("", value(view, "taskid"));

        run("TJ1", "TS1");
        // Two tasks now sit under TS1; scheduleQuery must return the later TJ2 task, as the job
        // number job_bcast confirms.
        String latest = run("TJ2", "TS1");
        assertEquals(latest, value(query(view, "scheduleQuery", "schid", "TS1"), "taskidinfo"));
        assertEquals("job_bcast", value(view, "jobnumberinfo"));
        // A third TJ1 task; jobQuery must pick this newest TJ1 task, and switching to jobQuery
        // empties schid.
        String ofJob = run("TJ1", "TS1");
        query(view, "jobQuery", "jobid", "TJ1");
        assertEquals("", value(view, "schid"));
        assertEquals(63, view.controlMetadata.get("jobid").get("vi"));
        assertEquals(ofJob, value(view, "taskidinfo"));
        assertEquals(DONE, value(view, "analyzeresult"));
        // taskQuery with an explicit id still finds an older task of the plan.
        assertEquals(latest, value(query(view, "taskQuery", "taskid", latest), "taskidinfo"));
    }

    @Test
    void broadcastJobMergesTheServerTraceBeforeTheExecutors() {
        String taskId = run("TJ2", "TS2");
        FormView view = open(taskId);
        List<String> steps = steps(view);
        assertEquals(6, steps.size(), steps.toString());
        // The first step embeds the time from its own row, so the expected text is built from that
        // row's time column.
        String fired = view.getModel().getEntryEntity("traceentry").get(0).getString("time");
        // The three server-side steps come before the executor steps, and the trace ends with
        // FAILED because TJ2's class cannot be loaded.
        assertEquals(List.of("调度服务端生成执行时间：" + fired, "调度服务端开始分配任务", "调度服务端分配任务成功", "执行端收到任务", "执行端开始执行任务", FAILED), steps);
        assertEquals(FAILED, value(view, "analyzeresult"));
        assertEquals(taskId, value(view, "taskidinfo"));
        // TS2 has only this one task, so scheduleQuery yields the same task id and identical
        // steps.
        query(view, "scheduleQuery", "schid", "TS2");
        assertEquals(steps, steps(view));
        assertEquals(taskId, value(view, "taskidinfo"));
    }

    @Test
    void mistakesGiveTheirMessages() {
        FormView view = open(null);
        // A single blank space is rejected like an empty id.
        assertEquals("[error] 请输入任务Id。", query(view, "taskQuery", "taskid", " ").shown.get(0));
        assertEquals("[error] 请输入调度计划Id。", query(view, "scheduleQuery", "schid", "").shown.get(0));
        assertEquals("[error] 请输入调度作业Id。", query(view, "jobQuery", "jobid", "").shown.get(0));
        // Id 42 has no trace rows, which gives the trace-not-found message.
        assertEquals(List.of("[error] 未查询到任务轨迹，任务轨迹可能已经清除或者任务轨迹还没有生成。"), query(view, "taskQuery", "taskid", "42").shown);

        String taskId = run("TJ1", "TS3");
        // Only the task row is removed. scheduleQuery then stops at the task lookup, shows the
        // task-not-found message and leaves the header and the entries empty. A taskQuery on the
        // same id reports the trace-not-found message instead.
        sql("DELETE FROM t_sch_task WHERE fid = " + taskId);
        assertEquals(List.of("[error] 未查询到运行任务，运行任务可能已经清除。"), query(view, "scheduleQuery", "schid", "TS3").shown);
        assertEquals("", value(view, "taskidinfo"));
        assertEquals(List.of(), steps(view));
        assertEquals(List.of("[error] 未查询到任务轨迹，任务轨迹可能已经清除或者任务轨迹还没有生成。"), query(view, "taskQuery", "taskid", taskId).shown);
    }

    @Test
    void recordLinesBecomeRowsAndOddLinesAreSkipped() {
        String taskId = run("TJ1", "TS1");
        // The record becomes five CRLF-separated lines of the form time#code with optional extra
        // fields. Only three rows result: the line without '#' and the E03 line with two extra
        // fields are skipped. The S01 line appends its third field to its step text, and the X9
        // line, like fstatus X9, gives the unknown-status text.
        sql("UPDATE t_sch_tasktrace SET fstatus = 'X9', ftaskrecord = STRINGDECODE('2026-12-01 10:00:00#E01\\r\\n2026-12-01 10:00:01#S01#2026-12-01 10:00:00\\r\\n"
                + "no step here\\r\\n2026-12-01 10:00:02#E03#a#b\\r\\n2026-12-01 10:00:03#X9') WHERE ftaskid = '" + taskId + "'");
        FormView view = open(taskId);
        assertEquals(List.of("执行端收到任务", "调度服务端生成执行时间：2026-12-01 10:00:00", "未知的任务轨迹状态。"), steps(view));
        // The unknown-status row keeps the time of its own line, 10:00:03.
        assertEquals("2026-12-01 10:00:03", FormView.text(view.getModel().getEntryEntity("traceentry").get(2).get("time1")));
        assertEquals("未知的任务轨迹状态。", value(view, "analyzeresult"));
    }
}
