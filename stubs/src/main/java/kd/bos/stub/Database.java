package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Stand-in for the Cosmic platform's data sources: the one H2 database every DBRoute goes to.
 * It is created on first use from the schema (schema.sql of the project) and the stand-in's seed
 * data (seed.sql), both run statement by statement.
 */
public final class Database {
    private static Connection connection;

    private Database() {
    }

    public static synchronized Connection get() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(Settings.dbUrl(), "sa", "");
                runScript("schema.sql");
                runScript("seed.sql");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("database: " + e.getMessage(), e);
        }
    }

    /** Closes the connection, and with it the database: a file database is written and its threads end. */
    public static synchronized void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("database: " + e.getMessage(), e);
        }
    }

    private static void runScript(String resource) throws SQLException {
        try (InputStream in = Database.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            try (Statement st = connection.createStatement()) {
                for (String sql : text.split(";\\s*\\n")) {
                    if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /** Runs an insert, update or delete with positional parameters; returns the rows touched. */
    public static int execute(String sql, List<Object> params) {
        try (PreparedStatement ps = get().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }
}
