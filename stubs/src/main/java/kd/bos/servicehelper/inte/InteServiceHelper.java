package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.inte.api.EnabledLang;

/** Stand-in for the Cosmic platform's internationalization service: the enabled languages (seed table t_inte_enabledlang). */
public class InteServiceHelper {
    public static List<EnabledLang> getEnabledLang() {
        return DB.query(DBRoute.basedata, "SELECT fnumber, fname, fisdefault FROM t_inte_enabledlang ORDER BY fnumber", new Object[0], rs -> {
            List<EnabledLang> langs = new ArrayList<>();
            while (rs.next()) {
                langs.add(new EnabledLang(rs.getString(1), rs.getString(2), "1".equals(rs.getString(3))));
            }
            return langs;
        });
    }
}
