package kd.bos.schedule.zk;

import kd.bos.stub.Settings;

/** Stand-in for the Cosmic scheduler's cluster configuration: whether ZooKeeper is used (setting kd.sch.zk), and this machine's address. */
public class ZkConfig {
    public static boolean isSupportZk() {
        return Settings.flag("kd.sch.zk", false);
    }

    /** Whether MQ routes by app (setting kd.sch.mq.appsplit), so executors can be searched by app. */
    public static boolean isMqAppSplit() {
        return Settings.flag("kd.sch.mq.appsplit", false);
    }

    /** This machine's address, the one the scheduler stand-in runs tasks at (setting kd.host). */
    public static String getHostIpAddress() {
        return Settings.get("kd.host", "127.0.0.1");
    }
}
