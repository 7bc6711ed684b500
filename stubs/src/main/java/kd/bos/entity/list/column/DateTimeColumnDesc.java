package kd.bos.entity.list.column;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;

/** Stand-in for the Cosmic platform's date-time list column: a row's value as the list shows it ("yyyy-MM-dd HH:mm:ss"). */
public class DateTimeColumnDesc {
    private final String key;

    public DateTimeColumnDesc(String key, DateTimeProp prop, DateTimeProp displayProp) {
        this.key = key;
    }

    public Object getValue(DynamicObject row) {
        Object v = row.get(key);
        return new Object[] { v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : String.valueOf(v) };
    }
}
