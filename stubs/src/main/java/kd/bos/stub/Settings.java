package kd.bos.stub;

/**
 * Stand-in for the Cosmic platform's configuration: every setting of the stand-in is a Java
 * system property with a plain default, read here and nowhere else.
 */
public final class Settings {
    private Settings() {
    }

    /** JDBC URL of the one H2 database (a file URL keeps the data between runs). */
    public static String dbUrl() {
        return get("kd.db.url", "jdbc:h2:mem:cosmic;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
    }

    public static String get(String key, String def) {
        String v = System.getProperty(key);
        return v == null || v.isEmpty() ? def : v;
    }

    public static boolean flag(String key, boolean def) {
        return Boolean.parseBoolean(get(key, String.valueOf(def)));
    }
}
