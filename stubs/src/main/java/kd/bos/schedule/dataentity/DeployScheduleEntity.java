package kd.bos.schedule.dataentity;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Cosmic scheduler's deployable plan: the plan, its jobs, their task definitions, and whether to override. */
public class DeployScheduleEntity extends AbstractDeployEntity {
    private boolean override;
    private ScheduleMainEntity scheduleMainEntity;
    private List<JobMainEntity> jobMainEntityList = new ArrayList<>();
    private List<TaskDefineMainEntity> jobTaskMainEntityList = new ArrayList<>();

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    public ScheduleMainEntity getScheduleMainEntity() {
        return scheduleMainEntity;
    }

    public void setScheduleMainEntity(ScheduleMainEntity scheduleMainEntity) {
        this.scheduleMainEntity = scheduleMainEntity;
    }

    public List<JobMainEntity> getJobMainEntityList() {
        return jobMainEntityList;
    }

    public List<TaskDefineMainEntity> getJobTaskMainEntityList() {
        return jobTaskMainEntityList;
    }
}
