package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** Stand-in for the Cosmic platform's date-time field property. */
public class DateTimeProp extends DynamicSimpleProperty {
    public DateTimeProp(String name) {
        super(name, java.util.Date.class, null);
        setDbType(java.sql.Types.TIMESTAMP);
    }
}
