/*
 * Checks SyncPayload's framing and RateBucket's limits. A payload is one tag byte (0 plain, 1
 * gzip) followed by the body, and decode takes the largest body size it may return. The bucket
 * tests feed explicit millisecond times instead of a clock.
 */
package top.telrivik.mtrmsm.sync;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import top.telrivik.mtrmsm.http.HttpUtil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyncRulesTest {
    @Test
    void smallEnvelopesGoPlainLargeOnesGzippedAndBothDecode() throws IOException {
        byte[] small = "{\"code\":200}".getBytes(StandardCharsets.UTF_8);
        // A short envelope is sent plain, tagged 0, and decodes back to the same bytes.
        byte[] plain = SyncPayload.encode(small);
        assertEquals(0, plain[0]);
        assertArrayEquals(small, SyncPayload.decode(plain, small.length));
        byte[] large = "x".repeat(4096).getBytes(StandardCharsets.UTF_8);
        // 4,096 repeated bytes are gzipped, tagged 1.
        byte[] gzipped = SyncPayload.encode(large);
        assertEquals(1, gzipped[0]);
        assertArrayEquals(large, SyncPayload.decode(gzipped, large.length));
        byte[] precompressed = HttpUtil.gzipOrNull(large);
        // When precompressed gzip bytes are supplied, they follow the tag byte unchanged, and the
        // plain body passed alongside is not what gets sent.
        assertArrayEquals(precompressed, java.util.Arrays.copyOfRange(SyncPayload.encode(small, precompressed), 1, precompressed.length + 1));
    }

    @Test
    void decodingRefusesEmptyUnknownAndOversizedPayloads() {
        // An empty payload, an unknown tag (5), and a plain body of 3 bytes against a limit of 2
        // all throw.
        assertThrows(IOException.class, () -> SyncPayload.decode(new byte[0], 10));
        assertThrows(IOException.class, () -> SyncPayload.decode(new byte[]{5, 1}, 10));
        assertThrows(IOException.class, () -> SyncPayload.decode(new byte[]{0, 1, 2, 3}, 2));
        // A mebibyte of zeros shrinks to under 4,096 bytes. Decoding it with a limit one byte
        // below its inflated size must throw, so the limit applies to the inflated size, not to
        // the bytes received.
        byte[] bomb = SyncPayload.encode(new byte[1 << 20]);
        assertTrue(bomb.length < 4096);
        assertThrows(IOException.class, () -> SyncPayload.decode(bomb, (1 << 20) - 1));
    }

    @Test
    void aPlayerHasABurstThenOneRequestPerRefill() {
        // The assertions fit a start at 0 ms, a burst of 24 tokens and one token per 100 ms.
        RateBucket bucket = new RateBucket(0, 24, 100);
        for (int i = 0; i < 24; i++) {
            assertTrue(bucket.tryAcquire(0));
        }
        assertFalse(bucket.tryAcquire(0));
        // At 250 ms, 2.5 tokens have refilled, so two acquires pass and the third fails, because
        // half a token does not count.
        assertTrue(bucket.tryAcquire(250));
        assertTrue(bucket.tryAcquire(250));
        assertFalse(bucket.tryAcquire(250), "250 ms refill 2.5 tokens, not 3");
        // The last activity was at 250 ms. At 1,250 exactly 1,000 ms have passed, which is not yet
        // idle; one more millisecond is.
        assertFalse(bucket.idleSince(1250, 1000));
        assertTrue(bucket.idleSince(1251, 1000));
    }
}
