/*
 * Covers three parts of handing API work to the game thread. The first is MapApi.runDeduped, where
 * callers with the same key wait for one running build and share its result. The second is
 * GameThreadGate, a static pool of three tickets that reset restores. The third is the rule for
 * whether arrivals, departures and clients answers may be cached. The gate is static, so its test
 * resets it before and after use to keep ticket counts from leaking between tests.
 */
package top.telrivik.mtrmsm.api;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import top.telrivik.mtrmsm.http.HttpResponseStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** How API work reaches the game thread: shared builds, the ticket gate and what may be cached. */
class GameThreadWorkTest {
    @Test
    void concurrentBuildsOfOneKeyShareTheLeadersResult() throws Exception {
        // The leader signals once its build has started, then blocks until release opens, so the
        // follower arrives while the leader's build for "key" is still running.
        CountDownLatch leaderStarted = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger builds = new AtomicInteger();
        // A distinct object, so assertSame can prove both callers got this exact result.
        MapApi.BuildResult result = MapApi.BuildResult.error(HttpResponseStatus.NOT_FOUND, "x");
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<MapApi.BuildResult> leader = pool.submit(() -> MapApi.runDeduped("key", "clients", () -> {
            builds.incrementAndGet();
            leaderStarted.countDown();
            await(release);
            return result;
        }));
        leaderStarted.await();
        Future<MapApi.BuildResult> follower = pool.submit(() -> MapApi.runDeduped("key", "clients", () -> {
            builds.incrementAndGet();
            return null;
        }));
        // Gives the follower time to join the running build. If the leader finished first, the
        // follower would start a build of its own, builds would reach 2 and it would get null.
        Thread.sleep(200);
        release.countDown();
        assertSame(result, leader.get());
        assertSame(result, follower.get());
        // A count of 1 shows the follower's supplier never ran.
        assertEquals(1, builds.get());
        pool.shutdown();
        // Once the earlier build is done, the same key runs a new build, and an exception thrown
        // inside it comes back as a result with code 500.
        assertEquals(500, MapApi.runDeduped("key", "clients", () -> {
            throw new IllegalStateException("boom");
        }).code);
    }

    /**
     * Rethrows an interrupt as an unchecked exception, so the build lambda can wait on a latch.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void threeTicketsAtOnceEachReleasedOnceAndResetStartsAFreshGate() {
        // Starts from a full gate of three tickets whatever earlier tests took.
        GameThreadGate.reset();
        GameThreadGate.Ticket first = GameThreadGate.acquire(10);
        assertNotNull(GameThreadGate.acquire(10));
        assertNotNull(GameThreadGate.acquire(10));
        // A fourth acquire waits its 10 ms timeout and gets null.
        assertNull(GameThreadGate.acquire(10));
        first.release();
        // Releasing the same ticket twice frees only one slot, so one acquire succeeds and the
        // next fails.
        first.release();
        assertNotNull(GameThreadGate.acquire(10));
        assertNull(GameThreadGate.acquire(10), "a second release of one ticket gives nothing back");
        // Reset gives back all three tickets, and the final reset leaves the gate full for other
        // tests.
        GameThreadGate.reset();
        assertNotNull(GameThreadGate.acquire(10));
        assertNotNull(GameThreadGate.acquire(10));
        assertNotNull(GameThreadGate.acquire(10));
        GameThreadGate.reset();
    }

    @Test
    void liveScheduleAnswersAreCachedOnlyWhileTheTrackerRunsAndDegradedMarkersDropPlusData() {
        // Arrivals and departures are cacheable only when the flag is true, while clients answers
        // are cacheable either way.
        assertFalse(MapApi.cacheable("arrivals", false));
        assertFalse(MapApi.cacheable("departures", false));
        assertTrue(MapApi.cacheable("departures", true));
        assertTrue(MapApi.cacheable("clients", false));
        // The markers include departures for false and leave it out for true.
        assertTrue(MapApi.markersFor(false).contains("departures"));
        assertFalse(MapApi.markersFor(true).contains("departures"));
    }
}
