/* Stand-in for the host platform's DBRoute: names the database a raw SQL runs on (one in-memory store here). */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute base = new DBRoute("sys");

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

    @Override
    public String toString() {
        return routeKey;
    }
}
