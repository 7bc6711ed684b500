package kd.bos.db;

/** Stand-in for the Cosmic platform's DB-layer SQL parameter. */
public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }

    public SqlParameter(int dbType, Object value) {
        super(dbType, value);
    }
}
