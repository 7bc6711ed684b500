/*
 * Drives the task-definition form through its main paths. It covers the default app and
 * plugin-type choices, and how setting the app, class name or plugin type changes the other
 * fields. It also covers the parameter-value editor and the values it returns, the script register
 * and select buttons with the class-name link, and saving with its checks. definition builds a
 * form that saves, with one required parameter row. Every system property a test sets is cleared
 * in a finally block so it cannot leak into other tests.
 */
package kd.bos.schedule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.schedule.api.Task;
import kd.bos.stub.Database;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;

class TaskDefinePluginTest {
    /** A task class that supports rescheduling. */
    public static class DemoTask implements Task {
        @Override
        public void execute(RequestContext rc, Map<String, Object> params) {
        }
    }

    static FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sch_taskdefine");
        return FormRuntime.open(p, null);
    }

    static String items(FormView view, String key) {
        // Renders the combo items as "[value=caption, ...]".
        return ((ComboEdit) view.getControl(key)).describe();
    }

    static String last(FormView view) {
        // Throws if nothing has been shown, so callers use it only after an action that shows a
        // message.
        return view.shown.get(view.shown.size() - 1);
    }

    @Test
    void newDefinitionOffersTheAppsAndJavaOnly() {
        FormView view = open();
        // A new definition defaults to app bos, for which only plugin type 0 (Java) is offered.
        assertEquals("bos", view.getModel().getValue("appid"));
        assertEquals("[0=Java]", items(view, "plugintype"));
        String apps = items(view, "appid");
        // The app list ends with bos and leaves out fi_prod and hr_gray. hr_gray appears once
        // kd.gray.upgrade is true, and the check uses a newly opened form.
        assertTrue(apps.contains("gl=总账") && apps.contains("ar=应收") && apps.endsWith("bos=系统应用]"), apps);
        assertFalse(apps.contains("fi_prod") || apps.contains("hr_gray"), apps);
        assertFalse(view.enabled.get("rescheduled"));
        assertFalse(view.visible.get("tsbtnflex"));
        System.setProperty("kd.gray.upgrade", "true");
        try {
            assertTrue(items(open(), "appid").contains("hr_gray=人力灰度应用"));
        } finally {
            System.clearProperty("kd.gray.upgrade");
        }
    }

    @Test
    void appClassAndPluginTypeChanges() {
        FormView view = open();
        view.getModel().setValue("appid", "gl");
        // App gl adds plugin type 4 to the choices.
        assertEquals("[0=Java, 4=脚本]", items(view, "plugintype"));
        view.getModel().setValue("classname", DemoTask.class.getName());
        assertEquals(Boolean.TRUE, view.getModel().getValue("rescheduled"));
        assertTrue(view.enabled.get("rescheduled"));
        // A class that is not a Task sets rescheduled to FALSE, and a name that cannot be loaded
        // disables the field.
        view.getModel().setValue("classname", "java.lang.String");
        assertEquals(Boolean.FALSE, view.getModel().getValue("rescheduled"));
        view.getModel().setValue("classname", "no.such.Task");
        assertFalse(view.enabled.get("rescheduled"));
        view.getModel().setValue("plugintype", "4");
        // Switching to type 4 clears classname, shows the script toolbar, disables classname and
        // sets its ln flag.
        assertEquals("", view.getModel().getValue("classname"));
        assertTrue(view.visible.get("tsbtnflex"));
        assertFalse(view.enabled.get("classname"));
        assertEquals(true, view.controlMetadata.get("classname").get("ln"));
        view.getModel().setValue("classname", "scripts.a");
        view.getModel().setValue("appid", "bos");
        // Back on bos, type 4 is gone, plugintype falls back to 0 and classname is cleared again.
        assertEquals("[0=Java]", items(view, "plugintype"));
        assertEquals("0", view.getModel().getValue("plugintype"));
        assertEquals("", view.getModel().getValue("classname"));
    }

    @Test
    void parameterValueEditor() {
        FormView view = open();
        view.getModel().createNewEntryRow("paramentry");
        Control paramValue = view.getControl("paramvalue");
        paramValue.click();
        // Clicking the value before a type is chosen shows an error and opens no editor.
        assertEquals("[error] 请选择参数类型。", last(view));
        assertNull(view.child);
        view.getModel().setValue("paramtype", "7", 0);
        view.getModel().setValue("paramvalue", true, 0);
        paramValue.click();
        assertEquals("sch_job_param", view.child.getFormShowParameter().getFormId());
        // With type 7, the value true reaches sch_job_param as "1", and only booleantype is
        // visible.
        assertEquals("1", view.child.getFormShowParameter().getCustomParam("value"));
        assertEquals("[\"booleantype\"]", view.child.getFormShowParameter().getCustomParam("visible"));
        view.getModel().setValue("paramtype", "8", 0);
        paramValue.click();
        FormView editor = view.child;
        assertEquals("[\"basedatatype\",\"basedatavalue\"]", editor.getFormShowParameter().getCustomParam("visible"));
        // The returned paramvalue goes to paramvalue, and the basedatavalue object is stored as
        // JSON under its own key in basedatainfo; both are checked after the editor closes.
        editor.returnDataToParent(JSON.parse("{\"returnData\":{\"type\":\"basedata\",\"paramvalue\":\"org1\",\"basedatavalue\":{\"id\":7}}}"));
        editor.close();
        assertEquals("org1", view.getModel().getValue("paramvalue", 0));
        assertEquals("{\"basedatavalue\":{\"id\":7}}", view.getModel().getValue("basedatainfo", 0));
    }

    @Test
    void scriptButtonsFillClassAndScriptId() {
        FormView view = open();
        view.getModel().setValue("appid", "gl");
        view.getModel().setValue("plugintype", "4");
        ((Control) view.getControl("tsbtnflex")).itemClick("registerts", "registerts");
        assertEquals("ide_register_kingscript", view.child.getFormShowParameter().getFormId());
        // The app chosen as gl reaches the register form as bizappid A_GL.
        assertEquals("A_GL", view.child.getFormShowParameter().getCustomParam("bizappid"));
        // The register form returns a single object, and its ClassName and FPK fill classname and
        // ksscriptid.
        view.child.returnDataToParent(JSON.parse("{\"ClassName\":\"scripts.reg\",\"FPK\":\"KS1\"}"));
        view.child.close();
        assertEquals("scripts.reg", view.getModel().getValue("classname"));
        assertEquals("KS1", view.getModel().getValue("ksscriptid"));
        ((Control) view.getControl("tsbtnflex")).itemClick("selectts", "selectts");
        assertEquals("ide_register_ks_plugin", view.child.getFormShowParameter().getFormId());
        // The select form returns an array; its one element fills the same two fields.
        view.child.returnDataToParent(JSON.parse("[{\"ClassName\":\"scripts.sel\",\"FPK\":\"KS2\"}]"));
        view.child.close();
        assertEquals("scripts.sel", view.getModel().getValue("classname"));
        assertEquals("KS2", view.getModel().getValue("ksscriptid"));
    }

    @Test
    void classNameLinkOpensTheScriptEditor() {
        FormView view = open();
        TextEdit className = view.getControl("classname");
        className.hyperLinkClick(-1);
        // Without a script id the link shows an error before any property is read.
        assertTrue(last(view).startsWith("[error] 插件路径对应的脚本 id 为空"));
        view.getModel().setValue("ksscriptid", "KS9");
        System.setProperty("kd.kingscript.enable", "false");
        try {
            className.hyperLinkClick(-1);
            // With the script platform disabled, a tip is shown instead of opening the editor.
            assertEquals("[tip] 脚本开发平台未启用，暂不支持编辑。", last(view));
            System.setProperty("kd.kingscript.enable", "true");
            System.setProperty("kd.env.type", "product");
            className.hyperLinkClick(-1);
        } finally {
            System.clearProperty("kd.kingscript.enable");
            System.clearProperty("kd.env.type");
        }
        // The editor was opened inside the try block under a product environment; it opens
        // view-only, with VIEW status and isOnlyViewEditor "true".
        FormShowParameter p = view.child.getFormShowParameter();
        assertEquals("ide_register_ts_plugin", p.getFormId());
        assertEquals("KS9", p.getCustomParam("bizscriptid"));
        assertEquals("true", p.getCustomParam("isOnlyViewEditor"));
        assertEquals(OperationStatus.VIEW, p.getStatus());
    }

    /**
     * Nothing is saved yet; parameter row 0 is days, type 1, value 30, and required.
     */
    static FormView definition(String number) {
        FormView view = open();
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", "定义" + number);
        view.getModel().setValue("appid", "gl");
        view.getModel().setValue("classname", DemoTask.class.getName());
        view.getModel().createNewEntryRow("paramentry");
        view.getModel().setValue("paramname", "days", 0);
        view.getModel().setValue("paramtype", "1", 0);
        view.getModel().setValue("paramvalue", "30", 0);
        view.getModel().setValue("must", true, 0);
        return view;
    }

    @Test
    void saveWritesTheDefinitionAndReopensIt() {
        FormView view = definition("td_save");
        // The saved definition is reopened by its pk, with rescheduled and the parameter row read
        // back. A second save of the same record succeeds, so its own number is not treated as a
        // duplicate.
        assertTrue(view.invokeOperation("save").isSuccess());
        Object pk = view.getModel().getValue("id");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sch_taskdefine");
        p.setPkId(pk);
        FormView again = FormRuntime.open(p, null);
        assertEquals("td_save", again.getModel().getValue("number"));
        assertEquals("gl", again.getModel().getValue("appid"));
        assertEquals(Boolean.TRUE, again.getModel().getValue("rescheduled"));
        assertEquals("days", again.getModel().getValue("paramname", 0));
        assertEquals("30", again.getModel().getValue("paramvalue", 0));
        assertEquals(Boolean.TRUE, again.getModel().getValue("must", 0));
        assertTrue(again.invokeOperation("save").isSuccess());
    }

    @Test
    void saveChecksNumberAndParameters() {
        definition("td_dup").invokeOperation("save");
        // The first definition saved with this number makes a second form with the same number
        // fail on save.
        FormView view = definition("td_dup");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("[error] “编码”已经存在。", last(view));
        view.getModel().setValue("number", "td_checks");
        String[][] cases = {
                { "paramname", "", "[error] 请按要求填写“参数名称”。" },
                { "paramname", "days", "[error] “参数days”名称重复" },
                { "paramname", "org", "[error] 请按要求填写“参数org”的默认值。" },
                { "basedatainfo", "{\"basedatavalue\":{\"number\":\"x\"}}", "[error] 请按要求填写“参数org”的默认值。" },
        };
        // Row 1 is type 8 and required. Each case changes one of its fields and must fail with its
        // own message: an empty name, a name equal to row 0's, no base-data default, and a default
        // without an id. An id then lets the save pass.
        view.getModel().createNewEntryRow("paramentry");
        view.getModel().setValue("paramtype", "8", 1);
        view.getModel().setValue("must", true, 1);
        for (String[] c : cases) {
            view.getModel().setValue(c[0], c[1], 1);
            assertFalse(view.invokeOperation("save").isSuccess(), c[2]);
            assertEquals(c[2], last(view));
        }
        view.getModel().setValue("basedatainfo", "{\"basedatavalue\":{\"id\":5}}", 1);
        assertTrue(view.invokeOperation("save").isSuccess());
        // Reads the saved parameter names for this definition straight from its table, expecting
        // days and then org.
        List<?> rows = kd.bos.db.DB.query(kd.bos.db.DBRoute.basedata, "SELECT fparamname FROM t_sch_taskdefine_param WHERE fid = ?",
                new Object[] { view.getModel().getValue("id") }, rs -> {
                    List<String> names = new java.util.ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                });
        assertEquals(List.of("days", "org"), rows);
    }

    @Test
    void rescheduleConfirmationSavesWithoutTheNumberCheck() {
        definition("td_resch").invokeOperation("save");
        FormView view = definition("td_resch");
        view.showConfirm("重排？", MessageBoxOptions.YesNo, new ConfirmCallBackListener("rescheduledconfirmation", null));
        // Answering No to the rescheduledconfirmation callback saves nothing, so id stays empty.
        view.answer(MessageBoxResult.No);
        assertEquals("", view.getModel().getValue("id"));
        view.showConfirm("重排？", MessageBoxOptions.YesNo, new ConfirmCallBackListener("rescheduledconfirmation", null));
        // Answering Yes saves even though td_resch already exists, which leaves two rows with that
        // number, as the update count of 2 confirms.
        view.answer(MessageBoxResult.Yes);
        assertFalse(view.getModel().getValue("id").toString().isEmpty());
        assertEquals(2, Database.execute("UPDATE t_sch_taskdefine SET fenable = '1' WHERE fnumber = 'td_resch'", new java.util.ArrayList<>()));
    }
}
