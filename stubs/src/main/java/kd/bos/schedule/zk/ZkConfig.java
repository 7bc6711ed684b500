package kd.bos.schedule.zk;

import java.net.InetAddress;
import java.net.UnknownHostException;

import kd.bos.stub.Settings;

/** Stand-in for the Cosmic scheduler's cluster configuration: whether ZooKeeper is used, and this machine's address. */
public class ZkConfig {
    public static boolean isSupportZk() {
        return Settings.flag("kd.sch.zk", false);
    }

    /** This machine's address (setting kd.host.ip, else the local host's). */
    public static String getHostIpAddress() {
        String ip = Settings.get("kd.host.ip", null);
        if (ip != null) {
            return ip;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
