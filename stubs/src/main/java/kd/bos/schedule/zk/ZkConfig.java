package kd.bos.schedule.zk;

import kd.bos.stub.Settings;

/** Stand-in for the Cosmic scheduler's ZooKeeper configuration: whether ZooKeeper is used (setting kd.schedule.zk.support). */
public class ZkConfig {
    public static boolean isSupportZk() {
        return Settings.flag("kd.schedule.zk.support", false);
    }
}
