/*
 * Runs a step-by-step health report for the scheduling system inside a form. It covers the master
 * node, each executor, the mq, redis and optional zk middleware, the configuration of each chosen
 * job, and finally a detect task sent per job whose progress is polled. The progress bar's
 * listener is the engine: on every tick detectTask reads the current step from the page cache,
 * does one small unit of work and writes the next step back. afterBindData must run first; it
 * caches the executors, hides all result controls, checks the master and starts the bar at the
 * executor step. The first job and the first task fill design-time controls, while every later one
 * gets controls built at runtime with its index appended to each key. All progress lives in
 * page-cache strings (step, sub-step and index keys), and the plugin has no instance fields.
 */
package kd.bos.schedule.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.message.MessageCreator;
import kd.bos.schedule.next.ClientObservableUtils;
import kd.bos.schedule.server.next.ServerObservableUtils;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.smc.ManageServiceHelper;

/**
 * 作业探测报告插件
 *
 */
public class ScheduleDetecTaskPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key for the JSON list of executor maps with the keys ip and isStarted, written
     * once in afterBindData and read on every executor tick by detectExecutor.
     */
    private static final String EXECUTOR_SERVER_INFO_CACHE = "executorServerInfoCache";
    /**
     * Key of the progress bar control whose ticks drive every detection step; startProgressBar and
     * stopProgressBar look it up through the view each time.
     */
    private static final String PROGRESSBAR_KEY = "progressbarap";
    /**
     * Page-cache key of the top-level step name that detectTask switches on; each handler writes
     * the next step here, and a blank value makes a tick do nothing.
     */
    private static final String DETECT_STEP = "detectStep";
    //执行机检测
    private static final String EXECUTOR_DETECT = "executorDetect";
    //中间件检测mq
    private static final String MIDDLE_DETECT_MQ = "middleDetect_mq";
    //中间件检测redis
    private static final String MIDDLE_DETECT_REDIS = "middleDetect_redis";
    //中间件检测zk
    private static final String MIDDLE_DETECT_ZK = "middleDetect_zk";
    //执行机索引
    private static final String EXECUTOR_INDEX = "executorIndex";
    //激活中间件detect-tab
    private static final String TAB_ACTIVE_MIDDLE = "tabActiveMiddle";
    //激活作业detect-tab
    private static final String TAB_ACTIVE_JOB_INFO = "tabActiveJobInfo";
    //激活任务detect-tab
    private static final String TAB_ACTIVE_TASK_DETECT = "tabActiveDetectTask";
    //作业校验子步骤
    private static final String JOB_INFO_DETECT = "jobInfoDetect";
    //检查第一个作业，
    private static final String DETECT_FIRST_JOB = "detectFirstJob";
    //检查其它作业
    private static final String DETECT_OTHER_JOB = "detectOtherJob";
    //作业检查索引
    private static final String JOB_INFO_DETECT_JOB_INDEX = "jobInfoDetectJobIndex";
    //校验作业重新调度状态
    private static final String JOB_INFO_DETECT_RESCHEDULE = "rescheduleDetect";
    //校验作业编码
    private static final String JOB_INFO_DETECT_JOBNUMBER = "jobNumberDetect";
    //校验作业状态
    private static final String JOB_INFO_DETECT_JOB_STATUS = "jobStatusDetect";
    //校验执行程序的应用是否发布等状态
    private static final String JOB_INFO_DETECT_APP_STATUS = "appDetect";
    //校验执行程序顺序（自由/串行/并行）
    private static final String JOB_INFO_DETECT_RUN_ORDER = "runOrderDetect";
    //校验执行程序执行组织
    private static final String JOB_INFO_DETECT_ORG = "orgDetect";
    //校验执行程序配置的用户
    private static final String JOB_INFO_DETECT_RUN_USER = "runUserDetect";
    /**
     * Sub-step value for the execution language item, which runs between run order and
     * organization in both job detectors.
     */
    private static final String JOB_INFO_DETECT_ENV_LANG = "envLangDetect";
    //发送探测任务
    private static final String SEND_DETECT_TASK = "sendDetectTask";
    //健康/成功/存在颜色
    private static final String COLOR_GREEN = "#26b175";
    //异常/错误/阻断颜色
    private static final String COLOR_RED = "#fb2323";
    //警戒/提醒颜色
    private static final String COLOR_YELLOW = "#FFA940";
    //说明文字颜色
    private static final String COLOR_GRAY = "#999999";
    //flex通用高度
    private static final String GENERAL_FLEX_HEIGHT = "25px";
    //flex图标宽度
    private static final String GENERAL_ICON_FLEX_WIDTH = "30px";
    //作业编码说明控件外边距
    private static final String GENERAL_JOB_NUMBER_RIGHT_MARGIN = "10px";
    //作业编码控件宽度
    private static final String GENERAL_JOB_NUMBER_WIDTH = "270px";
    //探测项控件左外边距
    private static final String GENERAL_CHECK_ITEM_FLEX_LEFT_MARGIN = "140px";
    //探测项结果控件宽度
    private static final String GENERAL_JOB_CHECK_ITEM_RESULT_LABWITH = "130px";
    /**
     * Width given to the green time label inside each runtime task item row built by
     * createTaskItemCheckFlex.
     */
    private static final String GENERAL_TASK_CHECK_ITEM_RESULT_LABWITH = "170px";
    //横向排列
    private static final String FLEX_DIRECTION_ROW = "row";
    //应用Id的key
    private static final String APPID = "appId";
    //任务Id的key
    private static final String TASKID = "taskId";
    //任务探测任务
    private static final String DETECT_TASKS = "detectTasks";
    //作业编码的flex
    private static final String JOB_NUMBER_FLEX = "jobnumberflex";
    //作业校验项的flex
    private static final String JOB_CHECK_FLEX = "jobcheckflex";
    //作业刷新icon的flex
    private static final String ICON_FLEX = "iconflex";
    //刷新的图标
    private static final String REFRESH_FONT = "kdfont kdfont-shuaxin2";
    //作业编码说明的label
    private static final String JOB_LAB = "joblab";
    //作业状态检测的flex
    private static final String JOB_STATUS_FLEX = "jobstatusflex";
    //作业状态的label
    private static final String JOB_STATUS_LAB = "jobstatuslab";
    //应用状态检测的flex
    private static final String APP_STATUS_FLEX = "appstatusflex";
    //应用状态的label
    private static final String APP_STATUS_LAB = "appstatuslab";
    //作业重新调度的flex
    private static final String RESCHEDULE_FLEX = "rescheduleflex";
    //作业重新调度的label
    private static final String RESCHEDULE_LAB = "reschedulelab";
    //运行顺序的flex
    private static final String RUN_ORDER_FLEX = "runorderflex";
    //运行顺序说明的label
    private static final String RUN_ORDER_LAB = "runorderlab";
    //运行语言类型的flex
    private static final String RUN_LANG_FLEX = "runlangflex";
    //运行语言类型的label
    private static final String RUN_LANG_LAB = "runlanglab";
    //运行组织的flex
    private static final String RUN_ORG_FLEX = "runorgflex";
    //运行组织说明的label
    private static final String RUN_ORG_LAB = "runorglab";
    //运行用户的flex
    private static final String RUN_USER_FLEX = "runuserflex";
    //运行用户说明的label
    private static final String RUN_USER_LAB = "runuserlab";
    //任务探测的步骤
    private static final String TASK_DETECT_STEP = "taskDetectStep";
    //任务的第一个结果填充
    private static final String TASK_DETECT_FIRST_RESULT = "taskDetectFirstResult";
    //任务的其它结果填充
    private static final String TASK_DETECT_OTHER_RESULT = "taskDetectOtherResult";
    //任务探测结果索引
    private static final String TASK_DETECT_RESULT_INDEX = "taskDetectResultIndex";
    //任务探测的作业编码
    private static final String TASK_DETECT_JOB_NUMBER = "taskdetectjobnumber";
    //任务探测的作业编码，需要填写作业编码
    private static final String TASK_STEP_JOB_NUMBER = "taskJobNumber";
    //任务探测的禁用的作业，作业禁用任务探测终止
    private static final String TASK_STEP_DISABLE_JOB = "taskDisableJob";
    //正常的应用（已配置已部署）
    private static final String NORMAL_APP = "normalApp";
    //未绑定应用
    private static final String UNBIND_APP = "taskUnBindApp";
    //禁用应用
    private static final String DISABLE_APP = "taskDisableApp";
    //未部署应用
    private static final String UNDEPLOY_APP = "taskUnDeployApp";
    //生成调度时间点
    private static final String TASK_STEP_GEN_TIME = "taskGenTime";
    //允许触发调度任务的时间点
    private static final String TASK_STEP_ALLOW_FIRE = "taskAllowFire";
    //主节点分配任务的时间点
    private static final String TASK_STEP_DISPATCH_JOB = "taskDispatchJob";
    //接收任务的执行机实例
    private static final String TASK_STEP_RECEIVE_TASK_EXE = "receiveTaskExe";

    //任务执行机的IP
    private static final String TASK_STEP_RECEIVE_TASK_EXE_IP = "receiveTaskExeIp";
    //任务执行机接收任务的时间点
    private static final String TASK_STEP_RECEIVE_TASK = "taskReceiveTask";
    //任务执行机开始执行任务的时间点
    private static final String TASK_STEP_EXECUTE_TASK = "taskExecuteTask";
    //任务执行机任务完成的时间点
    private static final String TASK_STEP_COMPLETE_TASK = "taskCompleteTask";
    //任务探测的刷新按钮
    private static final String TASK_REFRESH_ICON = "taskrefreshicon";
    //应用异常时的结果标签
    private static final String TASK_APP_ERROR_RESULT_LAB = "apperrorlab";
    /**
     * Keys of the design-time result labels for the first task's items; later tasks build new
     * labels with the task index appended, so gentime with index 2 becomes gentime2.
     */
    private static final String TASK_GEN_TIME_RESULT_LAB = "gentime";
    private static final String TASK_ALLOW_FIRE_TIME_RESULT_LAB = "allowfiretime";
    private static final String TASK_DISPATCH_JOB_TIME_RESULT_LAB = "dispatchjobtime";
    private static final String TASK_RECEIVE_TASK_EXE_RESULT_LAB = "instanceid";
    private static final String TASK_RECEIVE_TASK_EXE_IP_RESULT_LAB = "instanceip";
    private static final String TASK_RECEIVE_TIME_RESULT_LAB = "receivetime";
    private static final String TASK_EXECUTE_TASK_TIME_RESULT_LAB = "executetasktime";
    private static final String TASK_COMPLETE_TASK_TIME_RESULT_LAB = "completetasktime";
    //任务应用异常flex
    private static final String TASK_APP_ERROR_FLEX = "apperrorflex";
    //任务探测的禁用作业的flex
    private static final String TASK_DISABLE_JOB_FLEX = "disablejobflex";
    /**
     * Flex and title-label keys of the task items; the first task reveals the design-time
     * controls, and later tasks get new ones keyed with these prefixes plus their index.
     */
    private static final String TASK_GEN_TIME_FLEX = "gentimeflex";
    private static final String TASK_GEN_TIME_LAB = "gentimelab";
    private static final String TASK_ALLOW_FIRE_FLEX = "allowfireflex";
    private static final String TASK_ALLOW_FIRE_LAB = "allowfirelab";
    private static final String TASK_DISPATCH_JOB_FLEX = "dispatchjobflex";
    private static final String TASK_DISPATCH_JOB_LAB = "dispatchjoblab";
    private static final String TASK_RECEIVE_TASK_EXE_FLEX = "receivetaskexeflex";
    private static final String TASK_RECEIVE_TASK_EXE_LAB = "receivetaskexelab";
    private static final String TASK_RECEIVE_TASK_EXE_IP_FLEX = "receivetaskexeipflex";
    private static final String TASK_RECEIVE_TASK_EXE_IP_LAB = "receivetaskexeiplab";
    private static final String TASK_RECEIVE_TASK_FLEX = "receivetaskflex";
    private static final String TASK_RECEIVE_TASK_LAB = "receivetasklab";
    private static final String TASK_EXECUTE_TASK_FLEX = "executetaskflex";
    private static final String TASK_EXECUTE_TASK_LAB = "executetasklab";
    private static final String TASK_COMPLETE_TASK_FLEX = "completetaskflex";
    private static final String TASK_COMPLETE_TASK_LAB = "completetasklab";
    //任务的jobnumber的flex
    private static final String TASK_JOB_NUMBER_FLEX = "taskjobnumberflex";
    //任务的刷新的flex
    private static final String TASK_REFRESH_ICON_FLEX = "taskrefreshiconflex";
    /**
     * Key prefix of the 所属调度作业 caption label built for each task after the first.
     */
    private static final String TASK_JOB_LAB = "taskjoblab";
    /**
     * Container on the task tab to which createTaskDetectJobNumberFlex, createTaskDetectErrorFlex
     * and createTaskItemCheckFlex append their runtime rows.
     */
    private static final String TASK_DETECT_FLEX = "taskdetectflex";
    //中间件的tabKey
    private static final String TAB_KEY_MIDDLE = "middledetect";
    //作业的tabKey
    private static final String TAB_KEY_JOB_INFO = "jobinfodetect";
    //任务的tabKey
    private static final String TAB_KEY_TASK = "taskdetect";
    //执行机的flex
    private static final String EXE_MACHINE_FLEX = "exemachineflex";
    //执行机的ip的label
    private static final String EXE_IP_LAB = "exeiplab";
    //执行机的状态
    private static final String EXE_STATUS_LAB = "exestatuslab";
    //执行机的状态的flex
    private static final String EXE_STATUS_FLEX = "exestatusflex";
    //主机的刷新icon
    private static final String MASTER_REFRESH_ICON = "masterrefreshicon";
    //执行机的刷新icon
    private static final String EXE_REFRESH_ICON = "exerefreshicon";
    //mq的刷新icon
    private static final String MQ_REFRESH_ICON = "mqrefreshicon";
    //redis的刷新icon
    private static final String REDIS_REFRESH_ICON = "redisrefreshicon";
    //zk的刷新icon
    private static final String ZK_REFRESH_ICON = "zkrefreshicon";
    //作业的刷新icon
    private static final String JOB_REFRESH_ICON = "jobrefreshicon";
    //mq状态
    private static final String MQ_STATUS = "mqstatus";
    /**
     * Status labels for redis and zk, hidden at bind time and revealed with text and color by
     * detectMiddle.
     */
    private static final String REDIS_STATUS = "redisstatus";
    private static final String ZK_STATUS = "zkstatus";
    //作业编码
    private static final String JOB_NUMBER = "jobnumber";
    //作业状态
    private static final String JOB_STATUS = "jobstatus";
    //应用状态
    private static final String APP_STATUS = "appstatus";

    /**
     * Keys of the map returned by getAppStatus: the status code (one of the four app codes above),
     * its localized text and its color. The code is also copied into each cached detect task so
     * the result phase can pick the right error row.
     */
    private static final String APP_STATUS_NUM = "appstatusnum";
    private static final String APP_STATUS_DESC = "appstatusdesc";
    private static final String APP_STATUS_COLOR = "appstatuscolor";
    //执行顺序
    private static final String RUN_ORDER = "runorder";
    /**
     * Key of the execution language value in each job map and of its design-time result label.
     */
    private static final String RUN_LANG = "runlang";
    //运用组织
    private static final String RUN_ORG = "runorg";
    //运行用户
    private static final String RUN_USER = "runuser";
    //重新调度状态
    private static final String RESCHEDULE_STATUS = "reschedule";
    //自定义探测参数
    private static final String CUSTOM_DETECT_SCHEDULE_INFO = "detectScheduleInfos";
    /**
     * Terminal step that shows the success notification and stops the progress bar.
     */
    private static final String DETECT_SUCCESS = "detectSuccess";
    /**
     * Resource project passed to every ResManager.loadKDString lookup in this plugin.
     */
    private static final String BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";
    //作业启用
    private static final String ENABLE_JOB = "1";
    //flex的居中对齐
    private static final String FLEX_ALIGN_ITEMS = "center";

    /**
     * Logger for failures caught in detectTask and sendDetectTask and for an empty cached task
     * list.
     */
    private static final Log logger = LogFactory.getLog(ScheduleDetecTaskPlugin.class);

    /**
     * Registers the listener that turns each progress bar tick into one call of detectTask; the
     * bar is only started later, in afterBindData, after the step keys are in the page cache.
     */
    @Override
    public void initialize() {
        ProgressBar progressBar = this.getControl(PROGRESSBAR_KEY);
        progressBar.addProgressListener(new ProgresssListener() {
            @Override
            public void onProgress(ProgressEvent event) {
                detectTask();
            }
        });
    }

    /**
     * 执行探测步骤
     */
    private void detectTask() {

        // The page cache carries the step from one tick to the next; a blank step, as before
        // afterBindData sets one, makes the tick do nothing.
        IPageCache pageCache = this.getView().getPageCache();
        String detectStep = pageCache.get(DETECT_STEP);
        if (StringUtils.isNotBlank(detectStep)) {
            try {
                switch (detectStep) {
                    // One executor row is added per tick until detectExecutor moves the step to
                    // TAB_ACTIVE_MIDDLE; the master refresh icon is hidden here as well as in
                    // detecMaster.
                    case EXECUTOR_DETECT:
                        getView().setVisible(Boolean.TRUE, EXE_MACHINE_FLEX);
                        //主机状态图标隐藏
                        getView().setVisible(Boolean.FALSE, MASTER_REFRESH_ICON);
                        detectExecutor(pageCache);
                        break;
                    // This tick only switches to the middleware tab and shows the mq spinner; the
                    // mq check itself runs on the next tick because activeTab stores
                    // MIDDLE_DETECT_MQ as the step.
                    case TAB_ACTIVE_MIDDLE:
                        //执行机图标隐藏
                        getView().setVisible(Boolean.FALSE, EXE_REFRESH_ICON);
                        //激活中间件tab
                        activeTab(TAB_KEY_MIDDLE, MIDDLE_DETECT_MQ, pageCache);
                        //mq图标显示
                        getView().setVisible(Boolean.TRUE, MQ_REFRESH_ICON);
                        //非zk模式-隐藏zk
                        if (!ZkConfig.isSupportZk()) {
                            getView().setVisible(Boolean.FALSE, "zkflex");
                        }
                        break;
                    case MIDDLE_DETECT_MQ:
                        // Checks mq and moves the spinner on to the redis row, which the next tick
                        // checks.
                        detectMiddle("mq", MQ_STATUS, MIDDLE_DETECT_REDIS, pageCache);
                        //redis图标显示
                        getView().setVisible(Boolean.TRUE, REDIS_REFRESH_ICON);
                        //mq图标隐藏
                        getView().setVisible(Boolean.FALSE, MQ_REFRESH_ICON);
                        break;
                    // The redis step picks what follows: MIDDLE_DETECT_ZK when zk is supported,
                    // otherwise TAB_ACTIVE_JOB_INFO, so the zk tick exists only in zk mode.
                    case MIDDLE_DETECT_REDIS:
                        //检查redis
                        if (ZkConfig.isSupportZk()) {
                            //如果是zk模式--检查zk
                            detectMiddle("redis", REDIS_STATUS, MIDDLE_DETECT_ZK, pageCache);
                            //zk图标显示
                            getView().setVisible(Boolean.TRUE, ZK_REFRESH_ICON);
                        } else {
                            //无zk-检查作业信息
                            detectMiddle("redis", REDIS_STATUS, TAB_ACTIVE_JOB_INFO, pageCache);
                        }
                        //图标隐藏
                        getView().setVisible(Boolean.FALSE, REDIS_REFRESH_ICON);
                        break;
                    case MIDDLE_DETECT_ZK:
                        //检查zk
                        detectMiddle("zk", ZK_STATUS, TAB_ACTIVE_JOB_INFO, pageCache);
                        //图标隐藏
                        getView().setVisible(Boolean.FALSE, ZK_REFRESH_ICON);
                        break;
                    // Activates the job tab and primes the job sub-step at the job number item, so
                    // the first DETECT_FIRST_JOB tick fills the design-time job number label.
                    case TAB_ACTIVE_JOB_INFO:
                        activeTab(TAB_KEY_JOB_INFO, DETECT_FIRST_JOB, pageCache);
                        //校验标识第一个作业
                        pageCache.put(JOB_INFO_DETECT, JOB_INFO_DETECT_JOBNUMBER);
                        //编码标签框和图标显示
                        getView().setVisible(Boolean.TRUE, JOB_NUMBER);
                        getView().setVisible(Boolean.TRUE, JOB_REFRESH_ICON);
                        break;
                    // Each of these ticks handles one configuration item of one job; the sub-step
                    // lives under JOB_INFO_DETECT and, for later jobs, the job position under
                    // JOB_INFO_DETECT_JOB_INDEX.
                    case DETECT_FIRST_JOB:
                        detectFirstJob();
                        break;
                    case DETECT_OTHER_JOB:
                        detectOtherJob();
                        break;
                    // After the tab switch, the next tick sends all detect tasks at once in
                    // sendDetectTask.
                    case TAB_ACTIVE_TASK_DETECT:
                        activeTab(TAB_KEY_TASK, SEND_DETECT_TASK, pageCache);
                        break;
                    case SEND_DETECT_TASK:
                        sendDetectTask(pageCache);
                        break;
                    // Result ticks poll the detect data of one task item at a time and stay on the
                    // same item until its data arrives.
                    case TASK_DETECT_FIRST_RESULT:
                        taskDetectFirstResultFill();
                        break;
                    case TASK_DETECT_OTHER_RESULT:
                        taskDetectOtherResultFill();
                        break;
                    // Reached once the last task completes or ends with an error; stopping the bar
                    // ends the run.
                    case DETECT_SUCCESS:
                        this.getView().showSuccessNotification(ResManager.loadKDString("检测成功。", "ScheduleDetecTaskPlugin_5", BOS_SCHEDULE_FORMPLUGIN));
                        stopProgressBar();
                }
            } catch (Throwable t) {
                logger.error("Schedule***detectTask error", t);
                this.getView().showErrorNotification(ResManager.loadKDString("校验异常，详情请联系管理员。", "ScheduleDetecTaskPlugin_6", BOS_SCHEDULE_FORMPLUGIN));
                stopProgressBar();
            }
        }
    }

    private void startProgressBar() {
        ProgressBar progressBar = this.getView().getControl(PROGRESSBAR_KEY);
        progressBar.start();
    }

    /**
     * Ends the ticks; called on success, on any caught error and when a task list or index runs
     * out.
     */
    private void stopProgressBar() {
        ProgressBar progressBar = this.getView().getControl(PROGRESSBAR_KEY);
        progressBar.stop();
    }

    /**
     * 任务探测其它结果填充
     */
    private void taskDetectOtherResultFill() {
        // The cached task list is parsed again on each tick. This step is only reached when that
        // list holds more than one entry, and an absent or empty list stops the bar.
        String detectTasksStr = this.getView().getPageCache().get(DETECT_TASKS);
        List<Map<String, String>> detectTasks = null;
        if (StringUtils.isNotBlank(detectTasksStr)) {
            detectTasks = SerializationUtils.fromJsonStringToList(detectTasksStr, Map.class);
        }
        if (detectTasks == null || detectTasks.isEmpty()) {
            logger.info("detectTask have no detectTask");
            stopProgressBar();
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        //获取任务结果探测索引
        int taskIndex = Integer.parseInt(pageCache.get(TASK_DETECT_RESULT_INDEX));
        //探测索引超出任务数时停止进度
        if (detectTasks.size() > taskIndex) {
            // The index was stored by the previous task's completion; an index at or past the list
            // size falls to the else branch and stops the bar.
            Map<String, String> detectTask = detectTasks.get(taskIndex);
            String taskId = detectTask.get(TASKID);
            String jobStatus = detectTask.get(JOB_STATUS);
            String appStatusNum = detectTask.get(APP_STATUS_NUM);
            //获取任务探测的步骤
            String taskDetectStep = pageCache.get(TASK_DETECT_STEP);
            //探测项的title
            String taskItemLabName = "";
            // Each polling case builds its row only once data exists; createTaskItemCheckFlex
            // returns early on blank data without changing TASK_DETECT_STEP, so the next tick asks
            // again. Order: job number, allow fire, generate time, dispatch, executor instance,
            // its ip, receive, execute, complete.
            switch (taskDetectStep) {
                case TASK_STEP_JOB_NUMBER:
                    // Checks run in a fixed order: unbound app, undeployed app, disabled app, then
                    // disabled job. The first match shows a red reason row and ends this task at
                    // once. These are exactly the jobs sendDetectTask did not send, so an empty
                    // task id is never polled.
                    if (UNBIND_APP.equals(appStatusNum)) {
                        createTaskDetectJobNumberFlex(taskIndex, detectTask.get(JOB_NUMBER), TASK_STEP_JOB_NUMBER);
                        createTaskDetectErrorFlex(TASK_APP_ERROR_FLEX + taskIndex, TASK_APP_ERROR_RESULT_LAB + taskIndex, ResManager.loadKDString("执行程序未配置所属应用，任务检测终止。", "ScheduleDetecTaskPlugin_31", BOS_SCHEDULE_FORMPLUGIN));
                        //设置探测作业信息是否完成
                        nextTaskResultFillStep(detectTasks, taskIndex);
                    } else if (UNDEPLOY_APP.equals(appStatusNum)) {
                        createTaskDetectJobNumberFlex(taskIndex, detectTask.get(JOB_NUMBER), TASK_STEP_JOB_NUMBER);
                        createTaskDetectErrorFlex(TASK_APP_ERROR_FLEX + taskIndex, TASK_APP_ERROR_RESULT_LAB + taskIndex, ResManager.loadKDString("执行程序所属应用未部署，任务检测终止。", "ScheduleDetecTaskPlugin_32", BOS_SCHEDULE_FORMPLUGIN));
                        //设置探测作业信息是否完成
                        nextTaskResultFillStep(detectTasks, taskIndex);
                    } else if (DISABLE_APP.equals(appStatusNum)) {
                        createTaskDetectJobNumberFlex(taskIndex, detectTask.get(JOB_NUMBER), TASK_STEP_JOB_NUMBER);
                        createTaskDetectErrorFlex(TASK_APP_ERROR_FLEX + taskIndex, TASK_APP_ERROR_RESULT_LAB + taskIndex, ResManager.loadKDString("执行程序所属应用已禁用，任务检测终止。", "ScheduleDetecTaskPlugin_34", BOS_SCHEDULE_FORMPLUGIN));
                        //设置探测作业信息是否完成
                        nextTaskResultFillStep(detectTasks, taskIndex);
                    } else if (!StringUtils.equals(ENABLE_JOB, jobStatus)) {
                        //禁用作业任务
                        createTaskDetectJobNumberFlex(taskIndex, detectTask.get(JOB_NUMBER), TASK_STEP_JOB_NUMBER);
                        createTaskDetectErrorFlex(TASK_DISABLE_JOB_FLEX + taskIndex, TASK_DISPATCH_JOB_LAB + taskIndex, ResManager.loadKDString("当前调度作业已禁用，任务检测终止。", "ScheduleDetecTaskPlugin_33", BOS_SCHEDULE_FORMPLUGIN));
                        //设置探测作业信息是否完成
                        nextTaskResultFillStep(detectTasks, taskIndex);
                    } else {
                        // Healthy job: the job number row is built, and the next tick starts
                        // polling allowFire for this task.
                        createTaskDetectJobNumberFlex(taskIndex, detectTask.get(JOB_NUMBER), TASK_STEP_ALLOW_FIRE);
                    }
                    break;
                case TASK_STEP_ALLOW_FIRE:
                    // Detect data is looked up by tenant, account, task id and item key; a
                    // non-blank value becomes the text of the new row.
                    String allowFireTime = ClientObservableUtils.getDetectTaskData(RequestContext.get().getTenantId(),
                            RequestContext.get().getAccountId(),
                            taskId, "allowFire");
                    taskItemLabName = ResManager.loadKDString("允许触发调度任务", "ScheduleDetecTaskPlugin_9", BOS_SCHEDULE_FORMPLUGIN);
                    createTaskItemCheckFlex(taskIndex, TASK_ALLOW_FIRE_FLEX, TASK_ALLOW_FIRE_LAB, taskItemLabName, TASK_ALLOW_FIRE_TIME_RESULT_LAB, allowFireTime, TASK_STEP_GEN_TIME);
                    break;
                case TASK_STEP_GEN_TIME:
                    String genTime = ClientObservableUtils.getDetectTaskData(RequestContext.get().getTenantId(),
                            RequestContext.get().getAccountId(),
                            taskId, "generateTime");
                    taskItemLabName = ResManager.loadKDString("生成调度时间点", "ScheduleDetecTaskPlugin_8", BOS_SCHEDULE_FORMPLUGIN);
                    createTaskItemCheckFlex(taskIndex, TASK_GEN_TIME_FLEX, TASK_GEN_TIME_LAB, taskItemLabName, TASK_GEN_TIME_RESULT_LAB, genTime, TASK_STEP_DISPATCH_JOB);
                    break;
                case TASK_STEP_DISPATCH_JOB:
                    String dispatchTime = ClientObservableUtils.getDetectTaskData(RequestContext.get().getTenantId(),
                            RequestContext.get().getAccountId(),
                            taskId, "dispatchJobSuccess");
                    taskItemLabName = ResManager.loadKDString("主节点分配任务", "ScheduleDetecTaskPlugin_10", BOS_SCHEDULE_FORMPLUGIN);
                    createTaskItemCheckFlex(taskIndex, TASK_DISPATCH_JOB_FLEX, TASK_DISPATCH_JOB_LAB, taskItemLabName, TASK_DISPATCH_JOB_TIME_RESULT_LAB, dispatchTime, TASK_STEP_RECEIVE_TASK_EXE);
                    break;
                case TASK_STEP_RECEIVE_TASK_EXE:
                    String receiveTaskExe = ClientObservableUtils.getDetectTaskData(RequestContext.get().getTenantId(),
                            RequestContext.get().getAccountId(),
                            taskId, "instanceId");
                    taskItemLabName = ResManager.loadKDString("执行机实例", "ScheduleDetecTaskPlugin_29", BOS_SCHEDULE_FORMPLUGIN);
                    createTaskItemCheckFlex(taskIndex, TASK_RECEIVE_TASK_EXE_FLEX, TASK_RECEIVE_TASK_EXE_LAB, taskItemLabName, TASK_RECEIVE_TASK_EXE_RESULT_LAB, receiveTaskExe, TASK_STEP_RECEIVE_TASK_EXE_IP);
                    break;
                case TASK_STEP_RECEIVE_TASK_EXE_IP:
                    String receiveTaskExeIp = ClientObservableUtils.getDetectTaskData(RequestContext.get().getTenantId(),
                            RequestContext.get().getAccountId(),
                            taskId, "instanceIp");
                    taskItemLabName = ResManager.loadKDString("执行机ip", "ScheduleDetecTaskPlugin_30", BOS_SCHEDULE_FORMPLUGIN);
                    createTaskItemCheckFlex(taskIndex, TASK_RECEIVE_TASK_EXE_IP_FLEX, TASK_RECEIVE_TASK_EXE_IP_LAB, taskItemLabName, TASK_RECEIVE_TASK_EXE_IP_RESULT_LAB, receiveTaskExeIp, TASK_STEP_RECEIVE_TASK);
                    break;
                case TASK_STEP_RECEIVE_TASK:
                    String receiveTime = ClientObservableUtils.getDetectTaskData(RequestContext.get().getTenantId(),
                            RequestContext.get().getAccountId(), taskId, "receiveTaskSuccess");
                    taskItemLabName = ResManager.loadKDString("执行机接受任务", "ScheduleDetecTaskPlugin_11", BOS_SCHEDULE_FORMPLUGIN);
                    createTaskItemCheckFlex(taskIndex, TASK_RECEIVE_TASK_FLEX, TASK_RECEIVE_TASK_LAB, taskItemLabName, TASK_RECEIVE_TIME_RESULT_LAB, receiveTime, TASK_STEP_EXECUTE_TASK);
                    break;
                case TASK_STEP_EXECUTE_TASK:
                    String executeTime = ClientObservableUtils.getDetectTaskData(RequestContext.get().getTenantId(),
                            RequestContext.get().getAccountId(),
                            taskId, "executeTask");
                    taskItemLabName = ResManager.loadKDString("执行任务", "ScheduleDetecTaskPlugin_12", BOS_SCHEDULE_FORMPLUGIN);
                    createTaskItemCheckFlex(taskIndex, TASK_EXECUTE_TASK_FLEX, TASK_EXECUTE_TASK_LAB, taskItemLabName, TASK_EXECUTE_TASK_TIME_RESULT_LAB, executeTime, TASK_STEP_COMPLETE_TASK);
                    break;
                case TASK_STEP_COMPLETE_TASK:
                    String completeTime = ClientObservableUtils.getDetectTaskData(RequestContext.get().getTenantId(),
                            RequestContext.get().getAccountId(),
                            taskId, "completeTask");
                    taskItemLabName = ResManager.loadKDString("完成调度任务", "ScheduleDetecTaskPlugin_13", BOS_SCHEDULE_FORMPLUGIN);
                    createTaskItemCheckFlex(taskIndex, TASK_COMPLETE_TASK_FLEX, TASK_COMPLETE_TASK_LAB, taskItemLabName, TASK_COMPLETE_TASK_TIME_RESULT_LAB, completeTime, "");
                    // The complete row is built only when data exists; its empty next step is then
                    // replaced below, either by TASK_STEP_JOB_NUMBER for the next task or by the
                    // success step.
                    if (StringUtils.isBlank(completeTime)) {
                        //未完成,继续等待
                        break;
                    }
                    //设置探测结束
                    this.getView().setVisible(Boolean.FALSE, TASK_REFRESH_ICON + taskIndex);
                    //设置完成结束节点
                    if ((detectTasks.size() - 1) > taskIndex) {
                        //不必校验第一个了
                        pageCache.put(DETECT_STEP, TASK_DETECT_OTHER_RESULT);
                        //重置步骤
                        pageCache.put(TASK_DETECT_STEP, TASK_STEP_JOB_NUMBER);
                        //设置索引
                        pageCache.put(TASK_DETECT_RESULT_INDEX, String.valueOf(taskIndex + 1));
                    } else {
                        //探测完成任务
                        pageCache.put(DETECT_STEP, DETECT_SUCCESS);
                    }
                    break;
            }
        } else {
            stopProgressBar();
        }
    }

    /**
     * 任务探测首个结果填充
     */
    private void taskDetectFirstResultFill() {
        // Same cached list as the later tasks use, but the first task's items fill design-time
        // controls instead of built rows; an absent or empty list stops the bar.
        String detectTaskStr = this.getView().getPageCache().get(DETECT_TASKS);
        List<Map<String, String>> detectTasks = null;
        if (StringUtils.isNotBlank(detectTaskStr)) {
            detectTasks = SerializationUtils.fromJsonStringToList(detectTaskStr, Map.class);
        }
        if (detectTasks == null || detectTasks.isEmpty()) {
            logger.info("detectTask have no detectTask");
            stopProgressBar();
            return;
        }
        //处理第一个探测任务
        Map<String, String> firstDetectTask = detectTasks.get(0);
        String taskId = firstDetectTask.get(TASKID);
        String jobStatus = firstDetectTask.get(JOB_STATUS);
        String appStatusNum = firstDetectTask.get(APP_STATUS_NUM);
        IPageCache pageCache = this.getView().getPageCache();
        //获取任务探测的步骤
        String taskDetectStep = pageCache.get(TASK_DETECT_STEP);
        // sendDetectTask sets TASK_DETECT_STEP before this step runs; each case then moves it one
        // item forward.
        switch (taskDetectStep) {
            case TASK_STEP_JOB_NUMBER:
                // The design-time job number label is filled before any status check, so a reason
                // row appears under the right job.
                Label taskDetectJobNumber = getView().getControl(TASK_DETECT_JOB_NUMBER);
                taskDetectJobNumber.setText(firstDetectTask.get(JOB_NUMBER));
                if (UNBIND_APP.equals(appStatusNum)) {
                /*
                应用未绑定
                错误提示：执行程序未配置所属应用，任务检测终止。
                 */
                    this.getView().setVisible(Boolean.TRUE, TASK_APP_ERROR_FLEX);
                    setLabelTextAndColor(TASK_APP_ERROR_RESULT_LAB, ResManager.loadKDString("执行程序未配置所属应用，任务检测终止。", "ScheduleDetecTaskPlugin_31", BOS_SCHEDULE_FORMPLUGIN), COLOR_RED);
                    //设置结束条件
                    secondTaskResultFillStep(detectTasks);
                } else if (UNDEPLOY_APP.equals(appStatusNum)) {
                /*
                应用未部署
                错误提示：执行程序所属应用未部署，任务检测终止。
                 */
                    this.getView().setVisible(Boolean.TRUE, TASK_APP_ERROR_FLEX);
                    setLabelTextAndColor(TASK_APP_ERROR_RESULT_LAB, ResManager.loadKDString("执行程序所属应用未部署，任务检测终止。", "ScheduleDetecTaskPlugin_32", BOS_SCHEDULE_FORMPLUGIN), COLOR_RED);
                    //设置结束条件
                    secondTaskResultFillStep(detectTasks);
                } else if (DISABLE_APP.equals(appStatusNum)) {
                /*
                应用禁用
                错误提示：执行程序所属应用已禁用，任务检测终止。
                 */
                    this.getView().setVisible(Boolean.TRUE, TASK_APP_ERROR_FLEX);
                    setLabelTextAndColor(TASK_APP_ERROR_RESULT_LAB, ResManager.loadKDString("执行程序所属应用已禁用，任务检测终止。", "ScheduleDetecTaskPlugin_34", BOS_SCHEDULE_FORMPLUGIN), COLOR_RED);
                    //设置结束条件
                    secondTaskResultFillStep(detectTasks);
                } else if (!StringUtils.equals(ENABLE_JOB, jobStatus)) {
                    //禁用作业
                    this.getView().setVisible(Boolean.TRUE, TASK_DISABLE_JOB_FLEX);
                    //设置结束条件
                    secondTaskResultFillStep(detectTasks);
                } else {
                    // Reveals the allow-fire row and starts polling; its result label stays hidden
                    // until firstDetectStepResult finds data.
                    getView().setVisible(Boolean.TRUE, TASK_ALLOW_FIRE_FLEX);
                    pageCache.put(TASK_DETECT_STEP, TASK_STEP_ALLOW_FIRE);
                }
                break;
            case TASK_STEP_ALLOW_FIRE:
                // For each item, if data exists under its key, the result label is shown with the
                // data, the next row is revealed and the sub-step advances; otherwise nothing
                // changes and the next tick asks again. The empty color keeps the label's
                // design-time color.
                firstDetectStepResult(taskId, "allowFire", TASK_ALLOW_FIRE_TIME_RESULT_LAB, "", TASK_GEN_TIME_FLEX, TASK_STEP_GEN_TIME);
                break;
            case TASK_STEP_GEN_TIME:
                firstDetectStepResult(taskId, "generateTime", TASK_GEN_TIME_RESULT_LAB, "", TASK_DISPATCH_JOB_FLEX, TASK_STEP_DISPATCH_JOB);
                break;
            case TASK_STEP_DISPATCH_JOB:
                firstDetectStepResult(taskId, "dispatchJobSuccess", TASK_DISPATCH_JOB_TIME_RESULT_LAB, "", TASK_RECEIVE_TASK_EXE_FLEX, TASK_STEP_RECEIVE_TASK_EXE);
                break;
            case TASK_STEP_RECEIVE_TASK_EXE:
                firstDetectStepResult(taskId, "instanceId", TASK_RECEIVE_TASK_EXE_RESULT_LAB, "", TASK_RECEIVE_TASK_EXE_IP_FLEX, TASK_STEP_RECEIVE_TASK_EXE_IP);
                break;
            case TASK_STEP_RECEIVE_TASK_EXE_IP:
                firstDetectStepResult(taskId, "instanceIp", TASK_RECEIVE_TASK_EXE_IP_RESULT_LAB, "", TASK_RECEIVE_TASK_FLEX, TASK_STEP_RECEIVE_TASK);
                break;
            case TASK_STEP_RECEIVE_TASK:
                firstDetectStepResult(taskId, "receiveTaskSuccess", TASK_RECEIVE_TIME_RESULT_LAB, "", TASK_EXECUTE_TASK_FLEX, TASK_STEP_EXECUTE_TASK);
                break;
            case TASK_STEP_EXECUTE_TASK:
                firstDetectStepResult(taskId, "executeTask", TASK_EXECUTE_TASK_TIME_RESULT_LAB, "", TASK_COMPLETE_TASK_FLEX, TASK_STEP_COMPLETE_TASK);
                break;
            case TASK_STEP_COMPLETE_TASK:
                // The last item has no next row; on success the sub-step becomes
                // TASK_STEP_JOB_NUMBER, which is how the check below tells completion from
                // waiting.
                firstDetectStepResult(taskId, "completeTask", TASK_COMPLETE_TASK_TIME_RESULT_LAB, "", "", TASK_STEP_JOB_NUMBER);
                if (TASK_STEP_COMPLETE_TASK.equals(pageCache.get(TASK_DETECT_STEP))) {
                    //未完成,继续等待
                    break;
                }
                //设置探测结束
                this.getView().setVisible(Boolean.FALSE, TASK_REFRESH_ICON);
                //设置完成结束节点
                if (detectTasks.size() > 1) {
                    pageCache.put(DETECT_STEP, TASK_DETECT_OTHER_RESULT);
                    //设置步骤
                    pageCache.put(TASK_DETECT_STEP, TASK_STEP_JOB_NUMBER);
                    //设置索引
                    pageCache.put(TASK_DETECT_RESULT_INDEX, "1");
                } else {
                    //探测完成任务
                    pageCache.put(DETECT_STEP, DETECT_SUCCESS);
                }
                break;
        }
    }

    /**
     * 任务探测结束,任务第一个错误
     *
     * @param detectTasks 任务信息
     */
    private void secondTaskResultFillStep(List<Map<String, String>> detectTasks) {
        // Ends the first task early after an app or job error: hides the design-time spinner, then
        // either hands over to the runtime path at index 1 or, with one task only, goes to
        // success. These are the same transitions as the completion branch of
        // taskDetectFirstResultFill.
        IPageCache pageCache = this.getView().getPageCache();
        //设置探测结束
        this.getView().setVisible(Boolean.FALSE, TASK_REFRESH_ICON);
        //设置完成结束节点
        if (detectTasks.size() > 1) {
            pageCache.put(DETECT_STEP, TASK_DETECT_OTHER_RESULT);
            //设置步骤
            pageCache.put(TASK_DETECT_STEP, TASK_STEP_JOB_NUMBER);
            //设置索引
            pageCache.put(TASK_DETECT_RESULT_INDEX, "1");
        } else {
            //探测完成任务
            pageCache.put(DETECT_STEP, DETECT_SUCCESS);
        }
    }

    /**
     * 任务探测结束
     *
     * @param detectTasks 任务信息
     * @param taskIndex   任务索引
     */
    private void nextTaskResultFillStep(List<Map<String, String>> detectTasks, int taskIndex) {
        // Counterpart for later tasks: hides the spinner keyed with this index and advances.
        // Example with two tasks at index 1: size − 1 = 1 is not greater than 1, so the run goes
        // to DETECT_SUCCESS.
        IPageCache pageCache = this.getView().getPageCache();
        //设置探测结束
        this.getView().setVisible(Boolean.FALSE, TASK_REFRESH_ICON + taskIndex);
        //设置完成结束节点
        if ((detectTasks.size() - 1) > taskIndex) {
            //不必校验第一个了
            pageCache.put(DETECT_STEP, TASK_DETECT_OTHER_RESULT);
            //重置步骤
            pageCache.put(TASK_DETECT_STEP, TASK_STEP_JOB_NUMBER);
            //设置索引
            pageCache.put(TASK_DETECT_RESULT_INDEX, String.valueOf(taskIndex + 1));
        } else {
            //探测完成任务
            pageCache.put(DETECT_STEP, DETECT_SUCCESS);
        }
    }

    /**
     * 任务探测第一个探测
     *
     * @param taskId                     任务Id
     * @param detectDataKey              缓存的key
     * @param taskDetectLabelKey         探测项labelKey
     * @param taskDetectResultLabelColor 探测结果label颜色
     * @param nextTaskDetectFlex         下一个探测项flexKey
     * @param nextDetectStep             下一个探测步骤
     */
    private void firstDetectStepResult(String taskId, String detectDataKey, String taskDetectLabelKey, String taskDetectResultLabelColor, String nextTaskDetectFlex, String nextDetectStep) {
        // Blank data means this point has not been reported yet, so nothing is touched and the
        // item is retried on the next tick; the sub-step only moves forward once the data is
        // shown.
        String detectData = ClientObservableUtils.getDetectTaskData(RequestContext.get().getTenantId(),
                RequestContext.get().getAccountId(),
                taskId, detectDataKey);
        if (StringUtils.isNotBlank(detectData)) {
            this.getView().setVisible(Boolean.TRUE, taskDetectLabelKey);
            // An empty next flex marks the last item, so no further row is revealed.
            if (StringUtils.isNotBlank(nextTaskDetectFlex)) {
                this.getView().setVisible(Boolean.TRUE, nextTaskDetectFlex);
            }
            setLabelTextAndColor(taskDetectLabelKey, detectData, taskDetectResultLabelColor);
            this.getView().getPageCache().put(TASK_DETECT_STEP, nextDetectStep);
        }
    }

    /**
     * 发送探测任务
     */
    private void sendDetectTask(IPageCache pageCache) {

        try {
            // The job list comes from the same custom parameter as the job tab; each map is one
            // chosen job with keys such as jobId, scheduleId, appId, jobnumber and jobstatus. Any
            // failure below is caught, stops the bar and shows a send error.
            String detectScheduleInfosStr = this.getView().getFormShowParameter().getCustomParam(CUSTOM_DETECT_SCHEDULE_INFO);
            List<Map<String, Object>> detectScheduleInfos = SerializationUtils.fromJsonStringToList(detectScheduleInfosStr, Map.class);
            List<Map<String, String>> detectTasks = new ArrayList<>(detectScheduleInfos.size());
            for (Map<String, Object> detectScheduleInfo : detectScheduleInfos) {
                String jobStatus = String.valueOf(detectScheduleInfo.get(JOB_STATUS));
                Object appNumObj = detectScheduleInfo.get(APPID);
                Map<String, String> appStatusMap = getAppStatus(appNumObj);
                String taskId = "";
                // Only an enabled job (status 1) whose app is bound, deployed and not disabled
                // gets a detect message. The new id from DB.genLongId on T_SCH_TASK is the task id
                // under which its detect data is later polled.
                if (StringUtils.equals(jobStatus, ENABLE_JOB) && StringUtils.equals(appStatusMap.get(APP_STATUS_NUM), NORMAL_APP)) {
                    //发送任务探测
                    JobInfo jobInfo = new JobInfo();
                    jobInfo.setId(String.valueOf(detectScheduleInfo.get("jobId")));
                    jobInfo.setScheduleId(String.valueOf(detectScheduleInfo.get("scheduleId")));
                    jobInfo.setAppId(String.valueOf(detectScheduleInfo.get(APPID)));
                    taskId = String.valueOf(DB.genLongId("T_SCH_TASK"));
                    jobInfo.setTaskId(taskId);
                    jobInfo.setJobType(JobType.DETECT);
                    jobInfo.setNumber(String.valueOf(detectScheduleInfo.get(JOB_NUMBER)));
                    MessageInfo messageInfo = MessageCreator.createJobMessage(jobInfo);
                    messageInfo.setTaskId(taskId);
                    ClientObservableUtils.sendDetectTask(messageInfo);
                }
                // Every job gets an entry, sent or not, so the result phase lists all jobs in
                // their order; unsent jobs keep an empty task id, and the stored app and job
                // status tell the result phase which reason to show.
                Map<String, String> detectTask = new HashMap<>();
                detectTask.put(TASKID, taskId);
                detectTask.put(JOB_NUMBER, String.valueOf(detectScheduleInfo.get(JOB_NUMBER)));
                detectTask.put(JOB_STATUS, String.valueOf(detectScheduleInfo.get(JOB_STATUS)));
                detectTask.put(APP_STATUS_NUM, appStatusMap.get(APP_STATUS_NUM));
                //应当允许为空的
                Object appIdObj = detectScheduleInfo.get(APPID);
                // The app id is stored only when not blank; the result phase reads only taskId,
                // jobnumber, jobstatus and appstatusnum.
                if (StringUtils.isNotBlank(appIdObj)) {
                    detectTask.put(APPID, String.valueOf(detectScheduleInfo.get(APPID)));
                }
                detectTasks.add(detectTask);
            }
            //缓存探测任务
            if (!CollectionUtils.isEmpty(detectTasks)) {
                pageCache.put(DETECT_TASKS, SerializationUtils.toJsonString(detectTasks));
                //检查探测结果
                pageCache.put(DETECT_STEP, TASK_DETECT_FIRST_RESULT);
                //设置步骤
                pageCache.put(TASK_DETECT_STEP, TASK_STEP_JOB_NUMBER);
                //显示第一个编码
                getView().setVisible(Boolean.TRUE, TASK_DETECT_JOB_NUMBER, TASK_REFRESH_ICON);
            }
        } catch (Throwable t) {
            //异常停止进度
            stopProgressBar();
            this.getView().showErrorNotification(ResManager.loadKDString("发送探测任务失败，详情联系管理员。", "ScheduleDetecTaskPlugin_15", BOS_SCHEDULE_FORMPLUGIN));
            logger.error("Schedule***ScheduleDetectTask fail", t);
        }
    }

    /**
     * 检查其它作业探测结果
     */
    private void detectOtherJob() {
        // Each tick handles one item of the job at JOB_INFO_DETECT_JOB_INDEX and appends its row
        // to jobcheckflex; unlike the first job, every control is built at runtime with the index
        // appended to its key.
        String detectScheduleInfosStr = this.getView().getFormShowParameter().getCustomParam(CUSTOM_DETECT_SCHEDULE_INFO);
        List<Map<String, Object>> detectScheduleInfos = SerializationUtils.fromJsonStringToList(detectScheduleInfosStr, Map.class);
        IPageCache pageCache = this.getView().getPageCache();
        int jobInfoIndex = Integer.parseInt(pageCache.get(JOB_INFO_DETECT_JOB_INDEX));
        //索引超出作业数时停止进度
        if (detectScheduleInfos.size() > jobInfoIndex) {
            Map<String, Object> jobInfo = detectScheduleInfos.get(jobInfoIndex);
            String jobInfoDetect = pageCache.get(JOB_INFO_DETECT);
            String itemLabText = "";
            switch (jobInfoDetect) {
                case JOB_INFO_DETECT_JOBNUMBER:
                    //创建作业信息
                    createJobNumberFlex(jobInfoIndex, String.valueOf(jobInfo.get(JOB_NUMBER)), JOB_INFO_DETECT_JOB_STATUS);
                    break;
                case JOB_INFO_DETECT_JOB_STATUS:
                    String jobStatus = String.valueOf(jobInfo.get(JOB_STATUS));
                    itemLabText = ResManager.loadKDString("所属作业状态", "ScheduleDetecTaskPlugin_16", BOS_SCHEDULE_FORMPLUGIN);
                    // Each item row is built from local job data, so the sub-step always advances;
                    // the next sub-step is passed in and stored by createJobItemCheckFlex.
                    createJobItemCheckFlex(jobInfoIndex, JOB_STATUS_FLEX, JOB_STATUS_LAB, itemLabText, JOB_STATUS, JOB_INFO_DETECT_APP_STATUS, createJobStatusInfoItem(jobStatus));
                    break;
                case JOB_INFO_DETECT_APP_STATUS:
                    itemLabText = ResManager.loadKDString("所属应用状态", "ScheduleDetecTaskPlugin_20", BOS_SCHEDULE_FORMPLUGIN);
                    //应用状态检查
                    createJobItemCheckFlex(jobInfoIndex, APP_STATUS_FLEX, APP_STATUS_LAB, itemLabText, APP_STATUS, JOB_INFO_DETECT_RESCHEDULE, createAppStatusInfoItem(jobInfo));
                    break;
                case JOB_INFO_DETECT_RESCHEDULE:
                    itemLabText = ResManager.loadKDString("支持重新调度配置", "ScheduleDetecTaskPlugin_21", BOS_SCHEDULE_FORMPLUGIN);
                    //重新调度状态检查
                    createJobItemCheckFlex(jobInfoIndex, RESCHEDULE_FLEX, RESCHEDULE_LAB, itemLabText, RESCHEDULE_STATUS, JOB_INFO_DETECT_RUN_ORDER, createGeneralInfoItem(jobInfo, RESCHEDULE_STATUS));
                    break;
                case JOB_INFO_DETECT_RUN_ORDER:
                    itemLabText = ResManager.loadKDString("当前执行顺序", "ScheduleDetecTaskPlugin_22", BOS_SCHEDULE_FORMPLUGIN);
                    //执行顺序检查
                    createJobItemCheckFlex(jobInfoIndex, RUN_ORDER_FLEX, RUN_ORDER_LAB, itemLabText, RUN_ORDER, JOB_INFO_DETECT_ENV_LANG, createGeneralInfoItem(jobInfo, RUN_ORDER));
                    break;
                case JOB_INFO_DETECT_ENV_LANG:
                    itemLabText = ResManager.loadKDString("执行语言环境", "ScheduleDetecTaskPlugin_23", BOS_SCHEDULE_FORMPLUGIN);
                    //执行的语言环境检查
                    createJobItemCheckFlex(jobInfoIndex, RUN_LANG_FLEX, RUN_LANG_LAB, itemLabText, RUN_LANG, JOB_INFO_DETECT_ORG, createGeneralInfoItem(jobInfo, RUN_LANG));
                    break;
                case JOB_INFO_DETECT_ORG:
                    itemLabText = ResManager.loadKDString("执行组织", "ScheduleDetecTaskPlugin_24", BOS_SCHEDULE_FORMPLUGIN);
                    //执行程序的运行组织检查
                    createJobItemCheckFlex(jobInfoIndex, RUN_ORG_FLEX, RUN_ORG_LAB, itemLabText, RUN_ORG, JOB_INFO_DETECT_RUN_USER, createOrgInfoItem(jobInfo));
                    break;
                case JOB_INFO_DETECT_RUN_USER:
                    itemLabText = ResManager.loadKDString("执行用户", "ScheduleDetecTaskPlugin_25", BOS_SCHEDULE_FORMPLUGIN);
                    //执行程序的运行用户检查
                    createJobItemCheckFlex(jobInfoIndex, RUN_USER_FLEX, RUN_USER_LAB, itemLabText, RUN_USER, JOB_INFO_DETECT_JOBNUMBER, createUserInfoItem(jobInfo));
                    //隐藏前一个探测的刷新按钮
                    this.getView().setVisible(Boolean.FALSE, JOB_REFRESH_ICON + jobInfoIndex);
                    // Example with three jobs: at index 1, 2 > 1 stores index 2; at index 2 the
                    // test fails and the task tab comes next. JOB_INFO_DETECT was already reset to
                    // the job number item by the call above, ready for the next job.
                    if ((detectScheduleInfos.size() - 1) > jobInfoIndex) {
                        //设置检查第一个节点
                        pageCache.put(DETECT_STEP, DETECT_OTHER_JOB);
                        //设置索引
                        pageCache.put(JOB_INFO_DETECT_JOB_INDEX, String.valueOf(jobInfoIndex + 1));
                    } else {
                        //自动激活任务探测的tab
                        pageCache.put(DETECT_STEP, TAB_ACTIVE_TASK_DETECT);
                    }
                    break;

            }
        } else {
            stopProgressBar();
        }
    }

    /**
     * 检测第一个作业的结果
     */
    private void detectFirstJob() {
        // Works on the design-time controls of job 0; an empty job list makes get(0) throw, which
        // the catch in detectTask reports.
        String detectScheduleInfosStr = this.getView().getFormShowParameter().getCustomParam(CUSTOM_DETECT_SCHEDULE_INFO);
        List<Map<String, Object>> detectScheduleInfos = SerializationUtils.fromJsonStringToList(detectScheduleInfosStr, Map.class);
        Map<String, Object> firstJobInfo = detectScheduleInfos.get(0);
        IPageCache pageCache = this.getView().getPageCache();
        String jobInfoDetect = pageCache.get(JOB_INFO_DETECT);
        // Sub-steps run job number, job status, app status, reschedule, run order, language,
        // organization, run user; each reveals its own label and the next item's row.
        switch (jobInfoDetect) {
            case JOB_INFO_DETECT_JOBNUMBER:
                //设置labelText
                Label jobNumber = this.getView().getControl(JOB_NUMBER);
                jobNumber.setText(String.valueOf(firstJobInfo.get(JOB_NUMBER)));
                //显示标签框
                this.getView().setVisible(Boolean.TRUE, JOB_STATUS_FLEX);
                pageCache.put(JOB_INFO_DETECT, JOB_INFO_DETECT_JOB_STATUS);
                break;
            case JOB_INFO_DETECT_JOB_STATUS:
                String jobStatus = String.valueOf(firstJobInfo.get(JOB_STATUS));
                //激活应用状态
                detectJobInfo(APP_STATUS_FLEX, JOB_STATUS, JOB_INFO_DETECT_APP_STATUS, createJobStatusInfoItem(jobStatus));
                break;
            case JOB_INFO_DETECT_APP_STATUS:
                //检查应用状态
                detectJobInfo(RESCHEDULE_FLEX, APP_STATUS, JOB_INFO_DETECT_RESCHEDULE, createAppStatusInfoItem(firstJobInfo));
                break;
            case JOB_INFO_DETECT_RESCHEDULE:
                detectJobInfo(RUN_ORDER_FLEX, RESCHEDULE_STATUS, JOB_INFO_DETECT_RUN_ORDER, createGeneralInfoItem(firstJobInfo, RESCHEDULE_STATUS));
                break;
            case JOB_INFO_DETECT_RUN_ORDER:
                detectJobInfo(RUN_LANG_FLEX, RUN_ORDER, JOB_INFO_DETECT_ENV_LANG, createGeneralInfoItem(firstJobInfo, RUN_ORDER));
                break;
            case JOB_INFO_DETECT_ENV_LANG:
                detectJobInfo(RUN_ORG_FLEX, RUN_LANG, JOB_INFO_DETECT_ORG, createGeneralInfoItem(firstJobInfo, RUN_LANG));
                break;
            case JOB_INFO_DETECT_ORG:
                detectJobInfo(RUN_USER_FLEX, RUN_ORG, JOB_INFO_DETECT_RUN_USER, createOrgInfoItem(firstJobInfo));
                break;
            case JOB_INFO_DETECT_RUN_USER:
                //检查执行的用户
                detectJobInfo("", RUN_USER, JOB_INFO_DETECT_JOBNUMBER, createUserInfoItem(firstJobInfo));
                //隐藏刷新按钮
                this.getView().setVisible(Boolean.FALSE, JOB_REFRESH_ICON);
                //下一个作业信息进行探测，如果触发探测
                if (detectScheduleInfos.size() > 1) {
                    pageCache.put(DETECT_STEP, DETECT_OTHER_JOB);
                    //设置索引
                    pageCache.put(JOB_INFO_DETECT_JOB_INDEX, "1");
                } else {
                    //自动激活任务探测的tab
                    pageCache.put(DETECT_STEP, TAB_ACTIVE_TASK_DETECT);
                }
                break;
        }
    }

    /**
     * A missing run user shows 未选择 in yellow as a warning; any present value is shown as its text
     * in green.
     */
    private InfoItem createUserInfoItem(Map<String, Object> jobInfo) {
        InfoItem userInfoItem = new InfoItem();
        Object runUser = jobInfo.get(RUN_USER);
        if (runUser == null) {
            userInfoItem.setItemName(ResManager.loadKDString("未选择", "ScheduleDetecTaskPlugin_28", BOS_SCHEDULE_FORMPLUGIN));
            userInfoItem.setItemColor(COLOR_YELLOW);
        } else {
            userInfoItem.setItemName(String.valueOf(runUser));
            userInfoItem.setItemColor(COLOR_GREEN);
        }
        return userInfoItem;
    }

    /**
     * Same rule for the organization: null gives yellow 未选择, otherwise green with the value's
     * text.
     */
    private InfoItem createOrgInfoItem(Map<String, Object> jobInfo) {
        InfoItem orgInfoItem = new InfoItem();
        Object runOrg = jobInfo.get(RUN_ORG);
        String runOrgName = "";
        if (runOrg == null) {
            runOrgName = ResManager.loadKDString("未选择", "ScheduleDetecTaskPlugin_28", BOS_SCHEDULE_FORMPLUGIN);
            orgInfoItem.setItemColor(COLOR_YELLOW);
        } else {
            runOrgName = String.valueOf(runOrg);
            orgInfoItem.setItemColor(COLOR_GREEN);
        }
        orgInfoItem.setItemName(runOrgName);
        return orgInfoItem;
    }

    /**
     * 获得通用的运行信息项
     *
     * @param jobInfo 作业信息
     * @param itemKey      属性名
     * @return InfoItem
     */
    private InfoItem createGeneralInfoItem(Map<String, Object> jobInfo, String itemKey) {
        // No check is made here: the value is always green, and a missing key shows the text null
        // through String.valueOf.
        InfoItem generalInfoItem = new InfoItem();
        generalInfoItem.setItemName(String.valueOf(jobInfo.get(itemKey)));
        generalInfoItem.setItemColor(COLOR_GREEN);
        return generalInfoItem;
    }

    /**
     * Turns the job's app into a description and color through getAppStatus; for example an app
     * with no executors serving it shows 未部署 in yellow.
     */
    private InfoItem createAppStatusInfoItem(Map<String, Object> jobInfo) {
        Object appIdObj = jobInfo.get(APPID);
        Map<String, String> appStatusMap = getAppStatus(appIdObj);
        InfoItem appInfoItem = new InfoItem();
        appInfoItem.setItemName(appStatusMap.get(APP_STATUS_DESC));
        appInfoItem.setItemColor(appStatusMap.get(APP_STATUS_COLOR));
        return appInfoItem;
    }

    /**
     * Classifies an app in order: a blank value is UNBIND_APP; no executor returned for it is
     * UNDEPLOY_APP; an id found among the disabled apps is DISABLE_APP; otherwise NORMAL_APP. Only
     * the normal case is green, the rest yellow. The code decides both the job tab text and
     * whether sendDetectTask sends a task.
     */
    private Map<String, String> getAppStatus(Object appNumObj) {
        //应用状态
        String appStatusNum = "";
        String appStatusDesc = "";
        String appStatusColor = "";
        if (StringUtils.isNotBlank(appNumObj)) {
            String appNum = String.valueOf(appNumObj);
            // An empty executor list for this app is treated as not deployed.
            List<ExecutorServerInfo> executorServerInfos = ClientObservableUtils.queryExecutorServerStatus(appNum);
            if (CollectionUtils.isEmpty(executorServerInfos)) {
                appStatusNum = UNDEPLOY_APP;
                appStatusDesc = ResManager.loadKDString("未部署", "ScheduleDetecTaskPlugin_18", BOS_SCHEDULE_FORMPLUGIN);
                appStatusColor = COLOR_YELLOW;
            } else {
                //获取应用禁用信息
                Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
                // The disabled set holds app ids, so the value is first converted with
                // getAppIdByAppNumber before the lookup.
                String appIdByAppNumber = BizAppServiceHelp.getAppIdByAppNumber(appNum);
                if (disabledAppIds.contains(appIdByAppNumber)) {
                    appStatusNum = DISABLE_APP;
                    appStatusDesc = ResManager.loadKDString("已禁用", "ScheduleDetecTaskPlugin_38", BOS_SCHEDULE_FORMPLUGIN);
                    appStatusColor = COLOR_YELLOW;
                } else {
                    appStatusNum = NORMAL_APP;
                    appStatusDesc = ResManager.loadKDString("正常", "ScheduleDetecTaskPlugin_19", BOS_SCHEDULE_FORMPLUGIN);
                    appStatusColor = COLOR_GREEN;
                }

            }
        } else {
            appStatusNum = UNBIND_APP;
            appStatusDesc = ResManager.loadKDString("执行程序未绑定所属应用", "ScheduleDetecTaskPlugin_17", BOS_SCHEDULE_FORMPLUGIN);
            appStatusColor = COLOR_YELLOW;
        }
        Map<String, String> appStatusMap = new HashMap<>(2);
        appStatusMap.put(APP_STATUS_NUM, appStatusNum);
        appStatusMap.put(APP_STATUS_DESC, appStatusDesc);
        appStatusMap.put(APP_STATUS_COLOR, appStatusColor);
        return appStatusMap;
    }

    /**
     * The text is 禁用 for 0 and 启用 otherwise, while the color reuses the health scale: 1 gives
     * green and 0 red. A non-numeric status, such as the text null from a missing key, makes
     * parseInt throw, and the catch in detectTask stops the run.
     */
    private InfoItem createJobStatusInfoItem(String jobStatus) {
        InfoItem statusInfoItem = new InfoItem();
        statusInfoItem.setItemName(getJobStatusStr(jobStatus));
        statusInfoItem.setItemColor(toHealthLevelColor(Integer.parseInt(jobStatus)));
        return statusInfoItem;
    }

    /**
     * Compares the text form, so an Integer 0 and the string 0 both read as disabled.
     */
    private String getJobStatusStr(Object jobStatus) {
        return StringUtils.equals(String.valueOf(jobStatus), "0") ? ResManager.loadKDString("禁用", "ScheduleDetecTaskPlugin_26", BOS_SCHEDULE_FORMPLUGIN) : ResManager.loadKDString("启用", "ScheduleDetecTaskPlugin_27", BOS_SCHEDULE_FORMPLUGIN);
    }

    /**
     * 作业信息检测
     *
     * @param nextDetectFlex 下一个需要探测的flex的key
     * @param detectLabelKey 需要探测label的key
     * @param nextDetectStep 下一个探测step
     * @param infoItem       检测项
     */
    private void detectJobInfo(String nextDetectFlex, String detectLabelKey, String nextDetectStep, InfoItem infoItem) {
        // Fills one design-time label of the first job: reveal it, reveal the next row if given,
        // write text and color, then advance the sub-step. Unlike the task variant it never waits,
        // because the data is already in the job map.
        this.getView().setVisible(Boolean.TRUE, detectLabelKey);
        if (StringUtils.isNotBlank(nextDetectFlex)) {
            this.getView().setVisible(Boolean.TRUE, nextDetectFlex);
        }
        setLabelTextAndColor(detectLabelKey, infoItem.getItemName(), infoItem.getItemColor());
        this.getView().getPageCache().put(JOB_INFO_DETECT, nextDetectStep);
    }

    /**
     * 激活tab
     *
     * @param tabKey         tab页key
     * @param nextDetectStep 检查步骤
     * @param pageCache      页面缓存
     */
    private void activeTab(String tabKey, String nextDetectStep, IPageCache pageCache) {
        // Switches the tabap tab and sets the next top-level step, so the new tab's work starts on
        // the following tick.
        Tab tab = this.getView().getControl("tabap");
        tab.activeTab(tabKey);
        pageCache.put(DETECT_STEP, nextDetectStep);
    }

    /**
     * 探测中间件状态
     *
     * @param middleKey            中间件key
     * @param middleStatusKey      中间件状态key
     * @param nextMiddleDetectStep 下一中间件/步骤
     * @param pageCache            页面缓存
     */
    private void detectMiddle(String middleKey, String middleStatusKey, String nextMiddleDetectStep, IPageCache pageCache) {
        // Reads the middleware status JSON on each call and takes the integer under mq, redis or
        // zk; for example 2 shows 繁忙 in yellow. The step always advances, whatever the status.
        JSONObject middlewareStatus = ServerObservableUtils.getMiddlewareStatus();
        Integer middleStatus = middlewareStatus.getInteger(middleKey);
        setLabelTextAndColor(middleStatusKey, toHealthLevelText(middleStatus), toHealthLevelColor(middleStatus));
        //显示状态
        this.getView().setVisible(Boolean.TRUE, middleStatusKey);
        //校验下一中间件
        pageCache.put(DETECT_STEP, nextMiddleDetectStep);
    }

    /**
     * A blank color leaves the control's current color, which the task path relies on by passing
     * an empty color.
     */
    private void setLabelTextAndColor(String labelKey, String labelText, String labelColor) {
        Label statusLab = this.getView().getControl(labelKey);
        statusLab.setText(labelText);
        if (StringUtils.isNotBlank(labelColor)) {
            changeControlColor(labelKey, labelColor);
        }
    }

    /**
     * 探测执行机
     *
     * @param pageCache 页面缓存
     */
    private void detectExecutor(IPageCache pageCache) {
        // Adds one executor row per tick from the cached list. With no list, a single red 无执行机 row
        // keyed 0 is added and the middleware tab follows. Otherwise the row at EXECUTOR_INDEX is
        // added and the index advances; a blank index does nothing.
        String executorServerInfoStr = pageCache.get(EXECUTOR_SERVER_INFO_CACHE);
        List<Map<String, Object>> executorServerInfos = null;
        if (StringUtils.isNotBlank(executorServerInfoStr)) {
            executorServerInfos = SerializationUtils.fromJsonStringToList(executorServerInfoStr, Map.class);
        }
        if (executorServerInfos == null || executorServerInfos.isEmpty()) {
            //添加异常信息
            addExeMachineDetect("0", ResManager.loadKDString("无执行机", "ScheduleDetecTaskPlugin_36", BOS_SCHEDULE_FORMPLUGIN), false);
            pageCache.put(DETECT_STEP, TAB_ACTIVE_MIDDLE);
        } else {
            String executorIndexStr = pageCache.get(EXECUTOR_INDEX);
            if (StringUtils.isNotBlank(executorIndexStr)) {
                int executorIndex = Integer.parseInt(executorIndexStr);
                if (executorIndex < executorServerInfos.size()) {
                    Map<String, Object> executorServerInfo = executorServerInfos.get(executorIndex);
                    // The index text doubles as the key suffix of the new row.
                    addExeMachineDetect(executorIndexStr, String.valueOf(executorServerInfo.get("ip")),
                            (boolean) executorServerInfo.get("isStarted"));
                    executorIndex += 1;
                    pageCache.put(EXECUTOR_INDEX, String.valueOf(executorIndex));
                }
                //探测完成
                if (executorIndex >= executorServerInfos.size()) {
                    //激活下一个tab
                    pageCache.put(DETECT_STEP, TAB_ACTIVE_MIDDLE);
                    // Example with two executors: index 0 adds row 0 and stores 1, index 1 adds
                    // row 1 and stores 2, and 2 >= 2 moves on. The index key is then removed from
                    // the cache.
                    pageCache.remove(EXECUTOR_INDEX);
                }
            }
        }
    }

    /**
     * 修改控件的前景色
     * @param key  控件key
     * @param color  颜色
     */
    private void changeControlColor(String key, String color) {
        // Sends a metadata update under the key fc for this control; setLabelTextAndColor uses it
        // to recolor labels after the view is built.
        Map<String, Object> colorMap = new HashMap<>(1);
        colorMap.put("fc", color);
        this.getView().updateControlMetadata(key, colorMap);
    }

    /**
     * 中间件健康等级text
     * @param level  健康等级
     * @return java.lang.String
     */
    private String toHealthLevelText(int level) {
        // Maps a level to text: 1 normal, 2 and 3 busy, -1 abnormal, and 0 or any other value
        // uninitialized.
        String text;
        switch (level) {
            case 1:
                text = ResManager.loadKDString("正常", "ScheduleDetecTaskPlugin_0", BOS_SCHEDULE_FORMPLUGIN);
                break;
            case 2:
            case 3:
                text = ResManager.loadKDString("繁忙", "ScheduleDetecTaskPlugin_1", BOS_SCHEDULE_FORMPLUGIN);
                break;
            case -1:
                text = ResManager.loadKDString("异常", "ScheduleDetecTaskPlugin_2", BOS_SCHEDULE_FORMPLUGIN);
                break;
            case 0:
            default:
                text = ResManager.loadKDString("未初始化", "ScheduleDetecTaskPlugin_3", BOS_SCHEDULE_FORMPLUGIN);
                break;

        }
        return text;
    }

    /**
     * 返回中间件的状态对应的颜色
     * @param level  中间键健康级别
     * @return java.lang.String
     */
    private String toHealthLevelColor(int level) {
        // Colors for the same scale: 1 green, 2 and 3 yellow, everything else red. Job status
        // reuses it, so an enabled job (1) is green and a disabled one (0) red.
        String color;
        switch (level) {
            case 1:
                color = COLOR_GREEN;
                break;
            case 2:
            case 3:
                color = COLOR_YELLOW;
                break;
            case -1:
                color = COLOR_RED;
                break;
            case 0:
            default:
                color = COLOR_RED;
                break;
        }
        return color;
    }

    /**
     * 添加执行机探测ui
     *
     * @param executorIndex        索引，使用在控件ID后面
     * @param executorIp           执行机ip
     * @param executorStatus       执行机是否启动
     */
    private void addExeMachineDetect(String executorIndex, String executorIp, boolean executorStatus) {
        // Builds one runtime row: a gray 190px ip label and a 110px flex holding a green 正常 or red
        // 异常 label, spread space-between in a 25px-high row keyed exemachineflex plus the index,
        // then appended to the exestatus container. The suffix keeps keys apart across executors,
        // e.g. exeiplab0 and exeiplab1.
        LabelAp exeLabel = new LabelAp();
        exeLabel.setId(EXE_IP_LAB + executorIndex);
        exeLabel.setKey(EXE_IP_LAB + executorIndex);
        exeLabel.setName(new LocaleString(executorIp));
        exeLabel.setForeColor(COLOR_GRAY);
        exeLabel.setWidth(new LocaleString("190px"));
        exeLabel.setParentId(EXE_MACHINE_FLEX + executorIndex);
        exeLabel.setGrow(0);
        exeLabel.setShrink(0);

        LabelAp statusLabel = new LabelAp();
        statusLabel.setId(EXE_STATUS_LAB + executorIndex);
        statusLabel.setKey(EXE_STATUS_LAB + executorIndex);
        if (executorStatus) {
            statusLabel.setName(new LocaleString(ResManager.loadKDString("正常", "ScheduleDetecTaskPlugin_0", BOS_SCHEDULE_FORMPLUGIN)));
            statusLabel.setForeColor(COLOR_GREEN);
        } else {
            statusLabel.setName(new LocaleString(ResManager.loadKDString("异常", "ScheduleDetecTaskPlugin_2", BOS_SCHEDULE_FORMPLUGIN)));
            statusLabel.setForeColor(COLOR_RED);
        }

        FlexPanelAp statusFlex = new FlexPanelAp();
        statusFlex.setId(EXE_STATUS_FLEX + executorIndex);
        statusFlex.setKey(EXE_STATUS_FLEX + executorIndex);
        statusFlex.setWidth(new LocaleString("110px"));
        statusFlex.getItems().add(statusLabel);
        statusFlex.setGrow(0);

        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(EXE_MACHINE_FLEX + executorIndex);
        flexPanelAp.setHeight(new LocaleString(GENERAL_FLEX_HEIGHT));
        flexPanelAp.setWidth(new LocaleString("100%"));
        flexPanelAp.setGrow(0);
        flexPanelAp.setShrink(0);
        flexPanelAp.setDirection(FLEX_DIRECTION_ROW);
        flexPanelAp.setJustifyContent("space-between");
        flexPanelAp.setWrap(false);
        flexPanelAp.getItems().add(exeLabel);
        flexPanelAp.getItems().add(statusFlex);
        //添加到执行机状态面板
        Container exeMachineFlex = this.getView().getControl("exestatus");
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(flexPanelAp.createControl());
        exeMachineFlex.addControls(items);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Executors become plain maps of name and started flag so they can be stored as JSON in
        // the page cache; a null result stores nothing, which detectExecutor shows as 无执行机.
        List<ExecutorServerInfo> executorServerInfos = ClientObservableUtils.queryExecutorServerStatus();
        if (executorServerInfos != null) {
            //转化为map
            List<Map<String, Object>> executorServerInfosCache = new ArrayList<>(executorServerInfos.size());
            for (ExecutorServerInfo executorServerInfo : executorServerInfos) {
                Map<String, Object> executorServerInfoMap = new HashMap<>(2);
                executorServerInfoMap.put("ip", executorServerInfo.getName());
                // The executor name is stored under ip and becomes the row's label text.
                executorServerInfoMap.put("isStarted", executorServerInfo.isStarted());
                executorServerInfosCache.add(executorServerInfoMap);
            }
            //放入缓存
            this.getView().getPageCache().put(EXECUTOR_SERVER_INFO_CACHE, SerializationUtils.toJsonString(executorServerInfosCache));
        }

        //隐藏不可见控件
        hideInVisibleControl();
        String detectScheduleInfosStr = this.getView().getFormShowParameter().getCustomParam(CUSTOM_DETECT_SCHEDULE_INFO);
        // Without a job list the user sees an error and the bar never starts, so no step runs and
        // the master is not checked either.
        if (StringUtils.isEmpty(detectScheduleInfosStr)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请添加作业。", "ScheduleDetecTaskPlugin_4", BOS_SCHEDULE_FORMPLUGIN));
            return;
        }
        //检查主机
        detecMaster();

        //设置开始检查执行机
        this.getView().getPageCache().put(DETECT_STEP, EXECUTOR_DETECT);
        this.getView().getPageCache().put(EXECUTOR_INDEX, "0");
        //打开进度条
        startProgressBar();
    }

    /**
     * 隐藏不可见控件
     */
    private void hideInVisibleControl() {
        // Hides the master run state, middleware statuses and spinners, every job result label and
        // item row, and every first-task result label and row; the index-suffixed runtime controls
        // do not exist yet.
        this.getView().setVisible(Boolean.FALSE, "masterrun");
        this.getView().setVisible(Boolean.FALSE,
                EXE_MACHINE_FLEX,
                MQ_STATUS,
                REDIS_STATUS,
                ZK_STATUS,
                MQ_REFRESH_ICON,
                REDIS_REFRESH_ICON,
                ZK_REFRESH_ICON);
        this.getView().setVisible(Boolean.FALSE, JOB_REFRESH_ICON);
        this.getView().setVisible(Boolean.FALSE, JOB_NUMBER, JOB_STATUS, APP_STATUS, RESCHEDULE_STATUS, RUN_ORDER, RUN_LANG, RUN_ORG, RUN_USER);
        this.getView().setVisible(Boolean.FALSE, JOB_STATUS_FLEX, APP_STATUS_FLEX, RESCHEDULE_FLEX, RUN_ORDER_FLEX, RUN_LANG_FLEX, RUN_ORG_FLEX, RUN_USER_FLEX);
        this.getView().setVisible(Boolean.FALSE, TASK_REFRESH_ICON);
        this.getView().setVisible(Boolean.FALSE, TASK_GEN_TIME_RESULT_LAB, TASK_ALLOW_FIRE_TIME_RESULT_LAB, TASK_DISPATCH_JOB_TIME_RESULT_LAB, TASK_RECEIVE_TASK_EXE_RESULT_LAB, TASK_RECEIVE_TASK_EXE_IP_RESULT_LAB, TASK_RECEIVE_TIME_RESULT_LAB, TASK_EXECUTE_TASK_TIME_RESULT_LAB, TASK_COMPLETE_TASK_TIME_RESULT_LAB);
        this.getView().setVisible(Boolean.FALSE, TASK_APP_ERROR_FLEX, TASK_DISABLE_JOB_FLEX, TASK_GEN_TIME_FLEX, TASK_ALLOW_FIRE_FLEX, TASK_DISPATCH_JOB_FLEX, TASK_RECEIVE_TASK_EXE_FLEX, TASK_RECEIVE_TASK_EXE_IP_FLEX,
                TASK_RECEIVE_TASK_FLEX, TASK_EXECUTE_TASK_FLEX, TASK_COMPLETE_TASK_FLEX);
    }

    /**
     * 创建任务探测的作业编码相关组件
     *
     * @param taskInfoIndex 任务探测索引
     * @param jobNumber     作业编码
     */
    private void createTaskDetectJobNumberFlex(int taskInfoIndex, String jobNumber, String nextDetectStep) {
        // Builds the header of a later task: a 30px flex with the refresh icon keyed
        // taskrefreshicon plus index, which is hidden again when the task ends, a 100px caption
        // with a 10px right margin, and the 270px job number label. The row is appended to
        // taskdetectflex and the task sub-step set to nextDetectStep.
        FlexPanelAp jobNumberFlex = new FlexPanelAp();
        jobNumberFlex.setKey(TASK_JOB_NUMBER_FLEX + taskInfoIndex);
        jobNumberFlex.setId(TASK_JOB_NUMBER_FLEX + taskInfoIndex);
        jobNumberFlex.setHeight(new LocaleString(GENERAL_FLEX_HEIGHT));
        jobNumberFlex.setShrink(0);
        jobNumberFlex.setGrow(0);
        jobNumberFlex.setDirection(FLEX_DIRECTION_ROW);
        jobNumberFlex.setAlignItems(FLEX_ALIGN_ITEMS);

        FlexPanelAp iconFlex = new FlexPanelAp();
        iconFlex.setId(TASK_REFRESH_ICON_FLEX + taskInfoIndex);
        iconFlex.setKey(TASK_REFRESH_ICON_FLEX + taskInfoIndex);
        iconFlex.setWidth(new LocaleString(GENERAL_ICON_FLEX_WIDTH));

        VectorAp icon = new VectorAp();
        icon.setId(TASK_REFRESH_ICON + taskInfoIndex);
        icon.setKey(TASK_REFRESH_ICON + taskInfoIndex);
        icon.setfontClass(REFRESH_FONT);
        iconFlex.getItems().add(icon);

        jobNumberFlex.getItems().add(iconFlex);

        LabelAp jobLab = new LabelAp();
        jobLab.setId(TASK_JOB_LAB + taskInfoIndex);
        jobLab.setKey(TASK_JOB_LAB + taskInfoIndex);
        jobLab.setWidth(new LocaleString("100px"));
        Margin margin = new Margin();
        margin.setRight(GENERAL_JOB_NUMBER_RIGHT_MARGIN);
        Style style = new Style();
        style.setMargin(margin);
        jobLab.setStyle(style);
        jobLab.setName(new LocaleString(ResManager.loadKDString("所属调度作业", "ScheduleDetecTaskPlugin_37", BOS_SCHEDULE_FORMPLUGIN)));
        jobNumberFlex.getItems().add(jobLab);

        LabelAp jobNumberLab = new LabelAp();
        jobNumberLab.setId(TASK_DETECT_JOB_NUMBER + taskInfoIndex);
        jobNumberLab.setKey(TASK_DETECT_JOB_NUMBER + taskInfoIndex);
        jobNumberLab.setName(new LocaleString(jobNumber));
        jobNumberLab.setWidth(new LocaleString(GENERAL_JOB_NUMBER_WIDTH));
        jobNumberFlex.getItems().add(jobNumberLab);

        Container taskDetectFlex = this.getView().getControl(TASK_DETECT_FLEX);
        List<Map<String, Object>> items = new ArrayList<>(1);
        items.add(jobNumberFlex.createControl());
        taskDetectFlex.addControls(items);

        //设置下一个探测步骤
        this.getView().getPageCache().put(TASK_DETECT_STEP, nextDetectStep);
    }

    /**
     * 任务检查异常报错
     *
     * @param flexKey 错误的flex控件
     * @param labKey  错误的label控件
     * @param labText 错误文本
     */
    private void createTaskDetectErrorFlex(String flexKey, String labKey, String labText) {

        // Appends a red message row indented 140px to line up with the item rows; it leaves the
        // sub-step alone, since the caller ends the task.
        FlexPanelAp errorFlex = new FlexPanelAp();
        errorFlex.setHeight(new LocaleString(GENERAL_FLEX_HEIGHT));
        errorFlex.setId(flexKey);
        errorFlex.setKey(flexKey);
        errorFlex.setShrink(0);
        errorFlex.setGrow(0);
        errorFlex.setDirection(FLEX_DIRECTION_ROW);
        errorFlex.setAlignItems(FLEX_ALIGN_ITEMS);
        Margin margin = new Margin();
        margin.setLeft(GENERAL_CHECK_ITEM_FLEX_LEFT_MARGIN);
        Style style = new Style();
        style.setMargin(margin);
        errorFlex.setStyle(style);

        LabelAp errorLab = new LabelAp();
        errorLab.setForeColor(COLOR_RED);
        errorLab.setId(labKey);
        errorLab.setKey(labKey);
        errorLab.setName(new LocaleString(labText));
        errorFlex.getItems().add(errorLab);

        Container taskDetectFlex = this.getView().getControl(TASK_DETECT_FLEX);
        List<Map<String, Object>> items = new ArrayList<>(1);
        items.add(errorFlex.createControl());
        taskDetectFlex.addControls(items);

    }

    /**
     * 创建探测项，并设置下一步探测步骤在界面缓存中
     *
     * @param taskInfoIndex      探测作业索引
     * @param taskItemFlexKey    探测项的flex的key
     * @param taskItemLabKey     探测项label的key
     * @param taskItemLabName    探测项的label的名称
     * @param taskItemLabTimeKey 时间标签的key
     * @param timeResult         检测结果
     * @param nextDetectStep     下一个探测步骤
     */
    private void createTaskItemCheckFlex(int taskInfoIndex, String taskItemFlexKey, String taskItemLabKey, String taskItemLabName, String taskItemLabTimeKey, String timeResult, String nextDetectStep) {
        // Blank data returns before anything is built or the step changed, which is what makes
        // later tasks poll. With data, a 300px row indented 140px gets a gray 150px title and a
        // 150px flex holding the green time label, keyed with the index, e.g. dispatchjobflex3 and
        // dispatchjobflexitemStatusFlex3.
        if (StringUtils.isBlank(timeResult)) {
            return;
        }
        FlexPanelAp taskItemFlex = new FlexPanelAp();
        taskItemFlex.setId(taskItemFlexKey + taskInfoIndex);
        taskItemFlex.setKey(taskItemFlexKey + taskInfoIndex);
        taskItemFlex.setHeight(new LocaleString(GENERAL_FLEX_HEIGHT));
        taskItemFlex.setWidth(new LocaleString("300px"));
        taskItemFlex.setShrink(0);
        taskItemFlex.setGrow(0);
        taskItemFlex.setDirection(FLEX_DIRECTION_ROW);
        taskItemFlex.setAlignItems(FLEX_ALIGN_ITEMS);
        Margin margin = new Margin();
        margin.setLeft(GENERAL_CHECK_ITEM_FLEX_LEFT_MARGIN);
        Style style = new Style();
        style.setMargin(margin);
        taskItemFlex.setStyle(style);

        LabelAp taskItemLab = new LabelAp();
        taskItemLab.setKey(taskItemLabKey + taskInfoIndex);
        taskItemLab.setName(new LocaleString(taskItemLabName));
        taskItemLab.setForeColor(COLOR_GRAY);
        taskItemLab.setWidth(new LocaleString("150px"));
        taskItemFlex.getItems().add(taskItemLab);

        FlexPanelAp taskItemTimeFlex = new FlexPanelAp();
        String taskItemTimeFlexKey = taskItemFlexKey + "itemStatusFlex" + taskInfoIndex;
        taskItemTimeFlex.setId(taskItemTimeFlexKey);
        taskItemTimeFlex.setKey(taskItemTimeFlexKey);
        taskItemTimeFlex.setWidth(new LocaleString("150px"));
        taskItemTimeFlex.setGrow(0);

        LabelAp taskItemTime = new LabelAp();
        taskItemTime.setKey(taskItemLabTimeKey + taskInfoIndex);
        taskItemTime.setWidth(new LocaleString(GENERAL_TASK_CHECK_ITEM_RESULT_LABWITH));
        taskItemTime.setForeColor(COLOR_GREEN);
        taskItemTime.setName(new LocaleString(timeResult));
        taskItemTimeFlex.getItems().add(taskItemTime);

        taskItemFlex.getItems().add(taskItemTimeFlex);

        List<Map<String, Object>> items = new ArrayList<>(1);
        items.add(taskItemFlex.createControl());
        Container taskDetectFlex = this.getView().getControl(TASK_DETECT_FLEX);
        taskDetectFlex.addControls(items);

        //设置步骤为下一个任务项校验
        this.getView().getPageCache().put(TASK_DETECT_STEP, nextDetectStep);
    }

    /**
     * 创建作业编码相关组件
     *
     * @param jobInfoIndex 作业探测索引
     * @param jobNumber    作业编码
     */
    private void createJobNumberFlex(int jobInfoIndex, String jobNumber, String nextDetectStep) {
        // Job tab counterpart of createTaskDetectJobNumberFlex: an icon keyed jobrefreshicon plus
        // index, a caption and the job number label, appended to jobcheckflex, then the job
        // sub-step is set.
        FlexPanelAp jobNumberFlex = new FlexPanelAp();
        jobNumberFlex.setKey(JOB_NUMBER_FLEX + jobInfoIndex);
        jobNumberFlex.setId(JOB_NUMBER_FLEX + jobInfoIndex);
        jobNumberFlex.setHeight(new LocaleString(GENERAL_FLEX_HEIGHT));
        jobNumberFlex.setShrink(0);
        jobNumberFlex.setGrow(0);
        jobNumberFlex.setAlignItems(FLEX_ALIGN_ITEMS);

        FlexPanelAp iconFlex = new FlexPanelAp();
        iconFlex.setId(ICON_FLEX + jobInfoIndex);
        iconFlex.setKey(ICON_FLEX + jobInfoIndex);
        iconFlex.setWidth(new LocaleString(GENERAL_ICON_FLEX_WIDTH));

        VectorAp icon = new VectorAp();
        icon.setId(JOB_REFRESH_ICON + jobInfoIndex);
        icon.setKey(JOB_REFRESH_ICON + jobInfoIndex);
        icon.setfontClass(REFRESH_FONT);
        iconFlex.getItems().add(icon);

        jobNumberFlex.getItems().add(iconFlex);

        LabelAp jobLab = new LabelAp();
        jobLab.setId(JOB_LAB + jobInfoIndex);
        jobLab.setKey(JOB_LAB + jobInfoIndex);
        jobLab.setWidth(new LocaleString("100px"));
        Margin margin = new Margin();
        margin.setRight(GENERAL_JOB_NUMBER_RIGHT_MARGIN);
        Style style = new Style();
        style.setMargin(margin);
        jobLab.setStyle(style);
        jobLab.setName(new LocaleString(ResManager.loadKDString("所属调度作业", "ScheduleDetecTaskPlugin_37", BOS_SCHEDULE_FORMPLUGIN)));
        jobNumberFlex.getItems().add(jobLab);

        LabelAp jobNumberLab = new LabelAp();
        jobNumberLab.setId(JOB_NUMBER + jobInfoIndex);
        jobNumberLab.setKey(JOB_NUMBER + jobInfoIndex);
        jobNumberLab.setName(new LocaleString(jobNumber));
        jobNumberLab.setWidth(new LocaleString(GENERAL_JOB_NUMBER_WIDTH));
        jobNumberFlex.getItems().add(jobNumberLab);

        Container jobCheckFlex = this.getView().getControl(JOB_CHECK_FLEX);
        List<Map<String, Object>> items = new ArrayList<>(1);
        items.add(jobNumberFlex.createControl());
        jobCheckFlex.addControls(items);
        //设置下一个探测步骤
        this.getView().getPageCache().put(JOB_INFO_DETECT, nextDetectStep);
    }

    /**
     *
     * @param jobInfoIndex 作业探测索引
     * @param itemFlexKey  探测项的flex的key
     * @param itemLabKey   探测项label的key
     * @param itemLabText  探测项的label的名称
     * @param itemStatusKey  探测项的状态的label的名称
     * @param nextDetectStep  下一个步骤
     * @param infoItem  探测到的信息
     */
    private void createJobItemCheckFlex(int jobInfoIndex, String itemFlexKey, String itemLabKey, String itemLabText, String itemStatusKey, String nextDetectStep, InfoItem infoItem) {
        // Builds one item row for a later job: a 300px row indented 140px with a 200px gray title
        // and a 100px flex holding the status label named and colored from infoItem, keyed e.g.
        // appstatus2. It appends the row and sets the job sub-step with no wait, since the data is
        // local.
        FlexPanelAp jobItemFlex = new FlexPanelAp();
        jobItemFlex.setId(itemFlexKey + jobInfoIndex);
        jobItemFlex.setKey(itemFlexKey + jobInfoIndex);
        jobItemFlex.setHeight(new LocaleString(GENERAL_FLEX_HEIGHT));
        jobItemFlex.setWidth(new LocaleString("300px"));
        jobItemFlex.setShrink(0);
        jobItemFlex.setGrow(0);
        jobItemFlex.setDirection(FLEX_DIRECTION_ROW);
        jobItemFlex.setJustifyContent("space-between");
        jobItemFlex.setAlignItems(FLEX_ALIGN_ITEMS);
        Margin margin = new Margin();
        margin.setLeft(GENERAL_CHECK_ITEM_FLEX_LEFT_MARGIN);
        Style style = new Style();
        style.setMargin(margin);
        jobItemFlex.setStyle(style);

        LabelAp jobItemLab = new LabelAp();
        jobItemLab.setKey(itemLabKey + jobInfoIndex);
        jobItemLab.setName(new LocaleString(itemLabText));
        jobItemLab.setShrink(0);
        jobItemLab.setGrow(0);
        jobItemLab.setForeColor(COLOR_GRAY);
        jobItemLab.setWidth(new LocaleString("200px"));
        jobItemFlex.getItems().add(jobItemLab);

        String jobItemStatusFlexKey = itemFlexKey + "itemStatusFlex" + jobInfoIndex;
        FlexPanelAp jobItemStatusFlex = new FlexPanelAp();
        jobItemStatusFlex.setId(jobItemStatusFlexKey);
        jobItemStatusFlex.setKey(jobItemStatusFlexKey);
        jobItemStatusFlex.setWidth(new LocaleString("100px"));
        jobItemStatusFlex.setGrow(0);

        LabelAp jobItemStatus = new LabelAp();
        jobItemStatus.setKey(itemStatusKey + jobInfoIndex);
        jobItemStatus.setForeColor(infoItem.getItemColor());
        jobItemStatus.setName(new LocaleString(infoItem.getItemName()));
        jobItemStatusFlex.getItems().add(jobItemStatus);

        jobItemFlex.getItems().add(jobItemStatusFlex);

        List<Map<String, Object>> items = new ArrayList<>(1);
        items.add(jobItemFlex.createControl());
        Container jobCheckFlex = this.getView().getControl(JOB_CHECK_FLEX);
        jobCheckFlex.addControls(items);
        //设置步骤为下一个作业项校验
        this.getView().getPageCache().put(JOB_INFO_DETECT, nextDetectStep);
    }

    /**
     * 主机健康探测
     *
     *
     */
    private void detecMaster() {
        // Runs once from afterBindData rather than on a tick: writes the master name to masterip
        // and shows exactly one of masterrun or mastererror, depending on isStarted.
        Map<String, Object> masterServerInfo = ServerObservableUtils.getMasterServerInfo();
        Boolean isStarted = (Boolean) masterServerInfo.get("isStarted");
        String masterIp = (String) masterServerInfo.get("masterName");
        Label masterIpLabel = this.getView().getControl("masterip");
        masterIpLabel.setText(masterIp);
        if (isStarted){
            this.getView().setVisible(Boolean.TRUE, "masterrun");
            this.getView().setVisible(Boolean.FALSE, "mastererror");
        }else {
            this.getView().setVisible(Boolean.TRUE, "mastererror");
            this.getView().setVisible(Boolean.FALSE, "masterrun");
        }
        //隐藏刷新按钮
        this.getView().setVisible(Boolean.FALSE, MASTER_REFRESH_ICON);
    }


    /**
     * 作业信息维护实体对象
     */
    private static class InfoItem {
        //检验项名称
        private String itemName;
        //检验项颜色
        private String itemColor;

        /**
         * Holds the text and color produced by the create*InfoItem helpers and consumed by
         * detectJobInfo and createJobItemCheckFlex.
         */
        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public String getItemColor() {
            return itemColor;
        }

        public void setItemColor(String itemColor) {
            this.itemColor = itemColor;
        }
    }


}
