package kd.bos.schedule.zk;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Stand-in for the Cosmic scheduler's ZooKeeper config: this host's address. */
public class ZkConfig {
    public static String getHostIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
