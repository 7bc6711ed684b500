package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the Cosmic platform's multi-basedata field: rows (pkid, fbasedataid) in a child table. */
public class MulBasedataProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, kd.bos.dataentity.entity.DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
