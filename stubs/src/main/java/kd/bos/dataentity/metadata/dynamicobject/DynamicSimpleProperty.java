package kd.bos.dataentity.metadata.dynamicobject;

/** Stand-in for the Cosmic platform's simple (scalar) property. */
public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }
}
