package kd.bos.orm.query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the Cosmic platform's query filter: "property cp value" with nested AND/OR
 * filters. It turns into SQL with parameters for the stand-in ORM; toString() gives the
 * readable form "property cp 'value' AND ...".
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>(nests);
        if (deep) {
            for (QFilterNest n : nests) {
                list.addAll(n.getFilter().getNests(true));
            }
        }
        return list;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return List.of(value == null ? "" : value);
    }

    /** The SQL of this filter and its nests; columnOf maps a property to its column expression. */
    public String toSql(Function<String, String> columnOf, Function<Object, Object> toDb, List<Object> params) {
        String col = columnOf.apply(property);
        String sql;
        if (cp.equals("is null") || cp.equals("is not null")) {
            sql = col + " " + cp.toUpperCase();
        } else if (cp.equals("in") || cp.equals("not in")) {
            List<Object> vs = values();
            if (vs.isEmpty()) {
                sql = cp.equals("in") ? "1 = 0" : "1 = 1";
            } else {
                StringBuilder sb = new StringBuilder(col).append(' ').append(cp.toUpperCase()).append(" (");
                for (int i = 0; i < vs.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(toDb.apply(vs.get(i)));
                }
                sql = sb.append(')').toString();
            }
        } else if (cp.equals("ftlike") || cp.equals("like") || cp.equals("not like")) {
            sql = col + (cp.equals("not like") ? " NOT LIKE ?" : " LIKE ?");
            params.add(cp.equals("ftlike") ? "%" + value + "%" : value);
        } else {
            sql = col + " " + ("==".equals(cp) ? "=" : cp) + " ?";
            params.add(toDb.apply(value));
        }
        for (QFilterNest n : nests) {
            sql = "(" + sql + ") " + n.getOp() + " (" + n.getFilter().toSql(columnOf, toDb, params) + ")";
        }
        return sql;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            sb.append(' ');
            List<Object> vs = values();
            boolean list = cp.endsWith("in");
            sb.append(list ? "(" : "");
            for (int i = 0; i < vs.size(); i++) {
                sb.append(i == 0 ? "" : ",").append(literal(vs.get(i)));
            }
            sb.append(list ? ")" : "");
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(' ').append(n.getFilter());
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return "'" + v + "'";
    }

    /** A filter joined to its parent by AND or OR. */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
