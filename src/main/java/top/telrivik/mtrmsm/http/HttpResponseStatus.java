package top.telrivik.mtrmsm.http;

/**
 * The HTTP statuses this server answers with. The description goes into the envelope's "text".
 */
public enum HttpResponseStatus {
    OK(200, "OK"),
    NO_CONTENT(204, "No Content"),
    REDIRECT(302, "Found"),
    BAD_REQUEST(400, "Bad Request"),
    NOT_FOUND(404, "Not Found"),
    METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
    URI_TOO_LONG(414, "URI Too Long"),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
    SERVICE_UNAVAILABLE(503, "Service Unavailable");

    public final int code;
    public final String description;

    HttpResponseStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /** A code this server never sends maps to INTERNAL_SERVER_ERROR. */
    public static HttpResponseStatus fromCode(int code) {
        for (HttpResponseStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return INTERNAL_SERVER_ERROR;
    }
}
