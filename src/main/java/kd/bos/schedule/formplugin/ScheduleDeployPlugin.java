/*
 * Runs a schedule data import and export page. The toolbar's upload and item-click events come to
 * this plugin. An uploaded file is parsed by ScheduleExportUtil and passed to the
 * IScheduleDeployService deploy service. The result is rendered as HTML, and duplicate-index
 * messages from multi-language tables are written as metadata logs. Export opens the
 * sch_exportfile modal, and closedCallBack writes an operation log, reads the chosen schedules,
 * downloads the generated file and renders a summary. Both paths fill the same count, description
 * and time fields and switch from the initial area to the log area; initLogDetailData switches
 * them back.
 */
package kd.bos.schedule.formplugin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.dataentity.AbstractDeployEntity;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.dataentity.DeployScriptEntity;
import kd.bos.schedule.dataentity.JobMainEntity;
import kd.bos.schedule.dataentity.TaskDefineMainEntity;
import kd.bos.schedule.dataentity.dao.ScheduleEntityReader;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 调度数据导入导出的表单插件
 *
 */
public class ScheduleDeployPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(ScheduleDeployPlugin.class);
    // 表单控件key
    // 调度计划数量
    private static String KEY_SCHCOUNT = "schcount";
    // 调度作业数量
    private static String KEY_JOBCOUNT = "jobcount";
    // 执行程序数量
    private static String KEY_TASKCOUNT = "taskcount";
    // 操作时间
    private static String KEY_OPTIME = "optime";
    // 调度计划描述
    private static String KEY_SCHDESC = "schdesc";
    // 调度作业描述
    private static String KEY_JOBDESC = "jobdesc";
    // 执行程序描述
    private static String KEY_TASKDESC = "taskdesc";
    // 人员头像
    private static String KEY_IMAGE = "iamge";
    // 未操作日志区域控件
    private static String KEY_INITLOGFLEX = "initlogflex";
    // 操作日志区域控件
    private static String KEY_LOGFLEX = "logflex";
    // 操作日志输出控件
    private static String KEY_HTMLAP = "htmlap";
    // 导出操作key
    private static String OPKEY_EXPORT = "export";

    /**
     * Resource project key passed with every ResManager.loadKDString lookup, so all localized
     * texts here resolve from one project.
     */
    private static final String BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";
    // 6个空格的缩进
    private static String sixEmptyText = "      ";
    //以4个空格开头
    private static String fourEmptyText = "    ";
    /**
     * 任务定义多条数据的业务唯一性重复返回结果
     */
    private static final String TASK_DEFINE_MAIN_ENTITYL_REPEAT_INDEX_MSG = "taskDefineMainEntityLRepeatIndexMsg";

    /**
     * 作业解析多条数据的业务唯一性重复返回结果
     */
    private static final String JOB_MAIN_ENTITYL_REPEAT_INDEX_MSG = "jobMainEntityLRepeatIndexMsg";

    /**
     * 调度解析多条数据的业务唯一性重复返回结果
     */
    private static final String SCHEDULE_MAIN_ENTITYL_REPEAT_INDEX_MSG = "scheduleMainEntityLRepeatIndexMsg";

    /**
     * 任务定义多语言表名
     */
    private static final String T_SCH_TASKDEFINE_L = "T_SCH_TASKDEFINE_L";

    /**
     * 作业多语言表名
     */
    private static final String T_SCH_JOB_L = "T_SCH_JOB_L";

    /**
     * 调度多语言表名
     */
    private static final String T_SCH_SCHEDULE_L = "T_SCH_SCHEDULE_L";

    /**
     * 默认头像URL
     */
    private static final String PHOTOURL_DEFAULT = "/images/pc/emotion/default_person_82_82.png";

    /**
     * Registers this plugin for both upload and item-click events of the "toolbarap" toolbar;
     * without it afterUpload, beforeUpload and itemClick would never be called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addUploadListener(this);
        toolbar.addItemClickListener(this);
    }

    /**
     * Prepares a new page: fills the user fields, sets the avatar, stores the org, resets the log
     * area and locks the toolbar for users without rights.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        RequestContext rs = RequestContext.get();
        long userId = rs.getCurrUserId();
        // Both user fields are given the same user id; the form's field binding resolves it into
        // the user record they display.
        getModel().setValue("username", userId);
        getModel().setValue("usernumber", userId);
        getView().setVisible(false, "useravatarfield");

        // The avatar is only set when the id resolved to a user record; otherwise the image
        // control keeps its configured default.
        if (getModel().getValue("username") instanceof DynamicObject) {
            Image userImage = getControl(KEY_IMAGE);
            // Asks for the avatar of just this user and falls back to PHOTOURL_DEFAULT when the
            // returned path is blank or missing.
            Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true);
            String userAvatarPath = userAvatarPathMap.get(userId);
            if (StringUtils.isNotBlank(userAvatarPath)) {
                userImage.setUrl(userAvatarPath);
            } else {
                userImage.setUrl(PHOTOURL_DEFAULT);
            }
        }
        // 获取组织
        getModel().setValue("userorg", rs.getOrgId());

        // 初始化显示日志区域
        initLogDetailData();
        // Reads the request context again; it is the same per-request context as rs above.
        RequestContext rc = RequestContext.get();
        // The buttons stay enabled if the user is an admin or a super user; only when both checks
        // fail are they disabled and the tip shown. Disabling "import" also blocks the upload
        // path.
        if (!PermissionServiceHelper.isAdminUser(rc.getCurrUserId()) && !PermissionServiceHelper.isSuperUser(rc.getCurrUserId())) {
            // 非管理员或超级管理员禁用界面操作按钮
            this.getView().setEnable(false, "toolbarap", "export", "import", "refresh");
            this.getView().showTipNotification(ResManager.loadKDString("当前用户不是管理员或全功能用户，不能使用该功能。", "ScheduleDeployPlugin_15",
                    BOS_SCHEDULE_FORMPLUGIN));
        }
    }

    /**
     * 初始化日志区域显示
     */
    private void initLogDetailData() {
        // 调度计划数量
        getModel().setValue(KEY_SCHCOUNT, 0);
        // 调度作业数量
        getModel().setValue(KEY_JOBCOUNT, 0);
        // 执行程序数量
        getModel().setValue(KEY_TASKCOUNT, 0);
        // 引导调度计划描述
        getModel().setValue(KEY_SCHDESC, ResManager.loadKDString("暂无调度计划数据", "ScheduleDeployPlugin_1",
                BOS_SCHEDULE_FORMPLUGIN));
        // 引导调度作业描述
        getModel().setValue(KEY_JOBDESC, ResManager.loadKDString("暂无调度作业数据", "ScheduleDeployPlugin_2",
                BOS_SCHEDULE_FORMPLUGIN));
        // 引导执行程序描述
        getModel().setValue(KEY_TASKDESC, ResManager.loadKDString("暂无执行程序数据", "ScheduleDeployPlugin_3",
                BOS_SCHEDULE_FORMPLUGIN));
        // 操作时间
        getModel().setValue(KEY_OPTIME, "");
        // 隐藏操作日志区域
        getView().setVisible(false, KEY_OPTIME, KEY_LOGFLEX);
        // 显示未操作日志区域
        getView().setVisible(true, KEY_INITLOGFLEX);
    }

    /**
     * Runs before a file is sent: stores the first attachment's name in the page cache under
     * "filename". Extra attachments are not looked at.
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // 获取文件名称
        List<Map<String, Object>> infos = evt.getAttachInfos();
        // With no attachment info nothing is cached and the upload proceeds unchanged.
        if (infos == null || infos.isEmpty()) {
            return;
        }
        // String.valueOf turns a missing name into the text "null" rather than failing.
        getPageCache().put("filename", String.valueOf(infos.get(0).get("name")));
    }

    /**
     * Handles the uploaded file: parses it, deploys its schedules and script plugins, then reports
     * the result and writes metadata logs. Only the first uploaded URL is processed.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // 获取文件路径
        Object[] urls = evt.getUrls();
        if (urls == null || urls.length == 0) {
            return;
        }
        String url = (String) urls[0];
        // 导入的数据集合（调度计划）List<DeployScheduleEntity>、（调度插件）List<DeployScriptEntity>
        List<AbstractDeployEntity> deployEntities = new ArrayList<>(10);
        // 操作日志输出区域
        Html html = this.getControl(KEY_HTMLAP);
        // 导入处理
        try {
            // The returned map carries the parsed schedule data, the script data and the
            // "errFiles" list of files that failed to parse.
            Map<String, Object> importData = ScheduleExportUtil.getImportData(url);
            deployEntities.addAll((Collection<? extends AbstractDeployEntity>) importData.get(ScheduleExportUtil.DEPLOY_SCHEDULE_DATA));
            List<DeployScriptEntity> deployScriptEntities = (List<DeployScriptEntity>) importData.get(ScheduleExportUtil.DEPLOY_SCRIPT_DATA);
            if (deployScriptEntities != null) {
                deployEntities.addAll(deployScriptEntities);
            }
            // The deploy service is looked up by name on each import, not held in a field.
            IScheduleDeployService service = (IScheduleDeployService) ServiceFactory.getService("IScheduleDeployService");
            // The result map is read for "success", "msg" and the three duplicate-index lists
            // named by the constants above.
            Map<String, Object> result = service.deploy(deployEntities);
            List<String> taskDefineMainEntityLRepeatIndexMsg = (List<String>)result.get(TASK_DEFINE_MAIN_ENTITYL_REPEAT_INDEX_MSG);
            List<String> jobMainEntityRepeatIndexMsg = (List<String>)result.get(JOB_MAIN_ENTITYL_REPEAT_INDEX_MSG);
            List<String> scheduleMainEntityRepeatIndexMsg = (List<String>)result.get(SCHEDULE_MAIN_ENTITYL_REPEAT_INDEX_MSG);

            // String.valueOf then parseBoolean treats a missing "success" as false: null becomes
            // "null", which parses to false, so the error branch runs.
            if (Boolean.parseBoolean(String.valueOf(result.get("success")))) {
                // The parsed entities, failed file names and the three duplicate lists feed the
                // HTML report; failed files are listed there, not treated as an overall failure.
                outputImportResult(deployEntities,(List<String>)importData.get("errFiles"), taskDefineMainEntityLRepeatIndexMsg,
                        jobMainEntityRepeatIndexMsg, scheduleMainEntityRepeatIndexMsg);
            } else {
                // The service's "msg" is shown inside the localized failure text; the log area is
                // left unchanged in this branch.
                getView().showErrorNotification(String.format(ResManager.loadKDString("导入失败： %s",
                        "ScheduleDeployPlugin_14", BOS_SCHEDULE_FORMPLUGIN),result.get("msg")));
            }

            // Metadata logging runs after both success and failure. Its own try block keeps a
            // logging error, including a null list from the result map, from reaching the outer
            // catch and showing a second import failure. Only a fixed message is logged, without
            // the exception.
            try{
                MetadataLogService metadataLogService = ServiceFactory.getService(MetadataLogService.class);
                addScheduleDeployMetaLog(T_SCH_TASKDEFINE_L, "sch_taskdefine", taskDefineMainEntityLRepeatIndexMsg, metadataLogService);
                addScheduleDeployMetaLog(T_SCH_JOB_L, "sch_job", jobMainEntityRepeatIndexMsg, metadataLogService);
                addScheduleDeployMetaLog(T_SCH_SCHEDULE_L, "sch_schedule", scheduleMainEntityRepeatIndexMsg, metadataLogService);
            }catch (Exception e){
                logger.error("记录多语言唯一索引操作日志异常");
            }
        } catch (Exception e) {
            // Any failure in parsing, deploying or building the report lands here. It is logged
            // with its stack trace and its message is shown both as a notification and in the HTML
            // log area.
            logger.error("导入失败", e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("导入失败： %s",
                    "ScheduleDeployPlugin_14", BOS_SCHEDULE_FORMPLUGIN), e.getMessage()));
            html.setConent(e.getMessage());
        }
    }

    /**
     * Writes one metadata deploy log for a multi-language table when its duplicate-index list has
     * entries. The form id comes from the entity number and the app id from the form number.
     * Nothing is written for an empty list.
     */
    private void addScheduleDeployMetaLog(String localeTableName, String formNum, List<String> logList, MetadataLogService metadataLogService){
        if(!logList.isEmpty()) {
            // Uses a newline plus tab as the separator, so the stored log is plain text rather
            // than the HTML form used on the page.
            String logMsg = getLogMsg(localeTableName, logList, "\n\t");
            // Each record gets a freshly generated global id, so repeated imports never reuse a
            // log id.
            long logId = DB.genGlobalLongId();
            String formId = MetadataDao.getIdByNumber(formNum, MetaCategory.Entity);
            String bizAppId = BizAppServiceHelp.getAppIdByFormNum(formNum);
            metadataLogService.addScheduleDeployMetaLog(formId, formNum, logMsg, MetaLogType.Deploy.getValue(),
                    logId, bizAppId, ResManager.loadKDString("多语言表存在唯一索引重复数据", "ScheduleDeployPlugin_25",
                            BOS_SCHEDULE_FORMPLUGIN));
        }
    }

    /**
     * Builds a header naming the table, then one numbered, six-space-indented line per message,
     * each ending with wrapFlag. For T_SCH_JOB_L with ["a","b"] and "</br>", the result is header
     * + "</br>" + "      1. a</br>" + "      2. b</br>". An empty list yields only the header and
     * one wrapFlag.
     */
    private String getLogMsg(String tableName, List<String> logList, String wrapFlag){
        StringBuilder logMsg  = new StringBuilder(String.format(ResManager.loadKDString("多语言表[%s]存在唯一索引重复数据如下：", "ScheduleDeployPlugin_24",
                BOS_SCHEDULE_FORMPLUGIN), tableName));
        logMsg.append(wrapFlag);
        int index = 1;
        for(String msg : logList){
            logMsg.append(sixEmptyText).append(index).append(". ").append(msg).append(wrapFlag);
            index++;
        }
        return logMsg.toString();
    }

    /**
     * Handles the export and refresh buttons; other item keys are ignored here, since import
     * arrives through the upload events.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (StringUtils.equals(OPKEY_EXPORT, evt.getItemKey())) {
            // 导出
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("sch_exportfile");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The callback's action id "export" is what closedCallBack matches when the modal
            // closes; changing one side without the other would drop the export.
            CloseCallBack cb = new CloseCallBack(this, OPKEY_EXPORT);
            fsp.setCloseCallBack(cb);
            getView().showForm(fsp);
        } else if (StringUtils.equals("refresh", evt.getItemKey())) {
            // 刷新，清空日志
            Html html = this.getControl(KEY_HTMLAP);
            // Refresh clears the HTML log before initLogDetailData hides the log area and zeroes
            // the counts.
            html.setConent("");
            // 初始化显示日志区域
            initLogDetailData();
        }
    }

    /**
     * Acts only when the export modal closes and returns a Map; closing it without data leaves the
     * page as it was.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // 导出数据
        if (StringUtils.equals(OPKEY_EXPORT, evt.getActionId())) {
            Object data = evt.getReturnData();
            if (data instanceof Map) {
                Map<String, Object> returnData = (Map<String, Object>) data;
                // The modal is expected to return the chosen schedule ids as a Set of strings
                // under "scheduleIds" and an "override" value.
                Set<String> scheduleIds = (Set<String>) returnData.get("scheduleIds");
                // Any failure below is caught, shown as an export failure and written into the
                // HTML log area.
                try {
                    // 保存导出日志
                    buildExportLog();
                    // 查询导出调度数据
                    List<String> ids = new ArrayList<>(scheduleIds.size());
                    ids.addAll(scheduleIds);
                    // Only the "override" value is forwarded to the reader; it is passed through
                    // untouched.
                    Map<String, Object> params = new HashMap<>(3);
                    params.put("override", returnData.get("override"));
                    List<DeployScheduleEntity> deployDatas = ScheduleEntityReader.getDeployDatasByScheduleId(ids, params);
                    // 导出数据下载地址
                    getView().download(ScheduleExportUtil.getDeployFileDownloadUrl(deployDatas));
                    // The success tip is shown right after the download is triggered, before the
                    // summary is rendered.
                    getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "ScheduleDeployPlugin_16",
                            BOS_SCHEDULE_FORMPLUGIN));
                    // 导出成功日志显示
                    outputExportResult(deployDatas);
                } catch (Exception e) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("导出失败：%s",
                            "ScheduleDeployPlugin_17", BOS_SCHEDULE_FORMPLUGIN), e.getMessage()));
                    // 操作日志输出区域
                    Html html = this.getControl(KEY_HTMLAP);
                    html.setConent(e.getMessage());
                }
            }
        }
    }

    /**
     * 导出日志显示
     *
     * @param deployDatas
     */
    private void outputExportResult(List<DeployScheduleEntity> deployDatas) {
        // 操作日志输出区域
        Html html = this.getControl(KEY_HTMLAP);
        // Builds the export summary HTML from the schedules that were written to the file.
        StringBuilder builder = new StringBuilder();
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        builder.append("<br>");
        // The job and task lists are filled only to count them for the count fields below.
        List<JobMainEntity> jobs = new ArrayList<>(deployDatas.size());
        List<TaskDefineMainEntity> tasks = new ArrayList<>(deployDatas.size());
        StringBuilder scheduleDetail = new StringBuilder();
        StringBuilder jobDetail = new StringBuilder();
        StringBuilder taskDetail = new StringBuilder();
        int scheduleIndex = 1;
        int jobIndex = 1;
        int taskIndex = 1;
        // Numbering runs across the whole export, not per schedule. For example, two schedules
        // with 2 and 1 jobs list their jobs as 1, 2, 3, and the job count becomes 3.
        for (DeployScheduleEntity it : deployDatas) {
            // Names and numbers go through getDisplayValue, so blanks show as "-" and
            // HTML-sensitive characters are escaped before reaching the Html control.
            scheduleDetail.append(sixEmptyText).append(scheduleIndex++).append(". ")
                    .append(getDisplayValue(it.getScheduleMainEntity().getName())).append("（").append(getDisplayValue(it.getScheduleMainEntity().getNumber())).append("）")
                    .append("<br>");
            for (JobMainEntity job : it.getJobMainEntityList()) {
                jobs.add(job);
                jobDetail.append(sixEmptyText).append(jobIndex++).append(". ")
                        .append(getDisplayValue(job.getName())).append("（").append(getDisplayValue(job.getNumber())).append("）")
                        .append("<br>");
            }
            for (TaskDefineMainEntity taskEntity : it.getJobTaskMainEntityList()) {
                tasks.add(taskEntity);
                taskDetail.append(sixEmptyText).append(taskIndex++).append(". ")
                        .append(getDisplayValue(taskEntity.getName())).append("（").append(getDisplayValue(taskEntity.getNumber())).append("）")
                        .append("<br>");
            }
        }
        // 导出详情
        builder.append(fourEmptyText).append(ResManager.loadKDString("导出详情：", "ScheduleDeployPlugin_4",
                BOS_SCHEDULE_FORMPLUGIN)).append("<br>");
        // Sections follow a fixed order of schedules, jobs and then programs, each under a
        // four-space heading.
        builder.append(fourEmptyText).append(ResManager.loadKDString("调度计划：", "ScheduleDeployPlugin_5",
                BOS_SCHEDULE_FORMPLUGIN)).append("<br>");
        builder.append(scheduleDetail);
        builder.append("<br>");
        builder.append(fourEmptyText).append(ResManager.loadKDString("调度作业：", "ScheduleDeployPlugin_6",
                BOS_SCHEDULE_FORMPLUGIN)).append("<br>");
        builder.append(jobDetail);
        builder.append("<br>");
        builder.append(fourEmptyText).append(ResManager.loadKDString("执行程序：", "ScheduleDeployPlugin_7",
                BOS_SCHEDULE_FORMPLUGIN)).append("<br>");
        builder.append(taskDetail);
        builder.append("</pre>").append("</p>");
        // Replaces the whole log area; earlier import or export output is not kept.
        html.setConent(builder.toString());
        // 回写数据
        // 调度计划数量
        getModel().setValue(KEY_SCHCOUNT, deployDatas.size());
        // 调度作业数量
        getModel().setValue(KEY_JOBCOUNT, jobs.size());
        // 执行程序数量
        getModel().setValue(KEY_TASKCOUNT, tasks.size());
        // 本次成功导出调度计划
        getModel().setValue(KEY_SCHDESC, ResManager.loadKDString("本次成功导出调度计划", "ScheduleDeployPlugin_8",
                BOS_SCHEDULE_FORMPLUGIN));
        // 调度作业
        getModel().setValue(KEY_JOBDESC, ResManager.loadKDString("调度作业", "ScheduleDeployPlugin_9",
                BOS_SCHEDULE_FORMPLUGIN));
        // 执行程序
        getModel().setValue(KEY_TASKDESC, ResManager.loadKDString("执行程序", "ScheduleDeployPlugin_10",
                BOS_SCHEDULE_FORMPLUGIN));
        // 操作时间
        getModel().setValue(KEY_OPTIME, String.format(ResManager.loadKDString("操作时间：%s", "ScheduleDeployPlugin_11",
                BOS_SCHEDULE_FORMPLUGIN), sdf.format(new Date())));
        // 显示操作日志区域
        getView().setVisible(true, KEY_OPTIME, KEY_LOGFLEX);
        // 隐藏未操作日志区域
        getView().setVisible(false, KEY_INITLOGFLEX);
    }

    /**
     * 调度导入成功后详细信息打印
     *
     * @param deployEntities
     */
    private void outputImportResult(List<AbstractDeployEntity> deployEntities,
                                    List<String> errFileNames, List<String> taskDefineMainEntityLRepeatIndexMsg,
                                    List<String> jobMainEntityRepeatIndexMsg, List<String> scheduleMainEntityRepeatIndexMsg) {
        // Splits the mixed list by concrete type. Any other subtype throws KDBizException, which
        // afterUpload's outer catch reports as an import failure.
        List<DeployScheduleEntity> scheduleEntities = new ArrayList<>(deployEntities.size());
        List<DeployScriptEntity> deployScriptEntities = new ArrayList<>(8);
        for (AbstractDeployEntity deployEntity : deployEntities) {
            if (deployEntity instanceof DeployScheduleEntity) {
                scheduleEntities.add((DeployScheduleEntity) deployEntity);

            } else if (deployEntity instanceof DeployScriptEntity) {
                deployScriptEntities.add((DeployScriptEntity) deployEntity);
            } else {
                throw new KDBizException("analyse result error");
            }
        }
        // 操作日志输出区域
        Html html = this.getControl(KEY_HTMLAP);
        StringBuilder builder = new StringBuilder();
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The job and task lists exist only for the counts written back later.
        List<JobMainEntity> jobs = new ArrayList<>(scheduleEntities.size());
        List<TaskDefineMainEntity> tasks = new ArrayList<>(scheduleEntities.size());
        StringBuilder scheduleDetail = new StringBuilder();
        StringBuilder jobDetail = new StringBuilder();
        StringBuilder taskDetail = new StringBuilder();
        StringBuilder scriptDetail = new StringBuilder();
        //校验，调度是否存在作业或作业执行程序
        StringBuilder errSchDetail = new StringBuilder();
        int scheduleIndex = 1;
        int jobIndex = 1;
        int taskIndex = 1;
        int scriptIndex = 1;

        // Maps each imported schedule id to the name from the file, used when the stored record
        // has a blank name.
        Map<String, String> scheduleNames = new HashMap<>(15);
        for (DeployScheduleEntity it : scheduleEntities) {
            scheduleNames.put(it.getScheduleMainEntity().getId(), it.getScheduleMainEntity().getName());
        }

        // The first filter limits the query to the imported ids. The second matches a schedule
        // that has no job, or one with an entry row whose job reference no longer resolves.
        QFilter[] schFilters = new QFilter[2];
        Set<String> scheduleIds = scheduleNames.keySet();
        schFilters[0] = new QFilter("id", "in", scheduleIds.toArray(new String[scheduleIds.size()]));
        //组内无作业
        schFilters[1] = new QFilter("job.number", "is null", "");
        //组内有作业，但作业表存在，作业值已经被删除
        schFilters[1].or(new QFilter("entryentity.jobnumber.number", "is null", "").and(new QFilter("entryentity.id", "is not null", "")));
        // Queries the stored data after deploy, so it reflects what was actually saved, not what
        // the file contained.
        DynamicObjectCollection errSchs = QueryServiceHelper.query("sch_schedule", "id,number,name", schFilters);
        Set<String> errSchIds = new HashSet<>(errSchs.size());
        // The broken-link section is built only when the query returns rows; its count is the
        // number of rows returned.
        if (!errSchs.isEmpty()) {
            errSchDetail.append("<br>");
            //存在关联异常的调度计划%s个
            errSchDetail.append(fourEmptyText).append(String.format(ResManager.loadKDString("存在关联异常的调度计划%s个",
                    "ScheduleDeployPlugin_21", BOS_SCHEDULE_FORMPLUGIN), errSchs.size())).append("<br>");
            //关联异常详情：
            errSchDetail.append(fourEmptyText).append(ResManager.loadKDString("关联异常详情：", "ScheduleDeployPlugin_23",
                    BOS_SCHEDULE_FORMPLUGIN)).append("<br>");
            int n = 1;
            for (DynamicObject errSch : errSchs) {
                String errSchId = errSch.getString("id");
                errSchIds.add(errSchId);
                String errSchName = errSch.getString("name");
                // A blank stored name falls back to the name from the file; getDisplayValue then
                // turns a still-blank name into "-".
                if (StringUtils.isBlank(errSchName)) {
                    errSchName = scheduleNames.get(errSchId);
                }
                // These entries use "n." with no indent, unlike the indented success entries.
                errSchDetail.append(n).append(".").append(getDisplayValue(errSchName)).append("（").append(getDisplayValue(errSch.getString("number"))).append("）").append("<br>");
                n++;
            }
            errSchDetail.append("<br>");
        }

        // Set when any duplicate-index list is non-empty; it adds a tip after the success
        // notification.
        boolean hasRepeatIndexError = false;
        // Duplicate messages go at the top of their section, ahead of the normal entries, with
        // "</br>" as the separator so getLogMsg produces HTML line breaks.
        if (!scheduleMainEntityRepeatIndexMsg.isEmpty()) {
            scheduleDetail.append(getLogMsg(T_SCH_SCHEDULE_L, scheduleMainEntityRepeatIndexMsg, "</br>"));
            scheduleDetail.append("</br>");
            hasRepeatIndexError = true;
        }
        if(!jobMainEntityRepeatIndexMsg.isEmpty()) {
            jobDetail.append(getLogMsg(T_SCH_JOB_L, jobMainEntityRepeatIndexMsg, "</br>"));
            jobDetail.append("</br>");
            hasRepeatIndexError = true;
        }
        if(!taskDefineMainEntityLRepeatIndexMsg.isEmpty()) {
            taskDetail.append(getLogMsg(T_SCH_TASKDEFINE_L, taskDefineMainEntityLRepeatIndexMsg, "</br>"));
            taskDetail.append("</br>");
            hasRepeatIndexError = true;
        }

        // A schedule with broken links is left out of the schedule list and does not advance its
        // numbering, but its jobs and programs are still listed and counted. The schedule count
        // field still uses every parsed schedule.
        for (DeployScheduleEntity it : scheduleEntities) {
            //存在关联问题的调度计划不做统计
            if (!errSchIds.contains(it.getScheduleMainEntity().getId())) {
                scheduleDetail.append(sixEmptyText).append(scheduleIndex++).append(". ")
                        .append(getDisplayValue(it.getScheduleMainEntity().getName())).append("（").append(getDisplayValue(it.getScheduleMainEntity().getNumber())).append("）")
                        .append("<br>");
            }
            for (JobMainEntity job : it.getJobMainEntityList()) {
                jobs.add(job);
                jobDetail.append(sixEmptyText).append(jobIndex++).append(". ")
                        .append(getDisplayValue(job.getName())).append("（").append(getDisplayValue(job.getNumber())).append("）")
                        .append("<br>");
            }
            for (TaskDefineMainEntity taskEntity : it.getJobTaskMainEntityList()) {
                tasks.add(taskEntity);
                taskDetail.append(sixEmptyText).append(taskIndex++).append(". ")
                        .append(getDisplayValue(taskEntity.getName())).append("（").append(getDisplayValue(taskEntity.getNumber())).append("）")
                        .append("<br>");
            }
        }
        // Script files are listed by file name through cleanXSSParam directly, so a blank name is
        // appended as is instead of becoming "-".
        for (DeployScriptEntity deployScriptEntity : deployScriptEntities) {
            scriptDetail.append(sixEmptyText).append(scriptIndex++).append(". ").append(cleanXSSParam(deployScriptEntity.getFileName())).append("<br>");
        }
        // Failed file names from parsing come first, then broken-link schedules, then the success
        // details, in that order.
        if (errFileNames.size() > 0) {
            builder.append("<br>");
            //存在导入失败的调度文件%s个
            builder.append(fourEmptyText).append(String.format(ResManager.loadKDString("存在导入失败的调度文件%s个",
                    "ScheduleDeployPlugin_19", BOS_SCHEDULE_FORMPLUGIN), errFileNames.size())).append("<br>");
            //导入失败详情：
            builder.append(fourEmptyText).append(ResManager.loadKDString("导入失败详情：", "ScheduleDeployPlugin_20",
                    BOS_SCHEDULE_FORMPLUGIN)).append("<br>");
            int n = 1;
            for (String errFileName : errFileNames) {
                builder.append(n).append(".").append(getDisplayValue(errFileName)).append("<br>");
                n++;
            }
            builder.append("<br>");
        }
        // The broken-link block already carries its own leading and trailing breaks, so it is
        // appended as is.
        if (errSchDetail.length() > 0) {
            builder.append(errSchDetail);
        }
        //关联成功详情：
        builder.append("<br>");
        builder.append(fourEmptyText).append(ResManager.loadKDString("关联成功详情：", "ScheduleDeployPlugin_22",
                BOS_SCHEDULE_FORMPLUGIN)).append("<br>");
        //调度计划：
        builder.append(fourEmptyText).append(ResManager.loadKDString("调度计划：", "ScheduleDeployPlugin_5",
                BOS_SCHEDULE_FORMPLUGIN)).append("<br>");
        builder.append(scheduleDetail);
        builder.append("<br>");
        //调度作业：
        builder.append(fourEmptyText).append(ResManager.loadKDString("调度作业：", "ScheduleDeployPlugin_6",
                BOS_SCHEDULE_FORMPLUGIN)).append("<br>");
        builder.append(jobDetail);
        builder.append("<br>");
        //执行程序
        builder.append(fourEmptyText).append(ResManager.loadKDString("执行程序：", "ScheduleDeployPlugin_7",
                BOS_SCHEDULE_FORMPLUGIN)).append("<br>");
        builder.append(taskDetail);
        builder.append("<br>");
        //调度脚本插件：
        builder.append(fourEmptyText).append(ResManager.loadKDString("调度脚本插件：", "ScheduleDeployPlugin_27",
                BOS_SCHEDULE_FORMPLUGIN)).append("<br>");
        builder.append(scriptDetail);

        builder.append("</pre>").append("</p>");
        // Replaces the whole log area with this import's report.
        html.setConent(builder.toString());
        // 回写信息
        // 调度计划数量
        getModel().setValue(KEY_SCHCOUNT, scheduleEntities.size());
        // 调度作业数量
        getModel().setValue(KEY_JOBCOUNT, jobs.size());
        // 执行程序数量
        getModel().setValue(KEY_TASKCOUNT, tasks.size());
        // 本次成功导入调度计划
        getModel().setValue(KEY_SCHDESC, ResManager.loadKDString("本次成功导入调度计划", "ScheduleDeployPlugin_12",
                BOS_SCHEDULE_FORMPLUGIN));
        // 调度作业
        getModel().setValue(KEY_JOBDESC, ResManager.loadKDString("调度作业", "ScheduleDeployPlugin_9",
                BOS_SCHEDULE_FORMPLUGIN));
        // 执行程序
        getModel().setValue(KEY_TASKDESC, ResManager.loadKDString("执行程序", "ScheduleDeployPlugin_10",
                BOS_SCHEDULE_FORMPLUGIN));
        // 操作时间
        getModel().setValue(KEY_OPTIME, String.format(ResManager.loadKDString("操作时间：%s", "ScheduleDeployPlugin_11",
                BOS_SCHEDULE_FORMPLUGIN), sdf.format(new Date())));
        // 显示操作日志区域
        getView().setVisible(true, KEY_OPTIME, KEY_LOGFLEX);
        // 隐藏未操作日志区域
        getView().setVisible(false, KEY_INITLOGFLEX);
        // Success is shown whenever this method is reached. A duplicate-index tip follows it,
        // pointing the user to the log area.
        getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ScheduleDeployPlugin_13", BOS_SCHEDULE_FORMPLUGIN));
        if(hasRepeatIndexError) {
            getView().showTipNotification(ResManager.loadKDString("相关多语言表存在唯一索引重复数据，详情请查看下方日志。",
                    "ScheduleDeployPlugin_26", BOS_SCHEDULE_FORMPLUGIN));
        }
    }

    /**
     * Returns "-" for null, empty or whitespace-only input; otherwise returns the escaped text.
     * For example, null becomes "-" and "a<b" becomes "a&lt;b".
     */
    private String getDisplayValue(String value) {
        String v;
        if (StringUtils.isBlank(value)) {
            v = "-";
        } else {
            v = cleanXSSParam(value);
        }
        return v;
    }

    /**
     * Replaces double quotes, single quotes, < and > with HTML entities; blank input is returned
     * unchanged, so null stays null. These characters carry no special meaning in a regex, so
     * replaceAll matches them literally. For example, "<b>" becomes "&lt;b&gt;".
     */
    private String cleanXSSParam(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        } else {
            // 查询出的名称有可能是跨站脚本，转义一下
            String cleanValue = value;
            cleanValue = cleanValue.replaceAll("\"", "&quot;");
            cleanValue = cleanValue.replaceAll("'", "&#39;");
            cleanValue = cleanValue.replaceAll("<", "&lt;");
            cleanValue = cleanValue.replaceAll(">", "&gt;");
            return cleanValue;
        }

    }

    /**
     * Records one "sch_export" operation against the "sch_schedule" form through the ILogService
     * log service; the localized name "调度数据导出" is both the operation name and its description.
     */
    private static void buildExportLog() {
        ILogService logService = (ILogService)ServiceFactory.getService("ILogService");
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("调度数据导出", "ScheduleDeployPlugin_18",BOS_SCHEDULE_FORMPLUGIN);
        AppLogInfo logInfo = doBuildLogInfo("sch_schedule", "sch_export", opNameBridge);
        logService.addLog(logInfo);
    }

    /**
     * Fills an operation log entry from the current request context: user, org, client type and
     * login IP, along with the "sys" app id and the current time.
     */
    private static AppLogInfo doBuildLogInfo(String formId, String opNumber, MultiLangEnumBridge opNameBridge) {
        OpLogAppInfo logInfo = new OpLogAppInfo();
        // The user id from the request context is converted with Long.valueOf before it is set.
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("sys"));
        logInfo.setBizObjID(formId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(opNumber, opNameBridge);
        logInfo.setOpDesc(opNameBridge);
        return logInfo;
    }

}
