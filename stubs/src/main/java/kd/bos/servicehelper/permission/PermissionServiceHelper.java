package kd.bos.servicehelper.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in for the Cosmic platform's permission service: administrators are the rows of t_perm_admin (type "super" for a super user). */
public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        return adminType(userId) != null;
    }

    public static boolean isSuperUser(long userId) {
        return "super".equals(adminType(userId));
    }

    private static String adminType(long userId) {
        return DB.query(DBRoute.base, "SELECT fadmintype FROM t_perm_admin WHERE fuserid = ?", new Object[] { userId },
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
