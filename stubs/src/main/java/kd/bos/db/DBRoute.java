package kd.bos.db;

/** Stand-in for the Cosmic platform's DB route: every route leads to the one stand-in database. */
public class DBRoute {
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
