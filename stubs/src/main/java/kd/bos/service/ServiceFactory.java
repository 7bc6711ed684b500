package kd.bos.service;

import java.util.ServiceLoader;

/**
 * Stand-in for the Cosmic platform's service factory: an interface's implementation registered under
 * META-INF/services, or the class itself; by name, the services of the stand-in listed here.
 */
public class ServiceFactory {
    private static final String[] NAMED = { "kd.bos.log.api.ILogService", "kd.bos.schedule.deploy.IScheduleDeployService" };

    public static Object getService(String name) {
        for (String cls : NAMED) {
            if (cls.endsWith("." + name)) {
                try {
                    return getService(Class.forName(cls));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no service " + name);
    }

    public static <T> T getService(Class<T> cls) {
        if (cls.isInterface()) {
            return ServiceLoader.load(cls).findFirst().orElseThrow(() -> new IllegalStateException("no service " + cls.getName()));
        }
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
