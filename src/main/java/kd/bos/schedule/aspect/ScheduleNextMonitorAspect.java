/*
 * Builds the set of disabled application numbers used to decide whether a scheduled task should
 * start. getDisableAppIds collects IDs of directly disabled apps plus every app under a disabled
 * cloud, and getDisabledAppNum maps each ID to its number through BizAppServiceHelp, caching the
 * result in ThreadCache.
 */
package kd.bos.schedule.aspect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.server.next.IScheduleMonitorAspect;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.smc.ManageServiceHelper;

/**
 * <p>提供任务启动前的检测，判断任务是否需要启动运行，当前提供
 * 1. 判断应用是否禁用
 * </p>
 *    
 */
public class ScheduleNextMonitorAspect implements IScheduleMonitorAspect {
	private static final Log logger = LogFactory.getLog(ScheduleNextMonitorAspect.class);

	@Override
	public Set<String> getDisabledAppNum() {
		// The result is stored in ThreadCache under a fixed key, so repeated calls reuse one
		// lookup instead of querying the services again.
		return (Set<String>) ThreadCache.get("Sch.getDisabledAppNum", () -> {
			Set<String> sets = new HashSet<>(8);
			
			Set<String> appids = getDisableAppIds();
			for(String appId : appids){
				String appNum  = BizAppServiceHelp.getAppNumByAppId(appId);
				sets.add(appNum);
			}
			return sets;
		});
	}
	
	private Set<String> getDisableAppIds() {
		try {
			Set<String> sets = new HashSet<>(6);
			Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
			sets.addAll(disabledAppIds);
			Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
			// A disabled cloud disables every app it holds, so those app IDs join the directly
			// disabled ones, and the set drops duplicates.
			DynamicObjectCollection coll = BizAppServiceHelp.getAllBizAppsByCloudID(new ArrayList<>(disabledCloudIds));
			for(DynamicObject dObj : coll) {
				String id = dObj.getString("id");
				if(StringUtils.isNotEmpty(id)) {
					sets.add(id);
				}
			}
			return sets;
		}
		catch (Throwable t) {
			logger.error("Schedule*** error,getDisableAppIds", t);
		}

		// Any failure is logged and yields an empty set, meaning no app is treated as disabled.
		return Collections.emptySet();
	}

}
