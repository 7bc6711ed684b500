package kd.bos.dataentity.serialization;

/** Stand-in for the Cosmic platform's serialization binder: element names to entity classes and back. */
public abstract class DcBinder {
    public abstract Class<?> bindToType(String elementName);

    public abstract String bindToName(Class<?> type);
}
