package kd.bos.schedule.server;

import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.dao.dbImpl.DbJobDao;

/** Stand-in for the Cosmic schedule server's service: hands out its object factory (the job store). */
public class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ScheduleService getObjectFactory() {
        return this;
    }

    public JobDao getJobDao() {
        return new DbJobDao();
    }
}
