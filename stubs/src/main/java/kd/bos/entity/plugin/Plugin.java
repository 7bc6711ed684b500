package kd.bos.entity.plugin;

import kd.bos.stub.Settings;

/** Stand-in for the Cosmic platform's plug-in descriptor: whether the script platform runs scripts (setting kd.kingscript.enable). */
public class Plugin {
    public static boolean enableRunKingScript() {
        return Settings.flag("kd.kingscript.enable", true);
    }
}
