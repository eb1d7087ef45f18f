/*
 * Forwards map-data requests from the local web layer to the multiplayer server and blocks until a
 * chunked reply arrives. tryProxy decides per endpoint whether to forward, and rewrites the
 * dimension query to the server's index using a cached remote dimension list. request sends
 * through the Sender and waits on a per-request future. receive gathers response packets by
 * request id, and a background thread decodes and parses them and completes that future. A state
 * snapshot is refreshed on the game thread about once a second, and a generation counter is bumped
 * by reset, so replies and dimension lists from an earlier connection are not reused.
 */
package top.telrivik.mtrmsm.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import mtr.RegistryClient;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import top.telrivik.mtrmsm.MTRModernSystemMap;
import top.telrivik.mtrmsm.api.ResponseCache;
import top.telrivik.mtrmsm.http.HttpResponseStatus;
import top.telrivik.mtrmsm.http.HttpUtil;
import top.telrivik.mtrmsm.sync.RemoteDataBridge;
import top.telrivik.mtrmsm.sync.SyncPacketIds;
import top.telrivik.mtrmsm.sync.SyncPayload;
import top.telrivik.mtrmsm.sync.SyncServer;

/**
 * init installs one instance as the bridge handler, so its maps are shared between the calling
 * threads, the network receiver and the parser thread.
 */
public final class ClientSync implements RemoteDataBridge.Handler {

    /**
     * Idle limit between chunks for ordinary requests; each received chunk restarts it.
     */
    private static final long REQUEST_TIMEOUT_MILLIS = 5000L;
    /**
     * Absolute cap on an ordinary request, however often chunks keep arriving.
     */
    private static final long MAX_REQUEST_MILLIS = 60000L;
    /**
     * Before the first chunk the idle limit is the larger of this and the idle timeout, so 15 s
     * instead of 5 s.
     */
    private static final long FIRST_CHUNK_TIMEOUT_MILLIS = 15000L;
    private static final long DIMENSIONS_REQUEST_TIMEOUT_MILLIS = 2000L;
    private static final long DIMENSIONS_MAX_MILLIS = 10000L;
    /**
     * ensureDimensions blocks its caller only this long; a slower probe keeps running and fills
     * the cache for later calls.
     */
    private static final long DIMENSIONS_FAST_WAIT_MILLIS = 500L;
    /**
     * A cached list older than this is treated as missing and fetched again.
     */
    private static final long DIMENSION_MAX_AGE_MILLIS = 60000L;
    /**
     * Failed dimension fetches back off 5 s, 10 s, 20 s, then stay at 30 s until a fetch succeeds
     * or reset runs.
     */
    private static final long DIMENSION_RETRY_MIN_MILLIS = 5000L;
    private static final long DIMENSION_RETRY_MAX_MILLIS = 30000L;
    private static final long STATE_PUBLISH_INTERVAL_MILLIS = 1000L;
    /**
     * Full-size chunks times 1600, the same chunk count that receive accepts at most.
     */
    private static final int MAX_RESPONSE_BYTES = 1600 * SyncServer.CHUNK_SIZE;

    /**
     * A chunk for an id that is no longer here is dropped, so whichever of completion, failure,
     * timeout or reset removes the entry first ends the request.
     */
    private final Map<Long, PendingRequest> pending = new ConcurrentHashMap<>();
    /**
     * Partly received responses, keyed by request id; removed once complete, failed or abandoned.
     */
    private final Map<Long, ChunkAssembler> incoming = new ConcurrentHashMap<>();
    /**
     * Ids start at 1, so the -1 sentinel in the packet receive never names a real request.
     */
    private final AtomicLong requestCounter = new AtomicLong();
    private final Sender sender;

    /**
     * List order is the server's numbering, which becomes the index sent as the dimension query.
     */
    private volatile List<String> dimensions;
    private volatile long dimensionsFetchedAt;
    private volatile long dimensionsUnavailableUntil;
    private volatile long dimensionRetryMillis = DIMENSION_RETRY_MIN_MILLIS;
    /**
     * Bumped by reset; tryProxy and fetchDimensions compare it with a value captured earlier to
     * ignore results that span a reconnect.
     */
    private volatile int generation;
    /**
     * Written only from the game thread by publishState and read from any thread; until the first
     * capture it is NONE, so nothing is forwarded.
     */
    private volatile ClientState clientState = ClientState.NONE;
    /**
     * Guarded by this; non-null while a fetch runs, so concurrent callers share one probe.
     */
    private CompletableFuture<List<String>> dimensionsProbe;

    // Background daemon workers for parsing responses and probing the remote dimension list.
    private static final ExecutorService PARSER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mtrmsm-sync-parse");
        thread.setDaemon(true);
        return thread;
    });
    private static final ExecutorService DIMENSIONS_PROBE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mtrmsm-sync-dims");
        thread.setDaemon(true);
        return thread;
    });

    /** Snapshot of Minecraft world/connection state, captured on the main thread. */
    private static final class ClientState {
        /**
         * All flags false, so every check treats the client as not connected to a remote server.
         */
        private static final ClientState NONE = new ClientState(false, false, false, "");

        private final boolean hasLevel;
        private final boolean hasConnection;
        private final boolean singleplayer;
        private final String dimension;

        private ClientState(boolean hasLevel, boolean hasConnection, boolean singleplayer, String dimension) {
            this.hasLevel = hasLevel;
            this.hasConnection = hasConnection;
            this.singleplayer = singleplayer;
            this.dimension = dimension;
        }
    }

    /**
     * request waits on the future it passes in, so a sender that neither sends nor completes it
     * exceptionally leaves the caller waiting until its timeouts.
     */
    ClientSync(Sender sender) {
        this.sender = sender;
    }

    static ClientSync create() {
        return new ClientSync(ClientSync::sendOnGameThread);
    }

    /**
     * Hands the packet write to the game thread's task queue, so the calling thread returns at
     * once and goes on to wait on the future.
     */
    private static void sendOnGameThread(long requestId, String endpoint, String queryJson, String bodyJson, CompletableFuture<JsonObject> future) {
        Minecraft.m_91087_().execute(() -> send(requestId, endpoint, queryJson, bodyJson, future));
    }

    public static void init() {
        ClientSync sync = create();
        RemoteDataBridge.setHandler(sync);
        RegistryClient.registerNetworkReceiver(SyncPacketIds.RESPONSE, sync::receive);
        // Each join starts a new generation, so cached dimensions and in-flight requests from the
        // previous server are dropped before new state is published.
        RegistryClient.registerPlayerJoinEvent(player -> {
            sync.reset();
            sync.publishState();
        });
        sync.publishState();
        STATE_PUBLISHER.scheduleWithFixedDelay(sync::publishState, STATE_PUBLISH_INTERVAL_MILLIS,
                STATE_PUBLISH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    private static final ScheduledExecutorService STATE_PUBLISHER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mtrmsm-client-state");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Failures to queue the capture are swallowed because an exception thrown from a
     * scheduleWithFixedDelay task would cancel every later run.
     */
    private void publishState() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) {
            return;
        }
        try {
            minecraft.execute(() -> clientState = captureState(minecraft));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The dimension text is empty when there is no level, matching NONE.
     */
    private static ClientState captureState(Minecraft minecraft) {
        Level level = minecraft.f_91073_;
        return new ClientState(
                level != null,
                minecraft.m_91403_() != null,
                minecraft.m_91091_(),
                level == null ? "" : level.m_46472_().m_135782_().toString());
    }

    @FunctionalInterface
    interface Sender {
        void send(long requestId, String endpoint, String queryJson, String bodyJson, CompletableFuture<JsonObject> future);
    }

    @Override
    public JsonObject tryProxy(String endpoint, Map<String, String> query, JsonObject body) {
        ClientState state = clientState;
        if (!state.hasLevel || !state.hasConnection || state.singleplayer) {
            return null;
        }
        if ("vehicles".equals(endpoint)) {
            return null;
        }
        if ("directions".equals(endpoint)) {
            return null;
        }
        ResourceLocation currentDimension = new ResourceLocation(state.dimension);
        String requestedDimension = query.get("dimension");
        List<String> remoteDimensions = ensureDimensions();
        // Without a remote list, departures, recent-updates and any dimension other than the
        // current one get a 503 envelope because local data cannot stand in; the current dimension
        // is served locally.
        if (remoteDimensions == null) {
            if ("departures".equals(endpoint) || "recent-updates".equals(endpoint)
                    || localDimension(requestedDimension, state.dimension, null) == null) {
                return unavailable();
            }
            return null;
        }
        // With remote list [minecraft:overworld, minecraft:the_nether], requested "the_nether"
        // resolves to 1 and is sent as "1"; "nether_x" resolves to -1 and the query stays as
        // given.
        int requestedIndex = resolveIndex(remoteDimensions, requestedDimension);
        if (requestedIndex >= 0) {
            query.put("dimension", String.valueOf(requestedIndex));
        } else if (requestedDimension == null) {
            query.put("dimension", "0");
        }
        // Captured before blocking so a reconnect during the request can be detected afterwards.
        int generationAtStart = generation;
        JsonObject response = request(endpoint, query, body);
        boolean serviceUnavailable = response.has("code")
                && response.get("code").getAsInt() == HttpResponseStatus.SERVICE_UNAVAILABLE.code;
        // Fall back to local data only when the server reports the current dimension unavailable
        // and neither the connection generation nor the player's dimension changed meanwhile.
        if (serviceUnavailable && generationAtStart == generation
                && !"departures".equals(endpoint) && !"recent-updates".equals(endpoint)
                && isRemoteCurrentDimension(remoteDimensionName(remoteDimensions, requestedIndex), currentDimension)) {
            // State is re-read because the player may have changed dimension while the request was
            // blocked; local data is used only if they are still in the same one.
            ClientState after = clientState;
            if (after.hasLevel && after.dimension.equals(currentDimension.toString())) {
                return null;
            }
            return unavailable();
        }
        return response;
    }

    @Override
    public boolean prepareLocalFallback(String endpoint, Map<String, String> query) {
        ClientState state = clientState;
        if (!state.hasLevel || !state.hasConnection || state.singleplayer) {
            return true;
        }
        if ("vehicles".equals(endpoint) || "directions".equals(endpoint)) {
            return true;
        }
        if ("departures".equals(endpoint) || "recent-updates".equals(endpoint)) {
            return false;
        }
        // ensureDimensions may give null, in which case localDimension compares the requested
        // value with the current dimension directly.
        String local = localDimension(query.get("dimension"), state.dimension, ensureDimensions());
        if (local == null) {
            return false;
        }
        query.put("dimension", local);
        return true;
    }

    /**
     * Maps a requested dimension to the local index when it is the player's current dimension.
     *
     * @param remoteDimensions {@code null} if the remote list is not known; the requested value is then
     *                         compared with the current dimension directly.
     * @return {@code "0"} when the requested dimension is the local one; {@code null} otherwise.
     */
    static String localDimension(String requested, String currentDimension, List<String> remoteDimensions) {
        ResourceLocation current = new ResourceLocation(currentDimension);
        if (remoteDimensions == null) {
            return isCurrentDimension(requested, current) ? "0" : null;
        }
        // With list [minecraft:overworld, minecraft:the_nether] and current overworld, "1"
        // resolves to the_nether and gives null, while "overworld" or an empty value gives "0".
        int index = resolveIndex(remoteDimensions, requested);
        return isRemoteCurrentDimension(remoteDimensionName(remoteDimensions, index), current) ? "0" : null;
    }

    @Override
    public boolean isDegraded() {
        ClientState state = clientState;
        return isDegraded(state.hasLevel, state.hasConnection, state.singleplayer, dimensions != null);
    }

    /** Connected to a remote server whose dimension list is not known. */
    static boolean isDegraded(boolean hasLevel, boolean hasConnection, boolean singleplayer, boolean hasDimensions) {
        return hasLevel && hasConnection && !singleplayer && !hasDimensions;
    }

    @Override
    public String cacheDimensionToken() {
        return isDegraded() ? clientState.dimension + "|degraded" : clientState.dimension;
    }

    /** @return {@code null} if the list is not known or is stale. */
    @Override
    public List<String> dimensionNames() {
        // Returns a copy, so callers cannot alter the cached list.
        List<String> current = dimensions;
        if (current != null && System.currentTimeMillis() - dimensionsFetchedAt < DIMENSION_MAX_AGE_MILLIS) {
            return new ArrayList<>(current);
        }
        return null;
    }

    /**
     * A fresh cache is returned at once; inside the back-off window null is returned without
     * probing; otherwise the caller starts or joins a probe.
     */
    private List<String> ensureDimensions() {
        long now = System.currentTimeMillis();
        List<String> current = dimensions;
        if (current != null && now - dimensionsFetchedAt < DIMENSION_MAX_AGE_MILLIS) {
            return current;
        }
        if (now < dimensionsUnavailableUntil) {
            return null;
        }
        CompletableFuture<List<String>> probe = startDimensionsProbe();
        if (probe == null) {
            return null;
        }
        try {
            // A timeout falls into the generic catch and gives null while the probe keeps running;
            // a failed probe also completes with null.
            return probe.get(DIMENSIONS_FAST_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Single-flight: every caller during a fetch gets the same future, and only the first
     * schedules work on the probe thread.
     */
    private CompletableFuture<List<String>> startDimensionsProbe() {
        CompletableFuture<List<String>> probe;
        int generationAtStart;
        synchronized (this) {
            if (dimensionsProbe != null) {
                return dimensionsProbe;
            }
            dimensionsProbe = new CompletableFuture<>();
            probe = dimensionsProbe;
            generationAtStart = generation;
        }
        DIMENSIONS_PROBE.execute(() -> {
            List<String> fetched = null;
            try {
                fetched = fetchDimensions(generationAtStart);
            } finally {
                // The field is cleared before completion, so a caller woken by the result that
                // calls again starts a new probe instead of reusing this finished one.
                synchronized (this) {
                    if (dimensionsProbe == probe) {
                        dimensionsProbe = null;
                    }
                }
                probe.complete(fetched);
            }
        });
        return probe;
    }

    private List<String> fetchDimensions(int generationAtStart) {
        // A first-chunk limit of 0 makes the idle limit max(2000, 0), so the reply must start
        // within 2 s of sending.
        JsonObject response = request("dimensions", new HashMap<>(), new JsonObject(),
                DIMENSIONS_REQUEST_TIMEOUT_MILLIS, DIMENSIONS_MAX_MILLIS, 0L);
        List<String> fetched = readDimensions(response);
        if (fetched == null) {
            // Back-off advances only within the same generation, so a failure spanning a reconnect
            // does not delay the new server's first retry.
            if (generationAtStart == generation) {
                dimensionsUnavailableUntil = System.currentTimeMillis() + dimensionRetryMillis;
                dimensionRetryMillis = nextRetryMillis(dimensionRetryMillis);
            }
            return null;
        }
        // A list fetched before a reset belongs to the old server and is discarded.
        if (generationAtStart != generation) {
            return null;
        }
        dimensionRetryMillis = DIMENSION_RETRY_MIN_MILLIS;
        dimensionsUnavailableUntil = 0L;
        dimensionsFetchedAt = System.currentTimeMillis();
        dimensions = fetched;
        return fetched;
    }

    private static List<String> readDimensions(JsonObject response) {
        // Accepts only an OK code with data.dimensions as a JSON array; anything else counts as a
        // failed fetch.
        if (!isSuccessful(response)) {
            return null;
        }
        JsonElement data = response.get("data");
        if (data == null || !data.isJsonObject()) {
            return null;
        }
        JsonElement dimensions = data.getAsJsonObject().get("dimensions");
        if (dimensions == null || !dimensions.isJsonArray()) {
            return null;
        }
        JsonArray array = dimensions.getAsJsonArray();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            names.add(array.get(i).getAsString());
        }
        return names;
    }

    private JsonObject request(String endpoint, Map<String, String> query, JsonObject body) {
        return request(endpoint, query, body, REQUEST_TIMEOUT_MILLIS, MAX_REQUEST_MILLIS, FIRST_CHUNK_TIMEOUT_MILLIS);
    }

    /**
     * The deadline is the earlier of last activity plus the idle limit and start plus the total
     * cap. With 5 s idle, 15 s first chunk and 60 s total, a chunk at 20 s moves the deadline to
     * 25 s, but it never passes 60 s.
     */
    JsonObject request(String endpoint, Map<String, String> query, JsonObject body, long idleTimeoutMillis, long maxTotalMillis, long firstChunkTimeoutMillis) {
        long requestId = requestCounter.incrementAndGet();
        PendingRequest pendingRequest = new PendingRequest();
        pending.put(requestId, pendingRequest);

        String queryJson = MTRModernSystemMap.GSON.toJson(query);
        String bodyJson = body == null ? "{}" : body.toString();
        long startedAt = System.currentTimeMillis();
        try {
            // A sender that completes the future exceptionally surfaces as an ExecutionException
            // and yields the unavailable envelope.
            sender.send(requestId, endpoint, queryJson, bodyJson, pendingRequest.future);
            while (true) {
                long now = System.currentTimeMillis();
                long idleTimeout = pendingRequest.receivedChunk ? idleTimeoutMillis
                        : Math.max(idleTimeoutMillis, firstChunkTimeoutMillis);
                long waitMillis = Math.min(pendingRequest.lastActivityMillis + idleTimeout, startedAt + maxTotalMillis) - now;
                if (waitMillis <= 0) {
                    return unavailable();
                }
                try {
                    JsonObject response = pendingRequest.future.get(waitMillis, TimeUnit.MILLISECONDS);
                    // reset completes futures with null, which also becomes the unavailable
                    // envelope.
                    return response == null ? unavailable() : response;
                } catch (TimeoutException ignored) {
                    // Re-check the adaptive idle limit and the absolute request limit.
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return unavailable();
        } catch (Exception e) {
            return unavailable();
        } finally {
            // Removing both entries here makes receive drop any chunk that arrives after a
            // timeout.
            pending.remove(requestId);
            incoming.remove(requestId);
        }
    }

    /**
     * Packet layout is the request id followed by the endpoint, query JSON and body JSON, written
     * in that order.
     */
    private static void send(long requestId, String endpoint, String queryJson, String bodyJson, CompletableFuture<JsonObject> future) {
        try {
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            buffer.writeLong(requestId);
            buffer.m_130070_(endpoint);
            buffer.m_130070_(queryJson);
            buffer.m_130070_(bodyJson);
            RegistryClient.sendToServer(SyncPacketIds.REQUEST, buffer);
        } catch (Throwable t) {
            t.printStackTrace();
            future.completeExceptionally(t);
        }
    }

    private void receive(FriendlyByteBuf packet) {
        // If reading the id itself fails, no request can be named, so nothing is failed.
        long requestId = -1;
        try {
            requestId = packet.readLong();
            receive(requestId, packet.m_130242_(), packet.m_130242_(), packet.m_130052_());
        } catch (Throwable t) {
            t.printStackTrace();
            if (requestId >= 0) {
                fail(requestId, "Invalid map data response");
            }
        }
    }

    void receive(long requestId, int index, int total, byte[] chunk) {
        // At most 1600 chunks of at most 16384 bytes each.
        if (total <= 0 || total > 1600 || index < 0 || index >= total
                || chunk.length > SyncServer.CHUNK_SIZE) {
            fail(requestId, "Invalid map data response");
            return;
        }
        PendingRequest pendingRequest = pending.get(requestId);
        // The request already finished, timed out or was reset; any leftover assembler is cleared
        // as well.
        if (pendingRequest == null) {
            incoming.remove(requestId);
            return;
        }
        // The first chunk fixes the total; a later chunk that claims a different total fails the
        // request.
        ChunkAssembler response = incoming.computeIfAbsent(requestId, key -> new ChunkAssembler(total, MAX_RESPONSE_BYTES));
        if (response.total() != total) {
            fail(requestId, "Invalid map data response");
            return;
        }
        // Refreshing activity moves the waiting thread's idle deadline forward on its next loop.
        pendingRequest.lastActivityMillis = System.currentTimeMillis();
        pendingRequest.receivedChunk = true;
        response.add(index, chunk);
        if (!response.isComplete()) {
            return;
        }
        incoming.remove(requestId);
        byte[] data = response.assemble();
        if (data == null) {
            fail(requestId, "Map data response is too large");
            return;
        }
        // Only the thread that removes the entry completes it; if fail or reset took it meanwhile,
        // nothing is parsed.
        PendingRequest completed = pending.remove(requestId);
        if (completed == null) {
            return;
        }
        // Decoding and parsing run on the parser thread rather than the thread delivering packets.
        PARSER.execute(() -> parse(completed.future, data));
    }

    private static void parse(CompletableFuture<JsonObject> future, byte[] data) {
        // Starts as a 503 envelope, so a decode error, parse error or non-object JSON still
        // completes the future.
        JsonObject response = HttpUtil.envelope(HttpResponseStatus.SERVICE_UNAVAILABLE, "Invalid map data response", null);
        try {
            byte[] envelope = SyncPayload.decode(data, MAX_RESPONSE_BYTES + 1024);
            JsonElement element = new JsonParser().parse(new String(envelope, StandardCharsets.UTF_8));
            if (element != null && element.isJsonObject()) {
                response = element.getAsJsonObject();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        future.complete(response);
    }

    private void fail(long requestId, String message) {
        incoming.remove(requestId);
        PendingRequest pendingRequest = pending.remove(requestId);
        if (pendingRequest != null) {
            pendingRequest.future.complete(HttpUtil.envelope(HttpResponseStatus.SERVICE_UNAVAILABLE, message, null));
        }
    }

    /**
     * Completing pending futures with null makes each waiting request return the unavailable
     * envelope at once. A running dimension probe is not cancelled, but its result is dropped
     * through the generation check.
     */
    void reset() {
        ResponseCache.clear();
        generation++;
        dimensions = null;
        dimensionsFetchedAt = 0L;
        dimensionsUnavailableUntil = 0L;
        dimensionRetryMillis = DIMENSION_RETRY_MIN_MILLIS;
        incoming.clear();
        for (PendingRequest pendingRequest : pending.values()) {
            pendingRequest.future.complete(null);
        }
        pending.clear();
    }

    int pendingCount() {
        return pending.size();
    }

    int incomingCount() {
        return incoming.size();
    }

    private static JsonObject unavailable() {
        return HttpUtil.envelope(HttpResponseStatus.SERVICE_UNAVAILABLE, "Server did not provide map data", null);
    }

    private static boolean isSuccessful(JsonObject response) {
        return response != null && response.has("code") && response.get("code").getAsInt() == HttpResponseStatus.OK.code;
    }

    private static boolean isCurrentDimension(String requested, ResourceLocation current) {
        // Blank, "0", the full id or the path all count as current, ignoring case; with current
        // minecraft:overworld, "OVERWORLD" and "0" match.
        if (requested == null || requested.trim().isEmpty()) {
            return true;
        }
        String text = requested.trim();
        return "0".equals(text) || text.equalsIgnoreCase(current.toString()) || text.equalsIgnoreCase(current.m_135815_());
    }

    /** Name of the dimension a query arrives as after {@code resolveIndex}, in the form the remote list holds. */
    static String remoteDimensionName(List<String> dimensions, int requestedIndex) {
        return requestedIndex >= 0 && requestedIndex < dimensions.size() ? dimensions.get(requestedIndex) : null;
    }

    /**
     * Whether the remote dimension name denotes the local dimension, by full id or by path.
     * A {@code null} name never matches.
     */
    static boolean isRemoteCurrentDimension(String remoteDimension, ResourceLocation current) {
        if (remoteDimension == null) {
            return false;
        }
        return remoteDimension.equalsIgnoreCase(current.toString())
                || remoteDimension.equalsIgnoreCase(current.m_135815_());
    }

    /**
     * @return the matching index, {@code -1} for an unknown dimension, and {@code 0} for an empty value.
     */
    static int resolveIndex(List<String> dimensions, String value) {
        // Numbers win over names: "1" gives 1 and "5" in a two-entry list gives -1. A name matches
        // in full or after its first colon, so "THE_NETHER" matches minecraft:the_nether; a name
        // without a colon is compared whole.
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        String text = value.trim();
        try {
            int index = Integer.parseInt(text);
            return index >= 0 && index < dimensions.size() ? index : -1;
        } catch (NumberFormatException ignored) {
        }
        for (int i = 0; i < dimensions.size(); i++) {
            String name = dimensions.get(i);
            if (text.equalsIgnoreCase(name) || text.equalsIgnoreCase(name.substring(name.indexOf(':') + 1))) {
                return i;
            }
        }
        return -1;
    }

    static long nextRetryMillis(long current) {
        // Doubles the wait, capped: 5000 becomes 10000, then 20000, then 30000 and stays there.
        return Math.min(current * 2, DIMENSION_RETRY_MAX_MILLIS);
    }

    /**
     * Fields are volatile because the receiving thread writes them while the requesting thread
     * reads them; lastActivityMillis starts at creation, so the wait for the first chunk counts
     * from then.
     */
    private static final class PendingRequest {
        private final CompletableFuture<JsonObject> future = new CompletableFuture<>();
        private volatile long lastActivityMillis = System.currentTimeMillis();
        private volatile boolean receivedChunk;
    }
}
