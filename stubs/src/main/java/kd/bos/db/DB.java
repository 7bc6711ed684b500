package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.stub.Database;

/** Stand-in for the Cosmic platform's DB access: every route runs on the one stand-in H2 database. */
public class DB {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() % 1000000000L * 1000);

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, values(params), handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        return run(sb.getSQL(), sb.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sb) {
        return run(sb.getSQL(), sb.getParams(), DataSet::new);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(sql, values(params), DataSet::new);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return Database.execute(sql, values(params));
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    private static List<Object> values(Object[] params) {
        List<Object> list = new ArrayList<>();
        if (params != null) {
            for (Object p : params) {
                list.add(p instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) p).getValue() : p);
            }
        }
        return list;
    }

    private static <T> T run(String sql, List<Object> params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Database.get().prepareStatement(sql)) {
            Database.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
