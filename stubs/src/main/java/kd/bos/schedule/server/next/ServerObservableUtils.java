package kd.bos.schedule.server.next;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Settings;

/**
 * Stand-in for the Cosmic schedule server's observation helpers: this machine is the one master
 * (setting kd.host, started unless kd.schedule.master.started is false); the middleware this
 * machine lacks is reported from the settings kd.schedule.mq, kd.schedule.redis, kd.schedule.zk
 * (health levels: 1 normal, 2 or 3 busy, -1 failed, 0 not initialised).
 */
public class ServerObservableUtils {
    public static Map<String, Object> getMasterServerInfo() {
        Map<String, Object> info = new HashMap<>(2);
        info.put("masterName", Settings.get("kd.host", "127.0.0.1"));
        info.put("isStarted", Settings.flag("kd.schedule.master.started", true));
        return info;
    }

    public static JSONObject getMiddlewareStatus() {
        JSONObject status = new JSONObject();
        for (String middleware : new String[] { "mq", "redis", "zk" }) {
            status.put(middleware, Integer.parseInt(Settings.get("kd.schedule." + middleware, "1")));
        }
        return status;
    }
}
