// Stand-in for MTR's RailwayData: the railway of one level, read from the example world file (the sets below, as
// JSON), its data cache, and each tick's train simulation that refills every platform's schedule.
package mtr.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class RailwayData {
	/** Reads and writes the railway as JSON; corners are [x, z] and positions [x, y, z]. */
	public static final Gson GSON = new GsonBuilder()
			.registerTypeHierarchyAdapter(Tuple.class, (JsonDeserializer<Tuple<Integer, Integer>>) (json, type, context) -> new Tuple<>(json.getAsJsonArray().get(0).getAsInt(), json.getAsJsonArray().get(1).getAsInt()))
			.registerTypeHierarchyAdapter(Tuple.class, (JsonSerializer<Tuple<Integer, Integer>>) (tuple, type, context) -> array(tuple.m_14418_(), tuple.m_14419_()))
			.registerTypeAdapter(BlockPos.class, (JsonDeserializer<BlockPos>) (json, type, context) -> new BlockPos(json.getAsJsonArray().get(0).getAsInt(), json.getAsJsonArray().get(1).getAsInt(), json.getAsJsonArray().get(2).getAsInt()))
			.registerTypeAdapter(BlockPos.class, (JsonSerializer<BlockPos>) (pos, type, context) -> array(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()))
			.create();
	private static final Map<Level, RailwayData> INSTANCES = new ConcurrentHashMap<>();

	public Set<Station> stations = new LinkedHashSet<>();
	public Set<Platform> platforms = new LinkedHashSet<>();
	public Set<Siding> sidings = new LinkedHashSet<>();
	public Set<Route> routes = new LinkedHashSet<>();
	public Set<Depot> depots = new LinkedHashSet<>();
	public transient DataCache dataCache;
	public final transient RailwayDataCoolDownModule railwayDataCoolDownModule = new RailwayDataCoolDownModule(this);
	public final transient RailwayDataRouteFinderModule railwayDataRouteFinderModule = new RailwayDataRouteFinderModule(this);
	private final transient Map<Long, List<ScheduleEntry>> schedulesForPlatform = new HashMap<>();
	private final transient Map<Long, Map<BlockPos, TrainDelay>> trainDelays = new HashMap<>();
	private transient Level level;

	public static RailwayData load(Level level, JsonElement json) {
		final RailwayData railwayData = GSON.fromJson(json, RailwayData.class);
		railwayData.level = level;
		railwayData.dataCache = new DataCache(railwayData.stations, railwayData.platforms, railwayData.sidings, railwayData.routes, railwayData.depots);
		railwayData.dataCache.sync();
		for (final Siding siding : railwayData.sidings) {
			siding.generatePath(railwayData.dataCache.sidingIdToDepot.get(siding.id), railwayData.dataCache);
		}
		INSTANCES.put(level, railwayData);
		return railwayData;
	}

	public static RailwayData getInstance(Level level) {
		return level == null ? null : INSTANCES.get(level);
	}

	/** Every player of the example world may edit the railway. */
	public static boolean hasNoPermission(Player player) {
		return false;
	}

	public void simulateTrains() {
		schedulesForPlatform.clear();
		final List<Map<UUID, Long>> trainPositions = new ArrayList<>();
		trainPositions.add(new HashMap<>());
		trainPositions.add(new HashMap<>());
		for (final Siding siding : sidings) {
			siding.simulateTrains(level, dataCache.sidingIdToDepot.get(siding.id), dataCache, trainPositions, new HashMap<>(), schedulesForPlatform, trainDelays);
		}
	}

	public List<ScheduleEntry> getSchedulesAtPlatform(long platformId) {
		return schedulesForPlatform.get(platformId);
	}

	public void getSchedulesForStation(Map<Long, List<ScheduleEntry>> schedules, long stationId) {
		dataCache.platformIdToStation.forEach((platformId, station) -> {
			final List<ScheduleEntry> entries = schedulesForPlatform.get(platformId);
			if (station.id == stationId && entries != null && !entries.isEmpty()) {
				schedules.put(platformId, new ArrayList<>(entries));
			}
		});
	}

	public Map<Long, List<ScheduleEntry>> getSchedules() {
		return schedulesForPlatform;
	}

	public Map<Long, Map<BlockPos, TrainDelay>> getTrainDelays() {
		return trainDelays;
	}

	/**
	 * Finds the route and stations at a stop index counted over the given routes one after another (the first
	 * platform of the first route is 0) and hands them to the callback; nothing is called past the last route.
	 */
	public static void useRoutesAndStationsFromIndex(int stopIndex, List<Long> routeIds, DataCache dataCache, RouteAndStationsCallback callback) {
		int offset = 0;
		for (int i = 0; i < routeIds.size() && stopIndex >= 0; i++) {
			final Route thisRoute = dataCache.routeIdMap.get(routeIds.get(i));
			if (thisRoute == null) {
				continue;
			}
			final int index = stopIndex - offset;
			if (index < thisRoute.platformIds.size()) {
				final Route nextRoute = i + 1 < routeIds.size() ? dataCache.routeIdMap.get(routeIds.get(i + 1)) : null;
				final Station thisStation = dataCache.platformIdToStation.get(thisRoute.platformIds.get(index).platformId);
				final Station nextStation = index + 1 < thisRoute.platformIds.size() ? dataCache.platformIdToStation.get(thisRoute.platformIds.get(index + 1).platformId) : null;
				final Station lastStation = dataCache.platformIdToStation.get(thisRoute.getLastPlatformId());
				callback.routeAndStationsCallback(index, thisRoute, nextRoute, thisStation, nextStation, lastStation);
				return;
			}
			offset += thisRoute.platformIds.size();
		}
	}

	TrainServer findTrainWithRider(UUID uuid) {
		for (final Siding siding : sidings) {
			final TrainServer train = siding.findTrainWithRider(uuid);
			if (train != null) {
				return train;
			}
		}
		return null;
	}

	private static JsonArray array(int... values) {
		final JsonArray array = new JsonArray();
		for (final int value : values) {
			array.add(value);
		}
		return array;
	}

	@FunctionalInterface
	public interface RouteAndStationsCallback {
		void routeAndStationsCallback(int currentStationIndex, Route thisRoute, Route nextRoute, Station thisStation, Station nextStation, Station lastStation);
	}
}
