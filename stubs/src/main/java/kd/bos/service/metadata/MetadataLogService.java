package kd.bos.service.metadata;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in for the Cosmic platform's metadata log service: each log is a row of t_meta_log. */
public class MetadataLogService {
    public void addScheduleDeployMetaLog(String formId, String formNumber, String content, int type, long logId, String bizAppId, String title) {
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_log (fid, fformid, fformnumber, ftype, fbizappid, ftitle, fcontent, fcreatetime)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { logId, formId, formNumber, type, bizAppId, title, content, new Date() });
    }
}
