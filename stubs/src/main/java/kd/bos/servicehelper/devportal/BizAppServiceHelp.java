package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the Cosmic platform's business-app service: apps of the seed data (t_meta_bizapp). */
public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String appNumber) {
        return DB.query(DBRoute.meta, "SELECT fid FROM t_meta_bizapp WHERE fnumber = ?", new Object[] { appNumber },
                rs -> rs.next() ? rs.getString(1) : null);
    }

    public static String getAppNumByAppId(String appId) {
        return DB.query(DBRoute.meta, "SELECT fnumber FROM t_meta_bizapp WHERE fid = ?", new Object[] { appId },
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The apps (id, number) of those clouds. */
    public static DynamicObjectCollection getAllBizAppsByCloudID(List<String> cloudIds) {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number", new QFilter[] { new QFilter("bizcloud", "in", cloudIds) });
    }
}
