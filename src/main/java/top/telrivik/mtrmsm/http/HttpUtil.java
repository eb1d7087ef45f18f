/*
 * Shared HTTP plumbing for the web server's handlers. It reads query strings and JSON request
 * bodies within fixed size limits, and sends text, JSON, byte and redirect responses through a
 * single private send that always adds CORS, Content-Type, Cache-Control and Vary headers. That
 * send also decides whether to gzip, from the client's Accept-Encoding header and the body size.
 * The envelope helpers build the common `code/currentTime/text/version/data` JSON wrapper, either
 * as a Gson tree or as raw bytes around data JSON that was already encoded, so a cached payload
 * can be sent without being parsed again.
 */
package top.telrivik.mtrmsm.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class HttpUtil {
    /**
     * Checked against the running total after each chunk in readJsonElement, so a body of exactly
     * 1,048,576 bytes is accepted and one more byte throws.
     */
    private static final int MAX_BODY_BYTES = 1_048_576;
    /**
     * Compared with the raw query, which is still percent-encoded, so "%20" counts as three
     * characters.
     */
    private static final int MAX_QUERY_LENGTH = 8_192;
    /**
     * Shared threshold for on-the-fly compression in send and for gzipOrNull; a smaller body goes
     * out uncompressed unless a precompressed body is supplied.
     */
    private static final int GZIP_MIN_BYTES = 512;
    /**
     * Cache-Control used by every sender that is not given its own value.
     */
    private static final String NO_STORE = "no-cache, no-store, must-revalidate";

    private HttpUtil() {
    }

    /** Responds with URI_TOO_LONG for overlong query strings and returns null instead of parsing. */
    public static Map<String, String> query(HttpExchange exchange) throws IOException {
        // getRawQuery is null when the URI has no '?', which parseQuery turns into an empty map.
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null && raw.length() > MAX_QUERY_LENGTH) {
            sendText(exchange, HttpResponseStatus.URI_TOO_LONG, "Query too long");
            return null;
        }
        return parseQuery(raw);
    }

    /**
     * Splits on '&' and then at the first '=': "a=1&b&a=2" gives {a=2, b=""} because a later
     * duplicate overwrites an earlier one, "x=1=2" gives value "1=2", and an empty segment as in
     * "a&&b" adds the key "".
     */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int index = pair.indexOf('=');
            String key = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            result.put(decode(key), decode(value));
        }
        return result;
    }

    private static String decode(String value) {
        try {
            // Turns '+' into a space and percent escapes into UTF-8 characters; a malformed escape
            // such as "%zz" throws IllegalArgumentException, which is caught so the raw text is
            // kept.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** An empty or non-object body yields an empty object. */
    public static JsonObject readJsonBody(HttpExchange exchange) throws IOException {
        JsonElement element = readJsonElement(exchange);
        // Arrays, primitives and JSON null also become an empty object, so callers cannot tell an
        // empty body from a non-object one.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * Returns null for an empty body. Bodies above 1 MiB abort the parse with IOException to
     * bound per-request heap use.
     */
    public static JsonElement readJsonElement(HttpExchange exchange) throws IOException {
        InputStream input = exchange.getRequestBody();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        int total = 0;
        // The whole body is buffered before parsing, so the size limit is enforced before Gson
        // sees any byte.
        while ((read = input.read(chunk)) >= 0) {
            total += read;
            if (total > MAX_BODY_BYTES) {
                throw new IOException("Request body too large");
            }
            buffer.write(chunk, 0, read);
        }
        // Only a body of zero bytes yields null; a body holding only whitespace still goes to the
        // parser.
        if (total == 0) {
            return null;
        }
        // Always decoded as UTF-8, whatever charset the request's Content-Type names.
        try (Reader reader = new InputStreamReader(new ByteArrayInputStream(buffer.toByteArray()), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }

    public static boolean isHead(HttpExchange exchange) {
        return "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
    }

    public static void addCors(HttpExchange exchange) {
        // set() replaces any earlier value, so handle and the send methods can both call addCors
        // without duplicating headers; Max-Age 86400 lets browsers cache a preflight for one day.
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, HEAD, OPTIONS");
        exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type, Authorization");
        exchange.getResponseHeaders().set("Access-Control-Max-Age", "86400");
    }

    public static void sendJson(HttpExchange exchange, HttpResponseStatus status, JsonElement body) throws IOException {
        sendJson(exchange, status, body, NO_STORE);
    }

    public static void sendJson(HttpExchange exchange, HttpResponseStatus status, JsonElement body, String cacheControl) throws IOException {
        // toString() gives Gson's compact serialization, encoded as UTF-8 bytes.
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), cacheControl);
    }

    public static void sendText(HttpExchange exchange, HttpResponseStatus status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), NO_STORE);
    }

    public static void sendBytes(HttpExchange exchange, HttpResponseStatus status, String contentType, byte[] body) throws IOException {
        send(exchange, status, contentType, body, NO_STORE);
    }

    public static void sendBytes(HttpExchange exchange, HttpResponseStatus status, String contentType, byte[] body, String cacheControl) throws IOException {
        send(exchange, status, contentType, body, cacheControl);
    }

    /** Like {@link #sendBytes(HttpExchange, HttpResponseStatus, String, byte[], String)}, plus an optional precompressed gzip companion for gzip-capable clients. */
    public static void sendBytes(HttpExchange exchange, HttpResponseStatus status, String contentType, byte[] body, String cacheControl, byte[] gzipBody) throws IOException {
        // Here a null cacheControl falls back to NO_STORE before delegating.
        send(exchange, status, contentType, body, cacheControl == null ? NO_STORE : cacheControl, gzipBody);
    }

    public static void sendEmpty(HttpExchange exchange, HttpResponseStatus status) throws IOException {
        addCors(exchange);
        // A length of -1 tells HttpExchange that no body follows.
        exchange.sendResponseHeaders(status.code, -1L);
        exchange.close();
    }

    /** Sends a redirect to the given location without a body. */
    public static void redirect(HttpExchange exchange, String location) throws IOException {
        addCors(exchange);
        exchange.getResponseHeaders().set("Location", location);
        // Sent with no body; the client follows the Location header.
        exchange.sendResponseHeaders(HttpResponseStatus.REDIRECT.code, -1L);
        exchange.close();
    }

    private static void send(HttpExchange exchange, HttpResponseStatus status, String contentType, byte[] body, String cacheControl) throws IOException {
        // With no precompressed body, gzip can only happen on the fly, for bodies of at least
        // GZIP_MIN_BYTES.
        send(exchange, status, contentType, body, cacheControl, null);
    }

    /**
     * Gzip is applied only for clients that advertised it, and only when a precompressed body
     * is given or the body is at least {@link #GZIP_MIN_BYTES}; HEAD sends headers only.
     */
    private static void send(HttpExchange exchange, HttpResponseStatus status, String contentType, byte[] body, String cacheControl, byte[] preGzipBody) throws IOException {
        addCors(exchange);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", cacheControl);
        // Vary is set on every response because the same URL may be served compressed or plain
        // depending on Accept-Encoding.
        exchange.getResponseHeaders().set("Vary", "Accept-Encoding");

        // Example: a gzip-capable client gets a 300-byte body plain, but gzipped when a
        // precompressed array is also passed; a 2,000-byte body is compressed either way.
        boolean gzip = acceptsGzip(exchange) && (preGzipBody != null || body.length >= GZIP_MIN_BYTES);
        if (isHead(exchange)) {
            // HEAD announces the same Content-Encoding a GET would use, but -1 means no body and
            // no Content-Length.
            if (gzip) {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.sendResponseHeaders(status.code, -1L);
            exchange.close();
        } else if (gzip) {
            // A precompressed body is sent as is; it is never compared with body, so the caller
            // must pass arrays that match.
            byte[] compressed = preGzipBody != null ? preGzipBody : gzip(body);
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // The length passed is that of the compressed bytes, so the response has a fixed
            // Content-Length.
            exchange.sendResponseHeaders(status.code, compressed.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(compressed);
            }
        } else {
            exchange.sendResponseHeaders(status.code, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    /** Sends already serialized envelope bytes as JSON, with an optional precompressed gzip companion. */
    public static void sendEnvelopeBytes(HttpExchange exchange, HttpResponseStatus status, byte[] envelopeBytes, String cacheControl, byte[] preGzipBody) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", envelopeBytes, cacheControl == null ? NO_STORE : cacheControl, preGzipBody);
    }

    /** Produces the same envelope layout as `envelope(...)` serialized, splicing in pre-encoded `data` JSON as bytes. */
    public static byte[] envelopeBytes(HttpResponseStatus status, String info, byte[] dataJson) {
        // Without data JSON the envelope is built and serialized through Gson in full.
        if (dataJson == null) {
            return envelope(status, info, null).toString().getBytes(StandardCharsets.UTF_8);
        }
        // dataJson is copied verbatim without validation, so it must hold exactly one complete
        // JSON value or the result is not valid JSON.
        byte[] prefix = envelopePrefix(status, info);
        byte[] output = new byte[prefix.length + dataJson.length + 1];
        System.arraycopy(prefix, 0, output, 0, prefix.length);
        System.arraycopy(dataJson, 0, output, prefix.length, dataJson.length);
        // Closes the object left open by the prefix.
        output[output.length - 1] = '}';
        return output;
    }

    /** Builds `{"code":...,"currentTime":...,"text":"...","version":N,"data":` without the data value and closing brace. */
    private static byte[] envelopePrefix(HttpResponseStatus status, String info) {
        // currentTime is taken from the clock at this call, so each call to envelopeBytes gets a
        // fresh timestamp.
        JsonObject template = envelope(status, info, null);
        template.remove("data");
        String json = template.toString();
        // Trace: `{"code":200,...,"version":1}` loses its final '}' and gets `,"data":` appended;
        // this relies on the template always keeping its four other properties.
        return (json.substring(0, json.length() - 1) + ",\"data\":").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * RFC 7231-style: a `gzip` coding with a nonzero (possibly absent) q qualifier accepts
     * compression, an explicit `gzip;q=0` refuses it; `*` stands in for gzip when gzip is absent.
     */
    private static boolean acceptsGzip(HttpExchange exchange) {
        // Only the first Accept-Encoding header value is examined.
        return acceptsGzip(exchange.getRequestHeaders().getFirst("Accept-Encoding"));
    }

    static boolean acceptsGzip(String header) {
        if (header == null) {
            return false;
        }
        boolean wildcard = false;
        boolean wildcardListed = false;
        // Examples: "gzip;q=0, *" gives false, "br, *;q=0.5" gives true, "*;q=0" gives false,
        // "identity" gives false.
        for (String part : header.split(",")) {
            String[] tokens = part.split(";");
            String coding = tokens[0].trim().toLowerCase(Locale.ROOT);
            if (coding.isEmpty()) {
                continue;
            }
            double quality = 1;
            for (int i = 1; i < tokens.length; i++) {
                String parameter = tokens[i].trim();
                // The "q=" prefix is matched case-insensitively; other parameters are ignored.
                if (parameter.regionMatches(true, 0, "q=", 0, 2)) {
                    try {
                        quality = Double.parseDouble(parameter.substring(2).trim());
                    } catch (NumberFormatException e) {
                        // An unparseable weight such as "q=abc" counts as a refusal.
                        quality = 0;
                    }
                }
            }
            if ("gzip".equals(coding)) {
                // The first gzip entry decides at once; later entries are not read.
                return quality > 0;
            }
            if ("*".equals(coding)) {
                wildcardListed = true;
                // A later '*' entry overrides the weight of an earlier one.
                wildcard = quality > 0;
            }
        }
        // RFC 7231: `*` covers any coding not listed explicitly, gzip included.
        return wildcardListed && wildcard;
    }

    /** Precompresses a cacheable body for gzip-capable clients, or null when the payload is too small to bother. */
    public static byte[] gzipOrNull(byte[] body) {
        // Null input also yields null, so the result can be passed straight to the sendBytes or
        // sendEnvelopeBytes overload that takes a gzip body.
        if (body == null || body.length < GZIP_MIN_BYTES) {
            return null;
        }
        try {
            return gzip(body);
        } catch (IOException ex) {
            // On failure, null makes later sends fall back to on-the-fly or plain output.
            return null;
        }
    }

    private static byte[] gzip(byte[] body) throws IOException {
        // The initial capacity guesses a quarter of the input, at least 64 bytes; the buffer grows
        // if needed.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(64, body.length / 4));
        try (GZIPOutputStream output = new GZIPOutputStream(buffer)) {
            // Closing the stream through try-with-resources writes the gzip trailer before the
            // bytes are read out.
            output.write(body);
        }
        return buffer.toByteArray();
    }

    public static JsonObject envelope(HttpResponseStatus status, String info, JsonElement data) {
        JsonObject object = new JsonObject();
        object.addProperty("code", status.code);
        object.addProperty("currentTime", Instant.now().toEpochMilli());
        // Example: info "bad id" gives the status description followed by " - bad id"; a null or
        // empty info leaves the description alone.
        object.addProperty("text", status.description + (info == null || info.isEmpty() ? "" : " - " + info));
        object.addProperty("version", 1);
        object.add("data", data);
        return object;
    }

    public static String numberToPaddedHexString(long value) {
        // Example: 255 gives "00000000000000FF"; negative values already give 16 two's-complement
        // digits, so no padding is added.
        String text = Long.toHexString(value).toUpperCase(Locale.ENGLISH);
        StringBuilder result = new StringBuilder(16);
        for (int i = text.length(); i < 16; i++) {
            result.append('0');
        }
        result.append(text);
        return result.toString();
    }
}
