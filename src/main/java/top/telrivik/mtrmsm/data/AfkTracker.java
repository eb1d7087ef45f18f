/*
 * Decides whether a player counts as away by keeping, per player UUID, the last coordinates, look
 * vector and dimension seen and the time any of them last changed. tick is meant to run over every
 * online player to refresh those snapshots, while isAfk reads the same static map and reports true
 * once a minute has passed without change. Both paths create a snapshot the first time they see a
 * player and both trigger the occasional prune, so callers need no setup.
 */
package top.telrivik.mtrmsm.data;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class AfkTracker {
	/**
	 * Idle span before isAfk returns true; the test is inclusive, so a player who last moved at
	 * t=0 is away from t=60000 ms on.
	 */
	private static final long AFK_MILLIS = 60_000L;
	private static final long PRUNE_INTERVAL_MILLIS = 60_000L;
	private static final double MOVEMENT_THRESHOLD = 0.01D;
	private static final Map<UUID, State> STATES = new HashMap<>();
	/**
	 * Starts at zero, so the first call to pruneIfNeeded always passes the interval check.
	 */
	private static long lastPruneMillis;

	private AfkTracker() {
	}

	public static void tick(MinecraftServer server) {
		if (server == null) {
			return;
		}

		final long now = System.currentTimeMillis();
		for (final ServerPlayer player : server.m_6846_().m_11314_()) {
			final State state = STATES.computeIfAbsent(player.m_20148_(), uuid -> new State(player, now));
			state.update(player, now);
		}
		pruneIfNeeded(now);
	}

	public static boolean isAfk(Player player) {
		final long now = System.currentTimeMillis();
		final State state = STATES.computeIfAbsent(player.m_20148_(), uuid -> new State(player, now));
		pruneIfNeeded(now);
		return now - state.lastMoveMillis >= AFK_MILLIS;
	}

	private static void pruneIfNeeded(long now) {
		if (now - lastPruneMillis < PRUNE_INTERVAL_MILLIS) {
			return;
		}
		lastPruneMillis = now;
		// With fewer than 64 tracked players nothing is removed, but the timer has already been
		// reset so the next check waits another minute.
		if (STATES.size() < 64) {
			return;
		}

		final Iterator<Map.Entry<UUID, State>> iterator = STATES.entrySet().iterator();
		while (iterator.hasNext()) {
			final State state = iterator.next().getValue();
			// Entries whose lastSeenMillis is more than ten idle spans old (600000 ms) are
			// dropped.
			if (now - state.lastSeenMillis > AFK_MILLIS * 10L) {
				iterator.remove();
			}
		}
	}

	private static final class State {
		private WeakReference<Player> owner;
		private double x;
		private double y;
		private double z;
		private double lookX;
		private double lookY;
		private double lookZ;
		private String dimension;
		private long lastMoveMillis;
		private long lastSeenMillis;

		private State(Player player, long now) {
			this.owner = new WeakReference<>(player);
			this.x = player.m_20185_();
			this.y = player.m_20186_();
			this.z = player.m_20189_();
			final Vec3 look = player.m_20154_();
			this.lookX = look.f_82479_;
			this.lookY = look.f_82480_;
			this.lookZ = look.f_82481_;
			this.dimension = player.m_20193_().m_46472_().m_135782_().toString();
			this.lastMoveMillis = now;
			this.lastSeenMillis = now;
		}

		private void update(Player player, long now) {
			// A different Player object for the same UUID, or a cleared weak reference, counts as
			// activity and restarts the idle clock.
			if (owner.get() != player) {
				owner = new WeakReference<>(player);
				lastMoveMillis = now;
			}

			final double newX = player.m_20185_();
			final double newY = player.m_20186_();
			final double newZ = player.m_20189_();
			final Vec3 look = player.m_20154_();
			final double newLookX = look.f_82479_;
			final double newLookY = look.f_82480_;
			final double newLookZ = look.f_82481_;
			final String newDimension = player.m_20193_().m_46472_().m_135782_().toString();

			// Each component is compared with the previous snapshot rather than the position at
			// the last move, so a drift of 0.005 per call never registers even though it adds up.
			if (Math.abs(newX - x) > MOVEMENT_THRESHOLD
					|| Math.abs(newY - y) > MOVEMENT_THRESHOLD
					|| Math.abs(newZ - z) > MOVEMENT_THRESHOLD
					|| Math.abs(newLookX - lookX) > MOVEMENT_THRESHOLD
					|| Math.abs(newLookY - lookY) > MOVEMENT_THRESHOLD
					|| Math.abs(newLookZ - lookZ) > MOVEMENT_THRESHOLD
					|| !newDimension.equals(dimension)) {
				lastMoveMillis = now;
			}

			x = newX;
			y = newY;
			z = newZ;
			lookX = newLookX;
			lookY = newLookY;
			lookZ = newLookZ;
			dimension = newDimension;
			lastSeenMillis = now;
		}
	}
}
