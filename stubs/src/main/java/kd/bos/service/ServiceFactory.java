package kd.bos.service;

import java.util.ServiceLoader;

/** Stand-in for the Cosmic platform's service factory: an interface's implementation registered under META-INF/services, or the class itself. */
public class ServiceFactory {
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
