/*
 * Checks ResponseCache, a static per-endpoint store of response bytes. The checks cover how key()
 * folds requests with the same answer into one key, how long each endpoint's entries live, the
 * 256-entry limit per endpoint and the 25 MiB size limit per entry. Unknown endpoints store
 * nothing.
 */
package top.telrivik.mtrmsm.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ResponseCacheTest {
    /**
     * The cache is static, so entries left by one test would otherwise be seen by the next.
     */
    @AfterEach
    void clear() {
        ResponseCache.clear();
    }

    private static JsonObject body(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    void keysNormaliseWhatDoesNotChangeTheAnswer() {
        // Station id order and duplicates do not change the key, and dimension "0" and a limit of
        // 5 match leaving them out.
        assertEquals(ResponseCache.key("arrivals", Map.of(), body("{\"stationIdsHex\":[\"3\",\"1\"]}")),
                ResponseCache.key("arrivals", Map.of("dimension", "0"), body("{\"stationIdsHex\":[\"1\",\"3\",\"1\"],\"maxCountPerPlatform\":5}")));
        // Different per-platform limits give different answers, so the keys differ.
        assertNotEquals(ResponseCache.key("arrivals", Map.of(), body("{\"stationIdsHex\":[\"1\"],\"maxCountPerPlatform\":2}")),
                ResponseCache.key("arrivals", Map.of(), body("{\"stationIdsHex\":[\"1\"],\"maxCountPerPlatform\":3}")));
        // Query and body are read alike, and a limit of 500 is capped to the same key as 200.
        assertEquals(ResponseCache.key("recent-updates", Map.of("limit", "500"), new JsonObject()),
                ResponseCache.key("recent-updates", Map.of(), body("{\"limit\":200}")));
        // Dimension names are trimmed and compared without case.
        assertEquals(ResponseCache.key("clients", Map.of("dimension", " The_Nether"), new JsonObject()),
                ResponseCache.key("clients", Map.of("dimension", "the_nether"), new JsonObject()));
        // For vehicles, dimension "1" and no dimension give the same key.
        assertEquals(ResponseCache.key("vehicles", Map.of("dimension", "1"), new JsonObject()), ResponseCache.key("vehicles", Map.of(), new JsonObject()));
    }

    @Test
    void entriesLiveForTheirEndpointsTimeAndUnknownEndpointsAreNeverCached() throws Exception {
        // With three arrays, getCached exposes the second as body and the third as gzip.
        ResponseCache.put("arrivals", "k", new byte[]{1}, new byte[]{2}, new byte[]{3});
        ResponseCache.put("stations-and-routes", "k", new byte[]{4});
        ResponseCache.put("no-such-endpoint", "k", new byte[]{5});
        ResponseCache.Cached cached = ResponseCache.getCached("arrivals", "k");
        assertArrayEquals(new byte[]{2}, cached.body);
        assertArrayEquals(new byte[]{3}, cached.gzip);
        assertNull(ResponseCache.get("no-such-endpoint", "k"));
        // 3.1 s passes the 3 s life of arrivals entries but not the 30 s life of
        // stations-and-routes entries.
        Thread.sleep(3100);
        assertNull(ResponseCache.get("arrivals", "k"), "live data lives 3 s");
        assertNotNull(ResponseCache.get("stations-and-routes", "k"), "stations and routes live 30 s");
    }

    @Test
    void anEndpointHoldsAtMost256EntriesDroppingTheOldest() {
        // Puts 257 entries, k0 to k256, so only the oldest one, k0, is dropped.
        for (int i = 0; i <= 256; i++) {
            ResponseCache.put("clients", "k" + i, new byte[]{1});
        }
        assertNull(ResponseCache.get("clients", "k0"));
        assertNotNull(ResponseCache.get("clients", "k1"));
        assertNotNull(ResponseCache.get("clients", "k256"));
    }

    @Test
    void anEntryOver25MiBIsNotCached() {
        // One byte over 25 MiB is refused, while exactly 25 MiB is kept.
        ResponseCache.put("clients", "big", new byte[25 * 1024 * 1024 + 1]);
        assertNull(ResponseCache.get("clients", "big"));
        ResponseCache.put("clients", "limit", new byte[25 * 1024 * 1024]);
        assertNotNull(ResponseCache.get("clients", "limit"));
    }
}
