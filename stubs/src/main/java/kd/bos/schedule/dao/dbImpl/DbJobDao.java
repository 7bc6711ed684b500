package kd.bos.schedule.dao.dbImpl;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.stub.EntityStore;

/** Stand-in for the Cosmic scheduler's job store over t_sch_job (the sch_job entity). */
public class DbJobDao implements JobDao {
    @Override
    @SuppressWarnings("unchecked")
    public JobInfo get(String jobId) {
        DynamicObject job = EntityStore.loadOne(EntityMetadataCache.getDataEntityType("sch_job"), jobId, 2);
        if (job == null) {
            return null;
        }
        JobInfo info = new JobInfo();
        info.setId(job.getString("id"));
        info.setNumber(job.getString("number"));
        info.setlName(job.getLocaleString("name").getLocaleValue());
        info.setEnable(job.getBoolean("enable"));
        DynamicObject def = job.getDynamicObject("taskclassname");
        String appId = job.getString("appid");
        info.setAppId(StringUtils.isBlank(appId) && def != null ? def.getString("appid") : appId);
        String cls = job.getString("classname");
        info.setClassName(StringUtils.isBlank(cls) && def != null ? def.getString("classname") : cls);
        info.setJobType(StringUtils.isBlank(job.getString("jobtype")) ? JobType.BIZ : JobType.valueOf(job.getString("jobtype")));
        info.setRouteMode(RouteMode.of(job.getString("runmode")));
        info.setRetryTime(job.getInt("retrytime"));
        String params = job.getString("params");
        info.setParams(StringUtils.isBlank(params) ? new HashMap<>() : JSON.parseObject(params, Map.class));
        info.setFailNotify(job.getBoolean("failnotify"));
        info.setSuccessNotify(job.getBoolean("successnotify"));
        info.setOverTime(job.getInt("overtime") > 0);
        info.setNotifyType(job.getString("notifytype"));
        info.setMsgContent(job.getString("msgcontent"));
        info.setJobPrincipal(toLong(job.get("jobprincipal")));
        info.setJobMsgReceiver(toLong(job.get("msgreceiver")));
        return info;
    }

    private static long toLong(Object v) {
        Object s = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return StringUtils.isBlank(s) ? 0L : Long.parseLong(s.toString().trim());
    }
}
