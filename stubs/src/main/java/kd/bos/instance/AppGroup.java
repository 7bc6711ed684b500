package kd.bos.instance;

import kd.bos.stub.Settings;

/** Stand-in for the Cosmic platform's app group: whether a gray upgrade is on (setting kd.gray.upgrade). */
public class AppGroup {
    public static boolean isGrayUpgrade() {
        return Settings.flag("kd.gray.upgrade", false);
    }
}
