/*
 * Turns a MapSnapshot into Gson JSON trees. stationsAndRoutes walks the snapshot's station, route
 * and depot lists and hands each element to station, route or depot, which build one object apiece
 * and write every long id through hex. Dimension and marker strings pass through unchanged, with
 * one extra marker when the snapshot's routePlus flag is set. The class holds no state, so its
 * methods can be called in any order.
 */
package top.telrivik.mtrmsm.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import mtr.data.Platform;

import top.telrivik.mtrmsm.http.HttpUtil;

public final class MapDtoBuilder {
    private MapDtoBuilder() {
    }

    public static JsonObject stationsAndRoutes(MapSnapshot snapshot) {
        JsonArray stations = new JsonArray();
        for (MapSnapshot.StationData station : snapshot.stations) {
            stations.add(station(station));
        }

        JsonArray routes = new JsonArray();
        for (MapSnapshot.RouteData route : snapshot.routes) {
            routes.add(route(route));
        }

        JsonArray depots = new JsonArray();
        for (MapSnapshot.DepotData depot : snapshot.depots) {
            depots.add(depot(depot));
        }

        JsonArray dimensions = new JsonArray();
        for (String dimension : snapshot.dimensions) {
            dimensions.add(dimension);
        }

        JsonArray markers = new JsonArray();
        for (String marker : snapshot.markers) {
            markers.add(marker);
        }
        // The flag is set during capture when at least one route leg had a positive length or
        // speed limit. Consumers see it only as the "routes-plus" marker.
        if (snapshot.routePlus) {
            markers.add("routes-plus");
        }

        JsonObject data = new JsonObject();
        data.add("stations", stations);
        data.add("routes", routes);
        data.add("depots", depots);
        data.add("dimensions", dimensions);
        data.add("markers", markers);
        return data;
    }

    public static JsonObject station(MapSnapshot.StationData station) {
        JsonObject object = new JsonObject();
        // Ids are written as the strings from hex rather than as JSON numbers. Connections, depots
        // and routes below use the same form, so they match these ids.
        object.addProperty("id", hex(station.id));
        object.addProperty("name", station.name);
        object.addProperty("color", station.color);
        object.addProperty("zone1", station.zone);
        // Each station holds only one zone, so zone2 and zone3 are always written as 0.
        object.addProperty("zone2", 0);
        object.addProperty("zone3", 0);

        JsonArray connections = new JsonArray();
        for (long connection : station.connections) {
            connections.add(hex(connection));
        }
        object.add("connections", connections);

        // x and z are null when the station had no center. The keys are then left out rather than
        // written as null or 0, unlike depots, which always carry coordinates.
        if (station.x != null && station.z != null) {
            object.addProperty("x", station.x);
            object.addProperty("z", station.z);
        }
        JsonArray exits = new JsonArray();
        for (MapSnapshot.ExitData exit : station.exits) {
            JsonObject exitObject = new JsonObject();
            exitObject.addProperty("name", exit.name);
            exitObject.addProperty("destination", exit.destination);
            exits.add(exitObject);
        }
        object.add("exits", exits);
        return object;
    }

    public static JsonObject route(MapSnapshot.RouteData route) {
        JsonObject object = new JsonObject();
        object.addProperty("id", hex(route.id));
        object.addProperty("name", route.name);
        object.addProperty("color", route.color);
        object.addProperty("number", route.number);
        object.addProperty("type", route.type);
        object.addProperty("circularState", route.circularState);
        object.addProperty("hidden", route.hidden);
        JsonArray stations = new JsonArray();
        for (MapSnapshot.RouteStationData station : route.stations) {
            stations.add(routeStation(station));
        }
        object.add("stations", stations);
        // durations, lengths and speedLimits are parallel lists with one entry per gap between
        // consecutive listed stations. Each is one shorter than stations whenever stations is
        // non-empty.
        JsonArray durations = new JsonArray();
        for (long duration : route.durations) {
            durations.add(duration);
        }
        object.add("durations", durations);
        JsonArray lengths = new JsonArray();
        for (double length : route.lengths) {
            lengths.add(length);
        }
        object.add("lengths", lengths);
        JsonArray speedLimits = new JsonArray();
        for (int speedLimit : route.speedLimits) {
            speedLimits.add(speedLimit);
        }
        object.add("speedLimits", speedLimits);
        JsonArray depots = new JsonArray();
        for (long depotId : route.depotIds) {
            depots.add(hex(depotId));
        }
        object.add("depots", depots);
        return object;
    }

    private static JsonObject routeStation(MapSnapshot.RouteStationData station) {
        JsonObject object = new JsonObject();
        object.addProperty("id", hex(station.id));
        object.addProperty("x", station.x);
        object.addProperty("y", station.y);
        object.addProperty("z", station.z);
        object.addProperty("name", station.name);
        object.addProperty("dwellTime", station.dwellTimeMillis);
        return object;
    }

    /**
     * Multiplies getDwellTime by 500 as a long, so the product cannot overflow int. A dwell time
     * of 10 gives 5000, and a null platform gives 0.
     */
    public static long dwellMillis(Platform platform) {
        return platform == null ? 0 : platform.getDwellTime() * 500L;
    }

    public static JsonObject depot(MapSnapshot.DepotData depot) {
        JsonObject object = new JsonObject();
        object.addProperty("id", hex(depot.id));
        object.addProperty("name", depot.name);
        object.addProperty("color", depot.color);
        object.addProperty("x", depot.x);
        object.addProperty("z", depot.z);
        JsonArray routes = new JsonArray();
        for (long routeId : depot.routeIds) {
            routes.add(hex(routeId));
        }
        object.add("routes", routes);
        // firstRoute and lastRoute are the two ends of routeIds in stored order. They are left out
        // for a depot with no routes, where get(0) would throw.
        if (!depot.routeIds.isEmpty()) {
            object.addProperty("firstRoute", hex(depot.routeIds.get(0)));
            object.addProperty("lastRoute", hex(depot.routeIds.get(depot.routeIds.size() - 1)));
        }
        return object;
    }

    /**
     * Every id in the output goes through this one formatter, so station, route and depot
     * references stay comparable.
     */
    public static String hex(long value) {
        return HttpUtil.numberToPaddedHexString(value);
    }

}
