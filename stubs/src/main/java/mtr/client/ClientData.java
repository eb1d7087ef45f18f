// Stand-in for MTR's ClientData: the railway of the client's level and the platforms' schedules, as the server sent them.
package mtr.client;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import mtr.data.DataCache;
import mtr.data.Depot;
import mtr.data.Platform;
import mtr.data.RailwayData;
import mtr.data.Route;
import mtr.data.ScheduleEntry;
import mtr.data.Siding;
import mtr.data.Station;

public class ClientData {
	public static final Set<Station> STATIONS = new LinkedHashSet<>();
	public static final Set<Platform> PLATFORMS = new LinkedHashSet<>();
	public static final Set<Siding> SIDINGS = new LinkedHashSet<>();
	public static final Set<Route> ROUTES = new LinkedHashSet<>();
	public static final Set<Depot> DEPOTS = new LinkedHashSet<>();
	public static final DataCache DATA_CACHE = new DataCache(STATIONS, PLATFORMS, SIDINGS, ROUTES, DEPOTS);
	public static final Map<Long, Set<ScheduleEntry>> SCHEDULES_FOR_PLATFORM = new HashMap<>();

	/**
	 * Sidings are never read from the JSON, so SIDINGS stays empty in this stub and sync() leaves
	 * sidingIdToDepot empty, unlike MTR, whose client does receive the sidings from the server.
	 */
	public static void receive(JsonObject json) {
		replace(STATIONS, json, "stations", new TypeToken<Set<Station>>() {}.getType());
		replace(PLATFORMS, json, "platforms", new TypeToken<Set<Platform>>() {}.getType());
		replace(ROUTES, json, "routes", new TypeToken<Set<Route>>() {}.getType());
		replace(DEPOTS, json, "depots", new TypeToken<Set<Depot>>() {}.getType());
		final Map<Long, List<ScheduleEntry>> schedules = RailwayData.GSON.fromJson(json.get("schedules"), new TypeToken<Map<Long, List<ScheduleEntry>>>() {}.getType());
		SCHEDULES_FOR_PLATFORM.clear();
		schedules.forEach((platformId, entries) -> SCHEDULES_FOR_PLATFORM.put(platformId, new HashSet<>(entries)));
		DATA_CACHE.sync();
	}

	private static <T> void replace(Set<T> set, JsonObject json, String key, Type type) {
		set.clear();
		set.addAll(RailwayData.GSON.fromJson(json.get(key), type));
	}
}
