/*
 * Exercises the error-job list and its re-execute operation against jobs, localized names, plans,
 * tasks and error rows seeded once for the class. Each test opens the list through an
 * execution-time range filter, then selects rows, invokes operations and answers confirmations on
 * the stub list view. It checks the messages shown and counts task rows in the database. Tests
 * share the seeded rows and the tasks they create, so a count such as the tasks of EJ1 depends on
 * what earlier steps of the same test dispatched.
 */
package kd.bos.schedule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.Task;
import kd.bos.stub.DataModel;
import kd.bos.stub.Database;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;

class ErrorJobListPluginTest {
    /** A job class that completes. */
    public static class DoneTask implements Task {
        @Override
        public void execute(RequestContext rc, Map<String, Object> params) {
        }
    }

    static void sql(String sql) {
        Database.execute(sql, new ArrayList<>());
    }

    @BeforeAll
    static void rows() {
        // EJ1 is enabled with a runnable class, EJ2 is disabled, and EJ3 is enabled but names a
        // class that is not present; EJ3 gets no localized name.
        sql("INSERT INTO t_sch_job (fid, fnumber, fenable, fclassname) VALUES ('EJ1', 'job_ok', '1', '" + DoneTask.class.getName() + "'),"
                + " ('EJ2', 'job_off', '0', 'x.Y'), ('EJ3', 'job_bad', '1', 'no.such.Task')");
        sql("INSERT INTO t_sch_job_l (fpkid, fid, flocaleid, fname) VALUES ('EJ1z', 'EJ1', 'zh_CN', '好作业'), ('EJ2z', 'EJ2', 'zh_CN', '停用作业')");
        sql("INSERT INTO t_sch_schedule (fid, fnumber) VALUES ('ES1', 'plan_a'), ('ES2', 'plan_b')");
        sql("INSERT INTO t_sch_schedule_l (fpkid, fid, flocaleid, fname) VALUES ('ES1z', 'ES1', 'zh_CN', '计划甲'), ('ES2z', 'ES2', 'zh_CN', '计划乙')");
        sql("INSERT INTO t_sch_task (fid, fnumber, fjobid, fscheduleid, fstatus) VALUES (501, 'T501', 'EJ1', 'ES1', 'FAILED'), (502, 'T502', 'EJ2', 'ES2', 'FAILED')");
        sql("INSERT INTO t_sch_errorjob (ftaskid, fjobid, fexecutetime, ferrorreason, frunat) VALUES (501, 'EJ1', '2025-03-01 10:00:00', 'boom', 'node-a'),"
                + " (502, 'EJ2', '2025-03-02 11:00:00', 'late', 'node-b')");
    }

    /**
     * Opens the list with execution times between from and to, both ends inclusive; the listing
     * test shows that a range wider than three months is refused.
     */
    static ListView list(String from, String to) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("sch_errorjob");
        p.getListFilterParameter().getQFilters().add(new QFilter("fexecutetime", ">=", DataModel.parseDate(from))
                .and(new QFilter("fexecutetime", "<=", DataModel.parseDate(to))));
        return FormRuntime.openList(p, null);
    }

    /**
     * Counts the task rows of a job. Each dispatch adds a row, so a change in the count shows
     * whether the job was run.
     */
    static int tasksOf(String jobId) {
        return DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM t_sch_task WHERE fjobid = ?", new Object[] { jobId }, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void listingJoinsTaskJobAndPlanAndChecksTheRange() {
        ListView view = list("2025-02-01 00:00:00", "2025-03-31 00:00:00");
        // Both seeded rows fall inside the range; row 0 is task 502, the later of the two
        // executions.
        assertEquals(2, view.count());
        assertEquals("502", view.rows().get(0).getString("ftaskid"));
        assertEquals("job_off", view.rows().get(0).getDynamicObject("fjobid").getString("number"));
        assertEquals("计划乙", view.rows().get(0).getString("planname"));
        assertEquals("node-b", view.rows().get(0).getString("frunat"));
        assertEquals("日志详情", view.rows().get(1).getString("operation"));

        // This range spans more than three months, so an error is shown and no rows load.
        ListView wide = list("2025-01-01 00:00:00", "2025-04-05 00:00:00");
        assertEquals("[error] 异常日志时间查询范围不能超过3个月。", wide.shown.get(0));
        assertEquals(0, wide.rows().size());
    }

    @Test
    void reExecuteAsksThenDispatchesEnabledJobsAndReportsDisabledOnes() {
        ListView view = list("2025-02-01 00:00:00", "2025-03-31 00:00:00");
        // Row 1 is task 501 of the enabled job EJ1.
        view.select(1);
        view.invokeOperation("jobexecute");
        assertEquals("[confirm] 是否重新执行该作业？ (YesNo)", view.shown.get(0));
        // Answering No dispatches nothing, so EJ1 keeps only its seeded task.
        view.answer(MessageBoxResult.No);
        assertEquals(1, tasksOf("EJ1"));

        view.invokeOperation("jobexecute");
        view.answer(MessageBoxResult.Yes);
        assertEquals(2, tasksOf("EJ1"));
        assertEquals("[message] 调度作业已执行，请稍后查询运行日志列表。", view.shown.get(view.shown.size() - 1));
        assertEquals("COMPLETED", DB.query(DBRoute.basedata, "SELECT fstatus FROM t_sch_task WHERE fjobid = 'EJ1' AND fid <> 501", rs -> rs.next() ? rs.getString(1) : null));

        // Both rows together include EJ2, which is disabled; it is reported in the tip form's
        // errMsg instead of being dispatched, so its count stays at one.
        view.select(0, 1);
        view.invokeOperation("jobexecute");
        view.answer(MessageBoxResult.Yes);
        assertEquals("sch_scheduletip_details", view.child.getFormShowParameter().getFormId());
        assertEquals("停用作业调度作业,未启用。\r\n", view.child.getFormShowParameter().getCustomParam("errMsg"));
        assertEquals(1, tasksOf("EJ2"));
    }

    @Test
    void moreThanTwentyRowsAreRefusedAndAFailingJobLeavesAnErrorRow() {
        List<String> values = new ArrayList<>();
        // Twenty-one error rows for EJ3, one more than the twenty-row limit on batch re-execution.
        for (int i = 0; i < 21; i++) {
            values.add("(" + (600 + i) + ", 'EJ3', '2024-06-01 10:00:00', 'old', 'n')");
        }
        // Only task 600 gets a task row; the other twenty error rows point at task ids with no
        // task.
        sql("INSERT INTO t_sch_task (fid, fjobid, fscheduleid) VALUES (600, 'EJ3', 'ES1')");
        sql("INSERT INTO t_sch_errorjob (ftaskid, fjobid, fexecutetime, ferrorreason, frunat) VALUES " + String.join(",", values));
        ListView view = list("2024-05-01 00:00:00", "2024-07-01 00:00:00");
        assertEquals(21, view.count());
        // The 21 ids run from 600 to 620; sorted descending with ten per page, page 2 holds 610
        // down to 601 and page 3 holds only 600.
        view.sort = "id desc";
        view.pageSize = 10;
        view.page = 2;
        view.refresh();
        assertEquals("610 601", view.rows().get(0).getString("ftaskid") + " " + view.rows().get(9).getString("ftaskid"));
        view.page = 3;
        view.refresh();
        assertEquals(1, view.rows().size());
        view.page = 1;
        view.pageSize = 50;
        view.refresh();
        view.select(java.util.stream.IntStream.range(0, 21).toArray());
        // Selecting all 21 rows exceeds the limit, so the operation fails before any confirmation
        // is asked.
        assertTrue(!view.invokeOperation("jobexecute").isSuccess());
        assertEquals("[tip] 批量重新执行最多选择20条数据。", view.shown.get(0));
        assertNull(view.pendingConfirm);

        view.select(20); // task 600, the one with a t_sch_task row
        view.invokeOperation("jobexecute");
        view.answer(MessageBoxResult.Yes);
        // The dispatched EJ3 task ends FAILED, and its new error row's reason names the missing
        // class.
        String reason = DB.query(DBRoute.basedata, "SELECT e.ferrorreason FROM t_sch_errorjob e JOIN t_sch_task t ON t.fid = e.ftaskid"
                + " WHERE t.fjobid = 'EJ3' AND t.fstatus = 'FAILED'", rs -> rs.next() ? rs.getString(1) : null);
        assertTrue(reason.contains("no.such.Task"), reason);
    }

    @Test
    void detailsLinkOpensTheDetailsFormOnTheRow() {
        ListView view = list("2025-02-01 00:00:00", "2025-03-31 00:00:00");
        // Clicking row 1's operation cell opens the details form for task 501, passed as a Long.
        // Its fields come from that task's job and plan rows.
        view.hyperLinkClick(1, "operation");
        FormView details = view.child;
        assertEquals("sch_errorjob_details", details.getFormShowParameter().getFormId());
        assertEquals(501L, details.getFormShowParameter().<Long>getCustomParam("taskId"));
        assertEquals("job_ok", details.getModel().getValue("jobnumber"));
        assertEquals("好作业", details.getModel().getValue("jobid"));
        assertEquals("计划甲", details.getModel().getValue("scheduleid"));
        assertEquals("boom", details.getModel().getValue("errorreason"));
    }
}
