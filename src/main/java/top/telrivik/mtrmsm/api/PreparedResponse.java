/*
 * Holds one API result between preparation and rendering: an error status with info, fresh JSON
 * data or a map snapshot, or bytes already in the response cache. MapApi fills it through prepare
 * or prepareSync, and renderPrepared or renderSyncPayload later turns it into envelope bytes.
 */
package top.telrivik.mtrmsm.api;

import com.google.gson.JsonElement;

import top.telrivik.mtrmsm.data.MapSnapshot;
import top.telrivik.mtrmsm.http.HttpResponseStatus;

/** Built API response, or an error, without the rendered payload. */
public final class PreparedResponse {
    final String path;
    final String cacheKey;
    final HttpResponseStatus status;
    final String info;
    final JsonElement data;
    final MapSnapshot snapshot;
    /**
     * When set, rendering uses these bytes before snapshot or data, and a non-null cachedEnvelope
     * with OK status is sent as is.
     */
    final byte[] cachedData;
    final byte[] cachedEnvelope;
    final byte[] cachedGzip;
    final boolean cacheable;

    private PreparedResponse(String path, String cacheKey, HttpResponseStatus status, String info,
                             JsonElement data, MapSnapshot snapshot, byte[] cachedData, byte[] cachedEnvelope, byte[] cachedGzip, boolean cacheable) {
        this.path = path;
        this.cacheKey = cacheKey;
        this.status = status;
        this.info = info;
        this.data = data;
        this.snapshot = snapshot;
        this.cachedData = cachedData;
        this.cachedEnvelope = cachedEnvelope;
        this.cachedGzip = cachedGzip;
        this.cacheable = cacheable;
    }

    static PreparedResponse ok(String path, String cacheKey, JsonElement data, MapSnapshot snapshot, boolean cacheable) {
        return new PreparedResponse(path, cacheKey, HttpResponseStatus.OK, null, data, snapshot, null, null, null, cacheable);
    }

    /**
     * Carries only data bytes, so rendering wraps them in a new envelope; cacheable is false so
     * that step does not store them again.
     */
    static PreparedResponse cached(String path, String cacheKey, byte[] data) {
        return new PreparedResponse(path, cacheKey, HttpResponseStatus.OK, null, null, null, data, null, null, false);
    }

    static PreparedResponse cached(String path, String cacheKey, ResponseCache.Cached cached) {
        return new PreparedResponse(path, cacheKey, HttpResponseStatus.OK, null, null, null,
                cached.data, cached.body, cached.gzip, false);
    }

    /**
     * No cacheKey; info becomes the message of the error envelope.
     */
    static PreparedResponse error(String path, HttpResponseStatus status, String info) {
        return new PreparedResponse(path, null, status, info, null, null, null, null, null, false);
    }
}
