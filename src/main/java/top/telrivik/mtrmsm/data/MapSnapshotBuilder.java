/*
 * Reads the live railway objects held by a MapDataContext and converts them into a MapSnapshot.
 * capture converts every station, route and depot in turn. route is the involved step: it sums
 * travel time from depot platform times, and length and speed from leg data derived from the paths
 * of each depot's sidings. Leg maps are cached per depot and the siding grouping is built once,
 * both for the builder's lifetime, so later captures on the same builder reuse them. The
 * hasLegData flag accumulates across route calls and is read only after the route loop, which is
 * why capture converts routes before building the snapshot.
 */
package top.telrivik.mtrmsm.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mtr.data.Depot;
import mtr.data.Platform;
import mtr.data.Route;
import mtr.data.Siding;
import mtr.data.Station;
import mtr.path.PathData;

import net.minecraft.core.BlockPos;

import top.telrivik.mtrmsm.mixin.SidingAccessor;

public final class MapSnapshotBuilder {
    private final MapDataContext context;
    /**
     * Leg data per depot id, keyed by start platform id and then by end platform id, giving the
     * leg's summed length and top speed limit; buildLegData fills it lazily.
     */
    private final Map<Long, Map<Long, Map<Long, LegData>>> legDataByDepot = new HashMap<>();
    /**
     * Sidings grouped by depot id; sidingsByDepot builds this on first use and keeps it
     * afterwards.
     */
    private Map<Long, List<Siding>> sidingsByDepot;
    /**
     * Becomes true once any leg with a positive length or speed limit is found, and is never reset
     * to false.
     */
    private boolean hasLegData;

    public MapSnapshotBuilder(MapDataContext context) {
        this.context = context;
    }

    public MapSnapshot capture(List<String> dimensions, List<String> markers) {
        List<MapSnapshot.StationData> stations = new ArrayList<>();
        for (Station station : context.stations) {
            stations.add(station(station));
        }

        List<MapSnapshot.RouteData> routes = new ArrayList<>();
        for (Route route : context.routes) {
            routes.add(route(route));
        }

        List<MapSnapshot.DepotData> depots = new ArrayList<>();
        for (Depot depot : context.depots) {
            depots.add(depot(depot));
        }

        // hasLegData is read here, after every route has been converted, because route is where it
        // gets set.
        return new MapSnapshot(dimensions, markers, hasLegData, stations, routes, depots);
    }

    public MapSnapshot.StationData station(Station station) {
        List<Long> connections = new ArrayList<>();
        if (context.dataCache != null) {
            Set<Station> connectedStations = context.dataCache.stationIdToConnectingStations.get(station);
            if (connectedStations != null) {
                for (Station connectedStation : connectedStations) {
                    // Skips null entries and the station itself, should the connecting set contain
                    // it.
                    if (connectedStation != null && connectedStation != station) {
                        connections.add(connectedStation.id);
                    }
                }
            }
        }

        BlockPos center = station.getCenter();
        List<MapSnapshot.ExitData> exits = new ArrayList<>();
        for (Map.Entry<String, List<String>> exit : station.exits.entrySet()) {
            // A null list, or one holding only null or empty strings, leaves the destination as an
            // empty string.
            String destination = "";
            if (exit.getValue() != null) {
                for (String value : exit.getValue()) {
                    if (value != null && !value.isEmpty()) {
                        destination = value;
                        break;
                    }
                }
            }
            exits.add(new MapSnapshot.ExitData(exit.getKey(), destination));
        }

        return new MapSnapshot.StationData(
                station.id,
                station.name,
                station.color,
                station.zone,
                connections,
                center == null ? null : center.m_123341_(),
                center == null ? null : center.m_123343_(),
                exits
        );
    }

    public MapSnapshot.RouteData route(Route route) {
        // Depot order sets the priority of both the time lookup and the leg lookup below, since
        // each takes the first depot that has a match.
        List<Depot> routeDepots = context.getDepotsForRoute(route.id);
        List<Long> depotIds = new ArrayList<>();
        List<Map<Long, Map<Long, LegData>>> legData = new ArrayList<>();
        for (Depot depot : routeDepots) {
            depotIds.add(depot.id);
            Map<Long, Map<Long, LegData>> depotLegData = buildLegData(depot);
            // Empty leg maps are dropped, so findLeg only scans depots that produced path data.
            if (!depotLegData.isEmpty()) {
                legData.add(depotLegData);
            }
        }

        List<MapSnapshot.RouteStationData> stations = new ArrayList<>();
        List<Long> durations = new ArrayList<>();
        List<Double> lengths = new ArrayList<>();
        List<Integer> speedLimits = new ArrayList<>();
        int platformCount = route.platformIds.size();
        // These three accumulate from the last resolved station until the next one, so a platform
        // that cannot be resolved folds its legs into the following gap. Example: with platforms
        // A, B and C where B is unknown, C gets a single duration equal to the A-to-B time plus
        // the B-to-C time.
        float timeFromLastStation = 0;
        double lengthFromLastStation = 0;
        int maxSpeedFromLastStation = 0;
        boolean hasVisibleStation = false;
        for (int i = 0; i < platformCount; i++) {
            long platformId = route.platformIds.get(i).platformId;

            if (i > 0) {
                long previousPlatformId = route.platformIds.get(i - 1).platformId;
                timeFromLastStation += getPlatformTimeTicks(routeDepots, previousPlatformId, platformId);
                LegData leg = findLeg(legData, previousPlatformId, platformId);
                // A leg that is found but has zero length and zero speed limit does not count
                // toward hasLegData.
                if (leg != null && (leg.length > 0 || leg.speedLimit > 0)) {
                    hasLegData = true;
                }
                if (leg != null) {
                    lengthFromLastStation += leg.length;
                    maxSpeedFromLastStation = Math.max(maxSpeedFromLastStation, leg.speedLimit);
                }
            }

            MapSnapshot.RouteStationData stationData = routeStation(platformId);
            if (stationData != null) {
                stations.add(stationData);
                // Nothing is written for the first resolved station, which makes these lists one
                // entry shorter than stations.
                if (hasVisibleStation) {
                    // Time is scaled by 50 and rounded, so 40.0 gives 2000. Length is rounded to
                    // one decimal: 123.46 becomes 1234.6, rounds to 1235, and is returned as
                    // 123.5.
                    durations.add((long) Math.round(timeFromLastStation * 50));
                    lengths.add(Math.round(lengthFromLastStation * 10.0) / 10.0);
                    speedLimits.add(maxSpeedFromLastStation);
                }
                hasVisibleStation = true;
                timeFromLastStation = 0;
                lengthFromLastStation = 0;
                maxSpeedFromLastStation = 0;
            }
        }

        String number = route.isLightRailRoute && route.lightRailRouteNumber != null ? route.lightRailRouteNumber : "";
        String type = (route.transportMode.name() + "_" + route.routeType.name()).toLowerCase(Locale.ENGLISH);
        String circularState = route.circularState == null ? "NONE" : route.circularState.name();

        return new MapSnapshot.RouteData(
                route.id,
                route.name,
                route.color,
                number,
                type,
                circularState,
                route.isHidden,
                depotIds,
                stations,
                durations,
                lengths,
                speedLimits
        );
    }

    private MapSnapshot.RouteStationData routeStation(long platformId) {
        Platform platform = context.getPlatform(platformId);
        if (platform == null) {
            return null;
        }

        // The id falls back to the platform id when there is no data cache or the platform has no
        // station. A missing position becomes 0 and a null name becomes empty.
        Station station = context.dataCache == null ? null : context.dataCache.platformIdToStation.get(platformId);
        BlockPos pos = platform.getMidPos();
        return new MapSnapshot.RouteStationData(
                station == null ? platformId : station.id,
                pos == null ? 0 : pos.m_123341_(),
                pos == null ? 0 : pos.m_123342_(),
                pos == null ? 0 : pos.m_123343_(),
                platform.name == null ? "" : platform.name,
                MapDtoBuilder.dwellMillis(platform)
        );
    }

    public MapSnapshot.DepotData depot(Depot depot) {
        BlockPos center = depot.getCenter();
        return new MapSnapshot.DepotData(
                depot.id,
                depot.name,
                depot.color,
                center == null ? 0 : center.m_123341_(),
                center == null ? 0 : center.m_123343_(),
                new ArrayList<>(depot.routeIds)
        );
    }

    /**
     * Returns the first positive time stored for this platform pair, checking depots in order. It
     * returns 0 when no depot has one, so that leg adds nothing to the duration.
     */
    private static float getPlatformTimeTicks(List<Depot> depots, long startPlatformId, long endPlatformId) {
        for (Depot depot : depots) {
            Map<Long, Float> endPlatformTimes = depot.platformTimes.get(startPlatformId);
            if (endPlatformTimes == null) {
                continue;
            }
            Float time = endPlatformTimes.get(endPlatformId);
            if (time != null && time > 0) {
                return time;
            }
        }
        return 0;
    }

    private static LegData findLeg(List<Map<Long, Map<Long, LegData>>> legData, long startPlatformId, long endPlatformId) {
        for (Map<Long, Map<Long, LegData>> depotLegData : legData) {
            Map<Long, LegData> legsByEndPlatform = depotLegData.get(startPlatformId);
            LegData leg = legsByEndPlatform == null ? null : legsByEndPlatform.get(endPlatformId);
            if (leg != null) {
                return leg;
            }
        }
        return null;
    }

    private Map<Long, Map<Long, LegData>> buildLegData(Depot depot) {
        // Leg data needs both railway data and the data cache. Without them every depot gets an
        // empty map, and that result is not cached.
        if (depot == null || context.railwayData == null || context.dataCache == null) {
            return Collections.emptyMap();
        }
        // Computed once per depot id and reused by every route that shares that depot.
        return legDataByDepot.computeIfAbsent(depot.id, depotId -> {
            Map<Long, Map<Long, LegData>> legData = new HashMap<>();
            List<Siding> sidings = sidingsByDepot().get(depotId);
            if (sidings != null) {
                for (Siding siding : sidings) {
                    addPathLegData(legData, ((SidingAccessor) siding).mtrmsm$getPath());
                }
            }
            return legData;
        });
    }

    /**
     * Reached only from buildLegData, after railwayData has been checked for null. Sidings with no
     * depot mapping are left out.
     */
    private Map<Long, List<Siding>> sidingsByDepot() {
        if (sidingsByDepot == null) {
            Map<Long, List<Siding>> groups = new HashMap<>();
            Map<Long, Depot> sidingIdToDepot = context.getSidingIdToDepot();
            for (Siding siding : context.railwayData.sidings) {
                Depot depot = sidingIdToDepot.get(siding.id);
                if (depot != null) {
                    groups.computeIfAbsent(depot.id, key -> new ArrayList<>()).add(siding);
                }
            }
            sidingsByDepot = groups;
        }
        return sidingsByDepot;
    }

    private void addPathLegData(Map<Long, Map<Long, LegData>> legData, List<PathData> path) {
        if (path == null) {
            return;
        }

        // A start id of 0 means no platform has been reached yet, so the first platform only opens
        // a leg.
        long startPlatformId = 0;
        double legLength = 0;
        int legSpeedLimit = 0;
        for (PathData pathData : path) {
            // Length and speed build up over every path entry, including the ones skipped below,
            // so a leg covers all rail between two platforms and keeps the highest railType
            // speedLimit.
            legLength += pathData.rail.getLength();
            legSpeedLimit = Math.max(legSpeedLimit, pathData.rail.railType.speedLimit);

            long currentPlatformId = pathData.savedRailBaseId;
            // Entries that are not on a known platform are passed over, and so is a repeat of the
            // current start platform with zero dwell. This keeps consecutive entries on one
            // platform from producing a leg from that platform to itself.
            if (currentPlatformId == 0 || context.getPlatform(currentPlatformId) == null
                    || (currentPlatformId == startPlatformId && pathData.dwellTime == 0)) {
                continue;
            }

            if (startPlatformId != 0) {
                Map<Long, LegData> legsByEndPlatform = legData.get(startPlatformId);
                if (legsByEndPlatform == null) {
                    legsByEndPlatform = new HashMap<>();
                    legData.put(startPlatformId, legsByEndPlatform);
                }
                // The first leg recorded for a pair wins; later sidings or later passes over the
                // same pair do not overwrite it.
                if (!legsByEndPlatform.containsKey(currentPlatformId)) {
                    legsByEndPlatform.put(currentPlatformId, new LegData(legLength, legSpeedLimit));
                }
            }

            startPlatformId = currentPlatformId;
            // This reset also discards any rail counted before the first platform.
            legLength = 0;
            legSpeedLimit = 0;
        }
    }

    /**
     * Summed rail length and highest speed limit between two consecutive platforms on a siding
     * path.
     */
    private static final class LegData {
        private final double length;
        private final int speedLimit;

        private LegData(double length, int speedLimit) {
            this.length = length;
            this.speedLimit = speedLimit;
        }
    }

}
