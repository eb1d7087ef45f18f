package top.telrivik.mtrmsm.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.world.level.Level;

import top.telrivik.mtrmsm.data.ClientsBuilder;
import top.telrivik.mtrmsm.data.DeparturesBuilder;
import top.telrivik.mtrmsm.data.MapDataContext;
import top.telrivik.mtrmsm.data.MapDtoBuilder;
import top.telrivik.mtrmsm.data.MapSnapshot;
import top.telrivik.mtrmsm.data.MapSnapshotBuilder;
import top.telrivik.mtrmsm.data.RecentUpdatesStore;
import top.telrivik.mtrmsm.data.ScheduleUtil;
import top.telrivik.mtrmsm.data.TripScheduleTracker;
import top.telrivik.mtrmsm.http.HttpResponseStatus;
import top.telrivik.mtrmsm.http.HttpUtil;
import top.telrivik.mtrmsm.sync.RemoteDataBridge;
import top.telrivik.mtrmsm.sync.SyncPayload;
import top.telrivik.mtrmsm.sync.SyncServer;
import top.telrivik.mtrmsm.vehicles.IVehicleInfoProvider;
import top.telrivik.mtrmsm.vehicles.VehicleEntry;
import top.telrivik.mtrmsm.vehicles.VehicleInfoProviderRegistry;

/** Map API endpoints (GET or POST). */
public final class MapApi {
    private static final List<String> MARKERS = Arrays.asList(
            "arrivals", "clients", "departures", "vehicles", "recent-updates",
            "depots", "depots-plus", "stations-exits", "stations-plus");
    private static final List<String> DEGRADED_MARKERS = Arrays.asList(
            "arrivals", "clients", "vehicles", "depots", "depots-plus", "stations-exits", "stations-plus");
    private static final List<String> ENDPOINTS = Arrays.asList(
            "stations-and-routes", "arrivals", "departures", "clients",
            "directions", "vehicles", "recent-updates");

    private static final String VEHICLES_BROWSER_CACHE = "public, max-age=500";
    private static final long BUILD_WAIT_SECONDS = 15;
    private static final Map<String, CompletableFuture<BuildResult>> BUILDS = new ConcurrentHashMap<>();
    // Deduplicates concurrent proxy fetches for the same key
    private static final Map<String, CompletableFuture<JsonObject>> PROXIES = new ConcurrentHashMap<>();

    private MapApi() {
    }

    public static void handle(HttpExchange ex, String endpoint, Map<String, String> q) throws IOException {
        String path = normalize(endpoint);
        if (!ENDPOINTS.contains(path)) {
            HttpUtil.sendJson(ex, HttpResponseStatus.NOT_FOUND,
                    HttpUtil.envelope(HttpResponseStatus.NOT_FOUND, endpoint, null));
            return;
        }
        if (!ApiSupport.isGetOrPost(ex.getRequestMethod())) {
            methodNotAllowed(ex, path);
            return;
        }

        JsonObject body;
        try {
            body = parseBody(ex);
        } catch (JsonParseException e) {
            HttpUtil.sendJson(ex, HttpResponseStatus.BAD_REQUEST,
                    HttpUtil.envelope(HttpResponseStatus.BAD_REQUEST, "Invalid JSON body", null));
            return;
        } catch (IOException e) {
            HttpUtil.sendJson(ex, HttpResponseStatus.BAD_REQUEST,
                    HttpUtil.envelope(HttpResponseStatus.BAD_REQUEST, "Invalid request body", null));
            return;
        }

        // Cache hit needs no capacity and answers before slot limiting
        List<Long> arrivalsStationIds = "arrivals".equals(path) ? ApiSupport.readHexIds(body, "stationIdsHex") : null;
        String cacheKey = ResponseCache.key(path, q, body, arrivalsStationIds);
        ResponseCache.Cached cached = ResponseCache.getCached(path, cacheKey);
        if (cached != null) {
            sendCached(ex, path, cached);
            return;
        }

        if (HttpUtil.isHead(ex)) {
            if (!"directions".equals(path) && !"vehicles".equals(path)) {
                try {
                    ApiSupport.validateDimension(q.get("dimension"));
                } catch (ApiSupport.ApiException e) {
                    sendError(ex, e.status, e.info);
                    return;
                }
            }
            HttpUtil.sendJson(ex, HttpResponseStatus.OK, HttpUtil.envelope(HttpResponseStatus.OK, path, null));
            return;
        }

        // Only cache misses take a slot
        if (!ApiSlots.tryAcquire()) {
            ex.getResponseHeaders().set("Retry-After", "1");
            sendError(ex, HttpResponseStatus.SERVICE_UNAVAILABLE, "Too many API requests");
            return;
        }
        try {
            // Try the remote proxy first; fall back to a local build when it returns nothing
            JsonObject proxied = proxyDeduped(path + "\u0000" + cacheKey,
                    () -> RemoteDataBridge.tryProxy(path, q, body));
            if (proxied != null) {
                JsonElement data = dataOf(proxied);
                if (data != null) {
                    Payload payload = finalizePayload(path, cacheKey, serialize(data), true);
                    HttpUtil.sendEnvelopeBytes(ex, HttpResponseStatus.OK, payload.envelope,
                            cacheControl(path, HttpResponseStatus.OK.code), payload.gzip);
                    return;
                }
                sendEnvelope(ex, path, proxied);
                return;
            }

            // The local fallback must be prepared before a local build; otherwise report unavailable
            if (!RemoteDataBridge.prepareLocalFallback(path, q)) {
                sendError(ex, HttpResponseStatus.SERVICE_UNAVAILABLE, "Server did not provide map data");
                return;
            }
            String localKey = ResponseCache.key(path, q, body, arrivalsStationIds);
            if (!localKey.equals(cacheKey)) {
                ResponseCache.Cached localCached = ResponseCache.getCached(path, localKey);
                if (localCached != null) {
                    sendCached(ex, path, localCached);
                    return;
                }
            }
            sendBuildResult(ex, path, buildDeduped(path, localKey, q, body, arrivalsStationIds));
        } finally {
            ApiSlots.release();
        }
    }

    /** Sync path: validates, reads the cache and otherwise prepares the response without rendering it. */
    public static PreparedResponse prepareSync(String endpoint, Map<String, String> q, JsonObject body) {
        String path = normalize(endpoint);
        JsonObject requestBody = body == null ? new JsonObject() : body;
        if (!ENDPOINTS.contains(path)) return PreparedResponse.error(path, HttpResponseStatus.NOT_FOUND, endpoint);
        List<Long> arrivalsStationIds = "arrivals".equals(path) ? ApiSupport.readHexIds(requestBody, "stationIdsHex") : null;
        String cacheKey = ResponseCache.key(path, q, requestBody, arrivalsStationIds);
        ResponseCache.Cached cached = ResponseCache.getCached(path, cacheKey);
        if (cached != null) return PreparedResponse.cached(path, cacheKey, cached);
        return prepare(path, q, requestBody, arrivalsStationIds);
    }

    public static byte[] renderSyncPayload(PreparedResponse response, int maxBytes) {
        if (response.status == HttpResponseStatus.OK && response.cachedEnvelope != null)
            return SyncPayload.encode(response.cachedEnvelope, response.cachedGzip);
        Payload payload = renderPrepared(response, maxBytes);
        return SyncPayload.encode(payload.envelope, payload.gzip);
    }

    static Payload renderPrepared(PreparedResponse response, int maxBytes) {
        if (response.status != HttpResponseStatus.OK) {
            return new Payload(null, HttpUtil.envelopeBytes(response.status, response.info, null), null);
        }
        byte[] data = renderPayload(response);
        if (data.length > maxBytes) {
            return new Payload(null, HttpUtil.envelopeBytes(HttpResponseStatus.SERVICE_UNAVAILABLE,
                    tooLargeInfo(maxBytes), null), null);
        }
        return finalizePayload(response.path, response.cacheKey, data, response.cacheable);
    }

    private static PreparedResponse prepare(String path, Map<String, String> q, JsonObject body, List<Long> arrivalsStationIds) {
        try {
            String cacheKey = ResponseCache.key(path, q, body, arrivalsStationIds);
            boolean degraded = RemoteDataBridge.isDegraded();
            boolean cacheable = cacheable(path, TripScheduleTracker.hasDemand());
            if ("stations-and-routes".equals(path)) {
                Level level = ApiSupport.resolveLevel(q.get("dimension"));
                MapDataContext context = MapDataContext.create(level);
                if (context.dataCache == null) throw new ApiSupport.ApiException(HttpResponseStatus.SERVICE_UNAVAILABLE, "Data cache unavailable");
                List<String> markers = markersFor(degraded);
                MapSnapshot snapshot = new MapSnapshotBuilder(context).capture(ApiSupport.dimensionNames(), markers);
                return PreparedResponse.ok(path, cacheKey, null, snapshot, cacheable);
            }
            return PreparedResponse.ok(path, cacheKey, buildData(path, q, body, arrivalsStationIds), null, cacheable);
        } catch (ApiSupport.ApiException e) {
            return PreparedResponse.error(path, e.status, e.info);
        } catch (Throwable t) {
            t.printStackTrace();
            return PreparedResponse.error(path, HttpResponseStatus.INTERNAL_SERVER_ERROR, path);
        }
    }

    static boolean cacheable(String path, boolean trackerReady) {
        return (!"arrivals".equals(path) && !"departures".equals(path)) || trackerReady;
    }

    static List<String> markersFor(boolean degraded) {
        return degraded ? DEGRADED_MARKERS : MARKERS;
    }

    private static byte[] renderPayload(PreparedResponse response) {
        if (response.cachedData != null) return response.cachedData;
        JsonElement data = response.snapshot == null ? response.data
                : MapDtoBuilder.stationsAndRoutes(response.snapshot);
        return serialize(data);
    }

    private static BuildResult buildDeduped(String path, String cacheKey, Map<String, String> q, JsonObject body,
                                            List<Long> arrivalsStationIds) {
        String buildKey = path + "\u0000" + cacheKey;
        return runDeduped(buildKey, path, () -> build(path, q, body, arrivalsStationIds));
    }

    /** Collapses concurrent proxy fetches for the same key; waiters share the leader's result. */
    static JsonObject proxyDeduped(String proxyKey, Supplier<JsonObject> work) {
        CompletableFuture<JsonObject> mine = new CompletableFuture<>();
        CompletableFuture<JsonObject> existing = PROXIES.putIfAbsent(proxyKey, mine);
        if (existing != null) {
            try {
                return existing.get(BUILD_WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (Exception e) {
                return null;
            }
        }
        try {
            JsonObject result;
            try {
                result = work.get();
            } catch (Throwable t) {
                t.printStackTrace();
                result = null;
            }
            mine.complete(result);
            return result;
        } finally {
            PROXIES.remove(proxyKey, mine);
            if (!mine.isDone()) mine.complete(null);
        }
    }

    /** Collapses identical concurrent builds; late arrivals share the leader result. */
    static BuildResult runDeduped(String buildKey, String path, Supplier<BuildResult> work) {
        CompletableFuture<BuildResult> mine = new CompletableFuture<>();
        CompletableFuture<BuildResult> existing = BUILDS.putIfAbsent(buildKey, mine);
        if (existing != null) {
            try {
                BuildResult result = existing.get(BUILD_WAIT_SECONDS, TimeUnit.SECONDS);
                return result == null ? BuildResult.unavailable() : result;
            } catch (Exception e) {
                return BuildResult.unavailable();
            }
        }
        try {
            BuildResult result;
            try {
                result = work.get();
            } catch (Throwable t) {
                t.printStackTrace();
                result = BuildResult.error(HttpResponseStatus.INTERNAL_SERVER_ERROR, path);
            }
            mine.complete(result);
            return result;
        } finally {
            BUILDS.remove(buildKey, mine);
            if (!mine.isDone()) mine.complete(null);
        }
    }

    private static BuildResult build(String path, Map<String, String> q, JsonObject body, List<Long> arrivalsStationIds) {
        GameThreadGate.Ticket ticket = GameThreadGate.acquire();
        if (ticket == null) return BuildResult.error(HttpResponseStatus.SERVICE_UNAVAILABLE, "Game thread busy");
        PreparedResponse prepared = ApiSupport.callOnGameThreadRaw(
                () -> prepare(path, q, body, arrivalsStationIds), ticket::release);
        if (prepared == null) return BuildResult.unavailable();
        if (prepared.status != HttpResponseStatus.OK)
            return BuildResult.error(prepared.status, prepared.info);
        byte[] bytes = renderPayload(prepared);
        // 25 MiB limit
        if (bytes.length > SyncServer.MAX_RESPONSE_BYTES)
            return BuildResult.error(HttpResponseStatus.SERVICE_UNAVAILABLE, tooLargeInfo(SyncServer.MAX_RESPONSE_BYTES));
        return BuildResult.success(finalizePayload(prepared.path, prepared.cacheKey, bytes, prepared.cacheable));
    }

    private static Payload finalizePayload(String path, String cacheKey, byte[] data, boolean cacheable) {
        byte[] envelope = HttpUtil.envelopeBytes(HttpResponseStatus.OK, path, data);
        byte[] gzip = HttpUtil.gzipOrNull(envelope);
        if (cacheable) ResponseCache.put(path, cacheKey, data, envelope, gzip);
        return new Payload(data, envelope, gzip);
    }

    private static String tooLargeInfo(int maxBytes) {
        return "Response too large (limit " + (maxBytes / (1024 * 1024)) + " MiB)";
    }

    private static void sendCached(HttpExchange ex, String path, ResponseCache.Cached cached) throws IOException {
        sendPayload(ex, path, cached.body, cached.gzip);
    }

    private static void sendBuildResult(HttpExchange ex, String path, BuildResult result) throws IOException {
        if (result.data == null) {
            HttpUtil.sendBytes(ex, HttpResponseStatus.fromCode(result.code), "application/json; charset=utf-8", result.error);
            return;
        }
        sendPayload(ex, path, result.envelope, result.gzipEnvelope);
    }

    private static void sendPayload(HttpExchange ex, String path, byte[] envelope, byte[] gzip) throws IOException {
        String cacheControl = cacheControl(path, HttpResponseStatus.OK.code);

        HttpUtil.sendEnvelopeBytes(ex, HttpResponseStatus.OK, envelope, cacheControl, gzip);
    }

    private static void sendError(HttpExchange ex, HttpResponseStatus status, String info) throws IOException {
        HttpUtil.sendJson(ex, status, HttpUtil.envelope(status, info, null));
    }

    private static void sendEnvelope(HttpExchange ex, String path, JsonObject envelope) throws IOException {
        int code = envelope.has("code") ? envelope.get("code").getAsInt() : HttpResponseStatus.OK.code;
        ApiSupport.sendEnvelope(ex, envelope, cacheControl(path, code));
    }

    private static String cacheControl(String path, int code) {
        return code == HttpResponseStatus.OK.code && "vehicles".equals(path) ? VEHICLES_BROWSER_CACHE : null;
    }

    private static byte[] serialize(JsonElement data) {
        return data == null
                ? "null".getBytes(StandardCharsets.UTF_8)
                : data.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JsonElement dataOf(JsonObject envelope) {
        JsonElement code = envelope == null ? null : envelope.get("code");
        return code != null && code.isJsonPrimitive() && code.getAsInt() == HttpResponseStatus.OK.code
                ? envelope.get("data") : null;
    }

    private static JsonElement buildData(String path, Map<String, String> q, JsonObject body,
                                         List<Long> arrivalsStationIds) {
        switch (path) {
            case "arrivals": {
                List<Long> stationIds = arrivalsStationIds == null
                        ? ApiSupport.readHexIds(body, "stationIdsHex") : arrivalsStationIds;
                int maxCountPerPlatform = ApiSupport.getInt(body, "maxCountPerPlatform",
                        ApiSupport.getInt(q, "maxCountPerPlatform", 5));
                Level level = ApiSupport.resolveLevel(q.get("dimension"));
                MapDataContext context = MapDataContext.create(level);
                JsonObject data = new JsonObject();
                data.add("arrivals", ScheduleUtil.buildArrivals(context, stationIds, maxCountPerPlatform));
                return data;
            }
            case "departures": {
                Level level = ApiSupport.resolveLevel(q.get("dimension"));
                return DeparturesBuilder.build(MapDataContext.create(level));
            }
            case "clients": {
                Level level = ApiSupport.resolveLevel(q.get("dimension"));
                return ClientsBuilder.build(MapDataContext.create(level));
            }
            case "directions": {
                // No path finding: empty connections with zeroed timings
                JsonObject data = new JsonObject();
                data.add("connections", new JsonArray());
                data.addProperty("totalRefreshGraphTime", 0);
                data.addProperty("totalRefreshArrivalsTime", 0);
                data.addProperty("totalPathFindingTime", 0);
                data.addProperty("longestRefreshGraphTime", 0);
                data.addProperty("longestRefreshArrivalsTime", 0);
                data.addProperty("longestPathFindingTime", 0);
                return data;
            }
            case "vehicles": {
                IVehicleInfoProvider provider = VehicleInfoProviderRegistry.INSTANCE.getProvider();
                JsonArray vehiclesArray = new JsonArray();
                if (provider != null) {
                    List<VehicleEntry> vehicles = provider.getAllVehicles();
                    if (vehicles != null) {
                        for (VehicleEntry vehicle : vehicles) {
                            if (vehicle == null || vehicle.id == null || vehicle.id.isEmpty()) {
                                continue;
                            }
                            JsonObject vehicleObject = new JsonObject();
                            vehicleObject.addProperty("id", vehicle.id);
                            vehicleObject.addProperty("name", vehicle.name);
                            vehicleObject.addProperty("color", vehicle.color);
                            vehicleObject.addProperty("transportMode", vehicle.transportMode);
                            vehiclesArray.add(vehicleObject);
                        }
                    }
                }
                JsonObject data = new JsonObject();
                data.add("vehicles", vehiclesArray);
                return data;
            }
            case "recent-updates": {
                int limit = ApiSupport.getInt(body, "limit", ApiSupport.getInt(q, "limit", 100));
                Level level = ApiSupport.resolveLevel(q.get("dimension"));
                RecentUpdatesStore.refreshOnRequest(level);
                return RecentUpdatesStore.get(level, limit);
            }
            default:
                throw new ApiSupport.ApiException(HttpResponseStatus.NOT_FOUND, path);
        }
    }

    private static String normalize(String endpoint) {
        return endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }

    private static JsonObject parseBody(HttpExchange ex) throws IOException {
        if (ApiSupport.isGet(ex.getRequestMethod())) {
            return new JsonObject();
        }
        return HttpUtil.readJsonBody(ex);
    }

    private static void methodNotAllowed(HttpExchange ex, String endpoint) throws IOException {
        HttpUtil.sendJson(ex, HttpResponseStatus.METHOD_NOT_ALLOWED,
                HttpUtil.envelope(HttpResponseStatus.METHOD_NOT_ALLOWED, endpoint, null));
    }

    static final class Payload {
        final byte[] data;
        final byte[] envelope;
        final byte[] gzip;

        private Payload(byte[] data, byte[] envelope, byte[] gzip) {
            this.data = data;
            this.envelope = envelope;
            this.gzip = gzip;
        }
    }

    // data/envelope null carries an already-serialized error envelope
    static final class BuildResult {
        final int code;
        private final byte[] data;
        private final byte[] envelope;
        private final byte[] gzipEnvelope;
        private final byte[] error;

        private BuildResult(int code, byte[] data, byte[] envelope, byte[] gzipEnvelope, byte[] error) {
            this.code = code;
            this.data = data;
            this.envelope = envelope;
            this.gzipEnvelope = gzipEnvelope;
            this.error = error;
        }

        static BuildResult success(Payload payload) {
            return new BuildResult(HttpResponseStatus.OK.code, payload.data, payload.envelope, payload.gzip, null);
        }

        static BuildResult error(HttpResponseStatus status, String info) {
            return new BuildResult(status.code, null, null, null,
                    HttpUtil.envelope(status, info, null).toString().getBytes(StandardCharsets.UTF_8));
        }

        private static BuildResult unavailable() {
            return error(HttpResponseStatus.SERVICE_UNAVAILABLE, "Game thread unavailable");
        }
    }
}
