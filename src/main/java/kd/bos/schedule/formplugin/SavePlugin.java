/*
 * A form plugin for the schedule plan (sch_schedule) page. It turns the repeat-mode checkboxes and
 * combos into a Quartz cron string in the plan field plus a readable description in txtdesc, and
 * when a saved plan is opened it parses the stored cron back into those checkboxes. On a new
 * record, afterCreateNewData seeds defaults; on an existing one, afterBindData rebuilds the UI.
 * Each later edit goes through propertyChanged, and save goes through beforeDoOperation
 * (validation, number rewriting, job linking) and then afterDoOperation. The toolbar's execute and
 * detect actions both ask for confirmation first, and confirmCallBack then dispatches the plan's
 * jobs or opens the detection form.
 */
package kd.bos.schedule.formplugin;

import com.alibaba.fastjson.JSON;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.field.CronField;
import com.cronutils.model.field.CronFieldName;
import com.cronutils.model.field.expression.On;
import com.cronutils.model.field.value.SpecialChar;
import com.cronutils.model.field.value.SpecialCharFieldValue;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.model.time.generator.FieldValueGeneratorFactory;
import com.cronutils.parser.CronParser;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ScheduleMsgInfo;
import kd.bos.schedule.api.ShardingParam;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.dao.dbImpl.DbJobOperation;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.server.next.TimeNextUtils;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * Registered in initialize as the toolbar's click listener and passed to ConfirmCallBackListener,
 * so itemClick and confirmCallBack receive those events.
 */
public class SavePlugin extends AbstractFormPlugin {

    /**
     * Custom show parameter. When it equals "true", the form runs in the mode where a job is
     * created automatically on first save, most field checks are relaxed, and the saved entity is
     * returned to the caller.
     */
    private static final String FROM_BIZ = "frombiz";
    private static final String COMBDORW = "combdorw";
    private static final String BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String TASKCLASSNAME = "taskclassname";
    private static final String ENTRYENTITY = "entryentity";
    private static final String MSG_NOTIFY_ENTITY = "msgnotifyentity";
    /**
     * Page-cache key that afterBindData sets while it rebuilds the form from stored data.
     * repeatByHour and propertyChanged check for its presence.
     */
    private static final String LOAD_DATA = "loadData";
    private static final String COMNO = "comno";
    private static final String REPEAT_MODE = "repeatmode";
    private static final String COM_WEEK = "comweek";
    private static final String COMNOBY_MONTH = "comnobymonth";
    private static final String COM_WEEKBY_MONTH = "comweekbymonth";
    private static final String TXTDESC = "txtdesc";
    private static final String SKDP = "_SKDP";
    private static final String STARTTIME = "starttime";
    private static final String ENDTIME = "endtime";
    private static final String CYCLE_NUM = "cyclenum";
    /**
     * Resource key of the word placed before the cycle number in each generated description.
     */
    private static final String SAVE_PLUGIN_13 = "SavePlugin_13";
    private static final String SAVE_PLUGIN_19 = "SavePlugin_19";

    /**
     * Prefix of the 24 hour checkboxes. Hours below 10 use the zero-padded prefix below, so hour 5
     * is ckhour_05 and hour 14 is ckhour_14.
     */
    private static final String CKHOUR = "ckhour_";
    private static final String CKHOUR_0 = "ckhour_0";
    private static final String SAVE_PLUGIN_22 = "SavePlugin_22";
    private static final String CKBY_WEEK = "ckbyweek";

    private static final String FLEXPBY_WEEK = "flexpbyweek";
    private static final String FLEXP_HOUR = "flexphour";
    private static final String JOBNUMBER = "jobnumber";

    private static final String JOB_STATUS = "jobstatus";
    private static final String RE_SCHEDULE = "reschedule";
    private static final String RUN_ORDER = "runorder";
    private static final String RUN_LANG = "runlang";
    private static final String RUN_ORG = "runorg";
    private static final String RUN_USER = "runuser";
    private static final String APPID = "appId";
    private static final String FLEXPDAYS = "flexpdays";

    /**
     * Logger shared by all instances. It records cron parse failures and errors during number
     * generation.
     */
    private static Log log = LogFactory.getLog("kd.bos.schedule.formplugin.SavePlugin");
    /**
     * Quartz-dialect cron parser shared by all instances. It validates plan strings in checkData,
     * checkCron, genDesc and getNextExeTime.
     */
    private static CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    /**
     * Index 0 is January. Calendar.MONTH, which counts from 0, indexes this array directly, while
     * a cron month m uses CKMONTH[m - 1].
     */
    private static final String[] CKMONTH = {"ckjan", "ckfeb", "ckmar", "ckapr", "ckmay", "ckjun", "ckjul", "ckaug", "cksep", "ckoct", "cknov", "ckdec"};
    /**
     * Field keys of the 31 day-of-month checkboxes. Day d is at index d - 1, so day 15 is
     * "ckfifteen".
     */
    private static final String[] CKDATE = {"ckone", "cktwo", "ckthree", "ckfour", "ckfive", "cksix", "ckseven",
            "ckeight", "cknine", "ckten", "ckeleven", "cktwelve", "ckthirteen", "ckfourteen", "ckfifteen",
            "cksixteen", "ckseventeen", "ckeighteen", "cknineteen", "cktwenty", "cktwentyone", "cktwentytwo",
            "cktwentythree", "cktwentyfour", "cktwentyfive", "cktwentysix", "cktwentyseven", "cktwentyeight", "cktwentynine", "ckthirty", "ckthirtyone"};
    /**
     * Index 0 is Sunday. This matches both Calendar.DAY_OF_WEEK and the Quartz day-of-week field,
     * where 1 is Sunday, so a value w maps to CKWEEK[w - 1].
     */
    private static final String[] CKWEEK = {"cksun", "ckmon", "cktues", "ckwed", "ckthur", "ckfri", "cksat"};
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String BTNEXECUTE = "btnexecute";
    private static final String BTN_DETECT_TASK = "btndetecttask";
    private static final String DETECT_TASK = "detectTask";

    /**
     * Stored values of the repeatmode field. The switches in genDesc and adjustByRepeatMode branch
     * on these, and "def" means the user edits the cron text directly.
     */
    private static final String DEFINE = "def";
    private static final String NOREPEAT = "n";
    private static final String YEAR = "y";
    private static final String MONTH = "m";
    private static final String WEEK = "w";
    private static final String DAY = "d";
    private static final String HOUR = "h";
    private static final String MINUTE = "mi";

    /**
     * Key in a job's params map whose value holds the sharding parameters read by dispatchJob.
     */
    private static final String SHAREPARAMS = "SHAREPARAMS";
    private static final String SHAREPARAM = "SHAREPARAM";
    private static final String JOB_NAME = "jobName";
    private static final String PLAN_NAME = "planName";
    private static final String SCHEDULE_ID = "scheduleId";
    /**
     * Plan status meaning enabled. Save refuses to edit an enabled plan, and execute and detect
     * both require it.
     */
    private static final String STATUS_ENABLE = "1";
    //生成的调度任务的时间数
    private static final int GEN_DESC_TIME_NUM = 10;

    /**
     * Hooks the toolbar so itemClick receives btndetecttask clicks. A tab listener keeps combdorw
     * in step with the selected tab: the week tab sets "w" and any other tab sets "d".
     * repeatByMonthDay reads that value to choose between nth-weekday rules and day checkboxes.
     */
    @Override
    public void initialize() {
        super.initialize();

        Toolbar tb = this.getView().getControl("toolbarap");
        tb.addItemClickListener(this);

        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(tabselectevent -> {
            String key = tabselectevent.getTabKey();
            if ("tabweekpage".equals(key)) {
                this.getModel().setValue(COMBDORW, WEEK);
            } else {
                this.getModel().setValue(COMBDORW, DAY);
            }
        });

    }

    /**
     * Turns off the unsaved-changes check on close. Unless the form runs in frombiz mode, it tells
     * the parent that no refresh is needed; in frombiz mode the parent instead gets the saved
     * entity from afterDoOperation.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);

        String fromBiz = getView().getFormShowParameter().getCustomParam(FROM_BIZ);
        if (fromBiz != null && fromBiz.equals("true"))
            return;
        Map<String, String> returnData = new HashMap<>();
        returnData.put("isNeedRefresh", "false");

        getView().returnDataToParent(returnData);
    }

    /**
     * Creates and inserts a new sch_job row from the show parameters. beforeDoOperation calls it
     * on a frombiz save of a new plan, before the plan itself is saved. The name falls back from
     * jobname to taskname to a localized default. The classname and taskclassname fields take the
     * taskclassname and taskdefineid parameters respectively. The job is stored with status 1 and
     * is run by the executor parameter or, if that is blank, the current user.
     */
    private DynamicObject saveJobInfo() {

        ORM orm = ORM.create();
        DynamicObjectType dotJob = EntityMetadataCache.getDataEntityType("sch_job");
        DynamicObject jobInfo = new DynamicObject(dotJob);
        jobInfo.set("id", Uuid16.create().toString());

        String jobName = getView().getFormShowParameter().getCustomParam("jobname");
        if (StringUtils.isBlank(jobName))
            jobName = getView().getFormShowParameter().getCustomParam("taskname");
        jobName = StringUtils.isNotBlank(jobName) ? jobName : ResManager.loadKDString("后台自动创建作业", "SavePlugin_0", BOS_SCHEDULE_FORMPLUGIN);
        jobInfo.set("name", jobName);
        String number = getView().getFormShowParameter().getCustomParam("tasknumber");
        // Without a tasknumber, the number is "JOB" followed by a random double times 10000 in
        // string form. For example, nextDouble 0.12345 gives "JOB1234.5".
        jobInfo.set("number", StringUtils.isNotBlank(number) ? number : "JOB" + new SecureRandom().nextDouble() * 10000);
        jobInfo.set("jobtype", "BIZ");

        jobInfo.set("classname", getView().getFormShowParameter().getCustomParam("taskclassname"));
        jobInfo.set("taskclassname", getView().getFormShowParameter().getCustomParam("taskdefineid"));

        String paramsStr = getView().getFormShowParameter().getCustomParam("paramjsonstr");
        jobInfo.set("params", paramsStr);

        // Each key/value pair of the JSON object becomes one parameter row, with seq starting at
        // 0. If parsing fails, a message is shown but the job is still inserted with the raw
        // params string and any rows added before the failure.
        if (paramsStr != null) {
            try {
                DynamicObjectCollection entrys = jobInfo.getDynamicObjectCollection(ENTRYENTITY);
                Map<String, Object> paramMap = JSON.parseObject(paramsStr, Map.class);
                int seq = 0;

                for (Map.Entry<String, Object> param : paramMap.entrySet()) {

                    DynamicObject row = (DynamicObject) entrys.getDynamicObjectType().createInstance();

                    row.set("paramname", param.getKey());
                    // A null parameter value makes toString throw here. The catch then shows the
                    // parameter error message.
                    row.set("paramvalue", param.getValue().toString());
                    row.set("seq", seq++);
                    entrys.add(row);

                }

            } catch (Exception exp) {
                getView().showMessage(ResManager.loadKDString("作业参数错误。", "SavePlugin_1", BOS_SCHEDULE_FORMPLUGIN));
            }
        }

        Object user = getView().getFormShowParameter().getCustomParam("executor");
        String executorUserId = null;
        if (user != null) {
            executorUserId = String.valueOf(user);
        }
        if (StringUtils.isBlank(executorUserId)) {
            executorUserId = RequestContext.get().getUserId();
        }

        DynamicObjectType userType = EntityMetadataCache.getDataEntityType("bos_user");
        // A bare user object carrying only the id, which the runbyuser field uses to refer to the
        // user by key.
        DynamicObject userInfo = new DynamicObject(userType);
        userInfo.set("id", executorUserId);
        jobInfo.set("status", 1);
        jobInfo.set("runbyuser", userInfo);

        // The insert runs at once through ORM, separately from the plan's own save operation, and
        // the returned object's key is then linked into the plan.
        orm.insert(jobInfo);

        return jobInfo;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Both action buttons start hidden. They are shown again below only on the paths that
        // reach those lines.
        OperationStatus status = getView().getFormShowParameter().getStatus();

        // 测试执行
        getView().setVisible(Boolean.FALSE, BTNEXECUTE);
        // 检测作业
        getView().setVisible(Boolean.FALSE, BTN_DETECT_TASK);

        // 绑定消息通知参数到表格
        bindMsgnotify();

        // For an existing plan, the header job field is hidden. Visibility is adjusted with false,
        // so checkbox seeding is left to adjustByCron.
        if (status != OperationStatus.ADDNEW) {
            getView().setVisible(Boolean.FALSE, "job");
            adjustByRepeatMode(false);

            String fromBiz = getView().getFormShowParameter().getCustomParam(FROM_BIZ);
            if (fromBiz != null && fromBiz.equals("true")) {
                getView().setVisible(Boolean.TRUE, "btnconfirm");
                getView().setVisible(Boolean.FALSE, "flexpanelap10");
            }

            DynamicObjectCollection docs = this.getModel().getEntryEntity(ENTRYENTITY);

            // Moves a plan that has only a header job into the entry grid. It creates a row if the
            // grid is empty and fills row 0 with the header job, inside beginInit/endInit, when
            // that row has no job yet.
            if (this.getModel().getValue("job") != null) {

                if (docs.isEmpty()) {
                    this.getModel().batchCreateNewEntryRow(ENTRYENTITY, 1);
                }

                if (StringUtils.isBlank(this.getModel().getEntryEntity(ENTRYENTITY).get(0)
                        .get(JOBNUMBER))) {
                    this.getModel().beginInit();
                    this.getModel().setValue(JOBNUMBER, (DynamicObject) this.getModel().getValue("job"), 0);
                    this.getModel().endInit();
                    this.getView().updateView(ENTRYENTITY, 0);
                }
            }

            // Marks that stored data is being loaded. It is removed again on both branches below,
            // before any description is generated.
            this.getPageCache().put(LOAD_DATA, "true");
            Tab tab = this.getControl("tabap");
            Object combdorw = this.getModel().getValue(COMBDORW);
            if (combdorw != null) {
                if (WEEK.equals(combdorw.toString())) {
                    tab.activeTab("tabweekpage");
                }
            }
            Object repeatmode = this.getModel().getValue(REPEAT_MODE);
            String cron = (String) this.getModel().getValue("plan");
            // A Quartz cron is split on spaces and field index 2 is the hour. A value such as "0 0
            // 0/2 * * ?" has a step in the hour field, which only hour mode produces. Any other
            // mode with such a value is switched to def, so the cron is shown as text rather than
            // as checkboxes.
            String[] cronTemp = cron.split(" ");
            if (cronTemp.length > 2) {
                String hourTemp = cronTemp[2];
                if (hourTemp.contains("/") && !HOUR.equals(repeatmode)) {//如果包含“/”说明重复模式已经改变
                    this.getModel().beginInit();
                    this.getModel().setValue(REPEAT_MODE, DEFINE);
                    this.getModel().endInit();
                    this.getView().updateView(REPEAT_MODE);
                }
            }
            // In def mode, the description comes straight from the stored cron. The method then
            // returns before adjustByCron, since there are no checkboxes to fill.
            if (DEFINE.equals(repeatmode.toString())) {
                this.getPageCache().remove(LOAD_DATA);

                this.getModel().setValue(TXTDESC, genDefDesc(repeatmode.toString(), GEN_DESC_TIME_NUM));

                getView().setVisible(Boolean.TRUE, BTNEXECUTE);

                getView().setVisible(Boolean.TRUE, BTN_DETECT_TASK);

                return;
            }

            this.getPageCache().remove(LOAD_DATA);

            // Fills the checkboxes from the stored cron first, so that genDesc(false), which reads
            // them, describes the same schedule. The plan is read before and after, and any
            // difference prompts the user to save.
            adjustByCron();
            String cronFromDB = (String) this.getModel().getValue("plan");
            String txtDesc = genDesc(false, GEN_DESC_TIME_NUM);
            this.getModel().beginInit();
            this.getModel().setValue(TXTDESC, txtDesc);
            this.getModel().endInit();
            this.getView().updateView(TXTDESC);
            String cronFromConfiguration = (String) this.getModel().getValue("plan");
            if (!StringUtils.equals(cronFromDB, cronFromConfiguration)) {
                this.getView().showTipNotification(ResManager.loadKDString("cron表达式与计划时间不一致，请保存更新数据。", "SavePlugin_123", BOS_SCHEDULE_FORMPLUGIN));
            }
            getView().setVisible(Boolean.TRUE, BTNEXECUTE);

            getView().setVisible(Boolean.TRUE, BTN_DETECT_TASK);
        }

        // frombiz mode hides both buttons again, overriding the re-show above.
        String fromBiz = this.getView().getFormShowParameter().getCustomParam(FROM_BIZ);
        if (StringUtils.equals(fromBiz, "true")) {
            getView().setVisible(false, BTNEXECUTE, BTN_DETECT_TASK);

        }
        // The cron text box is editable only in def mode; every other mode derives the plan from
        // the checkboxes.
        String repeatMode = (String) this.getModel().getValue(REPEAT_MODE);
        if (DEFINE.equals(repeatMode)) {
            this.getView().setEnable(true, "plan");
        } else {
            this.getView().setEnable(false, "plan");
        }

    }

    /**
     * Moves the older header-level notification fields into a single msgnotifyentity row, but only
     * when that entry is empty. The four flags are unboxed, so they must not be null. For example,
     * failed and timeout ticked give a type of "FAILED,TIMEOUT," with a trailing comma.
     */
    private void bindMsgnotify() {

        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(MSG_NOTIFY_ENTITY);

        if (dynamicObjects != null && dynamicObjects.size() <= 0) {

            StringBuilder type = new StringBuilder();
            Boolean sfailnotify = (Boolean) this.getModel().getValue("sfailnotify");
            Boolean ssuccessnotify = (Boolean) this.getModel().getValue("ssuccessnotify");
            Boolean stimeout = (Boolean) this.getModel().getValue("stimeout");
            Boolean saborted = (Boolean) this.getModel().getValue("saborted");
            if (sfailnotify) {
                type.append("FAILED").append(",");
            }

            if (ssuccessnotify) {
                type.append("COMPLETED").append(",");
            }
            if (stimeout) {
                type.append("TIMEOUT").append(",");
            }

            if (saborted) {
                type.append("ABORTED").append(",");
            }
            String snotifytype = (String) this.getModel().getValue("snotifytype");
            String smsgcontent = (String) this.getModel().getValue("smsgcontent");
            DynamicObject msgreceiver = (DynamicObject) this.getModel().getValue("msgreceiver");

            // 如果四个状态都没选择且没选择通知方式、没填写消息、接受人都没填写，不新增分录
            if (StringUtils.isEmpty(type.toString()) && (StringUtils.isEmpty(snotifytype) || ",,".equals(snotifytype))
                    && StringUtils.isEmpty(smsgcontent) && msgreceiver == null) {

                // No row is created when nothing was configured. A notify type of ",," counts as
                // empty as well.
                return;
            }
            // The receiver is loaded in full by its key and put into a new row of the multi-select
            // fmulmsgreceiver collection on the new entry row.
            EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperties().get(MSG_NOTIFY_ENTITY);
            EntryType entryType = (EntryType) entryProp.getItemType();
            DynamicObject dynamicObject = new DynamicObject(entryType);
            if (msgreceiver != null) {
                MainEntityType mainType = (MainEntityType) this.getModel().getDataEntityType();
                MulBasedataProp mulBasedataProp = (MulBasedataProp) mainType.findProperty("fmulmsgreceiver");
                DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
                BasedataProp basedataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
                DynamicObject realDobj = BusinessDataServiceHelper.loadSingle(msgreceiver.getPkValue(),
                        basedataProp.getDynamicComplexPropertyType());
                DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("fmulmsgreceiver");
                DynamicObject newRow = new DynamicObject(subEntityType);
                rows.add(newRow);
                basedataProp.setValue(newRow, realDobj);
            }

            // Stores the StringBuilder itself as the message type value.
            dynamicObject.set("fmsgtype", type);
            dynamicObject.set("fsnotifytype", snotifytype);
            dynamicObject.set("fsmsgcontent", smsgcontent);
            // The entry was empty on this path, so the new row gets seq 1.
            dynamicObject.set("seq", dynamicObjects.size() + 1);

            dynamicObjects.add(dynamicObject);

            this.getView().updateView(MSG_NOTIFY_ENTITY);

        }
    }

    /**
     * Gates the save operation in this order: an existing non-frombiz plan must not be enabled;
     * checkData runs, which also rewrites the number; a frombiz new plan gets its own job and a
     * fresh id; a new plan's number must be unique. It then resolves the header job from the first
     * entry row, normalizes status, truncates the description and clears empty notification
     * fields. Any failed check cancels the operation. It also handles deleteentryjob and
     * doexecute.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();

            if (oper.getOperateKey().equals("save")) {

                String fromBiz = this.getView().getFormShowParameter().getCustomParam(FROM_BIZ);
                boolean isfromBiz = "true".equals(fromBiz);

                // 非业务调用时，启用状态的计划不能修改
                Object id = getModel().getValue("id");
                // A blank id means the plan has never been saved, so the enabled check applies
                // only to stored plans.
                if (!isfromBiz && StringUtils.isNotBlank(id)) {
                    String scheduleStatus = (String) this.getModel().getValue("status");
                    if (StringUtils.equals(scheduleStatus, STATUS_ENABLE)) {
                        this.getView()
                                .showErrorNotification(ResManager.loadKDString("保存失败，当前计划为启用状态，请禁用后再修改。", "SavePlugin_132", BOS_SCHEDULE_FORMPLUGIN));
                        args.setCancel(true);
                        return;
                    }

                }

                OperationStatus status = getView().getFormShowParameter().getStatus();

                if (!checkData(isfromBiz)) {
                    args.setCancel(true);
                    return;
                }

                // Creates the job and links it to the header. Row 0 also gets the job when the
                // grid has exactly one row and that row's job is blank. The plan then gets a new
                // id, and updateCache keeps the page cache in step with the changed entity.
                if (isfromBiz && status == OperationStatus.ADDNEW) {

                    DynamicObject jobInfo = saveJobInfo();
                    this.getModel().setValue("job", jobInfo.getPkValue());

                    if (this.getModel().getEntryRowCount(ENTRYENTITY) == 1) {
                        if (StringUtils.isBlank(this.getModel().getEntryEntity(ENTRYENTITY)
                                .get(0).get(JOBNUMBER))) {
                            this.getModel().setValue(JOBNUMBER, jobInfo.getPkValue(), 0);
                        }
                    }

                    DynamicObject schInfo = this.getModel().getDataEntity();
                    schInfo.set("id", Uuid16.create().toString());
                    this.getModel().updateCache();
                }

                // 编码唯一性校验
                if (StringUtils.isBlank(id)) {
                    Object number = getModel().getValue(NUMBER);
                    QFilter q1 = new QFilter(NUMBER, "=", number);
                    QFilter[] filters = {q1};
                    boolean exists = QueryServiceHelper.exists("sch_schedule", filters);
                    if (exists) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\"编码\"已经存在。", "SavePlugin_107", BOS_SCHEDULE_FORMPLUGIN));
                        args.setCancel(true);
                        return;
                    }
                }

                // The header job is replaced with the job whose number matches the first entry
                // row, or the current header job if that row is empty. If several jobs match, the
                // last one from the cache map wins; if none match, an empty DynamicObject is
                // written. Both the reference and its id property are set.
                if (this.getModel().getEntryEntity(ENTRYENTITY).size() > 0) {
                    DynamicObject dynamicObjectTemp;
                    DynamicObject jobnumber = (DynamicObject) getModel().getEntryEntity(ENTRYENTITY)
                            .get(0).get(JOBNUMBER);

                    // 其它地方调用新增此计划时不强制填写作业
                    String number;
                    if (jobnumber == null) {
                        DynamicObject jobDynamicObject = (DynamicObject) getModel().getValue("job");
                        number = String.valueOf(jobDynamicObject.get("number"));
                    } else {
                        number = String.valueOf(
                                ((DynamicObject) getModel().getEntryEntity(ENTRYENTITY).get(0)
                                        .get(JOBNUMBER)).get("number"));
                    }
                    QFilter numberQ = new QFilter(NUMBER, "=", number);
                    Map<Object, DynamicObject> jobTemp = BusinessDataServiceHelper
                            .loadFromCache("sch_job", new QFilter[]{numberQ});

                    dynamicObjectTemp = new DynamicObject();

                    for (DynamicObject dynamicObject : jobTemp.values()) {
                        dynamicObjectTemp = dynamicObject;
                    }

                    DynamicObject billObj = getModel().getDataEntity();
                    MainEntityType mainType = (MainEntityType) getModel().getDataEntityType();
                    BasedataProp basedataProp = (BasedataProp) mainType.findProperty("job");
                    basedataProp.setValue(billObj, dynamicObjectTemp);
                    basedataProp.getRefIdProp().setValue(billObj, dynamicObjectTemp.getPkValue());
                }

                // Any status other than "0" is stored as 1.
                if (!"0".equals(getModel().getValue("status"))) {
                    getModel().setValue("status", 1);
                }

                // 描述超过300字符时截断
                Object descObj = getModel().getValue(TXTDESC);
                // Keeps at most 300 characters; for example, a 350-character description is cut to
                // its first 300.
                if (descObj != null) {
                    String desc = (String) descObj;
                    if (desc.length() > 300) {
                        desc = desc.substring(0, 300);
                        getModel().setValue(TXTDESC, desc);
                    }
                }

                // 如果消息通知分录为空时，事件参数置空
                DynamicObjectCollection msgNotifyEntity = this.getModel().getEntryEntity(MSG_NOTIFY_ENTITY);
                // With no notification rows, the header notification fields are cleared. Otherwise
                // bindMsgnotify would rebuild a row from them the next time the plan opens.
                if (CollectionUtils.isEmpty(msgNotifyEntity)) {
                    this.getModel().setValue("sfailnotify", false);
                    this.getModel().setValue("ssuccessnotify", false);
                    this.getModel().setValue("stimeout", false);
                    this.getModel().setValue("saborted", false);
                    this.getModel().setValue("snotifytype", "");
                    this.getModel().setValue("smsgcontent", "");
                    this.getModel().setValue("msgreceiver", null);
                }

            } else if (oper.getOperateKey().equals("deleteentryjob")) {

                // Removing job rows also clears the header job, so checkBlank and execution do not
                // fall back to it.
                this.getModel().setValue("job", null);

            } else if ("doexecute".equals(oper.getOperateKey())) {
                // Test execution needs a configured job and an enabled plan. The real work happens
                // in confirmCallBack under the "executejob" id after the user answers Yes.
                if (this.getModel().getValue("job") == null && CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未配置调度作业，请配置后，再次尝试。", "SavePlugin_85", BOS_SCHEDULE_FORMPLUGIN));
                    return;
                }
                Object status = this.getModel().getValue("status");
                if (!STATUS_ENABLE.equals(status)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("调度计划已禁用，请启用后再执行。", "SavePlugin_117", BOS_SCHEDULE_FORMPLUGIN)));
                    return;
                }
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("executejob", this);
                this.getView().showConfirm(
                        ResManager.loadKDString("是否执行该计划下的作业？", "SavePlugin_116", BOS_SCHEDULE_FORMPLUGIN),
                        MessageBoxOptions.YesNo, confirmCallBackListener);
            }
        }
    }

    /**
     * Normalizes the plan number's suffix. When the developer flag is set, the number always ends
     * in "_SKDP_S": "ABC" becomes "ABC_SKDP_S", "ABC_SKDP" becomes "ABC_SKDP_S", and "ABC_SKDP_S"
     * stays as it is. Otherwise, a number ending in "_SKDP" gets a second "_SKDP" ("ABC_SKDP"
     * becomes "ABC_SKDP_SKDP"), and any other number is returned unchanged.
     */
    private String addNumberSuffix(String number, boolean isKingdee) {
        if (isKingdee) {
            if (!number.endsWith(SKDP + "_S")) {
                if (number.endsWith(SKDP)) {
                    number = number + "_S";
                } else {
                    number = number + SKDP + "_S";
                }
            }
        } else {
            if (number.endsWith(SKDP)) {
                number = number + SKDP;
            }
        }
        return number;
    }

    /**
     * Rewrites the number on the data entity and returns "" on success or a user-facing error.
     * With the developer flag set and frombiz off, it takes the job (header job first, else the
     * first entry row), finds that job's task definition, and prefixes the number with its appid.
     * Then addNumberSuffix runs. Exceptions are logged and their message is returned, and
     * checkData ignores any error in frombiz mode.
     */
    private String generateNumber(boolean isfromBiz) {
        String errMsg = "";

        try {
            // The flag is true only when the developer info is non-null and equals the literal
            // compared here.
            boolean isKingdee = AppMetaServiceHelper.getDeveloperInfo() != null
                    && AppMetaServiceHelper.getDeveloperInfo().equals("kingdee");
            DynamicObject obj = this.getView().getModel().getDataEntity();
            String number = obj.getString(NUMBER);

            if (isKingdee && !isfromBiz) {

                DynamicObject dynamicObject = (DynamicObject) getModel().getValue("job");
                if (dynamicObject == null) {
                    // No header job and no entry rows means there is no job to take an appid from,
                    // so the "schedule job" blank message is returned.
                    if (CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY))) {
                        return ResManager.loadKDString("请按要求填写“调度作业”。", "SavePlugin_133", BOS_SCHEDULE_FORMPLUGIN);
                    }
                    dynamicObject = getModel().getEntryEntity(ENTRYENTITY).get(0).getDynamicObject(JOBNUMBER);
                }

                ORM orm = ORM.create();

                String selectField = "id,appid";
                DynamicObject taskDefine = orm.queryOne("sch_taskdefine", selectField,
                        new QFilter[]{new QFilter("id", "=", dynamicObject.get("taskclassname.id"))});
                String appId = null;
                if (taskDefine != null) {
                    appId = taskDefine.getString("appid");
                }
                if (StringUtils.isNotBlank(appId)) {
                    // The prefix is added once. For example, appid "bos" with number "job1" gives
                    // "bos_job1", and a number already starting with "bos_" is left alone.
                    if (!number.startsWith(appId + "_")) {
                        number = appId + "_" + number;
                    }
                }
            }

            number = addNumberSuffix(number, isKingdee);

            // 长度判断
            if (number.length() > 50) {
                errMsg = String.format(ResManager.loadKDString("编码长度超过限制，请减少%s字符。", "SavePlugin_2", BOS_SCHEDULE_FORMPLUGIN),
                        number.length() - 50);
                return errMsg;
            }
            // Set directly on the entity rather than through the model.
            obj.set(NUMBER, number);

        } catch (Exception e) {
            log.error("schedule_generatenumber_error:{}", e.getMessage());
            errMsg = String.valueOf(e.getMessage());
        }
        return errMsg;
    }

    /**
     * Runs the save checks in this order: blank fields, number generation, start time not after
     * end time, cron validity, then duplicate job rows. Each failure shows its own message and
     * returns false. In def mode the method returns the checkCron result directly, so the
     * duplicate-row check runs only for the other modes.
     */
    private boolean checkData(boolean isfromBiz) {

        String blankField = checkBlank(isfromBiz);
        if (StringUtils.isNotEmpty(blankField)) {

            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("请按要求填写“%s”。", "SavePlugin_4", BOS_SCHEDULE_FORMPLUGIN), blankField));
            return false;
        }

        String errMsg = generateNumber(isfromBiz);
        if (StringUtils.isNotBlank(errMsg) && !isfromBiz) {
            this.getView().showErrorNotification(errMsg);
            return false;
        }

        Date startTime = (Date) this.getView().getModel().getValue(STARTTIME);
        Date endTime = (Date) this.getView().getModel().getValue(ENDTIME);
        String repeatmode = (String) this.getView().getModel().getValue(REPEAT_MODE);
        if (startTime != null && endTime != null && startTime.after(endTime)) {
            this.getView().showMessage(ResManager.loadKDString("开始时间不能晚于失效时间。", "SavePlugin_5", BOS_SCHEDULE_FORMPLUGIN));
            return false;
        }

        // toString needs a non-null plan. Mode n, or a blank plan in any mode other than def,
        // skips cron parsing.
        String plan = this.getModel().getValue("plan").toString();
        try {
            if (DEFINE.equalsIgnoreCase(repeatmode)) {
                return checkCron(plan);
            } else if ((!StringUtils.equals(NOREPEAT, repeatmode)) && StringUtils.isNotBlank(plan)) {
                parser.parse(plan);
            }

        } catch (Throwable t) {
            this.getView().showErrorNotification(ResManager.loadKDString("计划时间设置错误。", "SavePlugin_6", BOS_SCHEDULE_FORMPLUGIN));
            log.error("Schedule***save schedule error", t);
            return false;
        }

        // 校验子项作业是否有重复数据
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        // Rows are compared by the string form of their job field. For example, two rows holding
        // the same job, or two rows with no job, both hit the duplicate message.
        ArrayList<String> jobnumberList = new ArrayList<>();

        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String jobNumber = dynamicObject.getString(JOBNUMBER);
                if (jobnumberList.contains(jobNumber)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("调度作业重复。", "SavePlugin_102", BOS_SCHEDULE_FORMPLUGIN));
                    return false;
                }
                jobnumberList.add(jobNumber);
            }
        }
        return true;
    }

    /**
     * Returns the display name of the first required field that is empty, or "" when all are
     * filled. Number, name and job are required only outside frombiz mode. The job rule is met by
     * a header job, or by at least one entry row where every row has a job. Start time, end time
     * and a non-zero cycle number are always required; for example, cycle number 0 returns that
     * field's label.
     */
    private String checkBlank(boolean isfromBiz) {

        DynamicObject obj = this.getView().getModel().getDataEntity();
        BasedataEntityType dataEntityType = (BasedataEntityType) this.getModel().getDataEntityType();
        if (!isfromBiz) {
            if (StringUtils.isBlank(obj.getString(NUMBER))) {
                return appendBlankField(dataEntityType, NUMBER);
            }

            if (StringUtils.isBlank(obj.getString(NAME))) {
                return appendBlankField(dataEntityType, NAME);
            }

            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);

            if (StringUtils.isBlank(obj.getString("job"))) {
                if (dynamicObjects.size() == 0) {
                    return appendBlankField(dataEntityType, ENTRYENTITY);
                }
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Object jobnumber = dynamicObject.get(JOBNUMBER);
                    if (jobnumber == null) {
                        return appendBlankField(dataEntityType, JOBNUMBER);
                    }
                }
            }
        }

        if (StringUtils.isBlank(obj.getString(STARTTIME))) {
            return appendBlankField(dataEntityType, STARTTIME);
        }

        if (StringUtils.isBlank(obj.getString(ENDTIME))) {
            return appendBlankField(dataEntityType, ENDTIME);
        }

        if (StringUtils.isBlank(obj.getString(CYCLE_NUM)) || (0 == obj.getInt(CYCLE_NUM))) {
            return appendBlankField(dataEntityType, CYCLE_NUM);
        }

        return "";
    }

    /**
     * Uses the field's localized display name. It falls back to the raw key when the property or
     * its name is missing.
     */
    private String appendBlankField(BasedataEntityType entityType, String fieldKey) {
        IDataEntityProperty property = entityType.findProperty(fieldKey);
        if (property != null) {
            return property.getDisplayName() != null ? property.getDisplayName().getLocaleValue() : fieldKey;
        }
        return fieldKey;
    }

    /**
     * Runs only for a new record. It sets the host IP, sets the start time to now, and fills
     * frombiz defaults or, otherwise, picks the app by the appId parameter. Finally, genDesc(true)
     * builds both the initial plan cron and its description.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        OperationStatus status = getView().getFormShowParameter().getStatus();

        if (status == OperationStatus.ADDNEW) {

            this.getModel().setValue("txthost", getHostIpAddress());
            this.getModel().setValue(STARTTIME, new Date());

            String fromBiz = this.getView().getFormShowParameter().getCustomParam(FROM_BIZ);
            if (fromBiz != null && fromBiz.equals("true")) {
                String scheduleName = getView().getFormShowParameter().getCustomParam("schedulename");
                scheduleName = StringUtils.isNotBlank(scheduleName) ? scheduleName : ResManager.loadKDString("后台自动创建计划", "SavePlugin_7", BOS_SCHEDULE_FORMPLUGIN);
                String number = getView().getFormShowParameter().getCustomParam("tasknumber");
                // Without a tasknumber, the number is "SP" followed by a random double times
                // 10000, in the same way as the job number in saveJobInfo.
                number = StringUtils.isNotBlank(number) ? number : "SP" + new SecureRandom().nextDouble() * 10000;
                this.getModel().setValue(NAME, scheduleName);
                this.getModel().setValue(NUMBER, number);
                String className = getView().getFormShowParameter().getCustomParam(TASKCLASSNAME);
                // The class named by the parameter is instantiated only to check that it
                // implements Task. A failure shows a message but does not stop the form.
                Object taskInstance = TypesContainer.createInstance(className);
                if (!(taskInstance instanceof Task)) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("类名%s没有实现接口kd.bos.schedule.api.Task。", "SavePlugin_8", BOS_SCHEDULE_FORMPLUGIN),
                            className));

                }

                String paramsStr = getView().getFormShowParameter().getCustomParam("paramjsonstr");
                if (paramsStr != null) {
                    try {
                        // The parsed JSON result is discarded; this call only checks that the
                        // parameter string is valid JSON, and a failure only shows and logs a
                        // message.
                        JSON.parseObject(paramsStr, Map.class);

                    } catch (Throwable t) {
                        this.getView().showMessage(ResManager.loadKDString("作业参数错误。", "SavePlugin_1", BOS_SCHEDULE_FORMPLUGIN));
                        log.error("Schedule***save schedule error", t);
                    }
                }
                // frombiz mode hides the header job (a job is created at save time instead), shows
                // the confirm button and hides one panel.
                getView().setVisible(Boolean.FALSE, "job");
                getView().setVisible(Boolean.TRUE, "btnconfirm");
                getView().setVisible(Boolean.FALSE, "flexpanelap10");
            } else {

                String appId = getView().getFormShowParameter().getCustomParam(APPID);
                if (StringUtils.isNotBlank(appId)) {
                    this.getModel().setItemValueByNumber("app", appId, 0);
                }

            }

            // Passing true makes genDesc also write the derived cron into plan, which is how a new
            // plan gets its first cron.
            this.getModel().setValue(TXTDESC, genDesc(true, GEN_DESC_TIME_NUM));

        }
    }

    /**
     * After a successful save, a frombiz form hands the saved entity back to its caller and
     * closes. Otherwise the action buttons become visible once the entity has a key, and the
     * description is rebuilt without rewriting plan. The showlog operation opens the run log of
     * the job in the focused entry row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult == null) {
            return;
        }
        // The operation is matched by getObjectId here, whereas showlog below is matched by
        // getOperateKey.
        if (operationResult.isSuccess() && afterDoOperationEventArgs.getObjectId().equals("save")) {

            DynamicObject dynObject = getView().getModel().getDataEntity();
            String fromBiz = this.getView().getFormShowParameter().getCustomParam(FROM_BIZ);
            if ("true".equals(fromBiz)) {
                this.getView().returnDataToParent(dynObject);
                this.getView().close();
            }

            if (dynObject.getPkValue() != null) {
                getView().setVisible(Boolean.TRUE, BTNEXECUTE);

                getView().setVisible(Boolean.TRUE, BTN_DETECT_TASK);
            }

            String repeatMode = (String) this.getModel().getValue(REPEAT_MODE);
            if (DEFINE.equals(repeatMode)) {
                this.setModelValue(TXTDESC, genDefDesc(repeatMode, GEN_DESC_TIME_NUM));
            } else {
                this.setModelValue(TXTDESC, genDesc(false, GEN_DESC_TIME_NUM));
            }

        }
        if ("showlog".equals(afterDoOperationEventArgs.getOperateKey())) {
            EntryGrid control = this.getControl(ENTRYENTITY);
            // The focused row indexes the entry collection directly, and a row with no job shows a
            // tip instead of opening the log.
            int focusRow = control.getEntryState().getFocusRow();
            DynamicObject jobnumber = this.getModel().getEntryEntity(ENTRYENTITY).get(focusRow)
                    .getDynamicObject(JOBNUMBER);
            if (jobnumber == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择作业。", "SavePlugin_103", BOS_SCHEDULE_FORMPLUGIN));
                return;
            }
            showTasklogDetail(jobnumber.get(NUMBER).toString(), jobnumber.get(NAME).toString(), jobnumber.get("id").toString());

        }
    }

    /**
     * 展示运行日志详情页面
     *
     * @param jobNumber
     * @param jobName
     * @param jobId    调度作业id
     */
    public void showTasklogDetail(String jobNumber, String jobName, String jobId) {
        // Opens the run-log list for one job in a new main tab. The rule text uses only one
        // upcoming fire time. The page id is built from the current page id, the job id and the
        // job number, so each job gets its own page id. The "number" parameter carries the job id,
        // while "jobNumber" carries the job's number.
        String planName = this.getModel().getValue(NAME).toString();
        String scheduleId = this.getModel().getValue("id").toString();
        String repeatMode = (String) this.getModel().getValue(REPEAT_MODE);
        String planDesc = "";
        if (DEFINE.equals(repeatMode)) {
            planDesc = genDefDesc(repeatMode, 1);
        } else {
            planDesc = genDesc(false, 1);
        }

        String pageId = this.getView().getPageId() + "_" + jobId + "_" + jobNumber;

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("sch_tasklog_details");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        showParameter.setCaption(ResManager.loadKDString("运行日志详情", "SavePlugin_105", BOS_SCHEDULE_FORMPLUGIN));
        showParameter.setCustomParam(NUMBER, jobId);
        showParameter.setCustomParam("jobNumber", jobNumber);
        showParameter.setCustomParam(JOB_NAME, jobName);
        showParameter.setCustomParam("rule", planDesc);
        showParameter.setCustomParam(SCHEDULE_ID, scheduleId);
        showParameter.setCustomParam(PLAN_NAME, planName);
        showParameter.setPageId(pageId);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns a Calendar at the model's start time. When the start time is empty, it writes the
     * current time into the model and returns that, so later calls see a filled field.
     */
    private Calendar getStartTime() {
        Date startTime = (Date) (this.getView().getModel().getValue(STARTTIME));
        Calendar crStartTime = Calendar.getInstance();
        if (startTime != null) {
            crStartTime.setTimeInMillis(startTime.getTime());
        } else {
            this.getView().getModel().setValue(STARTTIME, crStartTime.getTime());
        }
        return crStartTime;
    }

    /**
     * 生成自定义的重复规则描述
     *
     * @param repeatMode
     * @param genDescTimeNum
     * @return
     */
    private String genDefDesc(String repeatMode, int genDescTimeNum) {
        // The time zone comes from the model, or else from the inte_timezone record whose number
        // equals the system zone id. It supplies both the name shown and the id passed to
        // genPlanDesc, which stays 0 when no record is found. The system ZoneId is printed when no
        // name was loaded.
        String cron = (String) this.getModel().getValue("plan");
        Calendar crStartTime = getStartTime();
        StringBuilder descBuilder = new StringBuilder();
        Object timeZoneName = null;
        long timezoneId = 0L;
        Object timeZoneDObj = this.getModel().getValue("timezone");
        if (timeZoneDObj == null) {
            ZoneId zoneId = Clock.systemDefaultZone().getZone();
            QFilter qFilter = new QFilter(NUMBER, "=", zoneId.getId());
            timeZoneDObj = BusinessDataServiceHelper.loadSingleFromCache("inte_timezone", new QFilter[]{qFilter});
        }
        if (timeZoneDObj instanceof DynamicObject) {
            timeZoneName = ((DynamicObject) timeZoneDObj).get("name");
            timezoneId = (long) ((DynamicObject) timeZoneDObj).getPkValue();

        }
        if (timeZoneName == null) {
            timeZoneName = Clock.systemDefaultZone().getZone();
        }
        String startTime = new SimpleDateFormat(DATE_TIME_FORMAT).format(crStartTime.getTime());
        StringBuilder sb = new StringBuilder(String.format(ResManager.loadKDString("调度时间采用此时区：%s", "SavePlugin_143", BOS_SCHEDULE_FORMPLUGIN), timeZoneName))
                .append("\n")
                .append(String.format(ResManager.loadKDString("将于%s起，", "SavePlugin_144", BOS_SCHEDULE_FORMPLUGIN), startTime));
        descBuilder.append(sb);
        // In def mode, a blank cron yields only the time zone and start-time lines.
        if (StringUtils.isBlank(cron) && DEFINE.equals(repeatMode)) {
            return descBuilder.toString();
        }
        // propertyChanged passes the field name "plan" as repeatMode when the plan is edited in
        // def mode, so only that path validates the cron here and returns "" when it is invalid.
        if ("plan".equals(repeatMode)) {
            if (!checkCron(cron)) {
                return "";
            }
        }
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        Date endTime = dynamicObject.getDate(ENDTIME);
        // Appends the upcoming fire times between start and end time in the plan's time zone. A
        // KDException shows its error message, and the header lines are still returned.
        try {
            descBuilder.append(ScheduleServiceHelper.genPlanDesc(cron, crStartTime.getTime(), endTime, timezoneId, genDescTimeNum));
        } catch (KDException e) {
            this.getView().showErrorNotification(e.getErrorCode().getMessage());
        }

        return descBuilder.toString();
    }

    private boolean checkCron(String cron) {
        try {
            parser.parse(cron);
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cron);
            List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);
            if (dates.size() <= 1) {
                return true;
            }
            long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
            if (leadTime >= 60 * 1000) {
                return true;
            }
            this.getView().showErrorNotification(ResManager.loadKDString("\"cron表达式\"的周期设置有误，只支持分钟级别的周期。", "SavePlugin_94", BOS_SCHEDULE_FORMPLUGIN));
            return false;
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("\"cron表达式\"设置错误，请修改。", "SavePlugin_93", BOS_SCHEDULE_FORMPLUGIN));
            return false;
        }
    }

    /**
     * Builds the cron for the checkbox modes and the matching description, and returns "" when the
     * cycle number is blank or 0. It first seeds a one-shot cron from the start time, so mode
     * branches that leave a field alone inherit that field. For example, 09:30 on day 15 of month
     * 3 seeds second 0, minute 30, hour 9, day 15, month 3, day-of-week "?" and the start year.
     * With isCallByPropertyChanged true, the result is also written to plan.
     */
    private String genDesc(boolean isCallByPropertyChanged, int genDescTimeNum) {
        Object cyclenumObj = this.getView().getModel().getValue(CYCLE_NUM);
        if (StringUtils.isBlank(cyclenumObj)) {
            return "";
        }
        if (Long.parseLong(cyclenumObj.toString()) == 0) {
            return "";
        }

        CronStruct cron = new CronStruct();

        Calendar crStartTime = getStartTime();

        cron.setSeconds("0");
        cron.setMinutes(String.valueOf(crStartTime.get(Calendar.MINUTE)));
        cron.setHours(String.valueOf(crStartTime.get(Calendar.HOUR_OF_DAY)));
        cron.setDayOfMonth(String.valueOf(crStartTime.get(Calendar.DAY_OF_MONTH)));
        cron.setMonth(String.valueOf(crStartTime.get(Calendar.MONTH) + 1));
        cron.setDayOfWeek("?");
        cron.setYear(String.valueOf(crStartTime.get(Calendar.YEAR)));

        String repeatMode = (String) this.getView().getModel().getValue(REPEAT_MODE);
        // The cycle number is cast from the model value to int. Negative and above-range values
        // are corrected per mode below.
        int cyclenum = (int) this.getView().getModel().getValue(CYCLE_NUM);

        //执行时间描述
        String startTime = new SimpleDateFormat(DATE_TIME_FORMAT).format(crStartTime.getTime());

        Object timeZoneName = null;
        long timezoneId = 0L;
        Object timeZoneDObj = this.getModel().getValue("timezone");
        if (timeZoneDObj == null) {
            ZoneId zoneId = Clock.systemDefaultZone().getZone();
            QFilter qFilter = new QFilter(NUMBER, "=", zoneId.getId());
            timeZoneDObj = BusinessDataServiceHelper.loadSingleFromCache("inte_timezone", new QFilter[]{qFilter});
        }
        if (timeZoneDObj instanceof DynamicObject) {
            timeZoneName = ((DynamicObject) timeZoneDObj).get("name");
            timezoneId = (long) ((DynamicObject) timeZoneDObj).getPkValue();

        }
        if (timeZoneName == null) {
            timeZoneName = Clock.systemDefaultZone().getZone();
        }

        StringBuilder sb = new StringBuilder(String.format(ResManager.loadKDString("调度时间采用此时区：%s", "SavePlugin_143", BOS_SCHEDULE_FORMPLUGIN), timeZoneName)).append("\n")
                .append(String.format(ResManager.loadKDString("将于%s起，", "SavePlugin_144", BOS_SCHEDULE_FORMPLUGIN), startTime));
        cron.getDescBuf().append(sb);

        switch (repeatMode) {
            case MINUTE: {

                // The hours come from the hour checkboxes, or "*" when none is ticked.
                cron = repeatByHour(cron, repeatMode);

                // A cycle above 1 becomes a step from minute 0, capped at 59 with a notification.
                // For example, 15 gives minutes "0/15", and with hours 8 and 9 ticked it fires at
                // 8:00, 8:15 and so on up to 9:45.
                if (cyclenum > 1) {
                    if (cyclenum > 59) {
                        cyclenum = 59;
                        this.setModelValue(CYCLE_NUM, 59);
                        this.getView().showErrorNotification(ResManager.loadKDString("周期为分钟，最多只能每59分钟重复。", "SavePlugin_134", BOS_SCHEDULE_FORMPLUGIN));
                    }
                    cron.setMinutes("0/" + cyclenum);
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(ResManager.loadKDString("重复周期必须大于0。", "SavePlugin_135", BOS_SCHEDULE_FORMPLUGIN));
                    }
                    // A cycle of 1 fires every minute, and a negative cycle is first corrected to
                    // 1 in the model.
                    cron.setMinutes("*");
                }

                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, BOS_SCHEDULE_FORMPLUGIN)).append(cyclenum).append(ResManager.loadKDString("分钟重复。", "SavePlugin_14", BOS_SCHEDULE_FORMPLUGIN));

                // Minute mode repeats daily, so day and month become "*" and the seeded year is
                // dropped.
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                break;
            }

            // Hour mode does not call repeatByHour, so the minute stays at the start minute. For
            // example, start minute 30 with cycle 2 gives minute 30 and hours "0/2", firing at
            // 00:30, 02:30 and so on. Above 23 the cycle is capped with a notification.
            case HOUR: {

                if (cyclenum > 1) {
                    if (cyclenum > 23) {
                        cyclenum = 23;
                        getModel().setValue(CYCLE_NUM, 23);
                        this.getView().showErrorNotification(ResManager.loadKDString("周期为小时，最多只能每23小时重复。", "SavePlugin_16", BOS_SCHEDULE_FORMPLUGIN));
                    }
                    cron.setHours("0/" + cyclenum);
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(ResManager.loadKDString("重复周期必须大于0。", "SavePlugin_135", BOS_SCHEDULE_FORMPLUGIN));
                    }
                    cron.setHours("*");
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, BOS_SCHEDULE_FORMPLUGIN)).append(cyclenum).append(ResManager.loadKDString("小时重复。", "SavePlugin_15", BOS_SCHEDULE_FORMPLUGIN));
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                break;
            }
            case DAY: {

                if (cyclenum > 1) {
                    if (cyclenum > 31) {
                        cyclenum = 31;
                        getModel().setValue(CYCLE_NUM, 31);

                        this.getView().showErrorNotification(ResManager.loadKDString("周期为天，最多只能每31天重复。", "SavePlugin_99", BOS_SCHEDULE_FORMPLUGIN));
                    }
                    cron.setDayOfMonth("*/" + cyclenum);
                    cron.getDescBuf().append(ResManager.loadKDString("每月1日开始", "SavePlugin_88", BOS_SCHEDULE_FORMPLUGIN));
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(ResManager.loadKDString("重复周期必须大于0。", "SavePlugin_135", BOS_SCHEDULE_FORMPLUGIN));
                    }
                    cron.setDayOfMonth("*");
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, BOS_SCHEDULE_FORMPLUGIN)).append(cyclenum).append(ResManager.loadKDString("天", "SavePlugin_115", BOS_SCHEDULE_FORMPLUGIN));

                // Hours are set after the day text so that the ticked hours follow the day in the
                // description.
                cron = repeatByHour(cron, repeatMode);

                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, BOS_SCHEDULE_FORMPLUGIN));
                break;
            }
            case WEEK: {

                // The cycle appears only in the text; adjustByRepeatMode forces it to 1 and
                // disables the field in this mode.
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, BOS_SCHEDULE_FORMPLUGIN)).append(cyclenum).append(ResManager.loadKDString("周", "SavePlugin_18", BOS_SCHEDULE_FORMPLUGIN));
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setYear(null);
                // The weekdays are set before the hours. repeatByWeek replaces day-of-month with
                // "?" when specific weekdays are ticked.
                cron = repeatByWeek(cron);
                cron = repeatByHour(cron, repeatMode);

                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, BOS_SCHEDULE_FORMPLUGIN));
                break;
            }
            case MONTH: {

                if (cyclenum > 1) {
                    if (cyclenum > 12) {
                        cyclenum = 12;
                        this.getModel().setValue(CYCLE_NUM, 12);
                        this.getView().showErrorNotification(ResManager.loadKDString("周期为月，最多只能每12月重复。", "SavePlugin_100", BOS_SCHEDULE_FORMPLUGIN));
                    }
                    cron.setMonth("*/" + cyclenum);
                    cron.getDescBuf().append(ResManager.loadKDString("从每年1月开始", "SavePlugin_91", BOS_SCHEDULE_FORMPLUGIN));
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(ResManager.loadKDString("重复周期必须大于0。", "SavePlugin_135", BOS_SCHEDULE_FORMPLUGIN));
                    }
                    cron.setMonth("*");
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, BOS_SCHEDULE_FORMPLUGIN)).append(cyclenum).append(ResManager.loadKDString("月", "SavePlugin_20", BOS_SCHEDULE_FORMPLUGIN));
                cron.setYear(null);

                // The day rule is chosen between the nth-weekday rule and the day checkboxes
                // according to combdorw.
                cron = repeatByMonthDay(cron, repeatMode);

                cron = repeatByHour(cron, repeatMode);

                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, BOS_SCHEDULE_FORMPLUGIN));
                break;

            }
            case YEAR: {

                // Only a yearly cycle is supported, so any other value is reset to 1 with a tip.
                if (cyclenum > 1 || cyclenum < 0) {
                    cyclenum = 1;
                    this.setModelValue(CYCLE_NUM, 1);
                    this.getView().showTipNotification(ResManager.loadKDString("暂只支持周期为每年", "SavePlugin_87", BOS_SCHEDULE_FORMPLUGIN));
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, BOS_SCHEDULE_FORMPLUGIN)).append(cyclenum).append(ResManager.loadKDString("年", "SavePlugin_21", BOS_SCHEDULE_FORMPLUGIN));
                cron.setYear(null);
                // The months come first and may also set an nth-weekday rule. repeatByMonthDay in
                // year mode skips the day checkboxes and keeps the day-of-month value already on
                // the cron.
                cron = repeatByMonthly(cron, isCallByPropertyChanged);
                cron = repeatByMonthDay(cron, repeatMode);
                cron = repeatByHour(cron, repeatMode);
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, BOS_SCHEDULE_FORMPLUGIN));

                break;
            }

            // A one-time run keeps the seeded cron with its year. The description is replaced with
            // a single "runs once at" line, with seconds zeroed in the displayed time.
            case NOREPEAT: {

                cron.getDescBuf().setLength(0);
                crStartTime.set(Calendar.SECOND, 0);

                cron.getDescBuf().append(String.format(ResManager.loadKDString("调度时间采用此时区：%s", "SavePlugin_143", BOS_SCHEDULE_FORMPLUGIN), timeZoneName)).append("\n")
                        .append(ResManager.loadKDString("于", "SavePlugin_145", BOS_SCHEDULE_FORMPLUGIN)).append(new SimpleDateFormat(DATE_TIME_FORMAT).format(crStartTime.getTime()))
                        .append(ResManager.loadKDString("执行一次。", "SavePlugin_126", BOS_SCHEDULE_FORMPLUGIN));
                ZoneId zoneId = TimeNextUtils.getZoneId(timezoneId);
                ZonedDateTime schTime = TimeNextUtils.createDate(crStartTime.getTime().getTime(), zoneId);
                ZonedDateTime nowTime = ZonedDateTime.now();
                // If the start time, taken in the plan's zone, is already in the past, the
                // description is marked as no longer in effect.
                if (nowTime.isAfter(schTime)) {
                    String lineSeparator = System.getProperty("line.separator");
                    StringBuilder descBuilder = new StringBuilder();
                    descBuilder.append(lineSeparator);
                    descBuilder.append(ResManager.loadKDString("当前调度计划已失效。", "ScheduleServiceHelper_2", "bos-servicehelper"));
                    descBuilder.append(lineSeparator);
                    cron.getDescBuf().append(descBuilder);
                }
                break;
            }
            default:
                break;
        }

        String cronStr = "";
        // For def mode, and for any unmatched mode, the cron is the user's own text. Otherwise it
        // is the generated cron, and a parse failure only shows and logs an error.
        if (DEFINE.equals(repeatMode)) {
            cronStr = (String) this.getModel().getValue("plan");
            checkCron(cronStr);
        } else {
            cronStr = cron.toString();
            try {
                parser.parse(cronStr);
            } catch (Throwable t) {
                this.getView().showErrorNotification(ResManager.loadKDString("计划时间设置错误。", "SavePlugin_6", BOS_SCHEDULE_FORMPLUGIN));
                log.error("Schedule***save schedule error", t);
            }
        }

        // Only edits write plan. Load and save paths keep the stored cron and use it, read back
        // just below, for the fire-time list.
        if (isCallByPropertyChanged) {
            this.setModelValue("plan", cronStr);
        }

        // Mode n skips the fire-time list; its one-shot description is complete.
        if (!NOREPEAT.equals(repeatMode)) {

            if (!isCallByPropertyChanged) {
                cronStr = String.valueOf(this.getModel().getValue("plan"));
            }

            //计算展示的调度时间

            DynamicObject dynamicObject = this.getModel().getDataEntity();
            Date endTime = dynamicObject.getDate(ENDTIME);

            try {
                cron.getDescBuf().append(ScheduleServiceHelper.genPlanDesc(cronStr, crStartTime.getTime(), endTime, timezoneId, genDescTimeNum));
            } catch (KDException e) {
                this.getView().showErrorNotification(e.getErrorCode().getMessage());
            }

        }
        return cron.getDescBuf().toString();
    }

    /**
     * Formats the first fire time of the cron after the given date, in the system zone and with
     * the class date pattern. It returns "" when there is none or when parsing fails, and a
     * failure also shows and logs an error.
     */
    private String getNextExeTime(String cronExp, Date date) {

        String nextExeTime = "";
        try {
            ZonedDateTime zonedDate = ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
            ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(cronExp));
            Optional<ZonedDateTime> opt = executionTime.nextExecution(zonedDate);

            if (opt.isPresent()) {
                nextExeTime = opt.get().format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT));
            }

        } catch (Throwable t) {
            this.getView().showErrorNotification(ResManager.loadKDString("计划时间设置错误。", "SavePlugin_6", BOS_SCHEDULE_FORMPLUGIN));
            log.error("Schedule***save schedule error", t);
        }

        return nextExeTime;

    }

    /**
     * Collects the ticked hour checkboxes in order from 0 to 23. For example, 8 and 14 ticked give
     * hours "8,14" and a description listing both hours. With none ticked, minute mode uses "*"
     * and other modes keep the cron's current hour, which is the start hour from the seed, and
     * describe it.
     */
    private CronStruct repeatByHour(CronStruct cron, String repeatMode) {
        IDataModel dataModel = this.getView().getModel();
        StringBuilder cronExp = new StringBuilder();
        StringBuilder cronDesc = new StringBuilder();
        Stream.iterate(0, x -> x + 1).limit(24).forEachOrdered(h -> {
            String hour = (h < 10) ? CKHOUR_0 + h : CKHOUR + h;
            boolean checked = (boolean) dataModel.getValue(hour);
            if (checked) {
                cronExp.append(h).append(',');
                cronDesc.append(h).append(ResManager.loadKDString("时", "SavePlugin_92", BOS_SCHEDULE_FORMPLUGIN)).append(",");
            }
        });

        // Only while stored data is being loaded, and not in hour mode, are the hour boxes named
        // in the stored plan re-ticked; each comma item is read with parseInt. This runs after the
        // scan above, so it changes the form rather than the value built in this call.
        if (this.getPageCache().get(LOAD_DATA) != null) {
            String plan = (String) this.getModel().getValue("plan");
            if (StringUtils.isNotBlank(plan)) {
                String[] crons = plan.trim().split(" +");
                if (crons.length >= 6) {
                    String hourCron = crons[2];
                    if (StringUtils.isNotEmpty(hourCron) && (!HOUR.equalsIgnoreCase(repeatMode))) {
                        if (!"*".equals(hourCron)) {
                            String[] hours = hourCron.split(",");
                            Arrays.stream(hours).forEach(x -> {
                                this.getModel().beginInit();
                                String hour = (Integer.parseInt(x) < 10) ? CKHOUR_0 + x : CKHOUR + x;
                                this.getModel().setValue(hour, "1");
                                this.getModel().endInit();
                                this.getView().updateView(hour);
                            });
                        }
                    }
                }
            }
        }
        String cronExpStr = cronExp.toString();
        String cronDescStr = cronDesc.toString();
        // Drops the trailing comma left by the loop, so "8,14," becomes "8,14".
        if (cronExpStr.length() > 0) {
            cronExpStr = cronExpStr.substring(0, cronExpStr.length() - 1);
        } else {
            cronExpStr = (MINUTE.equals(repeatMode)) ? "*" : cron.getHours();

        }
        if (cronDescStr.length() > 0) {
            cron.getDescBuf().append(cronDescStr.substring(0, cronDescStr.length() - 1));
        } else {
            if (!StringUtils.equals("*", cronExpStr)) {
                cron = repeatByStartTimeHours(cron, cronExpStr);
            }

        }
        cron.setHours(cronExpStr);
        return cron;
    }

    /**
     * Describes only the first hour of a comma list; for example, "9" or "9,17" both describe 9.
     */
    private CronStruct repeatByStartTimeHours(CronStruct cron, String hoursStr) {
        String[] hours = hoursStr.split(",");
        cron.getDescBuf().append(hours[0]).append(ResManager.loadKDString("时", "SavePlugin_92", BOS_SCHEDULE_FORMPLUGIN));
        return cron;
    }

    /**
     * Maps the ticked weekdays to Quartz numbers with 1 as Sunday; for example, Monday and
     * Wednesday give "2,4". With none ticked, it keeps the cron's day-of-week value and describes
     * it as every day. In genDesc that value is the seeded "?", and together with the day-of-month
     * "*" set by week mode this means a daily run.
     */
    private CronStruct repeatByWeek(CronStruct cron) {
        IDataModel dataModel = this.getView().getModel();
        String conStr = ResManager.loadKDString("的", SAVE_PLUGIN_22, BOS_SCHEDULE_FORMPLUGIN);
        String weekDays = "";
        if ((boolean) dataModel.getValue("cksun")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期日", "SavePlugin_23", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            weekDays += "1,";
        }
        if ((boolean) dataModel.getValue("ckmon")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期一", "SavePlugin_24", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            weekDays += "2,";
        }
        if ((boolean) dataModel.getValue("cktues")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期二", "SavePlugin_25", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            weekDays += "3,";
        }
        if ((boolean) dataModel.getValue("ckwed")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期三", "SavePlugin_26", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            weekDays += "4,";
        }
        if ((boolean) dataModel.getValue("ckthur")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期四", "SavePlugin_27", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            weekDays += "5,";
        }
        if ((boolean) dataModel.getValue("ckfri")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期五", "SavePlugin_28", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            weekDays += "6,";
        }
        if ((boolean) dataModel.getValue("cksat")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期六", "SavePlugin_29", BOS_SCHEDULE_FORMPLUGIN));
            weekDays += "7,";
        }
        // An empty day-of-week falls back to the weekday of the start time, as
        // Calendar.DAY_OF_WEEK uses the same 1-to-7 Sunday-first numbers.
        if (weekDays.length() == 0) {
            if (StringUtils.isEmpty(cron.getDayOfWeek())) {
                weekDays = String.valueOf(getStartTime().get(Calendar.DAY_OF_WEEK));
            } else {
                weekDays = cron.getDayOfWeek();
            }
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("每一天", "SavePlugin_124", BOS_SCHEDULE_FORMPLUGIN));
        } else {
            weekDays = weekDays.substring(0, weekDays.length() - 1);
        }
        // Quartz needs one of the two day fields to be "?", so day-of-month is cleared whenever
        // real weekdays are set.
        if (!"?".equals(weekDays)) {
            cron.setDayOfMonth("?");
        }
        cron.setDayOfWeek(weekDays);
        return cron;
    }

    /**
     * With combdorw "w" the month uses an nth-weekday rule. Otherwise it uses day checkboxes, or
     * "L" when last day is ticked, which then overrides any ticked days. Year mode skips both
     * checkbox sources. An empty result keeps the cron's day-of-month, falling back to the start
     * day, and describes it. For example, days 1 and 15 ticked give "1,15", and last day gives
     * "L".
     */
    private CronStruct repeatByMonthDay(CronStruct cron, String repeatMode) {
        IDataModel dataModel = this.getView().getModel();

        String byDayOrWeek = (String) dataModel.getValue(COMBDORW);
        if (WEEK.equals(byDayOrWeek)) {
            cron = repeatByNoWeek(cron);
        } else {
            String conStr = ResManager.loadKDString("的", SAVE_PLUGIN_22, BOS_SCHEDULE_FORMPLUGIN);
            String days = "";
            if (!StringUtils.equals(repeatMode, YEAR)) {
                if ((boolean) dataModel.getValue("cklastday")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("最后一日", "SavePlugin_81", BOS_SCHEDULE_FORMPLUGIN));
                    days = "L,";
                } else {

                    if ((boolean) dataModel.getValue("ckone")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("1日", "SavePlugin_30", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "1,";
                    }
                    if ((boolean) dataModel.getValue("cktwo")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("2日", "SavePlugin_31", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "2,";
                    }
                    if ((boolean) dataModel.getValue("ckthree")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("3日", "SavePlugin_32", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "3,";
                    }
                    if ((boolean) dataModel.getValue("ckfour")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("4日", "SavePlugin_33", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "4,";
                    }
                    if ((boolean) dataModel.getValue("ckfive")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("5日", "SavePlugin_34", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "5,";
                    }
                    if ((boolean) dataModel.getValue("cksix")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("6日", "SavePlugin_35", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "6,";
                    }
                    if ((boolean) dataModel.getValue("ckseven")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("7日", "SavePlugin_36", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "7,";
                    }
                    if ((boolean) dataModel.getValue("ckeight")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("8日", "SavePlugin_37", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "8,";
                    }
                    if ((boolean) dataModel.getValue("cknine")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("9日", "SavePlugin_38", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "9,";
                    }
                    if ((boolean) dataModel.getValue("ckten")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("10日", "SavePlugin_39", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "10,";
                    }
                    if ((boolean) dataModel.getValue("ckeleven")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("11日", "SavePlugin_40", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "11,";
                    }
                    if ((boolean) dataModel.getValue("cktwelve")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("12日", "SavePlugin_41", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "12,";
                    }
                    if ((boolean) dataModel.getValue("ckthirteen")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("13日", "SavePlugin_42", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "13,";
                    }
                    if ((boolean) dataModel.getValue("ckfourteen")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("14日", "SavePlugin_43", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "14,";
                    }
                    if ((boolean) dataModel.getValue("ckfifteen")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("15日", "SavePlugin_44", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "15,";
                    }
                    if ((boolean) dataModel.getValue("cksixteen")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("16日", "SavePlugin_45", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "16,";
                    }
                    if ((boolean) dataModel.getValue("ckseventeen")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("17日", "SavePlugin_46", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "17,";
                    }
                    if ((boolean) dataModel.getValue("ckeighteen")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("18日", "SavePlugin_47", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "18,";
                    }
                    if ((boolean) dataModel.getValue("cknineteen")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("19日", "SavePlugin_48", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "19,";
                    }
                    if ((boolean) dataModel.getValue("cktwenty")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("20日", "SavePlugin_49", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "20,";
                    }
                    if ((boolean) dataModel.getValue("cktwentyone")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("21日", "SavePlugin_50", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "21,";
                    }
                    if ((boolean) dataModel.getValue("cktwentytwo")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("22日", "SavePlugin_51", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "22,";
                    }
                    if ((boolean) dataModel.getValue("cktwentythree")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("23日", "SavePlugin_52", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "23,";
                    }
                    if ((boolean) dataModel.getValue("cktwentyfour")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("24日", "SavePlugin_53", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "24,";
                    }
                    if ((boolean) dataModel.getValue("cktwentyfive")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("25日", "SavePlugin_54", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "25,";
                    }
                    if ((boolean) dataModel.getValue("cktwentysix")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("26日", "SavePlugin_55", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "26,";
                    }
                    if ((boolean) dataModel.getValue("cktwentyseven")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("27日", "SavePlugin_56", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "27,";
                    }
                    if ((boolean) dataModel.getValue("cktwentyeight")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("28日", "SavePlugin_57", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "28,";
                    }
                    if ((boolean) dataModel.getValue("cktwentynine")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("29日", "SavePlugin_58", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "29,";
                    }
                    if ((boolean) dataModel.getValue("ckthirty")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("30日", "SavePlugin_59", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "30,";
                    }
                    if ((boolean) dataModel.getValue("ckthirtyone")) {
                        cron.getDescBuf().append(conStr).append(ResManager.loadKDString("31日", "SavePlugin_60", BOS_SCHEDULE_FORMPLUGIN));
                        conStr = ",";
                        days += "31,";
                    }
                }
            }
            // No ticked day means the existing day-of-month is kept. In year mode after an
            // nth-weekday rule that value is "?", and it stays "?".
            if (days.length() == 0) {
                if (StringUtils.isEmpty(cron.getDayOfMonth())) {
                    days = String.valueOf(getStartTime().get(Calendar.DAY_OF_MONTH));
                } else {
                    days = cron.getDayOfMonth();
                }
                cron = repeatByStartTimeDayOfMonth(cron, days);
            } else {
                days = days.substring(0, days.length() - 1);
            }
            cron.setDayOfMonth(days);
            // Day-of-week is cleared to "?" only when a real day-of-month was chosen, which keeps
            // exactly one day field as "?".
            if (!"?".equals(days)) {
                cron.setDayOfWeek("?");
            }
        }
        return cron;
    }

    /**
     * Reads comno (order: "1" to "5", or "L" for last) and comweek ("1" to "7" for Sunday to
     * Saturday, "8" for any calendar day, "9" for a working day). Both must be set, otherwise only
     * the current day-of-month is described. Orders are compared as strings, and because "L" sorts
     * after "5" it falls outside the 1-to-5 test.
     */
    private CronStruct repeatByNoWeek(CronStruct cron) {
        IDataModel dataModel = this.getView().getModel();

        String no = (String) dataModel.getValue(COMNO);
        String noWeek = (String) dataModel.getValue(COM_WEEK);
        if (StringUtils.isNotBlank(no) && StringUtils.isNotBlank(noWeek)) {
            switch (no) {
                case "1":
                    cron.getDescBuf().append(ResManager.loadKDString("第一个", "SavePlugin_61", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                case "2":
                    cron.getDescBuf().append(ResManager.loadKDString("第二个", "SavePlugin_62", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                case "3":
                    cron.getDescBuf().append(ResManager.loadKDString("第三个", "SavePlugin_63", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                case "4":
                    cron.getDescBuf().append(ResManager.loadKDString("第四个", "SavePlugin_64", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                case "5":
                    cron.getDescBuf().append(ResManager.loadKDString("第五个", "SavePlugin_65", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                case "L":
                    cron.getDescBuf().append(ResManager.loadKDString("最后一个", "SavePlugin_66", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                default:
                    break;
            }
            switch (noWeek) {
                case "1":
                    cron.getDescBuf().append(ResManager.loadKDString("星期日", "SavePlugin_23", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                case "2":
                    cron.getDescBuf().append(ResManager.loadKDString("星期一", "SavePlugin_24", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                case "3":
                    cron.getDescBuf().append(ResManager.loadKDString("星期二", "SavePlugin_25", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                case "4":
                    cron.getDescBuf().append(ResManager.loadKDString("星期三", "SavePlugin_26", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                case "5":
                    cron.getDescBuf().append(ResManager.loadKDString("星期四", "SavePlugin_27", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                case "6":
                    cron.getDescBuf().append(ResManager.loadKDString("星期五", "SavePlugin_28", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                case "7":
                    cron.getDescBuf().append(ResManager.loadKDString("星期六", "SavePlugin_29", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                case "8":
                    cron.getDescBuf().append(ResManager.loadKDString("自然日", "SavePlugin_67", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                case "9":
                    cron.getDescBuf().append(ResManager.loadKDString("工作日", "SavePlugin_68", BOS_SCHEDULE_FORMPLUGIN));
                    break;
                default:
                    break;
            }

            // A weekday gives Quartz "#" or "L" forms: comweek "2" with comno "3" gives "2#3"
            // (third Monday), and "6" with "L" gives "6L" (last Friday).
            if (noWeek.compareTo("1") >= 0 && noWeek.compareTo("8") < 0) {
                if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                    cron.setDayOfWeek(noWeek + "#" + no);
                } else if (no.compareTo("L") == 0) {
                    cron.setDayOfWeek(noWeek + "L");
                }
                cron.setDayOfMonth("?");
            } else if (noWeek.equals("8")) {
                if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                    cron.setDayOfMonth(no);
                } else if (no.compareTo("L") == 0) {
                    cron.setDayOfMonth("1L");
                }
                cron.setDayOfWeek("?");
            } else if (noWeek.equals("9")) {
                if ("1".equals(no) || "L".equals(no)) {
                    //第一个(最后一个)工作日：离1日(月末)最近且不跨月的工作日
                    cron.setDayOfMonth(no + "W");
                    cron.setDayOfWeek("?");
                } else if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                    // Orders 2 to 5 of a working day become day-of-week (order + 1)#order; for
                    // example, comno "3" gives "4#3", which Quartz reads as the third Wednesday.
                    String workday = String.valueOf(Integer.parseInt(no) + 1);
                    cron.setDayOfWeek(workday + "#" + no);
                    cron.setDayOfMonth("?");
                }
            }

        } else {
            String days = "";
            if (StringUtils.isEmpty(cron.getDayOfMonth())) {
                days = String.valueOf(getStartTime().get(Calendar.DAY_OF_MONTH));
            } else {
                days = cron.getDayOfMonth();
            }
            cron = repeatByStartTimeDayOfMonth(cron, days);
        }

        return cron;
    }

    /**
     * Maps the ticked month boxes to numbers; for example, January and July give "1,7". With none
     * ticked, it keeps the cron's month, which is the start month from the seed, and describes it.
     * When ckbyweek is ticked, the nth-weekday rule follows. Otherwise, on an edit, the current
     * day-of-month is only described.
     */
    private CronStruct repeatByMonthly(CronStruct cron, boolean isCallByPropertyChanged) {
        IDataModel dataModel = this.getView().getModel();

        String conStr = ResManager.loadKDString("的", SAVE_PLUGIN_22, BOS_SCHEDULE_FORMPLUGIN);
        String months = "";
        if ((boolean) dataModel.getValue("ckjan")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("一月", "SavePlugin_69", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            months += "1,";
        }
        if ((boolean) dataModel.getValue("ckfeb")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("二月", "SavePlugin_70", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            months += "2,";
        }
        if ((boolean) dataModel.getValue("ckmar")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("三月", "SavePlugin_71", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            months += "3,";
        }
        if ((boolean) dataModel.getValue("ckapr")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("四月", "SavePlugin_72", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            months += "4,";
        }
        if ((boolean) dataModel.getValue("ckmay")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("五月", "SavePlugin_73", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            months += "5,";
        }
        if ((boolean) dataModel.getValue("ckjun")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("六月", "SavePlugin_74", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            months += "6,";
        }
        if ((boolean) dataModel.getValue("ckjul")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("七月", "SavePlugin_75", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            months += "7,";
        }
        if ((boolean) dataModel.getValue("ckaug")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("八月", "SavePlugin_76", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            months += "8,";
        }
        if ((boolean) dataModel.getValue("cksep")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("九月", "SavePlugin_77", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            months += "9,";
        }
        if ((boolean) dataModel.getValue("ckoct")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十月", "SavePlugin_78", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            months += "10,";
        }
        if ((boolean) dataModel.getValue("cknov")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十一月", "SavePlugin_79", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            months += "11,";
        }
        if ((boolean) dataModel.getValue("ckdec")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十二月", "SavePlugin_80", BOS_SCHEDULE_FORMPLUGIN));
            conStr = ",";
            months += "12,";
        }
        if (months.length() == 0) {
            if (StringUtils.isEmpty(cron.getMonth())) {
                months = String.valueOf(getStartTime().get(Calendar.MONTH) + 1);
            } else {
                months = cron.getMonth();
            }
            cron = repeatByStartTimeMonth(cron, months);

        } else {
            months = months.substring(0, months.length() - 1);
        }

        cron.setMonth(months);

        if ((boolean) dataModel.getValue(CKBY_WEEK)) {
            cron = repeatByNoWeek(cron);
        } else {
            if (isCallByPropertyChanged) {
                String days = "";
                if (StringUtils.isEmpty(cron.getDayOfMonth())) {
                    days = String.valueOf(getStartTime().get(Calendar.DAY_OF_MONTH));
                } else {
                    days = cron.getDayOfMonth();
                }
                cron = repeatByStartTimeDayOfMonth(cron, days);
            }
        }
        return cron;
    }

    /**
     * Describes only the first month of a comma list; for example, "3,6" is described as month 3.
     */
    private CronStruct repeatByStartTimeMonth(CronStruct cron, String monthsStr) {
        String[] months = monthsStr.split(",");
        cron.getDescBuf().append(ResManager.loadKDString("的", SAVE_PLUGIN_22, BOS_SCHEDULE_FORMPLUGIN)).append(months[0]).append(ResManager.loadKDString("月", "SavePlugin_20", BOS_SCHEDULE_FORMPLUGIN));
        return cron;
    }

    /**
     * Describes only the first day of a comma list, in the same way.
     */
    private CronStruct repeatByStartTimeDayOfMonth(CronStruct cron, String daysStr) {
        String[] days = daysStr.split(",");
        cron.getDescBuf().append(ResManager.loadKDString("的", SAVE_PLUGIN_22, BOS_SCHEDULE_FORMPLUGIN)).append(days[0]).append(ResManager.loadKDString("日", "SavePlugin_90", BOS_SCHEDULE_FORMPLUGIN));
        return cron;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        if ((name.startsWith("comnoby") || name.startsWith("comweekby"))
                && this.getPageCache().get(LOAD_DATA) == null) {
            // The "last" order with a calendar day is refused and the combo just changed is
            // cleared. This check runs from both sides, whichever of the two combos changed.
            if (name.startsWith("comweekby")) {
                String week = getComnoOrWeekValue(name);
                String no = getComnoOrWeekValue(COMNO);
                if (StringUtils.equals(no, "L") && StringUtils.equals(week, "8")) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持设置最后一个自然日。", "SavePlugin_131", BOS_SCHEDULE_FORMPLUGIN));
                    setModelValue(name, "");
                    return;
                }
            }
            if (name.startsWith("comnoby")) {
                String week = getComnoOrWeekValue(COM_WEEK);
                String no = getComnoOrWeekValue(name);
                if (StringUtils.equals(no, "L") && StringUtils.equals(week, "8")) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持设置最后一个自然日。", "SavePlugin_131", BOS_SCHEDULE_FORMPLUGIN));
                    setModelValue(name, "");
                    return;
                }
            }
            getModel().beginInit();
            // Each replace maps the edited key to its sibling or leaves it unchanged. For example,
            // editing "comweekbymonth" copies "comnobymonth" into comno and "comweekbymonth" into
            // comweek, so both shared fields always come from the same pair.
            getModel().setValue(COMNO, getModel().getValue(name.replace(COM_WEEK, COMNO)));
            getModel().setValue(COM_WEEK, getModel().getValue(name.replace(COMNO, COM_WEEK)));
            getModel().endInit();

            Object comno = getModel().getValue(COMNO);
            Object comweek = this.getModel().getValue(COM_WEEK);

            // For the yearly pair, ckbyweek is ticked only when both order and weekday are
            // non-blank.
            if (name.endsWith("bymonth")) {
                if (comno != null && comweek != null && StringUtils.isNotBlank(comno.toString())
                        && StringUtils.isNotBlank(comweek.toString())) {
                    setModelValue(CKBY_WEEK, Boolean.TRUE);
                } else {
                    setModelValue(CKBY_WEEK, Boolean.FALSE);
                }
            }

        }

        // An edit to the cron text only refreshes the description. Passing the field name in def
        // mode makes genDefDesc validate the cron first; other modes pass DEFINE, which skips that
        // check.
        if (name.equals("plan")) {
            String repeatmode = (String) this.getView().getModel().getValue(REPEAT_MODE);
            if (DEFINE.equalsIgnoreCase(repeatmode)) {
                setModelValue(TXTDESC, genDefDesc(name, GEN_DESC_TIME_NUM));
            } else {
                setModelValue(TXTDESC, genDefDesc(DEFINE, GEN_DESC_TIME_NUM));
            }
            return;
        }

        // Edits to the description itself stop here, since every branch below writes the
        // description.
        if (property.getName().equals(TXTDESC)) {
            return;
        }

        // repeatMode is filled only when the mode field itself changed. For any other edit the
        // else branch calls genDesc, which reads the mode from the model and handles def mode by
        // reading plan.
        String repeatMode = "";
        if (name.equals(REPEAT_MODE)) {
            adjustByRepeatMode(true);
            repeatMode = (String) this.getModel().getValue(name);
        } else {
            if (name.equals(COMBDORW)) {
                adjustByDayOrWeek();
            }
        }

        boolean isMonth = false;
        for (String propMonth : CKMONTH) {
            if (name.equals(propMonth)) {
                isMonth = true;
                break;
            }
        }
        // When any month is ticked, the yearly order and weekday combos are shown; with none
        // ticked they are hidden.
        if (isMonth) {
            boolean changeMonth = false;
            for (String month : CKMONTH) {
                boolean monthChecked = Boolean.parseBoolean(this.getModel().getValue(month).toString());
                if (monthChecked) {
                    changeMonth = monthChecked;
                    break;
                }
            }
            this.getView().setVisible(changeMonth, COMNOBY_MONTH);
            this.getView().setVisible(changeMonth, COM_WEEKBY_MONTH);
        }
        if (repeatMode.equals(DEFINE)) {
            setModelValue(TXTDESC, genDefDesc(repeatMode, GEN_DESC_TIME_NUM));
        } else {
            setModelValue(TXTDESC, genDesc(true, GEN_DESC_TIME_NUM));
        }

    }

    /**
     * 获取页面字段的值
     *
     * @param key
     * @return
     */
    private String getComnoOrWeekValue(String key) {
        // Returns the value as a string, with null becoming "".
        String value = "";
        Object valueObj = this.getModel().getValue(key);
        if (valueObj != null) {
            value = String.valueOf(valueObj);
        }
        return value;
    }

    /**
     * Keeps only one day representation for the month rule. Switching to week clears all 31 day
     * boxes. Switching to day clears the week-tab combos and sets comno/comweek to "" directly on
     * the entity, so repeatByNoWeek finds them blank.
     */
    private void adjustByDayOrWeek() {
        String byDayOrWeek = (String) this.getModel().getValue(COMBDORW);
        DynamicObject planObj = getModel().getDataEntity();
        if (WEEK.equals(byDayOrWeek)) {
            for (String ckDay : CKDATE) {
                setModelValue(ckDay, "0");
            }
        } else {

            setModelValue("comnobyweek", "");
            setModelValue("comweekbyweek", "");
            planObj.set(COMNO, "");
            planObj.set(COM_WEEK, "");

        }
    }

    /**
     * Shows the nth-weekday panel exactly when ckbyweek is ticked.
     */
    private void adjustByWeek() {
        boolean byWeek = (boolean) this.getModel().getValue(CKBY_WEEK);
        this.getView().setVisible(byWeek, FLEXPBY_WEEK);
    }

    /**
     * Hides every mode panel, then shows the ones the current mode uses, seeds checkboxes from the
     * start time and sets the cycle number range. An empty mode becomes def. Seeding happens only
     * for a new record or when the user changed the mode (isCallPropertyChange), so stored ticks
     * are not overwritten on load. The plan text box is enabled only for def.
     */
    private void adjustByRepeatMode(boolean isCallPropertyChange) {
        String repeatMode = (String) this.getModel().getValue(REPEAT_MODE);
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();
        formView.setVisible(Boolean.FALSE,
                "flexpweek", "flexpworday", "flexpmonths", FLEXPDAYS, FLEXPBY_WEEK, FLEXP_HOUR, CYCLE_NUM);
        boolean enableEditPlan = false;

        FieldEdit txtCycleNum = formView.getControl(CYCLE_NUM);
        // The cycle field is re-enabled first because week, n and def disable it again below.
        txtCycleNum.setEnable("", true, -1);

        if ("".equals(repeatMode)) {
            getModel().beginInit();
            this.getModel().setValue(REPEAT_MODE, DEFINE);
            getModel().endInit();
            repeatMode = DEFINE;
            this.getView().updateView(REPEAT_MODE);
        }

        Calendar startTime = getStartTime();

        DynamicObject planObj = getModel().getDataEntity();

        OperationStatus status = getView().getFormShowParameter().getStatus();

        switch (repeatMode) {
            case MINUTE:
                formView.setVisible(Boolean.TRUE, FLEXP_HOUR, CYCLE_NUM);

                initHourValue(planObj, startTime, status, isCallPropertyChange);

                // Ranges are set per mode: 0 to 59 minutes, 0 to 23 hours, 0 to 31 days and 0 to
                // 12 months. genDesc enforces matching caps on its own.
                updateCycleNumRangeByRepeatMode(0, 59);

                break;
            case HOUR:
                formView.setVisible(Boolean.FALSE, FLEXP_HOUR);
                formView.setVisible(Boolean.TRUE, CYCLE_NUM);
                updateCycleNumRangeByRepeatMode(0, 23);
                break;
            case DAY:
                formView.setVisible(Boolean.TRUE, FLEXP_HOUR, CYCLE_NUM);
                initHourValue(planObj, startTime, status, isCallPropertyChange);

                updateCycleNumRangeByRepeatMode(0, 31);
                break;
            case WEEK:
                formView.setVisible(Boolean.TRUE, "flexpweek", FLEXP_HOUR, CYCLE_NUM);

                // Week mode fixes the cycle at 1 and disables the field, so genDesc always
                // describes every 1 week.
                dataModel.setValue(CYCLE_NUM, 1);
                txtCycleNum.setEnable("", false, -1);

                initHourValue(planObj, startTime, status, isCallPropertyChange);
                initWeekValue(planObj, startTime, status, isCallPropertyChange);
                updateCycleNumRangeByRepeatMode(0, 3);
                break;
            case MONTH:
                formView.setVisible(Boolean.TRUE, "flexpworday", FLEXPDAYS,
                        FLEXP_HOUR, CYCLE_NUM);

                adjustByDayOrWeek();
                initHourValue(planObj, startTime, status, isCallPropertyChange);
                // Only a new record pre-ticks the start day; a mode change keeps the current day
                // ticks.
                initDayValue(planObj, startTime, status);
                updateCycleNumRangeByRepeatMode(0, 12);
                break;
            case YEAR:
                // Year mode resets the cycle to 1; genDesc also resets any other value to 1.
                dataModel.setValue(CYCLE_NUM, 1);
                txtCycleNum.setEnable("", true, -1);
                formView.setVisible(Boolean.TRUE, "flexpmonths",
                        FLEXP_HOUR, CYCLE_NUM, COMNOBY_MONTH, COM_WEEKBY_MONTH);
                initMonthValue(planObj, startTime, status, isCallPropertyChange);

                updateCycleNumRangeByRepeatMode(0, 59);
                break;

            case NOREPEAT:
                txtCycleNum.setEnable("", false, -1);
                break;
            case DEFINE:
                enableEditPlan = true;
                txtCycleNum.setEnable("", false, -1);
                break;
            default:
                break;
        }

        getView().setEnable(enableEditPlan, "plan");
    }

    /**
     * Sends a metadata patch of the form {"item": {"max": max, "min": min}} to the cycle number
     * control. For example, month mode sends max 12 and min 0.
     */
    private void updateCycleNumRangeByRepeatMode(int min, int max) {
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("max", max);
        itemStyle.put("min", min);

        Map<String, Object> cycleNumStyle = new HashMap<>();
        cycleNumStyle.put("item", itemStyle);

        getView().updateControlMetadata(CYCLE_NUM, cycleNumStyle);
    }

    /**
     * 根据计划时间反解析勾选框的值，此方法决定了调度配置界面是否显示正确的值
     */
    private void adjustByCron() {
        // Runs only for a stored plan with a non-empty cron. The cron is split on single spaces
        // and needs at least 6 fields. Outside hour mode, all 24 hour boxes are rewritten from
        // field index 2. For example, "0 30 8,14 * * ?" ticks ckhour_08 and ckhour_14 and clears
        // the rest, and "*" clears every box. The remaining fields are then applied for month,
        // week and year modes.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String repeatMode = (String) this.getModel().getValue(REPEAT_MODE);
        String cron = (String) this.getModel().getValue("plan");
        if ((status != OperationStatus.ADDNEW) && StringUtils.isNotEmpty(cron)) {
            String[] crons = cron.split(" ");
            if (crons.length >= 6) {
                String hourCron = crons[2];
                if (StringUtils.isNotEmpty(hourCron) && (!HOUR.equalsIgnoreCase(repeatMode))) {
                    List<String> hoursList = null;
                    if (!StringUtils.equals("*", hourCron)) {
                        hoursList = Arrays.asList(hourCron.split(","));
                    }
                    for (int h = 0; h < 24; h++) {
                        String hour = (h < 10) ? CKHOUR_0 + h : CKHOUR + h;
                        this.getModel().beginInit();
                        if (hoursList != null && hoursList.contains(String.valueOf(h))) {
                            this.getModel().setValue(hour, "1");
                        } else {
                            this.getModel().setValue(hour, "0");

                        }
                        this.getModel().endInit();
                        this.getView().updateView(hour);
                    }

                }
                adjustByCron(repeatMode, cron);
            }
        }
    }

    /**
     * 增加计划时间cron的显示和勾选框的联动勾选
     *
     * @param repeatMode
     */
    private void adjustByCron(String repeatMode, String cron) {
        // A cron that parseCron cannot handle is only logged, and the day, week and month boxes
        // keep their values.
        boolean parseResult = true;
        Map<CronFieldName, Object> cronFieldValues = Collections.emptyMap();
        try {
            cronFieldValues = parseCron(cron);
        } catch (Exception e) {
            log.error(e);
            parseResult = false;
        }
        if (parseResult) {

            switch (repeatMode) {

                case MONTH:
                    adjustByMonthMode(cronFieldValues);
                    break;
                case WEEK:
                    adjustByWeekMode(cronFieldValues);
                    break;
                case YEAR:
                    adjustByYearMode(cronFieldValues);
                    break;
                default:
                    break;
            }

        } else {
            log.info("cron解析失败");
        }
    }

    /**
     * 周模式勾选解析
     *
     * @param cronFieldValues 每个周期的cron表达式对应值
     */
    private void adjustByWeekMode(Map<CronFieldName, Object> cronFieldValues) {
        // Ticks each weekday box whose Quartz number is among the day-of-week candidates and
        // clears the others. For example, "2,4" ticks ckmon and ckwed. The value is the
        // two-element array built by parseCron, with the candidate list first.
        for (Map.Entry<CronFieldName, Object> it : cronFieldValues.entrySet()) {
            if (it.getValue() == null) {
                continue;
            }
            if (it.getKey() != CronFieldName.DAY_OF_WEEK) {
                continue;
            }
            Object[] fieldValue = (Object[]) it.getValue();
            List<Integer> weeks = (List<Integer>) fieldValue[0];
            for (int week = 1; week <= 7; week++) {
                if (weeks.contains(week)) {
                    setModelValue(CKWEEK[week - 1], 1);
                } else {
                    setModelValue(CKWEEK[week - 1], 0);
                }
            }
        }
    }

    /**
     * 年模式勾选解析
     *
     * @param cronFieldValues 每个周期的cron表达式对应值
     */
    private void adjustByYearMode(Map<CronFieldName, Object> cronFieldValues) {
        // Fills the yearly controls. Day-of-week candidates go to the weekday combos, and when
        // there are several the last one wins. ckbyweek is ticked when an order is present, and an
        // order of -1 is shown as "L". Months tick their boxes and clear ckbyweek. Days tick the
        // day boxes. Entries come from an EnumMap, so they arrive in CronFieldName declaration
        // order, which decides which ckbyweek write comes last.
        for (Map.Entry<CronFieldName, Object> it : cronFieldValues.entrySet()) {
            if (it.getValue() == null) {
                continue;
            }
            if (it.getKey() == CronFieldName.DAY_OF_WEEK) {
                Object[] fieldValue = (Object[]) it.getValue();
                List<Integer> weeks = (List<Integer>) fieldValue[0];
                for (Integer week : weeks) {
                    this.setModelValue(COM_WEEKBY_MONTH, week);
                    this.setModelValue(COM_WEEK, week);
                }
                if (!CollectionUtils.isEmpty(weeks) && fieldValue[1] != null) {
                    this.setModelValue(CKBY_WEEK, true);
                }
                if (fieldValue[1] == null) {
                    continue;
                }
                // The order comes from "#"; for example, "2#3" gives weekday 2 and order 3, while
                // "L" forms carry -1.
                int nth = (Integer) fieldValue[1];
                if (nth == -1) {
                    this.setModelValue(COMNOBY_MONTH, "L");
                    this.setModelValue(COMNO, "L");
                } else {
                    this.setModelValue(COMNOBY_MONTH, nth);
                    this.setModelValue(COMNO, nth);
                }

            } else if (it.getKey() == CronFieldName.MONTH) {
                List<Integer> months = (List<Integer>) it.getValue();
                if (!CollectionUtils.isEmpty(months)) {
                    setModelValue(CKBY_WEEK, Boolean.FALSE);
                }
                for (int month = 1; month <= 12; month++) {
                    if (months.contains(month)) {
                        setModelValue(CKMONTH[month - 1], 1);
                    } else {
                        setModelValue(CKMONTH[month - 1], 0);
                    }
                }
            } else if (it.getKey() == CronFieldName.DAY_OF_MONTH) {
                List<Integer> days = (List<Integer>) it.getValue();
                if (!CollectionUtils.isEmpty(days)) {
                    for (int day = 1; day <= 31; day++) {
                        if (days.contains(day)) {
                            setModelValue(CKDATE[day - 1], 1);
                        } else {
                            setModelValue(CKDATE[day - 1], 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 月模式勾选解析
     *
     * @param cronFieldValues 每个周期的cron表达式对应值
     */
    private void adjustByMonthMode(Map<CronFieldName, Object> cronFieldValues) {
        // Fills the month-mode controls. A day-of-week rule sets the week-tab combos and
        // comno/comweek, and activates the week tab when an order is present. A day-of-month of
        // exactly [-1] means "L": it ticks last day, selects the day tab and clears every day box.
        // Other day lists tick matching boxes and select the day tab.
        for (Map.Entry<CronFieldName, Object> it : cronFieldValues.entrySet()) {
            if (it.getValue() == null) {
                continue;
            }
            if (it.getKey() != CronFieldName.DAY_OF_MONTH) {
                if (it.getKey() == CronFieldName.DAY_OF_WEEK) {
                    Object[] fieldValue = (Object[]) it.getValue();
                    List<Integer> weeks = (List<Integer>) fieldValue[0];
                    for (Integer week : weeks) {
                        this.setModelValue("comweekbyweek", week);
                        this.setModelValue(COM_WEEK, week);
                    }
                    if (!CollectionUtils.isEmpty(weeks) && fieldValue[1] != null) {
                        Tab tab = this.getControl("tabap");
                        tab.activeTab("tabweekpage");
                    }
                    if (fieldValue[1] == null) {
                        continue;
                    }
                    int nth = (Integer) fieldValue[1];
                    if (nth == -1) {
                        this.setModelValue("comnobyweek", "L");
                        this.setModelValue(COMNO, "L");
                    } else {
                        this.setModelValue("comnobyweek", nth);
                        this.setModelValue(COMNO, nth);

                    }

                }
                continue;
            }

            List<Integer> days = (List<Integer>) it.getValue();
            if (!CollectionUtils.isEmpty(days) && days.size() == 1 && days.get(0) == -1) {
                setModelValue("cklastday", 1);
                setModelValue(COMBDORW, DAY);
                for (int day = 1; day <= 31; day++) {
                    setModelValue(CKDATE[day - 1], 0);
                }
                continue;
            }

            if (!CollectionUtils.isEmpty(days)) {
                setModelValue("cklastday", 0);
                setModelValue(COMBDORW, DAY);
                for (int day = 1; day <= 31; day++) {
                    if (days.contains(day)) {
                        setModelValue(CKDATE[day - 1], 1);
                    } else {
                        setModelValue(CKDATE[day - 1], 0);
                    }
                }
            }
        }
    }

    /**
     * 按周期反解析cron表达式，对应勾选框联动勾选
     *
     * @param cronexpress
     * @return
     */
    private Map<CronFieldName, Object> parseCron(String cronexpress) {
        // Expands each Quartz field into concrete candidate values: month 1 to 12, second and
        // minute 0 to 59, hour 0 to 23, day-of-month 0 to 31. Day-of-week becomes a two-element
        // array of the candidate list and the order. Special characters that the generator rejects
        // are handled separately; year and day-of-year are skipped.
        CronParser cronParser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
        Cron cron = cronParser.parse(cronexpress);
        log.info("cron反解析 cronexpress={}", cronexpress);
        Map<CronFieldName, CronField> items = cron.retrieveFieldsAsMap();
        Map<CronFieldName, Object> cronFieldValues = new EnumMap<>(CronFieldName.class);
        for (Map.Entry<CronFieldName, CronField> it : items.entrySet()) {
            CronFieldName fieldName = it.getKey();
            CronField cronField = it.getValue();
            if (fieldName == CronFieldName.MONTH) {
                cronFieldValues.put(fieldName, FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(1, 12));
            } else if (fieldName == CronFieldName.MINUTE) {
                cronFieldValues.put(fieldName, FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 59));
            } else if (fieldName == CronFieldName.HOUR) {
                cronFieldValues.put(fieldName, FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 23));
            } else if (fieldName == CronFieldName.SECOND) {
                cronFieldValues.put(fieldName, FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 59));
            } else if (fieldName == CronFieldName.DAY_OF_MONTH) {
                // A day-of-month "L" makes the generator throw, so it is stored as [-1]. Other
                // rejected day-of-month forms leave no entry, and the callers then skip that
                // field.
                try {
                    cronFieldValues.put(fieldName, FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 31));
                } catch (IllegalArgumentException e) {
                    if (cronField.getExpression() instanceof On
                            && ((On) cronField.getExpression()).getSpecialChar().getValue() == SpecialChar.L) {
                        List<Integer> lastday = new ArrayList<>();
                        lastday.add(-1);
                        cronFieldValues.put(fieldName, lastday);
                    }
                }

            } else if (fieldName == CronFieldName.DAY_OF_WEEK) {
                Object[] value = new Object[2];
                try {
                    value[0] = FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(1, 7);
                    value[1] = null;
                    cronFieldValues.put(fieldName, value);
                } catch (Exception e) {
                    // For "L" and "#" day-of-week forms, the special character is stripped and
                    // candidates are generated from the plain weekday. The order is kept apart: -1
                    // for L, so "6L" gives [6] and -1, and the "#" number for HASH, so "2#3" gives
                    // [2] and 3. Any other failure is rethrown to adjustByCron.
                    if (cronField.getExpression() instanceof On) {
                        On dayofweekExpression = (On) cronField.getExpression();
                        SpecialChar weekSpecialChar = dayofweekExpression.getSpecialChar().getValue();
                        value = new Object[2];
                        if (weekSpecialChar == SpecialChar.L) {
                            On withoutL = new On(dayofweekExpression.getTime(),
                                    new SpecialCharFieldValue(SpecialChar.NONE), dayofweekExpression.getNth());
                            value[1] = -1;
                            value[0] = FieldValueGeneratorFactory
                                    .forCronField(
                                            new CronField(cronField.getField(), withoutL, cronField.getConstraints()))
                                    .generateCandidates(1, 7);
                            cronFieldValues.put(fieldName, value);
                        } else if (weekSpecialChar == SpecialChar.HASH) {
                            On withoutSeq = new On(dayofweekExpression.getTime(),
                                    new SpecialCharFieldValue(SpecialChar.NONE),
                                    dayofweekExpression.getNth());
                            value[1] = dayofweekExpression.getNth().getValue();
                            value[0] = FieldValueGeneratorFactory.forCronField(
                                    new CronField(cronField.getField(), withoutSeq, cronField.getConstraints()))
                                    .generateCandidates(1, 7);
                            cronFieldValues.put(fieldName, value);
                        } else {
                            throw e;
                        }

                    } else {
                        throw e;
                    }
                }

            } else if ((fieldName == CronFieldName.DAY_OF_YEAR) || (fieldName == CronFieldName.YEAR)) {

            }
        }

        return cronFieldValues;
    }

    /**
     * Delegates to ZkConfig. The value fills the txthost field of a new plan.
     */
    public static String getHostIpAddress() {
        return ZkConfig.getHostIpAddress();
    }

    /**
     * The detect button needs a job and an enabled plan, the same checks as doexecute. It then
     * asks for confirmation under the DETECT_TASK id.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (BTN_DETECT_TASK.equals(evt.getItemKey())) {
            if (this.getModel().getValue("job") == null && CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY))) {
                this.getView().showErrorNotification(ResManager.loadKDString("未配置调度作业，请配置后，再次尝试。", "SavePlugin_85", BOS_SCHEDULE_FORMPLUGIN));
                return;
            }
            Object status = this.getModel().getValue("status");
            if (!STATUS_ENABLE.equals(status)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("调度计划已禁用，请启用后再检测。", "SavePlugin_128", BOS_SCHEDULE_FORMPLUGIN)));
                return;
            }
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(DETECT_TASK, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("是否检测该计划？", "SavePlugin_127", BOS_SCHEDULE_FORMPLUGIN),
                    MessageBoxOptions.YesNo, confirmCallBackListener);

        }
    }

    /**
     * Acts only on a Yes answer. Both actions prefer the entry rows and fall back to the header
     * job only when there are none. Execution loads each job's JobInfo, skips disabled jobs and
     * jobs whose app is missing (adding a line to the error text), attaches the plan id and the
     * stored notification settings, and dispatches. Detection first validates every row and caches
     * each task class's appid and rescheduled flags, then builds one info map per job for the
     * modal form.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            DynamicObject dynamicJob = (DynamicObject) this.getModel().getValue("job");
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
            if (StringUtils.equals("executejob", messageBoxClosedEvent.getCallBackId())) {
                String scheduleId = this.getModel().getValue("id").toString();
                // Notification settings are read from the stored plan by id, not from the form.
                ScheduleMsgInfo scheduleMsgInfo = buildScheduleMsgInfo(scheduleId);

                StringBuilder errMsgBuilder = new StringBuilder();
                // 子项作业不为空，以子项作业为准
                if (!CollectionUtils.isEmpty(dynamicObjects)) {
                    for (DynamicObject dynamicObject : dynamicObjects) {

                        DynamicObject job = dynamicObject.getDynamicObject(JOBNUMBER);
                        if (job == null) {
                            continue;
                        }
                        String jobId = (String) job.getPkValue();

                        JobInfo jobInfo = ScheduleService.getInstance().getObjectFactory().getJobDao().get(jobId);
                        // The enabled check here produces a message line per job. The header-job
                        // path below relies instead on dispatchJob, which returns silently for a
                        // disabled job.
                        if (!jobInfo.isEnable()) {
                            errMsgBuilder.append(
                                    String.format(ResManager.loadKDString("%1s调度作业,未启用。%2s", "SavePlugin_86", BOS_SCHEDULE_FORMPLUGIN), jobInfo.getlName(), "\r\n"));
                            continue;
                        }
                        String appId = jobInfo.getAppId();
                        if (!isExistAppNum(appId)) {
                            errMsgBuilder.append(String.format(ResManager.loadKDString("%1s调度作业,执行类的应用ID不存在。%2s", "SavePlugin_119", BOS_SCHEDULE_FORMPLUGIN), jobInfo.getlName(), "\r\n"));
                            continue;
                        }
                        jobInfo.setScheduleId(scheduleId);
                        jobInfo.setScheduleMsgInfo(scheduleMsgInfo);
                        this.dispatchJob(jobInfo);
                    }
                    showExecuteMsg(errMsgBuilder);

                    // 测试执行直接在该方法生成运行日志
                    OperateOption option = OperateOption.create();
                    // The operation receives the entity's business app number through the
                    // appnumber variable.
                    option.setVariableValue("appnumber", this.getModel().getDataEntityType().getBizAppNumber());
                    OperationServiceHelper.executeOperate("doexecutelog", "sch_schedule",
                            new DynamicObject[]{getModel().getDataEntity()}, option);

                } else {
                    if (dynamicJob != null) {
                        JobInfo jobInfo = ScheduleService.getInstance().getObjectFactory().getJobDao()
                                .get(String.valueOf(dynamicJob.getPkValue()));
                        String appId = jobInfo.getAppId();
                        if (!isExistAppNum(appId)) {
                            errMsgBuilder.append(String.format(ResManager.loadKDString("%1s调度作业,执行类的应用ID不存在。%2s", "SavePlugin_119", BOS_SCHEDULE_FORMPLUGIN), jobInfo.getlName(), "\r\n"));
                            showExecuteMsg(errMsgBuilder);
                            return;
                        }
                        jobInfo.setScheduleId(scheduleId);
                        jobInfo.setScheduleMsgInfo(scheduleMsgInfo);
                        this.dispatchJob(jobInfo);
                        showExecuteMsg(new StringBuilder());
                    }

                }
            } else if (StringUtils.equals(DETECT_TASK, messageBoxClosedEvent.getCallBackId())) {
                FormShowParameter formShowParameter = new FormShowParameter();
                List<Map<String, Object>> scheduleInfos = new ArrayList<>();
                Map<Object, DynamicObject> taskClassFromCache = new HashMap<>(2);

                // 子项作业不为空，以子项作业为准
                if (!CollectionUtils.isEmpty(dynamicObjects)) {
                    // A first pass fails fast on an empty row or a job without a task class,
                    // before any info map is built. Task classes are loaded from cache once per id
                    // into taskClassFromCache.
                    for (DynamicObject jobEntry : this.getModel().getEntryEntity(ENTRYENTITY)) {
                        Object jobObj = jobEntry.get(JOBNUMBER);
                        if (jobObj == null) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("请删除作业分录为空的记录。", "SavePlugin_130", BOS_SCHEDULE_FORMPLUGIN)));
                            return;
                        }
                        DynamicObject job = (DynamicObject) jobObj;
                        DynamicObject taskClass = job.getDynamicObject(TASKCLASSNAME);
                        if (taskClass == null) {
                            String jobNumber = job.getString(NUMBER);
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("编码为【%S】的作业的执行程序为空。", "SavePlugin_129", BOS_SCHEDULE_FORMPLUGIN), jobNumber));
                            return;
                        }
                        Object taskClassId = job.getDynamicObject(TASKCLASSNAME).get("id");
                        Map<Object, DynamicObject> taskClassMap = BusinessDataReader.loadFromCache(taskClass.getDataEntityType().getName(), "appid, rescheduled", new QFilter[]{new QFilter("id", "=", taskClassId)});
                        taskClassFromCache.put(taskClassId, taskClassMap.get(taskClassId));
                    }

                    // The second pass can assume every row has a job and a cached task class.
                    for (DynamicObject jobEntry : this.getModel().getEntryEntity(ENTRYENTITY)) {
                        createScheduleInfo(scheduleInfos, (DynamicObject) jobEntry.get(JOBNUMBER), taskClassFromCache);
                    }
                } else {
                    if (dynamicJob != null) {
                        DynamicObject taskClass = dynamicJob.getDynamicObject(TASKCLASSNAME);
                        if (taskClass == null) {
                            String jobNumber = dynamicJob.getString(NUMBER);
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("编码为【%S】的作业的执行程序为空。", "SavePlugin_129", BOS_SCHEDULE_FORMPLUGIN), jobNumber));
                            return;
                        }
                        Object taskClassId = dynamicJob.getDynamicObject(TASKCLASSNAME).get("id");
                        Map<Object, DynamicObject> taskClassMap = BusinessDataReader.loadFromCache(taskClass.getDataEntityType().getName(), "appid, rescheduled", new QFilter[]{new QFilter("id", "=", taskClassId)});
                        taskClassFromCache.put(taskClassId, taskClassMap.get(taskClassId));
                        createScheduleInfo(scheduleInfos, dynamicJob, taskClassFromCache);
                    }
                }
                // 所有信息组装好后调出表单，进行作业检测
                if (!CollectionUtils.isEmpty(scheduleInfos)) {
                    formShowParameter.setCustomParam("detectScheduleInfos", SerializationUtils.toJsonString(scheduleInfos));
                }
                formShowParameter.setFormId("sch_detecttask");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Collects one job's values for the detect form. The cached task-class row must be present,
     * and its rescheduled flag and the job's runconcurrent flag are unboxed, so neither may be
     * null. Both booleans are turned into localized supported/unsupported and parallel/serial
     * labels. A failed language lookup falls back to the zh_CN locale display name. Org and user
     * names are added only when present.
     */
    private void createScheduleInfo(List<Map<String, Object>> scheduleInfos, DynamicObject job, Map<Object, DynamicObject> taskClassFromCache) {
        Map<String, Object> info = new HashMap<>();
        info.put(SCHEDULE_ID, this.getModel().getValue("id"));
        info.put("jobId", job.get("id"));
        info.put("jobnumber", job.get(NUMBER));
        String jobStatus = job.getString("status");

        info.put(JOB_STATUS, jobStatus);
        Object taskClassId = job.getDynamicObject(TASKCLASSNAME).get("id");
        DynamicObject appIdAndReschedule = taskClassFromCache.get(taskClassId);
        info.put(APPID, appIdAndReschedule.get("appid"));
        Boolean rescheduled = (Boolean) appIdAndReschedule.get("rescheduled");
        String rescheduleStatus = rescheduled ? ResManager.loadKDString("支持", "SavePlugin_136", BOS_SCHEDULE_FORMPLUGIN) : ResManager.loadKDString("不支持", "SavePlugin_137", BOS_SCHEDULE_FORMPLUGIN);
        info.put(RE_SCHEDULE, rescheduleStatus);
        Boolean runConCurrent = (Boolean) job.get("runconcurrent");
        String runOrderStatus = runConCurrent ? ResManager.loadKDString("并行", "SavePlugin_138", BOS_SCHEDULE_FORMPLUGIN) : ResManager.loadKDString("串行", "SavePlugin_139", BOS_SCHEDULE_FORMPLUGIN);
        info.put(RUN_ORDER, runOrderStatus);

        String runByLang = (String) job.get("runbylang");
        try {
            String langName = getLangName(runByLang);
            info.put(RUN_LANG, langName);
        } catch (Exception e) {
            log.info("Schedule***getLangName error", e);
            info.put(RUN_LANG, Lang.zh_CN.getLocale().getDisplayName());
        }

        Object runByOrg = job.get("runbyorg");
        if (runByOrg instanceof DynamicObject) {
            ILocaleString name = ((DynamicObject) runByOrg).getLocaleString(NAME);
            if (name != null) {
                info.put(RUN_ORG, name.getLocaleValue());
            }
        }

        Object runByUser = job.get("runbyuser");
        if (runByUser instanceof DynamicObject) {
            ILocaleString userName = ((DynamicObject) runByUser).getLocaleString(NAME);
            if (userName != null) {
                info.put(RUN_USER, userName.getLocaleValue());
            }
        }
        scheduleInfos.add(info);
    }

    /**
     * A blank language gives the name of the default enabled language, or the zh_CN locale display
     * name if none is marked default. Otherwise it returns the name of the enabled language whose
     * number matches, or the raw value; for example, "en_US" not enabled returns "en_US".
     */
    private String getLangName(String runByLang) {

        String langName = "";
        List<EnabledLang> enabledLang = InteServiceHelper.getEnabledLang();
        if (StringUtils.isBlank(runByLang)) {
            for (EnabledLang lang : enabledLang) {
                if (lang.getIsDefault()) {
                    langName = lang.getName();
                    break;
                }
            }
            if (StringUtils.isBlank(langName)) {
                langName = Lang.zh_CN.getLocale().getDisplayName();
            }
            return langName;
        }
        for (EnabledLang lang : enabledLang) {
            if (runByLang.equals(lang.getNumber())) {
                langName = lang.getName();
                break;
            }
        }
        if (StringUtils.isBlank(langName)) {
            langName = runByLang;
        }
        return langName;
    }

    /**
     * Any collected errors open a modal detail form with the text; an empty builder shows the
     * "executed, check the run log" message.
     */
    private void showExecuteMsg(StringBuilder errMsgBuilder) {
        if (StringUtils.isNotBlank(errMsgBuilder.toString())) {
            FormShowParameter showParameter = new FormShowParameter();
            String errMsg = errMsgBuilder.toString();
            showParameter.setCustomParam("errMsg", errMsg);

            showParameter.setFormId("sch_scheduletip_details");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            this.getView().showForm(showParameter);
        } else {
            this.getView().showMessage(ResManager.loadKDString("调度作业已执行，请稍后查询运行日志列表。", "SavePlugin_84", BOS_SCHEDULE_FORMPLUGIN));
        }
    }

    /**
     * 构建调度计划的消息通知信息
     *
     * @param scheduleId
     * @return
     */
    private ScheduleMsgInfo buildScheduleMsgInfo(String scheduleId) {

        // Only the first loaded row is used. A missing principal or receiver is sent as 0L, and
        // the key casts assume Long keys.
        DynamicObject[] doList = BusinessDataServiceHelper.load("sch_schedule",
                "schprincipal,sfailnotify,ssuccessnotify,snotifytype,msgreceiver,smsgcontent,stimeout,saborted",
                new QFilter[]{new QFilter("id", "=", scheduleId)});
        ScheduleMsgInfo msgInfo = new ScheduleMsgInfo();
        if (doList != null) {
            DynamicObject dynamicObject = doList[0];

            Object schprincipal = dynamicObject.get("schprincipal");

            if (schprincipal == null) {

                msgInfo.setSchPrincipal(0L);
            } else {
                DynamicObject schp = (DynamicObject) schprincipal;
                msgInfo.setSchPrincipal((Long) schp.getPkValue());
            }

            Object msgreceiver = dynamicObject.get("msgreceiver");

            if (msgreceiver == null) {

                msgInfo.setMsgreceiver(0L);
            } else {
                DynamicObject msgr = (DynamicObject) msgreceiver;
                msgInfo.setMsgreceiver((Long) msgr.getPkValue());
            }

            msgInfo.setFailNotify(dynamicObject.getBoolean("sfailnotify"));
            msgInfo.setSuccessNotify(dynamicObject.getBoolean("ssuccessnotify"));
            msgInfo.setNotifyType(dynamicObject.getString("snotifytype"));

            msgInfo.setMsgContent(dynamicObject.getString("smsgcontent"));
            msgInfo.setTimeOut(dynamicObject.getBoolean("stimeout"));
            msgInfo.setAborted(dynamicObject.getBoolean("saborted"));
        }

        return msgInfo;
    }

    /**
     * 分发作业执行
     *
     * @param jobInfo
     */
    private void dispatchJob(JobInfo jobInfo) {
        // Prepares a JobInfo for an immediate business run, with group 0 and one execution. A job
        // with retries, or a route mode other than RAMDOM, gets the maximum group from
        // DbJobOperation.getGroupMax() instead. Sharding jobs are sent once per shard; everything
        // else is marked fromScheduler and sent to the master.
        if (!jobInfo.isEnable()) {

            log.debug("{}调度作业未启用", jobInfo.getlName());
            return;
        }
        // A blank app id defaults to "bos", which isExistAppNum also accepts without a lookup.
        if (StringUtils.isBlank(jobInfo.getAppId())) {
            jobInfo.setAppId("bos");
        }

        long groupId = 0;
        jobInfo.setGroupId(groupId);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setExecuteTime(1);
        if ((jobInfo.getRetryTime() > 0) || (jobInfo.getRouteMode() != RouteMode.RAMDOM)) {
            groupId = DbJobOperation.getGroupMax();
            jobInfo.setGroupId(groupId);
        }

        // A sharding job whose params lack SHAREPARAMS returns without dispatching. When params
        // are null or empty, it falls through to the normal dispatch.
        if (jobInfo.getRouteMode() != null && jobInfo.getRouteMode() == RouteMode.SHARDINGTASK) {
            Map<String, Object> params = jobInfo.getParams();
            if (params != null && params.size() > 0) {
                Object shareParams = params.get(SHAREPARAMS);
                if (shareParams == null) {
                    return;
                }

                List<ShardingParam> shareParamList = new ArrayList<>();
                try {
                    // The shard value is read as a JSON array of ShardingParam or, failing that,
                    // as a JSON object whose entries each become one shard. For example,
                    // {"a":"x","b":"y"} gives two dispatches with indexes 1 and 2, each with
                    // executeTime 2.
                    shareParamList = JSON.parseArray((String) shareParams, ShardingParam.class);
                } catch (Exception e) {
                    HashMap<String, String> shareParamMap = JSON.parseObject((String) shareParams, HashMap.class);
                    for (Map.Entry<String, String> paramEntry : shareParamMap.entrySet()) {
                        shareParamList.add(new ShardingParam(paramEntry.getKey(), paramEntry.getValue()));

                    }
                }
                int index = 0;
                for (ShardingParam shardingParam : shareParamList) {
                    index++;
                    jobInfo.setShardingParam(shardingParam);
                    jobInfo.setShareIndex(index);
                    jobInfo.setExecuteTime(shareParamList.size());
                    JobClient.dispatch(jobInfo);
                }
                return;
            }
        }
        jobInfo.setFromScheduler(true);
        JobClient.dispatchToMaster(jobInfo);
    }

    /**
     * 判断bos_devportal_bizapp中是否存在该应用编码
     *
     * @return true/false
     */
    private boolean isExistAppNum(String appNum) {

        // "bos" in any case counts as existing; any other number must match a bos_devportal_bizapp
        // row in the cache load.
        if (StringUtils.equalsIgnoreCase("bos", appNum)) {
            return true;
        }

        return !BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", new QFilter[]{new QFilter(NUMBER, "=", appNum)}).isEmpty();
    }

    /**
     * Looks up plan ids by number with a parameterized query on the basedata route and returns the
     * first FID found.
     */
    public String getScheduleId(String number) {

        String sql = "SELECT FID FROM T_SCH_SCHEDULE WHERE FNUMBER = ?";

        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FNUMBER", java.sql.Types.VARCHAR, number);

        List<String> scheduleIds = DB.query(DBRoute.basedata, sql, params, rs -> {
            List<String> ids = new ArrayList<>(8);
            while (rs.next()) {
                ids.add(rs.getString("FID"));
            }
            return ids;
        });

        return scheduleIds.get(0);
    }


    /**
     * Ticks the start hour's box on a new record or after a mode change. For example, a start at
     * 09:xx ticks ckhour_09. The entity is set directly and then only that control is refreshed.
     */
    private void initHourValue(DynamicObject planObj, Calendar startTime, OperationStatus status,
                               boolean isCallPropertyChange) {
        if ((status == OperationStatus.ADDNEW) || isCallPropertyChange) {
            int h = startTime.get(Calendar.HOUR_OF_DAY);
            String currentHour = (h < 10) ? CKHOUR_0 + h : CKHOUR + h;
            planObj.set(currentHour, "1");
            this.getView().updateView(currentHour);
        }

    }

    /**
     * Ticks the start day's box, only for a new record. For example, day 15 ticks CKDATE[14],
     * "ckfifteen".
     */
    private void initDayValue(DynamicObject planObj, Calendar startTime, OperationStatus status) {
        if (status == OperationStatus.ADDNEW) {
            int currentDay = startTime.get(Calendar.DAY_OF_MONTH);
            planObj.set(CKDATE[currentDay - 1], "1");
            this.getView().updateView(CKDATE[currentDay - 1]);
        }

    }

    /**
     * Calendar.MONTH counts from 0, so it indexes CKMONTH without adjustment; month 0 ticks
     * "ckjan".
     */
    private void initMonthValue(DynamicObject planObj, Calendar startTime, OperationStatus status,
                                boolean isCallPropertyChange) {
        if ((status == OperationStatus.ADDNEW) || isCallPropertyChange) {
            int currentMonth = startTime.get(Calendar.MONTH);
            planObj.set(CKMONTH[currentMonth], "1");
            this.getView().updateView(CKMONTH[currentMonth]);
        }

    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday, so subtracting one gives the CKWEEK index;
     * Sunday ticks "cksun".
     */
    private void initWeekValue(DynamicObject planObj, Calendar startTime, OperationStatus status,
                               boolean isCallPropertyChange) {
        if ((status == OperationStatus.ADDNEW) || isCallPropertyChange) {
            int currentWeek = startTime.get(Calendar.DAY_OF_WEEK);
            planObj.set(CKWEEK[currentWeek - 1], "1");
            this.getView().updateView(CKWEEK[currentWeek - 1]);
        }

    }

    /**
     * Brackets the write in beginInit/endInit, as the class does for its programmatic writes, then
     * refreshes the bound control with updateView so the form shows the new value.
     */
    private void setModelValue(String key, Object value) {
        getModel().beginInit();
        getModel().setValue(key, value);
        getModel().endInit();
        getView().updateView(key);
    }

}
