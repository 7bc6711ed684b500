package kd.bos.schedule.dataentity;

/** Stand-in for the Cosmic scheduler's deployed job: t_sch_job with its names and parameters. */
public class JobMainEntity extends DeployMainEntity {
    @Override
    public String[][] tableKeys() {
        return new String[][] { { "t_sch_job", "fid = ?" }, { "t_sch_job_l", "fid = ?" }, { "t_sch_job_param", "fid = ?" } };
    }
}
