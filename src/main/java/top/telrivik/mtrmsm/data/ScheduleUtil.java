/*
 * Builds JSON arrival boards for requested stations from the schedules at each of their platforms.
 * A station-to-platforms index built from the data cache is cached per DataCache. That cache is
 * reused while the platform count is unchanged and is cleared by invalidatePlatformIndex. For each
 * platform, the earliest entries, up to a limit, are kept in arrival then route-id order. Each
 * kept entry is turned into one JSON object with times, destination, route and platform details,
 * and train cars.
 */
package top.telrivik.mtrmsm.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import mtr.data.DataCache;
import mtr.data.Platform;
import mtr.data.Route;
import mtr.data.ScheduleEntry;
import mtr.data.Station;
import mtr.data.TrainServer;

public final class ScheduleUtil {
	private static final int DEFAULT_LIMIT = 5;
	private static final int MAX_LIMIT = 20;
	/**
	 * Weak on the DataCache, so an index does not outlive the cache it was built from. Every
	 * access is synchronized on this map.
	 */
	private static final Map<DataCache, PlatformIndex> PLATFORM_INDEX = new WeakHashMap<>();
	/**
	 * Sorts by arrival time first, with route id breaking ties, so equal arrivals produce a
	 * repeatable order.
	 */
	public static final Comparator<ScheduleEntry> SCHEDULE_ORDER = Comparator.comparingLong((ScheduleEntry entry) -> entry.arrivalMillis)
			.thenComparingLong(entry -> entry.routeId);

	private ScheduleUtil() {
	}

	/**
	 * A zero or negative count falls back to 5, and larger counts are capped at 20. For example,
	 * 50 becomes 20.
	 */
	public static int effectiveLimit(int maxCountPerPlatform) {
		return maxCountPerPlatform <= 0 ? DEFAULT_LIMIT : Math.min(maxCountPerPlatform, MAX_LIMIT);
	}

	public static JsonArray buildArrivals(MapDataContext context, List<Long> stationIds, int maxCountPerPlatform) {
		final JsonArray arrivalsArray = new JsonArray();
		final int limit = effectiveLimit(maxCountPerPlatform);
		if (context.dataCache == null || stationIds.isEmpty()) {
			return arrivalsArray;
		}
		if (context.railwayData != null) {
			TripScheduleTracker.touchDemand();
		}

		// Copying into a set drops repeated station ids. Output then follows set iteration order,
		// not the order of the request.
		final Set<Long> requestedStations = new HashSet<>(stationIds);
		final Map<Long, List<Long>> stationToPlatforms = platformIndex(context);
		for (long stationId : requestedStations) {
			final List<Long> platformIds = stationToPlatforms.get(stationId);
			if (platformIds == null) {
				continue;
			}
			for (long platformId : platformIds) {
				final List<ScheduleEntry> platformSchedules = context.getSchedulesAtPlatform(platformId);
				if (platformSchedules == null || platformSchedules.isEmpty()) {
					continue;
				}
				// Each platform's list stays sorted and never exceeds limit, so the platform's
				// whole schedule is never sorted.
				final List<ScheduleEntry> entries = new ArrayList<>(Math.min(limit, platformSchedules.size()));
				for (ScheduleEntry scheduleEntry : platformSchedules) {
					insertOrdered(entries, scheduleEntry, limit);
				}
				for (int i = 0; i < entries.size(); i++) {
					// The index is the entry's position in the sorted list. An entry whose route
					// is missing is skipped, which leaves a gap in the numbering.
					final JsonObject arrivalObject = buildArrival(context, entries.get(i), platformId, i);
					if (arrivalObject != null) {
						arrivalsArray.add(arrivalObject);
					}
				}
			}
		}
		return arrivalsArray;
	}

	public static void invalidatePlatformIndex() {
		synchronized (PLATFORM_INDEX) {
			PLATFORM_INDEX.clear();
		}
	}

	private static Map<Long, List<Long>> platformIndex(MapDataContext context) {
		if (context.dataCache == null) {
			return Collections.emptyMap();
		}
		// Without railway data the index is rebuilt on every call and is not cached.
		if (context.railwayData == null) {
			return buildPlatformIndex(context.dataCache);
		}
		synchronized (PLATFORM_INDEX) {
			final PlatformIndex cached = PLATFORM_INDEX.get(context.dataCache);
			// A cached index is reused only when the platform count still matches. Changes that
			// keep the count the same depend on invalidatePlatformIndex having cleared the cache.
			if (cached != null && cached.platformCount == context.dataCache.platformIdToStation.size()) {
				return cached.stationToPlatforms;
			}
			final Map<Long, List<Long>> built = buildPlatformIndex(context.dataCache);
			PLATFORM_INDEX.put(context.dataCache, new PlatformIndex(built, context.dataCache.platformIdToStation.size()));
			return built;
		}
	}

	/**
	 * Groups platform ids by the id of their station. Platforms mapped to a null station are left
	 * out.
	 */
	private static Map<Long, List<Long>> buildPlatformIndex(DataCache dataCache) {
		final Map<Long, List<Long>> index = new HashMap<>();
		for (Map.Entry<Long, Station> entry : dataCache.platformIdToStation.entrySet()) {
			final Station station = entry.getValue();
			if (station != null) {
				index.computeIfAbsent(station.id, key -> new ArrayList<>()).add(entry.getKey());
			}
		}
		return index;
	}

	/**
	 * Walks back from the end past every entry that sorts after the new one. Equal entries
	 * therefore keep their arrival order. For example, with limit 2 and [100, 200], inserting 150
	 * gives [100, 150, 200], and trimming leaves [100, 150]. Inserting 300 lands at index 2, which
	 * is not below the limit, so it is dropped.
	 */
	private static void insertOrdered(List<ScheduleEntry> entries, ScheduleEntry entry, int limit) {
		int index = entries.size();
		while (index > 0 && SCHEDULE_ORDER.compare(entries.get(index - 1), entry) > 0) {
			index--;
		}
		if (index >= limit) {
			return;
		}
		entries.add(index, entry);
		if (entries.size() > limit) {
			entries.remove(entries.size() - 1);
		}
	}

	/**
	 * Returns null when the entry's route cannot be found; buildArrivals then omits that entry.
	 */
	private static JsonObject buildArrival(MapDataContext context, ScheduleEntry scheduleEntry, long platformId, int departureIndex) {
		final Route route = context.getRoute(scheduleEntry.routeId);
		if (route == null) {
			return null;
		}

		final Platform platform = context.getPlatform(platformId);
		final boolean continuousMovement = route.transportMode.continuousMovement;
		// For continuous-movement routes, both arrival and departure are reported as 0 instead of
		// times.
		final long arrivalMillis = continuousMovement ? 0 : scheduleEntry.arrivalMillis;
		final long dwellMillis = MapDtoBuilder.dwellMillis(platform);
		final long departureMillis = continuousMovement ? 0 : arrivalMillis + dwellMillis;
		final TripScheduleTracker.EntryInfo entryInfo = context.railwayData == null ? null
				: TripScheduleTracker.describe(context.railwayData, scheduleEntry, platformId);

		final boolean realtime = entryInfo != null && entryInfo.realtime;
		// Without railway data, or when no tracker info exists, deviation is 0 and realtime is
		// false.
		final long deviation = entryInfo == null ? 0 : entryInfo.deviation;

		String destination = route.getDestination(scheduleEntry.currentStationIndex);
		// Falls back to the name of the station at the route's last platform. If that station is
		// unknown, an empty string is used.
		if (destination == null || destination.isEmpty()) {
			final Station lastStation = context.dataCache == null ? null : context.dataCache.platformIdToStation.get(route.getLastPlatformId());
			destination = lastStation == null ? "" : lastStation.name;
		}

		final JsonObject arrivalObject = new JsonObject();
		arrivalObject.addProperty("destination", destination);
		arrivalObject.addProperty("arrival", arrivalMillis);
		arrivalObject.addProperty("departure", departureMillis);
		arrivalObject.addProperty("deviation", deviation);
		arrivalObject.addProperty("realtime", realtime);
		arrivalObject.addProperty("departureIndex", departureIndex);
		// True at or past the route's last platform. For example, with 4 platforms, index 3 or
		// higher counts as terminating.
		arrivalObject.addProperty("isTerminating", scheduleEntry.currentStationIndex >= route.platformIds.size() - 1);
		arrivalObject.addProperty("routeName", route.name);
		arrivalObject.addProperty("routeNumber", route.isLightRailRoute && route.lightRailRouteNumber != null ? route.lightRailRouteNumber : "");
		arrivalObject.addProperty("routeColor", route.color);
		arrivalObject.addProperty("circularState", route.circularState == null ? "NONE" : route.circularState.name());
		arrivalObject.addProperty("platformName", platform == null || platform.name == null ? "" : platform.name);
		arrivalObject.addProperty("platformId", MapDtoBuilder.hex(platformId));

		final JsonArray carsArray = new JsonArray();
		// One car object is added per scheduled car, each with the train's base type. When no
		// train is known, the cars array stays empty.
		final TrainServer train = entryInfo == null ? null : entryInfo.train;
		if (train != null) {
			for (int i = 0; i < scheduleEntry.trainCars; i++) {
				final JsonObject carObject = new JsonObject();
				carObject.addProperty("vehicleId", train.baseTrainType == null ? "" : train.baseTrainType);
				carsArray.add(carObject);
			}
		}
		arrivalObject.add("cars", carsArray);
		return arrivalObject;
	}

	private static final class PlatformIndex {
		/**
		 * Values of the platformIdToStation size when the index was built, used to detect that the
		 * cache is stale.
		 */
		private final Map<Long, List<Long>> stationToPlatforms;
		private final int platformCount;

		private PlatformIndex(Map<Long, List<Long>> stationToPlatforms, int platformCount) {
			this.stationToPlatforms = stationToPlatforms;
			this.platformCount = platformCount;
		}
	}
}
