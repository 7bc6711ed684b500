package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** Stand-in for the Cosmic platform's combo field: its value is the chosen item's text value. */
public class ComboProp extends DynamicSimpleProperty {
    public ComboProp(String name, Object defaultValue) {
        super(name, String.class, defaultValue);
    }
}
