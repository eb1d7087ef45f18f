/*
 * Keeps, per Level, a snapshot of every station and route as built JSON and records add, update
 * and delete events whenever a rebuilt object differs from the stored one. markDirty collects
 * changed ids in a PendingChanges per Level. refreshOnRequest starts the first snapshot build or,
 * at most once every 3000 ms, applies those pending ids. Small changes are diffed at once, while
 * large ones queue ids that tick works through in batches of 64 stations and 64 routes per Level.
 * get reads the newest events from a log capped by both event count and total serialized size.
 */
package top.telrivik.mtrmsm.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import mtr.data.Route;
import mtr.data.Station;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import top.telrivik.mtrmsm.api.ApiSupport;

public final class RecentUpdatesStore {
	/**
	 * Upper bound for both the retained event log and the limit that get accepts.
	 */
	private static final int MAX_EVENTS = 200;
	/**
	 * Budget for the summed serialized length of logged events; the oldest events are dropped once
	 * it is exceeded.
	 */
	private static final long MAX_EVENT_CHARS = 2_097_152L;
	private static final long REFRESH_INTERVAL_MILLIS = 3000;
	/**
	 * Largest number of station ids, and separately of route ids, taken from their queues in one
	 * tick.
	 */
	private static final int INITIALIZE_BATCH = 64;
	private static final String ENTITY_STATION = "station";
	private static final String ENTITY_ROUTE = "route";
	private static final String ENTITY_PLATFORM = "platform";
	/**
	 * Both maps are weak on the Level, so a Level with no other references stops pinning its
	 * snapshot or pending changes.
	 */
	private static final Map<Level, Snapshot> SNAPSHOTS = new WeakHashMap<>();
	private static final Map<Level, PendingChanges> PENDING = new WeakHashMap<>();

	private RecentUpdatesStore() {
	}

	/**
	 * Because the checks compare the constants against entityType, a null or unrecognised
	 * entityType is not an error and falls through to a full refresh. Route changes alone leave
	 * ScheduleUtil's cached platform index in place; station, platform and unknown changes clear
	 * it.
	 */
	public static void markDirty(Level level, String entityType, long entityId) {
		if (level == null) {
			return;
		}
		final PendingChanges pending = PENDING.computeIfAbsent(level, key -> new PendingChanges());
		if (ENTITY_STATION.equals(entityType)) {
			ScheduleUtil.invalidatePlatformIndex();
			pending.stationIds.add(entityId);
		} else if (ENTITY_ROUTE.equals(entityType)) {
			pending.routeIds.add(entityId);
		} else if (ENTITY_PLATFORM.equals(entityType)) {
			ScheduleUtil.invalidatePlatformIndex();
			pending.platformIds.add(entityId);
		} else {
			ScheduleUtil.invalidatePlatformIndex();
			pending.fullRefresh = true;
		}
	}

	/**
	 * Returns without work, and keeps any pending changes, while the first build is still running
	 * or a batched refresh is in progress. Pending changes are applied on a later call once that
	 * work ends.
	 */
	public static void refreshOnRequest(Level level) {
		if (level == null || level.m_5776_()) {
			return;
		}
		final long now = System.currentTimeMillis();
		final Snapshot existing = SNAPSHOTS.get(level);
		if (existing == null) {
			beginInitialization(level, now);
			return;
		}
		if (!existing.initialized || existing.refreshing) {
			return;
		}
		final PendingChanges pending = PENDING.get(level);
		// With no pending entry nothing has been marked, so no diff runs even after the interval
		// has passed.
		if (pending != null && now - existing.lastRefreshMillis >= REFRESH_INTERVAL_MILLIS) {
			try {
				// A false result means no data cache was available, so the pending ids stay queued
				// for the next request.
				if (!refresh(existing, level, pending, now)) {
					return;
				}
			} catch (Throwable t) {
				// After a failure the pending sets are kept and widened to a full refresh, so the
				// next attempt rebuilds everything.
				pending.fullRefresh = true;
				t.printStackTrace();
				return;
			}
			// The two-argument remove drops the entry only if it still maps to this same
			// PendingChanges instance.
			PENDING.remove(level, pending);
		}
	}

	/**
	 * Advances at most one kind of batched work per Level on each call, either the first build or
	 * a queued refresh. Levels that have never been requested have no snapshot and are skipped.
	 */
	public static void tick(MinecraftServer server) {
		if (server == null) {
			return;
		}
		final long now = System.currentTimeMillis();
		for (Level level : server.m_129785_()) {
			final Snapshot snapshot = SNAPSHOTS.get(level);
			if (snapshot == null) {
				continue;
			}
			if (!snapshot.initialized) {
				advanceInitialization(level, snapshot, now);
			} else if (snapshot.refreshing) {
				advanceRefresh(level, snapshot, now);
			}
		}
	}

	/**
	 * Only queues the current station and route ids. The objects are built later by
	 * advanceInitialization, so the first build records no events.
	 */
	private static void beginInitialization(Level level, long now) {
		final MapDataContext context = MapDataContext.create(level);
		if (context.dataCache == null) {
			return;
		}
		final Snapshot snapshot = SNAPSHOTS.computeIfAbsent(level, key -> new Snapshot());
		snapshot.stations.clear();
		snapshot.routes.clear();
		snapshot.pendingStations.clear();
		snapshot.pendingRoutes.clear();
		for (Station station : context.stations) {
			snapshot.pendingStations.addLast(station.id);
		}
		for (Route route : context.routes) {
			snapshot.pendingRoutes.addLast(route.id);
		}
		snapshot.initialized = false;
		snapshot.lastRefreshMillis = now;
	}

	/**
	 * Objects are stored directly without diffOne, so nothing built during the first pass appears
	 * in the event log. An id whose station or route disappeared before its turn is dropped
	 * silently.
	 */
	private static void advanceInitialization(Level level, Snapshot snapshot, long now) {
		final MapDataContext context = MapDataContext.create(level);
		if (context.dataCache == null) {
			return;
		}
		final MapSnapshotBuilder builder = new MapSnapshotBuilder(context);
		for (int i = 0; i < INITIALIZE_BATCH && !snapshot.pendingStations.isEmpty(); i++) {
			final Station station = context.getStation(snapshot.pendingStations.removeFirst());
			if (station != null) {
				snapshot.stations.put(station.id, MapDtoBuilder.station(builder.station(station)));
			}
		}
		for (int i = 0; i < INITIALIZE_BATCH && !snapshot.pendingRoutes.isEmpty(); i++) {
			final Route route = context.getRoute(snapshot.pendingRoutes.removeFirst());
			if (route != null) {
				snapshot.routes.put(route.id, MapDtoBuilder.route(builder.route(route)));
			}
		}
		// The snapshot counts as initialized only after both queues are drained, which may take
		// several ticks. For example, 150 stations need three ticks at 64 per tick.
		if (snapshot.pendingStations.isEmpty() && snapshot.pendingRoutes.isEmpty()) {
			snapshot.initialized = true;
			snapshot.lastRefreshMillis = now;
		}
	}

	/**
	 * A queued id that no longer resolves passes null to diffOne, which logs a delete for any
	 * stored object under that id.
	 */
	private static void advanceRefresh(Level level, Snapshot snapshot, long now) {
		final MapDataContext context = MapDataContext.create(level);
		if (context.dataCache == null) {
			return;
		}
		final MapSnapshotBuilder builder = new MapSnapshotBuilder(context);
		for (int i = 0; i < INITIALIZE_BATCH && !snapshot.pendingStations.isEmpty(); i++) {
			final long stationId = snapshot.pendingStations.removeFirst();
			final Station station = context.getStation(stationId);
			diffOne(snapshot, ENTITY_STATION, snapshot.stations, stationId, station == null ? null : MapDtoBuilder.station(builder.station(station)));
		}
		for (int i = 0; i < INITIALIZE_BATCH && !snapshot.pendingRoutes.isEmpty(); i++) {
			final long routeId = snapshot.pendingRoutes.removeFirst();
			final Route route = context.getRoute(routeId);
			diffOne(snapshot, ENTITY_ROUTE, snapshot.routes, routeId, route == null ? null : MapDtoBuilder.route(builder.route(route)));
		}
		if (snapshot.pendingStations.isEmpty() && snapshot.pendingRoutes.isEmpty()) {
			snapshot.refreshing = false;
			snapshot.lastRefreshMillis = now;
		}
	}

	/**
	 * Returns true once the pending changes have been applied or converted into queued work. Only
	 * a missing data cache returns false.
	 */
	private static boolean refresh(Snapshot snapshot, Level level, PendingChanges pending, long now) {
		final MapDataContext context = MapDataContext.create(level);
		if (context.dataCache == null) {
			return false;
		}
		if (pending.fullRefresh) {
			beginRefresh(context, snapshot, true, true);
			snapshot.lastRefreshMillis = now;
			return true;
		}
		final MapSnapshotBuilder builder = new MapSnapshotBuilder(context);
		if (!pending.stationIds.isEmpty()) {
			refreshStationsIncremental(snapshot, context, builder, pending.stationIds);
			// If a changed station is gone, every route is queued for rediffing instead of
			// selecting routes by station. This return also skips the route and platform sets
			// below, and the full route pass covers those routes.
			if (hasRemovedStation(context, pending.stationIds)) {
				beginRefresh(context, snapshot, false, true);
				snapshot.lastRefreshMillis = now;
				return true;
			}
			queueRoutesForStations(snapshot, context, pending.stationIds);
		}
		for (long routeId : pending.routeIds) {
			final Route route = context.getRoute(routeId);
			diffOne(snapshot, ENTITY_ROUTE, snapshot.routes, routeId, route == null ? null : MapDtoBuilder.route(builder.route(route)));
		}
		for (Route route : routesForPlatforms(context.routes, pending.platformIds)) {
			// Routes found here come from the current route collection and are never null, so this
			// loop can log adds or updates but not deletes.
			diffOne(snapshot, ENTITY_ROUTE, snapshot.routes, route.id, MapDtoBuilder.route(builder.route(route)));
		}
		snapshot.lastRefreshMillis = now;
		return true;
	}

	/**
	 * The set takes the union of stored ids and current ids. Stored ids that no longer exist are
	 * then diffed to null and logged as deletes. Both queues are cleared first, even when only one
	 * of them is refilled.
	 */
	private static void beginRefresh(MapDataContext context, Snapshot snapshot, boolean stations, boolean routes) {
		snapshot.pendingStations.clear();
		snapshot.pendingRoutes.clear();
		if (stations) {
			final Set<Long> stationIds = new HashSet<>(snapshot.stations.keySet());
			for (Station station : context.stations) {
				stationIds.add(station.id);
			}
			snapshot.pendingStations.addAll(stationIds);
		}
		if (routes) {
			final Set<Long> routeIds = new HashSet<>(snapshot.routes.keySet());
			for (Route route : context.routes) {
				routeIds.add(route.id);
			}
			snapshot.pendingRoutes.addAll(routeIds);
		}
		snapshot.refreshing = true;
	}

	private static boolean hasRemovedStation(MapDataContext context, Set<Long> stationIds) {
		for (long stationId : stationIds) {
			if (context.getStation(stationId) == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The route ids are only queued here; tick diffs them in later batches. A route may be queued
	 * twice, but the second diff finds an equal object and logs nothing.
	 */
	private static void queueRoutesForStations(Snapshot snapshot, MapDataContext context, Set<Long> stationIds) {
		final List<Route> affectedRoutes = routesForStations(context.routes, context.dataCache.platformIdToStation, stationIds);
		if (affectedRoutes.isEmpty()) {
			return;
		}
		for (Route route : affectedRoutes) {
			snapshot.pendingRoutes.addLast(route.id);
		}
		snapshot.refreshing = true;
	}

	/**
	 * A route is included once, on its first platform whose station is among stationIds. Platforms
	 * with no mapped station are ignored.
	 */
	static List<Route> routesForStations(Collection<Route> routes, Map<Long, Station> platformIdToStation, Set<Long> stationIds) {
		final List<Route> affected = new ArrayList<>();
		for (Route route : routes) {
			for (Route.RoutePlatform routePlatform : route.platformIds) {
				final Station station = platformIdToStation.get(routePlatform.platformId);
				if (station != null && stationIds.contains(station.id)) {
					affected.add(route);
					break;
				}
			}
		}
		return affected;
	}

	/**
	 * Collects each changed station's current connecting stations, excluding itself and null
	 * entries. A station that no longer exists gets an empty neighbor set.
	 */
	private static void refreshStationsIncremental(Snapshot snapshot, MapDataContext context, MapSnapshotBuilder builder, Set<Long> stationIds) {
		final Map<Long, Set<Long>> currentNeighbors = new HashMap<>();
		for (long stationId : stationIds) {
			final Set<Long> neighbors = new HashSet<>();
			final Station station = context.getStation(stationId);
			if (station != null && context.dataCache != null) {
				final Set<Station> connected = context.dataCache.stationIdToConnectingStations.get(station);
				if (connected != null) {
					for (Station connection : connected) {
						if (connection != null && connection != station) {
							neighbors.add(connection.id);
						}
					}
				}
			}
			currentNeighbors.put(stationId, neighbors);
		}
		for (long stationId : affectedStationIds(stationIds, currentNeighbors::get, snapshot.stations)) {
			final Station station = context.getStation(stationId);
			diffOne(snapshot, ENTITY_STATION, snapshot.stations, stationId, station == null ? null : MapDtoBuilder.station(builder.station(station)));
		}
	}

	/**
	 * Widens the changed set so that stations on both sides of a link are rebuilt. For example, if
	 * station 5 changed, its current neighbor is 7, and stored station 9 lists 5 in its
	 * connections, the result is {5, 7, 9}. This catches links that were added as well as links
	 * that were removed.
	 */
	static Set<Long> affectedStationIds(Set<Long> stationIds, Function<Long, Set<Long>> currentNeighbors, Map<Long, JsonObject> oldObjects) {
		final Set<Long> affected = new HashSet<>(stationIds);
		for (long stationId : stationIds) {
			final Set<Long> neighbors = currentNeighbors.apply(stationId);
			if (neighbors != null) {
				affected.addAll(neighbors);
			}
		}
		for (Map.Entry<Long, JsonObject> entry : oldObjects.entrySet()) {
			if (connectsTo(entry.getValue(), stationIds)) {
				affected.add(entry.getKey());
			}
		}
		return affected;
	}

	/**
	 * Connection entries are treated as hex id strings. Entries that are not primitives are
	 * skipped, and a missing or non-array connections field counts as no link.
	 */
	private static boolean connectsTo(JsonObject stationObject, Set<Long> stationIds) {
		final JsonElement connections = stationObject.get("connections");
		if (connections == null || !connections.isJsonArray()) {
			return false;
		}
		for (JsonElement connection : connections.getAsJsonArray()) {
			if (connection.isJsonPrimitive() && stationIds.contains(ApiSupport.parseHexId(connection.getAsString()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clamps the requested count to the range 1 to MAX_EVENTS. For example, 0 becomes 1 and 500
	 * becomes 200.
	 */
	public static int effectiveLimit(int limit) {
		return Math.max(1, Math.min(limit, MAX_EVENTS));
	}

	/**
	 * Returns the newest events in log order, oldest first. With 150 events and limit 50, skip is
	 * 100, so events 101 to 150 are returned. The stored JsonObject instances are added, so they
	 * are not copies.
	 */
	public static JsonArray get(Level level, int limit) {
		final JsonArray array = new JsonArray();
		final Snapshot snapshot = level == null ? null : SNAPSHOTS.get(level);
		if (snapshot == null) {
			return array;
		}
		final int effectiveLimit = effectiveLimit(limit);
		final int skip = Math.max(0, snapshot.events.size() - effectiveLimit);
		int index = 0;
		for (Update update : snapshot.events) {
			if (index++ >= skip) {
				array.add(update.toJson());
			}
		}
		return array;
	}

	/**
	 * A null newObject means the entity is gone: a delete is logged only if an object was stored,
	 * otherwise nothing happens. A stored object that equals the new one logs nothing but is still
	 * replaced with the new instance.
	 */
	private static void diffOne(Snapshot snapshot, String entityType, Map<Long, JsonObject> oldObjects, long entityId, JsonObject newObject) {
		final JsonObject oldObject = oldObjects.get(entityId);
		if (newObject == null) {
			if (oldObject != null) {
				snapshot.add(entityType, "delete", entityId, oldObject, null);
				oldObjects.remove(entityId);
			}
			return;
		}
		if (oldObject == null) {
			snapshot.add(entityType, "add", entityId, null, newObject);
		} else if (!oldObject.equals(newObject)) {
			snapshot.add(entityType, "update", entityId, oldObject, newObject);
		}
		oldObjects.put(entityId, newObject);
	}

	static List<Route> routesForPlatforms(Collection<Route> routes, Set<Long> platformIds) {
		final List<Route> affected = new ArrayList<>();
		for (Route route : routes) {
			for (Route.RoutePlatform routePlatform : route.platformIds) {
				if (platformIds.contains(routePlatform.platformId)) {
					affected.add(route);
					break;
				}
			}
		}
		return affected;
	}

	/**
	 * The id sets remove duplicates, so marking the same entity repeatedly between refreshes costs
	 * one diff.
	 */
	private static final class PendingChanges {
		private final Set<Long> routeIds = new HashSet<>();
		private final Set<Long> stationIds = new HashSet<>();
		private final Set<Long> platformIds = new HashSet<>();
		private boolean fullRefresh;
	}

	private static final class Snapshot {
		private final Map<Long, JsonObject> stations = new HashMap<>();
		private final Map<Long, JsonObject> routes = new HashMap<>();
		private final LinkedList<Update> events = new LinkedList<>();
		private final Deque<Long> pendingStations = new ArrayDeque<>();
		private final Deque<Long> pendingRoutes = new ArrayDeque<>();
		/**
		 * Running sum of sizeChars for the events currently in the log. It is kept in step with
		 * every add and every eviction.
		 */
		private long eventChars;
		private boolean initialized;
		/**
		 * True while a batched refresh queue is being drained by tick. refreshOnRequest leaves
		 * pending changes untouched during that time.
		 */
		private boolean refreshing;
		private long lastRefreshMillis;

		private void add(String entityType, String operation, long entityId, JsonObject oldData, JsonObject newData) {
			final Update update = new Update(entityType, operation, entityId, oldData, newData);
			events.add(update);
			eventChars += update.sizeChars;
			// The oldest events are evicted until both limits hold. The size limit applies only
			// while more than one event remains, so a single event larger than MAX_EVENT_CHARS is
			// still kept.
			while (events.size() > MAX_EVENTS || events.size() > 1 && eventChars > MAX_EVENT_CHARS) {
				eventChars -= events.removeFirst().sizeChars;
			}
		}
	}

	private static final class Update {
		private final JsonObject json;
		private final int sizeChars;

		private Update(String entityType, String operation, long entityId, JsonObject oldData, JsonObject newData) {
			final JsonObject object = new JsonObject();
			object.addProperty("entity_type", entityType);
			object.addProperty("operation", operation);
			object.addProperty("entity_id", MapDtoBuilder.hex(entityId));
			object.add("old_data", oldData);
			object.add("new_data", newData);
			json = object;
			// The size is measured once, as the length of the serialized JSON text, and is used
			// for the log's size budget.
			sizeChars = object.toString().length();
		}

		private JsonObject toJson() {
			return json;
		}
	}
}
