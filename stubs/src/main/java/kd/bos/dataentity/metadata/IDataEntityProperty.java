package kd.bos.dataentity.metadata;

/** Stand-in for the Cosmic platform's entity property: a named field of a DynamicObjectType. */
public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    /** The DB column ("" when the property is not stored). */
    String getAlias();

    int getDbType();

    Object getDefaultValue();

    /** The field's name as the form shows it (null when the metadata gives none). */
    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
