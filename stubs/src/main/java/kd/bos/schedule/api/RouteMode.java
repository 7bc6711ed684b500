package kd.bos.schedule.api;

/** Stand-in for the Cosmic scheduler's route modes (how a job's tasks reach executors); the code is t_sch_job.frunmode. */
public enum RouteMode {
    RAMDOM("0"), BROADCAST("1"), SHARDINGTASK("2"), SHARDINGBROADCAST("3");

    private final String code;

    RouteMode(String code) {
        this.code = code;
    }

    public static RouteMode of(String code) {
        for (RouteMode m : values()) {
            if (m.code.equals(code)) {
                return m;
            }
        }
        return RAMDOM;
    }
}
