package kd.bos.schedule.dao.dbImpl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in for the Cosmic scheduler's job operations: the next task group id, above those in t_sch_task. */
public class DbJobOperation {
    public static long getGroupMax() {
        return DB.query(DBRoute.basedata, "SELECT COALESCE(MAX(fgroupid), 0) + 1 FROM t_sch_task", rs -> rs.next() ? rs.getLong(1) : 1L);
    }
}
