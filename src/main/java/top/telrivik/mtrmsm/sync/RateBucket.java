package top.telrivik.mtrmsm.sync;

// A token bucket that refills continuously; lastSeen tracks when the player last
// issued a request so idle buckets can be pruned.
final class RateBucket {
	private final int burstCapacity;
	private final long refillMillis;
	private double tokens;
	private long lastRefillMillis;
	private long lastSeenMillis;

	RateBucket(long nowMillis, int burstCapacity, long refillMillis) {
		this.burstCapacity = burstCapacity;
		this.refillMillis = refillMillis;
		tokens = burstCapacity;
		lastRefillMillis = nowMillis;
		lastSeenMillis = nowMillis;
	}

	synchronized boolean tryAcquire(long nowMillis) {
		lastSeenMillis = nowMillis;
		// Refill is fractional, one token per refillMillis elapsed, capped at burstCapacity. With
		// refillMillis 100, an idle gap of 250 ms adds 2.5 tokens.
		tokens = Math.min(burstCapacity, tokens + (double) (nowMillis - lastRefillMillis) / refillMillis);
		lastRefillMillis = nowMillis;
		if (tokens < 1) {
			return false;
		}
		tokens--;
		return true;
	}

	synchronized boolean idleSince(long nowMillis, long idleMillis) {
		// Idle only when the gap strictly exceeds idleMillis.
		return nowMillis - lastSeenMillis > idleMillis;
	}
}
