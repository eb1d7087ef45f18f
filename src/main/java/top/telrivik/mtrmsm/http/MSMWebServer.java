/*
 * A process-wide singleton that runs one embedded HTTP server on a fixed-size thread pool. start
 * derives the config and website directories from the port file's parent directory, loads the
 * config, prepares the directories and clears the response cache, then binds to the port read from
 * that file; stop tears everything down. Both are synchronized, and start does nothing while a
 * server exists. Every request reaches handle, which adds CORS headers, answers preflights, parses
 * the query, and routes by path to the map API, the config endpoint, the legacy section or the
 * static website, always closing the exchange.
 */
package top.telrivik.mtrmsm.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mtr.MTR;

import top.telrivik.mtrmsm.MSMConfig;
import top.telrivik.mtrmsm.MTRModernSystemMap;
import top.telrivik.mtrmsm.api.ApiSupport;
import top.telrivik.mtrmsm.api.ConfigApi;
import top.telrivik.mtrmsm.api.GameThreadGate;
import top.telrivik.mtrmsm.api.LegacyApi;
import top.telrivik.mtrmsm.api.MapApi;
import top.telrivik.mtrmsm.api.ResponseCache;

public final class MSMWebServer {
    /**
     * Eagerly created; its mutable fields are only written inside the synchronized start and stop.
     */
    private static final MSMWebServer INSTANCE = new MSMWebServer();
    private static final int DEFAULT_PORT = 8888;
    /**
     * Core and maximum size are both 12, so the pool never grows or shrinks and its keep-alive of
     * 0 has no effect.
     */
    private static final int HTTP_THREADS = 12;
    /** Beyond this backlog, callers run on the accepting thread, which throttles the listener itself. */
    private static final int HTTP_QUEUE_CAPACITY = 64;
    private static final String LEGACY_RESOURCE_ROOT = "/assets/mtr/website/";
    private static final String WEBSITE_RESOURCE_ROOT = "/assets/mtrmsm/website/";
    /**
     * Non-null exactly while the server is running; start checks it to stay idempotent.
     */
    private HttpServer server;
    private ExecutorService executor;
    private Path configDirectory;
    private Path websiteDirectory;

    static {
        // Runs once during class initialization, after INSTANCE is created and before any start
        // call.
        HttpTimeouts.install();
    }

    private MSMWebServer() {
    }

    public static MSMWebServer instance() {
        return INSTANCE;
    }

    public synchronized void start(Path portFilePath) {
        if (server != null) {
            return;
        }
        // A null port file path leaves all directories null and the port at 8888.
        Path gameDirectory = portFilePath == null ? null : portFilePath.getParent();
        configDirectory = gameDirectory == null ? null : gameDirectory.resolve("mtrmsm");
        websiteDirectory = configDirectory == null ? null : configDirectory.resolve("website");
        // Steps run in order: config, config defaults, website directory, cache reset, then the
        // port.
        MSMConfig.load(configDirectory);
        ConfigApi.ensureConfig();
        ensureWebsite();
        ResponseCache.clear();
        int port = readPort(portFilePath);
        // Daemon threads do not keep the JVM alive; all of them share one name.
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "mtrmsm-http");
            thread.setDaemon(true);
            return thread;
        };
        try {
            executor = new ThreadPoolExecutor(
                    HTTP_THREADS, HTTP_THREADS, 0, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(HTTP_QUEUE_CAPACITY),
                    threadFactory, new ThreadPoolExecutor.CallerRunsPolicy());
            // A backlog of 0 asks for the system default; a bind failure such as a port already in
            // use lands in the catch.
            server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
        } catch (Exception e) {
            // Resetting to null lets a later start call try again.
            server = null;
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
            MTRModernSystemMap.LOGGER.error("Failed to start the web server on port " + port, e);
        }
    }

    public synchronized void stop() {
        if (server != null) {
            // A delay of 0 stops at once without waiting for exchanges still in progress.
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        ResponseCache.clear();
        GameThreadGate.reset();
    }

    private void ensureWebsite() {
        if (websiteDirectory == null) {
            return;
        }
        try {
            // Does nothing when the directory already exists; a failure is logged and start
            // carries on.
            Files.createDirectories(websiteDirectory);
        } catch (Exception e) {
            MTRModernSystemMap.LOGGER.error("Failed to create the website override directory " + websiteDirectory, e);
        }
    }

    public Path getConfigDirectory() {
        return configDirectory;
    }

    /** Collects the digits of the text and clamps them to 1025-65535; without any digit the default port is used. */
    static int parsePort(String content) {
        long value = 0;
        boolean hasDigit = false;
        String text = content == null ? "" : content;
        // The loop stops once value exceeds 65535, so the long cannot overflow on a long digit
        // run.
        for (int i = 0; i < text.length() && value <= 65535L; i++) {
            char digit = text.charAt(i);
            if (digit >= '0' && digit <= '9') {
                hasDigit = true;
                value = value * 10 + (digit - '0');
            }
        }
        return hasDigit ? (int) Math.min(65535L, Math.max(1025L, value)) : DEFAULT_PORT;
    }

    private int readPort(Path portFilePath) {
        int port = DEFAULT_PORT;
        if (portFilePath != null) {
            try {
                String content = new String(Files.readAllBytes(portFilePath), StandardCharsets.UTF_8);
                port = parsePort(content);
            } catch (Exception ignored) {
                // Any read failure, a missing file included, writes the port in use (still 8888)
                // back, creating parent directories first.
                try {
                    if (portFilePath.getParent() != null) {
                        Files.createDirectories(portFilePath.getParent());
                    }
                    // TRUNCATE_EXISTING replaces old content; the singleton collection writes one
                    // line followed by a line separator.
                    Files.write(portFilePath, Collections.singleton(String.valueOf(port)), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                } catch (Exception e) {
                    MTRModernSystemMap.LOGGER.error("Failed to write the web server port file " + portFilePath, e);
                }
            }
        }
        return port;
    }

    private void handle(HttpExchange exchange) {
        try {
            // Added first so every reply, error replies included, carries the CORS headers.
            HttpUtil.addCors(exchange);
            // Preflight requests get 204 before any path or query handling.
            if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
                HttpUtil.sendEmpty(exchange, HttpResponseStatus.NO_CONTENT);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = HttpUtil.query(exchange);
            // Null means a 414 response has already been sent.
            if (query == null) {
                return;
            }
            // These two routes are matched before the GET check below, so they receive every
            // request method.
            if (path.startsWith("/mtr/api/map/")) {
                MapApi.handle(exchange, path.substring("/mtr/api/map/".length()), query);
            } else if ("/config.json".equals(path)) {
                ConfigApi.handle(exchange);
            } else if (!ApiSupport.isGet(exchange.getRequestMethod())) {
                HttpUtil.sendText(exchange, HttpResponseStatus.METHOD_NOT_ALLOWED, "Method not allowed");
            } else if ("/legacy".equals(path) || path.startsWith("/legacy/")) {
                if (!MSMConfig.isLegacyEnabled()) {
                    HttpUtil.sendText(exchange, HttpResponseStatus.NOT_FOUND, "Not found");
                } else if ("/legacy".equals(path)) {
                    HttpUtil.redirect(exchange, "/legacy/");
                } else {
                    String legacyPath = path.substring("/legacy/".length());
                    // LegacyApi gets the first chance; if it declines, a static file is looked up
                    // under the legacy resource root of the MTR class, and when both fail a 404 is
                    // sent.
                    if (!LegacyApi.handle(exchange, legacyPath, query) && !StaticFiles.serve(null, MTR.class, LEGACY_RESOURCE_ROOT, legacyPath, exchange, true)) {
                        HttpUtil.sendText(exchange, HttpResponseStatus.NOT_FOUND, "Not found");
                    }
                }
            } else {
                // The leading slash is stripped, so "/" becomes "" and "/a/b.js" becomes "a/b.js".
                String websitePath = path.startsWith("/") ? path.substring(1) : path;
                if (!StaticFiles.serve(websiteDirectory, MSMWebServer.class, WEBSITE_RESOURCE_ROOT, websitePath, exchange, false)) {
                    HttpUtil.sendText(exchange, HttpResponseStatus.NOT_FOUND, "Not found");
                }
            }
        } catch (IOException ignored) {
            // I/O failures are not reported
        } catch (Throwable t) {
            MTRModernSystemMap.LOGGER.error("Unhandled error while serving a request", t);
            try {
                // If headers were already committed, sending again throws and the exception is
                // ignored.
                HttpUtil.sendJson(exchange, HttpResponseStatus.INTERNAL_SERVER_ERROR, HttpUtil.envelope(HttpResponseStatus.INTERNAL_SERVER_ERROR, "Internal server error", null));
            } catch (Throwable ignored) {
                // headers already committed or the stream is gone
            }
        } finally {
            // Every exchange is closed here, including ones a helper has already closed.
            exchange.close();
        }
    }
}
