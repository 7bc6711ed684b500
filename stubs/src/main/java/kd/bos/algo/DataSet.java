package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Cosmic platform's data set: the rows of one query, read into memory when the
 * query runs (column labels in lower case, in their order).
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> columns = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private int pos;

    public DataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            columns.add(md.getColumnLabel(i).toLowerCase());
        }
        while (rs.next()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 1; i <= columns.size(); i++) {
                Object v = rs.getObject(i);
                if (v instanceof java.sql.Clob) {
                    java.sql.Clob c = (java.sql.Clob) v;
                    v = c.getSubString(1, (int) c.length());
                }
                values.put(columns.get(i - 1), v);
            }
            rows.add(new Row(values));
        }
    }

    public List<String> columns() {
        return columns;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(pos++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
