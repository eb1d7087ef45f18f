/*
 * Holds serialized API responses in memory, one insertion-ordered map per endpoint name, so
 * repeated queries can be answered without rebuilding the body. Callers build a key with key(),
 * try get or getCached, and on a miss store the result with put, whose lifetime comes from
 * ttlMillis. Each per-endpoint map is guarded by its own monitor, while PUT_LOCK makes writers and
 * clear run one at a time. TOTAL_BYTES is shared by all maps and tracks the summed entry sizes.
 * Expired entries are dropped lazily, on lookup or during a put.
 */
package top.telrivik.mtrmsm.api;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import top.telrivik.mtrmsm.data.RecentUpdatesStore;
import top.telrivik.mtrmsm.data.ScheduleUtil;
import top.telrivik.mtrmsm.sync.RemoteDataBridge;

/**
 * Tiny per-endpoint response cache.
 *
 * <p>Entries are keyed by the normalized query and each endpoint has its own TTL. The cache
 * limits the number of entries per endpoint, the size of a single entry and the total size
 * of all cached entries.
 */
public final class ResponseCache {

    /**
     * When an endpoint reaches this count, put removes entries from the front of its
     * LinkedHashMap, which holds the earliest-inserted keys.
     */
    private static final int MAX_ENTRIES_PER_ENDPOINT = 256;
    /**
     * 25 MiB is 26,214,400 bytes. Only the data array is checked against it; body and gzip are
     * counted only toward the total cap.
     */
    private static final long MAX_ENTRY_BYTES = 25L * 1024L * 1024L;
    /**
     * 64 MiB is 67,108,864 bytes, counted over data, body and gzip of every entry in all
     * endpoints.
     */
    private static final long MAX_TOTAL_BYTES = 64L * 1024L * 1024L;

    /** TTLs in milliseconds. */
    private static final long STATIONS_AND_ROUTES_TTL_MILLIS = 30 * 1000L;
    private static final long DIRECTIONS_TTL_MILLIS = 30 * 1000L;
    private static final long LIVE_DATA_TTL_MILLIS = 3 * 1000L;
    private static final long VEHICLES_TTL_MILLIS = 500 * 1000L;
    private static final long LEGACY_STATIC_TTL_MILLIS = 60 * 1000L;

    /**
     * Maps each endpoint name to its entries; a map is created on the first put for that endpoint.
     */
    private static final Map<String, CacheMap> CACHE = new ConcurrentHashMap<>();
    /**
     * Raised after each insert and lowered through release whenever an entry leaves a map, so it
     * stays equal to the sum of sizeBytes.
     */
    private static final AtomicLong TOTAL_BYTES = new AtomicLong();
    private static final Object PUT_LOCK = new Object();
    private static final Map<String, Long> OVERSIZE_LOG_MILLIS = new ConcurrentHashMap<>();

    private ResponseCache() {
    }

    /** Returns the cached body for the endpoint+key, or {@code null} when absent/expired. */
    public static byte[] get(String endpoint, String key) {
        Entry entry = getEntry(endpoint, key);
        return entry == null ? null : entry.data;
    }

    /**
     * Returns the cached body plus any already-serialized representations, or {@code null}
     * when absent/expired.
     */
    public static Cached getCached(String endpoint, String key) {
        Entry entry = getEntry(endpoint, key);
        // The arrays are the entry's own references, so changing them changes what later hits
        // return.
        return entry == null ? null : new Cached(entry.data, entry.body, entry.gzip);
    }

    public static final class Cached {
        public final byte[] data;
        public final byte[] body;
        public final byte[] gzip;

        private Cached(byte[] data, byte[] body, byte[] gzip) {
            this.data = data;
            this.body = body;
            this.gzip = gzip;
        }
    }

    private static Entry getEntry(String endpoint, String key) {
        CacheMap cache = CACHE.get(endpoint);
        if (cache == null) {
            return null;
        }
        synchronized (cache) {
            Entry entry = cache.entries.get(key);
            if (entry == null) {
                return null;
            }
            // An entry expires at exactly its expiresAt millisecond. Removing it here also gives
            // its bytes back to TOTAL_BYTES.
            if (entry.expiresAt <= System.currentTimeMillis()) {
                remove(cache, key);
                return null;
            }
            return entry;
        }
    }

    /** Caches a serialized body for the endpoint+key under the endpoint's TTL. */
    public static void put(String endpoint, String key, byte[] data) {
        put(endpoint, key, data, null, null);
    }

    /**
     * Caches a serialized body and optional precompressed representations. Entries larger than
     * the per-entry limit are not cached; the rejection is logged at most once a minute per endpoint.
     */
    public static void put(String endpoint, String key, byte[] data, byte[] body, byte[] gzip) {
        long ttl = ttlMillis(endpoint);
        // Endpoints without a TTL get 0 from ttlMillis, so their responses are never stored.
        if (ttl <= 0 || data == null) {
            return;
        }
        if (data.length > MAX_ENTRY_BYTES) {
            logOversize(endpoint, data.length);
            return;
        }
        // The expiry is fixed before any lock is taken, so time spent waiting for PUT_LOCK
        // shortens the entry's life.
        Entry entry = new Entry(data, body, gzip, System.currentTimeMillis() + ttl);
        long sizeBytes = entry.sizeBytes();
        synchronized (PUT_LOCK) {
            CacheMap cache = CACHE.computeIfAbsent(endpoint, ignored -> new CacheMap());
            synchronized (cache) {
                purgeExpired(cache, System.currentTimeMillis());
                // Removing any old value first releases its bytes and makes the re-inserted key go
                // to the back of the insertion order.
                remove(cache, key);
                // Stops at 255 entries, so the map holds at most 256 after the insert.
                while (cache.entries.size() >= MAX_ENTRIES_PER_ENDPOINT) {
                    String oldestKey = cache.entries.keySet().iterator().next();
                    remove(cache, oldestKey);
                }
            }
            // evictOldest takes the entry with the earliest expiry across all endpoints. For
            // example, with 60 MiB cached and a 10 MiB entry, eviction continues until at most 54
            // MiB remain or nothing is left.
            while (TOTAL_BYTES.get() + sizeBytes > MAX_TOTAL_BYTES && evictOldest()) {
                // Stay under the cap without holding this endpoint lock while scanning all caches.
            }
            // An entry whose combined arrays exceed 64 MiB cannot fit even in an empty cache. It
            // is dropped, and any old value for the key is already gone.
            if (TOTAL_BYTES.get() + sizeBytes > MAX_TOTAL_BYTES) {
                return;
            }
            synchronized (cache) {
                cache.entries.put(key, entry);
            }
            TOTAL_BYTES.addAndGet(sizeBytes);
        }
    }

    public static void clear() {
        // Each entry is released before the maps are emptied, which keeps TOTAL_BYTES in step. The
        // oversize log throttle also starts over.
        synchronized (PUT_LOCK) {
            for (CacheMap cache : CACHE.values()) {
                synchronized (cache) {
                    for (Entry entry : cache.entries.values()) {
                        release(entry);
                    }
                    cache.entries.clear();
                }
            }
            CACHE.clear();
            OVERSIZE_LOG_MILLIS.clear();
        }
    }

    /** Builds the normalized cache key for an endpoint's parsed query + JSON body. */
    public static String key(String endpoint, Map<String, String> query, JsonObject body) {
        return key(endpoint, query, body, null);
    }

    /**
     * Builds the normalized cache key and appends the dimension token of the remote data bridge,
     * so entries for different worlds do not share a key.
     */
    static String key(String endpoint, Map<String, String> query, JsonObject body, List<Long> arrivalsStationIds) {
        return keyFor(endpoint, query, body, arrivalsStationIds) + "|" + RemoteDataBridge.cacheDimensionToken();
    }

    private static String keyFor(String endpoint, Map<String, String> query, JsonObject body, List<Long> arrivalsStationIds) {
        switch (endpoint) {
            case "vehicles":
                // The query does not take part in the key.
                return "";
            case "recent-updates":
                // The limit comes from the JSON body, then the query, then 100. It is normalized
                // so requests that resolve to the same effective limit share one key.
                int limit = RecentUpdatesStore.effectiveLimit(ApiSupport.getInt(body, "limit", ApiSupport.getInt(query, "limit", 100)));
                return dimensionKey(query) + "|" + limit;
            case "arrivals":
                List<Long> ids = arrivalsStationIds == null ? ApiSupport.readHexIds(body, "stationIdsHex") : arrivalsStationIds;
                // Sorts the given list in place so ID order does not matter. Both [3, 1] and [1,
                // 3] yield a key such as "0|[1, 3]|5".
                Collections.sort(ids);
                int maxCount = ScheduleUtil.effectiveLimit(ApiSupport.getInt(body, "maxCountPerPlatform", ApiSupport.getInt(query, "maxCountPerPlatform", 5)));
                return dimensionKey(query) + "|" + ids + "|" + maxCount;
            case "legacy-arrivals":
                return LegacyApi.parseLong(query.get("stationId")) + "|" + LegacyApi.parseWorldIndex(query.get("worldIndex"));
            case "legacy-data":
            case "legacy-info":
            case "legacy-delays":
                // The query does not take part in the key.
                return "";
            default:
                return dimensionKey(query);
        }
    }

    private static String dimensionKey(Map<String, String> query) {
        String dimension = query.get("dimension");
        // A missing or blank dimension becomes "0"; " Overworld " becomes "overworld".
        return dimension == null || dimension.trim().isEmpty() ? "0" : dimension.trim().toLowerCase(Locale.ROOT);
    }

    private static void purgeExpired(CacheMap cache, long now) {
        Iterator<Map.Entry<String, Entry>> iterator = cache.entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Entry> entry = iterator.next();
            if (entry.getValue().expiresAt <= now) {
                // Removing through the iterator lets entries be dropped while the map is being
                // walked.
                iterator.remove();
                release(entry.getValue());
            }
        }
    }

    private static void remove(CacheMap cache, String key) {
        Entry entry = cache.entries.remove(key);
        if (entry != null) {
            release(entry);
        }
    }

    private static void release(Entry entry) {
        subtractBytes(entry.sizeBytes());
    }

    /**
     * Each endpoint map is locked only while it is scanned. Ties keep the first entry found
     * because the comparison is strict. If a reader removed the chosen entry in between, remove
     * does nothing, and the caller's loop checks the total again.
     */
    private static boolean evictOldest() {
        CacheMap oldestCache = null;
        String oldestKey = null;
        long oldestExpiry = Long.MAX_VALUE;
        for (CacheMap cache : CACHE.values()) {
            synchronized (cache) {
                for (Map.Entry<String, Entry> entry : cache.entries.entrySet()) {
                    if (entry.getValue().expiresAt < oldestExpiry) {
                        oldestExpiry = entry.getValue().expiresAt;
                        oldestCache = cache;
                        oldestKey = entry.getKey();
                    }
                }
            }
        }
        if (oldestCache == null) {
            return false;
        }
        synchronized (oldestCache) {
            remove(oldestCache, oldestKey);
        }
        return true;
    }

    private static void subtractBytes(long sizeBytes) {
        // Clamped at zero so TOTAL_BYTES never goes negative.
        TOTAL_BYTES.updateAndGet(current -> Math.max(0L, current - sizeBytes));
    }

    private static void logOversize(String endpoint, long sizeBytes) {
        long now = System.currentTimeMillis();
        Long last = OVERSIZE_LOG_MILLIS.get(endpoint);
        // Prints at most one message per endpoint every 60 seconds; rejections in between are
        // silent.
        if (last == null || now - last > 60_000L) {
            OVERSIZE_LOG_MILLIS.put(endpoint, now);
            System.err.println("[mtrmsm] not caching " + endpoint + ": " + sizeBytes + " bytes (limit " + MAX_ENTRY_BYTES + ")");
        }
    }

    private static long ttlMillis(String endpoint) {
        switch (endpoint) {
            case "stations-and-routes":
                return STATIONS_AND_ROUTES_TTL_MILLIS;
            case "directions":
                return DIRECTIONS_TTL_MILLIS;
            case "vehicles":
                return VEHICLES_TTL_MILLIS;
            case "arrivals":
            case "departures":
            case "clients":
            case "recent-updates":
            case "legacy-arrivals":
            case "legacy-info":
            case "legacy-delays":
                return LIVE_DATA_TTL_MILLIS;
            case "legacy-data":
                return LEGACY_STATIC_TTL_MILLIS;
            default:
                return 0L;
        }
    }

    private static final class CacheMap {
        /**
         * Insertion order is what the per-endpoint count limit evicts by. It is read and changed
         * only while holding this CacheMap's monitor.
         */
        private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    }

    private static final class Entry {
        private final byte[] data;
        private final byte[] body;
        private final byte[] gzip;
        private final long expiresAt;

        private Entry(byte[] data, byte[] body, byte[] gzip, long expiresAt) {
            this.data = data;
            this.body = body;
            this.gzip = gzip;
            this.expiresAt = expiresAt;
        }

        private long sizeBytes() {
            // Adds the lengths of data, body and gzip, treating a null array as 0. This is the
            // amount that is added to and later subtracted from TOTAL_BYTES.
            return data.length + (body == null ? 0 : body.length) + (gzip == null ? 0 : gzip.length);
        }
    }
}
