package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.deploy.DeployFile;

/**
 * Stand-in for the Cosmic platform's metadata DAO: form/entity ids by number (t_meta_formdesign)
 * and the script files of scripts (t_meta_kscript, one "ID.ts" file each).
 */
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return DB.query(DBRoute.meta, "SELECT fid FROM t_meta_formdesign WHERE fnumber = ?", new Object[] { number },
                rs -> rs.next() ? rs.getString(1) : null);
    }

    public static List<DeployFile> getScriptDeployFile(String[] scriptIds) {
        List<DeployFile> files = new ArrayList<>();
        for (String id : scriptIds) {
            DB.query(DBRoute.meta, "SELECT fid, fcontent FROM t_meta_kscript WHERE fid = ?", new Object[] { id }, rs -> {
                if (rs.next()) {
                    files.add(new DeployFile(rs.getString(1) + ".ts", rs.getString(2)));
                }
                return null;
            });
        }
        return files;
    }
}
