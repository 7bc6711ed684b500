package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in for the Cosmic platform's user service: avatar paths of the seed users (t_sec_user.favatar). */
public class UserServiceHelper {
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isDefault) {
        Map<Long, String> paths = new HashMap<>();
        for (Long id : userIds) {
            String path = DB.query(DBRoute.base, "SELECT favatar FROM t_sec_user WHERE fid = ?", new Object[] { id },
                    rs -> rs.next() ? rs.getString(1) : null);
            if (path != null) {
                paths.put(id, path);
            }
        }
        return paths;
    }
}
