package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the Cosmic platform's SQL builder: SQL text with its positional parameters. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        Collections.addAll(params, values);
        return this;
    }

    /** Appends "field IN (?, ...)" for the values (SqlParameter values are unwrapped). */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            Object v = values[i];
            params.add(v instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) v).getValue() : v);
        }
        if (values.length == 0) {
            sql.append("NULL");
        }
        sql.append(") ");
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
