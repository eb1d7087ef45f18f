/*
 * Lists, for every route in id order, the upcoming departures from its last platform as
 * millisecond offsets from now. Schedule entries at that platform are matched either to this
 * route's final stop or, when a depot continues into another route starting at that same platform,
 * to that route's first stop. Each match is bucketed by the schedule deviation from
 * TripScheduleTracker when railway data is present, and buckets are written in ascending deviation
 * with their offsets sorted.
 */
package top.telrivik.mtrmsm.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mtr.data.Depot;
import mtr.data.Platform;
import mtr.data.Route;
import mtr.data.ScheduleEntry;

public final class DeparturesBuilder {
	private DeparturesBuilder() {
	}

	public static JsonObject build(MapDataContext context) {
		final long now = System.currentTimeMillis();
		if (context.railwayData != null) {
			// Only the server marks demand for trip tracking; client contexts skip it.
			TripScheduleTracker.touchDemand();
		}
		final JsonArray routesArray = new JsonArray();
		final List<Route> routes = new ArrayList<>(context.routes);
		Collections.sort(routes, Comparator.comparingLong(route -> route.id));

		for (final Route route : routes) {
			final JsonObject routeObject = new JsonObject();
			routeObject.addProperty("id", MapDtoBuilder.hex(route.id));
			final Map<Long, List<Long>> departuresByDeviation = new TreeMap<>();
			final long lastPlatformId = route.getLastPlatformId();
			final long targetRouteId = getTargetRouteId(context, route, lastPlatformId);
			// Example: a route with 5 platforms and no continuation matches entries at stop 4;
			// with a continuation it matches the next route's stop 0.
			final int targetStopIndex = targetRouteId == route.id ? route.platformIds.size() - 1 : 0;

			// Routes with one platform or none are still listed, with an empty departures array.
			if (route.platformIds.size() > 1) {
				final Platform platform = context.getPlatform(lastPlatformId);
				final long dwellMillis = MapDtoBuilder.dwellMillis(platform);
				final List<ScheduleEntry> entries = context.getSchedulesAtPlatform(lastPlatformId);
				if (entries != null) {
					for (final ScheduleEntry scheduleEntry : entries) {
						if (scheduleEntry.routeId == targetRouteId && scheduleEntry.currentStationIndex == targetStopIndex) {
							final TripScheduleTracker.EntryInfo entryInfo =
									context.railwayData == null ? null : TripScheduleTracker.describe(context.railwayData, scheduleEntry, lastPlatformId);
							final long deviation = entryInfo == null ? 0L : entryInfo.deviation;
							final Long trackedArrival = entryInfo == null ? null : entryInfo.staticArrivalMillis;
							final long staticArrival = trackedArrival == null ? scheduleEntry.arrivalMillis : trackedArrival;
							// Example: a static arrival 30000 ms ahead plus a 20000 ms dwell gives
							// 50000; an arrival far enough in the past gives a negative offset.
							final long offset = staticArrival + dwellMillis - now;
							List<Long> offsets = departuresByDeviation.get(deviation);
							if (offsets == null) {
								offsets = new ArrayList<>();
								departuresByDeviation.put(deviation, offsets);
							}
							offsets.add(offset);
						}
					}
				}
			}

			final JsonArray groupsArray = new JsonArray();
			for (final Map.Entry<Long, List<Long>> group : departuresByDeviation.entrySet()) {
				final JsonObject groupObject = new JsonObject();
				groupObject.addProperty("deviation", group.getKey());
				final JsonArray offsetsArray = new JsonArray();
				Collections.sort(group.getValue());
				for (final long offset : group.getValue()) {
					offsetsArray.add(offset);
				}
				groupObject.add("departures", offsetsArray);
				groupsArray.add(groupObject);
			}

			routeObject.add("departures", groupsArray);
			routesArray.add(routeObject);
		}

		final JsonObject dataObject = new JsonObject();
		dataObject.addProperty("cachedResponseTime", now);
		dataObject.add("departures", routesArray);
		return dataObject;
	}

	private static long getTargetRouteId(MapDataContext context, Route route, long lastPlatformId) {
		for (final Depot depot : context.getDepotsForRoute(route.id)) {
			final long targetRouteId = nextRouteInDepot(context, depot, route, lastPlatformId);
			if (targetRouteId != route.id) {
				return targetRouteId;
			}
		}
		return route.id;
	}

	private static long nextRouteInDepot(MapDataContext context, Depot depot, Route route, long lastPlatformId) {
		final int index = depot.routeIds.indexOf(route.id);
		if (index < 0) {
			return route.id;
		}

		// Example: routeIds [A, B, C] and route C give A only when repeatInfinitely is set,
		// otherwise no successor; a route listed twice resolves from its first occurrence via
		// indexOf.
		final int nextIndex = index == depot.routeIds.size() - 1
				? (depot.repeatInfinitely ? 0 : -1)
				: index + 1;
		if (nextIndex < 0) {
			return route.id;
		}

		final long nextRouteId = depot.routeIds.get(nextIndex);
		final Route nextRoute = context.getRoute(nextRouteId);
		// The successor counts only when its first platform is the one this route ends on, so the
		// departures seen there belong to it.
		if (nextRoute == null || nextRoute.platformIds.isEmpty()
				|| nextRoute.platformIds.get(0).platformId != lastPlatformId) {
			return route.id;
		}
		return nextRouteId;
	}
}
