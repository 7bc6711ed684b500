package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in for the Cosmic platform's system management service: the ids of disabled apps and clouds (fenable '0' in t_meta_bizapp, t_meta_bizcloud). */
public class ManageServiceHelper {
    public static Set<String> getDisabledAppIds() {
        return DB.query(DBRoute.meta, "SELECT fid FROM t_meta_bizapp WHERE fenable = '0'", rs -> {
            Set<String> ids = new HashSet<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
    }

    public static Set<String> getDisabledCloudIds() {
        return DB.query(DBRoute.meta, "SELECT fid FROM t_meta_bizcloud WHERE fenable = '0'", rs -> {
            Set<String> ids = new HashSet<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
    }
}
