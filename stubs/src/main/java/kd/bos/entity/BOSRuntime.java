package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in for the Cosmic platform's runtime info: an app is a BOS app when it belongs to the "bos" cloud. */
public class BOSRuntime {
    public static boolean isBOSApp(String appNumber) {
        return DB.query(DBRoute.meta, "SELECT c.fnumber FROM t_meta_bizapp a JOIN t_meta_bizcloud c ON c.fid = a.fbizcloudid"
                + " WHERE a.fnumber = ?", new Object[] { appNumber }, rs -> rs.next() && "bos".equals(rs.getString(1)));
    }
}
