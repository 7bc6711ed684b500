/*
 * Runs the schedule notification callbacks end to end against the stub database. A one-time setup
 * inserts three jobs, and each test adds its own plan rows under ids that no other test uses. It
 * then runs the plan through the sch_schedule form and reads back t_sch_task and the sent rows in
 * t_stub_message. Every statement is built by splicing ids and content in as SQL literals. Shared
 * rows that a test changes (cloud status, job principal, job messages) are put back in a finally
 * block, so later tests see the setup as inserted.
 */
package kd.bos.schedule.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobNotifyEvent;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ScheduleMsgInfo;
import kd.bos.schedule.aspect.ScheduleNextMonitorAspect;
import kd.bos.schedule.dao.dbImpl.DbJobOperation;
import kd.bos.stub.Database;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;
import kd.bos.stub.SampleTask;

/** The scheduler's callbacks, as the dispatch of a plan's jobs from the sch_schedule form runs them. */
class JobProcessorNotifyTest {
    static void sql(String sql) {
        // Runs the statement with no bind parameters, since every value is already spliced into
        // the text.
        Database.execute(sql, new ArrayList<>());
    }

    static List<String> rows(String sql) {
        // Keeps only the first column of each row, as a string and in query order, so callers
        // concatenate what they compare into one column.
        return DB.query(DBRoute.basedata, sql, new Object[0], rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }

    /**
     * Runs once for the class, so all tests share these jobs: NJ1 in app bas and NJ2 in app gl,
     * both with run mode 0, and NJ3 in bas with run mode 2 and sharding parameters for two keys, a
     * and b.
     */
    @BeforeAll
    static void jobs() {
        String task = SampleTask.class.getName();
        sql("INSERT INTO t_sch_job (fid, fnumber, fclassname, fappid, fenable, frunmode, fparams) VALUES"
                + " ('NJ1', 'nj_bas', '" + task + "', 'bas', '1', '0', NULL), ('NJ2', 'nj_gl', '" + task + "', 'gl', '1', '0', NULL),"
                + " ('NJ3', 'nj_shard', '" + task + "', 'bas', '1', '2', '{\"SHAREPARAMS\":\"[{\\\"key\\\":\\\"a\\\"},{\\\"key\\\":\\\"b\\\"}]\"}')");
        // These zh_CN names are what a {name} placeholder in a job message resolves to, as the
        // notification test checks for NJ1.
        sql("INSERT INTO t_sch_job_l (fpkid, fid, flocaleid, fname) VALUES ('NJ1z', 'NJ1', 'zh_CN', '基础作业'), ('NJ2z', 'NJ2', 'zh_CN', '总账作业'),"
                + " ('NJ3z', 'NJ3', 'zh_CN', '分片作业')");
    }

    /** An enabled plan on those jobs, with its principal (user 1). */
    static void plan(String id, String... jobs) {
        // The plan number is the lower-cased id (NP1 gives np1), which is what {number} becomes
        // and what messages() searches for; the start time is what {starttime} gives, and
        // principal user 1 comes first among receivers.
        sql("INSERT INTO t_sch_schedule (fid, fnumber, fstarttime, fendtime, fstatus, fplan, frepeatmode, fcyclenum, fschprincipal) VALUES ('"
                + id + "', '" + id.toLowerCase() + "', '2030-01-01 08:00:00', '2031-01-01 00:00:00', '1', '0 0 8 * * ?', 'd', 1, '1')");
        for (int i = 0; i < jobs.length; i++) {
            // Each job becomes one entry row, keyed by plan id plus index, with fseq counting from
            // 1 in the order given.
            sql("INSERT INTO t_sch_schedule_job (fentryid, fid, fseq, fjobnumber) VALUES ('" + id + i + "', '" + id + "', " + (i + 1) + ", '" + jobs[i] + "')");
        }
    }

    /** A notification row of the plan (or job, table t_sch_job_msg) with receivers. */
    static void notifyRow(String table, String owner, String row, String types, String content, String... receivers) {
        // Channels are always email,sms and the row is seq 1; receivers go to the table of the
        // same name with an r suffix, keyed by row id plus receiver id.
        sql("INSERT INTO " + table + " (fentryid, fid, fseq, fmsgtype, fsnotifytype, fsmsgcontent) VALUES ('" + row + "', '" + owner + "', 1, '"
                + types + "', 'email,sms', '" + content + "')");
        for (String r : receivers) {
            sql("INSERT INTO " + table + "r (fpkid, fid, fbasedataid) VALUES ('" + row + r + "', '" + row + "', '" + r + "')");
        }
    }

    /** Opens the saved plan and executes its jobs (answering Yes). */
    static void execute(String id) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sch_schedule");
        p.setPkId(id);
        FormView v = FormRuntime.open(p, null);
        v.invokeOperation("doexecute");
        v.answer(MessageBoxResult.Yes);
    }

    static List<String> messages(String like) {
        // Each sent message as one line of the form content -> receivers by channels [tag],
        // ordered by fid; the filter text matches anywhere in the content.
        return rows("SELECT fcontent || ' -> ' || freceivers || ' by ' || fchannels || ' [' || ftag || ']' FROM t_stub_message WHERE fcontent LIKE '%"
                + like + "%' ORDER BY fid");
    }

    @Test
    void jobsOfDisabledAppsAndCloudsAreSkipped() {
        // Before any change, an app of an already disabled cloud (fi_prod) is in the set while gl
        // is not.
        Set<String> apps = new ScheduleNextMonitorAspect().getDisabledAppNum();
        assertTrue(apps.contains("fi_prod") && !apps.contains("gl"), apps.toString());
        plan("NS1", "NJ1", "NJ2");
        // Disabling the C_FI cloud must add its apps, gl and ar, while bas stays enabled.
        sql("UPDATE t_meta_bizcloud SET fenable = '0' WHERE fid = 'C_FI'");
        try {
            // Cleared so the next call computes the set again from the changed cloud row instead
            // of reusing a value kept for this thread.
            ThreadCache.clear();
            apps = new ScheduleNextMonitorAspect().getDisabledAppNum();
            assertTrue(apps.containsAll(List.of("gl", "ar", "fi_prod")) && !apps.contains("bas"), apps.toString());
            execute("NS1");
        } finally {
            // Re-enables the cloud even when an assertion fails, because the cloud row is shared
            // with every later test.
            sql("UPDATE t_meta_bizcloud SET fenable = '1' WHERE fid = 'C_FI'");
        }
        // NJ1 (bas) completes while NJ2 (gl, now disabled) still gets a task, with status SKIP.
        assertEquals(List.of("NJ1 COMPLETED", "NJ2 SKIP"), rows("SELECT fjobid || ' ' || fstatus FROM t_sch_task WHERE fscheduleid = 'NS1' ORDER BY fjobid"));
        ThreadCache.clear();
        // After restoring and clearing again, gl must drop out, so the set follows the table.
        assertFalse(new ScheduleNextMonitorAspect().getDisabledAppNum().contains("gl"));
    }

    @Test
    void notificationRowsSendByStatusWithTheirPlaceholders() {
        plan("NP1", "NJ1");
        // {x} is not a known placeholder and must stay in the text as written.
        notifyRow("t_sch_schedule_msg", "NP1", "NP1m", "COMPLETED,FAILED,", "{msgtype}: {number} {job_number} {starttime} {schprincipal} {x}", "2", "3");
        plan("NP2", "NJ1");
        // NP2 only notifies on FAILED, so its successful run must send nothing.
        notifyRow("t_sch_schedule_msg", "NP2", "NP2m", "FAILED,", "{msgtype}: {number}", "2");
        plan("NP3", "NJ1");
        // NP3 has no notification row and uses the plan's own columns instead: the success flag,
        // one channel, a template and receiver 3.
        sql("UPDATE t_sch_schedule SET fssuccessnotify = '1', fsnotifytype = 'email', fmsgcontent = '旧{msgtype}: {number} {name}', fmsgreceiver = '3' WHERE fid = 'NP3'");
        // A job-level row on NJ1 with no receivers; the job principal set next (user 2) becomes
        // its only receiver.
        notifyRow("t_sch_job_msg", "NJ1", "NJ1m", "COMPLETED,", "job {msgtype}: {number} {runmode} {name}");
        sql("UPDATE t_sch_job SET fjobprincipal = '2' WHERE fid = 'NJ1'");
        try {
            execute("NP1");
            execute("NP2");
            execute("NP3");
        } finally {
            // NJ1 is used by other tests, so its message row and principal are removed even when a
            // run fails.
            sql("DELETE FROM t_sch_job_msg WHERE fid = 'NJ1'");
            sql("UPDATE t_sch_job SET fjobprincipal = NULL WHERE fid = 'NJ1'");
        }
        // For a completed run {msgtype} gives 成功, {number} np1, {job_number} nj_bas, {starttime}
        // the plan start and {schprincipal} the principal's name; principal 1 comes before the
        // row's receivers 2 and 3.
        assertEquals(List.of("成功: np1 nj_bas 2030-01-01 08:00:00 管理员 {x} -> 1,2,3 by email,sms [调度计划通知]"), messages("np1"));
        assertEquals(List.of(), messages("np2"));
        // {name} resolves to empty here, leaving two spaces before the arrow; the receivers are
        // the principal and then fmsgreceiver, over email only.
        assertEquals(List.of("旧成功: np3  -> 1,3 by email [调度计划通知]"), messages("旧"));
        // {runmode} gives 单机执行 for run mode 0 and {name} gives the job's zh_CN name; job messages
        // carry their own tag.
        assertEquals(List.of("job 成功: nj_bas 单机执行 基础作业 -> 2 by email,sms [调度作业通知]"), messages("job ").subList(0, 1));
        // NJ1 ran in all three plans, so its job row sent three times; only the first message,
        // NP1's with the lowest fid, is compared in full.
        assertEquals(3, messages("job ").size());
    }

    @Test
    void shardingJobSendsOnceWhenItsGroupIsDone() {
        plan("NG1", "NJ3");
        notifyRow("t_sch_schedule_msg", "NG1", "NG1m", "COMPLETED,", "{msgtype}: {number}", "2");
        // NJ3's two sharding keys produce two tasks in one group.
        execute("NG1");
        assertEquals(List.of("COMPLETED", "COMPLETED"), rows("SELECT fstatus FROM t_sch_task WHERE fscheduleid = 'NG1'"));
        assertEquals(1, rows("SELECT DISTINCT fgroupid FROM t_sch_task WHERE fscheduleid = 'NG1'").size());
        // Only one plan message is sent for the whole group, not one per shard.
        assertEquals(List.of("成功: ng1 -> 1,2 by email,sms [调度计划通知]"), messages("ng1"));
        // A second run forms a new group and sends again, so the once-only rule holds per group,
        // not per plan.
        execute("NG1");
        assertEquals(2, messages("ng1").size());
    }

    @Test
    void shardingJobSendsItsGroupsResultWhenTheLastShardCompletes() {
        plan("NG2", "NJ3");
        notifyRow("t_sch_schedule_msg", "NG2", "NG2m", "FAILED,", "{msgtype}: {number}", "2");
        long group = DbJobOperation.getGroupMax();
        // Two shard tasks of one group are inserted by hand, the first FAILED and the second
        // COMPLETED, so the group's result differs from the last shard's.
        sql("INSERT INTO t_sch_task (fid, fnumber, fjobid, fscheduleid, fstatus, fgroupid) VALUES"
                + " (8801, 'T8801', 'NJ3', 'NG2', 'FAILED', " + group + "), (8802, 'T8802', 'NJ3', 'NG2', 'COMPLETED', " + group + ")");
        // The notification for task 8802 of that group, in sharding route mode, is passed straight
        // to sendMessage with nothing actually run.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId("NJ3");
        jobInfo.setScheduleId("NG2");
        jobInfo.setTaskId("8802");
        jobInfo.setGroupId(group);
        jobInfo.setRouteMode(RouteMode.SHARDINGTASK);
        jobInfo.setExecuteTime(2);
        jobInfo.setScheduleMsgInfo(new ScheduleMsgInfo());
        MessageInfo message = new MessageInfo();
        message.setTaskId("8802");
        message.setJobInfo(jobInfo);
        new JobProcessorNotify().sendMessage(new JobNotifyEvent(message));
        // The row listens only for FAILED and the notifying task completed, yet 失败 is sent because
        // the group's failed shard decides the result; only receiver 2 appears here, not principal
        // 1.
        assertEquals(List.of("失败: ng2 -> 2 by email,sms [调度计划通知]"), messages("ng2"));
    }
}
