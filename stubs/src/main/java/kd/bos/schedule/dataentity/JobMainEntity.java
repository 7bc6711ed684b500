package kd.bos.schedule.dataentity;

/** Stand-in for the Cosmic scheduler's deployed job: t_sch_job with its names, parameters and message entries. */
public class JobMainEntity extends DeployMainEntity {
    @Override
    public String[][] tableKeys() {
        return new String[][] { { "t_sch_job", "fid = ?" }, { "t_sch_job_l", "fid = ?" }, { "t_sch_job_param", "fid = ?" },
                { "t_sch_job_msg", "fid = ?" }, { "t_sch_job_msgr", "fid IN (SELECT fentryid FROM t_sch_job_msg WHERE fid = ?)" } };
    }
}
