package kd.bos.dataentity;

/** Stand-in for the Cosmic platform's type container: creates an instance of a class by its name. */
public class TypesContainer {
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalArgumentException("cannot create " + className + ": " + e, e);
        }
    }
}
