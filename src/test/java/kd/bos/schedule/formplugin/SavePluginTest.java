/*
 * Tests the schedule-plan form: building a cron expression from the repeat mode and its boxes,
 * reading a saved cron back into those boxes, and checking and saving a plan with its job entries.
 * It also covers the execute, detect, task-log and notification features. Jobs and one task
 * definition are seeded once for the class. Tests open new or saved plans through the stub
 * runtime, set model values, invoke operations and answer confirmations, then read the model,
 * control state and shown messages. Plans saved by a test are moved to fixed ids with saveAs so
 * they can be reopened by primary key.
 */
package kd.bos.schedule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.stub.Database;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.SampleTask;

class SavePluginTest {
    /**
     * Class name given to the seeded task definition and jobs, and to the business caller as a
     * valid task class.
     */
    static final String TASK = SampleTask.class.getName();

    static void sql(String sql) {
        Database.execute(sql, new ArrayList<>());
    }

    /**
     * Gives the first column of the first row as a string, or null when the query returns no rows.
     */
    static String one(String sql) {
        return DB.query(DBRoute.basedata, sql, new Object[0], rs -> rs.next() ? rs.getString(1) : null);
    }

    @BeforeAll
    static void jobs() {
        // The task definition SPD is marked reschedulable, which detection later reports as
        // supported.
        sql("INSERT INTO t_sch_taskdefine (fid, fnumber, fclassname, fappid, frescheduled) VALUES ('SPD', 'spd', '" + TASK + "', 'bas', '1')");
        // SPJ1 runs in simplified Chinese as user 2. SPJ2 runs in English with two shared
        // parameters in a list. SPJ3 is disabled. SPJ4 has no task definition and an unknown app
        // id. SPJ5 carries three shared parameters as an object.
        sql("INSERT INTO t_sch_job (fid, fnumber, ftaskclassname, fclassname, fappid, fenable, frunmode, frunbylang, frunbyuser, fparams) VALUES"
                + " ('SPJ1', 'sp_a', 'SPD', '" + TASK + "', 'bas', '1', '0', 'zh_CN', '2', NULL),"
                + " ('SPJ2', 'sp_b', 'SPD', '" + TASK + "', 'gl', '1', '2', 'en_US', NULL,"
                + " '{\"SHAREPARAMS\":\"[{\\\"key\\\":\\\"a\\\",\\\"value\\\":\\\"1\\\"},{\\\"key\\\":\\\"b\\\",\\\"value\\\":\\\"2\\\"}]\"}'),"
                + " ('SPJ3', 'sp_c', 'SPD', '" + TASK + "', 'bas', '0', '0', NULL, NULL, NULL),"
                + " ('SPJ4', 'sp_d', NULL, '" + TASK + "', 'nosuchapp', '1', '0', NULL, NULL, NULL),"
                + " ('SPJ5', 'sp_e', 'SPD', '" + TASK + "', 'bas', '1', '2', NULL, NULL,"
                + " '{\"SHAREPARAMS\":\"{\\\"s1\\\":\\\"v1\\\",\\\"s2\\\":\\\"v2\\\",\\\"s3\\\":\\\"v3\\\"}\"}')");
        sql("INSERT INTO t_sch_job_l (fpkid, fid, flocaleid, fname) VALUES ('SPJ1z', 'SPJ1', 'zh_CN', '作业甲'), ('SPJ2z', 'SPJ2', 'zh_CN', '作业乙'),"
                + " ('SPJ3z', 'SPJ3', 'zh_CN', '作业丙'), ('SPJ4z', 'SPJ4', 'zh_CN', '作业丁'), ('SPJ5z', 'SPJ5', 'zh_CN', '作业戊')");
    }

    /**
     * Arguments alternate key and value, so their count must be even.
     */
    static FormView open(Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sch_schedule");
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormRuntime.open(p, null);
    }

    /**
     * Opens an existing plan by primary key; tests use it to see what a save wrote.
     */
    static FormView edit(String pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sch_schedule");
        p.setPkId(pk);
        return FormRuntime.open(p, null);
    }

    /** A new plan starting 2030-01-01 08:00 (a Tuesday), ending a year later, with those jobs. */
    static FormView plan(String number, String... jobs) {
        FormView v = open();
        v.getModel().setValue("number", number);
        v.getModel().setValue("name", "计划" + number);
        v.getModel().setValue("starttime", "2030-01-01 08:00:00");
        v.getModel().setValue("endtime", "2031-01-01 08:00:00");
        // Each job number goes into a new entryentity row, in the order given.
        for (String job : jobs) {
            v.getModel().setValue("jobnumber", job, v.getModel().createNewEntryRow("entryentity"));
        }
        return v;
    }

    /**
     * The plan field holds the cron expression the form builds.
     */
    static Object plan(FormView v) {
        return v.getModel().getValue("plan");
    }

    /**
     * The last message shown, or null when none was shown.
     */
    static String last(FormView v) {
        return v.shown.isEmpty() ? null : v.shown.get(v.shown.size() - 1);
    }

    /** Saves and moves the saved plan to the pk given, so that a test can open it again. */
    static void saveAs(FormView v, String pk) {
        v.invokeOperation("save");
        Object id = v.getModel().getValue("id");
        // The plan, its localized names and its job entries all key on fid, so all three tables
        // must move; leaving one behind would break edit with the new pk.
        for (String t : new String[] { "t_sch_schedule", "t_sch_schedule_l", "t_sch_schedule_job" }) {
            sql("UPDATE " + t + " SET fid = '" + pk + "' WHERE fid = '" + id + "'");
        }
    }

    @Test
    void newPlanShowsHostStartAppAndTheCronOfNow() {
        // A new plan defaults to a daily repeat at the hour and minute of its start, described in
        // UTC with the next ten run times.
        FormView v = open("appId", "gl");
        assertEquals("gl", ((DynamicObject) v.getModel().getValue("app")).getString("number"));
        assertFalse(v.getModel().getValue("txthost").toString().isEmpty());
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime((java.util.Date) v.getModel().getValue("starttime"));
        // For a start at 14:37 this expects the cron 0 37 14 * * ?.
        assertEquals("0 " + c.get(java.util.Calendar.MINUTE) + " " + c.get(java.util.Calendar.HOUR_OF_DAY) + " * * ?", plan(v));
        String desc = (String) v.getModel().getValue("txtdesc");
        assertTrue(desc.startsWith("调度时间采用此时区：(UTC)协调世界时"), desc);
        assertTrue(desc.contains("每1天" + c.get(java.util.Calendar.HOUR_OF_DAY) + "时重复。"), desc);
        // Each listed run time starts a new line with the century digits, so splitting on a
        // newline followed by 20 counts the ten times.
        assertEquals(10, desc.split("\n20").length - 1);
    }

    @Test
    void eachRepeatModeBuildsItsCronFromItsBoxes() {
        FormView v = plan("SPR");
        // Weekly mode ticks the start's weekday: the Tuesday start gives day-of-week 3, where 1 is
        // Sunday, and the cycle box is limited to 3.
        v.getModel().setValue("repeatmode", "w");
        assertEquals("0 0 8 ? * 3", plan(v));
        assertEquals(Boolean.TRUE, v.visible.get("flexpweek"));
        assertEquals("{item={min=0, max=3}}", v.controlMetadata.get("cyclenum").toString());
        v.getModel().setValue("cksat", true);
        v.getModel().setValue("ckhour_10", true);
        // Adding Saturday (7) and the 10 o'clock box extends both lists, giving hours 8,10 and
        // days 3,7.
        assertEquals("0 0 8,10 ? * 3,7", plan(v));
        assertTrue(v.getModel().getValue("txtdesc").toString().contains("每1周的星期二,星期六8时,10时重复。\n最近10次的调度时间：\n2030-01-01 08:00:00\n2030-01-01 10:00:00"));
        v.getModel().setValue("cksat", false);
        v.getModel().setValue("cktues", false);
        v.getModel().setValue("ckhour_10", false);
        // With no weekday ticked, the weekly cron falls back to every day.
        assertEquals("0 0 8 * * ?", plan(v));
        assertTrue(v.getModel().getValue("txtdesc").toString().contains("每1周的每一天8时重复。"));

        v.getModel().setValue("repeatmode", "m");
        assertEquals("0 0 8 1 * ?", plan(v));
        v.getModel().setValue("ckfifteen", true);
        assertEquals("0 0 8 1,15 * ?", plan(v));
        v.getModel().setValue("cyclenum", 3);
        assertEquals("0 0 8 1,15 */3 ?", plan(v));
        v.getModel().setValue("cklastday", true);
        assertEquals("0 0 8 L */3 ?", plan(v));
        // Twenty exceeds the 12-month maximum, so an error is shown and the cycle is clamped to
        // 12.
        v.getModel().setValue("cyclenum", 20);
        assertEquals("[error] 周期为月，最多只能每12月重复。", last(v));
        assertEquals(12, v.getModel().getValue("cyclenum"));

        v.getModel().setValue("repeatmode", "y");
        // Switching to yearly resets the cycle to 1.
        assertEquals(1, v.getModel().getValue("cyclenum"));
        assertEquals("0 0 8 1 1 ?", plan(v));
        v.getModel().setValue("ckmar", true);
        assertEquals("0 0 8 1 1,3 ?", plan(v));

        v.getModel().setValue("repeatmode", "d");
        v.getModel().setValue("cyclenum", 2);
        assertEquals("0 0 8 */2 * ?", plan(v));
        // Minute mode with cycle 5 puts 0/5 in the minute field within hour 8; clearing the 8
        // o'clock box widens the hour field to *.
        v.getModel().setValue("repeatmode", "mi");
        v.getModel().setValue("cyclenum", 5);
        assertEquals("0 0/5 8 * * ?", plan(v));
        v.getModel().setValue("ckhour_08", false);
        assertEquals("0 0/5 * * * ?", plan(v));
        v.getModel().setValue("repeatmode", "h");
        // Hours are capped at 23, so a cycle of 30 becomes 0/23 after the error.
        v.getModel().setValue("cyclenum", 30);
        assertEquals("[error] 周期为小时，最多只能每23小时重复。", last(v));
        assertEquals("0 0 0/23 * * ?", plan(v));
        // Mode n runs once, so the cron pins the start's time, day, month and year.
        v.getModel().setValue("repeatmode", "n");
        assertEquals("0 0 8 1 1 ? 2030", plan(v));
        assertTrue(v.getModel().getValue("txtdesc").toString().endsWith("于2030-01-01 08:00:00执行一次。"));
        // Custom mode enables the plan field for a hand-written cron.
        v.getModel().setValue("repeatmode", "def");
        assertEquals(Boolean.TRUE, v.enabled.get("plan"));
    }

    @Test
    void customCronIsCheckedAndDescribed() {
        FormView v = plan("SPC");
        v.getModel().setValue("repeatmode", "def");
        // Only minute-level cycles are allowed, so a seconds step is refused and the description
        // is cleared.
        v.getModel().setValue("plan", "0/10 * * * * ?");
        assertEquals("[error] \"cron表达式\"的周期设置有误，只支持分钟级别的周期。", last(v));
        assertEquals("", v.getModel().getValue("txtdesc"));
        v.getModel().setValue("plan", "bad");
        assertEquals("[error] \"cron表达式\"设置错误，请修改。", last(v));
        // In Quartz notation 2#1 is the first Monday of each month, and the listed runs fall on
        // first Mondays.
        v.getModel().setValue("plan", "0 30 9 ? * 2#1");
        assertTrue(v.getModel().getValue("txtdesc").toString().contains("最近10次的调度时间：\n2030-01-07 09:30:00\n2030-02-04 09:30:00"));
    }

    @Test
    void nthWeekdayCombosTabAndMonthBoxes() {
        FormView v = plan("SPN");
        v.getModel().setValue("repeatmode", "m");
        ((Tab) v.getControl("tabap")).select("tabweekpage");
        assertEquals("w", v.getModel().getValue("combdorw"));
        assertEquals(Boolean.FALSE, v.getModel().getValue("ckone"));
        // Week number 2 with weekday 4 gives 4#2, the second Wednesday; L then gives 4L, the last
        // Wednesday.
        v.getModel().setValue("comnobyweek", "2");
        v.getModel().setValue("comweekbyweek", "4");
        assertEquals("0 0 8 ? * 4#2", plan(v));
        v.getModel().setValue("comnobyweek", "L");
        assertEquals("0 0 8 ? * 4L", plan(v));
        // With weekday value 9 the day field takes a W form: L gives LW, the last weekday of the
        // month, and 1 gives 1W, the weekday nearest the first.
        v.getModel().setValue("comweekbyweek", "9");
        assertEquals("0 0 8 LW * ?", plan(v));
        assertTrue(v.getModel().getValue("txtdesc").toString().contains("\n2030-02-28 08:00:00\n2030-03-29 08:00:00\n"));
        v.getModel().setValue("comnobyweek", "1");
        assertEquals("0 0 8 1W * ?", plan(v));
        assertTrue(v.getModel().getValue("txtdesc").toString().contains("\n2030-05-01 08:00:00\n2030-06-03 08:00:00\n"));
        v.getModel().setValue("comnobyweek", "L");
        // Value 8 together with L is refused with a tip, and the weekday combo is cleared.
        v.getModel().setValue("comweekbyweek", "8");
        assertEquals("[tip] 不支持设置最后一个自然日。", last(v));
        assertEquals("", v.getModel().getValue("comweekbyweek"));
        ((Tab) v.getControl("tabap")).select("tabdaypage");
        assertEquals("d", v.getModel().getValue("combdorw"));

        // Unticking January leaves no month ticked and hides the week-number combo. Ticking March
        // shows the weekday combo, and choosing both ticks ckbyweek.
        v.getModel().setValue("repeatmode", "y");
        v.getModel().setValue("ckjan", false);
        assertEquals(Boolean.FALSE, v.visible.get("comnobymonth"));
        v.getModel().setValue("ckmar", true);
        assertEquals(Boolean.TRUE, v.visible.get("comweekbymonth"));
        v.getModel().setValue("comnobymonth", "2");
        v.getModel().setValue("comweekbymonth", "9");
        assertEquals(Boolean.TRUE, v.getModel().getValue("ckbyweek"));
        assertEquals("0 0 8 ? 3 3#2", plan(v));
    }

    @Test
    void savedPlanOpensWithItsCronReadBack() {
        // SPO1 is weekly on Monday and Friday at 8 and 20; SPO2 is monthly on the last Friday at
        // 9.
        sql("INSERT INTO t_sch_schedule (fid, fnumber, fstarttime, fendtime, fstatus, fplan, frepeatmode, fcyclenum) VALUES"
                + " ('SPO1', 'sp_open_w', '2030-01-01 08:00:00', '2031-01-01 00:00:00', '0', '0 0 8,20 ? * 2,6', 'w', 1),"
                + " ('SPO2', 'sp_open_m', '2030-01-01 08:00:00', '2031-01-01 00:00:00', '0', '0 0 9 ? * 6L', 'm', 1)");
        // Opening parses the stored cron back, so each day-of-week and hour value ticks its box.
        FormView v = edit("SPO1");
        assertEquals("0 0 8,20 ? * 2,6", plan(v));
        for (String box : new String[] { "ckmon", "ckfri", "ckhour_08", "ckhour_20" }) {
            assertEquals(Boolean.TRUE, v.getModel().getValue(box), box);
        }
        assertEquals(Boolean.FALSE, v.getModel().getValue("cktues"));
        assertTrue(v.getModel().getValue("txtdesc").toString().contains("每1周的星期一,星期五8时,20时重复。"));
        // An opened saved plan shows the execute and detect buttons and raises no message.
        assertEquals(Boolean.TRUE, v.visible.get("btnexecute"));
        assertEquals(Boolean.TRUE, v.visible.get("btndetecttask"));
        assertTrue(v.shown.isEmpty(), v.shown.toString());
        v = edit("SPO2");
        // A day-of-week of 6L reads back as week number L and weekday 6 and activates the week
        // tab.
        assertEquals("L", v.getModel().getValue("comnobyweek"));
        assertEquals("6", v.getModel().getValue("comweekbyweek"));
        assertEquals("active tabweekpage", ((Tab) v.getControl("tabap")).describe());
        assertEquals("0 0 9 ? * 6L", plan(v));

        // Saved as the second Friday every two months at 8 and 17, then reopened: the week tab is
        // restored, and an added 20 o'clock box joins the hour list.
        v = plan("SPO3", "SPJ1");
        v.getModel().setValue("repeatmode", "m");
        ((Tab) v.getControl("tabap")).select("tabweekpage");
        v.getModel().setValue("comno", "2");
        v.getModel().setValue("comweek", "6");
        v.getModel().setValue("cyclenum", 2);
        v.getModel().setValue("ckhour_17", true);
        saveAs(v, "SPO3");
        v = edit("SPO3");
        assertEquals("w", v.getModel().getValue("combdorw"));
        assertEquals("active tabweekpage", ((Tab) v.getControl("tabap")).describe());
        assertTrue(v.getModel().getValue("txtdesc").toString().contains("每2月第二个星期五8时,17时重复。"));
        v.getModel().setValue("ckhour_20", true);
        assertEquals("0 0 8,17,20 ? */2 6#2", plan(v));

        // A month plan with a day list reopens on the day tab and keeps 1,15 when an hour is
        // added.
        v = plan("SPO4", "SPJ1");
        v.getModel().setValue("repeatmode", "m");
        v.getModel().setValue("ckfifteen", true);
        saveAs(v, "SPO4");
        v = edit("SPO4");
        assertEquals("d", v.getModel().getValue("combdorw"));
        v.getModel().setValue("ckhour_20", true);
        assertEquals("0 0 8,20 1,15 * ?", plan(v));
    }

    @Test
    void saveChecksThenWritesThePlanAndItsJobs() {
        // Each save stops at the first failing check: name, job entries, end time, start after
        // end, duplicate jobs, then cron. The count below shows nothing was written until all
        // passed.
        FormView v = open();
        v.getModel().setValue("number", "SPS");
        v.invokeOperation("save");
        assertEquals("[tip] 请按要求填写“名称”。", last(v));
        v.getModel().setValue("name", "保存计划");
        v.invokeOperation("save");
        assertEquals("[tip] 请按要求填写“调度作业”。", last(v));
        v.getModel().setValue("jobnumber", "SPJ1", v.getModel().createNewEntryRow("entryentity"));
        // The same job twice passes the required check but is refused later as a duplicate.
        v.getModel().setValue("jobnumber", "SPJ1", v.getModel().createNewEntryRow("entryentity"));
        v.invokeOperation("save");
        assertEquals("[tip] 请按要求填写“失效时间”。", last(v));
        v.getModel().setValue("starttime", "2030-01-01 08:00:00");
        v.getModel().setValue("endtime", "2029-01-01 08:00:00");
        v.invokeOperation("save");
        assertEquals("[message] 开始时间不能晚于失效时间。", last(v));
        v.getModel().setValue("endtime", "2031-01-01 08:00:00");
        v.invokeOperation("save");
        assertEquals("[error] 调度作业重复。", last(v));
        // Replacing row 1 with SPJ2 clears the duplicate.
        v.getModel().setValue("jobnumber", "SPJ2", 1);
        v.getModel().setValue("repeatmode", "def");
        v.getModel().setValue("plan", "0/5 * * * * ?");
        v.invokeOperation("save");
        assertEquals("[error] \"cron表达式\"的周期设置有误，只支持分钟级别的周期。", last(v));
        assertEquals("0", one("SELECT COUNT(*) FROM t_sch_schedule WHERE fnumber = 'SPS'"));
        v.getModel().setValue("plan", "0 0 6 * * ?");
        saveAs(v, "SPS1");
        assertEquals("[operation] save: " + v.getModel().getValue("id"), last(v));
        // After saving, the header job field holds the first entry's job.
        assertEquals("sp_a", ((DynamicObject) v.getModel().getValue("job")).getString("number"));

        FormView again = edit("SPS1");
        assertEquals("保存计划", again.getModel().getValue("name").toString());
        assertEquals("0 0 6 * * ?", plan(again));
        // The saved plan is enabled, and an enabled plan cannot be saved again.
        assertEquals("1", again.getModel().getValue("status"));
        assertEquals("sp_b", again.getModel().getEntryEntity("entryentity").get(1).getDynamicObject("jobnumber").getString("number"));
        again.invokeOperation("save");
        assertEquals("[error] 保存失败，当前计划为启用状态，请禁用后再修改。", last(again));

        // A plan number that is already used is refused.
        FormView dup = plan("SPS", "SPJ1");
        dup.invokeOperation("save");
        assertEquals("[error] \"编码\"已经存在。", last(dup));

        // the vendor's plan takes its first job's app as the prefix
        System.setProperty("kd.developer", "kingdee");
        // With the property set, the saved number is built from SPJ1's app, the entered number and
        // a suffix, joined by underscores. Clearing it in finally keeps later saves on plain
        // numbers.
        try {
            FormView vendor = plan("SPK", "SPJ1");
            vendor.invokeOperation("save");
            assertEquals("bas_SPK_SKDP_S", vendor.getModel().getValue("number"));
        } finally {
            System.clearProperty("kd.developer");
        }
    }

    @Test
    void businessCallerGetsItsJobAndPlanSaved() {
        // A class that does not implement Task and unparsable parameter JSON each show a message,
        // in that order.
        FormView bad = open("frombiz", "true", "taskclassname", "java.lang.String", "paramjsonstr", "[1");
        assertEquals("[message] 类名java.lang.String没有实现接口kd.bos.schedule.api.Task。", bad.shown.get(0));
        assertEquals("[message] 作业参数错误。", bad.shown.get(1));

        // With frombiz set, the form is filled from custom parameters: the task number becomes the
        // plan number, the schedule name becomes its name, and a confirm button shows.
        FormView v = open("frombiz", "true", "jobname", "业务作业", "tasknumber", "sp_biz", "taskclassname", TASK, "taskdefineid", "SPD",
                "paramjsonstr", "{\"k\":\"v\",\"n\":2}", "executor", "3", "schedulename", "业务计划");
        assertEquals("sp_biz", v.getModel().getValue("number"));
        assertEquals("业务计划", v.getModel().getValue("name").toString());
        assertEquals(Boolean.TRUE, v.visible.get("btnconfirm"));
        v.getModel().setValue("endtime", "2031-01-01 08:00:00");
        // A business-caller save closes the form and returns its data entity. The job written
        // holds the class, the task definition, run user 3 and each parameter in sequence.
        v.invokeOperation("save");
        assertTrue(v.closed);
        assertEquals(v.getModel().getDataEntity(), v.returnData);
        String job = one("SELECT fjob FROM t_sch_schedule WHERE fnumber = 'sp_biz'");
        assertEquals("sp_biz|" + TASK + "|SPD|3", one("SELECT fnumber || '|' || fclassname || '|' || ftaskclassname || '|' || frunbyuser FROM t_sch_job WHERE fid = '" + job + "'"));
        assertEquals("k=v,n=2", one("SELECT LISTAGG(fparamname || '=' || fparamvalue, ',') WITHIN GROUP (ORDER BY fseq) FROM t_sch_job_param WHERE fid = '" + job + "'"));
    }

    @Test
    void executeDispatchesEnabledJobsOfKnownApps() {
        // A plan without jobs refuses to execute.
        FormView none = plan("SPE0");
        none.invokeOperation("doexecute");
        assertEquals("[error] 未配置调度作业，请配置后，再次尝试。", last(none));

        FormView v = plan("SPE", "SPJ1", "SPJ2", "SPJ3", "SPJ4", "SPJ5");
        saveAs(v, "SPE1");
        // Disabling the plan directly in the table makes execute refuse; re-enabling it lets
        // execute ask for confirmation.
        sql("UPDATE t_sch_schedule SET fstatus = '0' WHERE fid = 'SPE1'");
        v = edit("SPE1");
        v.invokeOperation("doexecute");
        assertEquals("[error] 调度计划已禁用，请启用后再执行。", last(v));
        sql("UPDATE t_sch_schedule SET fstatus = '1' WHERE fid = 'SPE1'");
        v = edit("SPE1");
        v.invokeOperation("doexecute");
        assertEquals("[confirm] 是否执行该计划下的作业？ (YesNo)", last(v));
        // After Yes, SPJ3 (disabled) and SPJ4 (unknown app) are listed in the tip form. The other
        // three jobs each get exactly one completed task, and the execution is written to the
        // operation log.
        v.answer(MessageBoxResult.Yes);
        assertEquals("sch_scheduletip_details", v.child.getFormShowParameter().getFormId());
        assertEquals("作业丙调度作业,未启用。\r\n作业丁调度作业,执行类的应用ID不存在。\r\n", v.child.getFormShowParameter().getCustomParam("errMsg"));
        assertEquals("SPJ1:1:1,SPJ2:2:1,SPJ5:3:1", one("SELECT LISTAGG(fjobid || ':' || n || ':' || g, ',') WITHIN GROUP (ORDER BY fjobid) FROM"
                + " (SELECT fjobid, COUNT(*) n, COUNT(DISTINCT fgroupid) g FROM t_sch_task WHERE fscheduleid = 'SPE1' AND fstatus = 'COMPLETED' GROUP BY fjobid)"));
        assertEquals("doexecutelog", one("SELECT foperatekey FROM t_stub_oplog WHERE fpk = 'SPE1'"));
    }

    @Test
    void detectOpensTheDetectionWithTheJobs() {
        // Detection asks for confirmation, then opens a child form with each job's details as
        // JSON: run user, language, run order and whether rescheduling is supported.
        FormView v = plan("SPT", "SPJ1", "SPJ2");
        saveAs(v, "SPT1");
        v = edit("SPT1");
        ((kd.bos.form.control.Control) v.getControl("toolbarap")).itemClick("btndetecttask", "btndetecttask");
        v.answer(MessageBoxResult.Yes);
        String infos = v.child.getFormShowParameter().getCustomParam("detectScheduleInfos");
        assertTrue(infos.contains("{\"reschedule\":\"支持\",\"jobId\":\"SPJ1\",\"runuser\":\"张三\",\"jobnumber\":\"sp_a\",\"runorder\":\"串行\",\"jobstatus\":\"1\","
                + "\"appId\":\"bas\",\"runlang\":\"中文(简体)\",\"scheduleId\":\"SPT1\"}"), infos);
        assertTrue(infos.contains("\"jobId\":\"SPJ2\"") && infos.contains("\"runlang\":\"English\""), infos);
        FormView detection = v.child;
        // The detection form is ticked until it is no longer running before its result message is
        // read.
        ScheduleDetecTaskPluginTest.tickUntil(detection, d -> !ScheduleDetecTaskPluginTest.running(d));
        assertEquals("[success] 检测成功。", last(detection));

        // SPJ4 has no task definition, so detection stops with a tip naming its number in upper
        // case.
        FormView noClass = plan("SPT2", "SPJ4");
        saveAs(noClass, "SPT2");
        noClass = edit("SPT2");
        ((kd.bos.form.control.Control) noClass.getControl("toolbarap")).itemClick("btndetecttask", "btndetecttask");
        noClass.answer(MessageBoxResult.Yes);
        assertEquals("[tip] 编码为【SP_D】的作业的执行程序为空。", last(noClass));
    }

    @Test
    void taskLogListsTheFocusedJobsTasks() {
        FormView v = plan("SPL", "SPJ1", "SPJ2");
        saveAs(v, "SPL1");
        v = edit("SPL1");
        v.invokeOperation("doexecute");
        v.answer(MessageBoxResult.Yes);
        // Focusing entry row 1 makes showlog open the task log for SPJ2 under its localized name.
        v.getModel().setEntryCurrentRowIndex("entryentity", 1);
        v.invokeOperation("showlog");
        ListView log = (ListView) v.child;
        assertEquals("sch_tasklog_details", log.getFormShowParameter().getFormId());
        assertEquals("作业乙", log.getFormShowParameter().getCustomParam("jobName"));
        assertEquals(2, log.count());
        assertEquals("sp_b", log.rows().get(0).getDynamicObject("job").getString("number"));
    }

    @Test
    void oldNotificationFieldsBecomeARowAndClosingAsksNoRefresh() {
        // This plan stores the failure and timeout notification in single header columns, with
        // receiver 3.
        sql("INSERT INTO t_sch_schedule (fid, fnumber, fstarttime, fendtime, fstatus, fplan, frepeatmode, fcyclenum, fsfailnotify, fstimeout,"
                + " fsnotifytype, fmsgcontent, fmsgreceiver) VALUES ('SPM1', 'sp_msg', '2030-01-01 08:00:00', '2031-01-01 00:00:00', '0',"
                + " '0 0 8 * * ?', 'd', 1, '1', '1', 'email', '失败了', '3')");
        // Opening turns those columns into one msgnotifyentity row: both flags join into
        // FAILED,TIMEOUT, and receiver 3 becomes a user row.
        FormView v = edit("SPM1");
        DynamicObject row = v.getModel().getEntryEntity("msgnotifyentity").get(0);
        assertEquals("FAILED,TIMEOUT,", row.getString("fmsgtype"));
        assertEquals("email", row.getString("fsnotifytype"));
        assertEquals("失败了", row.getString("fsmsgcontent"));
        assertEquals("lisi", row.getDynamicObjectCollection("fmulmsgreceiver").get(0).getDynamicObject("fbasedataid").getString("number"));
        v.getModel().setValue("name", "通知计划");
        v.getModel().setValue("jobnumber", "SPJ1", v.getModel().createNewEntryRow("entryentity"));
        // Saving writes that row and its receiver to the plan's message tables.
        v.invokeOperation("save");
        assertEquals("FAILED,TIMEOUT,", one("SELECT fmsgtype FROM t_sch_schedule_msg WHERE fid = 'SPM1'"));
        assertEquals("3", one("SELECT r.fbasedataid FROM t_sch_schedule_msg m JOIN t_sch_schedule_msgr r ON r.fid = m.fentryid WHERE m.fid = 'SPM1'"));
        // Closing returns isNeedRefresh as false, while a business-caller form returns no data.
        v.close();
        assertEquals("false", ((Map<?, ?>) v.returnData).get("isNeedRefresh"));
        assertNull(open("frombiz", "true", "taskclassname", TASK).returnData);
    }
}
