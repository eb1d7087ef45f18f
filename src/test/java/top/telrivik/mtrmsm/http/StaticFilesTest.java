/*
 * Runs StaticFiles.serve behind a JDK HttpServer on a free localhost port, started before each
 * test and stopped after it. The single handler strips the leading slash from the request path and
 * passes it on with the temp "website" folder as the first root. The bundled
 * /assets/mtrmsm/website/ resources found through MSMWebServer.class act as the fallback root. Any
 * query string marks the request cacheable, and a false return from serve becomes a 404 text. The
 * tests request paths with java.net.http and check bodies, headers and status codes.
 */
package top.telrivik.mtrmsm.http;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** StaticFiles behind a real JDK server, with the mod's bundled website as the fallback root. */
class StaticFilesTest {
    @TempDir
    Path root;
    private HttpServer server;

    @BeforeEach
    void start() throws Exception {
        // secret.txt is written beside the override folder, not inside it, so a path can reach it
        // only by climbing out of the root.
        Path override = root.resolve("website");
        Files.createDirectories(override.resolve("sub"));
        Files.writeString(root.resolve("secret.txt"), "secret");
        Files.writeString(override.resolve("app.js"), "let a;");
        Files.writeString(override.resolve("sub/index.html"), "sub page");
        // Port 0 lets the system pick a free port, and get reads it back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Dropping only the first slash turns "/app.js" into "app.js", but turns "//" plus an
            // absolute path into that absolute path, which is the case the third traversal check
            // relies on.
            String path = exchange.getRequestURI().getPath().substring(1);
            boolean cacheable = exchange.getRequestURI().getQuery() != null;
            if (!StaticFiles.serve(override, MSMWebServer.class, "/assets/mtrmsm/website/", path, exchange, cacheable)) {
                HttpUtil.sendText(exchange, HttpResponseStatus.NOT_FOUND, "Not found");
            }
            // The exchange is closed after both the served and the 404 branch, so the client
            // always gets a complete response.
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.getAddress().getPort() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void overrideFilesComeFirstThenBundledOnesAndFoldersServeTheirIndex() throws Exception {
        HttpResponse<String> script = get("/app.js");
        assertEquals("let a;", script.body());
        // The media type follows the .js extension and carries a utf-8 charset.
        assertEquals("text/javascript; charset=utf-8", script.headers().firstValue("Content-Type").orElse(null));
        // The folder is asked for both without and with a trailing slash, and either form serves
        // sub/index.html.
        assertEquals("sub page", get("/sub").body());
        assertEquals("sub page", get("/sub/").body());
        // The override folder has no index.html at its top, so "/" falls through to the bundled
        // website's index page.
        assertTrue(get("/").body().contains("MTR Modern System Map"));
        assertEquals(404, get("/missing.css").statusCode());
    }

    @Test
    void pathsClimbingOutOfTheRootAreNotServed() throws Exception {
        // Each of these paths would land on secret.txt, and each must get 404 instead of its
        // contents.
        assertEquals(404, get("/../secret.txt").statusCode());
        assertEquals(404, get("/sub/../../secret.txt").statusCode());
        assertEquals(404, get("//" + root.resolve("secret.txt")).statusCode());
    }

    @Test
    void onlyCacheableFilesMayBeKeptByBrowsers() throws Exception {
        // The same file is sent with long-lived caching only when the handler passed cacheable,
        // and with caching disabled otherwise.
        assertEquals("public, max-age=3600", get("/app.js?cacheable").headers().firstValue("Cache-Control").orElse(null));
        assertEquals("no-cache, no-store, must-revalidate", get("/app.js").headers().firstValue("Cache-Control").orElse(null));
    }
}
