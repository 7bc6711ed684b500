/*
 * When the form opens, reads the task id, job and plan values passed as custom parameters, looks
 * up the matching error-job record, and copies its run time, error reason and execution time into
 * the model. If no record matches, a tip is shown instead. The schedule field can be hidden
 * through another parameter.
 */
package kd.bos.schedule.formplugin;

import java.sql.Types;
import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * <p>异常日志列表打开后，加载处理</p>
 *    
 */
public class ErrorHandleListPlugin extends AbstractListPlugin {
	@Override
	public void afterCreateNewData(EventObject evt) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();

		Object taskId = showParameter.getCustomParam("taskId");
		Object jobName = showParameter.getCustomParam("jobname");
		Object planName = showParameter.getCustomParam("planname");
		Object jobNumber = showParameter.getCustomParam("jobnumber");

		MainEntityType type = EntityMetadataCache.getDataEntityType("sch_errorjob");
		if (StringUtils.isNotBlank(taskId)) {
			// Converts the id to the primary key's column type, e.g. "123" becomes Long 123 when
			// the key is BIGINT and stays a string otherwise.
			if (type.getPrimaryKey().getDbType() == Types.BIGINT) {
				taskId = Long.parseLong(taskId.toString());
			} else {
				taskId = taskId.toString();
			}
		}
		QFilter filter = new QFilter("ftaskId", "=", taskId);

		String selectFields = "ftaskid,fexecutetime,ferrorreason,frunat";
		ORM orm = ORM.create();
		DynamicObjectCollection query;
		// The DataSet is closed by try-with-resources once its rows are copied into a plain
		// collection, which stays usable afterwards.
		try (DataSet rows = orm.queryDataSet(this.getClass().getName(), "sch_errorjob", selectFields, filter.toArray())) {
			query = orm.toPlainDynamicObjectCollection(rows);
		}
		// Only the first matching row is read, and the passed-in parameters are written to the
		// model only when a record exists.
		if (query != null && query.size() > 0) {
			this.getModel().setValue("jobnumber", jobNumber);
			this.getModel().setValue("taskid", taskId);
			this.getModel().setValue("jobid", jobName);
			this.getModel().setValue("runat", query.get(0).get("frunat"));
			this.getModel().setValue("errorreason", query.get(0).get("ferrorreason"));
			this.getModel().setValue("executetime", query.get(0).get("fexecutetime"));
			this.getModel().setValue("scheduleid", planName);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("异常日志不存在，请确认数据是否已被删除。", "ErrorHandleListPlugin_0", "bos-schedule-formplugin"));
		}
		// Only a Boolean true hides the field; a null value or the string "true" leaves it
		// visible.
		if (Boolean.TRUE.equals(showParameter.getCustomParam("ishideschedule"))) {
			this.getView().setVisible(false, "scheduleid");
		}
	}
}
