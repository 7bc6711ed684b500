package kd.bos.schedule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.dataentity.dao.ScheduleEntityReader;
import kd.bos.schedule.dataentity.dao.ScheduleModelBinder;
import kd.bos.stub.Database;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;

class ScheduleDeployPluginTest {
    static final String[] TABLES = { "t_sch_schedule", "t_sch_schedule_l", "t_sch_schedule_job", "t_sch_job", "t_sch_job_l",
            "t_sch_taskdefine", "t_sch_taskdefine_l", "t_sch_taskdefine_param", "t_sch_job_msg", "t_sch_job_msgr" };

    static void sql(String sql) {
        Database.execute(sql, new ArrayList<>());
    }

    static String one(String sql) {
        return DB.query(DBRoute.basedata, sql, new Object[0], rs -> rs.next() ? rs.getString(1) : null);
    }

    @BeforeAll
    static void data() {
        sql("INSERT INTO t_sch_taskdefine (fid, fnumber, fclassname, fappid, fplugintype, fksscriptid) VALUES"
                + " ('DXT1', 'dx_t1', 'kd.bos.stub.SampleTask', 'gl', '0', ''), ('DXT2', 'dx_t2', 'scripts.dx', 'gl', '4', 'DXK'),"
                + " ('DXT3', 'dx_t3', 'kd.bos.stub.SampleTask', 'bos', '0', '')");
        sql("INSERT INTO t_sch_taskdefine_l (fpkid, fid, flocaleid, fname) VALUES ('DXT1z', 'DXT1', 'zh_CN', '任务一'), ('DXT2z', 'DXT2', 'zh_CN', '任务二')");
        sql("INSERT INTO t_sch_taskdefine_param (fentryid, fid, fseq, fparamname, fparamtype, fparamvalue) VALUES ('DXP1', 'DXT1', 1, 'days', '1', '30')");
        sql("INSERT INTO t_sch_job (fid, fnumber, ftaskclassname) VALUES ('DXJ1', 'dx_j1', 'DXT1'), ('DXJ2', 'dx_j2', 'DXT2'), ('DXJ3', 'dx_j3', 'DXT3')");
        sql("INSERT INTO t_sch_job_l (fpkid, fid, flocaleid, fname) VALUES ('DXJ1z', 'DXJ1', 'zh_CN', '作业一'), ('DXJ2z', 'DXJ2', 'zh_CN', '作业二')");
        sql("INSERT INTO t_sch_job_msg (fentryid, fid, fseq, fmsgtype, fsnotifytype, fsmsgcontent) VALUES ('DXM1', 'DXJ1', 1, 'FAILED,', 'email', '失败')");
        sql("INSERT INTO t_sch_job_msgr (fpkid, fid, fbasedataid) VALUES ('DXR1', 'DXM1', '3')");
        sql("INSERT INTO t_sch_schedule (fid, fnumber, fjob, fstarttime) VALUES ('DXS1', 'dx_s1', 'DXJ1', '2030-01-01 08:00:00'),"
                + " ('DXS2', 'dx_s2', 'DXJ2', NULL), ('DXS3', 'dx_s3', 'DXJ3', NULL)");
        sql("INSERT INTO t_sch_schedule_l (fpkid, fid, flocaleid, fname) VALUES ('DXS1z', 'DXS1', 'zh_CN', '导出甲'), ('DXS2z', 'DXS2', 'zh_CN', '导出乙'),"
                + " ('DXS3z', 'DXS3', 'zh_CN', '导出丙')");
        sql("INSERT INTO t_sch_schedule_job (fentryid, fid, fseq, fjobnumber) VALUES ('DXE1', 'DXS1', 1, 'DXJ1'), ('DXE2', 'DXS2', 1, 'DXJ2')");
        sql("MERGE INTO t_meta_kscript (fid, fcontent) KEY (fid) VALUES ('DXK', 'run()')");
    }

    static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return FormRuntime.open(p, null);
    }

    static String text(FormView view, String key) {
        return ((Control) view.getControl(key)).describe();
    }

    static String last(FormView view) {
        return view.shown.get(view.shown.size() - 1);
    }

    @Test
    void deployFormShowsTheUserAndLocksOutNonAdmins() {
        FormView view = open("sch_deploy");
        assertEquals("administrator", FormView.text(view.getModel().getValue("username")));
        assertEquals("kingdee", FormView.text(view.getModel().getValue("userorg")));
        assertEquals("/images/avatar/administrator.png", text(view, "iamge"));
        assertEquals("暂无调度计划数据", view.getModel().getValue("schdesc"));
        assertTrue(view.visible.get("initlogflex"));
        assertTrue(view.shown.isEmpty());
        RequestContext.get().setUserId("2");
        try {
            view = open("sch_deploy");
        } finally {
            RequestContext.get().setUserId("1");
        }
        assertFalse(view.enabled.get("toolbarap"));
        assertFalse(view.enabled.get("import"));
        assertEquals("[tip] 当前用户不是管理员或全功能用户，不能使用该功能。", last(view));
        assertEquals("/images/pc/emotion/default_person_82_82.png", text(view, "iamge"));
    }

    @Test
    void exportPickerBuildsFiltersAndMovesPlans() {
        FormView view = open("sch_exportfile");
        String tree = text(view, "lefttree");
        assertTrue(tree.matches("(?s).*财务云\\n\\s+\\[ \\] 总账\\n(\\s+\\[ \\] .*\\n)*\\s+\\[ \\] 导出甲.*"), tree);
        assertTrue(tree.matches("(?s).*未分配\\n\\s+\\[ \\] 未分配\\n.*导出丙.*"), tree);
        ((Search) view.getControl("leftsearch")).enter("导出");
        assertEquals("(0/3)", text(view, "leftcount"));
        TreeView left = view.getControl("lefttree");
        left.check("导出甲", true);
        assertEquals("(1/3)", text(view, "leftcount"));
        ((Button) view.getControl("btnok")).click();
        assertEquals("[tip] 请先选择需要导出的调度文件。", last(view));
        view.getModel().setValue("leftselectall", true);
        assertEquals("(3/3)", text(view, "leftcount"));
        ((Button) view.getControl("btn_addnode")).click();
        assertEquals("(0/3)", text(view, "rightcount"));
        TreeView right = view.getControl("righttree");
        right.check("导出乙", true);
        right.check("导出丙", true);
        assertEquals("(2/3)", text(view, "rightcount"));
        ((Button) view.getControl("btn_delnode")).click();
        assertEquals("(0/1)", text(view, "rightcount"));
        ((Search) view.getControl("rightsearch")).enter("乙");
        assertEquals("(0/0)", text(view, "rightcount"));
        view.getModel().setValue("override", true);
        ((Button) view.getControl("btnok")).click();
        assertTrue(view.closed);
        Map<?, ?> data = (Map<?, ?>) view.returnData;
        assertEquals(Set.of("DXS1"), data.get("scheduleIds"));
        assertEquals(Boolean.TRUE, data.get("override"));

        FormView many = open("sch_exportfile");
        Set<String> ids = new TreeSet<>();
        for (int i = 0; i <= 1000; i++) {
            ids.add("S" + i);
        }
        many.getPageCache().put("cache_checkedschedulenode", com.alibaba.fastjson.JSON.toJSONString(ids));
        ((Button) many.getControl("btnok")).click();
        assertEquals("[tip] 单次导出最多允许选择1000条计划。", last(many));
        assertFalse(many.closed);
    }

    /** Exports the plans through the deploy form and its picker; gives the zip's entries by name. */
    static Map<String, String> export(FormView deploy, String... planNames) throws IOException {
        ((Control) deploy.getControl("toolbarap")).itemClick("export", "export");
        FormView picker = deploy.child;
        for (String name : planNames) {
            ((TreeView) picker.getControl("lefttree")).check(name, true);
        }
        ((Button) picker.getControl("btn_addnode")).click();
        picker.getModel().setValue("override", true);
        ((Button) picker.getControl("btnok")).click();
        String url = deploy.downloads.get(deploy.downloads.size() - 1);
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(TempFileCache.path(url)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    static void upload(FormView deploy, Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = new ByteArrayInputStream(bytes.toByteArray())) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("dx.zip", in, 7200);
            ((Toolbar) deploy.getControl("toolbarap")).upload("dx.zip", url);
        }
    }

    static String xml(String... planIds) {
        DcxmlSerializer s = new DcxmlSerializer(new ScheduleModelBinder());
        StringBuilder sb = new StringBuilder();
        for (DeployScheduleEntity d : ScheduleEntityReader.getDeployDatasByScheduleId(Arrays.asList(planIds), new HashMap<>())) {
            sb.append(s.serializeToString(d, null));
        }
        return sb.toString();
    }

    @Test
    void exportThenImportGivesTheSameRows() throws IOException {
        FormView deploy = open("sch_deploy");
        Map<String, String> zip = export(deploy, "导出甲", "导出乙");
        assertEquals(Set.of("schedule_dx_s1.schdata", "schedule_dx_s2.schdata", "DXK.ts"), zip.keySet());
        assertEquals("run()", zip.get("DXK.ts"));
        assertEquals("[success] 导出成功。", last(deploy));
        assertEquals(2, deploy.getModel().getValue("schcount"));
        assertEquals(2, deploy.getModel().getValue("taskcount"));
        String html = text(deploy, "htmlap");
        assertTrue(html.contains("1. 导出甲（dx_s1）") && html.contains("2. 作业二（dx_j2）") && html.contains("1. 任务一（dx_t1）"), html);
        assertTrue(deploy.getModel().getValue("optime").toString().startsWith("操作时间："));
        assertEquals("1", one("SELECT COUNT(*) FROM t_log_oplog WHERE fbizobjid = 'sch_taskdefine' AND fopnumber = 'task_export'").substring(0, 1));

        String before = xml("DXS1", "DXS2");
        for (String t : TABLES) {
            sql("DELETE FROM " + t + " WHERE fid IN ('DXS1', 'DXS2', 'DXJ1', 'DXJ2', 'DXT1', 'DXT2', 'DXM1')");
        }
        sql("DELETE FROM t_meta_kscript WHERE fid = 'DXK'");
        assertEquals("", xml("DXS1", "DXS2"));
        zip.put("readme.txt", "not schedule data");
        zip.put("schedule_bad.schdata", "<oops");
        FormView importer = open("sch_deploy");
        upload(importer, zip);
        assertEquals(before, xml("DXS1", "DXS2"));
        assertEquals("FAILED,|email|3", one("SELECT m.fmsgtype || '|' || m.fsnotifytype || '|' || r.fbasedataid FROM t_sch_job_msg m"
                + " JOIN t_sch_job_msgr r ON r.fid = m.fentryid WHERE m.fid = 'DXJ1'"));
        assertEquals("run()", one("SELECT fcontent FROM t_meta_kscript WHERE fid = 'DXK'"));
        assertEquals("[success] 导入成功。", last(importer));
        html = text(importer, "htmlap");
        assertTrue(html.contains("存在导入失败的调度文件2个") && html.contains("readme.txt") && html.contains("schedule_bad.schdata"), html);
        assertTrue(html.contains(". 导出乙（dx_s2）") && html.contains("1. DXK.ts"), html);
        assertEquals(2, importer.getModel().getValue("schcount"));

        ((Control) importer.getControl("toolbarap")).itemClick("refresh", "refresh");
        assertEquals("", text(importer, "htmlap"));
        assertEquals(0, importer.getModel().getValue("schcount"));
        assertTrue(importer.visible.get("initlogflex"));
    }

    @Test
    void importReportsRepeatsBrokenLinksAndFailures() throws IOException {
        Map<String, String> zip = export(open("sch_deploy"), "导出丙");
        String plan = zip.get("schedule_dx_s3.schdata");
        // another id holds the job's number here: the job is not written, the plan's link to it breaks
        sql("UPDATE t_sch_job SET fid = 'DXJ3X' WHERE fid = 'DXJ3'");
        sql("DELETE FROM t_sch_schedule WHERE fid = 'DXS3'");
        FormView deploy = open("sch_deploy");
        upload(deploy, zip);
        String html = text(deploy, "htmlap");
        assertTrue(html.contains("存在关联异常的调度计划1个") && html.contains("1.导出丙（dx_s3）"), html);
        assertTrue(html.contains("多语言表[T_SCH_JOB_L]存在唯一索引重复数据如下：") && html.contains("1. dx_j3（null）: fid DXJ3, 已有 fid DXJ3X"), html);
        assertEquals("[tip] 相关多语言表存在唯一索引重复数据，详情请查看下方日志。", last(deploy));
        assertTrue(one("SELECT fcontent FROM t_meta_log WHERE fformnumber = 'sch_job' ORDER BY fcreatetime DESC").contains("dx_j3"));
        assertNull(one("SELECT fid FROM t_sch_job WHERE fid = 'DXJ3'"));

        zip.put("schedule_dx_s3.schdata", plan.replace("<entry key=\"fhost\"", "<entry key=\"fnosuch\">x</entry><entry key=\"fhost\""));
        sql("DELETE FROM t_sch_schedule WHERE fid = 'DXS3'");
        FormView failed = open("sch_deploy");
        upload(failed, zip);
        assertTrue(last(failed).startsWith("[error] 导入失败： ") && last(failed).contains("FNOSUCH"), last(failed));
        assertNull(one("SELECT fid FROM t_sch_schedule WHERE fid = 'DXS3'"));

        FormView broken = open("sch_deploy");
        try (InputStream in = new ByteArrayInputStream("PK\u0003\u0004 not a zip file, only its first bytes".getBytes(StandardCharsets.ISO_8859_1))) {
            ((Toolbar) broken.getControl("toolbarap")).upload("dx.zip", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("dx.zip", in, 7200));
        }
        assertTrue(last(broken).startsWith("[error] 导入失败： "), String.valueOf(last(broken)));

        // two plans of one number make one zip entry twice: the export fails and says so
        sql("UPDATE t_sch_schedule SET fnumber = 'dx_s1' WHERE fid = 'DXS2'");
        String logs = one("SELECT COUNT(*) FROM t_log_oplog WHERE fopnumber = 'task_export'");
        FormView twice = open("sch_deploy");
        try {
            ((Control) twice.getControl("toolbarap")).itemClick("export", "export");
            ((TreeView) twice.child.getControl("lefttree")).check("导出甲", true);
            ((TreeView) twice.child.getControl("lefttree")).check("导出乙", true);
            ((Button) twice.child.getControl("btn_addnode")).click();
            ((Button) twice.child.getControl("btnok")).click();
        } finally {
            sql("UPDATE t_sch_schedule SET fnumber = 'dx_s2' WHERE fid = 'DXS2'");
        }
        assertTrue(last(twice).startsWith("[error] 导出失败：") && last(twice).endsWith("dx_s1"), last(twice));
        assertTrue(twice.downloads.isEmpty());
        assertEquals(logs, one("SELECT COUNT(*) FROM t_log_oplog WHERE fopnumber = 'task_export'"));
    }
}
