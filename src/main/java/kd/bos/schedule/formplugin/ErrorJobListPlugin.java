package kd.bos.schedule.formplugin;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 异常日志列表插件，注入自定义列表数据
 */
public class ErrorJobListPlugin extends AbstractListPlugin {
	private static Log logger = LogFactory.getLog(ErrorJobListPlugin.class);
	//class in the bos-schedule-formplugin
	private static final String BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		if ("jobexecute".equals(operate.getOperateKey())) {
			// More than 20 selected rows cancels the operation before any confirmation is shown.
			if (evt.getListSelectedData().size() > 20) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("批量重新执行最多选择%s条数据。", "ErrorJobListPlugin_1", BOS_SCHEDULE_FORMPLUGIN), 20));
				evt.setCancel(true);
				return;
			}
			// The re-run happens only in confirmCallBack, reached through the "executejob"
			// callback.
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("executejob", this);
			this.getView().showConfirm(ResManager.loadKDString("是否重新执行该作业？", "ErrorJobListPlugin_0", BOS_SCHEDULE_FORMPLUGIN), MessageBoxOptions.YesNo,
					confirmCallBackListener);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Any answer other than Yes leaves the jobs untouched.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			IListView currentView = (IListView) messageBoxClosedEvent.getSource();
			ListSelectedRowCollection selectedRows = currentView.getSelectedRows();

			MainEntityType type = EntityMetadataCache.getDataEntityType("sch_errorjob");
			if (selectedRows != null && !selectedRows.isEmpty()) {
				SqlParameter[] params = new SqlParameter[selectedRows.size()];
				SqlBuilder sBuilder = new SqlBuilder();
				sBuilder.append("select a.ftaskid,a.fjobid,b.fscheduleid from t_sch_errorjob a "
						+ "left join t_sch_task b on a.ftaskid = b.fid "
						+ " where ");
				List<String> taskIds = new ArrayList<>(6);
				for (int i = 0; i < selectedRows.size(); i++) {
					params[i] = new SqlParameter("ftaskid", type.getPrimaryKey().getDbType(), selectedRows.get(i).getPrimaryKeyValue());
					taskIds.add((String) selectedRows.get(i).getPrimaryKeyValue());
				}
				sBuilder.appendIn("ftaskid", params);
				List<String> scheduleIds = new ArrayList<>();
				List<String> jobids = new ArrayList<>();
				// jobids and scheduleIds are filled in step, so the same index always refers to
				// the same error row. Their order follows the query result, not the selection
				// order.
				DB.query(DBRoute.basedata, sBuilder, rs -> {
					while (rs.next()) {
						jobids.add(rs.getString("fjobid"));
						scheduleIds.add(rs.getString("fscheduleid"));
					}
					return jobids;
				});
				StringBuilder errMsgBuilder = new StringBuilder();
				JobDao jobdao = new DbJobDao();
				List<TaskInfo> taskInfos= ScheduleServiceHelper.queryTask(taskIds);
				for (int j = 0; j < jobids.size(); j++) {
					JobInfo jobInfo = jobdao.get(jobids.get(j));
					// A disabled job is only reported. Enabled jobs in the same batch are still
					// dispatched.
					if(!jobInfo.isEnable()){
						errMsgBuilder.append(String.format(ResManager.loadKDString("%s调度作业,未启用。\r\n", "ErrorJobListPlugin_7", BOS_SCHEDULE_FORMPLUGIN), jobInfo.getlName()));
					}else {
						if(StringUtils.isEmpty(jobInfo.getAppId())){
							TaskInfo taskInfo = taskInfos.get(j);
						}
						//set scheduleid, dispatch the job
						jobInfo.setScheduleId(scheduleIds.get(j));
						JobClient.dispatch(jobInfo);
					}
				}
				// If any job was skipped, a modal details form replaces both the list refresh and
				// the success message.
				if(StringUtils.isNotBlank(errMsgBuilder.toString())){
					FormShowParameter showParameter = new FormShowParameter();
					String errMsg = errMsgBuilder.toString();
					showParameter.setCustomParam("errMsg", errMsg);
					showParameter.setFormId("sch_scheduletip_details");
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					getView().showForm(showParameter);
				} else {
					BillList billList = this.getView().getControl("billlistap");
					billList.refresh();
					this.getView().showMessage(ResManager.loadKDString("调度作业已执行，请稍后查询运行日志列表。", "ErrorJobListPlugin_8", BOS_SCHEDULE_FORMPLUGIN));
				}
			}
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// The list rows come from the custom provider below instead of the default one.
		args.setListDataProvider(new ErrorJobListPluginImpl());
	}

	@Override
	public void setFilter(SetFilterEvent event) {
		List<QFilter> qfilters = event.getQFilters();
		// Throwing here rejects the whole query whenever the execute-time range is too wide.
		if (!check(qfilters)) {
			throw new KDBizException(String.format(ResManager.loadKDString("异常日志时间查询范围不能超过%d个月。","ErrorJobListPlugin_4", BOS_SCHEDULE_FORMPLUGIN),3));
		}
	}

	/**
	 * 是否满足最大查询范围
	 */
	private boolean check(List<QFilter> qfilters) {
		int intervalMonth = 3;
		boolean checkResult = true;
		if (qfilters == null || qfilters.isEmpty()) {
			return true;
		}
		// Only fexecutetime filters that have nested conditions are inspected. Each one overwrites
		// checkResult, so the last one inspected decides.
		for (QFilter filter : qfilters) {
			if (!"fexecutetime".equals(filter.getProperty())) {
				continue;
			}
			String filterStr = filter.toString();
			List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
			if (qfilterNests != null && !qfilterNests.isEmpty()) {
				String startTime = null;
				String endTime = null;
				// The filter text is walked by its single quotes. The first quoted value is the
				// start and the second is the end, both in "yyyy-MM-dd HH:mm:ss" form.
				filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
				startTime = filterStr.substring(0,filterStr.indexOf('\''));
				filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
				filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
				endTime = filterStr.substring(0,filterStr.indexOf('\''));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
					LocalDateTime start = LocalDateTime.parse(startTime, dateTimeFormatter);
					LocalDateTime end = LocalDateTime.parse(endTime, dateTimeFormatter);
					long duration = ChronoUnit.DAYS.between(start, end);
					// 计算相隔天数，判断相隔天数是否大于intervalMonth * 31天，是则提示
					if (duration > intervalMonth * 31) {
						checkResult = false;
						continue;
					}
					checkResult = true;
				} catch (Exception ex) {
					logger.error(ex);
					// A bound that cannot be parsed ends the scan with the result reached so far.
					return checkResult;
				}
			}
		}
		return checkResult;
	}


	/**异常日志列表*/
	static class ErrorJobListPluginImpl extends ListDataProvider {

		@Override
		protected boolean isRegisterProperty() {
			return true;
		}

		@SuppressWarnings("unchecked")
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			QueryBuilder queryBuilder = getQueryBuilder();
			MainEntityType dt = (MainEntityType) queryBuilder.getReturnEntityType();
			// These two extra columns exist only on this list. They are filled per row in getData.
			dt.registerSimpleProperty(new DynamicSimpleProperty("planname", String.class, ""));
			dt.registerSimpleProperty(new DynamicSimpleProperty("operation", String.class, ""));
			//自定义动态属性集合:列表数据集合
			DynamicObjectCollection dynamicObjectData = new DynamicObjectCollection(dt, null);
			//获取当前操作语言
			String lang = RequestContext.get().getLang().toString();
			ORM orm = ORM.create();
			// 获取排序字段
			String orderBy = queryBuilder.getOrderBys();
			if (StringUtils.isNotBlank(orderBy)) {
				String[] splits = orderBy.split(",");
				List<String> orderByList = new ArrayList<>(splits.length);
				for (String orderField : splits) {
					//按id排序时改为按ftaskid排序
					if ("id".equals(orderField.trim().split(" ")[0].trim())) {
						orderField = orderField.replace("id", "ftaskid");
					}
					orderByList.add(orderField);
				}
				orderBy = String.join(",", orderByList);

			}
			List<String> taskIdList = new ArrayList<>();
			//获取查询条件下当前页的ftaskid
			try (DataSet ds = orm.queryDataSet("sch_errorjob", "sch_errorjob", "ftaskid",
					queryBuilder.getFilters(), orderBy, start, limit)) {
				DynamicObjectCollection taskIdRows = orm.toPlainDynamicObjectCollection(ds);
				//遍历所有的ftaskid
				for (DynamicObject dynamicObject : taskIdRows) {
					taskIdList.add(String.valueOf(dynamicObject.get("ftaskid")));
				}
			}
			// The default order applies only to the detail query. The page selection above keeps
			// the unspecified order.
			if (StringUtils.equals(queryBuilder.getOrderBys(), "")) {
				//未指定排序
				orderBy = "fexecutetime desc";
			}
			// An empty page returns an empty collection without touching the query result.
			if (CollectionUtils.isEmpty(taskIdList)) {
				return dynamicObjectData;
			}
			SqlBuilder sBuilder = new SqlBuilder();
			// LEFT JOINs keep error rows whose task, job or schedule is missing. Names come in the
			// request language.
			sBuilder.append("SELECT A.fjobid, A.fexecutetime,A.ftaskid,A.frunat, B.FSCHEDULEID, D.FNAME FROM t_sch_errorjob A ")
					.append("LEFT JOIN T_SCH_TASK B ON A.FTASKID = B.FID ")
					.append("LEFT JOIN T_SCH_JOB_L C ON A.FJOBID = C.FID AND ")
					.append(String.format("C.FLOCALEID = '%s' ", lang))
					.append("LEFT JOIN T_SCH_JOB E ON C.FID  = E.FID ")
					.append("LEFT JOIN T_SCH_SCHEDULE_L D ON D.FID = B.FSCHEDULEID AND ")
					.append(String.format("D.FLOCALEID = '%s' ", lang))
					.append("WHERE ")
					.appendIn("A.FTASKID ", taskIdList.toArray())
					.append("ORDER BY ")
					.append(toSqlOrderBy(orderBy));
			DB.query(DBRoute.basedata, sBuilder, rs -> {
				while (rs.next()) {
					DynamicObject errorJob = new DynamicObject(dt);
					errorJob.set("ftaskid", rs.getString("ftaskid"));
					//id字段同样赋值为ftaskid
					errorJob.set("id", rs.getString("ftaskid"));
					errorJob.set("fjobid_id", rs.getString("fjobid"));
					errorJob.set("planname", rs.getString("fname"));
					errorJob.set("frunat", rs.getString("frunat"));
					errorJob.set("fexecutetime", rs.getTimestamp("fexecutetime").getTime());
					errorJob.set("operation", ResManager.loadKDString("日志详情", "ErrorJobListPlugin_3", BOS_SCHEDULE_FORMPLUGIN));
					dynamicObjectData.add(errorJob);
				}
				return dynamicObjectData;
			});
			//加载引用数据
			BusinessDataServiceHelper.loadRefence(dynamicObjectData.toArray(), dt);
			// This count is the size of the current page. getRealCount supplies the full total.
			getQueryResult().setDataCount(taskIdList.size());
			getQueryResult().setCollection(dynamicObjectData);
			//返回装载完毕的数据
			return dynamicObjectData;
		}

		/**
		 * Every item must be a column name, optionally followed by asc or desc. Any item that
		 * fails, including an empty one, makes the whole result fall back to "fexecutetime desc".
		 * Extra spaces are collapsed: " ftaskid   DESC ,fexecutetime" becomes "ftaskid
		 * DESC,fexecutetime".
		 */
		private static String toSqlOrderBy(String orderBy) {
			String defaultOrderBy = "fexecutetime desc";
			if (StringUtils.isBlank(orderBy)) {
				return defaultOrderBy;
			}
			List<String> items = new ArrayList<>();
			for (String item : orderBy.split(",")) {
				String[] parts = item.trim().split("\\s+");
				if (parts.length == 0 || parts.length > 2 || !parts[0].matches("[A-Za-z_][A-Za-z0-9_.]*")) {
					return defaultOrderBy;
				}
				if (parts.length == 2 && !"asc".equalsIgnoreCase(parts[1]) && !"desc".equalsIgnoreCase(parts[1])) {
					return defaultOrderBy;
				}
				items.add(String.join(" ", parts));
			}
			return String.join(",", items);
		}

		@Override
		public int getRealCount() {
			QueryBuilder queryBuilder = getQueryBuilder();
			ORM orm = ORM.create();
			// The count uses the same filters as the paged query.
			return orm.count("sch_errorjob", "sch_errorjob", queryBuilder.getFilters());
		}

	}


	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		BillList billList = this.getView().getControl("billlistap");
		// The default link action is cancelled, and the details form opens instead.
		args.setCancel(true);
		MainEntityType type = EntityMetadataCache.getDataEntityType("sch_errorjob");

		// The row key must parse as a long. The details form converts it back to the key's type.
		long taskId = Long.parseLong(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue().toString());
		FormShowParameter showParameter = new FormShowParameter();
		// The value has the form language_country, such as "zh_CN", to match FLOCALEID.
		String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_" + RequestContext.get().getLang().getLocale().getCountry();

		String sql = new StringBuilder().append("SELECT A.fjobid,A.fjobid\"id\",A.fexecutetime,E.fnumber,A.ftaskid,A.frunat,A.ferrorreason ")
				.append(",B.FSCHEDULEID ,B.FNUMBER,D.FNAME,C.FNAME \"jobName\" FROM t_sch_errorjob A ")
				.append("LEFT JOIN T_SCH_TASK B ON A.FTASKID = B.FID ")
				.append("LEFT JOIN T_SCH_JOB_L C ON A.FJOBID = C.FID AND ")
				.append("C.FLOCALEID ='").append(lang).append("'")
				.append("LEFT JOIN T_SCH_JOB E ON C.FID  = E.FID ")
				.append("LEFT JOIN T_SCH_SCHEDULE_L D ON D.FID = B.FSCHEDULEID AND ")
				.append("D.FLOCALEID ='").append(lang).append("'")
				.append("WHERE A.FTASKID IN").append("(")
				.append("?").append(")")
				.toString();

		Map<String,String>  data=new HashMap<>();
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter("ftaskid", type.getPrimaryKey().getDbType(), billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
		// If several rows come back, the last one wins. The "ftaskid" entry holds fnumber, not the
		// task id, and is passed on as jobnumber.
		DB.query(DBRoute.basedata,sql, params, rs -> {
			while (rs.next()) {
				data.put("ftaskid",rs.getString("fnumber"));
				data.put("id",rs.getString("ftaskid"));
				data.put("jobnametemp",rs.getString("jobName"));
				data.put("planname",rs.getString("fname"));
				data.put("frunat",rs.getString("frunat"));
				data.put("ferrorreason",rs.getString("ferrorreason"));

			}
			return data;
		});

		showParameter.setFormId("sch_errorjob_details");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("taskId", taskId);
		showParameter.setCustomParam("jobnumber", data.get("ftaskid"));
		showParameter.setCustomParam("jobname", data.get("jobnametemp"));
		showParameter.setCustomParam("planname", data.get("planname"));

		this.getView().showForm(showParameter);
	}

	/**
	 * Each non-empty item is wrapped in single quotes and joined with commas: ["a", "", "b"] gives
	 * "'a','b'". A null list, an empty list or all-empty items give null.
	 */
	private static String listToSqlString(List<String> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String item : list) {
			if (StringUtils.isEmpty(item)) {
				continue;
			}
			sb.append('\'').append(item).append("',");
		}

		String str = sb.toString();
		if (str.length() > 0) {
			return str.substring(0, str.length() - 1);
		} else {
			return null;
		}
	}
}
