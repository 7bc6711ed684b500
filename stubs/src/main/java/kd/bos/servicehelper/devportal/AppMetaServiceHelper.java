package kd.bos.servicehelper.devportal;

import kd.bos.stub.Settings;

/** Stand-in for the Cosmic platform's app metadata service: the developer id of this environment (setting kd.developer, "" by default). */
public class AppMetaServiceHelper {
    public static String getDeveloperInfo() {
        return Settings.get("kd.developer", "");
    }
}
