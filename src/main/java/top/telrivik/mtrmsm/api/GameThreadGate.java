/*
 * Limits concurrent holders to three. acquire waits up to ten seconds and returns a Ticket, or
 * null on timeout or interrupt; the holder calls release on the Ticket when done. reset swaps in a
 * fresh semaphore. Tickets issued earlier still release into the semaphore they came from, so they
 * cannot inflate the new count, and new callers get all three permits at once.
 */
package top.telrivik.mtrmsm.api;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GameThreadGate {
    private static final int SLOTS = 3;
    private static final long ACQUIRE_TIMEOUT_MILLIS = 10000L;
    private static volatile Semaphore semaphore = new Semaphore(SLOTS);

    private GameThreadGate() {
    }

    public static Ticket acquire() {
        return acquire(ACQUIRE_TIMEOUT_MILLIS);
    }

    static Ticket acquire(final long timeoutMillis) {
        Semaphore current = semaphore;
        try {
            return current.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS) ? new Ticket(current) : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public static void reset() {
        semaphore = new Semaphore(SLOTS);
    }

    public static final class Ticket {
        private final Semaphore owner;
        private final AtomicBoolean released = new AtomicBoolean();

        private Ticket(final Semaphore owner) {
            this.owner = owner;
        }

        // Releases the permit at most once, back to the semaphore it came from
        public void release() {
            // compareAndSet lets only the first of any number of calls, even concurrent ones,
            // return the permit.
            if (released.compareAndSet(false, true)) {
                owner.release();
            }
        }
    }
}
