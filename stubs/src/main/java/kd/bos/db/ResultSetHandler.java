package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in for the Cosmic platform's result-set callback of DB.query. */
@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
