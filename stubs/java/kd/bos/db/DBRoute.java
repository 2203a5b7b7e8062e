/*
 * Stand-in for the host platform: named database routes. Every route reaches the one H2 database
 * of the stand-in.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute permission = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute workflow = new DBRoute("wf");
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
