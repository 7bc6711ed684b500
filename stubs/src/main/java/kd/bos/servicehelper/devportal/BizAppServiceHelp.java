package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in for the Cosmic platform's business-app service: apps of the seed data (t_meta_bizapp). */
public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String appNumber) {
        return DB.query(DBRoute.meta, "SELECT fid FROM t_meta_bizapp WHERE fnumber = ?", new Object[] { appNumber },
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
