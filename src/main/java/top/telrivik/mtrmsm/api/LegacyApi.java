/*
 * Serves a set of read-only JSON endpoints built from railway data, producing a list or object per
 * loaded world. handle routes the sub-path to a builder and hands it to sendCached. sendCached
 * answers from ResponseCache when it can. Otherwise it takes an API slot and a game-thread ticket,
 * runs the builder through ApiSupport.callOnGameThreadRaw, then caches the bytes with their gzip
 * form before sending. The list endpoints (data, info, delays) emit one element per entry of
 * Webserver.getWorlds, in that order, so a client can line results up with world indexes.
 */
package top.telrivik.mtrmsm.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import mtr.data.DataCache;
import mtr.data.Depot;
import mtr.data.Platform;
import mtr.data.Route;
import mtr.data.RouteType;
import mtr.data.ScheduleEntry;
import mtr.data.Station;
import mtr.data.TrainDelay;
import mtr.data.TransportMode;
import mtr.servlet.Webserver;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import top.telrivik.mtrmsm.data.MapDataContext;
import top.telrivik.mtrmsm.data.ScheduleUtil;
import top.telrivik.mtrmsm.http.HttpResponseStatus;
import top.telrivik.mtrmsm.http.HttpUtil;

public final class LegacyApi {

	private LegacyApi() {
	}

	/**
	 * Returns false only for an unrecognised path so the caller can try other handlers; every
	 * other branch writes a response and returns true. The method check runs before the path
	 * switch, so a non-GET request to an unknown path still gets 405 and true. Only one trailing
	 * slash is removed: "data/" matches "data", but "data//" becomes "data/" and falls to default.
	 */
	public static boolean handle(HttpExchange exchange, String relative, Map<String, String> query) throws IOException {
		final String path = relative.endsWith("/") ? relative.substring(0, relative.length() - 1) : relative;
		if (!ApiSupport.isGet(exchange.getRequestMethod())) {
			HttpUtil.sendText(exchange, HttpResponseStatus.METHOD_NOT_ALLOWED, "Method not allowed");
			return true;
		}
		switch (path) {
			case "data":
				return sendCached(exchange, "legacy-data", query, LegacyApi::buildData);
			case "route": {
				// Always answers with the same fixed placeholder, whatever the query, and skips
				// the cache and the game thread.
				send(exchange, emptyRoute());
				return true;
			}
			case "info":
				return sendCached(exchange, "legacy-info", query, LegacyApi::buildInfo);
			case "arrivals": {
				// Parsed before the lambda so the builder captures plain values, while the cache
				// key is still built from the raw query map.
				final long stationId = parseLong(query.get("stationId"));
				final int worldIndex = parseWorldIndex(query.get("worldIndex"));
				return sendCached(exchange, "legacy-arrivals", query, () -> buildArrivals(stationId, worldIndex));
			}
			case "delays":
				return sendCached(exchange, "legacy-delays", query, LegacyApi::buildDelays);
			default:
				return false;
		}
	}

	/**
	 * Shape is start.pos as [0,0,0], start.station with an empty name and id "0", and an empty
	 * directions array.
	 */
	private static JsonObject emptyRoute() {
		final JsonArray position = new JsonArray();
		position.add(0);
		position.add(0);
		position.add(0);

		final JsonObject station = new JsonObject();
		station.addProperty("name", "");
		station.addProperty("id", "0");

		final JsonObject start = new JsonObject();
		start.add("pos", position);
		start.add("station", station);

		final JsonObject route = new JsonObject();
		route.add("start", start);
		route.add("directions", new JsonArray());
		return route;
	}

	/**
	 * A null element is sent as an empty JSON array, so the client always gets valid JSON.
	 */
	private static void send(HttpExchange exchange, JsonElement json) throws IOException {
		final JsonElement body = json == null ? new JsonArray() : json;
		HttpUtil.sendBytes(exchange, HttpResponseStatus.OK, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void sendBytes(HttpExchange exchange, byte[] body, byte[] gzip) throws IOException {
		HttpUtil.sendBytes(exchange, HttpResponseStatus.OK, "application/json; charset=utf-8",
				body == null ? "[]".getBytes(StandardCharsets.UTF_8) : body, null, gzip);
	}

	/**
	 * Order matters. A cache hit costs no slot. The slot is taken before the game-thread ticket,
	 * and the finally block releases the slot on every exit after tryAcquire succeeds, including
	 * the busy-ticket and null-result returns. Each failure to get capacity or a result becomes a
	 * 503 envelope with its own message.
	 */
	private static boolean sendCached(HttpExchange exchange, String endpoint, Map<String, String> query, Callable<JsonElement> builder) throws IOException {
		final String cacheKey = ResponseCache.key(endpoint, query, new JsonObject());
		final ResponseCache.Cached cached = ResponseCache.getCached(endpoint, cacheKey);
		if (cached != null) {
			sendBytes(exchange, cached.data, cached.gzip);
			return true;
		}
		if (!ApiSlots.tryAcquire()) {
			HttpUtil.sendJson(exchange, HttpResponseStatus.SERVICE_UNAVAILABLE, HttpUtil.envelope(HttpResponseStatus.SERVICE_UNAVAILABLE, "Too many API requests", null));
			return true;
		}
		try {
			// The ticket's release is passed to callOnGameThreadRaw as its second argument; this
			// method never releases the ticket itself.
			GameThreadGate.Ticket ticket = GameThreadGate.acquire();
			if (ticket == null) {
				HttpUtil.sendJson(exchange, HttpResponseStatus.SERVICE_UNAVAILABLE, HttpUtil.envelope(HttpResponseStatus.SERVICE_UNAVAILABLE, "Game thread busy", null));
				return true;
			}
			final byte[] result = ApiSupport.callOnGameThreadRaw(() -> {
				// The cache is checked again on the game thread because another request may have
				// filled it while this one waited. In that case the cached array itself is
				// returned.
				final byte[] fresh = ResponseCache.get(endpoint, cacheKey);
				if (fresh != null) {
					return fresh;
				}
				final JsonElement payload = builder.call();
				return payload.toString().getBytes(StandardCharsets.UTF_8);
			}, ticket::release);
			if (result == null) {
				HttpUtil.sendJson(exchange, HttpResponseStatus.SERVICE_UNAVAILABLE, HttpUtil.envelope(HttpResponseStatus.SERVICE_UNAVAILABLE, "Game thread unavailable", null));
				return true;
			}
			final ResponseCache.Cached hit = ResponseCache.getCached(endpoint, cacheKey);
			// The reference comparison tells whether the bytes came from the cache inside the
			// game-thread call. If so, its stored gzip is reused. Otherwise the new bytes are
			// gzipped and stored, so later requests with the same key take the first fast path.
			if (hit != null && hit.data == result) {
				sendBytes(exchange, hit.data, hit.gzip);
			} else {
				final byte[] gzip = HttpUtil.gzipOrNull(result);
				ResponseCache.put(endpoint, cacheKey, result, null, gzip);
				sendBytes(exchange, result, gzip);
			}
			return true;
		} finally {
			ApiSlots.release();
		}
	}

	/**
	 * Missing or unparsable input yields 0, so a bad stationId asks for station 0 instead of
	 * failing.
	 */
	static long parseLong(String value) {
		if (value == null) {
			return 0L;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * Negative or out-of-int-range values map to -1, which buildArrivals treats as "no world":
	 * "-5" and "3000000000" both give -1. A missing or non-numeric value parses to 0 and so
	 * selects the first world.
	 */
	static int parseWorldIndex(String value) {
		final long parsed = parseLong(value);
		return parsed >= 0 && parsed <= Integer.MAX_VALUE ? (int) parsed : -1;
	}

	private static JsonArray buildData() {
		final JsonArray dataArray = new JsonArray();
		final List<Level> worlds = Webserver.getWorlds.get();
		if (worlds == null) {
			return dataArray;
		}
		for (final Level world : worlds) {
			dataArray.add(buildDataForWorld(MapDataContext.create(world)));
		}
		return dataArray;
	}

	/**
	 * Hidden routes are skipped entirely. For each remaining route, stations, durations and
	 * densities are filled while walking its platforms in order. Station positions and station
	 * details are shared across routes in the world-level objects.
	 */
	private static JsonObject buildDataForWorld(MapDataContext context) {
		final JsonArray routesArray = new JsonArray();
		final JsonObject stationPositionsObject = new JsonObject();
		final JsonObject stationsObject = new JsonObject();
		final Set<String> types = new HashSet<>();

		for (final Route route : context.routes) {
			if (route.isHidden) {
				continue;
			}

			final JsonObject routeObject = new JsonObject();
			routeObject.addProperty("color", route.color);
			routeObject.addProperty("name", route.name);
			// The number is filled only for light rail routes with a non-null number; all other
			// routes get an empty string.
			routeObject.addProperty("number", route.isLightRailRoute && route.lightRailRouteNumber != null ? route.lightRailRouteNumber : "");
			final String type = createRouteKey(route.transportMode, route.routeType);
			routeObject.addProperty("type", type);
			types.add(type);

			final JsonArray routeStationsArray = new JsonArray();
			routeObject.add("stations", routeStationsArray);

			final JsonArray routeDurationsArray = new JsonArray();
			routeObject.add("durations", routeDurationsArray);

			final JsonArray routeDensityArray = new JsonArray();
			routeObject.add("densities", routeDensityArray);

			// CLOCKWISE gives "cw" and any other non-NONE state gives "ccw".
			routeObject.addProperty("circular", route.circularState == Route.CircularState.NONE ? "" : (route.circularState == Route.CircularState.CLOCKWISE ? "cw" : "ccw"));

			final Depot depot = context.getDepotForRoute(route.id);
			float accumulatedTime = 0;
			BlockPos prevPlatformPos = null;

			for (int i = 0; i < route.platformIds.size(); i++) {
				final long platformId = route.platformIds.get(i).platformId;

				float time = 0;
				// The travel time is looked up in the depot's table from the previous platform to
				// this one. It stays 0 for the first platform, for a route without a depot, or for
				// a missing pair.
				if (i > 0 && depot != null) {
					final long previousPlatformId = route.platformIds.get(i - 1).platformId;
					final Map<Long, Float> times = depot.platformTimes.get(previousPlatformId);
					if (times != null) {
						final Float value = times.get(platformId);
						time = value == null ? 0 : value;
					}
				}

				final Station station = context.dataCache == null ? null : context.dataCache.platformIdToStation.get(platformId);
				final Platform platform = context.getPlatform(platformId);

				boolean addedStation = false;
				BlockPos thisPlatformPos = null;

				if (station != null && platform != null) {
					// Positions are keyed by station id plus route colour, so one station served
					// by routes of two colours gets two separate map positions.
					final String newId = station.id + "_" + route.color;
					routeStationsArray.add(newId);
					thisPlatformPos = platform.getMidPos();

					if (stationPositionsObject.has(newId)) {
						final JsonObject stationPositionObject = stationPositionsObject.getAsJsonObject(newId);
						final int existingX = stationPositionObject.get("x").getAsInt();
						final int existingZ = stationPositionObject.get("y").getAsInt();
						// Each later platform is averaged pairwise with integer division, so the
						// first platform's value keeps the most weight. For example, existing x 10
						// and new x 15 give 12, and x values 0, 6 and 12 in turn give 3, then 7.
						// The vertical flag is set only from the first platform seen.
						stationPositionObject.addProperty("x", (existingX + thisPlatformPos.m_123341_()) / 2);
						stationPositionObject.addProperty("y", (existingZ + thisPlatformPos.m_123343_()) / 2);
					} else {
						final JsonObject stationPositionObject = new JsonObject();
						stationPositionObject.addProperty("x", thisPlatformPos.m_123341_());
						stationPositionObject.addProperty("y", thisPlatformPos.m_123343_());
						stationPositionObject.addProperty("vertical", platform.getAxis() == Direction.Axis.Z);
						stationPositionsObject.add(newId, stationPositionObject);
					}

					final JsonObject stationObject = new JsonObject();
					stationObject.addProperty("name", station.name);
					stationObject.addProperty("color", station.color);
					stationObject.addProperty("zone", station.zone);

					final BlockPos stationCenter = station.getCenter();
					stationObject.addProperty("x", stationCenter == null ? 0 : stationCenter.m_123341_());
					stationObject.addProperty("z", stationCenter == null ? 0 : stationCenter.m_123343_());

					final JsonArray stationConnectionsArray = new JsonArray();
					if (context.dataCache != null) {
						final Set<Station> connections = context.dataCache.stationIdToConnectingStations.get(station);
						if (connections != null) {
							for (final Station connectingStation : connections) {
								stationConnectionsArray.add(String.valueOf(connectingStation.id));
							}
						}
					}
					stationObject.add("connections", stationConnectionsArray);

					// Keyed by plain station id, so a station met again on another route is
					// overwritten with an object built from the same station.
					stationsObject.add(String.valueOf(station.id), stationObject);
					addedStation = true;
				}

				if (prevPlatformPos != null && thisPlatformPos != null && context.railwayData != null) {
					// One density is added per platform, so densities has as many entries as the
					// route has platforms. The entry is 0 for the first platform and for any
					// platform whose own or previous platform had no station or platform data,
					// because prevPlatformPos is then null.
					routeDensityArray.add(context.railwayData.railwayDataRouteFinderModule.getConnectionDensity(prevPlatformPos, thisPlatformPos));
				} else {
					routeDensityArray.add(0);
				}

				prevPlatformPos = thisPlatformPos;
				// Times for platforms without a station are carried into the next station's
				// duration. For example, 30 to a stationless platform and then 20 to a station
				// pushes one duration of 50. Time after the last station is dropped.
				accumulatedTime += time;
				if (i > 0 && addedStation) {
					routeDurationsArray.add(accumulatedTime);
					accumulatedTime = 0;
				}
			}

			routesArray.add(routeObject);
		}

		final JsonArray typesArray = new JsonArray();
		// Walking the enums in declaration order gives a stable, deduplicated types list,
		// independent of the order in which routes were read.
		for (final TransportMode transportMode : TransportMode.values()) {
			for (final RouteType routeType : RouteType.values()) {
				final String type = createRouteKey(transportMode, routeType);
				if (types.contains(type)) {
					typesArray.add(type);
				}
			}
		}

		final JsonObject dataObject = new JsonObject();
		dataObject.add("routes", routesArray);
		dataObject.add("positions", stationPositionsObject);
		dataObject.add("stations", stationsObject);
		dataObject.add("types", typesArray);
		return dataObject;
	}

	private static JsonArray buildInfo() {
		final JsonArray dataArray = new JsonArray();
		final List<Level> worlds = Webserver.getWorlds.get();
		if (worlds == null) {
			return dataArray;
		}
		for (final Level world : worlds) {
			final MapDataContext context = MapDataContext.create(world);
			final JsonArray playersArray = new JsonArray();

			// Each world still gets an array, empty when there is neither railway data nor
			// client-side context, so indexes stay aligned with the world list.
			if (context.railwayData != null || context.clientSide) {
				for (final Player player : world.m_6907_()) {
					playersArray.add(buildPlayerInfo(context, player));
				}
			}

			dataArray.add(playersArray);
		}
		return dataArray;
	}

	private static JsonObject buildPlayerInfo(MapDataContext context, Player player) {
		final JsonObject dataObject = new JsonObject();
		dataObject.addProperty("player", player.m_7755_().getString());
		// A player not found riding a route gets empty strings and color 0, keeping every entry
		// the same shape.
		final Route route = context.railwayData == null ? null : context.railwayData.railwayDataCoolDownModule.getRidingRoute(player);

		if (route == null) {
			dataObject.addProperty("name", "");
			dataObject.addProperty("number", "");
			dataObject.addProperty("destination", "");
			dataObject.addProperty("circular", "");
			dataObject.addProperty("color", 0);
		} else {
			dataObject.addProperty("name", route.name);
			dataObject.addProperty("number", route.isLightRailRoute && route.lightRailRouteNumber != null ? route.lightRailRouteNumber : "");
			final Station station = context.dataCache == null ? null : context.dataCache.platformIdToStation.get(route.getLastPlatformId());
			dataObject.addProperty("destination", station == null ? "" : station.name);
			dataObject.addProperty("circular", route.circularState == Route.CircularState.NONE ? "" : (route.circularState == Route.CircularState.CLOCKWISE ? "cw" : "ccw"));
			dataObject.addProperty("color", route.color);
		}

		return dataObject;
	}

	private static JsonArray buildArrivals(long stationId, int worldIndex) {
		final JsonArray dataArray = new JsonArray();
		final List<Level> worlds = Webserver.getWorlds.get();
		// An out-of-range world index, including the -1 from parseWorldIndex, returns an empty
		// array instead of failing.
		if (worlds == null || worldIndex < 0 || worldIndex >= worlds.size()) {
			return dataArray;
		}

		final MapDataContext context = MapDataContext.create(worlds.get(worldIndex));
		final Map<Long, List<ScheduleEntry>> schedulesForStation = new HashMap<>();
		context.getSchedulesForStation(schedulesForStation, stationId);

		final List<ScheduleEntry> scheduleEntries = new ArrayList<>();
		for (final List<ScheduleEntry> entries : schedulesForStation.values()) {
			scheduleEntries.addAll(entries);
		}

		// Entries from all platforms of the station are merged into one list and then sorted with
		// ScheduleUtil.SCHEDULE_ORDER.
		Collections.sort(scheduleEntries, ScheduleUtil.SCHEDULE_ORDER);

		for (final ScheduleEntry scheduleEntry : scheduleEntries) {
			final Route route = context.getRoute(scheduleEntry.routeId);
			// Entries at a route's last platform are skipped. For example, on a four-platform
			// route, an entry with index 3 is dropped. The same check keeps the index valid for
			// the platform lookup below.
			if (route == null || scheduleEntry.currentStationIndex >= route.platformIds.size() - 1) {
				continue;
			}
			final JsonObject scheduleObject = new JsonObject();
			scheduleObject.addProperty("arrival", scheduleEntry.arrivalMillis);
			scheduleObject.addProperty("name", route.name);
			String destination = route.getDestination(scheduleEntry.currentStationIndex);
			// When the route gives no destination for this index, the name of the station at the
			// route's last platform is used, or an empty string if that is unknown.
			if (destination == null) {
				final Station station = context.dataCache == null ? null : context.dataCache.platformIdToStation.get(route.getLastPlatformId());
				destination = station == null ? "" : station.name;
			}
			scheduleObject.addProperty("destination", destination);
			scheduleObject.addProperty("circular", route.circularState == Route.CircularState.NONE ? "" : (route.circularState == Route.CircularState.CLOCKWISE ? "cw" : "ccw"));
			scheduleObject.addProperty("route", route.isLightRailRoute && route.lightRailRouteNumber != null ? route.lightRailRouteNumber : "");
			final Platform platform = context.getPlatform(route.platformIds.get(scheduleEntry.currentStationIndex).platformId);
			scheduleObject.addProperty("platform", platform == null ? "" : platform.name);
			scheduleObject.addProperty("color", route.color);
			dataArray.add(scheduleObject);
		}

		return dataArray;
	}

	private static JsonArray buildDelays() {
		final JsonArray dataArray = new JsonArray();
		final List<Level> worlds = Webserver.getWorlds.get();
		if (worlds == null) {
			return dataArray;
		}
		for (final Level world : worlds) {
			final JsonArray delayArray = new JsonArray();
			final MapDataContext context = MapDataContext.create(world);

			if (context.railwayData != null) {
				final DataCache dataCache = context.railwayData.dataCache;
				// Delays are flattened from a per-route, per-position map into one array for each
				// world. The data cache is read once and shared by every entry.
				context.railwayData.getTrainDelays().forEach((routeId, trainDelaysForRoute) -> trainDelaysForRoute.forEach((pos, trainDelay) -> delayArray.add(buildDelay(dataCache, routeId, pos, trainDelay))));
			}

			dataArray.add(delayArray);
		}
		return dataArray;
	}

	private static JsonObject buildDelay(DataCache dataCache, long routeId, BlockPos pos, TrainDelay trainDelay) {
		final Route route = dataCache == null ? null : dataCache.routeIdMap.get(routeId);
		final JsonObject delayObject = new JsonObject();

		// An unknown route keeps the same field set with blank values, so delay position and
		// timing are still reported.
		if (route == null) {
			delayObject.addProperty("name", "");
			delayObject.addProperty("number", "");
			delayObject.addProperty("destination", "");
			delayObject.addProperty("circular", "");
			delayObject.addProperty("color", 0);
		} else {
			delayObject.addProperty("name", route.name);
			delayObject.addProperty("number", route.isLightRailRoute && route.lightRailRouteNumber != null ? route.lightRailRouteNumber : "");
			final Station station = dataCache.platformIdToStation.get(route.getLastPlatformId());
			delayObject.addProperty("destination", station == null ? "" : station.name);
			delayObject.addProperty("circular", route.circularState == Route.CircularState.NONE ? "" : (route.circularState == Route.CircularState.CLOCKWISE ? "cw" : "ccw"));
			delayObject.addProperty("color", route.color);
		}

		delayObject.addProperty("delay", trainDelay.getDelayTicks());
		delayObject.addProperty("time", trainDelay.getLastDelayTime());
		delayObject.addProperty("x", pos.m_123341_());
		delayObject.addProperty("y", pos.m_123342_());
		delayObject.addProperty("z", pos.m_123343_());
		return delayObject;
	}

	/**
	 * The mode and type are joined with an underscore and lowercased with Locale.ENGLISH, so the
	 * key does not change with the server's default locale.
	 */
	private static String createRouteKey(TransportMode transportMode, RouteType routeType) {
		return (transportMode.toString() + "_" + routeType.toString()).toLowerCase(Locale.ENGLISH);
	}
}
