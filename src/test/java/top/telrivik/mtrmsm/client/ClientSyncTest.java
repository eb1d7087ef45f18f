/*
 * Checks ClientSync, which sends map requests from the client to a server and rebuilds answers
 * from numbered chunks passed to receive. A fake sender hands each request id to an Answer that
 * feeds chunks back into the same sync, so request returns whatever the chunks assemble to.
 * Malformed chunks, mismatched totals, timeouts and reset are turned into 503 results. The tests
 * also cover ChunkAssembler and the static helpers that pick dimensions, decide on local fallback
 * and space out retries.
 */
package top.telrivik.mtrmsm.client;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

import top.telrivik.mtrmsm.http.HttpResponseStatus;
import top.telrivik.mtrmsm.http.HttpUtil;
import top.telrivik.mtrmsm.sync.SyncPayload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientSyncTest {
    /**
     * Index 0 is the overworld and index 1 is the nether, for the dimension helpers.
     */
    private static final List<String> DIMENSIONS = List.of("minecraft:overworld", "minecraft:the_nether");
    /**
     * Set by answering, so request and the Answer lambdas act on the same instance.
     */
    private ClientSync sync;

    /** A sync whose sender answers through receive, with the chunks the given answer makes. */
    private ClientSync answering(Answer answer) {
        sync = new ClientSync((requestId, endpoint, query, body, future) -> answer.send(requestId));
        return sync;
    }

    private JsonObject request() {
        return sync.request("stations-and-routes", new HashMap<>(), new JsonObject(), 1000, 3000, 0);
    }

    @Test
    void chunksAreReassembledInIndexOrderWhateverOrderTheyArriveIn() {
        // A full OK envelope framed by SyncPayload, which the answer then cuts into three parts,
        // with the last part taking any remainder.
        byte[] framed = SyncPayload.encode(HttpUtil.envelopeBytes(HttpResponseStatus.OK, "x", "\"payload\"".getBytes(StandardCharsets.UTF_8)));
        // Chunks arrive as 2, 0, 0 again, then 1; the repeated chunk 0 must not spoil the result.
        answering(requestId -> {
            int third = framed.length / 3;
            sync.receive(requestId, 2, 3, Arrays.copyOfRange(framed, 2 * third, framed.length));
            sync.receive(requestId, 0, 3, Arrays.copyOfRange(framed, 0, third));
            sync.receive(requestId, 0, 3, Arrays.copyOfRange(framed, 0, third));
            sync.receive(requestId, 1, 3, Arrays.copyOfRange(framed, third, 2 * third));
        });
        assertEquals("payload", request().get("data").getAsString());
        // Zero pending requests and zero incoming buffers mean a completed answer is cleared from
        // both.
        assertEquals(0, sync.pendingCount());
        assertEquals(0, sync.incomingCount());
    }

    @Test
    void malformedChunksFailTheRequest() {
        // Each case is index, total and byte size: a total of 0, a total of 1601, index 1 of a
        // total of 1, and a 16385-byte chunk. Each must fail the request.
        for (int[] chunk : new int[][]{{0, 0, 1}, {0, 1601, 1}, {1, 1, 1}, {0, 1, 16385}}) {
            answering(requestId -> sync.receive(requestId, chunk[0], chunk[1], new byte[chunk[2]]));
            assertEquals("Service Unavailable - Invalid map data response", request().get("text").getAsString(), Arrays.toString(chunk));
        }
        // Two chunks of one request that claim totals of 3 and 2 also fail it.
        answering(requestId -> {
            sync.receive(requestId, 0, 3, new byte[1]);
            sync.receive(requestId, 1, 2, new byte[1]);
        });
        assertEquals("Service Unavailable - Invalid map data response", request().get("text").getAsString(), "totals differ");
    }

    @Test
    void chunkAssemblerCountsEachIndexOnceAndRefusesOversizedResponses() {
        // Built for 2 chunks and, judging by the outcomes, at most 4 bytes in all.
        ChunkAssembler assembler = new ChunkAssembler(2, 4);
        assembler.add(1, new byte[]{3, 4});
        // A second chunk at index 1 replaces the first, so {3} is kept and one index is still
        // missing.
        assembler.add(1, new byte[]{3});
        assertFalse(assembler.isComplete());
        assembler.add(0, new byte[]{1, 2});
        assertTrue(assembler.isComplete());
        // Assembled in index order: {1, 2} then {3}.
        assertArrayEquals(new byte[]{1, 2, 3}, assembler.assemble());
        // Replacing index 1 with three bytes makes 5 bytes in all, over 4, so assemble gives null.
        assembler.add(1, new byte[]{3, 4, 5});
        assertNull(assembler.assemble());
    }

    @Test
    void requestsTimeOutAndResetWakesWaitersWithUnavailable() throws Exception {
        // The sender answers nothing, so the request ends as 503 and is removed from pending.
        answering(requestId -> {
        });
        assertEquals(503, sync.request("clients", new HashMap<>(), null, 100, 300, 0).get("code").getAsInt());
        assertEquals(0, sync.pendingCount());
        Future<JsonObject> waiting = Executors.newSingleThreadExecutor().submit(() -> sync.request("clients", new HashMap<>(), null, 10_000, 10_000, 0));
        // Waits until the second request is registered, so reset has a waiter to wake.
        while (sync.pendingCount() == 0) {
            Thread.sleep(10);
        }
        sync.reset();
        assertEquals("Service Unavailable - Server did not provide map data", waiting.get().get("text").getAsString());
    }

    @Test
    void remoteDimensionsResolveByIndexIdOrPath() {
        // Resolution by index, id or path mirrors the server side: blank gives 0, paths and ids
        // match without case, and index 2 or an unknown name gives -1.
        assertEquals(0, ClientSync.resolveIndex(DIMENSIONS, " "));
        assertEquals(1, ClientSync.resolveIndex(DIMENSIONS, "THE_NETHER"));
        assertEquals(1, ClientSync.resolveIndex(DIMENSIONS, "minecraft:the_nether"));
        assertEquals(-1, ClientSync.resolveIndex(DIMENSIONS, "2"));
        assertEquals(-1, ClientSync.resolveIndex(DIMENSIONS, "end"));
        // Index -1 has no name.
        assertNull(ClientSync.remoteDimensionName(DIMENSIONS, -1));
    }

    @Test
    void onlyThePlayersCurrentDimensionFallsBackToLocalData() {
        // With no remote list, only the player's own dimension, or no dimension at all, maps to
        // local "0"; another dimension gets null.
        assertEquals("0", ClientSync.localDimension(null, "minecraft:overworld", null));
        assertEquals("0", ClientSync.localDimension("overworld", "minecraft:overworld", null));
        assertNull(ClientSync.localDimension("the_nether", "minecraft:overworld", null));
        // With a remote list, remote index 1 is the nether the player is in, so it maps to local
        // "0", and index 0 does not.
        assertEquals("0", ClientSync.localDimension("1", "minecraft:the_nether", DIMENSIONS));
        assertNull(ClientSync.localDimension("0", "minecraft:the_nether", DIMENSIONS));
        assertFalse(ClientSync.isRemoteCurrentDimension(null, new ResourceLocation("minecraft:overworld")));
        // The two isDegraded cases differ only in the third flag, which turns a degraded state
        // into a normal one.
        assertTrue(ClientSync.isDegraded(true, true, false, false));
        assertFalse(ClientSync.isDegraded(true, true, true, false));
    }

    @Test
    void dimensionRetriesBackOffUpTo30Seconds() {
        // The delay doubles, 5 s to 10 s, and 20 s would become 40 s but is capped at 30 s.
        assertEquals(10_000, ClientSync.nextRetryMillis(5_000));
        assertEquals(30_000, ClientSync.nextRetryMillis(20_000));
    }

    @FunctionalInterface
    private interface Answer {
        void send(long requestId);
    }
}
