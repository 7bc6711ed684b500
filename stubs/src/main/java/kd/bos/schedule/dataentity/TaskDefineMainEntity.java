package kd.bos.schedule.dataentity;

/** Stand-in for the Cosmic scheduler's deployed task definition: t_sch_taskdefine with its names and parameters. */
public class TaskDefineMainEntity extends DeployMainEntity {
    @Override
    public String[][] tableKeys() {
        return new String[][] { { "t_sch_taskdefine", "fid = ?" }, { "t_sch_taskdefine_l", "fid = ?" }, { "t_sch_taskdefine_param", "fid = ?" } };
    }

    public String getPluginType() {
        return value("fplugintype");
    }

    public String getKsScriptId() {
        return value("fksscriptid");
    }
}
