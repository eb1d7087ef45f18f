package top.telrivik.mtrmsm.http;

/**
 * Time limits of the JDK's HTTP server. It reads them from system properties once, when the first
 * server is created, so this must run before that; a value already set (for example with -D) is
 * kept.
 */
public final class HttpTimeouts {
    /** Seconds a client may take to send its request, headers and body. */
    private static final String MAX_REQUEST_SECONDS = "30";
    /** Seconds a response may take to be written; large map data on a slow link needs the room. */
    private static final String MAX_RESPONSE_SECONDS = "120";
    /** Seconds an idle keep-alive connection stays open. */
    private static final String IDLE_SECONDS = "30";

    private HttpTimeouts() {
    }

    public static void install() {
        setIfAbsent("sun.net.httpserver.maxReqTime", MAX_REQUEST_SECONDS);
        setIfAbsent("sun.net.httpserver.maxRspTime", MAX_RESPONSE_SECONDS);
        setIfAbsent("sun.net.httpserver.idleInterval", IDLE_SECONDS);
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
