package kd.bos.log.api;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in implementation of the operation log service: each log is a row of t_log_oplog. */
public class DbLogService implements ILogService {
    @Override
    public void addLog(AppLogInfo l) {
        DB.execute(DBRoute.log, "INSERT INTO t_log_oplog (fid, fuserid, fbizappid, fbizobjid, forgid, foptime, fclienttype, fclientip,"
                + " fopnumber, fopname, fopdesc) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { DB.genGlobalLongId(), l.userID,
                        l.bizAppID, l.bizObjID, l.orgID, l.opTime, l.clientType, l.clientIP, l.opNumber, l.opName, l.opDescription });
    }
}
