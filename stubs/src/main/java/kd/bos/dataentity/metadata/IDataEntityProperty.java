package kd.bos.dataentity.metadata;

/** Stand-in for the Cosmic platform's entity property: a named field of a DynamicObjectType. */
public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    /** The DB column ("" when the property is not stored). */
    String getAlias();

    int getDbType();

    Object getDefaultValue();
}
