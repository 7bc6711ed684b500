package kd.bos.schedule.deploy;

import java.util.List;
import java.util.Map;

import kd.bos.schedule.dataentity.AbstractDeployEntity;

/** Stand-in for the Cosmic scheduler's deploy service: writes imported plans, jobs, task definitions and scripts. */
public interface IScheduleDeployService {
    Map<String, Object> deploy(List<AbstractDeployEntity> entities);
}
