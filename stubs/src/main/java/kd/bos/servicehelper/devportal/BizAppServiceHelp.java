package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the Cosmic platform's business-app service: clouds and apps of the seed data
 * (t_meta_bizcloud, t_meta_bizapp) and the app of each form (t_meta_formdesign).
 */
public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNumber) {
        return DB.query(DBRoute.meta, "SELECT fbizappid FROM t_meta_formdesign WHERE fnumber = ?", new Object[] { formNumber },
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The runtime tree: a root, each cloud that has apps (data "cloud"), each of its apps (data "app"). */
    public static TreeNode getRuntimeSubsysTree(String cloudId, String appId, String filter, String level) {
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部", "BizAppServiceHelp_0", "bos-stub"), "root");
        root.setChildren(new ArrayList<>());
        for (DynamicObject cloud : QueryServiceHelper.query("bos_devportal_bizcloud", "id,name", null, "seq")) {
            TreeNode c = new TreeNode(root.getId(), cloud.getString("id"), cloud.getString("name"), "cloud");
            for (DynamicObject app : getAllBizAppsByCloudID(c.getId())) {
                c.addChild(new TreeNode(c.getId(), app.getString("id"), app.getString("name"), "app"));
            }
            if (c.getChildren() != null) {
                root.getChildren().add(c);
            }
        }
        return root;
    }

    public static DynamicObjectCollection getAllBizAppsByCloudID(String cloudId) {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name", new QFilter[] { new QFilter("bizcloud", "=", cloudId) }, "seq");
    }

    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,type,masterid", null, "seq");
    }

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
