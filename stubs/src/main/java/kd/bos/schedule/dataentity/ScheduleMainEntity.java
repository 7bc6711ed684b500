package kd.bos.schedule.dataentity;

/** Stand-in for the Cosmic scheduler's deployed plan: t_sch_schedule with its names, job entries and message entries. */
public class ScheduleMainEntity extends DeployMainEntity {
    @Override
    public String[][] tableKeys() {
        return new String[][] { { "t_sch_schedule", "fid = ?" }, { "t_sch_schedule_l", "fid = ?" }, { "t_sch_schedule_job", "fid = ?" },
                { "t_sch_schedule_msg", "fid = ?" }, { "t_sch_schedule_msgr", "fid IN (SELECT fentryid FROM t_sch_schedule_msg WHERE fid = ?)" } };
    }
}
