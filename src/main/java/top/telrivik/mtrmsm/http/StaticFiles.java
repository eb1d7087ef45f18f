package top.telrivik.mtrmsm.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Serves static files: from an override directory when the file is there, otherwise from the
 * resources beside an anchor class. A folder, or the empty path, serves its index.html.
 */
public final class StaticFiles {
    /** Bundled files do not change while the game runs, so browsers may keep them for an hour. */
    private static final String BUNDLED_CACHE = "public, max-age=3600";

    private StaticFiles() {
    }

    /**
     * @param path      relative to both roots, without a leading slash
     * @param cacheable true for bundled files only; otherwise the reply is sent no-store, so edits
     *                  in the override directory show at once
     * @return false, with nothing sent, when neither root has the file
     */
    public static boolean serve(Path overrideDir, Class<?> anchor, String resourceRoot, String path, HttpExchange exchange, boolean cacheable) throws IOException {
        // A path that climbs out of its root is never served.
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        String name = path.isEmpty() || path.endsWith("/") ? path + "index.html" : path;
        byte[] body = null;
        if (overrideDir != null) {
            Path file = overrideDir.resolve(path).normalize();
            if (Files.isDirectory(file)) {
                file = file.resolve("index.html");
                name = path.isEmpty() || path.endsWith("/") ? name : path + "/index.html";
            }
            if (file.startsWith(overrideDir.normalize()) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
        }
        if (body == null) {
            InputStream input = anchor.getResourceAsStream(resourceRoot + name);
            if (input == null) {
                return false;
            }
            try (InputStream resource = input) {
                body = resource.readAllBytes();
            }
        }
        HttpUtil.sendBytes(exchange, HttpResponseStatus.OK, contentType(name), body, cacheable ? BUNDLED_CACHE : null, null);
        return true;
    }

    static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "js":
                return "text/javascript; charset=utf-8";
            case "css":
                return "text/css; charset=utf-8";
            case "json":
                return "application/json; charset=utf-8";
            case "txt":
                return "text/plain; charset=utf-8";
            case "svg":
                return "image/svg+xml";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "ico":
                return "image/x-icon";
            case "woff2":
                return "font/woff2";
            default:
                return "application/octet-stream";
        }
    }
}
