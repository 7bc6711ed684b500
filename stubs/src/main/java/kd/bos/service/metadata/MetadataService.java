package kd.bos.service.metadata;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the Cosmic platform's metadata service: the gray-upgrade apps (table t_meta_grayapp) as JSON app infos. */
public class MetadataService {
    public List<String> loadGrayAppInfoList() {
        return DB.query(DBRoute.meta, "SELECT fnumber, fname FROM t_meta_grayapp ORDER BY fnumber", rs -> {
            List<String> list = new java.util.ArrayList<>();
            while (rs.next()) {
                JSONObject info = new JSONObject();
                info.put("number", rs.getString(1));
                info.put("name", new LocaleString(rs.getString(2)));
                list.add(info.toJSONString());
            }
            return list;
        });
    }
}
