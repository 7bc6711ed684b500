/*
 * Sends message-center notifications when a scheduled task reaches a final status. sendMessage
 * reads the task's stored status, or the combined status of its shard group for sharding route
 * modes, and continues only for COMPLETED, FAILED, TIMEOUT or ABORTED. It then builds job-level
 * and schedule-level messages. Each builder uses the record's msgnotifyentity rows when there are
 * any, and otherwise the single legacy settings carried by JobInfo or ScheduleMsgInfo. Content
 * first has {msgtype} localized, then other {field} placeholders filled from the sch_job or
 * sch_schedule record. For sharded tasks, sendMessageNotify uses a distributed lock and a shared
 * cache entry per group, so that once one shard has sent, the other shards of that group skip.
 */
package kd.bos.schedule.notify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.list.column.DateTimeColumnDesc;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobNotifyEvent;
import kd.bos.schedule.api.JobNotifyListener;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.api.ScheduleMsgInfo;
import kd.bos.schedule.utils.ScheduleDataEntityUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/**
 * Listener whose public entry point is sendMessage; all other methods are private helpers of that
 * one call.
 */
public class JobProcessorNotify implements JobNotifyListener {

	private static Log log = LogFactory.getLog(JobProcessorNotify.class);
	/**
	 * Shared across nodes under the region "schNotify"; entries are addressed by the JOB_ or SCH_
	 * prefix plus the shard group id and hold the id of the task that already sent that group's
	 * notification.
	 */
	private DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("schNotify", new DistributeCacheHAPolicy(true, true));

	/**
	 * Properties loaded from sch_schedule for placeholder filling; entryentity and jobnumber_id
	 * are needed by handleJobField to find the matching job row.
	 */
	private static final String SELECT_PROPERTIES_SCH = "number,name,starttime,endtime,status,txtdesc,sfailnotify,ssuccessnotify,snotifytype,entryentity,jobnumber_id,schprincipal";
	/**
	 * Properties loaded from sch_job; jobExpressionResolution reads placeholder values only from
	 * this loaded record.
	 */
	private static final String SELECT_PROPERTIES_JOB = "number,name,jobtype,params,classname,runbylang,failnotify,successnotify,aborted,notifytype,status,runmode,timeout,retrytime,runorder,strategy,runconcurrent,overtime,appid";
	private static final String JOB_NUMBER = "job_number";
	private static final String JOB_NAME = "job_name";
	private static final String BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";

	/**
	 * Placeholder names honoured in schedule message templates; any other {name} stays in the
	 * text. job_number and job_name are filled from the job record rather than the schedule.
	 */
	private static List fieldList = Arrays.asList("number", "name", "starttime", "endtime", "sfailnotify",
			"ssuccessnotify", "snotifytype", JOB_NUMBER, JOB_NAME, "schprincipal");

	/**
	 * Final statuses that trigger notification; sendMessage stops for anything else, including
	 * null from a still-running shard group and NONEED.
	 */
	private static List statusList = Arrays.asList("COMPLETED", "FAILED", "TIMEOUT", "ABORTED");
	private static final String SCHEDULED = "SCHEDULED";
	private static final String BEGIN = "BEGIN";
	private static final String COMPLETED = "COMPLETED";
	private static final String FAILED = "FAILED";
	private static final String TIMEOUT = "TIMEOUT";
	private static final String ABORTED = "ABORTED";
	/**
	 * Returned by computeShardingResult when every shard has finished but no rule for a notifying
	 * status matched.
	 */
	private static final String NONEED = "NONEED";
	/**
	 * Placeholder that replaceMsgContent swaps for the localized status word.
	 */
	private static final String msgtype = "{msgtype}";
	/**
	 * Prefix for cache and lock keys of schedule-level notifications, so they never collide with
	 * job-level keys for the same group.
	 */
	private static final String SCH = "SCH_";
	private static final String JOB = "JOB_";
	/**
	 * Expiry argument passed with each group entry written by putGroupIdCache.
	 */
	private static final int OUTTIME = 1800;

	/**
	 * 发送任务执行结果通知
	 *
	 * @param jobNotifyEvent
	 */
	public void sendMessage(JobNotifyEvent jobNotifyEvent) {
		// Every failure is caught and logged here, so a notification error never reaches the
		// caller.
		try {
			MessageInfo msgInfo = jobNotifyEvent.getMessageInfo();
			JobInfo jobInfo = msgInfo.fetchJobInfo();
			// Status comes from the stored sch_task row, not from the event; a missing row sends
			// nothing.
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sch_task", "status", new QFilter[] {
					new QFilter("id", "=", jobInfo.getTaskId()) });
			if (dynamicObjects == null || dynamicObjects.length == 0) {
				return;
			}
			DynamicObject dynamicObject = dynamicObjects[0];
			String status = dynamicObject.getString("status");
			// For sharding modes the group result replaces this shard's own status; it is null
			// while any shard is SCHEDULED or BEGIN, which the next check rejects.
			if (RouteMode.SHARDINGBROADCAST == jobInfo.getRouteMode()
					|| RouteMode.SHARDINGTASK == jobInfo.getRouteMode()) {
				// 分片任务按整组结果通知
				status = computeShardingResult(jobInfo);
			}
			// 执行状态在指定几个状态找，不合法直接返回
			if (!statusList.contains(status)) {
				return;
			}
			// Job messages go out before schedule messages; because both share one try, an
			// exception in the job path also skips the schedule path.
			executeSendJobMessage(status, jobInfo);
			executeSendScheduleMessage(status, jobInfo);
		} catch (Exception e) {
			log.error("发送通知失败: ", e);
		}
	}

	private void executeSendJobMessage(String status, JobInfo jobInfo) {
		// Caption embeds the task id, e.g. task 1001 gives a title ending in "任务：1001".
		String jobCaption = String
				.format(ResManager.loadKDString("调度作业通知（任务：%s）", "JobProcessorNotify_11", BOS_SCHEDULE_FORMPLUGIN),
						jobInfo.getTaskId());
		// 通知类型
		String jobTag = ResManager.loadKDString("调度作业通知", "JobProcessorNotify_0", BOS_SCHEDULE_FORMPLUGIN);
		List<kd.bos.workflow.engine.msg.info.MessageInfo> messageInfoList = new ArrayList<>();
		DynamicObject dynamicObject = ScheduleDataEntityUtils.getInvoker()
				.loadSingleFromCache(SchEntityType.Job, jobInfo.getId(),
						"msgnotifyentity.fmulmsgreceiver,msgnotifyentity.fmsgtype,msgnotifyentity.fsnotifytype,msgnotifyentity.fsmsgcontent");
		// Configured notify rows take precedence; the flag-based legacy settings on JobInfo are
		// consulted only when there are none.
		DynamicObjectCollection msgObjects = dynamicObject.getDynamicObjectCollection("msgnotifyentity");
		if (!CollectionUtils.isEmpty(msgObjects)) {
			messageInfoList.addAll(getSendJobMessListByNotifyList(msgObjects, status, jobCaption, jobTag, jobInfo));
		} else {
			// The legacy path is gated by the per-status enable flags, so ABORTED never produces a
			// legacy message.
			if (needSendMessageNotifyForOldNotify(status, jobInfo, true)) {
				kd.bos.workflow.engine.msg.info.MessageInfo sendJobMesByOldNotify = getSendJobMesByOldNotify(status,
						jobCaption, jobTag, jobInfo);
				if (sendJobMesByOldNotify != null)
					messageInfoList.add(sendJobMesByOldNotify);
			}
		}
		// Called even with an empty list; sendMessageNotify then logs and returns.
		sendMessageNotify(messageInfoList, jobInfo, true);
	}

	private void executeSendScheduleMessage(String status, JobInfo jobInfo) {
		ScheduleMsgInfo scheduleMsgInfo = jobInfo.getScheduleMsgInfo();
		// No schedule message info means the task carries no schedule-level settings, so nothing
		// is sent.
		if (scheduleMsgInfo == null)
			return;
		List<kd.bos.workflow.engine.msg.info.MessageInfo> messageInfoList = new ArrayList<>();
		String scheduleId = jobInfo.getScheduleId();
		if (StringUtils.isEmpty(scheduleId)) {
			log.debug("scheduleId为空; ##taskId：" + jobInfo.getTaskId());
			return;
		}
		DynamicObject dynamicObject = ScheduleDataEntityUtils.getInvoker()
				.loadSingleFromCache(SchEntityType.Schedule, scheduleId,
						"msgnotifyentity.fmulmsgreceiver,msgnotifyentity.fmsgtype,msgnotifyentity.fsnotifytype,msgnotifyentity.fsmsgcontent");
		// 消息标题
		String schCaption = String.format(ResManager.loadKDString("调度计划通知（任务：%s）", "JobProcessorNotify_12", BOS_SCHEDULE_FORMPLUGIN),
				jobInfo.getTaskId());
		// 通知类型
		String schTag = ResManager.loadKDString("调度计划通知", "JobProcessorNotify_2", BOS_SCHEDULE_FORMPLUGIN);
		DynamicObjectCollection msgObjects = dynamicObject.getDynamicObjectCollection("msgnotifyentity");
		// Same precedence as the job path: rows from the schedule's msgnotifyentity first, legacy
		// ScheduleMsgInfo fields otherwise.
		if (!CollectionUtils.isEmpty(msgObjects)) {
			messageInfoList.addAll(getSendMessListByNotifyList(msgObjects, status, schCaption, schTag, jobInfo));
		} else {
			if (needSendMessageNotifyForOldNotify(status, jobInfo, false)) {
				kd.bos.workflow.engine.msg.info.MessageInfo sendMesByOldNotify = getSendMesByOldNotify(status, schCaption,
						schTag, jobInfo);
				if (sendMesByOldNotify != null)
					messageInfoList.add(sendMesByOldNotify);
			}
		}
		sendMessageNotify(messageInfoList, jobInfo, false);
	}

	/**
	 * Maps the status to its enable flag. Job timeouts use isOverTime, schedule timeouts use
	 * isTimeOut, and ABORTED or any other status yields false. For example, FAILED with
	 * isFailNotify false returns false.
	 */
	private boolean needSendMessageNotifyForOldNotify(String status, JobInfo jobInfo, boolean isJob) {
		if (isJob) {
			return (COMPLETED.equals(status) && jobInfo.isSuccessNotify())
					|| (FAILED.equals(status) && jobInfo.isFailNotify())
					|| (TIMEOUT.equals(status) && jobInfo.isOverTime());
		} else {
			ScheduleMsgInfo scheduleMsgInfo = jobInfo.getScheduleMsgInfo();
			if (scheduleMsgInfo != null)
				return (COMPLETED.equals(status) && scheduleMsgInfo.isSuccessNotify())
						|| (FAILED.equals(status) && scheduleMsgInfo.isFailNotify())
						|| (TIMEOUT.equals(status) && scheduleMsgInfo.isTimeOut());
		}
		return false;
	}

	/**
	 * 发送通知
	 * 
	 * @param messageInfoList
	 * @param jobInfo
	 * @param isJob
	 */
	private void sendMessageNotify(List<kd.bos.workflow.engine.msg.info.MessageInfo> messageInfoList, JobInfo jobInfo,
			boolean isJob) {
		// Nothing to send; this also ends the call before any sharding lock is taken.
		if (CollectionUtils.isEmpty(messageInfoList)) {
			log.debug("消息发送失败：消息内容为空");
			return;
		}
		if (RouteMode.SHARDINGBROADCAST == jobInfo.getRouteMode()
				|| RouteMode.SHARDINGTASK == jobInfo.getRouteMode()) {
			String groupId = String.valueOf(jobInfo.getGroupId());
			// The group result is recomputed here so that only a finished group sends; null
			// (shards still running) or NONEED stops.
			String shardingResult = computeShardingResult(jobInfo);
			if (shardingResult == null || StringUtils.equals(NONEED, shardingResult)) {
				log.info("分片任务未结束或跳过、终止");
				return;
			}
			// Key is prefix plus group id, e.g. a job notification for group 42 locks "JOB_42",
			// while its schedule notification uses "SCH_42".
			StringBuilder lockKey = new StringBuilder();
			if (isJob)
				lockKey.append(JOB);
			else
				lockKey.append(SCH);
			lockKey.append(jobInfo.getGroupId());
			// tryLock(0) does not wait: a shard that cannot get the lock returns without sending.
			// try-with-resources releases the lock on every exit.
			try (final DLock lock = DLock.create(lockKey.toString())) {
				if (!lock.tryLock(0)) {
					log.info("分片任务未获取到lock");
					return;
				}
				// A non-blank cached task id means another shard of this group already sent this
				// kind of notification.
				boolean skip = false;
				if (isJob) {
					String taskId = (String) cache.get(JOB, groupId);
					if (StringUtils.isNotBlank(taskId))
						skip = true;
				} else {
					String taskId = (String) cache.get(SCH, groupId);
					if (StringUtils.isNotBlank(taskId))
						skip = true;
				}
				if (!skip) {
					// The cache entry is written before sending, so any shard that takes the lock
					// afterwards finds it and skips, until the entry expires after OUTTIME.
					putGroupIdCache(jobInfo.getTaskId(), groupId, isJob);
					for (kd.bos.workflow.engine.msg.info.MessageInfo messageInfo : messageInfoList) {
						MessageCenterServiceHelper.sendMessage(messageInfo);
					}
					log.debug("发送通知成功:" + jobInfo.getTaskId());
				}
			}
		} else {
			// Non-sharded tasks send directly, with no lock or cache check.
			for (kd.bos.workflow.engine.msg.info.MessageInfo messageInfo : messageInfoList) {
				MessageCenterServiceHelper.sendMessage(messageInfo);
			}
			log.debug("发送通知成功:" + jobInfo.getTaskId());
		}
	}

	/**
	 * 获取调度计划通知消息
	 *
	 * @param msgObjects
	 * @param status
	 * @param caption
	 * @param tag
	 * @param jobInfo
	 * @return
	 */
	private List<kd.bos.workflow.engine.msg.info.MessageInfo> getSendMessListByNotifyList(
			DynamicObjectCollection msgObjects, String status, String caption, String tag, JobInfo jobInfo) {

		// Builds one message per notify row whose fmsgtype contains the status as a substring;
		// e.g. a row typed "COMPLETED,FAILED" matches FAILED. Rows without a type, channel or
		// content are skipped.
		List<kd.bos.workflow.engine.msg.info.MessageInfo> messageInfoList = new ArrayList<>();
		ScheduleMsgInfo smi = jobInfo.getScheduleMsgInfo();
		long schPrincipal = smi.getSchPrincipal();
		// Reused across rows and cleared after each built message, so receivers from one row never
		// leak into the next.
		Set<Long> receiverIds = new HashSet<>(2);
		for (DynamicObject msgDynamicObject : msgObjects) {
			String msgType = (String) msgDynamicObject.get("fmsgtype");
			if (StringUtils.isEmpty(msgType)) {
				continue;
			}
			if (!msgType.contains(status)) {
				continue;
			}
			String notifyTypes = (String) msgDynamicObject.get("fsnotifytype");
			if (StringUtils.isBlank(notifyTypes)) {
				log.debug("没有配置消息渠道notifyTypes");
				continue;
			}
			String[] notifyTypeArray = notifyTypes.split(",");
			String channels = StringUtils.join(notifyTypeArray, ",");
			// {msgtype} is replaced before placeholder resolution; a null template becomes "" and
			// is skipped by the blank check below.
			String msgContent = replaceMsgContent(status, (String) msgDynamicObject.get("fsmsgcontent"));
			if (StringUtils.isBlank(msgContent)) {
				log.debug("消息内容msgContent is null");
				continue;
			}
			String compileMsgContent = schExpressionResolution(msgContent, jobInfo);
			// Each receiver entry references a user through fbasedataid, whose primary key is
			// taken as the user id.
			DynamicObjectCollection msgrs = (DynamicObjectCollection) msgDynamicObject.get("fmulmsgreceiver");
			if (msgrs != null && msgrs.size() > 0) {
				for (DynamicObject msg : msgrs) {
					Object userObj = msg.get("fbasedataid");
					if (userObj != null)
						receiverIds.add((Long) ((DynamicObject) userObj).getPkValue());
				}
			}
			// The schedule principal is added to every row's receivers; the set drops the
			// duplicate if the principal is also listed.
			if (schPrincipal != 0) {
				receiverIds.add(schPrincipal);
			}
			// 判断消息接收人是否为空
			if (receiverIds.size() == 0) {
				log.debug("没有指定执行作业的用户或者消息接收人");
				continue;
			}
			messageInfoList
					.add(buildMsgInfo(tag, new ArrayList<>(receiverIds), compileMsgContent, caption, channels));
			receiverIds.clear();
		}
		return messageInfoList;
	}

	/**
	 * 兼容老数据
	 *
	 * @param status
	 * @param caption
	 * @param tag
	 * @param jobInfo
	 * @return
	 */
	private kd.bos.workflow.engine.msg.info.MessageInfo getSendMesByOldNotify(String status, String caption, String tag,
			JobInfo jobInfo) {
		// Legacy single-record settings: one receiver and the principal. The method returns null
		// when there is no channel, no receiver or no content, and the caller then adds nothing.
		ScheduleMsgInfo smi = jobInfo.getScheduleMsgInfo();
		String msgContent = replaceMsgContent(status, smi.getMsgContent());
		long msgreceiver = smi.getMsgreceiver();
		long schPrincipal = smi.getSchPrincipal();
		String notifyTypes = smi.getNotifyType();
		if (StringUtils.isEmpty(notifyTypes)) {
			log.debug("没有指定消息渠道");
			return null;
		}
		String[] notifyTypeArray = notifyTypes.split(",");
		String channels = StringUtils.join(notifyTypeArray, ",");
		// Resolution runs before the receiver and content checks, so a record that is later
		// rejected still costs a schedule load.
		String compileMsgContent = schExpressionResolution(msgContent, jobInfo);
		Set<Long> receiverIds = new HashSet<>(2);
		if (msgreceiver != 0) {
			receiverIds.add(msgreceiver);
		}
		if (schPrincipal != 0) {
			receiverIds.add(schPrincipal);
		}
		// 判断消息接收人是否为空
		if (receiverIds.size() == 0) {
			log.debug("没有指定执行作业的用户或者消息接收人");
			return null;
		}
		if (StringUtils.isBlank(notifyTypes)) {
			log.debug("没有配置消息渠道notifyTypes");
			return null;
		}
		if (StringUtils.isBlank(msgContent)) {
			log.debug("消息内容msgContent is null");
			return null;
		}
		return buildMsgInfo(tag, new ArrayList<>(receiverIds), compileMsgContent, caption, channels);
	}

	/**
	 * 获取作业维护通知消息
	 *
	 * @param msgObjects
	 * @param status
	 * @param caption
	 * @param tag
	 * @param jobInfo
	 * @return
	 */

	private List<kd.bos.workflow.engine.msg.info.MessageInfo> getSendJobMessListByNotifyList(
			DynamicObjectCollection msgObjects, String status, String caption, String tag, JobInfo jobInfo) {

		// Same row loop as the schedule variant, but uses the job principal and resolves
		// placeholders against the sch_job record.
		List<kd.bos.workflow.engine.msg.info.MessageInfo> messageInfoList = new ArrayList<>();
		long jobPrincipal = jobInfo.getJobPrincipal();
		Set<Long> receiverIds = new HashSet<>(2);
		for (DynamicObject msgDynamicObject : msgObjects) {
			String msgType = (String) msgDynamicObject.get("fmsgtype");
			if (StringUtils.isEmpty(msgType)) {
				continue;
			}
			if (!msgType.contains(status)) {
				continue;
			}
			String notifyTypes = (String) msgDynamicObject.get("fsnotifytype");
			if (StringUtils.isBlank(notifyTypes)) {
				log.debug("作业没有配置消息渠道notifyTypes");
				continue;
			}
			String[] notifyTypeArray = notifyTypes.split(",");
			String channels = StringUtils.join(notifyTypeArray, ",");
			String msgContent = replaceMsgContent(status, (String) msgDynamicObject.get("fsmsgcontent"));
			if (StringUtils.isBlank(msgContent)) {
				log.debug("作业消息内容msgContent is null");
				continue;
			}
			// Job placeholders are resolved by job id, not through the schedule record.
			String compileMsgContent = jobExpressionResolution(msgContent, jobInfo.getId());
			DynamicObjectCollection msgrs = (DynamicObjectCollection) msgDynamicObject.get("fmulmsgreceiver");
			if (msgrs != null && msgrs.size() > 0) {
				for (DynamicObject msg : msgrs) {
					Object userObj = msg.get("fbasedataid");
					if (userObj != null)
						receiverIds.add((Long) ((DynamicObject) userObj).getPkValue());
				}
			}
			if (jobPrincipal != 0) {
				receiverIds.add(jobPrincipal);
			}
			// 判断消息接收人是否为空
			if (receiverIds.size() == 0) {
				log.debug("没有作业指定执行作业的用户或者消息接收人");
				continue;
			}
			messageInfoList
					.add(buildMsgInfo(tag, new ArrayList<>(receiverIds), compileMsgContent, caption, channels));
			receiverIds.clear();
		}
		return messageInfoList;
	}

	/**
	 * 兼容老数据
	 *
	 * @param status
	 * @param caption
	 * @param tag
	 * @param jobInfo
	 * @return
	 */
	private kd.bos.workflow.engine.msg.info.MessageInfo getSendJobMesByOldNotify(String status, String caption,
			String tag, JobInfo jobInfo) {
		// Legacy job settings come straight from JobInfo; a null template becomes "", so the blank
		// check below rejects it.
		String msgContent = replaceMsgContent(status, jobInfo.getMsgContent());
		long msgreceiver = jobInfo.getJobMsgReceiver();
		long jobPrincipal = jobInfo.getJobPrincipal();
		String notifyTypes = jobInfo.getNotifyType();
		if (StringUtils.isEmpty(notifyTypes)) {
			log.debug("没有指定消息渠道");
			return null;
		}
		String[] notifyTypeArray = notifyTypes.split(",");
		String channels = StringUtils.join(notifyTypeArray, ",");
		String compileMsgContent = jobExpressionResolution(msgContent, jobInfo.getId());
		Set<Long> receiverIds = new HashSet<>(2);
		if (msgreceiver != 0) {
			receiverIds.add(msgreceiver);
		}
		if (jobPrincipal != 0) {
			receiverIds.add(jobPrincipal);
		}
		// 判断消息接收人是否为空
		if (receiverIds.size() == 0) {
			log.debug("没有指定执行作业的用户或者消息接收人");
			return null;
		}
		if (StringUtils.isBlank(notifyTypes)) {
			log.debug("没有配置消息渠道notifyTypes");
			return null;
		}
		if (StringUtils.isBlank(msgContent)) {
			log.debug("消息内容msgContent is null");
			return null;
		}
		return buildMsgInfo(tag, new ArrayList<>(receiverIds), compileMsgContent, caption, channels);
	}

	/**
	 * 任务执行状态替换：将消息内容中的{msgtype}替换为对应执行状态的多语言文本
	 * 
	 * @param type
	 * @param msgContent
	 */
	private String replaceMsgContent(String type, String msgContent) {
		// A null template yields "", which callers treat as no content. Every {msgtype} is
		// replaced; e.g. "Task {msgtype}" with FAILED becomes "Task 失败", localized. Unknown
		// statuses leave the text unchanged.
		if (msgContent == null)
			return "";
		switch (type) {
		case COMPLETED:
			msgContent = msgContent.replace(msgtype,
					ResManager.loadKDString("成功", "JobProcessorNotify_5", BOS_SCHEDULE_FORMPLUGIN));
			break;
		case FAILED:
			msgContent = msgContent.replace(msgtype,
					ResManager.loadKDString("失败", "JobProcessorNotify_4", BOS_SCHEDULE_FORMPLUGIN));
			break;
		case TIMEOUT:
			msgContent = msgContent.replace(msgtype,
					ResManager.loadKDString("超时", "JobProcessorNotify_6", BOS_SCHEDULE_FORMPLUGIN));
			break;
		case ABORTED:
			msgContent = msgContent.replace(msgtype,
					ResManager.loadKDString("终止", "JobProcessorNotify_7", BOS_SCHEDULE_FORMPLUGIN));
			break;
		default:
			break;
		}
		return msgContent;
	}

	/**
	 * 计算分片结果
	 *
	 * @param jobInfo
	 * @return
	 */
	private String computeShardingResult(JobInfo jobInfo) {
		String shardingRunResult = null;
		// Reads the status of every task row that shares this shard group.
		String strSQL = "SELECT FSTATUS FROM T_SCH_TASK  WHERE FGROUPID = ?";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":FGROUPID", java.sql.Types.VARCHAR, jobInfo.getGroupId());
		List<String> resultList = DB.query(DBRoute.basedata, strSQL, params, rs -> {
			List<String> results = new ArrayList<>(10);
			while (rs.next()) {
				String fstatus = rs.getString("FSTATUS");
				results.add(fstatus);
			}
			return results;
		});
		// Null is returned while any shard is SCHEDULED or BEGIN. After that the precedence is:
		// COMPLETED only when the COMPLETED count equals getExecuteTime, then any FAILED, then any
		// TIMEOUT, then any ABORTED, else NONEED. For example, with executeTime 3, three COMPLETED
		// rows give COMPLETED, while two COMPLETED and one FAILED give FAILED. No rows at all give
		// NONEED.
		if (!resultList.contains(SCHEDULED) && !resultList.contains(BEGIN)) {
			Map<String, Long> map = resultList.stream()
					.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
			if (map.get(COMPLETED) != null && map.get(COMPLETED) == jobInfo.getExecuteTime()) {
				shardingRunResult = COMPLETED;
			} else if (resultList.contains(FAILED)) {
				shardingRunResult = FAILED;
			} else if (resultList.contains(TIMEOUT) && !resultList.contains(FAILED)) {
				shardingRunResult = TIMEOUT;
			} else if (resultList.contains(ABORTED)) {
				shardingRunResult = ABORTED;
			} else {
				shardingRunResult = NONEED;
			}
		}
		return shardingRunResult;
	}

	/**
	 * 构建msgInfo消息体
	 *
	 * @param tag
	 * @param receiverIds
	 * @param msgContent
	 * @param caption
	 * @param channels
	 * @return
	 */
	private kd.bos.workflow.engine.msg.info.MessageInfo buildMsgInfo(String tag, List<Long> receiverIds,
			String msgContent, String caption, String channels) {
		// 构建消息实体
		kd.bos.workflow.engine.msg.info.MessageInfo messageInfo = new kd.bos.workflow.engine.msg.info.MessageInfo();
		// 消息体类型
		messageInfo.setType("message");
		messageInfo.setContent(msgContent);
		messageInfo.setUserIds(receiverIds);
		messageInfo.setTitle(caption);
		messageInfo.setTag(tag);
		messageInfo.setNotifyType(channels);
		return messageInfo;
	}

	/**
	 * 调度计划表达式解析
	 *
	 * @param msgcontent
	 * @param jobInfo
	 * @return
	 */

	private String schExpressionResolution(String msgcontent, JobInfo jobInfo) {
		// Matches brace-wrapped names with no inner closing brace; the group keeps the braces, so
		// "{name}" yields fieldName "name".
		String regex = "\\{([^}]*)\\}";
		try {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(msgcontent);
			// The schedule record is loaded once; if it is missing, the text is returned with its
			// placeholders untouched.
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sch_schedule", SELECT_PROPERTIES_SCH,
					new QFilter[] { new QFilter("id", "=", jobInfo.getScheduleId()) });
			if (dynamicObjects != null && dynamicObjects.length > 0) {
				DynamicObject dynamicObject = dynamicObjects[0];
				ArrayList<String> jobFieldList = new ArrayList<>();
				while (matcher.find()) {
					String group = matcher.group();
					String fieldName = group.substring(1, group.length() - 1);
					// Empty braces "{}" are removed from the text.
					if (StringUtils.isBlank(fieldName)) {
						msgcontent = msgcontent.replace(group, "");
						continue;
					}
					// Names outside fieldList are left in the text as written.
					if (fieldList.contains(fieldName)) {
						if (!JOB_NUMBER.equals(fieldName) && !JOB_NAME.equals(fieldName)) {
							// 执行管理员特殊处理下
							if ("schprincipal".equals(fieldName)) {
								// The principal is a referenced user; its name is inserted, or ""
								// when unset.
								DynamicObject dyo = (DynamicObject) dynamicObject.get("schprincipal");
								String schprincipal = dyo != null ? dyo.getString("name") : "";
								msgcontent = msgcontent
										.replace(group, StringUtils.isBlank(schprincipal) ? "" : schprincipal);
								continue;
							}
							String value = String.valueOf(dynamicObject.get(fieldName));
							Object property = dynamicObject.getDynamicObjectType().getProperty(fieldName);
							// Date-time properties are formatted through a list column descriptor,
							// and the first element of an array result is used; other values use
							// String.valueOf.
							if (property instanceof DateTimeProp) {
								DateTimeProp dateTimeProp = (DateTimeProp) property;
								DateTimeColumnDesc colDesc = new DateTimeColumnDesc(fieldName, dateTimeProp,
										dateTimeProp);
								Object result = colDesc.getValue(dynamicObject);
								if (result instanceof Object[]) {
									Object[] val = (Object[]) result;
									value = val[0].toString();
								}
							}
							msgcontent = msgcontent.replace(group, StringUtils.isBlank(value) ? "" : value);
						} else {
							// Job fields are collected here and filled after the loop in one pass
							// by handleJobField.
							jobFieldList.add(fieldName);
						}
					}
				}
				if (jobFieldList.size() > 0) {
					// Only the presence of job fields matters here; handleJobField replaces both
					// job placeholders itself.
					msgcontent = handleJobField(msgcontent, jobInfo, dynamicObject);
				}
			}
		} catch (Exception e) {
			// Replacements are applied progressively, so after an exception the partly resolved
			// text is returned.
			log.error("build msgcontent exception: ", e);
		}
		return msgcontent;
	}

	/**
	 * 调度计划表达式中取作业信息
	 *
	 * @param msgcontent
	 * @param jobInfo
	 * @param dynamicObject
	 */
	private String handleJobField(String msgcontent, JobInfo jobInfo, DynamicObject dynamicObject) {
		// Finds the schedule entry row whose job id equals this job, loads that sch_job record and
		// fills {job_number} and {job_name}, blank values becoming "". Without a matching row the
		// placeholders stay.
		DynamicObjectCollection doCollection = dynamicObject.getDynamicObjectCollection("entryentity");
		for (DynamicObject dyo : doCollection) {
			String jobId = dyo.getString("jobnumber_id");
			if (StringUtils.equals(jobInfo.getId(), jobId)) {
				DynamicObject[] jobInfoDyo = BusinessDataServiceHelper.load("sch_job", SELECT_PROPERTIES_JOB,
						new QFilter[] { new QFilter("id", "=", jobId) });
				if (jobInfoDyo != null && jobInfoDyo.length > 0) {
					if (fieldList.contains(JOB_NUMBER)) {
						String number = jobInfoDyo[0].getString("number");
						msgcontent = msgcontent.replace("{" + JOB_NUMBER + "}", StringUtils.isBlank(number) ? "" : number);
					}
					if (fieldList.contains(JOB_NAME)) {
						String name = jobInfoDyo[0].getString("name");
						msgcontent = msgcontent.replace("{" + JOB_NAME + "}", StringUtils.isBlank(name) ? "" : name);
					}
				}
			}
		}
		return msgcontent;
	}

	/**
	 * 作业表达式解析
	 *
	 * @param msgcontent
	 * @param jobId
	 * @return
	 */

	private String jobExpressionResolution(String msgcontent, String jobId) {
		// Every {name} is looked up on the loaded sch_job record, with no allow-list as in the
		// schedule variant.
		String regex = "\\{([^}]*)\\}";
		try {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(msgcontent);
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sch_job", SELECT_PROPERTIES_JOB,
					new QFilter[] { new QFilter("id", "=", jobId) });
			if (dynamicObjects != null && dynamicObjects.length > 0) {
				DynamicObject dynamicObject = dynamicObjects[0];
				while (matcher.find()) {
					String group = matcher.group();
					String fieldName = group.substring(1, group.length() - 1);
					if (StringUtils.isBlank(fieldName)) {
						msgcontent = msgcontent.replace(group, "");
						continue;
					}
					String value = null;
					try {
						// If reading the property throws, the failure is logged and the
						// placeholder stays in the text.
						value = String.valueOf(dynamicObject.get(fieldName));
					} catch (Exception e) {
						log.info(fieldName + "属性不存在：" + e.getMessage());
						continue;
					}
					// runmode codes become localized labels: "1" broadcast sharding, "2" task
					// sharding, anything else single-machine execution.
					if ("runmode".equalsIgnoreCase(fieldName)) {
						if (StringUtils.equals("1", value)) {
							value = ResManager.loadKDString("广播分片", "JobProcessorNotify_8",
									BOS_SCHEDULE_FORMPLUGIN);
						} else if (StringUtils.equals("2", value)) {
							value = ResManager.loadKDString("任务分片", "JobProcessorNotify_9",
									BOS_SCHEDULE_FORMPLUGIN);
						} else {
							value = ResManager.loadKDString("单机执行", "JobProcessorNotify_10",
									BOS_SCHEDULE_FORMPLUGIN);
						}
					}
					msgcontent = msgcontent.replace(group, StringUtils.isBlank(value) ? "" : value);
				}
			}
		} catch (Exception e) {
			log.error("build msgcontent exception: ", e);
		}
		return msgcontent;
	}

	/**
	 * Records which task sent the group's notification; sendMessageNotify reads it back under the
	 * same prefix and group id to skip later shards.
	 */
	private void putGroupIdCache(String taskId, String groupId, boolean isJob) {
		if (isJob) {
			cache.put(JOB, groupId, taskId, OUTTIME);
		} else {
			cache.put(SCH, groupId, taskId, OUTTIME);
		}
	}

}
