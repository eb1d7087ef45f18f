/*
 * Gathers, for one level, the railway collections and lookups that the JSON builders read, hiding
 * whether they come from server RailwayData or the client's static caches. create picks the source
 * from the level type, and the getters fall back to client schedules or empty results when railway
 * data or the data cache is absent. Null collections become empty sets so builders can iterate
 * without checks.
 */
package top.telrivik.mtrmsm.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mtr.data.DataCache;
import mtr.data.Depot;
import mtr.data.Platform;
import mtr.data.RailwayData;
import mtr.data.Route;
import mtr.data.ScheduleEntry;
import mtr.data.Station;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class MapDataContext {
	public final Level level;
	public final RailwayData railwayData;
	public final Set<Station> stations;
	public final Set<Route> routes;
	public final Set<Depot> depots;
	public final DataCache dataCache;
	public final boolean clientSide;
	/**
	 * Platform id to schedules, consulted only when railwayData is null.
	 */
	private final Map<Long, Set<ScheduleEntry>> clientSchedules;

	public MapDataContext(
			Level level,
			RailwayData railwayData,
			Set<Station> stations,
			Set<Route> routes,
			Set<Depot> depots,
			DataCache dataCache,
			boolean clientSide,
			Map<Long, Set<ScheduleEntry>> clientSchedules
	) {
		this.level = level;
		this.railwayData = railwayData;
		this.stations = stations == null ? new HashSet<>() : stations;
		this.routes = routes == null ? new HashSet<>() : routes;
		this.depots = depots == null ? new HashSet<>() : depots;
		this.dataCache = dataCache;
		this.clientSide = clientSide;
		this.clientSchedules = clientSchedules;
	}

	public static MapDataContext create(Level level) {
		if (level == null) {
			// No level yields an empty context marked as server side, so builders produce empty
			// arrays.
			return new MapDataContext(null, null, null, null, null, null, false, null);
		}
		if (level instanceof ServerLevel) {
			final RailwayData railwayData = RailwayData.getInstance(level);
			if (railwayData == null) {
				return new MapDataContext(level, null, null, null, null, null, false, null);
			}
			return new MapDataContext(
					level,
					railwayData,
					railwayData.stations,
					railwayData.routes,
					railwayData.depots,
					railwayData.dataCache,
					false,
					null
			);
		}
		return ClientDataContext.create(level);
	}

	public List<Player> getPlayers() {
		// Copies the level's player list so callers iterate a fixed snapshot.
		return level == null ? Collections.emptyList() : new ArrayList<>(level.m_6907_());
	}

	public List<ScheduleEntry> getSchedulesAtPlatform(long platformId) {
		if (railwayData != null) {
			return railwayData.getSchedulesAtPlatform(platformId);
		}
		if (clientSchedules == null) {
			return new ArrayList<>();
		}
		final Set<ScheduleEntry> entries = clientSchedules.get(platformId);
		// Client entries are copied into a fresh list; a missing platform gives an empty list,
		// never null.
		return entries == null ? new ArrayList<>() : new ArrayList<>(entries);
	}

	public void getSchedulesForStation(Map<Long, List<ScheduleEntry>> schedules, long stationId) {
		if (railwayData != null) {
			railwayData.getSchedulesForStation(schedules, stationId);
			return;
		}
		if (clientSchedules == null || dataCache == null) {
			return;
		}

		final Station station = dataCache.stationIdMap.get(stationId);
		if (station == null) {
			return;
		}

		// Platforms are matched to the station by identity while scanning every platform in the
		// cache, and only platforms with at least one schedule are added.
		for (final Map.Entry<Long, Station> entry : dataCache.platformIdToStation.entrySet()) {
			if (entry.getValue() == station) {
				final Set<ScheduleEntry> platformSchedules = clientSchedules.get(entry.getKey());
				if (platformSchedules != null && !platformSchedules.isEmpty()) {
					schedules.put(entry.getKey(), new ArrayList<>(platformSchedules));
				}
			}
		}
	}

	public Platform getPlatform(long platformId) {
		return dataCache == null ? null : dataCache.platformIdMap.get(platformId);
	}

	public Station getStation(long stationId) {
		return dataCache == null ? null : dataCache.stationIdMap.get(stationId);
	}

	public Route getRoute(long routeId) {
		return dataCache == null ? null : dataCache.routeIdMap.get(routeId);
	}

	public Depot getDepotForRoute(long routeId) {
		return dataCache == null ? null : dataCache.routeIdToOneDepot.get(routeId);
	}

	public List<Depot> getDepotsForRoute(long routeId) {
		final List<Depot> matches = new ArrayList<>();
		for (final Depot depot : depots) {
			if (depot.routeIds.contains(routeId)) {
				matches.add(depot);
			}
		}
		// Sorting by id gives a stable order, which matters because callers stop at the first
		// depot that yields a result.
		matches.sort(Comparator.comparingLong(depot -> depot.id));
		return matches;
	}

	public Map<Long, Depot> getSidingIdToDepot() {
		// With a cache the result is the cache's own sidingIdToDepot map; otherwise a new empty
		// map.
		return dataCache == null ? new HashMap<>() : dataCache.sidingIdToDepot;
	}
}
