package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the Cosmic platform's entity type: a DynamicObjectType read from the metadata. */
public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    public IDataEntityProperty findProperty(String key) {
        return getProperty(key);
    }
}
