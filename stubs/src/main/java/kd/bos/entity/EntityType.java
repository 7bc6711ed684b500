package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the Cosmic platform's entity type: a DynamicObjectType read from the metadata. */
public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** The property of that key, on the header or in an entry. */
    public IDataEntityProperty findProperty(String key) {
        IDataEntityProperty p = getProperty(key);
        for (int i = 0; p == null && i < getProperties().size(); i++) {
            if (getProperties().get(i) instanceof kd.bos.entity.property.EntryProp) {
                p = ((EntityType) ((kd.bos.entity.property.EntryProp) getProperties().get(i)).getItemType()).findProperty(key);
            }
        }
        return p;
    }
}
