/*
 * Drives the error-log details form through the stub form runtime. A test may first insert an
 * error row; the form is then opened with the task id and display names as custom parameters. The
 * test reads back model fields, the schedule field's visibility and the messages shown.
 */
package kd.bos.schedule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.Database;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;

class ErrorHandleListPluginTest {
    /**
     * Builds the show parameter both tests use. Only taskId and ishideschedule vary; a null hide
     * flag leaves the schedule field's visibility unset, not shown.
     */
    static FormView open(Object taskId, Boolean hide) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sch_errorjob_details");
        p.setCustomParam("taskId", taskId);
        p.setCustomParam("jobname", "清理作业");
        p.setCustomParam("planname", "每日计划");
        p.setCustomParam("jobnumber", "job_clean");
        p.setCustomParam("ishideschedule", hide);
        return FormRuntime.open(p, null);
    }

    @Test
    void detailsShowTheErrorRowAndTheParameters() {
        Database.execute("INSERT INTO t_sch_errorjob (ftaskid, fjobid, fexecutetime, ferrorreason, frunat) VALUES (7001, 'J7', '2026-12-01 10:00:00', 'boom', 'node-1')", new java.util.ArrayList<>());
        FormView view = open("7001", null);
        assertEquals("7001", view.getModel().getValue("taskid"));
        assertEquals("job_clean", view.getModel().getValue("jobnumber"));
        assertEquals("清理作业", view.getModel().getValue("jobid"));
        assertEquals("boom", view.getModel().getValue("errorreason"));
        assertEquals("node-1", view.getModel().getValue("runat"));
        assertEquals("2026-12-01 10:00:00", FormView.text(view.getModel().getValue("executetime")));
        assertEquals("每日计划", view.getModel().getValue("scheduleid"));
        // With a null hide flag no visibility call is made for the schedule field, and a found row
        // shows no message.
        assertNull(view.visible.get("scheduleid"));
        assertEquals(0, view.shown.size());
    }

    @Test
    void unknownTaskGivesTheTipAndHiddenSchedule() {
        // Task 7999 has no error row, so a tip is shown and taskid stays empty; the true hide flag
        // hides the schedule field.
        FormView view = open("7999", Boolean.TRUE);
        assertEquals("[tip] 异常日志不存在，请确认数据是否已被删除。", view.shown.get(0));
        assertEquals("", view.getModel().getValue("taskid"));
        assertFalse(view.visible.get("scheduleid"));
    }
}
