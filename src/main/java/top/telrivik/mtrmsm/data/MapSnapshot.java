/*
 * Plain data holder for one captured view of the map: a top-level record of dimensions, markers,
 * the routePlus flag and station, route and depot lists, plus one nested record type per element.
 * Every constructor stores the references it is given, so lists built during capture are shared
 * rather than copied, and the JSON step reads the public final fields directly.
 */
package top.telrivik.mtrmsm.data;

import java.util.List;

public final class MapSnapshot {
    public final List<String> dimensions;
    public final List<String> markers;
    /**
     * True when some route leg had a positive length or speed limit during capture; it becomes the
     * "routes-plus" marker in JSON.
     */
    public final boolean routePlus;
    public final List<StationData> stations;
    public final List<RouteData> routes;
    public final List<DepotData> depots;

    public MapSnapshot(List<String> dimensions, List<String> markers, boolean routePlus, List<StationData> stations, List<RouteData> routes, List<DepotData> depots) {
        this.dimensions = dimensions;
        this.markers = markers;
        this.routePlus = routePlus;
        this.stations = stations;
        this.routes = routes;
        this.depots = depots;
    }

    public static final class StationData {
        public final long id;
        public final String name;
        public final int color;
        public final int zone;
        /**
         * Ids of other stations linked to this one; the builder leaves out the station itself and
         * null entries.
         */
        public final List<Long> connections;
        /**
         * Boxed so that a station without a center can carry null for both x and z, in which case
         * the JSON omits them.
         */
        public final Integer x;
        public final Integer z;
        public final List<ExitData> exits;

        public StationData(long id, String name, int color, int zone, List<Long> connections, Integer x, Integer z, List<ExitData> exits) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.zone = zone;
            this.connections = connections;
            this.x = x;
            this.z = z;
            this.exits = exits;
        }
    }

    public static final class ExitData {
        public final String name;
        /**
         * The first non-null, non-empty value listed for the exit, or an empty string when there
         * is none.
         */
        public final String destination;

        public ExitData(String name, String destination) {
            this.name = name;
            this.destination = destination;
        }
    }

    public static final class RouteData {
        public final long id;
        public final String name;
        public final int color;
        public final String number;
        public final String type;
        public final String circularState;
        public final boolean hidden;
        public final List<Long> depotIds;
        public final List<RouteStationData> stations;
        /**
         * durations, lengths and speedLimits hold one entry per gap between consecutive entries of
         * stations. A gap also spans any platforms between them that could not be resolved.
         */
        public final List<Long> durations;
        public final List<Double> lengths;
        public final List<Integer> speedLimits;

        public RouteData(long id, String name, int color, String number, String type, String circularState, boolean hidden, List<Long> depotIds, List<RouteStationData> stations, List<Long> durations, List<Double> lengths, List<Integer> speedLimits) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.number = number;
            this.type = type;
            this.circularState = circularState;
            this.hidden = hidden;
            this.depotIds = depotIds;
            this.stations = stations;
            this.durations = durations;
            this.lengths = lengths;
            this.speedLimits = speedLimits;
        }
    }

    public static final class RouteStationData {
        /**
         * Id of the station that owns the platform, or the platform id itself when no station is
         * known for it.
         */
        public final long id;
        public final int x;
        public final int y;
        public final int z;
        public final String name;
        /**
         * 500 times the platform's dwell time, as computed by MapDtoBuilder.dwellMillis.
         */
        public final long dwellTimeMillis;

        public RouteStationData(long id, int x, int y, int z, String name, long dwellTimeMillis) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.name = name;
            this.dwellTimeMillis = dwellTimeMillis;
        }
    }

    public static final class DepotData {
        public final long id;
        public final String name;
        public final int color;
        public final int x;
        public final int z;
        /**
         * A copy of the depot's list; its order matters because the JSON reports the first and
         * last entries.
         */
        public final List<Long> routeIds;

        public DepotData(long id, String name, int color, int x, int z, List<Long> routeIds) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.x = x;
            this.z = z;
            this.routeIds = routeIds;
        }
    }
}
