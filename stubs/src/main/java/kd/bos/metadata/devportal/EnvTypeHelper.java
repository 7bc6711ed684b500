package kd.bos.metadata.devportal;

import kd.bos.stub.Settings;

/** Stand-in for the Cosmic platform's environment type: production when setting kd.env.type is "product". */
public class EnvTypeHelper {
    public static boolean isProductEnv() {
        return "product".equals(Settings.get("kd.env.type", "dev"));
    }
}
