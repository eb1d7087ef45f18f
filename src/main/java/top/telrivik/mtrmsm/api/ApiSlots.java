/*
 * Caps concurrent API work at four permits. tryAcquire waits up to two seconds and returns false
 * on timeout or interrupt, restoring the interrupt flag. Call release only after a true result,
 * because a Semaphore does not check ownership.
 */
package top.telrivik.mtrmsm.api;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

final class ApiSlots {
    private static final int SLOTS = 4;
    private static final long ACQUIRE_TIMEOUT_MILLIS = 2000L;
    private static final Semaphore SEMAPHORE = new Semaphore(SLOTS);

    private ApiSlots() {
    }

    static boolean tryAcquire() {
        try {
            return SEMAPHORE.tryAcquire(ACQUIRE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    static void release() {
        SEMAPHORE.release();
    }
}
