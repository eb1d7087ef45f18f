/*
 * Serves config.json from the web server's config directory, creating a default file first when
 * none exists. handle accepts only GET and HEAD, calls ensureConfig and then readConfig.
 * readConfig returns cached bytes while the file's path, modification time and size are unchanged;
 * otherwise it rereads the file and checks that it parses as JSON before caching it. Served bytes
 * carry a 30 second public cache header. A missing directory, a file that could not be created, an
 * I/O error or unparseable content all lead to a 500 response.
 */
package top.telrivik.mtrmsm.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import top.telrivik.mtrmsm.http.HttpResponseStatus;
import top.telrivik.mtrmsm.http.HttpUtil;
import top.telrivik.mtrmsm.http.MSMWebServer;

public final class ConfigApi {
    /**
     * The ${endpoint} and ${dimensionIndex} placeholders are written into the default file as
     * literal text and are not filled in here.
     */
    private static final String DEFAULT_DATA_URL = "/mtr/api/map/${endpoint}?dimension=${dimensionIndex}";
    private static final String CONFIG_BROWSER_CACHE = "public, max-age=30";
    /**
     * Cache key and content shared across requests; only readConfig touches them, under the class
     * lock.
     */
    private static Path cachedFile;
    private static long cachedModified;
    private static long cachedSize;
    private static byte[] cachedContent;

    private ConfigApi() {
    }

    public static void handle(final HttpExchange exchange) throws IOException {
        if (!ApiSupport.isGet(exchange.getRequestMethod())) {
            HttpUtil.sendJson(exchange, HttpResponseStatus.METHOD_NOT_ALLOWED, HttpUtil.envelope(HttpResponseStatus.METHOD_NOT_ALLOWED, "config", null));
            return;
        }

        Path configFile = getConfigFile();
        ensureConfig(configFile);
        try {
            byte[] bytes = readConfig(configFile);
            // null means there is no config directory, or no file even after ensureConfig tried to
            // create one.
            if (bytes != null) {
                HttpUtil.sendBytes(exchange, HttpResponseStatus.OK, "application/json; charset=utf-8", bytes, CONFIG_BROWSER_CACHE);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpUtil.sendJson(exchange, HttpResponseStatus.INTERNAL_SERVER_ERROR, HttpUtil.envelope(HttpResponseStatus.INTERNAL_SERVER_ERROR, "Invalid config.json", null));
    }

    static synchronized byte[] readConfig(final Path configFile) throws IOException {
        if (configFile == null || !Files.exists(configFile)) {
            return null;
        }
        long modified = Files.getLastModifiedTime(configFile).toMillis();
        long size = Files.size(configFile);
        // Size is compared too, so a rewrite that keeps the timestamp but changes length still
        // misses the cache. The cached array itself is returned, so callers must not modify it.
        if (cachedContent != null && configFile.equals(cachedFile) && modified == cachedModified && size == cachedSize) {
            return cachedContent;
        }
        byte[] bytes = Files.readAllBytes(configFile);
        // Parse only to reject invalid JSON before it is cached
        new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8));
        cachedFile = configFile;
        cachedModified = modified;
        cachedSize = size;
        cachedContent = bytes;
        return bytes;
    }

    public static void ensureConfig() {
        ensureConfig(getConfigFile());
    }

    static void ensureConfig(final Path configFile) {
        // An existing file is never overwritten, even if its content is invalid.
        if (configFile == null || Files.exists(configFile)) {
            return;
        }

        try {
            if (configFile.getParent() != null) {
                Files.createDirectories(configFile.getParent());
            }
            // Write failures are only printed; handle then finds no file and answers 500.
            Files.write(configFile, buildDefaultConfig().toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Path getConfigFile() {
        Path configDirectory = MSMWebServer.instance().getConfigDirectory();
        // A null directory gives a null path, which ensureConfig skips and readConfig turns into
        // null.
        return configDirectory == null ? null : configDirectory.resolve("config.json");
    }

    private static JsonObject buildDefaultConfig() {
        JsonObject sysmap = new JsonObject();
        // The default nests as dataUrl."*".sysmap."*" = DEFAULT_DATA_URL, with tprobe and worldmap
        // left as empty objects.
        sysmap.addProperty("*", DEFAULT_DATA_URL);

        JsonObject wildcardSource = new JsonObject();
        wildcardSource.add("sysmap", sysmap);
        wildcardSource.add("tprobe", new JsonObject());
        wildcardSource.add("worldmap", new JsonObject());

        JsonObject dataUrl = new JsonObject();
        dataUrl.add("*", wildcardSource);

        JsonObject worldMapLink = new JsonObject();
        worldMapLink.add("dimensions", new JsonArray());
        worldMapLink.add("coordinate", new JsonObject());
        worldMapLink.add("player", new JsonObject());

        JsonObject historicalMap = new JsonObject();
        historicalMap.addProperty("enable", false);
        historicalMap.addProperty("onlineDimensions", 0);

        JsonObject config = new JsonObject();
        config.add("dataUrl", dataUrl);
        config.add("worldMapLink", worldMapLink);
        config.add("dimensions", new JsonArray());
        config.add("historicalMap", historicalMap);
        config.addProperty("avatarApi", "https://minotar.net/helm/${uuid}");
        config.add("announcements", new JsonArray());
        config.add("pathfinder", new JsonArray());
        config.add("timetable", new JsonArray());
        // Each flag gets its own ["*"] array from allDimensions rather than sharing one JsonArray
        // instance.
        config.add("enableShowHiddenRoutes", allDimensions());
        config.add("enableShowEmptyRoutes", allDimensions());
        config.add("enableShowAllStations", allDimensions());
        config.add("enableShowDepots", allDimensions());
        return config;
    }

    private static JsonArray allDimensions() {
        JsonArray array = new JsonArray();
        array.add("*");
        return array;
    }
}
